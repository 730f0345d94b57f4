/*
 * Stand-in for the Google Analytics for Android v3 class
 * com.google.analytics.tracking.android.Tracker: sends nothing over the network; each hit
 * (the fields set on the tracker, overlaid by the hit's own parameters) is kept in a list.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final Map<String, String> fields = new HashMap<String, String>();
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    public synchronized void set(final String name, final String value) {
        if (value == null) {
            fields.remove(name);
        } else {
            fields.put(name, value);
        }
    }

    public synchronized String get(final String name) {
        return fields.get(name);
    }

    public synchronized void send(final Map<String, String> params) {
        final Map<String, String> hit = new HashMap<String, String>(fields);
        if (params != null) {
            hit.putAll(params);
        }
        hits.add(Collections.unmodifiableMap(hit));
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(hits);
    }
}
