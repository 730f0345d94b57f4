/*
 * Stand-in for the EBookDroid library class org.ebookdroid.common.bitmaps.BitmapManager:
 * plain holder of the page-bitmap settings; it caches no bitmaps, so clear() has nothing to drop.
 */
package org.ebookdroid.common.bitmaps;

public final class BitmapManager {

    private static int partSize = 256;
    private static boolean useEarlyRecycling;
    private static boolean useBitmapHack;
    private static boolean useNativeTextures;

    private BitmapManager() {
    }

    /** Drops cached page bitmaps (none are held here); the text says why. */
    public static synchronized void clear(final String reason) {
    }

    public static synchronized void setPartSize(final int size) {
        partSize = size;
    }

    public static synchronized void setUseEarlyRecycling(final boolean value) {
        useEarlyRecycling = value;
    }

    public static synchronized void setUseBitmapHack(final boolean value) {
        useBitmapHack = value;
    }

    public static synchronized void setUseNativeTextures(final boolean value) {
        useNativeTextures = value;
    }
}
