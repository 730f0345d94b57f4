/*
 * Stores PDF bookmarks in a local SQLite table, one logical row per book id and page number, and
 * reconciles them with a list sent by a server. Deletion is soft: deleted_flag hides a row from
 * readers, while unsent_flag marks local changes that still have to be reported. Every method
 * reaches the table through getDataBase, which lazily opens one writable connection and caches it
 * in the database field. The flags tie the methods together: add, delete and update set
 * unsent_flag to 1, syncPdfBookmark returns the rows with unsent_flag 1, and setSentPdfBookmark
 * clears the flag or removes the row.
 */
package jp.co.telvador.viewstockcore.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;
import android.util.Log;

import com.google.inject.Inject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Passed to SQLiteOpenHelper; when it is higher than the version stored in an existing
     * database file, the framework calls onUpgrade on the next open, and when it is lower,
     * onDowngrade.
     */
    private static final int VERSION = 4;
    private static final String DB_NAME = "KaLibPdf";
    private static final String BOOKMARK_TABLE_NAME = "bookmarks";
    public static final String TIMEZONE = "Asia/Tokyo";
    /**
     * Cached connection shared by all methods; only getDataBase assigns it, and it reopens the
     * connection when the field is null or has been closed.
     */
    private SQLiteDatabase database;

    @Inject
    public PdfDatabaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, so a fresh install gets every
        // column, including shiori_title, in one step.
        createBookmarkTable(db);
    }


    /**
     * Builds the CREATE TABLE statement from BookmarkField in declaration order, with commas
     * between columns, so the enum alone defines the schema. The table has no primary key or
     * unique constraint, so keeping a single row per book id and page depends on callers looking
     * up the row before they insert.
     */
    private void createBookmarkTable(SQLiteDatabase db) {
        boolean first = true;
        String sql = "create table " + BOOKMARK_TABLE_NAME + " ( ";
        for (BookmarkField field : BookmarkField.values()) {
            if (first) {
                first = false;
            } else {
                sql += ",";
            }
            // For the first two constants the string grows from "create table bookmarks ( " to
            // "create table bookmarks (  book_id text, page_number integer"; the comma goes only
            // before the second and later columns.
            sql += " " + field.name() + " " + field.fieldDef;
        }
        sql += " );";
        Log.v("BookDatabaseHelper", sql);
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.v("BookDatabaseHelper onUpgrade ", "oldVersion:" + oldVersion + " newVersion:" + newVersion);
        // Every upgrade of a table without shiori_title runs this single ALTER, whatever
        // oldVersion is; a table that already has it keeps it. A fresh install gets shiori_title
        // from onCreate instead.
        Cursor columns = db.rawQuery("select * from " + BOOKMARK_TABLE_NAME + " limit 0", null);
        // A zero-row query still reports the table's columns, so getColumnIndex returns -1 exactly
        // when shiori_title is absent.
        boolean hasTitle = columns.getColumnIndex(BookmarkField.shiori_title.toString()) >= 0;
        columns.close();
        if (newVersion > oldVersion && !hasTitle) {
            db.execSQL("ALTER TABLE " + BOOKMARK_TABLE_NAME + " ADD COLUMN " + BookmarkField.shiori_title.toString() + " varchar(255);");
        }
    }

    /**
     * Overriding this replaces SQLiteOpenHelper's default, which throws on a lower version; here a
     * downgrade only logs and leaves the schema and rows unchanged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.v("BookDatabaseHelper onDowngrade ", "oldVersion:" + oldVersion + " newVersion:" + newVersion);
    }

    /**
     * Synchronized so that two concurrent callers do not both open a connection and overwrite the
     * field; getWritableDatabase may create or upgrade the file on first use.
     */
    private synchronized SQLiteDatabase getDataBase() {
        if ((database == null) || (!database.isOpen())) {
            database = this.getWritableDatabase();
        }
        return database;
    }

    /**
     * Returns the current moment in epoch milliseconds, using the same Time-in-TIMEZONE steps that
     * the write methods use for time_stamp.
     */
    public long getTimeNowtoMillis() {
        Time now = new Time(TIMEZONE);
        now.setToNow();
        return now.toMillis(false);
    }

    /**
     * Upserts a live, unsent bookmark, with the lookup deciding between update and insert. The
     * lookup does not filter on deleted_flag, so re-adding a soft-deleted page revives its
     * existing row, resetting deleted_flag to 0 and unsent_flag to 1, instead of adding a second
     * row. shiori_title is not in the values, so a revived row keeps its old title and a new row
     * gets NULL.
     */
    public void addPdfBookmark(String bookId, int pageNumber) {

        Boolean recordExist = false;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getDataBase();
            String[] columns = {BookmarkField.book_id.toString(), BookmarkField.page_number.toString()};
            String whereClause = BookmarkField.book_id + "=? and " + BookmarkField.page_number + "=?";
            String[] whereArgs = {bookId, String.valueOf(pageNumber)};
            cursor = db.query(BOOKMARK_TABLE_NAME, columns, whereClause, whereArgs, null, null, null);
            if (cursor.moveToFirst()) {
                cursor.close();
                recordExist = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Time now = new Time(TIMEZONE);
        now.setToNow();

        ContentValues contentValues = new ContentValues();
        contentValues.put(BookmarkField.book_id.toString(), bookId);
        contentValues.put(BookmarkField.page_number.toString(), pageNumber);
        // time_stamp is the local change time that syncPdfBookmark compares with the server's
        // adjusted updateDate to decide which side wins.
        contentValues.put(BookmarkField.time_stamp.toString(), now.toMillis(false));
        contentValues.put(BookmarkField.deleted_flag.toString(), 0);
        contentValues.put(BookmarkField.unsent_flag.toString(), 1);             // 未送信フラグ

        if (recordExist) {
            SQLiteDatabase db = getDataBase();
            String whereClause = BookmarkField.book_id + "=? and " + BookmarkField.page_number + "=?";
            String[] whereArgs = {bookId, String.valueOf(pageNumber)};
            db.update(BOOKMARK_TABLE_NAME, contentValues, whereClause, whereArgs);
        } else {
            SQLiteDatabase db = getDataBase();
            db.insert(BOOKMARK_TABLE_NAME, null, contentValues);
        }
    }

    /**
     * Soft delete: the row stays, with deleted_flag 1 and unsent_flag 1, so syncPdfBookmark can
     * report the deletion, while isPdfBookmark and getPdfBookmarkList stop returning it at once.
     * If no row matches, the update changes nothing.
     */
    public void deletePdfBookmark(String bookId, int pageNumber) {
        ContentValues updateValues = new ContentValues();
        Time now = new Time(TIMEZONE);
        now.setToNow();
        // update 文
        updateValues.put(BookmarkField.time_stamp.toString(), now.toMillis(false));
        updateValues.put(BookmarkField.deleted_flag.toString(), 1);
        updateValues.put(BookmarkField.unsent_flag.toString(), 1);   // 未送信フラグ 未送信に設定
        SQLiteDatabase db = getDataBase();
        String whereClause = BookmarkField.book_id + "=? and " + BookmarkField.page_number + "=?";
        String[] whereArgs = {bookId, String.valueOf(pageNumber)};
        db.update(BOOKMARK_TABLE_NAME, updateValues, whereClause, whereArgs);

    }

    /**
     * True only when a row for this book and page exists with deleted_flag 0; a missing row and a
     * soft-deleted row both give false.
     */
    public boolean isPdfBookmark(String bookId, int pageNumber) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getDataBase();
            String[] columns = {BookmarkField.book_id.toString(), BookmarkField.page_number.toString()};
            String whereClause = BookmarkField.book_id + "=? and " + BookmarkField.page_number + "=? and " + BookmarkField.deleted_flag + "=0";
            String[] whereArgs = {bookId, String.valueOf(pageNumber)};
            cursor = db.query(BOOKMARK_TABLE_NAME, columns, whereClause, whereArgs, null, null, null);
            if (cursor.moveToFirst()) {
                cursor.close();
                return true;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return false;
    }

    /**
     * Returns the live bookmarks of one book, sorted by ascending page number. When there are none
     * it returns null rather than an empty list, so callers must check for null.
     */
    public ArrayList<BookmarkData> getPdfBookmarkList(String bookId) {
        ArrayList<BookmarkData> dataList = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getDataBase();
            String[] columns = {
                    BookmarkField.page_number.toString(),
                    BookmarkField.time_stamp.toString(),
                    BookmarkField.deleted_flag.toString(),
                    BookmarkField.unsent_flag.toString(),
                    BookmarkField.shiori_title.toString()};
            String whereClause = BookmarkField.book_id + "=? and " + BookmarkField.deleted_flag + "=0";
            String[] whereArgs = {bookId};
            String orderBy = BookmarkField.page_number.toString() + " " + Order.ASC;
            cursor = db.query(BOOKMARK_TABLE_NAME, columns, whereClause, whereArgs, null, null, orderBy);
            if (cursor.moveToFirst()) {
                dataList = new ArrayList<BookmarkData>();
                int page_number_Index = cursor.getColumnIndex(BookmarkField.page_number.toString());
                int time_stamp_Index = cursor.getColumnIndex(BookmarkField.time_stamp.toString());
                int deleted_flag_Index = cursor.getColumnIndex(BookmarkField.deleted_flag.toString());
                int unsent_flag_Index = cursor.getColumnIndex(BookmarkField.unsent_flag.toString());
                Log.v("----------------------+", bookId);
                int shiori_title_Index = cursor.getColumnIndex(BookmarkField.shiori_title.toString());

                do {
                    String shiori_title = "";
                    // Guards against a table that lacks shiori_title; a NULL or missing title
                    // becomes "", so the title handed to BookmarkData is never null.
                    if (shiori_title_Index >= 0) {
                        shiori_title = cursor.getString(shiori_title_Index);
                        if (shiori_title == null || shiori_title.equals("")) {
                            shiori_title = "";
                        }
                    }
                    Log.v("-----------------------", shiori_title);
                    BookmarkData data = new BookmarkData(bookId, cursor.getInt(page_number_Index), cursor.getLong(time_stamp_Index), (cursor.getInt(deleted_flag_Index) == 1), (cursor.getInt(unsent_flag_Index) == 1), shiori_title);
                    dataList.add(data);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return dataList;
    }

    /**
     * Sets the title of one bookmark and marks it unsent with a fresh time_stamp. deleted_flag is
     * left untouched, so renaming a soft-deleted row does not revive it, and no row is created
     * when none matches.
     */
    public void update(String bookId, int pageNumber, String shiori_title) {
        ContentValues updateValues = new ContentValues();
        Time now = new Time(TIMEZONE);
        now.setToNow();
        // update 文
        updateValues.put(BookmarkField.time_stamp.toString(), now.toMillis(false));
        updateValues.put(BookmarkField.shiori_title.toString(), shiori_title);
        updateValues.put(BookmarkField.unsent_flag.toString(), 1);
        SQLiteDatabase db = getDataBase();
        String whereClause = BookmarkField.book_id + "=? and " + BookmarkField.page_number + "=?";
        String[] whereArgs = {bookId, String.valueOf(pageNumber)};
        db.update(BOOKMARK_TABLE_NAME, updateValues, whereClause, whereArgs);

    }

    /**
     * Merges the server's bookmark list for one book into the table and returns the rows still to
     * be sent. First it collects the book's deleted rows and already-sent rows as removal
     * candidates. Each server entry is then inserted, or overwrites the local row when the local
     * time_stamp is older, and its page is struck from the candidates. Candidates the server did
     * not list are deleted outright, and all rows with unsent_flag 1 are returned as JSON. A
     * JSONException returns null, but rows written for earlier entries stay written.
     */
    public JSONArray syncPdfBookmark(JSONArray jsonArray, String bookId) {
        Cursor cursor = null;

        ArrayList<BookmarkData> dataList = null;
        dataList = new ArrayList<BookmarkData>();
        try {
            SQLiteDatabase db = getDataBase();
            String[] columns = {
                    BookmarkField.page_number.toString(),
                    BookmarkField.time_stamp.toString(),
                    BookmarkField.deleted_flag.toString(),
                    BookmarkField.unsent_flag.toString(),
                    BookmarkField.shiori_title.toString()};
            // Only deleted rows and rows already sent are removal candidates. Live rows with
            // unsent_flag 1 are excluded, so a bookmark added locally and not yet on the server
            // survives the cleanup below.
            String whereClause = BookmarkField.book_id + "=? and (" + BookmarkField.deleted_flag + "=1 or " + BookmarkField.unsent_flag + "=0)";
            String[] whereArgs = {bookId};
            String orderBy = BookmarkField.page_number.toString() + " " + Order.ASC;

            cursor = db.query(BOOKMARK_TABLE_NAME, columns, whereClause, whereArgs, null, null, orderBy);
            if (cursor.moveToFirst()) {
                int page_number_Index = cursor.getColumnIndex(BookmarkField.page_number.toString());
                int time_stamp_Index = cursor.getColumnIndex(BookmarkField.time_stamp.toString());
                int deleted_flag_Index = cursor.getColumnIndex(BookmarkField.deleted_flag.toString());
                int unsent_flag_Index = cursor.getColumnIndex(BookmarkField.unsent_flag.toString());
                int shiori_title_Index = cursor.getColumnIndex(BookmarkField.shiori_title.toString());

                do {
                    String shiori_title = cursor.getString(shiori_title_Index);
                    if (shiori_title == null || shiori_title.equals("")) {
                        shiori_title = "";
                    }
                    BookmarkData data = new BookmarkData(bookId, cursor.getInt(page_number_Index), cursor.getLong(time_stamp_Index),
                            (cursor.getInt(deleted_flag_Index) == 1),
                            (cursor.getInt(unsent_flag_Index) == 1),
                            shiori_title);
                    dataList.add(data);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        // Each element must carry pageIdx, updateDate and updateUdId; a missing key throws
        // JSONException, which ends the whole sync with null.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // サーバから伝送されて来たJSONを取り出す
                JSONObject obj = jsonArray.getJSONObject(i);
                // JSONからパラメタを取り出し
                int pageNumber = obj.getInt("pageIdx");
                long serverTimeStamp = obj.getLong("updateDate");
                // Subtracts 32,400,000 ms (nine hours) before the value is compared or stored; for
                // example, an updateDate of 1,000,000,000 becomes 967,600,000. The product
                // 1000*60*60*9 is computed in int arithmetic and fits within the int range.
                serverTimeStamp -= (1000 * 60 * 60 * 9); // server　時刻からマイナス9時間して日本時間
                // The server's updateUdId value is stored as the bookmark title in shiori_title.
                String shiori_title = obj.getString("updateUdId");

                // insert or Update
                ContentValues contentValues = new ContentValues();
                contentValues.put(BookmarkField.book_id.toString(), bookId);
                contentValues.put(BookmarkField.page_number.toString(), pageNumber);
                contentValues.put(BookmarkField.time_stamp.toString(), serverTimeStamp);
                contentValues.put(BookmarkField.deleted_flag.toString(), 0);
                contentValues.put(BookmarkField.unsent_flag.toString(), 0);             // 未送信フラグ
                contentValues.put(BookmarkField.shiori_title.toString(), shiori_title);

                try {
                    SQLiteDatabase db = getDataBase();
                    String[] columns = {
                            BookmarkField.page_number.toString(),
                            BookmarkField.time_stamp.toString(),
                            BookmarkField.deleted_flag.toString(),
                            BookmarkField.unsent_flag.toString()};
                    String whereClause = BookmarkField.book_id + "=? and " + BookmarkField.page_number + "=?";
                    String[] whereArgs = {bookId, String.valueOf(pageNumber)};
                    String orderBy = BookmarkField.page_number.toString() + " " + Order.ASC;

                    cursor = db.query(BOOKMARK_TABLE_NAME, columns, whereClause, whereArgs, null, null, orderBy);
                    if (cursor.moveToFirst()) {
                        int time_stamp_Index = cursor.getColumnIndex(BookmarkField.time_stamp.toString());
                        long localTimeStamp = cursor.getLong(time_stamp_Index);
                        // The server wins only when it is strictly newer. A row stamped 500
                        // locally is overwritten by a server value of 600, with deleted_flag 0 and
                        // unsent_flag 0, which also revives a soft-deleted row. When the server
                        // value is 500 or less, the row is kept as is, so a newer local delete or
                        // rename stays unsent and is returned below.
                        if (localTimeStamp < serverTimeStamp) { //localがserverより古ければ、アップデート
                            // update
                            SQLiteDatabase updateTable = getDataBase();
                            String whereClause2 = BookmarkField.book_id + "=? and " + BookmarkField.page_number + "=?";
                            String[] whereArgs2 = {bookId, String.valueOf(pageNumber)};
                            updateTable.update(BOOKMARK_TABLE_NAME, contentValues, whereClause2, whereArgs2);
                        } else {  // localがserverより新しければ、同期前に送信して来た物を使用、同じなら上書きしない
                        }
                    } else {
                        // insert
                        SQLiteDatabase insertTable = getDataBase();
                        insertTable.insert(BOOKMARK_TABLE_NAME, null, contentValues);
                    }
                } finally {
                    if (cursor != null) cursor.close();
                }
                // 同期後に受信したリストから、除去対象
                for (int j = 0; j < dataList.size(); j++) {
                    BookmarkData data = dataList.get(j);
                    if (data.bookId.equals(bookId) && data.pageNumber == pageNumber) {
                        dataList.remove(j);
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        // The remaining candidates are deleted or sent rows the server did not list, including
        // soft-deleted rows the server never had; each is removed physically.
        for (int k = 0; k < dataList.size(); k++) {
            BookmarkData data = dataList.get(k);
            eliminateRowPdfBookmark(bookId, data.pageNumber);
        }
        JSONArray unsentBookmarks = new JSONArray();
        try {
            SQLiteDatabase db = getDataBase();
            String[] columns = {
                    BookmarkField.page_number.toString(),
                    BookmarkField.time_stamp.toString(),
                    BookmarkField.deleted_flag.toString(),
                    BookmarkField.shiori_title.toString()
            };
            // Collects every unsent row of the book, live or soft-deleted, in no set order;
            // deletedFlag is reported as 0 or 1, so deletions travel with the other changes.
            String whereClause = BookmarkField.book_id + "=? and " + BookmarkField.unsent_flag + "=1";
            String[] whereArgs = {bookId};

            cursor = db.query(BOOKMARK_TABLE_NAME, columns, whereClause, whereArgs, null, null, null);
            if (cursor.moveToFirst()) {
                int page_number_Index = cursor.getColumnIndex(BookmarkField.page_number.toString());
                int time_stamp_Index = cursor.getColumnIndex(BookmarkField.time_stamp.toString());
                int deleted_flag_Index = cursor.getColumnIndex(BookmarkField.deleted_flag.toString());
                int shiori_title_Index = cursor.getColumnIndex(BookmarkField.shiori_title.toString());
                do {
                    int pageNumber = cursor.getInt(page_number_Index);
                    long timeStamp = cursor.getLong(time_stamp_Index);
                    int deletedFlag = cursor.getInt(deleted_flag_Index);
                    String shiori_title = cursor.getString(shiori_title_Index);
                    if (shiori_title == null || shiori_title.equals("")) {
                        shiori_title = "";
                    }

                    JSONObject obj = new JSONObject();
                    obj.put("pageNumber", pageNumber);
                    obj.put("timeStamp", timeStamp);
                    obj.put("deletedFlag", deletedFlag);
                    obj.put("shiori_title", shiori_title);
                    unsentBookmarks.put(obj);
                } while (cursor.moveToNext());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
        return unsentBookmarks;
    }

    /**
     * Writes every row of every book to the verbose log, ordered by book id; shiori_title is not
     * included.
     */
    public void showDatabase() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getDataBase();
            String[] columns = {
                    BookmarkField.book_id.toString(),
                    BookmarkField.page_number.toString(),
                    BookmarkField.time_stamp.toString(),
                    BookmarkField.deleted_flag.toString(),
                    BookmarkField.unsent_flag.toString()};
            String whereClause = null;
            String[] whereArgs = null;
            String orderBy = BookmarkField.book_id.toString() + " " + Order.ASC;
            cursor = db.query(BOOKMARK_TABLE_NAME, columns, whereClause, whereArgs, null, null, orderBy);
            if (cursor.moveToFirst()) {
                int book_id_Index = cursor.getColumnIndex(BookmarkField.book_id.toString());
                int page_number_Index = cursor.getColumnIndex(BookmarkField.page_number.toString());
                int time_stamp_Index = cursor.getColumnIndex(BookmarkField.time_stamp.toString());
                int deleted_flag_Index = cursor.getColumnIndex(BookmarkField.deleted_flag.toString());
                int unsent_flag_Index = cursor.getColumnIndex(BookmarkField.unsent_flag.toString());

                do {
                    String bookId = cursor.getString(book_id_Index);
                    int pageNumber = cursor.getInt(page_number_Index);
                    long timeStamp = cursor.getLong(time_stamp_Index);
                    int deletedFlag = cursor.getInt(deleted_flag_Index);
                    int unsentFlag = cursor.getInt(unsent_flag_Index);
                    Log.v("PdfDatabaseHelper::showDatabase", "show id:" + bookId + " ts:" + timeStamp + " page:" + pageNumber + " df:" + deletedFlag + " uf:" + unsentFlag);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Physically deletes every row matching the book and page, unlike deletePdfBookmark, which
     * only flags the row.
     */
    private void eliminateRowPdfBookmark(String bookId, int pageNumber) {
        SQLiteDatabase db = getDataBase();
        String whereClause = BookmarkField.book_id + "=? and " + BookmarkField.page_number + "=?";
        String[] whereArgs = {bookId, String.valueOf(pageNumber)};
        db.delete(BOOKMARK_TABLE_NAME, whereClause, whereArgs);
    }

    /**
     * Marks a reported page as sent. A live row just gets unsent_flag 0; if the page is
     * soft-deleted or has no row, its row is removed entirely, so a reported deletion leaves
     * nothing behind.
     */
    public void setSentPdfBookmark(String bookId, int pageNumber) {
        ContentValues updateValues = new ContentValues();
        updateValues.put(BookmarkField.unsent_flag.toString(), 0);
        if (isPdfBookmark(bookId, pageNumber)) {
            SQLiteDatabase db = getDataBase();
            String whereClause = BookmarkField.book_id + "=? and " + BookmarkField.page_number + "=?";
            String[] whereArgs = {bookId, String.valueOf(pageNumber)};
            db.update(BOOKMARK_TABLE_NAME, updateValues, whereClause, whereArgs);
        } else {
            eliminateRowPdfBookmark(bookId, pageNumber);
        }
    }

    /**
     * Row snapshot returned by the read methods; as a non-static inner class, an instance can only
     * be created through a PdfDatabaseHelper instance.
     */
    public class BookmarkData {
        public String bookId;
        public int pageNumber;
        public long timeStamp;
        public boolean deletedFlag;
        public boolean unsentFlag;
        /**
         * Both readers in this class put the shiori_title column value here, as "" when the column
         * is empty, NULL or missing.
         */
        public String updateUdId;

        public BookmarkData(String bookId, int pageNumber, long timeStamp, boolean deletedFlag, boolean unsentFlag, String updateUdId) {
            this.bookId = bookId;
            this.pageNumber = pageNumber;
            this.timeStamp = timeStamp;
            this.deletedFlag = deletedFlag;
            this.unsentFlag = unsentFlag;
            this.updateUdId = updateUdId;
        }
    }

    /**
     * Used here only as ASC, whose name is appended after the column name in orderBy strings.
     */
    public enum Order {
        ASC,
        DESC;
    }

    /**
     * The constant names are the column names, and declaration order is column order. Renaming or
     * reordering only affects new installs, because onUpgrade adds nothing but a missing shiori_title.
     */
    public enum BookmarkField {
        book_id("text"),
        page_number("integer"),
        time_stamp("real"),
        deleted_flag("integer"),
        unsent_flag("integer"),
        shiori_title("text");

        /**
         * SQL type written after the column name in createBookmarkTable; time_stamp is declared
         * real, but it is written as a long millisecond value and read back with getLong.
         */
        private String fieldDef;

        private BookmarkField(String fieldDef) {
            this.fieldDef = fieldDef;
        }
    }
}
