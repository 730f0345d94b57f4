/*
 * Stand-in for the Google Analytics for Android v3 class
 * com.google.analytics.tracking.android.MapBuilder: builds the parameter map of one hit.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> map = new HashMap<String, String>();

    /** A screen-view hit (hit type "appview"). */
    public static MapBuilder createAppView() {
        return new MapBuilder().set(Fields.HIT_TYPE, "appview");
    }

    public MapBuilder set(final String name, final String value) {
        map.put(name, value);
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
