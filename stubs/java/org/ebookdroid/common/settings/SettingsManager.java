/*
 * Stand-in for the EBookDroid library class org.ebookdroid.common.settings.SettingsManager:
 * plain holder of the current AppSettings, its listeners and the books that readers hold open.
 */
package org.ebookdroid.common.settings;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ebookdroid.common.settings.books.BookSettings;
import org.ebookdroid.common.settings.listeners.IAppSettingsChangeListener;

public final class SettingsManager {

    private static AppSettings current = new AppSettings();

    private static final List<IAppSettingsChangeListener> listeners = new CopyOnWriteArrayList<IAppSettingsChangeListener>();

    private static final Map<String, BookSettings> openBooks = new LinkedHashMap<String, BookSettings>();

    private SettingsManager() {
    }

    /** Starts from the default settings; nothing is read from storage. */
    public static synchronized void init(final Context context) {
        current = new AppSettings();
    }

    static synchronized AppSettings getAppSettings() {
        return current;
    }

    public static void addListener(final IAppSettingsChangeListener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    /** A reader calls this when it opens a book; the same settings object is returned while it is open. */
    public static synchronized BookSettings openBook(final String fileName) {
        BookSettings bs = openBooks.get(fileName);
        if (bs == null) {
            bs = new BookSettings(fileName);
            openBooks.put(fileName, bs);
        }
        return bs;
    }

    /** A reader calls this when it closes the book. */
    public static synchronized void closeBook(final String fileName) {
        openBooks.remove(fileName);
    }

    public static synchronized boolean hasOpenedBooks() {
        return !openBooks.isEmpty();
    }
}
