// Stand-in for Google Analytics v2's EasyTracker, which cannot be had here: it logs each call
// under the tag "Analytics" instead of sending it.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.util.Log;

public class EasyTracker {

    private static final String TAG = "Analytics";
    private static final EasyTracker instance = new EasyTracker();

    public static EasyTracker getInstance() {
        return instance;
    }

    /** The real SDK returns its Tracker here; this stand-in is its own tracker. */
    public static EasyTracker getTracker() {
        return instance;
    }

    public void activityStart(Activity activity) {
        Log.i(TAG, "activityStart " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.i(TAG, "activityStop " + activity.getClass().getSimpleName());
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Log.i(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
    }
}
