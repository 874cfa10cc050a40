/*
 * Shows a storage volume's disk usage as a navigable tree map and drives everything around it:
 * mount point choice, free space display, focus history, search, tutorials, menus, ads and
 * analytics. Once the scanning service binds, setCurrentMountPoint asks it for a root FileNode,
 * and the reply arrives in onNodeCreated, which hands the tree to the tree map and the search
 * list. Focus changes come back from the tree map through onNodeFocused. Each of these paths ends
 * in setState, which rebuilds the action bar and menu for the current State. The focused node and
 * its history are static, so they outlive a recreated activity, and onNodeCreated re-applies the
 * focus after each scan.
 */
package com.joanzapata.android.memorymap;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.NonConfigurationInstance;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.OptionsMenu;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.joanzapata.android.memorymap.component.MountPointSpinnerAdapter;
import com.joanzapata.android.memorymap.component.ProgressView;
import com.joanzapata.android.memorymap.component.SearchViewWithTransitions;
import com.joanzapata.android.memorymap.component.TutorialNavigationView;
import com.joanzapata.android.memorymap.component.TutorialNavigationView_;
import com.joanzapata.android.memorymap.component.TutorialSpreadView;
import com.joanzapata.android.memorymap.component.TutorialSpreadView_;
import com.joanzapata.android.memorymap.events.DeletedFileEvent;
import com.joanzapata.android.memorymap.events.SearchResultClickedEvent;
import com.joanzapata.android.memorymap.service.NodeParsingRequest;
import com.joanzapata.android.memorymap.service.TreeMapMaker;
import com.joanzapata.android.memorymap.service.model.FileNode;
import com.joanzapata.android.memorymap.utils.AnalyticsConstants;
import com.joanzapata.android.memorymap.utils.AnimatedIconDrawable;
import com.joanzapata.android.memorymap.utils.MountPoint;
import com.joanzapata.android.treemap.TreeMap;
import com.joanzapata.android.treemap.Utils;
import com.jzap.memorymap.R;

import java.io.File;
import java.util.Stack;

/**
 * Implements four listeners: node clicks from the tree map, its long-processing start and stop,
 * scan results from the service, and mount point choices from the action bar drop-down list.
 */
