/*
 * Stand-in for the EBookDroid/emdev library class org.emdev.utils.LengthUtils:
 * the emptiness checks the app calls, written afresh.
 */
package org.emdev.utils;

public final class LengthUtils {

    private LengthUtils() {
    }

    /** True for null or "". */
    public static boolean isEmpty(final String s) {
        return s == null || s.length() == 0;
    }

    /** True when there are no arguments or every argument is null or "". */
    public static boolean isAllEmpty(final String... values) {
        if (values != null) {
            for (final String s : values) {
                if (!isEmpty(s)) {
                    return false;
                }
            }
        }
        return true;
    }
}
