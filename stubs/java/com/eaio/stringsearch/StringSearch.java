/*
 * Stand-in for StringSearch of the eaio StringSearch library (com.eaio.stringsearch), which no Maven
 * registry serves: the base of the search algorithms. A pattern is processed once with
 * processString and then searched for with searchString. Only the members that the app calls are
 * here.
 */
package com.eaio.stringsearch;

public abstract class StringSearch {

    /** Processes the pattern into the form that searchString takes. */
    public abstract Object processString(String pattern);

    /**
     * Returns the index of the first match of {@code pattern} in {@code text} at or after
     * {@code textStart}, or -1 when there is none. {@code processed} is what processString gave for
     * that pattern.
     */
    public abstract int searchString(String text, int textStart, String pattern, Object processed);
}
