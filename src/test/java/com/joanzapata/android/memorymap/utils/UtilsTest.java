/*
 * Tests the helpers that sort files into FileType by extension, format byte counts with a unit,
 * and turn a timestamp into text relative to the current time.
 */
package com.joanzapata.android.memorymap.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static final long MINUTE = 60 * 1000;

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fileTypesMatchTheExtensionInAnyCaseElseData() {
        // The extension is taken after the last dot, so a.tar.jpg gives jpg and IMAGES.
        assertSame(FileType.IMAGES, FileType.colorEnumOf(Utils.getExtension(new File("a.tar.jpg"))));
        assertSame(FileType.VIDEOS, FileType.colorEnumOf("mp4"));
        assertSame(FileType.TEXT, FileType.colorEnumOf(Utils.getExtension(new File("notes.txt"))));
        // The match ignores case: JPG maps like jpg.
        assertSame(FileType.IMAGES, FileType.colorEnumOf("JPG"));
        // A name with no dot falls back to DATA.
        assertSame(FileType.DATA, FileType.colorEnumOf(Utils.getExtension(new File("README"))));
        // A name that starts with a dot gives everything after that dot.
        assertEquals("nomedia", Utils.getExtension(new File(".nomedia")));
    }

    @Test
    public void sizesTakeTheUnitTheyExceed() {
        // Exactly 1024 stays in bytes; only a value above it moves up a unit, so 1025 shows as
        // 1.00 KB.
        assertArrayEquals(new String[]{"1024", " B"}, Utils.formatFileSizeTab(context, 1024));
        assertArrayEquals(new String[]{"1.00", " KB"}, Utils.formatFileSizeTab(context, 1025));
        // 3 × 512 × 1024 = 1572864 bytes, which is 1.5 × 1024 × 1024, giving 1.50 MB.
        assertEquals("1.50 MB", Utils.formatFileSize(context, 3 * 512 * 1024));
        assertEquals("3.00 GB", Utils.formatFileSize(context, 3L * 1024 * 1024 * 1024));
    }

    @Test
    public void relativeDatesTruncateToTheirUnit() {
        // The current time is read once and every case is an offset from it.
        long now = System.currentTimeMillis();
        assertEquals("just now", Utils.relativeDate(context, now - 30 * 1000).toString());
        assertEquals("1 minute ago", Utils.relativeDate(context, now - MINUTE).toString());
        // Each count is truncated: 5 minutes 1 second gives 5 minutes, 90 minutes gives 1 hour,
        // and 47 hours gives 1 day.
        assertEquals("5 minutes ago", Utils.relativeDate(context, now - 5 * MINUTE - 1000).toString());
        assertEquals("1 hour ago", Utils.relativeDate(context, now - 90 * MINUTE).toString());
        assertEquals("1 day ago", Utils.relativeDate(context, now - 47 * 60 * MINUTE).toString());
        assertEquals("3 days ago", Utils.relativeDate(context, now - 3 * 24 * 60 * MINUTE).toString());
        // A time in the future gives empty text.
        assertEquals("", Utils.relativeDate(context, now + MINUTE).toString());
    }
}
