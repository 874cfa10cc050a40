/*
 * Stand-in for the Google Analytics v2 Tracker: each hit is written to the log, nothing is sent.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

    private static final String TAG = "Tracker";

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * True only logs here, while the library would start a new session with the next hit.
     */
    public void setStartSession(boolean startSession) {
        if (startSession)
            Log.i(TAG, trackingId + " session start");
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Log.i(TAG, trackingId + " event " + category + " " + action + " " + label + " " + value);
    }

    public void sendView(String appScreen) {
        Log.i(TAG, trackingId + " view " + appScreen);
    }

    public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
        Log.i(TAG, trackingId + " timing " + category + " " + intervalInMilliseconds + " " + name + " " + label);
    }
}
