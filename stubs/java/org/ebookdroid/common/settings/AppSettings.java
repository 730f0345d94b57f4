/*
 * Stand-in for the EBookDroid library class org.ebookdroid.common.settings.AppSettings:
 * plain holder of the app settings the app reads, with fixed defaults.
 */
package org.ebookdroid.common.settings;

public class AppSettings {

    /** Heap to pre-allocate in MB (0 = none). */
    public int heapPreallocate = 0;

    /** Page tile size as an exponent of two (8 = 256 px). */
    public int bitmapSize = 8;

    public boolean useEarlyRecycling = false;

    public boolean useBitmapHack = false;

    public boolean useNativeTextures = false;

    /** Locale of the UI ("" = the system locale). */
    public String lang = "";

    public static AppSettings current() {
        return SettingsManager.getAppSettings();
    }

    /** Which settings changed, as the settings listeners are told. */
    public static class Diff {
    }
}
