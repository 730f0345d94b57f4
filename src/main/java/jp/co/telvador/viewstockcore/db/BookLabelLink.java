package jp.co.telvador.viewstockcore.db;

import java.io.Serializable;

/**
 * The link of one book id to the shelf (LabelMaster) that holds it, with the table of contents
 * of the linked books as text, which the library search matches against.
 */
public class BookLabelLink implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String bookId;
    private final String toc;

    public BookLabelLink(String bookId, String toc) {
        this.bookId = bookId;
        this.toc = toc == null ? "" : toc;
    }

    public String getBookId() {
        return bookId;
    }

    /**
     * @return the table of contents text, never null ("" when the book has none)
     */
    public String getToc() {
        return toc;
    }
}
