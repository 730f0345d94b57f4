/*
 * Stand-in for BoyerMooreHorspoolRaita of the eaio StringSearch library (com.eaio.stringsearch),
 * which no Maven registry serves: a real Boyer-Moore-Horspool search with Raita's order of
 * comparisons (last character, then first, then middle, then the rest). The processed pattern is
 * its skip table over the pattern's chars (a map for chars outside a small table).
 */
package com.eaio.stringsearch;

import java.util.HashMap;
import java.util.Map;

public class BoyerMooreHorspoolRaita extends StringSearch {

    private static final int TABLE_SIZE = 256;

    public BoyerMooreHorspoolRaita() {
    }

    /** The skip distances: for each char of the pattern but the last, its distance to the end. */
    private static final class Skip {
        final int[] low = new int[TABLE_SIZE];
        final Map<Character, Integer> high = new HashMap<Character, Integer>();
        final int length;

        Skip(String pattern) {
            length = pattern.length();
            java.util.Arrays.fill(low, length);
            for (int i = 0; i < length - 1; i++) {
                char c = pattern.charAt(i);
                int shift = length - 1 - i;
                if (c < TABLE_SIZE) {
                    low[c] = shift;
                } else {
                    high.put(c, shift);
                }
            }
        }

        int get(char c) {
            if (c < TABLE_SIZE) {
                return low[c];
            }
            Integer shift = high.get(c);
            return shift == null ? length : shift;
        }
    }

    @Override
    public Object processString(String pattern) {
        return new Skip(pattern);
    }

    @Override
    public int searchString(String text, int textStart, String pattern, Object processed) {
        int n = text.length();
        int m = pattern.length();
        if (textStart < 0) {
            textStart = 0;
        }
        if (m == 0) {
            return textStart <= n ? textStart : -1;
        }
        Skip skip = processed instanceof Skip && ((Skip) processed).length == m
                ? (Skip) processed : new Skip(pattern);

        char first = pattern.charAt(0);
        char last = pattern.charAt(m - 1);
        int middle = m / 2;
        char middleChar = pattern.charAt(middle);

        int pos = textStart;
        while (pos <= n - m) {
            char c = text.charAt(pos + m - 1);
            if (c == last && text.charAt(pos) == first && text.charAt(pos + middle) == middleChar
                    && regionMatches(text, pos, pattern, m)) {
                return pos;
            }
            pos += skip.get(c);
        }
        return -1;
    }

    private static boolean regionMatches(String text, int pos, String pattern, int m) {
        for (int i = 1; i < m - 1; i++) {
            if (text.charAt(pos + i) != pattern.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
