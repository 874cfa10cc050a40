/*
 * Sets up the process: on creation it starts the background service, configures Google Analytics
 * with a debug flag and a tracker id from resources, and records an application-start event.
 */
package com.joanzapata.android.memorymap;

import android.app.Application;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.joanzapata.android.memorymap.utils.AnalyticsConstants;
import com.joanzapata.android.memorymap.utils.Utils;
import com.jzap.memorymap.R;

import de.greenrobot.event.EventBus;

public class MemoryMapApplication extends Application {

    /**
     * One EventBus shared by the whole app; PaidOps, for example, posts DeletedFileEvent on it.
     */
    public static final EventBus BUS = new EventBus();

    /**
     * Null until onCreate assigns it, so anything sending analytics through it must run after the
     * application is created.
     */
    public static Tracker TRACKER;

    @Override
    public void onCreate() {
        super.onCreate();

        startService(MemoryMapService_.intent(this).get());

        // Get tracker.
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
        googleAnalytics.setDebug(Utils.isDebugMode(this));
        TRACKER = googleAnalytics.getTracker(getString(R.string.ga_trackingId));
        googleAnalytics.setDefaultTracker(TRACKER);
        TRACKER.setStartSession(true);

        // Register application starting
        TRACKER.sendEvent(AnalyticsConstants.CATEGORY_STARTING, AnalyticsConstants.LABEL_APPLICATION_START, "", null);
    }

    @Override
    public void onTerminate() {
        stopService(MemoryMapService_.intent(this).get());
        super.onTerminate();
    }

}
