/*
 * Stand-in for the EBookDroid library class org.ebookdroid.common.cache.CacheManager:
 * only remembers the app's cache folder.
 */
package org.ebookdroid.common.cache;

import android.content.Context;

import java.io.File;

public final class CacheManager {

    private static File cacheDir;

    private CacheManager() {
    }

    public static synchronized void init(final Context context) {
        cacheDir = context.getCacheDir();
    }

    /** The folder given by init, or null before it. */
    public static synchronized File getCacheDir() {
        return cacheDir;
    }
}
