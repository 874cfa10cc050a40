/*
 * Builds a small tree in a temporary folder, launches the map over it, and opens the info screen
 * for one node by focusing it and picking the map's info menu item. Each test then checks what
 * that screen shows or does for a file or a folder. The tree holds song.mp3 (30000 bytes, two
 * hours old), pics/ with a 20000-byte jpg, a 10000-byte png and a 10000-byte txt, and LOUD.MP3
 * (5000 bytes) for the upper-case extension case.
 */
package com.joanzapata.android.memorymap;

import static com.joanzapata.android.memorymap.AppHost.child;
import static com.joanzapata.android.memorymap.AppHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.joanzapata.android.file.FileView;
import com.joanzapata.android.memorymap.service.model.FileNode;
import com.joanzapata.android.piechart.PieChartView;
import com.jzap.memorymap.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileInfoActivityTest {

    /**
     * This is in milliseconds, to match File.setLastModified.
     */
    private static final long TWO_HOURS = 2 * 60 * 60 * 1000;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private AppHost host;
    private MemoryMapActivity_ map;
    private File song;

    @Before
    public void setUp() throws Exception {
        File root = tmp.getRoot();
        song = write(root, "song.mp3", 30000);
        // Backdating the file makes the relative date read "2 hours ago".
        song.setLastModified(System.currentTimeMillis() - TWO_HOURS);
        write(root, "pics/a.jpg", 20000);
        write(root, "pics/b.png", 10000);
        write(root, "pics/notes.txt", 10000);
        write(root, "LOUD.MP3", 5000);
        // A null list of mount points leaves MountPoint's own lookup in place, scanning the
        // storage root set here.
        host = new AppHost(root, null);
        map = host.launch();
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    /** Focuses the node on the map and opens the info screen from the map's menu. */
    private FileInfoActivity_ openInfo(String name) throws Exception {
        // Focus is set on the tree map directly and allowed to settle before the menu reads it.
        map.treeMap.setFocusOn(child(map.rootNode, name));
        AppHost.settle();
        host.click(R.id.menu_info);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Building from the started intent gives the screen exactly what the map passed it.
        FileInfoActivity_ info = Robolectric.buildActivity(FileInfoActivity_.class, intent).setup().get();
        AppHost.settle();
        return info;
    }

    private static String text(FileInfoActivity_ info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    @Test
    public void aFileShowsItsNameFolderSizeDateAndType() throws Exception {
        FileInfoActivity_ info = openInfo("song.mp3");
        assertEquals("song.mp3", text(info, R.id.fileName));
        assertEquals(song.getParent(), text(info, R.id.filePath));
        // 30000 / 1024 = 29.296875, shown with two decimals as 29.30, with the unit in its own
        // view.
        assertEquals("29.30", text(info, R.id.sizeLabel));
        assertEquals(" KB", text(info, R.id.sizeUnitLabel));
        // The share of the disk is 100 × size / total space, with two decimals and a percent sign.
        assertEquals(String.format("%.2f%% of the disk", 100 * 30000f / song.getTotalSpace()),
                text(info, R.id.subSizeLabel));
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(song.lastModified())),
                text(info, R.id.dateLabel));
        // Two hours before now shows in the sub-label as "2 hours ago".
        assertEquals("Last modified 2 hours ago", text(info, R.id.subDateLabel));
        FileView fileView = (FileView) info.findViewById(R.id.fileView);
        // The file view shows the extension of the name, here mp3.
        assertEquals("mp3", fileView.getText().toString());
    }

    @Test
    public void aFolderShowsThePieChartOfBytesByType() throws Exception {
        // Folder names carry a trailing slash in the tree.
        FileInfoActivity_ info = openInfo("pics/");
        // A folder's layout has no file view; the pie chart is the content container's first
        // child.
        assertNull(info.findViewById(R.id.fileView));
        PieChartView chart = (PieChartView) info.contentContainer.getChildAt(0);
        Field data = PieChartView.class.getDeclaredField("data");
        data.setAccessible(true);
        List<?> entries = (List<?>) data.get(chart);
        // Two slices: the jpg and png share one type bucket, and the txt falls in another.
        assertEquals(2, entries.size());
        float images = 0;
        for (Object entry : entries) {
            Field name = entry.getClass().getDeclaredField("name");
            Field ratio = entry.getClass().getDeclaredField("ratio");
            name.setAccessible(true);
            ratio.setAccessible(true);
            if ("Images".equals(name.get(entry)))
                images = (Float) ratio.get(entry);
        }
        // Images hold 20000 + 10000 = 30000 of the folder's 40000 bytes, a ratio of 0.75.
        assertEquals(0.75f, images, 0.001f);
    }

    @Test
    public void openUsesTheFilesMimeTypeOrSaysNoAppCan() throws Exception {
        FileInfoActivity_ info = openInfo("song.mp3");
        shadowOf(info).clickMenuItem(R.id.menu_open);
        // Before any app is registered for the file, open only shows this toast.
        assertEquals("No app can open this file", ShadowToast.getTextOfLatestToast());

        // A type map that knows the lower-case extension only, as older platforms have.
        shadowOf(MimeTypeMap.getSingleton()).clearMappings();
        // The type map now knows "mp3" only, so any lookup must use the lower-case key.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(song), "audio/mpeg");
        // The handler is registered for exactly this data and type, so the started intent must
        // carry both.
        AppHost.handles(view);
        shadowOf(info).clickMenuItem(R.id.menu_open);
        Intent started = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("audio/mpeg", started.getType());
        assertEquals(Uri.fromFile(song), started.getData());

        FileInfoActivity_ loud = openInfo("LOUD.MP3");
        AppHost.handles(new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.fromFile(new File(song.getParent(), "LOUD.MP3")), "audio/mpeg"));
        shadowOf(loud).clickMenuItem(R.id.menu_open);
        // LOUD.MP3 resolves to audio/mpeg only if the extension is lower-cased before the lookup.
        assertEquals("an upper-case extension has the same type", "audio/mpeg",
                shadowOf(loud).getNextStartedActivity().getType());
    }

    @Test
    public void trashDeletesTheFileAndClosesTheScreen() throws Exception {
        FileInfoActivity_ info = openInfo("song.mp3");
        shadowOf(info).clickMenuItem(R.id.menu_trash);
        // The trash item asks for confirmation first; the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertFalse(song.exists());
        assertTrue(info.isFinishing());
        // Deleting the shown node clears the map's shared focus as well as closing the screen.
        assertNull(MemoryMapActivity.FOCUSED_NODE);
    }
}
