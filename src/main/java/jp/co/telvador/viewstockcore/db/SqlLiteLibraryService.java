/*
 * Keeps the library in the SQLite tables of LibraryDatabaseHelper. Books are rows keyed by their
 * absolute file path, shelves are label rows, and each book id links to exactly one shelf. Storing
 * a book first reads the title, author, cover and table of contents from the EPUB or PDF file
 * outside the lock, then writes the row and any default shelf link in one transaction. Each public
 * database call takes the static LOCK and gets its connection from db(), which keeps one helper
 * per application context in static fields. getLabelMasters builds shelf objects from three
 * queries and gives each link the joined tables of contents of its book id.
 */
package jp.co.telvador.viewstockcore.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.telvador.viewstockcore.db.LibraryDatabaseHelper.Order;
import jp.co.telvador.viewstockcore.ui.library.QueryResult;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

/**
 * The library kept in SQLite (LibraryDatabaseHelper). Every instance of the process shares one
 * database helper, and every call runs under one lock, so close() from an activity's onPause
 * cannot cut a query that a task of another screen is running; the next call reopens the
 * database.
 */
public class SqlLiteLibraryService implements LibraryService {

    private static final String TAG = "SqlLiteLibraryService";

    /**
     * The column order fixes the cursor indexes 0 to 9 that findAll reads, so a column added here
     * must be added to that constructor call in the same place.
     */
    private static final String BOOK_COLUMNS = "file_name, book_id, title, author, progress, "
            + "date_added, publish_date, date_last_read, read_times, cover_image";

    /** Covers above this size are scaled down, so that every row fits in a cursor window. */
    private static final int MAX_COVER_BYTES = 512 * 1024;
    /**
     * Longest side in pixels that a large cover keeps after subsampling in shrinkCover.
     */
    private static final int MAX_COVER_SIDE = 600;

    /**
     * Static, so every instance, whatever screen created it, serializes on the same monitor;
     * sharedHelper and sharedContext are only read or written while it is held.
     */
    private static final Object LOCK = new Object();
    private static LibraryDatabaseHelper sharedHelper;
    private static Context sharedContext;

    private final Context context;

