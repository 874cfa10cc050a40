package com.joanzapata.android.memorymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.view.View;

import com.joanzapata.android.memorymap.service.model.FileNode;
import com.joanzapata.android.treemap.TreeMapProbe;
import com.jzap.memorymap.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MemoryMapActivityTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private AppHost host;
    private MemoryMapActivity_ activity;
    private File root;

    @Before
    public void setUp() throws Exception {
        root = tmp.getRoot();
        write("big.mp4", 60000);
        write("docs/a.txt", 20000);
        write("docs/b.pdf", 10000);
        write("empty.txt", 0);
        host = new AppHost(root, null);
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    private void write(String name, int size) throws Exception {
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
    }

    private FileNode child(FileNode node, String name) {
        for (FileNode child : node.getChilds())
            if (child.getName().equals(name))
                return child;
        return null;
    }

    private void tapOn(FileNode node) {
        RectF bounds = TreeMapProbe.bounds(node);
        AppHost.tap(activity.treeMap, bounds.centerX(), bounds.centerY());
    }

    @Test
    public void startScansExternalStorageAndShowsTheMap() throws Exception {
        activity = host.launch();
        AppHost.settle();
        assertEquals(root.getCanonicalPath(), activity.rootNode.getFile().getPath());
        assertNotNull(child(activity.rootNode, "big.mp4"));
        assertNull("zero-sized files are left out", child(activity.rootNode, "empty.txt"));
        assertEquals(View.GONE, activity.progress.getVisibility());
        assertEquals(View.VISIBLE, activity.ads.getVisibility());
        assertTrue(host.visible(R.id.menu_search));
        assertFalse(host.visible(R.id.menu_trash));
        assertEquals(root.getCanonicalPath(), activity.getSupportActionBar().getSubtitle().toString());
        boolean expectFreeSpace = !((double) root.getFreeSpace() / root.getTotalSpace() > 0.6);
        assertEquals(expectFreeSpace, child(activity.rootNode, "Free space") != null);
        assertTrue(activity.prefs.hasSeenSpreadToZoom().get());
        View overlay = activity.parent.getChildAt(activity.parent.getChildCount() - 1);
        assertTrue(overlay instanceof com.joanzapata.android.memorymap.component.TutorialSpreadView);
        overlay.performClick();
        AppHost.settle();
        assertEquals(-1, activity.parent.indexOfChild(overlay));
    }

    @Test
    public void tapFocusesAndTapAgainClearsFocus() throws Exception {
        activity = host.launch();
        host.click(R.id.menu_freeSpace);
        if (child(activity.rootNode, "Free space") != null)
            host.click(R.id.menu_freeSpace);
        FileNode big = child(activity.rootNode, "big.mp4");
        tapOn(big);
        assertSame(big, MemoryMapActivity.FOCUSED_NODE);
        assertTrue(host.visible(R.id.menu_trash));
        assertTrue(host.visible(R.id.menu_selectParent));
        assertFalse(host.visible(R.id.menu_search));
        View overlay = activity.parent.getChildAt(activity.parent.getChildCount() - 1);
        assertTrue(overlay instanceof com.joanzapata.android.memorymap.component.TutorialNavigationView);
        AppHost.tap(activity.treeMap, TreeMapProbe.bounds(big).centerX(), TreeMapProbe.bounds(big).centerY());
        assertNull(MemoryMapActivity.FOCUSED_NODE);
        assertTrue(host.visible(R.id.menu_search));
    }

    @Test
    public void selectParentThenChildComesBack() throws Exception {
        activity = host.launch();
        host.click(R.id.menu_freeSpace);
        if (child(activity.rootNode, "Free space") != null)
            host.click(R.id.menu_freeSpace);
        FileNode docs = child(activity.rootNode, "docs/");
        FileNode a = child(docs, "a.txt");
        activity.treeMap.setFocusOn(a);
        AppHost.settle();
        host.click(R.id.menu_selectParent);
        assertSame(docs, MemoryMapActivity.FOCUSED_NODE);
        host.click(R.id.menu_selectChild);
        assertSame(a, MemoryMapActivity.FOCUSED_NODE);
    }

    @Test
    public void searchListsMatchesAndATapFocusesTheResult() throws Exception {
        activity = host.launch();
        host.menu().findItem(R.id.menu_search).expandActionView();
        AppHost.settle();
        com.actionbarsherlock.widget.SearchView searchView =
                (com.actionbarsherlock.widget.SearchView) host.menu().findItem(R.id.menu_search).getActionView();
        searchView.setQuery("B", true);
        AppHost.settle();
        assertEquals(View.VISIBLE, activity.searchResultsListView.getVisibility());
        android.widget.ListView list = (android.widget.ListView) activity.searchResultsListView.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("big.mp4", ((FileNode) list.getAdapter().getItem(0)).getName());
        list.performItemClick(null, 1, 1);
        AppHost.settle();
        assertEquals("b.pdf", MemoryMapActivity.FOCUSED_NODE.getName());
        assertFalse(host.menu().findItem(R.id.menu_search).isActionViewExpanded());
    }

    @Test
    public void refreshRescansTheRoot() throws Exception {
        activity = host.launch();
        FileNode before = activity.rootNode;
        write("new.mp3", 30000);
        host.click(R.id.menu_refresh);
        AppHost.waitFor(() -> activity.rootNode != before);
        assertNotNull(child(activity.rootNode, "new.mp3"));
    }

    @Test
    public void rotationKeepsTheTreeWithoutANewScan() throws Exception {
        activity = host.launch();
        FileNode tree = activity.rootNode;
        host.controller.recreate();
        MemoryMapActivity_ recreated = host.controller.get();
        AppHost.settle();
        assertSame(tree, recreated.rootNode);
    }

    @Test
    public void removeAdsEndsUnpaidAndKeepsTheAd() throws Exception {
        activity = host.launch();
        AppHost.settle();
        host.click(R.id.menu_ads);
        Intent purchase = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.android.vending.billing.PURCHASE", purchase.getAction());
        activity.onActivityResult(1234, android.app.Activity.RESULT_CANCELED, null);
        AppHost.settle();
        assertEquals(View.VISIBLE, activity.ads.getVisibility());
    }

    @Test
    public void premiumOwnersLoseTheAd() throws Exception {
        host.store.own(PaidOps.PREMIUM_PRODUCT_CODE);
        activity = host.launch();
        AppHost.waitFor(() -> activity.ads.getVisibility() == View.GONE);
        assertFalse(host.visible(R.id.menu_ads));
    }
}
