/*
 * Stand-in for the EBookDroid library class org.ebookdroid.core.codec.OutlineLink:
 * one entry of a document's outline (table of contents).
 */
package org.ebookdroid.core.codec;

public class OutlineLink {

    public final String title;

    /** Nesting depth, 0 for top-level entries. */
    public final int level;

    /** Target page, 1-based; 0 or less when the entry has no page. */
    public final int targetPage;

    public OutlineLink(final String title, final int level, final int targetPage) {
        this.title = title;
        this.level = level;
        this.targetPage = targetPage;
    }

    @Override
    public String toString() {
        return title;
    }
}
