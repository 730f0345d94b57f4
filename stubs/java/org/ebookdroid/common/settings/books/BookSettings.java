/*
 * Stand-in for the EBookDroid library class org.ebookdroid.common.settings.books.BookSettings:
 * plain holder of one open book's state (its current page).
 */
package org.ebookdroid.common.settings.books;

import org.ebookdroid.core.PageIndex;

public class BookSettings {

    public final String fileName;

    /** The page shown now; docIndex is 0-based. */
    public PageIndex currentPage = PageIndex.FIRST;

    public BookSettings(final String fileName) {
        this.fileName = fileName;
    }
}
