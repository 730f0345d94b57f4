package jp.co.telvador.viewstockcore.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library database: the books, the shelves (label_master) and the link of each book id to
 * its shelf.
 */
public class LibraryDatabaseHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "KaLibLibrary";
    private static final int VERSION = 1;

    public static final String BOOKS_TABLE = "lib_books";
    public static final String LABEL_TABLE = "label_master";
    public static final String LINK_TABLE = "book_label_link";

    /**
     * name() is pasted into ORDER BY clauses.
     */
    public enum Order {
        ASC, DESC
    }

    public LibraryDatabaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // file_name: absolute path of the book in the downloads folder. Dates are milliseconds,
        // 0 when unknown (publish_date) or never (date_last_read).
        db.execSQL("CREATE TABLE " + BOOKS_TABLE + " ("
                + "file_name TEXT PRIMARY KEY, "
                + "book_id TEXT NOT NULL DEFAULT '', "
                + "title TEXT NOT NULL DEFAULT '', "
                + "author TEXT NOT NULL DEFAULT '', "
                + "publisher TEXT, "
                + "publish_date INTEGER NOT NULL DEFAULT 0, "
                + "date_added INTEGER NOT NULL DEFAULT 0, "
                + "date_last_read INTEGER NOT NULL DEFAULT 0, "
                + "read_times INTEGER NOT NULL DEFAULT 0, "
                + "progress INTEGER NOT NULL DEFAULT 0, "
                + "cover_image BLOB, "
                + "toc TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE INDEX lib_books_book_id ON " + BOOKS_TABLE + " (book_id)");
        db.execSQL("CREATE TABLE " + LABEL_TABLE + " ("
                + "label_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "label_name TEXT NOT NULL, "
                + "order_number INTEGER NOT NULL DEFAULT 0)");
        // One shelf per book id.
        db.execSQL("CREATE TABLE " + LINK_TABLE + " ("
                + "book_id TEXT PRIMARY KEY, "
                + "label_id INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX book_label_link_label_id ON " + LINK_TABLE + " (label_id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }
}