    @Inject
    public SqlLiteLibraryService(Context context) {
        // Keeping the application context makes instances created by different activities hold the
        // same object, so the identity check in db() reuses one helper instead of closing and
        // reopening it.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Must be called with LOCK held, since it reads and replaces the shared static fields without
     * synchronizing itself.
     */
    private SQLiteDatabase db() {
        // A new application (a new process, or a new test) gets a helper of its own.
        if (sharedHelper == null || sharedContext != context) {
            if (sharedHelper != null) {
                sharedHelper.close();
            }
            sharedHelper = new LibraryDatabaseHelper(context);
            sharedContext = context;
        }
        // On a helper that close() has closed, getWritableDatabase opens the database again, which
        // is how the next call after close() recovers.
        return sharedHelper.getWritableDatabase();
    }

    @Override
    public void close() {
        synchronized (LOCK) {
            // A helper created for another context is left open, and the field is not cleared, so
            // db() can reuse it.
            if (sharedHelper != null && sharedContext == context) {
                sharedHelper.close();
            }
        }
    }

    // ---------------------------------------------------------------- books

    @Override
    public void storeBook(String fileName, String bookId, boolean isStoreBook, String title, String author,
            String publisher, Date publishDate, boolean fromArchive) {
        // The file is read before store() takes the lock, so parsing a large book does not block
        // other library calls.
        FileMeta meta = readEpubMeta(new File(fileName));
        store(fileName, bookId, title, author, publisher, publishDate, meta);
    }

    @Override
    public void storePdf(String fileName, String bookId, boolean isStoreBook, String title, String author,
            String publisher, Date publishDate, boolean fromArchive) {
        FileMeta meta = readPdfMeta(new File(fileName));
        store(fileName, bookId, title, author, publisher, publishDate, meta);
    }

    private void store(String fileName, String bookId, String title, String author, String publisher,
            Date publishDate, FileMeta meta) {
        String id = bookId == null ? "" : bookId;
        // Blank counts as missing: for title "  ", a file without a title and path "/d/My
        // Book.epub", the stored title is "My Book".
        String bookTitle = !isEmpty(title) ? title : !isEmpty(meta.title) ? meta.title : baseName(fileName);
        // Unlike the title, an empty but non-null author passed in still wins over the file's
        // author.
        String bookAuthor = author != null ? author : meta.author != null ? meta.author : "";

        synchronized (LOCK) {
            SQLiteDatabase db = db();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("file_name", fileName);
                values.put("book_id", id);
                values.put("title", bookTitle);
                values.put("author", bookAuthor);
                values.put("publisher", publisher);
                values.put("publish_date", publishDate == null ? 0L : publishDate.getTime());
                // Reset to now on every store, so a book imported again moves to the front of the
                // last-added order.
                values.put("date_added", System.currentTimeMillis());
                values.put("cover_image", meta.cover);
                // Never null, since FileMeta starts it as "" and the column is NOT NULL.
                values.put("toc", meta.toc);
                // A book imported again keeps its reading history.
                Cursor c = db.rawQuery("SELECT date_last_read, read_times, progress FROM "
                        + LibraryDatabaseHelper.BOOKS_TABLE + " WHERE file_name = ?", new String[] { fileName });
                // INSERT OR REPLACE deletes the old row and inserts a new one, so columns not put
                // into values would fall back to 0; copying them here keeps the history. For a new
                // file the cursor is empty and the defaults apply.
                try {
                    if (c.moveToFirst()) {
                        values.put("date_last_read", c.getLong(0));
                        values.put("read_times", c.getInt(1));
                        values.put("progress", c.getInt(2));
                    }
                } finally {
                    c.close();
                }
                db.insertWithOnConflict(LibraryDatabaseHelper.BOOKS_TABLE, null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);

                // A book id on no shelf would be shown nowhere: put it on the default shelf.
                if (!id.isEmpty() && !isLinked(db, id)) {
                    // When no shelf exists yet this returns 0 and the book stays unlinked;
                    // insertLabelMaster links it once the first shelf is made.
                    long labelId = defaultLabelId(db);
                    if (labelId > 0) {
                        link(db, id, labelId);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    @Override
    public boolean hasBook(String name) {
        if (isEmpty(name)) {
            return false;
        }
        // The leading slash makes only whole path parts match: "dir/x.pdf" matches
        // "/sdcard/dir/x.pdf" but not "/sdcard/mydir/x.pdf".
        String suffix = "/" + name;
        synchronized (LOCK) {
            // Every row is scanned in Java, since the name is compared as a path ending rather
            // than through a WHERE clause.
            Cursor c = db().rawQuery("SELECT file_name FROM " + LibraryDatabaseHelper.BOOKS_TABLE, null);
            try {
                while (c.moveToNext()) {
                    String fileName = c.getString(0);
                    if (fileName != null && (fileName.equals(name) || fileName.endsWith(suffix))) {
                        return true;
                    }
                }
            } finally {
                c.close();
            }
        }
        return false;
    }

    @Override
    public void deleteBook(String fileName) {
        synchronized (LOCK) {
            SQLiteDatabase db = db();
            db.beginTransaction();
            try {
                // The id is read before the delete, since afterwards the row that holds it is
                // gone.
                String bookId = null;
                Cursor c = db.rawQuery("SELECT book_id FROM " + LibraryDatabaseHelper.BOOKS_TABLE
                        + " WHERE file_name = ?", new String[] { fileName });
                try {
                    if (c.moveToFirst()) {
                        bookId = c.getString(0);
                    }
                } finally {
                    c.close();
                }
                db.delete(LibraryDatabaseHelper.BOOKS_TABLE, "file_name = ?", new String[] { fileName });
                // The shelf link belongs to the book id, which other books may share.
                if (bookId != null && countBooks(db, bookId) == 0) {
                    db.delete(LibraryDatabaseHelper.LINK_TABLE, "book_id = ?", new String[] { bookId });
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    @Override
    public void updateFileName(String oldFileName, String newFileName) {
        if (oldFileName == null || newFileName == null || oldFileName.equals(newFileName)) {
            return;
        }
        synchronized (LOCK) {
            ContentValues values = new ContentValues();
            values.put("file_name", newFileName);
            // With CONFLICT_REPLACE, if a row already has newFileName, SQLite deletes that row and
            // the renamed row takes its key. When oldFileName is not in the table, nothing
            // changes.
            db().updateWithOnConflict(LibraryDatabaseHelper.BOOKS_TABLE, values, "file_name = ?",
                    new String[] { oldFileName }, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    @Override
    public void updateReadingProgress(String fileName, int unused) {
        // The callers pass a truncated time stamp, not a progress: only the opening is recorded.
        synchronized (LOCK) {
            db().execSQL("UPDATE " + LibraryDatabaseHelper.BOOKS_TABLE
                    + " SET date_last_read = ?, read_times = read_times + 1 WHERE file_name = ?",
                    new Object[] { System.currentTimeMillis(), fileName });
        }
    }

    @Override
    public QueryResult<LibraryBook> findAllByLastAdded(Order order) {
        return findAll("date_added", order);
    }

    @Override
    public QueryResult<LibraryBook> findAllByTitle(Order order) {
        return findAll("title", order);
    }

    @Override
    public QueryResult<LibraryBook> findAllByPublishDate(Order order) {
        return findAll("publish_date", order);
    }

    @Override
    public QueryResult<LibraryBook> findAllByLastRead(Order order) {
        return findAll("date_last_read", order);
    }

    private QueryResult<LibraryBook> findAll(String column, Order order) {
        // A null order sorts descending, so the newest or latest comes first.
        String direction = (order == null ? Order.DESC : order).name();
        // The secondary keys make the order stable: equal values of the chosen column fall back to
        // date_added in the same direction, then file_name ascending. column comes only from the
        // four fixed names above, since it is pasted into the SQL.
        String sql = "SELECT " + BOOK_COLUMNS + " FROM " + LibraryDatabaseHelper.BOOKS_TABLE
                + " ORDER BY " + column + " " + direction + ", date_added " + direction + ", file_name ASC";
        List<LibraryBook> books = new ArrayList<LibraryBook>();
        synchronized (LOCK) {
            Cursor c = db().rawQuery(sql, null);
            try {
                while (c.moveToNext()) {
                    // The stored author string goes whole into the first name; a NULL cover_image
                    // becomes a null cover rather than an empty array.
                    books.add(new LibraryBook(c.getString(0), c.getString(1), c.getString(2),
                            new LibraryBook.Author(c.getString(3), ""), c.getInt(4), c.getLong(5),
                            c.getLong(6), c.getLong(7), c.getInt(8), c.isNull(9) ? null : c.getBlob(9)));
                }
            } finally {
                c.close();
            }
        }
        return new QueryResult<LibraryBook>(books);
    }

    // ---------------------------------------------------------------- shelves

    @Override
    public List<LabelMaster> getLabelMasters() {
        List<LabelMaster> labels = new ArrayList<LabelMaster>();
        synchronized (LOCK) {
            SQLiteDatabase db = db();
            // Lets the link query below find a shelf by id in constant time; the shelf objects are
            // the same ones already added to labels.
            Map<Integer, LabelMaster> byId = new HashMap<Integer, LabelMaster>();
            Cursor c = db.rawQuery("SELECT label_id, label_name, order_number FROM "
                    + LibraryDatabaseHelper.LABEL_TABLE + " ORDER BY order_number ASC, label_id ASC", null);
            try {
                while (c.moveToNext()) {
                    LabelMaster label = new LabelMaster(c.getInt(0), c.getString(1), c.getInt(2));
                    labels.add(label);
                    byId.put(label.getLabelId(), label);
                }
            } finally {
                c.close();
            }

            // The table of contents of a book id joins those of all its books.
            Map<String, StringBuilder> tocs = new HashMap<String, StringBuilder>();
            // Ordering by file_name fixes the order in which the tables of contents of books
            // sharing an id are joined, each separated by a newline.
            c = db.rawQuery("SELECT book_id, toc FROM " + LibraryDatabaseHelper.BOOKS_TABLE
                    + " ORDER BY file_name", null);
            try {
                while (c.moveToNext()) {
                    StringBuilder toc = tocs.get(c.getString(0));
                    if (toc == null) {
                        tocs.put(c.getString(0), new StringBuilder(c.getString(1)));
                    } else {
                        toc.append('\n').append(c.getString(1));
                    }
                }
            } finally {
                c.close();
            }

            c = db.rawQuery("SELECT book_id, label_id FROM " + LibraryDatabaseHelper.LINK_TABLE
                    + " ORDER BY book_id", null);
            try {
                while (c.moveToNext()) {
                    LabelMaster label = byId.get(c.getInt(1));
                    StringBuilder toc = tocs.get(c.getString(0));
                    // Links of book ids without a book are left out.
                    if (label != null && toc != null) {
                        label.addLink(new BookLabelLink(c.getString(0), toc.toString()));
                    }
                }
            } finally {
                c.close();
            }
        }
        return labels;
    }

    @Override
    public long insertLabelMaster(String labelName) {
        synchronized (LOCK) {
            SQLiteDatabase db = db();
            db.beginTransaction();
            try {
                // Checked inside the transaction so the count and the insert see the same table.
                boolean first = count(db, "SELECT COUNT(*) FROM " + LibraryDatabaseHelper.LABEL_TABLE) == 0;
                ContentValues values = new ContentValues();
                if (first) {
                    // The first shelf is the default shelf, id 1, which the shelf manager keeps.
                    values.put("label_id", 1);
                }
                values.put("label_name", labelName);
                // count reads this single value: with order numbers 0, 1 and 2 the new shelf gets
                // 3, and on an empty table IFNULL turns the NULL maximum into 0.
                values.put("order_number", count(db, "SELECT IFNULL(MAX(order_number) + 1, 0) FROM "
                        + LibraryDatabaseHelper.LABEL_TABLE));
                // insertOrThrow throws on failure, so endTransaction rolls back without marking
                // success.
                long id = db.insertOrThrow(LibraryDatabaseHelper.LABEL_TABLE, null, values);
                // INSERT OR IGNORE keeps any link a book id already has, since book_id is the link
                // table's primary key; rows with an empty book id are skipped.
                if (first) {
                    // Books stored while no shelf existed go on the first one.
                    db.execSQL("INSERT OR IGNORE INTO " + LibraryDatabaseHelper.LINK_TABLE
                            + " (book_id, label_id) SELECT DISTINCT book_id, ? FROM "
                            + LibraryDatabaseHelper.BOOKS_TABLE + " WHERE book_id <> ''", new Object[] { id });
                }
                db.setTransactionSuccessful();
                // The return inside try still passes through finally, and because success was
                // marked first, endTransaction commits.
                return id;
            } finally {
                db.endTransaction();
            }
        }
    }

    @Override
    public void updateBookLink(String[] bookIds, long labelId) {
        if (bookIds == null) {
            return;
        }
        synchronized (LOCK) {
            SQLiteDatabase db = db();
            db.beginTransaction();
            try {
                for (String bookId : bookIds) {
                    if (bookId != null) {
                        // link replaces an existing row for the id, so each book id ends up on
                        // labelId alone. Whether that shelf exists is not checked here.
                        link(db, bookId, labelId);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    @Override
    public void updateLabelMaster(String oldName, String newName) {
        synchronized (LOCK) {
            ContentValues values = new ContentValues();
            values.put("label_name", newName);
            // Matching is by name, not id, so every shelf carrying oldName is renamed; when none
            // does, no row changes.
            db().update(LibraryDatabaseHelper.LABEL_TABLE, values, "label_name = ?", new String[] { oldName });
        }
    }

    @Override
    public void deleteLabelMaster(int labelId, boolean deleteBooks) {
        String[] args = { String.valueOf(labelId) };
        synchronized (LOCK) {
            SQLiteDatabase db = db();
            db.beginTransaction();
            try {
                // The book rows must go first, since their subquery finds the book ids through
                // links that the next statement deletes. Every book sharing a linked id is
                // removed, whatever file it is stored under.
                if (deleteBooks) {
                    db.execSQL("DELETE FROM " + LibraryDatabaseHelper.BOOKS_TABLE + " WHERE book_id IN (SELECT book_id FROM "
                            + LibraryDatabaseHelper.LINK_TABLE + " WHERE label_id = ?)", args);
                }
                db.delete(LibraryDatabaseHelper.LINK_TABLE, "label_id = ?", args);
                db.delete(LibraryDatabaseHelper.LABEL_TABLE, "label_id = ?", args);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    @Override
    public void reorderLabelMaster(int fromOrderNumber, int toOrderNumber) {
        synchronized (LOCK) {
            SQLiteDatabase db = db();
            db.beginTransaction();
            try {
                List<Integer> ids = new ArrayList<Integer>();
                int from = -1;
                int to = -1;
                Cursor c = db.rawQuery("SELECT label_id, order_number FROM " + LibraryDatabaseHelper.LABEL_TABLE
                        + " ORDER BY order_number ASC, label_id ASC", null);
                try {
                    while (c.moveToNext()) {
                        // Only the first shelf with each order number is taken, and from and to
                        // are list positions rather than order numbers, since stored numbers may
                        // have gaps or repeats.
                        if (from < 0 && c.getInt(1) == fromOrderNumber) {
                            from = ids.size();
                        }
                        if (to < 0 && c.getInt(1) == toOrderNumber) {
                            to = ids.size();
                        }
                        ids.add(c.getInt(0));
                    }
                } finally {
                    c.close();
                }
                // An order number matching no shelf leaves the table as it was: returning without
                // marking success makes endTransaction roll back.
                if (from < 0 || to < 0) {
                    return;
                }
                // ids.remove(from) takes an int, so the index overload runs and returns the id.
                // For ids [A, B, C, D] with from 0 and to 2, removing gives [B, C, D] and
                // inserting at 2 gives [B, C, A, D].
                ids.add(to, ids.remove(from));
                // Order numbers become the positions 0..n-1 (small, as PopupMenu orders must be).
                for (int i = 0; i < ids.size(); i++) {
                    ContentValues values = new ContentValues();
                    values.put("order_number", i);
                    db.update(LibraryDatabaseHelper.LABEL_TABLE, values, "label_id = ?",
                            new String[] { String.valueOf(ids.get(i)) });
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    private static boolean isLinked(SQLiteDatabase db, String bookId) {
        // Existence check only: any row for the id makes moveToFirst true.
        Cursor c = db.rawQuery("SELECT 1 FROM " + LibraryDatabaseHelper.LINK_TABLE + " WHERE book_id = ?",
                new String[] { bookId });
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * @return shelf 1 if it exists, else the first shelf by order, else 0
     */
    private static long defaultLabelId(SQLiteDatabase db) {
        // (label_id = 1) is 1 for shelf 1 and 0 for the others, so sorting it descending puts
        // shelf 1 first whatever its order number.
        Cursor c = db.rawQuery("SELECT label_id FROM " + LibraryDatabaseHelper.LABEL_TABLE
                + " ORDER BY (label_id = 1) DESC, order_number ASC, label_id ASC LIMIT 1", null);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * book_id is the link table's primary key, so CONFLICT_REPLACE moves an id that is already
     * linked instead of failing.
     */
    private static void link(SQLiteDatabase db, String bookId, long labelId) {
        ContentValues values = new ContentValues();
        values.put("book_id", bookId);
        values.put("label_id", labelId);
        db.insertWithOnConflict(LibraryDatabaseHelper.LINK_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static int countBooks(SQLiteDatabase db, String bookId) {
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + LibraryDatabaseHelper.BOOKS_TABLE + " WHERE book_id = ?",
                new String[] { bookId });
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Returns the first column of the first row as an int, or 0 when the query yields no row;
     * insertLabelMaster also uses it for a MAX expression.
     */
    private static int count(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Only the last extension is cut: "/a/b/Title.v2.epub" gives "Title.v2". Requiring dot > 0
     * keeps a name like ".epub" whole instead of returning "".
     */
    private static String baseName(String fileName) {
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    // ---------------------------------------------------------------- file metadata

    /** What the book file itself tells: read only when the whole file exists at its path. */
    private static class FileMeta {
        /**
         * Null when the file gives no title, so store falls back to the base name; author is
         * likewise null when unknown.
         */
        String title;
        String author;
        byte[] cover;
        /**
         * Starts empty rather than null so a book whose file cannot be read still meets the NOT
         * NULL toc column.
         */
        String toc = "";
    }

    private static FileMeta readEpubMeta(File file) {
        FileMeta meta = new FileMeta();
        // A path that is missing or not a regular file yields an empty FileMeta, so the row gets
        // the passed values and no cover or table of contents.
        if (!file.isFile()) {
            return meta;
        }
        net.sf.jazzlib.ZipFile zip = null;
        try {
            zip = new net.sf.jazzlib.ZipFile(file);
            // Lazy reading loads resource data only when asked, so only the cover is pulled out of
            // the archive here.
            Book book = new EpubReader().readEpubLazy(zip, "UTF-8");
            meta.title = book.getTitle();
            if (book.getMetadata() != null && !book.getMetadata().getAuthors().isEmpty()) {
                // Only the first listed author is used, joined as first and last name.
                nl.siegmann.epublib.domain.Author a = book.getMetadata().getAuthors().get(0);
                meta.author = join(a.getFirstname(), a.getLastname());
            }
            Resource cover = book.getCoverImage();
            if (cover != null) {
                meta.cover = shrinkCover(cover.getData());
            }
            StringBuilder toc = new StringBuilder();
            if (book.getTableOfContents() != null) {
                appendToc(book.getTableOfContents().getTocReferences(), toc);
            }
            meta.toc = toc.toString();
        } catch (Throwable e) {
            Log.w(TAG, "cannot read the EPUB " + file, e);
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception e) {
                    // nothing to do
                }
            }
        }
        return meta;
    }

    /**
     * Walks the tree depth first, a parent before its children, one title per line; a blank title
     * is skipped but its children are still read.
     */
    private static void appendToc(List<TOCReference> refs, StringBuilder out) {
        if (refs == null) {
            return;
        }
        for (TOCReference ref : refs) {
            if (!isEmpty(ref.getTitle())) {
                if (out.length() > 0) {
                    out.append('\n');
                }
                out.append(ref.getTitle());
            }
            appendToc(ref.getChildren(), out);
        }
    }

    /**
     * A PDF's table of contents is its outline, plus the "<name>.toc" file that a nested zip of a
     * download puts beside it. No cover is made for a PDF.
     */
    private static FileMeta readPdfMeta(File file) {
        FileMeta meta = new FileMeta();
        StringBuilder toc = new StringBuilder();
        // Only the outline and document information need the PDF itself; the .toc file below is
        // looked for even when the PDF path is not a file.
        if (file.isFile()) {
            PDDocument doc = null;
            try {
                doc = Loader.loadPDF(file);
                PDDocumentInformation info = doc.getDocumentInformation();
                if (info != null) {
                    meta.title = info.getTitle();
                    meta.author = info.getAuthor();
                }
                PDDocumentOutline outline = doc.getDocumentCatalog().getDocumentOutline();
                if (outline != null) {
                    appendOutline(outline.children(), toc, 0);
                }
            } catch (Throwable e) {
                Log.w(TAG, "cannot read the PDF outline of " + file, e);
            } finally {
                if (doc != null) {
                    try {
                        doc.close();
                    } catch (Exception e) {
                        // nothing to do
                    }
                }
            }
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // For "/d/Book.pdf" this is "/d/Book.toc", named by the same rule as baseName.
        File tocFile = new File(file.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + ".toc");
        if (tocFile.isFile()) {
            try {
                if (toc.length() > 0) {
                    toc.append('\n');
                }
                // The file's text is appended after the outline titles, decoded as UTF-8.
                toc.append(new String(Files.readAllBytes(tocFile.toPath()), StandardCharsets.UTF_8));
            } catch (Exception e) {
                Log.w(TAG, "cannot read " + tocFile, e);
            }
        }
        meta.toc = toc.toString();
        return meta;
    }

    /**
     * Top-level items are depth 0, so at most 17 nesting levels reach the output; deeper items are
     * cut without a log entry.
     */
    private static void appendOutline(Iterable<PDOutlineItem> items, StringBuilder out, int depth) {
        // The depth limit guards against outlines that loop.
        if (depth > 16) {
            return;
        }
        for (PDOutlineItem item : items) {
            if (!isEmpty(item.getTitle())) {
                if (out.length() > 0) {
                    out.append('\n');
                }
                out.append(item.getTitle());
            }
            appendOutline(item.children(), out, depth + 1);
        }
    }

    /**
     * Blank parts drop out cleanly: " Ann " and "Lee" give "Ann Lee", " Ann " and null give "Ann",
     * and two blanks give "".
     */
    private static String join(String first, String last) {
        String f = first == null ? "" : first.trim();
        String l = last == null ? "" : last.trim();
        return (f + " " + l).trim();
    }

    /**
     * Keeps a small cover as it is; a large one is scaled to at most MAX_COVER_SIDE pixels, or
     * dropped when that fails.
     */
    private static byte[] shrinkCover(byte[] data) {
        // Covers at or under the byte limit, and null data, are returned untouched, with no
        // decoding.
        if (data == null || data.length <= MAX_COVER_BYTES) {
            return data;
        }
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Decoding bounds only reads the image size without allocating pixels; if the header
            // cannot be read the sizes stay negative, the loop below does not run, and the full
            // decode then returns null.
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            int sample = 1;
            // inSampleSize is doubled through powers of two until the longest side fits: for
            // 2400x1800, 2400 and 1200 exceed 600, so sample 4 decodes about 600x450.
            while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_COVER_SIDE) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (bitmap == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            bitmap.recycle();
            byte[] small = out.toByteArray();
            // A re-encoded cover that is empty or still larger than the byte limit is dropped, so
            // the book is stored without a cover rather than with an oversized one.
            return small.length > 0 && small.length <= MAX_COVER_BYTES ? small : null;
        } catch (Throwable e) {
            return null;
        }
    }
}
