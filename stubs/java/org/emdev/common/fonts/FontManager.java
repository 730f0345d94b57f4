/*
 * Stand-in for the EBookDroid/emdev library class org.emdev.common.fonts.FontManager:
 * init() does nothing (no font scan of the storage).
 */
package org.emdev.common.fonts;

public final class FontManager {

    private FontManager() {
    }

    public static void init() {
    }
}
