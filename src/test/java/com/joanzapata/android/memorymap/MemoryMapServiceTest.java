/*
 * Tests that makeNode shares one running scan among listeners asking for the same root, hands a
 * finished result to later callers, and cancels a pending scan when another root or a refresh is
 * asked for. Each test takes a latch from AppHost.holdScans and counts it down only after both
 * requests are made, then waits on each Listener until it holds a node or a failure. The two
 * folders hold 100 and 200 bytes, so a node's size shows which root was scanned.
 */
package com.joanzapata.android.memorymap;

import static com.joanzapata.android.memorymap.AppHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.joanzapata.android.memorymap.service.NodeParsingRequest;
import com.joanzapata.android.memorymap.service.model.FileNode;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MemoryMapServiceTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private MemoryMapService service;
    private File first;
    private File second;

    /**
     * Stores whichever callback arrives; await polls through AppHost.waitFor until either field is
     * set, so a test can check failure as well as node.
     */
    static class Listener implements MemoryMapService.NodeCreatedListener {
        FileNode node;
        Exception failure;

        @Override public void onNodeCreated(FileNode rootNode) {
            node = rootNode;
        }

        @Override public void onFailure(Exception e) {
            failure = e;
        }

        void await() {
            AppHost.waitFor(() -> node != null || failure != null);
        }
    }

    @Before
    public void setUp() throws Exception {
        first = tmp.newFolder("first");
        second = tmp.newFolder("second");
        write(first, "a.txt", 100);
        write(second, "b.txt", 200);
        // Robolectric's service controller runs create, the service's onCreate, before any test
        // calls makeNode.
        service = Robolectric.buildService(MemoryMapService_.class).create().get();
    }

    @Test
    public void theSameRootJoinsTheRunningScan() throws Exception {
        Listener one = new Listener();
        Listener two = new Listener();
        CountDownLatch scans = AppHost.holdScans();
        service.makeNode(first, false, one);
        service.makeNode(first, false, two);
        scans.countDown();
        one.await();
        two.await();
        // One shared instance shows the second request joined the first scan instead of starting
        // its own.
        assertSame(one.node, two.node);
        assertEquals(100, one.node.getSize());

        Listener late = new Listener();
        service.makeNode(first, false, late);
        late.await();
        assertSame("a finished scan is handed to later listeners", one.node, late.node);
    }

    @Test
    public void anotherRootOrARefreshCancelsAndStartsOver() throws Exception {
        Listener one = new Listener();
        Listener two = new Listener();
        CountDownLatch scans = AppHost.holdScans();
        service.makeNode(first, false, one);
        service.makeNode(second, false, two);
        scans.countDown();
        one.await();
        two.await();
        // Asking for a different root makes the earlier request fail with CancellationException,
        // while the later one finishes with the 200 bytes of second.
        assertTrue(one.failure instanceof NodeParsingRequest.CancellationException);
        assertEquals(200, two.node.getSize());

        Listener refresh = new Listener();
        // A refresh scans again even though second's result is finished: the node is a new object
        // with the same size.
        service.makeNode(second, true, refresh);
        refresh.await();
        assertNotSame(two.node, refresh.node);
        assertEquals(200, refresh.node.getSize());
    }
}
