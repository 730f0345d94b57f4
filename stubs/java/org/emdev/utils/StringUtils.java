/*
 * Stand-in for the EBookDroid/emdev library class org.emdev.utils.StringUtils:
 * the MD5 digest the app uses as a cache key, written afresh.
 */
package org.emdev.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class StringUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private StringUtils() {
    }

    /** Lower-case hex MD5 of the UTF-8 bytes of the text; null gives null. */
    public static String md5(final String text) {
        if (text == null) {
            return null;
        }
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            final char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                out[2 * i] = HEX[(digest[i] >> 4) & 0x0F];
                out[2 * i + 1] = HEX[digest[i] & 0x0F];
            }
            return new String(out);
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
