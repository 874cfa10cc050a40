/*
 * Drives the main map screen end to end over a temporary storage root. Setup writes a small tree,
 * and each test launches through AppHost itself so it can first change storage, mount points or
 * store ownership. Gestures go straight to the tree map as MotionEvents, with main-looper time
 * advanced between events. TreeMapProbe reads back node bounds, colours and the view transform.
 * Shared state is read through MemoryMapActivity.FOCUSED_NODE and the activity's prefs. Background
 * scans are held with holdScans where a test needs one to stay in progress.
 */
package com.joanzapata.android.memorymap;

import static com.joanzapata.android.memorymap.AppHost.child;
import static com.joanzapata.android.memorymap.AppHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.widget.SearchView;
import com.joanzapata.android.memorymap.component.TutorialNavigationView;
import com.joanzapata.android.memorymap.component.TutorialSpreadView;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemoryMapActivityTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private AppHost host;
    private MemoryMapActivity_ activity;
    private File root;

    @Before
    public void setUp() throws Exception {
        root = tmp.getRoot();
        // big.mp4 has 60000 bytes, docs/ has 30000 bytes in two files, and empty.txt has zero
        // bytes to check it is left out.
        write(root, "big.mp4", 60000);
        write(root, "docs/a.txt", 20000);
        write(root, "docs/b.pdf", 10000);
        write(root, "empty.txt", 0);
        // The host is built here, but launching is left to each test.
        host = new AppHost(root, null);
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    /** Launches the map with the free-space node hidden, whatever this disk's free ratio. */
    private void launchWithoutFreeSpace() throws Exception {
        activity = host.launch();
        // Whether the free-space node exists depends on the real disk's free ratio. Toggling it
        // off keeps layouts independent of the machine.
        if (child(activity.rootNode, "Free space") != null)
            host.click(R.id.menu_freeSpace);
    }

    private void focus(FileNode node) {
        activity.treeMap.setFocusOn(node);
        AppHost.settle();
    }

    private void tapOn(FileNode node) {
        // The tap lands at the centre of the node's drawn rectangle.
        RectF bounds = TreeMapProbe.bounds(node);
        AppHost.tap(activity.treeMap, bounds.centerX(), bounds.centerY());
    }

    private void touch(int action, float x, float y, long downTime) {
        activity.treeMap.dispatchTouchEvent(
                MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
        // Each event advances the main looper by 50 ms so gesture timers move on between events.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void doubleTap(float x, float y) {
        // Each tap of the pair gets a fresh down time, since each is its own gesture.
        for (int i = 0; i < 2; i++) {
            long down = SystemClock.uptimeMillis();
            touch(MotionEvent.ACTION_DOWN, x, y, down);
            touch(MotionEvent.ACTION_UP, x, y, down);
        }
        // Settling lets the zoom animation run to its end.
        AppHost.settle();
    }

    /** Two fingers on the map, from halfSpan to twice as far from its centre line. */
    private void pinchOut(float halfSpan) {
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        // First finger down, second finger down as pointer index 1, two moves, then the second
        // finger up.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        // With halfSpan 100, the fingers sit at x 60 and 260, then 10 and 310, so the span doubles
        // from 200 to 400.
        float[] spans = {halfSpan, halfSpan, halfSpan * 1.5f, halfSpan * 2, halfSpan * 2};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = 160 - spans[i];
            at[1].x = 160 + spans[i];
            at[0].y = at[1].y = 150;
            activity.treeMap.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), actions[i],
                    i == 0 ? 1 : 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Depth-first search that returns the first view of the type, or null if none matches.
     */
    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                V found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private ListView searchFor(String query) throws Exception {
        // The action view must be expanded and settled before its query is set.
        host.menu().findItem(R.id.menu_search).expandActionView();
        AppHost.settle();
        ((SearchView) host.menu().findItem(R.id.menu_search).getActionView()).setQuery(query, true);
        AppHost.settle();
        // The result list lives inside the search results panel.
        return (ListView) activity.searchResultsListView.findViewById(R.id.list);
    }

    private static String[] names(ListView list) {
        // Names are read in adapter order, so the assertions check the sort too.
        String[] names = new String[list.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = ((FileNode) list.getAdapter().getItem(i)).getName();
        return names;
    }

    @Test
    public void startScansExternalStorageAndShowsTheMap() throws Exception {
        activity = host.launch();
        // Launch starts the service explicitly, not only binds it.
        assertEquals(MemoryMapService_.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
        // The test compares against the canonical path because the scanned root is canonical,
        // while the temporary folder's path may not be.
        assertEquals(root.getCanonicalPath(), activity.rootNode.getFile().getPath());
        assertNotNull(child(activity.rootNode, "big.mp4"));
        assertNull("zero-sized files are left out", child(activity.rootNode, "empty.txt"));
        assertEquals(View.GONE, activity.progress.getVisibility());
        assertEquals(View.VISIBLE, activity.ads.getVisibility());
        assertTrue(host.visible(R.id.menu_search));
        assertFalse(host.visible(R.id.menu_trash));
        assertEquals(root.getCanonicalPath(), activity.getSupportActionBar().getSubtitle().toString());
        // The free-space node appears only when free / total is not above 0.6: 50% free shows it,
        // 70% free hides it.
        boolean expectFreeSpace = !((double) root.getFreeSpace() / root.getTotalSpace() > 0.6);
        assertEquals(expectFreeSpace, child(activity.rootNode, "Free space") != null);
        assertTrue(activity.prefs.hasSeenSpreadToZoom().get());
        // On first launch the spread tutorial is marked seen and its overlay is added as the
        // parent's last child. Clicking the overlay removes it.
        View overlay = activity.parent.getChildAt(activity.parent.getChildCount() - 1);
        assertTrue(overlay instanceof TutorialSpreadView);
        overlay.performClick();
        AppHost.settle();
        assertEquals(-1, activity.parent.indexOfChild(overlay));
    }

    @Test
    public void progressShowsThePercentWhileScanning() throws Exception {
        activity = host.launch();
        // holdScans occupies the scan executor, so the refresh stays in progress. countDown in
        // finally frees it even if an assertion fails.
        CountDownLatch scan = AppHost.holdScans();
        try {
            host.click(R.id.menu_refresh);
            assertEquals(View.VISIBLE, activity.progress.getVisibility());
            MemoryMapApplication.BUS.post(new com.joanzapata.android.memorymap.events.ParsingProgressEvent(0.437f));
            AppHost.settle();
            // 0.437 shows as 43%, cut down rather than rounded up to 44.
            assertEquals("43%", ((android.widget.TextView) activity.progress.findViewById(R.id.detailPercent)).getText().toString());
        } finally {
            scan.countDown();
        }
    }

    @Test
    public void anEmptyStorageShowsAnEmptyMapThatStaysUsable() throws Exception {
        // This host replaces the one from setUp, which never launched, so tearDown destroys the
        // launched one.
        host = new AppHost(tmp.newFolder("empty"), null);
        activity = host.launch();
        // An empty root leaves either no children or only the free-space node.
        assertTrue(activity.rootNode.getChilds().isEmpty() || child(activity.rootNode, "Free space") != null);
        assertTrue(host.menu().findItem(R.id.menu_refresh).isEnabled());
        assertEquals(View.GONE, activity.progress.getVisibility());
    }

    @Test
    public void pickingAnotherDriveScansIt() throws Exception {
        File other = tmp.newFolder("other");
        write(other, "song.mp3", 5000);
        // Card points at the usual root and USB at the other folder, with total spaces 1 and 2.
        host = new AppHost(root, Arrays.asList(AppHost.mountPoint("Card", root, 1), AppHost.mountPoint("USB", other, 2)));
        activity = host.launch();
        AppHost.settle();
        // Two mount points switch the action bar to list navigation with a drive spinner.
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, activity.getSupportActionBar().getNavigationMode());
        android.widget.Spinner drives = find(activity.getWindow().getDecorView(), android.widget.Spinner.class);
        assertEquals(2, drives.getAdapter().getCount());
        assertEquals("USB", ((android.widget.TextView) drives.getAdapter().getView(1, null, drives)).getText().toString());
        // Picking position 1 scans the USB folder; waitFor polls until the root node's file is
        // that folder.
        activity.onNavigationItemSelected(1, 1);
        AppHost.waitFor(() -> activity.rootNode.getFile().equals(other));
        assertNotNull(child(activity.rootNode, "song.mp3"));
        // Reselecting the drive already shown returns false and starts no scan.
        assertFalse("the shown drive is not scanned again", activity.onNavigationItemSelected(1, 1));
    }

    @Test
    public void tapFocusesAndTapAgainClearsFocus() throws Exception {
        launchWithoutFreeSpace();
        FileNode big = child(activity.rootNode, "big.mp4");
        tapOn(big);
        // A first tap focuses the node, shows trash and select-parent, hides search, and adds the
        // navigation tutorial overlay.
        assertSame(big, MemoryMapActivity.FOCUSED_NODE);
        assertTrue(host.visible(R.id.menu_trash));
        assertTrue(host.visible(R.id.menu_selectParent));
        assertFalse(host.visible(R.id.menu_search));
        View overlay = activity.parent.getChildAt(activity.parent.getChildCount() - 1);
        assertTrue(overlay instanceof TutorialNavigationView);
        // Tapping the focused node again clears the focus and brings search back.
        tapOn(big);
        assertNull(MemoryMapActivity.FOCUSED_NODE);
        assertTrue(host.visible(R.id.menu_search));
    }

    @Test
    public void gesturesZoomPanAndLongPressOpensInfo() throws Exception {
        launchWithoutFreeSpace();
        pinchOut(100);
        // Doubling the finger span must zoom in beyond 1.3.
        assertTrue("the pinch zooms in", TreeMapProbe.transform(activity.treeMap).getScale() > 1.3f);
        // The scale is set to 3.7 without edge clamping. A double tap then multiplies it by 2.1 to
        // 7.77, and the animation must have stopped.
        TreeMapProbe.transform(activity.treeMap).scaleNoEdge(3.7f);
        doubleTap(100, 100);
        assertEquals("a double tap ends on its target", 3.7f * 2.1f, TreeMapProbe.transform(activity.treeMap).getScale(), 0);
        assertFalse(TreeMapProbe.transform(activity.treeMap).isScaling());
        TreeMapProbe.transform(activity.treeMap).restart();
        doubleTap(100, 100);
        // After restart, a double tap gives 2.1, the factor alone.
        assertEquals(2.1f, TreeMapProbe.transform(activity.treeMap).getScale(), 0.001f);

        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 200, 200, down);
        touch(MotionEvent.ACTION_MOVE, 150, 150, down);
        touch(MotionEvent.ACTION_MOVE, 100, 100, down);
        // Zooming by 2.1 about x = 100 moves x to 100 × 2.1 − 100 = 110, and a drag of 100 more
        // gives 210, within 1.
        assertEquals("zoomed on x = 100, then panned by 100", 100 * 2.1f - 100 + 100,
                TreeMapProbe.transform(activity.treeMap).getX(), 1f);
        touch(MotionEvent.ACTION_UP, 100, 100, down);
        AppHost.settle();
        // Releasing mid-drag flings, so x keeps growing past 211 while the looper settles.
        assertTrue("the fling carries on", TreeMapProbe.transform(activity.treeMap).getX() > 211);

        FileNode big = child(activity.rootNode, "big.mp4");
        // The window is drawn first so the hit test sees laid-out nodes.
        AppHost.draw(activity.treeMap.getRootView());
        down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 50, 50, down);
        // Holding down for a second makes a long press. It focuses the node under (50, 50) and
        // starts the info screen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_UP, 50, 50, down);
        assertSame(big, MemoryMapActivity.FOCUSED_NODE);
        assertEquals(FileInfoActivity_.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void selectParentThenChildFollowsTheFocusHistory() throws Exception {
        launchWithoutFreeSpace();
        FileNode docs = child(activity.rootNode, "docs/");
        FileNode a = child(docs, "a.txt");
        focus(a);
        // Select-child stays disabled until a select-parent has left a child to return to.
        assertFalse("nothing to come back to yet", host.menu().findItem(R.id.menu_selectChild).isEnabled());
        host.click(R.id.menu_selectParent);
        assertSame(docs, MemoryMapActivity.FOCUSED_NODE);
        assertTrue(host.menu().findItem(R.id.menu_selectChild).isEnabled());
        host.click(R.id.menu_selectChild);
        assertSame(a, MemoryMapActivity.FOCUSED_NODE);

        host.click(R.id.menu_selectParent);
        // Focusing a node in another branch drops the parent-to-child history.
        focus(child(activity.rootNode, "big.mp4"));
        assertFalse("a jump to another branch forgets the history",
                host.menu().findItem(R.id.menu_selectChild).isEnabled());
    }

    @Test
    public void deleteAsksFirstAndYesDeletesTheFile() throws Exception {
        launchWithoutFreeSpace();
        FileNode big = child(activity.rootNode, "big.mp4");
        focus(big);
        host.click(R.id.menu_trash);
        // 60000 / 1024 = 58.59375, shown as 58.59 KB.
        assertEquals("Really delete big.mp4 (58.59 KB)?", shadowOf(latestDialog()).getMessage().toString());

        // No and a cancel (the back key) both close the dialog and keep the file and the focus.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle();
        host.click(R.id.menu_trash);
        latestDialog().cancel();
        AppHost.settle();
        assertTrue("no and back keep the file", big.getFile().exists());
        assertSame(big, MemoryMapActivity.FOCUSED_NODE);

        host.click(R.id.menu_trash);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertFalse(big.getFile().exists());
        // After a yes, the node is no longer clickable, the focus is cleared, and the delete
        // counter reaches 1.
        assertFalse(big.isClickable());
        assertNull(MemoryMapActivity.FOCUSED_NODE);
        assertEquals(1, activity.prefs.nbDeleteFileUsage().get());
    }

    @Test
    public void deletingAFolderNamesItsPathAndFileCount() throws Exception {
        launchWithoutFreeSpace();
        FileNode docs = child(activity.rootNode, "docs/");
        focus(docs);
        host.click(R.id.menu_trash);
        // A folder's message gives its absolute path, its file count and its size: 30000 / 1024 is
        // shown as 29.30 KB.
        assertEquals("Really delete the folder " + docs.getFile().getAbsolutePath()
                + " with its 2 files (29.30 KB)?", shadowOf(latestDialog()).getMessage().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertFalse(docs.getFile().exists());
    }

    @Test
    public void searchListsMatchesBySizeAndATapFocusesTheResult() throws Exception {
        activity = host.launch();
        // An upper-case B still matches big.mp4 and b.pdf, so matching ignores case. Results are
        // listed largest first: 60000 bytes, then 10000.
        ListView list = searchFor("B");
        assertEquals(View.VISIBLE, activity.searchResultsListView.getVisibility());
        assertEquals(Arrays.asList("big.mp4", "b.pdf"), Arrays.asList(names(list)));
        assertEquals(View.GONE, activity.searchResultsListView.findViewById(R.id.noMatch).getVisibility());
        // Tapping row 1 focuses b.pdf and collapses the search view.
        list.performItemClick(null, 1, 1);
        AppHost.settle();
        assertEquals("b.pdf", MemoryMapActivity.FOCUSED_NODE.getName());
        assertFalse(host.menu().findItem(R.id.menu_search).isActionViewExpanded());
    }

    @Test
    public void searchSortsByNameOrSizeAndTellsWhenNothingMatches() throws Exception {
        activity = host.launch();
        ListView list = searchFor("b");
        // Size order is the default, so its menu item starts disabled; each sort item is disabled
        // while it is the active order.
        assertFalse(host.menu().findItem(R.id.menu_sort_size).isEnabled());
        host.click(R.id.menu_sort_alphabet);
        assertEquals(Arrays.asList("b.pdf", "big.mp4"), Arrays.asList(names(list)));
        assertFalse(host.menu().findItem(R.id.menu_sort_alphabet).isEnabled());
        assertTrue(host.menu().findItem(R.id.menu_sort_size).isEnabled());
        host.click(R.id.menu_sort_size);
        assertEquals(Arrays.asList("big.mp4", "b.pdf"), Arrays.asList(names(list)));

        SearchView searchView = (SearchView) host.menu().findItem(R.id.menu_search).getActionView();
        // A query with no match empties the list and shows the no-match text.
        searchView.setQuery("nothing like it", true);
        AppHost.settle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.searchResultsListView.findViewById(R.id.noMatch).getVisibility());
        // Setting an empty query without submitting it hides the whole results panel.
        searchView.setQuery("", false);
        AppHost.settle();
        assertEquals("clearing the query hides the panel", View.GONE, activity.searchResultsListView.getVisibility());

        searchView.setQuery("b", true);
        AppHost.settle();
        // Collapsing the search view empties the result list.
        host.menu().findItem(R.id.menu_search).collapseActionView();
        AppHost.settle();
        assertEquals("collapsing clears the results", 0, list.getAdapter().getCount());
    }

    @Test
    public void colourModeRecoloursTheMapAndIsRestoredOnTheNextStart() throws Exception {
        launchWithoutFreeSpace();
        FileNode big = child(activity.rootNode, "big.mp4");
        host.click(R.id.menu_colorMode);
        // The colour dialog lists four modes; item 3 is stored as HIGH_CONTRAST, and waitFor polls
        // for the node's new colour.
        assertEquals(4, shadowOf(latestDialog()).getItems().length);
        shadowOf(latestDialog()).clickOnItem(3);
        AppHost.waitFor(() -> TreeMapProbe.bgColor(big) == 0xffbbbbbb);
        assertEquals("HIGH_CONTRAST", activity.prefs.colorMode().get());

        // A new launch on the same host reads the colour mode back from prefs.
        host.destroy();
        activity = host.launch();
        assertSame(ColorMode.HIGH_CONTRAST, activity.colorMode);
    }

    @Test
    public void freeSpaceTogglesItsNodeAndItsCheckIcon() throws Exception {
        activity = host.launch();
        boolean shown = child(activity.rootNode, "Free space") != null;
        // The icon is read before the click, so the test can check that toggling swaps it and a
        // second toggle brings back the same drawable.
        Drawable icon = host.menu().findItem(R.id.menu_freeSpace).getIcon();
        host.click(R.id.menu_freeSpace);
        assertEquals(!shown, child(activity.rootNode, "Free space") != null);
        assertNotSame(icon, host.menu().findItem(R.id.menu_freeSpace).getIcon());
        host.click(R.id.menu_freeSpace);
        assertEquals(shown, child(activity.rootNode, "Free space") != null);
        assertSame(icon, host.menu().findItem(R.id.menu_freeSpace).getIcon());
    }

    @Test
    public void refreshRescansTheRoot() throws Exception {
        activity = host.launch();
        FileNode before = activity.rootNode;
        write(root, "new.mp3", 30000);
        host.click(R.id.menu_refresh);
        // A refresh builds a new root node, so the test waits for the reference to change.
        AppHost.waitFor(() -> activity.rootNode != before);
        assertNotNull(child(activity.rootNode, "new.mp3"));
    }

    @Test
    public void menuKeyOpensTheOverflowOnlyWithATreeAndNoFocus() throws Exception {
        launchWithoutFreeSpace();
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
        // With a tree and no focus, the menu key is consumed and opens the overflow popup. With a
        // focus, it is not consumed.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MENU, up));
        AppHost.settle();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        focus(child(activity.rootNode, "big.mp4"));
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_MENU, up));
    }

    @Test
    public void feedbackAndRateSendTheirIntents() throws Exception {
        activity = host.launch();
        host.click(R.id.menu_feedback);
        // Feedback starts a mailto intent whose subject carries the version.
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("feedback@memorymap.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Memory Map v1.0 Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        host.click(R.id.menu_rate);
        // With no handler, rate starts nothing and shows a toast. With a web handler it opens the
        // web page, and once a market handler also exists the market URI wins.
        assertNull(nextStarted());
        assertEquals("Could not open the market", ShadowToast.getTextOfLatestToast());
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.jzap.memorymap");
        AppHost.handles(new Intent(Intent.ACTION_VIEW, web));
        host.click(R.id.menu_rate);
        assertEquals(web, nextStarted().getData());
        Uri market = Uri.parse("market://details?id=com.jzap.memorymap");
        AppHost.handles(new Intent(Intent.ACTION_VIEW, market));
        host.click(R.id.menu_rate);
        assertEquals(market, nextStarted().getData());
    }

    @Test
    public void backClosesSearchThenClearsFocusThenFinishes() throws Exception {
        launchWithoutFreeSpace();
        searchFor("b");
        // Back first collapses search, then clears focus without finishing. Quit finishes and
        // counts one app start.
        activity.onBackPressed();
        assertFalse(host.menu().findItem(R.id.menu_search).isActionViewExpanded());
        focus(child(activity.rootNode, "big.mp4"));
        activity.onBackPressed();
        assertNull(MemoryMapActivity.FOCUSED_NODE);
        assertFalse(activity.isFinishing());
        host.click(R.id.menu_quit);
        assertTrue(activity.isFinishing());
        assertEquals(1, activity.prefs.nbAppStart().get());
    }

    @Test
    public void ratePopupComesOnTheTenthQuitAndEachAnswerFinishes() throws Exception {
        activity = host.launch();
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
        // Expected start counts after each answer: positive keeps 11, neutral resets to 0,
        // negative keeps 11.
        int[] countAfter = {11, 0, 11};
        for (int i = 0; i < buttons.length; i++) {
            activity.prefs.edit().nbAppStart().put(9).apply();
            // Starting from 9, this back press raises the count to 10 and shows the rate popup
            // instead of finishing.
            activity.onBackPressed();
            assertFalse(activity.isFinishing());
            assertEquals(10, activity.prefs.nbAppStart().get());
            latestDialog().getButton(buttons[i]).performClick();
            AppHost.settle();
            assertTrue(activity.isFinishing());
            assertEquals(countAfter[i], activity.prefs.nbAppStart().get());
            host.destroy();
            activity = host.launch();
        }
        activity.prefs.edit().nbAppStart().put(9).apply();
        activity.onBackPressed();
        // Cancelling the popup still finishes and leaves the count at 10.
        latestDialog().cancel();
        AppHost.settle();
        assertTrue(activity.isFinishing());
        assertEquals(10, activity.prefs.nbAppStart().get());
    }

    @Test
    public void homeIsIgnoredDuringAScan() throws Exception {
        launchWithoutFreeSpace();
        focus(child(activity.rootNode, "big.mp4"));
        FileNode before = activity.rootNode;
        // The scan is held so the refresh is still running when home is pressed, and home must
        // keep the focus.
        CountDownLatch scan = AppHost.holdScans();
        try {
            host.click(R.id.menu_refresh);
            activity.onHomePressed();
            assertNotNull(MemoryMapActivity.FOCUSED_NODE);
        } finally {
            scan.countDown();
        }
        AppHost.waitFor(() -> activity.rootNode != before);
        // Once the scan is over, home clears the focus.
        activity.onHomePressed();
        assertNull(MemoryMapActivity.FOCUSED_NODE);
    }

    @Test
    public void aFailedScanIsRethrownButACancelledOneIsNot() throws Exception {
        activity = host.launch();
        // A cancelled scan is swallowed. Any other failure comes back wrapped in a
        // RuntimeException whose cause is the original.
        activity.onFailure(new com.joanzapata.android.memorymap.service.NodeParsingRequest.CancellationException());
        try {
            activity.onFailure(new IllegalStateException("disk gone"));
            throw new AssertionError("not rethrown");
        } catch (RuntimeException e) {
            assertEquals("disk gone", e.getCause().getMessage());
        }
    }

    @Test
    public void rotationKeepsTheTreeWithoutANewScan() throws Exception {
        activity = host.launch();
        FileNode tree = activity.rootNode;
        // Recreating keeps the same tree instance and starts no scan, so progress stays hidden.
        host.controller.recreate();
        MemoryMapActivity_ recreated = host.controller.get();
        AppHost.settle();
        assertNotSame(activity, recreated);
        assertSame(tree, recreated.rootNode);
        assertEquals(View.GONE, recreated.progress.getVisibility());
        // The old activity must leave the event bus and drop its service binding.
        assertFalse("the old screen leaves the bus", MemoryMapApplication.BUS.isRegistered(activity));
        java.lang.reflect.Field connection = MemoryMapActivity.class.getDeclaredField("serviceConnection");
        connection.setAccessible(true);
        assertFalse("and unbinds from the service", shadowOf(RuntimeEnvironment.getApplication())
                .getBoundServiceConnections().contains(connection.get(activity)));
    }

    @Test
    public void removeAdsEndsUnpaidAndKeepsTheAd() throws Exception {
        activity = host.launch();
        AppHost.settle();
        host.click(R.id.menu_ads);
        Intent purchase = nextStarted();
        assertEquals("com.android.vending.billing.PURCHASE", purchase.getAction());
        // A cancelled purchase result keeps both the ad and the remove-ads item.
        activity.onActivityResult(1234, Activity.RESULT_CANCELED, null);
        AppHost.settle();
        assertEquals(View.VISIBLE, activity.ads.getVisibility());
        assertTrue(host.visible(R.id.menu_ads));
    }

    @Test
    public void premiumOwnersLoseTheAd() throws Exception {
        // Owning the premium product before launch makes the ad go and hides the remove-ads item.
        host.store.own(PaidOps.PREMIUM_PRODUCT_CODE);
        activity = host.launch();
        AppHost.waitFor(() -> activity.ads.getVisibility() == View.GONE);
        AppHost.settle();
        assertFalse(host.visible(R.id.menu_ads));
    }
}
