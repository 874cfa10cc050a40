/*
 * Stand-in for Google Analytics v2 (no registry serves it): hands out trackers that log their
 * hits and send nothing.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    /**
     * Hits are always logged and never sent, so there is nothing more to debug.
     */
    public void setDebug(boolean debug) {
    }

    public Tracker getTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /**
     * The app keeps its own tracker, so this stand-in needs no default one.
     */
    public void setDefaultTracker(Tracker tracker) {
    }
}
