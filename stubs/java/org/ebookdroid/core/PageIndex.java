/*
 * Stand-in for the EBookDroid library class org.ebookdroid.core.PageIndex:
 * an immutable pair of page indexes (in the document, in the view), both 0-based.
 */
package org.ebookdroid.core;

public class PageIndex {

    public static final PageIndex FIRST = new PageIndex(0, 0);

    public final int docIndex;

    public final int viewIndex;

    public PageIndex(final int docIndex, final int viewIndex) {
        this.docIndex = docIndex;
        this.viewIndex = viewIndex;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof PageIndex && ((PageIndex) o).docIndex == docIndex && ((PageIndex) o).viewIndex == viewIndex;
    }

    @Override
    public int hashCode() {
        return docIndex * 31 + viewIndex;
    }

    @Override
    public String toString() {
        return "PageIndex[" + docIndex + ", " + viewIndex + "]";
    }
}
