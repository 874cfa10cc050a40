/*
 * Extends MemoryMapActivity with the wiring that class relies on. It creates prefs and a PaidOps_
 * helper before the superclass onCreate runs, and binds the layout's views into superclass fields
 * after every setContentView call before calling afterViews. It sends each options-menu item to
 * its superclass handler. Selected fields survive a configuration change: they are packed into
 * NonConfigurationInstancesHolder when the activity is torn down and unpacked in init_, while the
 * superclass still sees only its own retained object. Several superclass methods are re-posted
 * through a main-thread Handler so callers on any thread reach them on the UI thread, and
 * IntentBuilder_ builds and fires intents that start this activity.
 */
package com.joanzapata.android.memorymap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.googlecode.androidannotations.api.SdkVersionHelper;
import com.joanzapata.android.memorymap.component.ProgressView;
import com.joanzapata.android.memorymap.component.SearchViewWithTransitions;
import com.joanzapata.android.memorymap.events.DeletedFileEvent;
import com.joanzapata.android.memorymap.service.model.FileNode;
import com.joanzapata.android.memorymap.utils.MountPoint;
import com.jzap.memorymap.R;

public final class MemoryMapActivity_
    extends MemoryMapActivity
{

    /**
     * Built with the looper of the constructing thread, which for an activity is the main thread,
     * so each posted Runnable runs on the UI thread; even a call made from the UI thread is queued
     * and runs later rather than inline.
     */
    private android.os.Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ has to come before super.onCreate so prefs, paidOps and any retained fields are
        // already in place while the superclass's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // setContentView is overridden below, so this call also binds the views and runs
        // afterViews before onCreate returns.
        setContentView(R.layout.activity_memorymap);
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(this);
        // Reads the raw holder straight from the superclass, because this class's own
        // getLastCustomNonConfigurationInstance returns only the nested superclass object; on a
        // fresh start it is null and the fields keep their initial values.
        com.joanzapata.android.memorymap.MemoryMapActivity_.NonConfigurationInstancesHolder nonConfigurationInstances = ((com.joanzapata.android.memorymap.MemoryMapActivity_.NonConfigurationInstancesHolder) super.getLastCustomNonConfigurationInstance());
        if (nonConfigurationInstances!= null) {
            this.rootNode = nonConfigurationInstances.rootNode;
            this.currentMountPointIndex = nonConfigurationInstances.currentMountPointIndex;
            this.showZoomTutorial = nonConfigurationInstances.showZoomTutorial;
            this.currentMountPoint = nonConfigurationInstances.currentMountPoint;
            this.showNavigationTutorial = nonConfigurationInstances.showNavigationTutorial;
            this.hasManuallySetFreeSpace = nonConfigurationInstances.hasManuallySetFreeSpace;
            this.showFreeSpace = nonConfigurationInstances.showFreeSpace;
        }
        // A new PaidOps_ is made for each activity instance, and its constructor binds the billing
        // service with this activity as its context.
        paidOps = PaidOps_.getInstance_(this);
    }

    /**
     * Looks up the views by id and stores them in superclass fields, then lets paidOps run and
     * calls afterViews last, so afterViews can use those fields; an id absent from the current
     * content view leaves its field null.
     */
    private void afterSetContentView_() {
        searchResultsListView = ((SearchViewWithTransitions) findViewById(R.id.searchResultsListView));
        parent = ((ViewGroup) findViewById(R.id.parent));
        progress = ((ProgressView) findViewById(R.id.progress));
        ads = ((AdView) findViewById(R.id.ads));
        ((PaidOps_) paidOps).afterSetContentView_();
        afterViews();
    }

    /**
     * All three setContentView variants end in afterSetContentView_, so every call re-binds the
     * view fields and runs afterViews again.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        afterSetContentView_();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below Eclair the framework does not route the back key to onBackPressed, so a first,
        // non-repeated press calls it here; the event still goes on to super.onKeyDown afterwards.
        if ((SdkVersionHelper.getSdkInt() < Build.VERSION_CODES.ECLAIR && (keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0))) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Entry point for starting this activity, e.g.
     * intent(ctx).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start().
     */
    public static MemoryMapActivity_.IntentBuilder_ intent(Context context) {
        return new MemoryMapActivity_.IntentBuilder_(context);
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        // The menu is inflated before super runs, so the superclass's onCreateOptionsMenu already
        // finds these items in the menu.
        getSupportMenuInflater().inflate(R.menu.activity_memorymap, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean result = true;
        // The superclass is asked first; if it handles the item, none of the handlers below are
        // called.
        boolean superHandled = super.onOptionsItemSelected(item);
        if (superHandled) {
            return true;
        }
        // Each menu id maps to exactly one superclass handler; menu_quit reuses onBackPressed and
        // the Up/home id goes to onHomePressed.
        int itemId_ = item.getItemId();
        if (itemId_ == R.id.menu_refresh) {
            onRefreshClicked();
        } else {
            if (itemId_ == R.id.menu_sort_alphabet) {
                onSortAlphabetClicked();
            } else {
                if (itemId_ == R.id.menu_freeSpace) {
                    onFreeSpaceClicked();
                } else {
                    if (itemId_ == R.id.menu_selectChild) {
                        onSelectChildClicked();
                    } else {
                        if (itemId_ == R.id.menu_info) {
                            onInfoClicked();
                        } else {
                            if (itemId_ == R.id.menu_ads) {
                                onRemoveAdsClicked();
                            } else {
                                if (itemId_ == R.id.menu_trash) {
                                    onTrashClicked();
                                } else {
                                    if (itemId_ == android.R.id.home) {
                                        onHomePressed();
                                    } else {
                                        if (itemId_ == R.id.menu_feedback) {
                                            onFeedbackClicked();
                                        } else {
                                            if (itemId_ == R.id.menu_colorMode) {
                                                onColorModeSelectionClicked();
                                            } else {
                                                if (itemId_ == R.id.menu_selectParent) {
                                                    onSelectParentClicked();
                                                } else {
                                                    if (itemId_ == R.id.menu_quit) {
                                                        onBackPressed();
                                                    } else {
                                                        if (itemId_ == R.id.menu_rate) {
                                                            onRateClicked();
                                                        } else {
                                                            if (itemId_ == R.id.menu_sort_size) {
                                                                onSortSizeClicked();
                                                            } else {
                                                                if (itemId_ == R.id.menu_about) {
                                                                    onAboutClicked();
                                                                } else {
                                                                    // An unknown id returns false so the framework can
                                                                    // keep dispatching the item.
                                                                    result = false;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Object getLastCustomNonConfigurationInstance() {
        // The holder wraps the superclass's own retained object, so unwrapping it here gives the
        // superclass exactly what it returned earlier, or null when nothing was retained.
        MemoryMapActivity_.NonConfigurationInstancesHolder nonConfigurationInstances = ((MemoryMapActivity_.NonConfigurationInstancesHolder) super.getLastCustomNonConfigurationInstance());
        if (nonConfigurationInstances == null) {
            return null;
        }
        return nonConfigurationInstances.superNonConfigurationInstance;
    }

    @Override
    public MemoryMapActivity_.NonConfigurationInstancesHolder onRetainCustomNonConfigurationInstance() {
        // Packs the superclass's retained object together with the listed activity fields, in the
        // constructor's argument order, for init_ to restore on the next instance; references are
        // stored as they are, so rootNode and currentMountPoint are the same objects after a
        // rotation.
        return new MemoryMapActivity_.NonConfigurationInstancesHolder(super.onRetainCustomNonConfigurationInstance(), rootNode, currentMountPointIndex, showZoomTutorial, currentMountPoint, showNavigationTutorial, hasManuallySetFreeSpace, showFreeSpace);
    }

    @Override
    public void showNavigationTutorial() {
        // Posted to the UI thread, so this method returns before the tutorial is shown; a
        // RuntimeException from the superclass is only logged and never reaches the caller.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    MemoryMapActivity_.super.showNavigationTutorial();
                } catch (RuntimeException e) {
                    Log.e("MemoryMapActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void onLongProcessStop() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    MemoryMapActivity_.super.onLongProcessStop();
                } catch (RuntimeException e) {
                    Log.e("MemoryMapActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void onEvent(final DeletedFileEvent event) {
        // The event is captured as a final parameter so the Runnable can pass it on; the
        // superclass handles it on the UI thread, whatever thread this is called on.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    MemoryMapActivity_.super.onEvent(event);
                } catch (RuntimeException e) {
                    Log.e("MemoryMapActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void removeAds() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    MemoryMapActivity_.super.removeAds();
                } catch (RuntimeException e) {
                    Log.e("MemoryMapActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void showErrorOnUi(final int stringId) {
        // stringId is captured for the Runnable; as with the other posted methods, failures are
        // only logged.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    MemoryMapActivity_.super.showErrorOnUi(stringId);
                } catch (RuntimeException e) {
                    Log.e("MemoryMapActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void showSpreadTutorial() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    MemoryMapActivity_.super.showSpreadTutorial();
                } catch (RuntimeException e) {
                    Log.e("MemoryMapActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void onLongProcessStart() {
        // Start and stop are posted to the same handler queue, so a start posted before a stop
        // also runs before it on the UI thread.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    MemoryMapActivity_.super.onLongProcessStart();
                } catch (RuntimeException e) {
                    Log.e("MemoryMapActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    /**
     * Snapshot of the activity state carried across a configuration change; currentMountPointIndex
     * is a boxed Integer, so a null value passes through unchanged, unlike the primitive flags.
     */
    private static class NonConfigurationInstancesHolder {

        /**
         * The superclass's own retained object, handed back to it unchanged by
         * getLastCustomNonConfigurationInstance.
         */
        public final Object superNonConfigurationInstance;
        public final FileNode rootNode;
        public final Integer currentMountPointIndex;
        public final boolean showZoomTutorial;
        public final MountPoint currentMountPoint;
        public final boolean showNavigationTutorial;
        public final boolean hasManuallySetFreeSpace;
        public final boolean showFreeSpace;

        public NonConfigurationInstancesHolder(Object superNonConfigurationInstance, FileNode rootNode, Integer currentMountPointIndex, boolean showZoomTutorial, MountPoint currentMountPoint, boolean showNavigationTutorial, boolean hasManuallySetFreeSpace, boolean showFreeSpace) {
            this.superNonConfigurationInstance = superNonConfigurationInstance;
            this.rootNode = rootNode;
            this.currentMountPointIndex = currentMountPointIndex;
            this.showZoomTutorial = showZoomTutorial;
            this.currentMountPoint = currentMountPoint;
            this.showNavigationTutorial = showNavigationTutorial;
            this.hasManuallySetFreeSpace = hasManuallySetFreeSpace;
            this.showFreeSpace = showFreeSpace;
        }

    }

    /**
     * Holds an explicit Intent that targets MemoryMapActivity_; flags replaces any flags set
     * before instead of adding to them.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, MemoryMapActivity_.class);
        }

        /**
         * Returns the live Intent, so later flags calls still change what it carries.
         */
        public Intent get() {
            return intent_;
        }

        public MemoryMapActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        /**
         * Only an Activity can deliver a result; with any other Context the request code is
         * dropped and the activity is started plainly.
         */
        public void startForResult(int requestCode) {
            if (context_ instanceof Activity) {
                ((Activity) context_).startActivityForResult(intent_, requestCode);
            } else {
                context_.startActivity(intent_);
            }
        }

    }

}
