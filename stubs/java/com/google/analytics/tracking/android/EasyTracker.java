/*
 * Stand-in for the Google Analytics for Android v3 class
 * com.google.analytics.tracking.android.EasyTracker: one Tracker for the whole process.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker extends Tracker {

    private static EasyTracker instance;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(final Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }
}