@OptionsMenu(R.menu.activity_memorymap)
@EActivity(R.layout.activity_memorymap)
public class MemoryMapActivity extends SherlockFragmentActivity
    implements TreeMap.OnNodeClickedListener<FileNode>,
               TreeMap.OnLongProcessingListener,
               MemoryMapService.NodeCreatedListener,
               ActionBar.OnNavigationListener {

    /**
     * COMPUTATION holds while a scan runs, SEARCH while the search action view is expanded, and
     * DEFAULT otherwise.
     */
    public enum State {COMPUTATION, DEFAULT, SEARCH}

    /**
     * Handed to the rate-this-app check when the user backs out of the unfocused root view.
     */
    public static final int    NB_START_BEFORE_RATING_POPUP       = 10;
    /**
     * Free space is shown at first only when it is at most this fraction of the volume; see
     * shouldInitiallyShowFreeSpace.
     */
    public static final float  MAXIMUM_RATIO_TO_INITIALLY_SHOW_FREESPACE = 0.6f;
    /**
     * Nodes left behind by "select parent" moves, popped again by "select child"; onNodeFocused
     * empties it after any jump that is not one level up or down.
     */
    private static final Stack<FileNode> FOCUS_HISTORY = new Stack<FileNode>();
    public static final String           TAG           = MemoryMapActivity.class.getSimpleName();
    /**
     * Null means the whole root is shown with no focus; many menu choices and the back key branch
     * on this.
     */
    public static       FileNode         FOCUSED_NODE  = null;
    protected TreeMap<FileNode> treeMap;
    @ViewById protected ProgressView               progress;
    /**
     * The fields marked NonConfigurationInstance are kept across configuration changes, so a
     * rotation keeps the scanned tree, the free space choice, any open tutorial and the chosen
     * mount point.
     */
    @NonConfigurationInstance protected FileNode   rootNode;
    @NonConfigurationInstance protected boolean    showFreeSpace               = true;
    /**
     * Once true, every new scan result reuses showFreeSpace instead of recomputing the initial
     * choice from the volume's fill ratio.
     */
    @NonConfigurationInstance protected boolean    hasManuallySetFreeSpace     = false;
    @NonConfigurationInstance protected boolean    showZoomTutorial            = false;
    @NonConfigurationInstance protected boolean    showNavigationTutorial      = false;
    /**
     * Position of currentMountPoint in the drop-down list; afterViews uses it to restore the list
     * after recreation.
     */
    @NonConfigurationInstance protected Integer    currentMountPointIndex      = 0;
    @NonConfigurationInstance protected MountPoint currentMountPoint;
    private TutorialSpreadView tutorialSpreadView;
    private TutorialNavigationView tutorialDetailView;
    private MemoryMapService   service;
    private MenuItem info;
    private MenuItem selectParent;
    private MenuItem selectChild;
    private MenuItem trash;
    private MenuItem search;
    private MenuItem refresh;
    private MenuItem expand;
    private MenuItem freeSpace;
    private MenuItem sortAlphabet;
    private MenuItem sortSize;
    private MenuItem removeAds;
    @ViewById protected AdView ads;
    protected ColorMode                     colorMode = ColorMode.TYPE;
    @ViewById protected SearchViewWithTransitions searchResultsListView;
    @Bean     protected PaidOps                   paidOps;
    @ViewById protected ViewGroup                 parent;
    /**
     * The nine items whose visibility setState switches between states; color mode, free space,
     * about, feedback, rate, quit and remove ads are not in it.
     */
    private MenuItem[] allMenuItems;
    /**
     * Null until onCreateOptionsMenu runs; setState, updateFreeSpaceIcon and closeSearchIfOpened
     * check it because scan results can arrive before the menu exists.
     */
    private Menu menu;
    private State state = State.DEFAULT;
    private Drawable iconCheckEmpty;
    private Drawable iconChecked;
    private ServiceConnection serviceConnection;
    @Pref
    protected Prefs_ prefs;

    /**
     * Runs once the layout views are injected. It reads the saved color mode before configuring
     * the tree map, so the first drawing already uses it, and it binds to the service last among
     * the tree map steps, because the bind callback starts a scan that reports back to this
     * activity.
     */
    @AfterViews void afterViews() {

        // Setup ads
        AdRequest adRequest = new AdRequest.Builder().build();
        ads.loadAd(adRequest);

        // Restore color mode
        ColorMode savedColorMode = ColorMode.valueOf(prefs.colorMode().get());
        if (savedColorMode != null)
            colorMode = savedColorMode;

        // Set title
        getSupportActionBar().setTitle(Utils.createTitleSpan(this, getString(R.string.app_name)));

        // Register to the event bus
        MemoryMapApplication.BUS.register(this);

        // Prepare drawables
        iconChecked = new IconDrawable(this, Iconify.IconValue.icon_check)
                .color(Color.WHITE)
                .actionBarSize();
        iconCheckEmpty = new IconDrawable(this, Iconify.IconValue.icon_check_empty)
                .color(Color.WHITE)
                .actionBarSize();

        // Find treemap and configure it
        treeMap = (TreeMap<FileNode>) findViewById(R.id.treeMap);
        treeMap.setOnNodeClickedListener(this);
        treeMap.setOnLongProcessingListener(this);
        treeMap.setColorModeAdapter(colorMode.getColorModeAdapter());
        // Debug drawing on the tree map follows the app's debug mode flag.
        treeMap.setDebug(com.joanzapata.android.memorymap.utils.Utils.isDebugMode(this));
        treeMap.setEmptyFolderString(getString(R.string.empty_folder));

        // Bind to service
        bindToService();

        // Set navigation callback
        getSupportActionBar().setListNavigationCallbacks(
                new MountPointSpinnerAdapter(this, MountPoint.getMountPoints(this)), this);

        // Set tab drive if multiple drives
        if (currentMountPointIndex > 0) {
            // A stored index above zero means a later mount point was chosen before recreation, so
            // the drop-down list is shown again on that item.
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            getSupportActionBar().setSelectedNavigationItem(currentMountPointIndex);
        }

        // The remove-ads step is also queued from onCreateOptionsMenu, because the menu item it
        // hides may not exist yet at this point.
        paidOps.premiumOnly(new Runnable() {
            @Override public void run() {
                removeAds();
            }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        MemoryMapApplication.TRACKER.sendView("/map");
        ads.resume();
    }

    @Override protected void onPause() {
        super.onPause();
        ads.pause();
    }

    /**
     * Unregistering from the bus and unbinding here pairs with the register and bind calls in
     * afterViews.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        MemoryMapApplication.BUS.unregister(this);
        unbindToService();
    }

    /**
     * Picking the mount point already shown returns false and starts nothing; any other choice
     * starts a new scan of that volume.
     */
    @Override public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        MountPoint selectedMountPoint = MountPoint.getMountPoints(this).get(itemPosition);
        if (selectedMountPoint.equals(currentMountPoint)) {
            return false;
        } else {
            setCurrentMountPoint(selectedMountPoint, itemPosition);
            return true;
        }
    }

    /**
     * On a first bind no mount point is known, so the first one in the list is scanned; after
     * recreation the stored mount point and index are scanned again.
     */
    private void onServiceBound(MemoryMapService service) {
        this.service = service;
        if (currentMountPoint == null) {
            setCurrentMountPoint(MountPoint.getMountPoints(this).get(0), 0);
        } else {
            setCurrentMountPoint(currentMountPoint, currentMountPointIndex);
        }
    }

    /**
     * Needs service to be set, since the scan request goes straight to it; COMPUTATION is entered
     * right after the request so the menu reflects the running scan.
     */
    private void setCurrentMountPoint(MountPoint mountPoint, int index) {
        currentMountPoint = mountPoint;
        currentMountPointIndex = index;
        service.makeNode(new File(currentMountPoint.getRoot()), false, this);
        onLongProcessStart();
    }

    /**
     * Receives the finished tree. The search list is given the same root the map will use, and
     * free space is then added or removed, which also pushes the root into the tree map.
     */
    @Override public void onNodeCreated(FileNode node) {
        rootNode = node;
        searchResultsListView.setRootNode(rootNode);

        // With several mount points the drop-down list already names the volume, so the path
        // subtitle is set only when there is a single one.
        if(MountPoint.getMountPoints(this).size() <= 1)
            setActionBarTitle(node.getFile().getAbsolutePath());

        onLongProcessStop();
        setState(State.DEFAULT);

        // A previous explicit choice wins; otherwise the fill ratio of the new volume decides.
        if (hasManuallySetFreeSpace)
            showFreeSpace(showFreeSpace);
        else
            showFreeSpace(shouldInitiallyShowFreeSpace(rootNode));
        // Re-applies a focus that survived recreation or a refresh, since the static field
        // outlives the tree map view.
        if (FOCUSED_NODE != null)
            treeMap.setFocusOn(FOCUSED_NODE);

        // Show zoom tutorial
        if (showZoomTutorial || !prefs.hasSeenSpreadToZoom().get()) {
            // Shown on first use, or again after recreation if it was still open when the activity
            // went away.
            showSpreadTutorial();
        }
    }

    /**
     * Called by the tree map with the newly focused node, or null when focus returns to the root.
     */
    @Override public void onNodeFocused(FileNode node) {
        closeSearchIfOpened();
        // History is kept only when the new focus is the old focus's parent, its child, or the
        // same node. Example: focus /a/b, then /a keeps the history; a jump from /a/b to /c/d
        // clears it.
        if (FOCUSED_NODE == null
                || node == null
                || (FOCUSED_NODE.getParent() != node
                && FOCUSED_NODE != node.getParent()
                && FOCUSED_NODE != node)) {
            FOCUS_HISTORY.clear();
        }
        FOCUSED_NODE = node;

        // Re-runs setState so the menu switches between root items and focused-node items and the
        // parent and child buttons update.
        setState(State.DEFAULT);
        if (node != null)
            MemoryMapApplication.TRACKER.sendEvent(
                    AnalyticsConstants.CATEGORY_MAP,
                    node.isLeaf() ? AnalyticsConstants.LABEL_CLICK_FILE : AnalyticsConstants.LABEL_CLICK_FOLDER,
                    null, null);

        // Same rule as the zoom tutorial: shown once, then only again if it was still open before
        // recreation.
        if (showNavigationTutorial || !prefs.hasSeenNavigationTutorial().get())
            showNavigationTutorial();
    }

    /**
     * The null check keeps one overlay at a time; the flag marks it open so it returns after
     * recreation, and the preference records that it has been seen.
     */
    @UiThread protected void showSpreadTutorial() {
        if (tutorialSpreadView == null) {
            showZoomTutorial = true;
            tutorialSpreadView = TutorialSpreadView_.build(this);
            tutorialSpreadView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    hideTutorialSpreadView();
                }
            });
            parent.addView(tutorialSpreadView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            prefs.hasSeenSpreadToZoom().put(true);
        }
    }

    /**
     * Built with the parent and child menu items so the overlay can refer to them; it closes on a
     * tap or on any menu choice through onAnyMenuItemClicked.
     */
    @UiThread protected void showNavigationTutorial() {
        if (tutorialDetailView == null) {
            showNavigationTutorial = true;
            tutorialDetailView = TutorialNavigationView_.build(this, selectParent, selectChild);
            tutorialDetailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideTutorialDetailView();
                }
            });
            parent.addView(tutorialDetailView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            prefs.hasSeenNavigationTutorial().put(true);
        }
    }

    /**
     * A long press on a node opens the same info screen as the info menu item.
     */
    @Override public void onNodeLongFocused(FileNode node) {
        onInfoClicked();
    }

    /**
     * Keeps references to the items setState and the other handlers switch, gives each an icon,
     * wires search to the result list, and then applies the current state, since setState skips
     * all menu work while menu is null.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu; // Keeping a reference
        getSupportActionBar().setIcon(R.drawable.ab_icon);

        // Retrieve menu items
        MenuItem colorModeItem = menu.findItem(R.id.menu_colorMode);
        selectParent = menu.findItem(R.id.menu_selectParent);
        selectChild = menu.findItem(R.id.menu_selectChild);
        info = menu.findItem(R.id.menu_info);
        trash = menu.findItem(R.id.menu_trash);
        search = menu.findItem(R.id.menu_search);
        refresh = menu.findItem(R.id.menu_refresh);
        expand = menu.findItem(R.id.menu_expand);
        freeSpace = menu.findItem(R.id.menu_freeSpace);
        sortAlphabet = menu.findItem(R.id.menu_sort_alphabet);
        sortSize = menu.findItem(R.id.menu_sort_size);
        MenuItem about = menu.findItem(R.id.menu_about);
        MenuItem feedback = menu.findItem(R.id.menu_feedback);
        MenuItem rate = menu.findItem(R.id.menu_rate);
        MenuItem quit = menu.findItem(R.id.menu_quit);
        removeAds = menu.findItem(R.id.menu_ads);
        allMenuItems = new MenuItem[]{
                selectParent,
                selectChild,
                info,
                trash,
                search,
                refresh,
                expand,
                sortAlphabet,
                sortSize
        };

        // Set icons
        colorModeItem.setIcon(new AnimatedIconDrawable(this, Iconify.IconValue.icon_tint)
                .color(Color.WHITE)
                .actionBarSize());
        // Starting icon for the free space toggle; updateFreeSpaceIcon later swaps in the icons
        // prepared in afterViews.
        freeSpace.setIcon(new AnimatedIconDrawable(this, showFreeSpace ? Iconify.IconValue.icon_check : Iconify.IconValue.icon_check_empty)
                .colorRes(R.color.white)
                .actionBarSize());
        about.setIcon(new AnimatedIconDrawable(this, Iconify.IconValue.icon_question_sign)
                .colorRes(R.color.white)
                .actionBarSize());
        feedback.setIcon(new AnimatedIconDrawable(this, Iconify.IconValue.icon_envelope)
                .colorRes(R.color.white)
                .actionBarSize());
        rate.setIcon(new AnimatedIconDrawable(this, Iconify.IconValue.icon_star)
                .colorRes(R.color.white)
                .actionBarSize());
        quit.setIcon(new AnimatedIconDrawable(this, Iconify.IconValue.icon_signout)
                .colorRes(R.color.white)
                .actionBarSize());
        removeAds.setIcon(new AnimatedIconDrawable(this, Iconify.IconValue.icon_shield)
                .colorRes(R.color.white)
                .actionBarSize());
        search.setIcon(new AnimatedIconDrawable(this, Iconify.IconValue.icon_search)
                .colorRes(R.color.white)
                .actionBarSize());
        refresh.setIcon(new AnimatedIconDrawable(this, Iconify.IconValue.icon_refresh)
                .colorRes(R.color.white)
                .actionBarSize());
        expand.setIcon(new AnimatedIconDrawable(this, Iconify.IconValue.icon_ellipsis_vertical)
                .colorRes(R.color.dirty_white)
                .actionBarSize());
        selectParent.setIcon(new AnimatedIconDrawable(this, Iconify.IconValue.icon_chevron_sign_up)
                .colorRes(R.color.white)
                .actionBarSize());
        selectChild.setIcon(new AnimatedIconDrawable(this, Iconify.IconValue.icon_chevron_sign_down)
                .colorRes(R.color.white)
                .actionBarSize());
        trash.setIcon(new AnimatedIconDrawable(this, Iconify.IconValue.icon_trash)
                .colorRes(R.color.white)
                .actionBarSize());
        sortSize.setIcon(new AnimatedIconDrawable(this, Iconify.IconValue.icon_sort_by_order_alt)
                .colorRes(R.color.white)
                .actionBarSize());
        sortAlphabet.setIcon(new AnimatedIconDrawable(this, Iconify.IconValue.icon_sort_by_alphabet)
                .colorRes(R.color.white)
                .actionBarSize());
        menu.findItem(R.id.menu_info).setIcon(new AnimatedIconDrawable(this, Iconify.IconValue.icon_info)
                .colorRes(R.color.white)
                .actionBarSize());

        // Search interaction
        search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            // Expanding the search view enters SEARCH, which shows only the sort items.
            @Override public boolean onMenuItemActionExpand(MenuItem item) {
                setState(State.SEARCH);
                return true;
            }

            // Collapsing, by the user or by closeSearchIfOpened, returns to DEFAULT and empties
            // the results.
            @Override public boolean onMenuItemActionCollapse(MenuItem item) {
                setState(State.DEFAULT);
                searchResultsListView.clear();
                return true;
            }
        });

        SearchView
                searchView = (SearchView) search.getActionView();
        // The result list receives each query text change directly.
        searchView.setOnQueryTextListener(searchResultsListView);

        // Applies whatever state was set before the menu existed, such as COMPUTATION during the
        // first scan.
        setState(state);

        paidOps.premiumOnly(new Runnable() {
            @Override public void run() {
                removeAds();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The chosen item's position in the color_mode string array is mapped to a ColorMode by
     * fromId, so the array order has to match that mapping.
     */
    @OptionsItem(R.id.menu_colorMode) protected void onColorModeSelectionClicked() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.coloration_mode)
                .setItems(R.array.color_mode, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int id) {
                        ColorMode colorMode = ColorMode.fromId(id);
                        setColorMode(colorMode);
                        MemoryMapApplication.TRACKER.sendEvent(
                                AnalyticsConstants.CATEGORY_MAP,
                                AnalyticsConstants.LABEL_COLORATION_MODE,
                                colorMode.name(),
                                null);
                    }
                }).show();
    }

    /**
     * Bus event from the search list: focusing the clicked node on the map.
     */
    public void onEvent(SearchResultClickedEvent event) {
        treeMap.setFocusOn(event.fileNode);
        MemoryMapApplication.TRACKER.sendEvent(
                AnalyticsConstants.CATEGORY_MAP,
                AnalyticsConstants.LABEL_SEARCH,
                event.fileNode.getName(),
                null);
    }

    /**
     * Toggling rebuilds the root with or without the free space node and also marks the choice as
     * made by hand.
     */
    @OptionsItem(R.id.menu_freeSpace) protected void onFreeSpaceClicked() {
        showFreeSpace(!showFreeSpace);
        MemoryMapApplication.TRACKER.sendEvent(
                AnalyticsConstants.CATEGORY_MAP,
                AnalyticsConstants.LABEL_FREE_SPACE,
                null,
                null);
    }

    /**
     * The map is emptied first so it no longer shows the old tree while the same root folder is
     * scanned again.
     */
    @OptionsItem(R.id.menu_refresh) protected void onRefreshClicked() {
        onLongProcessStart();
        treeMap.setRoot(null);
        service.makeNode(rootNode.getFile(), true, this);
        MemoryMapApplication.TRACKER.sendEvent(
                AnalyticsConstants.CATEGORY_MAP,
                AnalyticsConstants.LABEL_REFRESH,
                null,
                null);
    }

    @OptionsItem(R.id.menu_info) protected void onInfoClicked() {
        FileInfoActivity_.intent(this).start();
        MemoryMapApplication.TRACKER.sendEvent(
                AnalyticsConstants.CATEGORY_MAP,
                AnalyticsConstants.LABEL_INFO,
                null,
                null);
    }

    /**
     * Every menu choice first closes the navigation tutorial before the normal dispatch to the
     * item's handler.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        onAnyMenuItemClicked();
        return super.onOptionsItemSelected(item);
    }

    @OptionsItem(R.id.menu_about) protected void onAboutClicked() {
        AboutActivity_.intent(this).start();
        MemoryMapApplication.TRACKER.sendEvent(
                AnalyticsConstants.CATEGORY_MAP,
                AnalyticsConstants.LABEL_ABOUT,
                null,
                null);
    }

    /**
     * The current focus is pushed before moving up, so "select child" can return to it.
     */
    @OptionsItem(R.id.menu_selectParent) protected void onSelectParentClicked() {
        FOCUS_HISTORY.push(FOCUSED_NODE);
        treeMap.setFocusOn(FOCUSED_NODE.getParent());
        MemoryMapApplication.TRACKER.sendEvent(
                AnalyticsConstants.CATEGORY_MAP,
                AnalyticsConstants.LABEL_CLICK_PARENT,
                null,
                null);
    }

    /**
     * Pops the node left by the last move up; setState keeps this item disabled while the history
     * is empty.
     */
    @OptionsItem(R.id.menu_selectChild) protected void onSelectChildClicked() {
        FileNode nextFocusOn = FOCUS_HISTORY.pop();
        if (nextFocusOn != null)
            treeMap.setFocusOn(nextFocusOn);
        MemoryMapApplication.TRACKER.sendEvent(
                AnalyticsConstants.CATEGORY_MAP,
                AnalyticsConstants.LABEL_CLICK_CHILD,
                null,
                null);
    }

    /**
     * Ads are removed only through the callback handed to the purchase flow, whose result comes
     * back through onActivityResult.
     */
    @OptionsItem(R.id.menu_ads) protected void onRemoveAdsClicked() {
        paidOps.sendPurchaseIntent(this, new Runnable() {
            @Override public void run() {
                removeAds();
            }
        });
    }

    @UiThread protected void showErrorOnUi(int stringId) {
        Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs on the UI thread so it can be called from purchase callbacks. The menu item may not
     * exist yet, hence the null check; onCreateOptionsMenu repeats the call.
     */
    @UiThread protected void removeAds() {
        ads.setVisibility(View.GONE);
        if (removeAds != null)
            removeAds.setVisible(false);
    }

    /**
     * Opens a mail popup whose subject carries the app's version name.
     */
    @OptionsItem(R.id.menu_feedback) protected void onFeedbackClicked() {
        com.joanzapata.android.memorymap.utils.Utils.openSendMailPopup(this,
                "feedback@memorymap.example",
                "Memory Map v" + com.joanzapata.android.memorymap.utils.Utils.getVersionName(this) + " Feedback");
        MemoryMapApplication.TRACKER.sendEvent(
                AnalyticsConstants.CATEGORY_MAP,
                AnalyticsConstants.LABEL_FEEDBACK,
                null,
                null);
    }

    @OptionsItem(R.id.menu_rate) protected void onRateClicked() {
        com.joanzapata.android.memorymap.utils.Utils.sendRateIntent(this);
        MemoryMapApplication.TRACKER.sendEvent(
                AnalyticsConstants.CATEGORY_MAP,
                AnalyticsConstants.LABEL_RATE,
                null,
                null);
    }

    /**
     * Both sort handlers pass the two sort items along with the comparator so the result list can
     * update them.
     */
    @OptionsItem(R.id.menu_sort_alphabet) protected void onSortAlphabetClicked() {
        searchResultsListView.sortSearchResultsWith(FileNode.NAME_COMPARATOR, sortAlphabet, sortSize);
    }

    @OptionsItem(R.id.menu_sort_size) protected void onSortSizeClicked() {
        searchResultsListView.sortSearchResultsWith(FileNode.SIZE_COMPARATOR, sortAlphabet, sortSize);
    }

    /**
     * Any menu choice counts as acknowledging the navigation tutorial.
     */
    protected void onAnyMenuItemClicked() {
        hideTutorialDetailView();
    }

    /**
     * Deletes the focused node's file through paidOps; the map reacts when a DeletedFileEvent
     * arrives.
     */
    @OptionsItem(R.id.menu_trash) protected void onTrashClicked() {
        paidOps.deleteFile(FOCUSED_NODE);
    }

    /**
     * After a deletion focus goes back to the root.
     */
    @UiThread public void onEvent(DeletedFileEvent event) {
        treeMap.setFocusOn(null);
    }

    /**
     * The hardware menu key opens the expand menu only when a tree is loaded and nothing is
     * focused; in every other case the key gets the default handling.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (rootNode == null || FOCUSED_NODE != null || keyCode != KeyEvent.KEYCODE_MENU
                || event.getAction() != KeyEvent.ACTION_UP) {
            return super.onKeyUp(keyCode, event);
        } else {
            menu.performIdentifierAction(R.id.menu_expand, 0);
            return true;
        }
    }

    /**
     * The up button is ignored during a scan and otherwise behaves like back.
     */
    @OptionsItem(android.R.id.home) public void onHomePressed() {
        if (state != State.COMPUTATION)
            onBackPressed();
    }

    /**
     * Also bound to the quit item. Back steps out one layer at a time: first an open search, then
     * the focus, and only at the unfocused root does it offer the rating popup or finish.
     */
    @OptionsItem(R.id.menu_quit)
    @Override public void onBackPressed() {
        if (!closeSearchIfOpened()) {
            if (FOCUSED_NODE != null) {
                treeMap.setFocusOn(null);
            } else {
                // The activity finishes only when the rating check returns false, so a shown popup
                // keeps it open.
                if (!com.joanzapata.android.memorymap.utils.Utils.showRateThisApp(this, prefs, NB_START_BEFORE_RATING_POPUP))
                    finish();
            }
        }
    }

    /**
     * Both long-processing callbacks run on the UI thread because they change menu and view state.
     */
    @UiThread @Override public void onLongProcessStart() {
        setState(State.COMPUTATION);
    }

    @UiThread @Override public void onLongProcessStop() {
        setState(State.DEFAULT);
    }

    /**
     * The text goes into the action bar subtitle; the title stays the app name set in afterViews.
     */
    private void setActionBarTitle(String text) {
        getSupportActionBar().setSubtitle(Utils.createSubtitleSpan(this, text));
    }

    /**
     * The name is saved so afterViews can restore the mode with ColorMode.valueOf on the next
     * start.
     */
    private void setColorMode(ColorMode colorMode) {
        treeMap.setColorModeAdapter(colorMode.getColorModeAdapter());
        this.colorMode = colorMode;
        prefs.edit().colorMode().put(colorMode.name()).apply();
    }

    /**
     * Forwards the request code so paidOps can finish a purchase started from onRemoveAdsClicked.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        paidOps.handleActivityResult(requestCode);
    }

    /**
     * The state is always stored, but views and menu items change only once the menu exists;
     * onCreateOptionsMenu calls this again to catch up.
     */
    private void setState(State state) {
        this.state = state;
        if (menu != null) {
            switch (state) {
                // During a scan the drop-down list is swapped for the plain title, the progress
                // view is shown and search results are hidden.
                case COMPUTATION:
                    getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                    getSupportActionBar().setDisplayShowTitleEnabled(true);
                    com.joanzapata.android.memorymap.utils.Utils.show(progress, allMenuItems, search, refresh, expand);
                    progress.setVisibility(View.VISIBLE);
                    searchResultsListView.setVisibility(View.GONE);
                    break;
                // With several mount points the drop-down list replaces the title.
                case DEFAULT:
                    if(MountPoint.getMountPoints(this).size() > 1) {
                        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                        getSupportActionBar().setDisplayShowTitleEnabled(false);
                    }
                    progress.setVisibility(View.GONE);
                    searchResultsListView.setVisibility(View.GONE);
                    updateFreeSpaceIcon();
                    // Without focus the root items search, refresh and expand are handed over;
                    // with a focused node its parent, child, info and trash items are.
                    if (FOCUSED_NODE == null)
                        com.joanzapata.android.memorymap.utils.Utils.show(progress, allMenuItems, search, refresh, expand);
                    else
                        com.joanzapata.android.memorymap.utils.Utils.show(progress, allMenuItems, selectParent, selectChild, info, trash);
                    break;
                // The search view is expanded here, so the sort items are the ones handed over and
                // the results are sorted with a null comparator.
                case SEARCH:
                    if(MountPoint.getMountPoints(this).size() > 1) {
                        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                        getSupportActionBar().setDisplayShowTitleEnabled(false);
                    }
                    com.joanzapata.android.memorymap.utils.Utils.show(progress, allMenuItems, sortSize, sortAlphabet);
                    searchResultsListView.sortSearchResultsWith(null, sortAlphabet, sortSize);
                    break;
            }
            // Up is enabled only when the focused node has a parent, and down only when a move up
            // left something to return to.
            if (FOCUSED_NODE != null) {
                selectParent.setEnabled(FOCUSED_NODE.getParent() != null);
                selectChild.setEnabled(!FOCUS_HISTORY.isEmpty());
            }
            // The up arrow appears only while a node is focused, matching onHomePressed stepping
            // back out of the focus.
            getSupportActionBar().setDisplayHomeAsUpEnabled(FOCUSED_NODE != null);
            // These three stay disabled during a scan, whatever their visibility.
            final boolean isComputing = state == State.COMPUTATION;
            search.setEnabled(!isComputing);
            refresh.setEnabled(!isComputing);
            expand.setEnabled(!isComputing);
        }
    }

    /**
     * A cancelled scan request is ignored; any other scan failure is rethrown as an unchecked
     * exception.
     */
    @Override public void onFailure(Exception e) {
        if (!(e instanceof NodeParsingRequest.CancellationException))
            throw new RuntimeException("Exception while analyzing disk.", e);
    }

    /**
     * Returns true only when it actually collapsed the search view, which lets onBackPressed stop
     * there.
     */
    private boolean closeSearchIfOpened() {
        if (menu != null && search.isActionViewExpanded()) {
            search.collapseActionView();
            return true;
        }
        return false;
    }

    /**
     * Does nothing until a tree exists. The root is replaced by a copy with or without the free
     * space node, and that same root is given to both the search list and the tree map.
     */
    private void showFreeSpace(boolean showFreeSpace) {
        if (rootNode != null) {
            rootNode = showFreeSpace
                    ? TreeMapMaker.addFreeSpace(getApplicationContext(), rootNode)
                    : TreeMapMaker.removeFreeSpace(getApplicationContext(), rootNode);
            searchResultsListView.setRootNode(rootNode);
            this.showFreeSpace = showFreeSpace;
            // Set on every call, including the automatic one from onNodeCreated, so later scans
            // keep this choice.
            hasManuallySetFreeSpace = true;
            updateFreeSpaceIcon();
            treeMap.setRoot(rootNode);
        }
    }

    /**
     * Uses the two drawables from afterViews; skipped before the menu exists.
     */
    private void updateFreeSpaceIcon() {
        if (menu != null)
            freeSpace.setIcon(showFreeSpace ? iconChecked : iconCheckEmpty);
    }

    /**
     * Clears the reopen flag whether or not the view exists, so a dismissed tutorial does not
     * return after recreation.
     */
    private void hideTutorialDetailView() {
        showNavigationTutorial = false;
        if (tutorialDetailView != null) {
            tutorialDetailView.fadeOut();
            // Dropping the reference after starting the fade lets showNavigationTutorial build a
            // new overlay later.
            tutorialDetailView = null;
        }
    }

    private void hideTutorialSpreadView() {
        showZoomTutorial = false;
        if (tutorialSpreadView != null) {
            tutorialSpreadView.fadeOut();
            tutorialSpreadView = null;
        }
    }

    /**
     * Divides free by total space in double arithmetic: 30 GB free of 64 GB gives about 0.47, so
     * free space is shown; 50 of 64 gives about 0.78, so it is not. A volume reporting zero for
     * both gives NaN, which fails the comparison, so free space is shown.
     */
    private boolean shouldInitiallyShowFreeSpace(FileNode rootNode) {
        double freeSpacePart = (double) rootNode.getFile().getFreeSpace() / rootNode.getFile().getTotalSpace();
        return !(freeSpacePart > MAXIMUM_RATIO_TO_INITIALLY_SHOW_FREESPACE);
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; the binder is cast to the service's own
     * binder type to reach the instance that scans nodes.
     */
    private void bindToService() {
        serviceConnection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                onServiceBound(((MemoryMapService.MemoryMapServiceBinder) iBinder).getService());
            }
            @Override public void onServiceDisconnected(ComponentName componentName) {
            }
        };
        bindService(MemoryMapService_.intent(this).get(), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds only if a bind was attempted, since the connection is created in bindToService.
     */
    private void unbindToService() {
        if (serviceConnection != null)
            unbindService(serviceConnection);
    }
}
