/*
 * Stand-in for the Google Analytics for Android v3 class
 * com.google.analytics.tracking.android.Fields: the hit parameter names the app uses.
 */
package com.google.analytics.tracking.android;

public final class Fields {

    public static final String HIT_TYPE = "&t";
    public static final String TRACKING_ID = "&tid";
    public static final String SCREEN_NAME = "&cd";

    private Fields() {
    }
}
