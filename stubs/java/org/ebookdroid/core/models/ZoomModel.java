/*
 * Stand-in for the EBookDroid library class org.ebookdroid.core.models.ZoomModel:
 * a zoom value in [MIN_ZOOM, MAX_ZOOM] with listeners. setZoom() changes it while the user drags
 * (listeners get committed=false); commit() ends the change (committed=true).
 */
package org.ebookdroid.core.models;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZoomModel {

    public static final float MIN_ZOOM = 1.0f;
    public static final float MAX_ZOOM = 8.0f;

    public interface ZoomListener {

        void zoomChanged(float oldZoom, float newZoom, boolean committed);
    }

    private final List<ZoomListener> listeners = new CopyOnWriteArrayList<ZoomListener>();

    private float zoom;
    private float committedZoom;

    public ZoomModel() {
        this(MIN_ZOOM);
    }

    public ZoomModel(final float initialZoom) {
        zoom = clamp(initialZoom);
        committedZoom = zoom;
    }

    public float getZoom() {
        return zoom;
    }

    /** Sets the zoom (kept in range); listeners hear of it if it changed. */
    public void setZoom(final float newZoom) {
        final float z = clamp(newZoom);
        if (z != zoom) {
            final float old = zoom;
            zoom = z;
            for (final ZoomListener l : listeners) {
                l.zoomChanged(old, z, false);
            }
        }
    }

    /** Ends a change: listeners hear committed=true if the zoom differs from the last commit. */
    public void commit() {
        if (zoom != committedZoom) {
            final float old = committedZoom;
            committedZoom = zoom;
            for (final ZoomListener l : listeners) {
                l.zoomChanged(old, zoom, true);
            }
        }
    }

    public void addListener(final ZoomListener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    private static float clamp(final float z) {
        if (Float.isNaN(z) || z < MIN_ZOOM) {
            return MIN_ZOOM;
        }
        return z > MAX_ZOOM ? MAX_ZOOM : z;
    }
}
