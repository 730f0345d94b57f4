/*
 * Stand-in for the EBookDroid/emdev library class org.emdev.utils.FileUtils:
 * the file-name extension helper the app calls, written afresh.
 */
package org.emdev.utils;

import java.io.File;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * The extension of the file name with its dot (".pdf" for "x.pdf"), taken from the last dot of
     * the name; "" when the name has no dot. Never null.
     */
    public static String getExtensionWithDot(final File file) {
        if (file == null) {
            return "";
        }
        final String name = file.getName();
        final int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }
}
