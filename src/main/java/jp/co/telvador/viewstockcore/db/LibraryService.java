package jp.co.telvador.viewstockcore.db;

import java.util.Date;
import java.util.List;

import jp.co.telvador.viewstockcore.db.LibraryDatabaseHelper.Order;
import jp.co.telvador.viewstockcore.ui.library.QueryResult;

/**
 * The library: books, shelves (labels) and the shelf of each book id. Bound to
 * SqlLiteLibraryService in KaLibAppModule.
 */
public interface LibraryService {

    /**
     * Adds or replaces the EPUB book stored under fileName (its absolute path). A new book id is
     * put on the default shelf.
     *
     * @param isStoreBook true for every book handed over by the store (its meaning is not used)
     * @param fromArchive true for an entry of a downloaded zip, false for a single download
     */
    void storeBook(String fileName, String bookId, boolean isStoreBook, String title, String author,
            String publisher, Date publishDate, boolean fromArchive);

    /**
     * As storeBook, for a PDF.
     */
    void storePdf(String fileName, String bookId, boolean isStoreBook, String title, String author,
            String publisher, Date publishDate, boolean fromArchive);

    /**
     * @param name a file name, possibly with leading folders ("dir/x.pdf")
     * @return whether a book is stored under a path ending with that name
     */
    boolean hasBook(String name);

    void deleteBook(String fileName);

    void updateFileName(String oldFileName, String newFileName);

    /**
     * Records an opening of the book: the last read time becomes now and the read count grows by
     * one. The second argument is not used.
     */
    void updateReadingProgress(String fileName, int unused);

    /**
     * Releases the database; the next call opens it again.
     */
    void close();

    QueryResult<LibraryBook> findAllByLastAdded(Order order);

    QueryResult<LibraryBook> findAllByTitle(Order order);

    QueryResult<LibraryBook> findAllByPublishDate(Order order);

    QueryResult<LibraryBook> findAllByLastRead(Order order);

    /**
     * @return every shelf by display order, each with its book links; never null
     */
    List<LabelMaster> getLabelMasters();

    /**
     * Adds a shelf at the end. The first shelf ever made gets id 1.
     *
     * @return the new shelf's id
     */
    long insertLabelMaster(String labelName);

    /**
     * Moves each book id to the shelf labelId.
     */
    void updateBookLink(String[] bookIds, long labelId);

    /**
     * Renames the shelf currently named oldName.
     */
    void updateLabelMaster(String oldName, String newName);

    /**
     * Deletes a shelf and its links; with deleteBooks also the rows of the books on it.
     */
    void deleteLabelMaster(int labelId, boolean deleteBooks);

    /**
     * Moves the shelf with order number fromOrderNumber to the place of the shelf with order
     * number toOrderNumber, shifting the shelves in between.
     */
    void reorderLabelMaster(int fromOrderNumber, int toOrderNumber);
}
