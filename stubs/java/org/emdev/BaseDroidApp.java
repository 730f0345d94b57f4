/*
 * Stand-in for the EBookDroid/emdev library class org.emdev.BaseDroidApp, the app's base
 * Application. Here it is a RoboGuice 1.1 RoboApplication (so RoboActivity injection works),
 * sets APP_NAME from the application label and can switch the UI locale.
 */
package org.emdev;

import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import org.ebookdroid.common.settings.AppSettings;
import org.ebookdroid.common.settings.listeners.IAppSettingsChangeListener;
import org.emdev.utils.LengthUtils;

import roboguice.application.RoboApplication;

public class BaseDroidApp extends RoboApplication implements IAppSettingsChangeListener {

    /** The application label once onCreate has run; a log tag, never null. */
    public static String APP_NAME = "BaseDroidApp";

    private static BaseDroidApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        final ApplicationInfo info = getApplicationInfo();
        CharSequence label = null;
        if (info.labelRes != 0) {
            label = getString(info.labelRes);
        } else if (info.nonLocalizedLabel != null) {
            label = info.nonLocalizedLabel;
        }
        APP_NAME = label != null && label.length() > 0 ? label.toString() : getPackageName();
    }

    /**
     * Applies the locale named by lang ("ja", "en_US" or "en-US") to the JVM default and to the
     * app's resources; null or "" changes nothing.
     */
    public static void setAppLocale(final String lang) {
        if (LengthUtils.isEmpty(lang)) {
            return;
        }
        final Locale locale = Locale.forLanguageTag(lang.replace('_', '-'));
        Locale.setDefault(locale);
        if (instance != null) {
            final Resources res = instance.getResources();
            final Configuration config = new Configuration(res.getConfiguration());
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    /** Subclasses react to settings changes; the base does nothing. */
    @Override
    public void onAppSettingsChanged(final AppSettings oldSettings, final AppSettings newSettings, final AppSettings.Diff diff) {
    }
}
