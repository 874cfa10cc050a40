/*
 * Tests TreeMapMaker's static functions directly on a temporary folder, with no service between
 * them. A full scan is checked for its byte and file totals, which entries it drops, per-type
 * sizes, the folder's type, child order and parent links. Further tests show that a cancelled
 * token stops a scan, and that addFreeSpace and removeFreeSpace each return their input unchanged
 * when there is nothing to add or remove.
 */
package com.joanzapata.android.memorymap.service;

import static com.joanzapata.android.memorymap.AppHost.child;
import static com.joanzapata.android.memorymap.AppHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.joanzapata.android.memorymap.service.model.FileNode;
import com.joanzapata.android.memorymap.utils.FileType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TreeMapMakerTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Passes a new token that is never cancelled, so the scan runs to the end.
     */
    private FileNode scan(File root) {
        return TreeMapMaker.makeNode(context, root, new NodeParsingRequest.CancellationToken());
    }

    @Test
    public void theScanLeavesOutEmptyFilesAndLinksAndCountsFilesAndBytesByType() throws Exception {
        File root = tmp.getRoot();
        write(root, "pics/a.jpg", 300);
        write(root, "pics/b.png", 200);
        write(root, "song.mp3", 400);
        File data = write(root, "data.bin", 50);
        write(root, "empty.txt", 0);
        new File(root, "no-files").mkdir();
        Files.createSymbolicLink(new File(root, "link.bin").toPath(), data.toPath());

        FileNode node = scan(root);
        // 300 + 200 + 400 + 50 = 950, so the empty file adds nothing and the link to data.bin is
        // not counted a second time; the empty folder no-files adds no file to the count of 4.
        assertEquals(950, node.getSize());
        assertEquals(4, node.getFileCount());
        assertNull(child(node, "empty.txt"));
        assertNull(child(node, "link.bin"));
        Map<FileType, Long> expected = new HashMap<FileType, Long>();
        expected.put(FileType.IMAGES, 500L);
        expected.put(FileType.MUSIC, 400L);
        expected.put(FileType.DATA, 50L);
        // Sizes are summed per type across subfolders: a.jpg and b.png give IMAGES 300 + 200 =
        // 500.
        assertEquals(expected, node.getSizeByMediaType());
        // The root takes IMAGES, the type with the most bytes here, 500 of 950.
        assertSame(FileType.IMAGES, node.getFileType());
        // The first child is pics, the largest entry at 500 bytes; folder names carry a trailing
        // slash.
        assertEquals("pics/", node.getChilds().get(0).getName());
        assertSame(node, child(node, "song.mp3").getParent());
    }

    @Test(expected = NodeParsingRequest.CancellationException.class)
    public void aCancelledScanStops() throws Exception {
        write(tmp.getRoot(), "a.txt", 10);
        NodeParsingRequest.CancellationToken token = new NodeParsingRequest.CancellationToken();
        // The token is cancelled before the call, so makeNode has to throw rather than return a
        // tree.
        token.cancel();
        TreeMapMaker.makeNode(context, tmp.getRoot(), token);
    }

    @Test
    public void freeSpaceIsAddedOnceAndRemovedAgain() throws Exception {
        File root = tmp.getRoot();
        write(root, "a.txt", 10);
        FileNode node = scan(root);
        FileNode withFreeSpace = TreeMapMaker.addFreeSpace(context, node);
        FileNode freeSpace = child(withFreeSpace, "Free space");
        assertNotNull(freeSpace);
        assertTrue(freeSpace.isFreeSpace());
        assertFalse(freeSpace.isClickable());
        // The delta of a thousandth of the free space allows for the disk's free space changing
        // between the scan and this check.
        assertEquals(10 + root.getFreeSpace(), withFreeSpace.getSize(), root.getFreeSpace() / 1000);
        // Calling it again on a tree that already has the node returns that same instance.
        assertSame(withFreeSpace, TreeMapMaker.addFreeSpace(context, withFreeSpace));
        FileNode without = TreeMapMaker.removeFreeSpace(context, withFreeSpace);
        // Only a.txt remains, and the size falls back to its 10 bytes.
        assertEquals(1, without.getChilds().size());
        assertEquals(10, without.getSize());
        assertSame(without, TreeMapMaker.removeFreeSpace(context, without));
    }
}
