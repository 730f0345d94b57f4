/*
 * Stores bookmarks, text highlights and PDF highlights for books in one SQLite database, and
 * reconciles them with JSON lists received from a server. Each table's columns come from an enum
 * whose constants give the column names and SQL types. Every read and write outside the create and
 * upgrade callbacks goes through one lazily opened writable connection. deleteBookmark and the
 * logicDelete methods do not remove rows: they set deleted_flag and unsent_flag with a fresh
 * Tokyo-zone time_stamp, so a later upload can report the change. The sync methods upsert newer
 * server rows and physically delete sent or deleted rows the server no longer lists; the set-sent
 * methods then clear unsent_flag after an upload.
 */
package jp.co.telvador.viewstockcore.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.RectF;
import android.location.Location;
import android.text.format.Time;
import android.util.Log;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import nl.siegmann.epublib.domain.Book;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the platform open helper, which calls onCreate for a new database file and onUpgrade or
 * onDowngrade when the stored schema version differs from VERSION. Instances are built through
 * Guice constructor injection from a Context.
 */
public class BookDatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "KaLibBook";

	/**
	 * Schema version compared against the stored one; raising it makes onUpgrade run on existing
	 * installs, so any column added to an enum below also needs a matching ALTER there, because
	 * onCreate only runs for new files.
	 */
	private static final int VERSION = 5;

	/**
	 * Column list of the bookmarks table: each constant's name() is the column name and fieldDef
	 * is its SQLite type, and declaration order is the column order that createBookmarkTable
	 * emits. Since an enum's toString() returns its name, the code uses toString() and name()
	 * interchangeably as column names.
	 */
	public enum BookmarkField {
		book_id("text"), manifest_id("text"), page_number("integer"), time_stamp(
				"real"), deleted_flag("integer"), unsent_flag("integer"), gps_info(
				"text"), shiori_title("text");

		/**
		 * SQLite type clause appended after the column name in CREATE TABLE, for example "integer"
		 * for page_number or "real" for time_stamp.
		 */
		private String fieldDef;

		BookmarkField(String fd) {
			fieldDef = fd;
		}
	}

	/**
	 * Columns of pdf_highlights. A PDF highlight is keyed by book_id, page_number and
	 * highlight_no, with no manifest_id. Its start and end points are stored as reals, and
	 * content_title holds the JSON array of rectangles that the hit tests parse.
	 */
	public enum PdfHighlightField {
		book_id("text"), 
		content_title("text"), 
		gps_info("text"), 
		highlight_no("integer"),
		navi_id("integer"), 
		start_point_x("real"), 
		start_point_y("real"), 
		end_point_x("real"), 
		end_point_y("real"),
		page_number("integer"), 
		time_stamp("real"), 
		deleted_flag("integer"), 
		unsent_flag("integer"), 
		memo("text");

		private String fieldDef;

		PdfHighlightField(String fd) {
			fieldDef = fd;
		}
	}

	/**
	 * Columns of book_highlights. A text highlight is keyed by book_id, manifest_id, page_number
	 * and highlight_no. Its span runs from begin_node_no at begin_node_no_offset to end_node_no at
	 * end_node_no_offset, which is what getDuplicateHighlightDatas compares.
	 */
	public enum HighlightField {
		book_id("text"), 
		content_title("text"), 
		gps_info("text"), 
		highlight_no("integer"),
		manifest_id("text"), 
		begin_node_no("integer"), 
		begin_node_no_offset("integer"), 
		end_node_no("integer"),
		end_node_no_offset("integer"), 
		page_number("integer"), 
		time_stamp("real"), 
		deleted_flag("integer"), 
		unsent_flag("integer"), 
		memo("text");

		private String fieldDef;

		HighlightField(String fd) {
			fieldDef = fd;
		}
	}

	public enum Order {
		ASC, DESC
	};

	/**
	 * Table names used by every query; pdf_highlights is also written out literally in
	 * onDowngrade, so renaming that table means changing both places.
	 */
	private static final String BOOKMARK_TABLE_NAME = "bookmarks";
	private static final String HIGHLIGHT_TABLE_NAME = "book_highlights";
	private static final String PDF_HIGHLIGHT_TABLE_NAME = "pdf_highlights";
	/**
	 * Time zone for every Time object this class builds when stamping rows with the current time.
	 */
	public static final String TIMEZONE = "Asia/Tokyo";
	/**
	 * Cached connection handed out by getDataBase; it is reopened there whenever it is null or has
	 * been closed.
	 */
	private SQLiteDatabase database;

	/**
	 * Projection used by the highlight reads: every column except book_id, which callers already
	 * know and pass in separately. generateHighlightDataFromCursor looks each column up with
	 * getColumnIndexOrThrow, so any query using a projection must keep every name listed here.
	 */
	private static String[] fieldsWithoutBookId = { HighlightField.content_title.toString(), HighlightField.gps_info.toString(),
			HighlightField.highlight_no.toString(), HighlightField.manifest_id.toString(),
			HighlightField.begin_node_no.toString(), HighlightField.begin_node_no_offset.toString(),
			HighlightField.end_node_no.toString(), HighlightField.end_node_no_offset.toString(), 
			HighlightField.page_number.toString(), HighlightField.time_stamp.toString(), HighlightField.deleted_flag.toString(), 
			HighlightField.unsent_flag.toString(), HighlightField.memo.toString()};
	
	/**
	 * PDF counterpart of fieldsWithoutBookId; generatePdfHighlightDataFromCursor requires every
	 * one of these columns, so the list must stay in step with PdfHighlightField.
	 */
	private static String[] pdfFieldsWithoutBookId = { PdfHighlightField.content_title.toString(), PdfHighlightField.gps_info.toString(),
		PdfHighlightField.highlight_no.toString(),
	    PdfHighlightField.start_point_x.toString(), PdfHighlightField.start_point_y.toString(),
		PdfHighlightField.end_point_x.toString(), PdfHighlightField.end_point_y.toString(),
		PdfHighlightField.page_number.toString(), PdfHighlightField.navi_id.toString(), PdfHighlightField.time_stamp.toString(),
		PdfHighlightField.deleted_flag.toString(), PdfHighlightField.unsent_flag.toString(), PdfHighlightField.memo.toString()};

	/**
	 * Height of the PDF view, in the same units as tap coordinates. The PDF hit tests subtract a
	 * stored y from it to flip the vertical axis. Until setViewH is called it is 0, so a stored y
	 * of 200 flips to -200.
	 */
	private float viewH=0;

	public float getViewH() {
		return viewH;
	}

	/**
	 * Must be called with the current view height before getDuplicatePdfHighlightDatas or
	 * getDuplicatePdfMemos, because both flip stored y values against it.
	 */
	public void setViewH(float viewH) {
		this.viewH = viewH;
	}

	/**
	 * Registers the file name and VERSION with the open helper; nothing is opened until
	 * getDataBase first asks for a writable database.
	 */
	@Inject
	public BookDatabaseHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	/**
	 * Runs only for a brand-new database file and builds all three tables at the current schema,
	 * so a fresh install never goes through onUpgrade.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		createBookmarkTable(db);
		createBookHighlightTable(db);
		createPdfHighlightTable(db);
	}

	/**
	 * Builds the CREATE TABLE statement from PdfHighlightField in declaration order, with a comma
	 * before every column except the first, giving " CREATE TABLE IF NOT EXISTS pdf_highlights (
	 * book_id text, content_title text, ... memo text );". IF NOT EXISTS lets onUpgrade call this
	 * on every upgrade without failing once the table exists.
	 */
	private void createPdfHighlightTable(SQLiteDatabase db) {
		boolean isFirst = true;
		String sql = " CREATE TABLE IF NOT EXISTS "
				+ PDF_HIGHLIGHT_TABLE_NAME + " ( ";
		for (PdfHighlightField e : PdfHighlightField.values()) {
			if (isFirst) {
				isFirst = false;
			} else {
				sql += ",";
			}
			// Each column contributes " name type", for example " highlight_no integer".
			sql += " " + e.name() + " " + e.fieldDef;
		}
		sql += " );";

		Log.v("BookDatabaseHelper", sql);
		db.execSQL(sql);
	}
    
	/**
	 * Same builder as createPdfHighlightTable, run over HighlightField; IF NOT EXISTS again makes
	 * repeated calls from onUpgrade do nothing once the table is there.
	 */
	private void createBookHighlightTable(SQLiteDatabase db) {
		boolean isFirst = true;
		String sql = " CREATE TABLE IF NOT EXISTS "
				+ HIGHLIGHT_TABLE_NAME + " ( ";
		for (HighlightField e : HighlightField.values()) {
			if (isFirst) {
				isFirst = false;
			} else {
				sql += ",";
			}
			sql += " " + e.name() + " " + e.fieldDef;
		}
		sql += " );";

		Log.v("BookDatabaseHelper", sql);
		db.execSQL(sql);
	}

	/**
	 * Builds the bookmarks table from BookmarkField. Unlike the highlight builders, this statement
	 * has no IF NOT EXISTS and would fail against an existing table, so it is called only from
	 * onCreate.
	 */
	private void createBookmarkTable(SQLiteDatabase db) {
		boolean isFirst = true;
		String sql = "create table " + BOOKMARK_TABLE_NAME + " ( ";
		for (BookmarkField e : BookmarkField.values()) {
			if (isFirst) {
				isFirst = false;
			} else {
				sql += ",";
			}
			sql += " " + e.name() + " " + e.fieldDef;
		}
		sql += " );";

		Log.v("BookDatabaseHelper", sql);
		db.execSQL(sql);
	}

	/**
	 * Brings an older schema up to date in steps that each tolerate having run before. Example,
	 * upgrading from version 1: gps_info is added to bookmarks, both highlight tables are created,
	 * and shiori_title is added because the column probe finds none. With VERSION at 5, newVersion
	 * is 5 here, so both table-creation steps run on every upgrade and rely on IF NOT EXISTS.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v("BookDatabaseHelper onUpgrade ", "oldVersion:" + oldVersion
				+ " newVersion:" + newVersion);
		// Only version 1 bookmark tables lack gps_info; adding the column a second time would make
		// ALTER TABLE throw.
		if (oldVersion <= 1) {
			db.execSQL("ALTER TABLE " + BOOKMARK_TABLE_NAME + " ADD COLUMN "
					+ BookmarkField.gps_info.name() + " "
					+ BookmarkField.gps_info.fieldDef);
		}
		
		if (newVersion >= 3) {
			createBookHighlightTable(db);
		}
		
		if (newVersion >= 4) {
			createPdfHighlightTable(db);
		}

		// A bookmark table that already has shiori_title keeps it.
		Cursor columns = db.rawQuery("select * from " + BOOKMARK_TABLE_NAME + " limit 0", null);
		// A zero-row query still carries the full column list, so getColumnIndex returns -1
		// exactly when shiori_title is missing. The cursor is closed before any ALTER.
		boolean hasTitle = columns.getColumnIndex(BookmarkField.shiori_title.toString()) >= 0;
		columns.close();
		// The column added here is declared varchar(255), while fresh tables get text; SQLite
		// gives both text affinity, so the readers below treat them alike.
		if (newVersion > oldVersion && !hasTitle) {
			db.execSQL("ALTER TABLE " + BOOKMARK_TABLE_NAME
					+ " ADD COLUMN shiori_title varchar(255);");
		}
	}

	/**
	 * Called when the stored version is higher than VERSION; without this override the platform
	 * helper throws instead of opening. When the target version is 4 or lower, it drops
	 * pdf_highlights, the table onUpgrade creates from version 4 on.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v("BookDatabaseHelper onDowngrade ", "oldVersion:" + oldVersion
				+ " newVersion:" + newVersion);
		if (newVersion <= 4) {
			db.execSQL("DROP TABLE  pdf_highlights");
		}
	}
	
	/**
	 * Synchronized, so concurrent first calls cannot each open a connection. Every other method
	 * reaches the database through here, so a connection closed elsewhere is reopened on the next
	 * call.
	 */
	private synchronized SQLiteDatabase getDataBase() {
		if (database == null || !database.isOpen())
			database = this.getWritableDatabase();
		return database;
	}

	/**
	 * Current time as epoch milliseconds, from a Time set to now in TIMEZONE; the stamping methods
	 * below repeat the same three steps inline.
	 */
	public long getTimeNowtoMillis() {
		Time time = new Time(TIMEZONE);
		time.setToNow();
		return time.toMillis(false);
	}

	/**
	 * 指定のしおり名でしおりDBへ登録
	 * 
	 * @param book_id
	 * @param manifest_id
	 * @param page_number
	 */
	public void addBookmark(String book_id, String manifest_id, int page_number) {
		// Looks up an existing row by book_id and manifest_id only. Because page_number is not
		// part of the lookup, bookmarking another page of the same manifest overwrites that row's
		// page_number instead of adding a second row.
		Boolean is_exist = false;

		Cursor c = null;
		try {
			c = getDataBase().query(BOOKMARK_TABLE_NAME,
					new String[] { BookmarkField.book_id.toString(),
							BookmarkField.page_number.toString() },
					BookmarkField.book_id + "=? " + "and "
							+ BookmarkField.manifest_id + "=?",
					new String[] { book_id, manifest_id }, null, null, null);
			if (c.moveToFirst()) {
				is_exist = true;
				c.close();
			}

		} finally {
			if (c != null)
				c.close();
		}

		// The written values revive a soft-deleted row (deleted_flag 0) and mark it unsent
		// (unsent_flag 1), so the next syncBookmark returns it for upload. gps_info is not
		// included, so an update keeps whatever gps_info the row already had.
		Time time = new Time(TIMEZONE);
		time.setToNow();

		ContentValues values = new ContentValues();
		values.put(BookmarkField.book_id.toString(), book_id);
		values.put(BookmarkField.manifest_id.toString(), manifest_id);
		values.put(BookmarkField.page_number.toString(), page_number);
		values.put(BookmarkField.time_stamp.toString(), time.toMillis(false));
		values.put(BookmarkField.deleted_flag.toString(), 0);
		values.put(BookmarkField.unsent_flag.toString(), 1);

		if (is_exist) {
			getDataBase().update(
					BOOKMARK_TABLE_NAME,
					values,
					BookmarkField.book_id + "=? and "
							+ BookmarkField.manifest_id + "=?",
					new String[] { book_id, manifest_id });
		} else {
			// insert
			getDataBase().insert(BOOKMARK_TABLE_NAME, null, values);
		}
	}

	/**
	 * 指定のしおり名でしおりDBからDelete削除
	 * 
	 * @param book_id
	 * @param manifest_id
	 * @param page_number
	 */
	public void deleteBookmark(String book_id, String manifest_id,
			int page_number) {
		// Soft delete: the row stays, with deleted_flag 1 and unsent_flag 1, so syncBookmark can
		// report the deletion, while isBookmark and getBookmarkList stop returning it at once.
		// Only a row matching all three keys changes; when none matches, nothing happens.
		ContentValues values = new ContentValues();
		Time time = new Time(TIMEZONE);
		time.setToNow();
		values.put(BookmarkField.time_stamp.toString(), time.toMillis(false));
		values.put(BookmarkField.deleted_flag.toString(), 1);
		values.put(BookmarkField.unsent_flag.toString(), 1);

		getDataBase().update(
				BOOKMARK_TABLE_NAME,
				values,
				BookmarkField.book_id + "=? and " + BookmarkField.manifest_id
						+ "=? and " + BookmarkField.page_number + "=?",
				new String[] { book_id, manifest_id, String.valueOf(page_number) });
	}

	/**
	 * しおり状態を返す
	 * 
	 * @param book_id
	 * @param manifest_id
	 * @param page_number
	 * @return true/false
	 */
	public boolean isBookmark(String book_id, String manifest_id,
			int page_number) {
		// Returns true only for a live row. A bookmark removed by deleteBookmark fails the
		// deleted_flag=0 test, so it reads as absent even before a sync erases it.
		Cursor c = null;
		try {
			c = getDataBase().query(BOOKMARK_TABLE_NAME,
					new String[] { BookmarkField.book_id.toString(),
							BookmarkField.manifest_id.toString(),
							BookmarkField.page_number.toString() },
					BookmarkField.book_id + "=? "
							+ "and " + BookmarkField.manifest_id + "=? "
							+ "and " + BookmarkField.page_number + "=? and "
							+ BookmarkField.deleted_flag + "=0",
					new String[] { book_id, manifest_id,
							String.valueOf(page_number) }, null, null, null);
			if (c.moveToFirst()) {
				return true;
			}
		} finally {
			if (c != null)
				c.close();
		}
		return false;
	}

	/**
	 * 指定ブックのしおりをすべて取得する（ページ番号順）
	 * 
	 * @param book_id
	 * @return BookmarkDataリスト
	 */
	public ArrayList<BookmarkData> getBookmarkList(String book_id) {
		// arr_bd stays null when the book has no live bookmarks, so callers get null rather than
		// an empty list and must check for it.
		ArrayList<BookmarkData> arr_bd = null;
		Cursor c = null;
		try {
			c = getDataBase().query(
					BOOKMARK_TABLE_NAME,
					new String[] { BookmarkField.manifest_id.toString(),
							BookmarkField.page_number.toString(),
							BookmarkField.time_stamp.toString(),
							BookmarkField.deleted_flag.toString(),
							BookmarkField.unsent_flag.toString(),
							BookmarkField.gps_info.toString(),
							BookmarkField.shiori_title.toString() },
					BookmarkField.book_id + "=? and "
							+ BookmarkField.deleted_flag + "=0",
					new String[] { book_id }, null, null,
					BookmarkField.page_number.toString() + " asc");

			if (c.moveToFirst()) {
				arr_bd = new ArrayList<BookmarkData>();
				int ci_manifest_id = c.getColumnIndex(BookmarkField.manifest_id
						.toString());
				int ci_page_number = c.getColumnIndex(BookmarkField.page_number
						.toString());
				int ci_time_stamp = c.getColumnIndex(BookmarkField.time_stamp
						.toString());
				int ci_deleted_flag = c
						.getColumnIndex(BookmarkField.deleted_flag.toString());
				int ci_unsent_flag = c
						.getColumnIndex(BookmarkField.unsent_flag.toString());
				int ci_gps_info = c.getColumnIndex(BookmarkField.gps_info
						.toString());
				int ci_shiori_title = c
						.getColumnIndex(BookmarkField.shiori_title.toString());

				do {
					// A null or empty shiori_title becomes the empty string and is passed as the
					// last constructor argument, which BookmarkData stores as updateUdId.
					String updateUdid = "";
					if (ci_shiori_title >= 0) {
						updateUdid = c.getString(ci_shiori_title);
						if (updateUdid == null || updateUdid.equals("")) {
							updateUdid = "";
						}
					}
					// The flag columns become booleans by comparing with 1, so any other stored
					// value reads as false.
					BookmarkData bd = new BookmarkData(book_id,
							c.getString(ci_manifest_id),
							c.getInt(ci_page_number),
							c.getLong(ci_time_stamp),
							(c.getInt(ci_deleted_flag) == 1) ? true : false,
							(c.getInt(ci_unsent_flag) == 1) ? true : false,
							c.getString(ci_gps_info), updateUdid);

					arr_bd.add(bd);

				} while (c.moveToNext());
			}
		} finally {
			if (c != null)
				c.close();
		}
		return arr_bd;
	}

	/**
	 * しおりのタイトルを変更する
	 * 
	 * @param bookId
	 * @param page
	 * @param title
	 */
	public void update(String bookId, int page, String title) {
		// Sets shiori_title, refreshes time_stamp and flags the matched rows unsent, so the next
		// syncBookmark uploads the new title; deleted_flag is left as it is.
		ContentValues values = new ContentValues();
		Time time = new Time(TIMEZONE);
		time.setToNow();
		values.put(BookmarkField.time_stamp.toString(), time.toMillis(false));
		values.put(BookmarkField.shiori_title.toString(), title);
		values.put(BookmarkField.unsent_flag.toString(), 1);

		getDataBase().update(
				BOOKMARK_TABLE_NAME,
				values,
				PdfDatabaseHelper.BookmarkField.book_id + "=? and "
						+ PdfDatabaseHelper.BookmarkField.page_number + "=?",
				new String[] { bookId, String.valueOf(page) });
	}

	/**
	 * サーバから来たしおりデータでローカルのしおりを同期し、
	 * 未送信のしおりを返す
	 * 
	 * @param jsonArray
	 * @param bookId
	 * @return
	 */
	public JSONArray syncBookmark(JSONArray jsonArray, String bookId) {
		// Works in four passes over one book's bookmarks. It collects local rows that are
		// soft-deleted or already sent, applies each server item, physically deletes the collected
		// rows the server did not list, and finally returns every still-unsent row as JSON.
		// bookmarkCursor is only read in the first pass but is closed in the outer finally.
		Cursor bookmarkCursor = null;
		try {
			// bookmarks holds removal candidates: rows with deleted_flag 1 or unsent_flag 0. A row
			// created or edited locally and not yet uploaded is not a candidate unless it is also
			// deleted, so a server list that lacks it cannot erase it.
			ArrayList<BookmarkData> bookmarks = new ArrayList<BookmarkData>();
			bookmarkCursor = getDataBase().query(
					BOOKMARK_TABLE_NAME,
					new String[] { BookmarkField.manifest_id.toString(),
							BookmarkField.page_number.toString(),
							BookmarkField.time_stamp.toString(),
							BookmarkField.deleted_flag.toString(),
							BookmarkField.unsent_flag.toString(),
							BookmarkField.gps_info.toString(),
							BookmarkField.shiori_title.toString() },
					BookmarkField.book_id + "=? and "
							+ "(deleted_flag=1 or unsent_flag = 0)",
					new String[] { bookId }, null, null,
					BookmarkField.page_number.toString() + " asc");

			if (bookmarkCursor.moveToFirst()) {
				int index_manifest_id = bookmarkCursor
						.getColumnIndex(BookmarkField.manifest_id.toString());
				int index_page_number = bookmarkCursor
						.getColumnIndex(BookmarkField.page_number.toString());
				int index_time_stamp = bookmarkCursor
						.getColumnIndex(BookmarkField.time_stamp.toString());
				int index_deleted_flag = bookmarkCursor
						.getColumnIndex(BookmarkField.deleted_flag.toString());
				int index_unsent_flag = bookmarkCursor
						.getColumnIndex(BookmarkField.unsent_flag.toString());
				int index_gps_info = bookmarkCursor
						.getColumnIndex(BookmarkField.gps_info.toString());
				int index_shiori_title = bookmarkCursor
						.getColumnIndex(BookmarkField.shiori_title.toString());

				do {
					String updateUdid = "";
					if (index_shiori_title >= 0) {
						updateUdid = bookmarkCursor
								.getString(index_shiori_title);
						if (updateUdid == null || updateUdid.equals("")) {
							updateUdid = "";
						}
					}
					BookmarkData bookmark = new BookmarkData(bookId, bookmarkCursor.getString(index_manifest_id), 
							bookmarkCursor.getInt(index_page_number),
							bookmarkCursor.getLong(index_time_stamp),
							(bookmarkCursor.getInt(index_deleted_flag) == 1) ? true : false,
							(bookmarkCursor.getInt(index_unsent_flag)  == 1) ? true : false,
							bookmarkCursor.getString(index_gps_info),
							updateUdid);
					bookmarks.add(bookmark);
				} while (bookmarkCursor.moveToNext());
			}

			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					JSONObject json = jsonArray.getJSONObject(i);
					// Server page indexes are one higher than the stored page_number: pageIdx 5 is
					// stored and matched as page_number 4. The highlight syncs store pageIdx
					// unchanged.
					int pageIdx = json.getInt("pageIdx") - 1;
					// updateDate is shifted by 32400000 before use, and that shifted value is both
					// written as time_stamp and compared with the local one.
					long updateDate = json.getLong("updateDate") - 32400000L;
					String updateUdId = json.getString("updateUdId");
					String manifestId = json.getString("manifestId");
					ContentValues values = new ContentValues();
					values.put(BookmarkField.book_id.toString(), bookId);
					values.put(BookmarkField.manifest_id.toString(), manifestId);
					values.put(BookmarkField.page_number.toString(), pageIdx);
					values.put(BookmarkField.time_stamp.toString(), updateDate);
					values.put(BookmarkField.deleted_flag.toString(), 0);
					// Rows written from the server count as sent and live: unsent_flag 0 and
					// deleted_flag 0.
					values.put(BookmarkField.unsent_flag.toString(), 0);

					// shiori_title receives the server's updateUdId field, and the readers hand
					// that column back as BookmarkData.updateUdId.
					values.put(BookmarkField.shiori_title.toString(), updateUdId);

					Cursor c = null;
					try {
						c = getDataBase().query(
								BOOKMARK_TABLE_NAME,
								new String[] {
										BookmarkField.page_number.toString(),
										BookmarkField.time_stamp.toString(),
										BookmarkField.deleted_flag.toString(),
										BookmarkField.unsent_flag.toString() },
								BookmarkField.book_id + "=? and "
										+ BookmarkField.manifest_id + "=? and "
										+ BookmarkField.page_number + "=?",
								new String[] { bookId, manifestId,
										String.valueOf(pageIdx) }, null, null,
								BookmarkField.page_number.toString() + " asc");
						// Last writer wins by time_stamp, and an existing row is overwritten only
						// when strictly older. Example: a local time_stamp of 1000 against a
						// shifted server time of 2000 is overwritten, which also revives a
						// soft-deleted row. With equal times, or a newer local edit, the row is
						// kept; if it is unsent, it is uploaded in the final pass.
						if (c.moveToFirst()) {
							long timeStamp = c.getLong(c.getColumnIndex(BookmarkField.time_stamp.toString()));
							if (timeStamp < updateDate) {
								getDataBase().update(
										BOOKMARK_TABLE_NAME,
										values,
										BookmarkField.book_id + "=? and "
												+ BookmarkField.manifest_id + "=? and "
												+ BookmarkField.page_number + "=?",
										new String[] { bookId, manifestId,
												String.valueOf(pageIdx) });
							}
						} else {
							getDataBase().insert(BOOKMARK_TABLE_NAME, null, values);
						}
					} finally {
						if (c != null) {
							c.close();
						}
					}

					// Removes the first candidate with the same manifest and stored page, so a
					// bookmark the server lists is never erased in the cleanup pass, even when its
					// timestamp lost the comparison above.
					for (int j = 0; j < bookmarks.size(); j++) {
						BookmarkData bookmark = bookmarks.get(j);
						if (bookmark.manifestId.equals(manifestId)
								&& bookmark.pageNumber == pageIdx) {
							bookmarks.remove(j);
							break;
						}
					}
				} catch (JSONException e) {
					// One malformed item aborts the whole sync with null. Items before it have
					// already been written, and the cleanup and upload passes do not run.
					e.printStackTrace();
					return null;
				}
			}

			// The remaining candidates are deleted or sent rows that the server no longer lists.
			// They are removed for good, including soft-deleted rows whose deletion was never
			// uploaded.
			for (int i = 0; i < bookmarks.size(); i++) {
				BookmarkData bookmark = bookmarks.get(i);
				eliminateRowBookmark(bookId, bookmark.manifestId,
						bookmark.pageNumber);
			}

			// Collects every row still flagged unsent, whether live or deleted, as the upload
			// payload. pageNumber here is the stored value, one less than the pageIdx a server
			// item would carry for the same page.
			JSONArray jsonArr = new JSONArray();
			Cursor cursor = null;
			try {
				cursor = getDataBase()
						.query(BOOKMARK_TABLE_NAME,
								new String[] {
										BookmarkField.manifest_id.toString(),
										BookmarkField.page_number.toString(),
										BookmarkField.time_stamp.toString(),
										BookmarkField.deleted_flag.toString(),
										BookmarkField.gps_info.toString(),
										BookmarkField.shiori_title.toString() },
								BookmarkField.book_id + "=? and " + BookmarkField.unsent_flag + "=1",
								new String[] { bookId }, null, null, null);

				if (cursor.moveToFirst()) {
					int ci_manifest_id = cursor
							.getColumnIndex(BookmarkField.manifest_id
									.toString());
					int ci_page_number = cursor
							.getColumnIndex(BookmarkField.page_number
									.toString());
					int ci_time_stamp = cursor
							.getColumnIndex(BookmarkField.time_stamp
									.toString());
					int ci_deleted_flag = cursor
							.getColumnIndex(BookmarkField.deleted_flag
									.toString());
					int ci_gps_info = cursor.getColumnIndex(BookmarkField.gps_info
							.toString());
					int ci_shiori_title = cursor.getColumnIndex(BookmarkField.shiori_title
							.toString());

					do {
						String updateUdid = "";
						if (ci_shiori_title >= 0) {
							updateUdid = cursor.getString(ci_shiori_title);
							if (updateUdid == null || updateUdid.equals("")) {
								updateUdid = "";
							}
						}
						String manifestId = cursor.getString(ci_manifest_id);
						int pageNumber = cursor.getInt(ci_page_number);
						long timeStamp = cursor.getLong(ci_time_stamp);
						int deletedFlag = cursor.getInt(ci_deleted_flag);
						String gpsInfo = cursor.getString(ci_gps_info);

						JSONObject json = new JSONObject();
						json.put("manifestId", manifestId);
						json.put("pageNumber", pageNumber);
						json.put("timeStamp", timeStamp);
						json.put("deletedFlag", deletedFlag);
						json.put("gpsInfo", gpsInfo);
						json.put("shiori_title", updateUdid);
						jsonArr.put(json);
					} while (cursor.moveToNext());
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// On this path the array may be empty but is not null; null is returned only when a
			// JSON error occurs.
			return jsonArr;
		} finally {
			if (bookmarkCursor != null) {
				bookmarkCursor.close();
			}
		}
	}

	/**
	 * データベースの内容をログに表示
	 */
	public void showDatabase() {
		// Debug dump of every bookmark row of every book to the verbose log, ordered by book_id;
		// shiori_title is not included.
		Cursor c = null;
		try {
			c = getDataBase().query(
					BOOKMARK_TABLE_NAME,
					new String[] { BookmarkField.book_id.toString(),
							BookmarkField.manifest_id.toString(),
							BookmarkField.page_number.toString(),
							BookmarkField.time_stamp.toString(),
							BookmarkField.deleted_flag.toString(),
							BookmarkField.unsent_flag.toString(),
							BookmarkField.gps_info.toString() }, null, null,
					null, null, BookmarkField.book_id.toString() + " asc");

			if (c.moveToFirst()) {
				int ci_book_id = c.getColumnIndex(BookmarkField.book_id
						.toString());
				int ci_manifest_id = c.getColumnIndex(BookmarkField.manifest_id
						.toString());
				int ci_page_number = c.getColumnIndex(BookmarkField.page_number
						.toString());
				int ci_time_stamp = c.getColumnIndex(BookmarkField.time_stamp
						.toString());
				int ci_deleted_flag = c
						.getColumnIndex(BookmarkField.deleted_flag.toString());
				int ci_unsent_flag = c
						.getColumnIndex(BookmarkField.unsent_flag.toString());
				int ci_gps_info = c.getColumnIndex(BookmarkField.gps_info
						.toString());

				do {
					Log.v("BookDatabaseHelper::showDatabase",
							"show id:" + c.getString(ci_book_id) + " mi:"
									+ c.getString(ci_manifest_id) + " ts:"
									+ c.getLong(ci_time_stamp) + " page:"
									+ c.getInt(ci_page_number) + " df:"
									+ c.getInt(ci_deleted_flag) + " uf:"
									+ c.getInt(ci_unsent_flag) + " gi:"
									+ c.getString(ci_gps_info));

				} while (c.moveToNext());
			}
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * 指定してあるしおりを強制的に消す
	 * 
	 * @param book_id
	 * @param manifest_id
	 * @param page_number
	 */
	private void eliminateRowBookmark(String book_id, String manifest_id,
			int page_number) {

		// Delete 
		getDataBase().delete(
				BOOKMARK_TABLE_NAME,
				BookmarkField.book_id + "=? and " + BookmarkField.manifest_id
						+ "=? and " + BookmarkField.page_number + "=?",
				new String[] { book_id, manifest_id, String.valueOf(page_number) });
	}

	/**
	 * 送信済みのしおりの未送信フラグを0に設定する
	 * 削除済みのしおりは行ごと消す
	 * @param bookId
	 * @param manifestId
	 * @param pageNumber
	 */
	public void setSentBookmark(String bookId, String manifestId, int pageNumber) {
		// Called after an upload. A live row keeps existing with unsent_flag 0. A soft-deleted row
		// fails isBookmark and is erased, because its deletion has now been sent. If no row
		// matches at all, the delete simply finds nothing.
		ContentValues values = new ContentValues();
		values.put(BookmarkField.unsent_flag.toString(), 0);
		if (isBookmark(bookId, manifestId, pageNumber)) {
			getDataBase().update(BOOKMARK_TABLE_NAME, values,
					BookmarkField.book_id + "=? and " + BookmarkField.manifest_id
							+ "=? and " + BookmarkField.page_number + "=?",
					new String[] { bookId, manifestId, String.valueOf(pageNumber) });
		} else {
			eliminateRowBookmark(bookId, manifestId, pageNumber);
		}
	}

	/**
	 * 本のバージョンと保存したデータはまだ合っているかどうか
	 * その為に不正のデータを削除する
	 * @param bookId
	 * @param book
	 */
	public void syncBookBookmark(String bookId, Book book) {
		// Checks each stored bookmark against the given Book. page_number is used directly as an
		// index into book.getContents(), and a row whose manifest_id differs from that content's
		// id is erased, whether or not it is deleted. A page_number outside the contents list
		// makes get throw and ends the loop; finally still closes the cursor.
		Cursor cursor = null;
		try {
			cursor = getDataBase().query(BOOKMARK_TABLE_NAME,
					new String[] { BookmarkField.manifest_id.toString(),
							BookmarkField.page_number.toString(),
							BookmarkField.time_stamp.toString(),
							BookmarkField.deleted_flag.toString(),
							BookmarkField.unsent_flag.toString(),
							BookmarkField.shiori_title.toString() },
					BookmarkField.book_id + "=?",
					new String[] { bookId },
					null, null, BookmarkField.page_number.toString() + " asc");

			if (cursor.moveToFirst()) {
				int index_manifest_id = cursor
						.getColumnIndex(BookmarkField.manifest_id.toString());
				int index_page_number = cursor
						.getColumnIndex(BookmarkField.page_number.toString());
				do {

					int index = cursor.getInt(index_page_number);
					String manifestId = cursor.getString(index_manifest_id);
					String eContent = book.getContents().get(index).getId();
					if (!eContent.equals(manifestId)) {
						eliminateRowBookmark(bookId, manifestId, index);
					}

				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * 未送信のハイライトデータのリストを取得する
	 */
	public List<HighlightData> getUnsentHighlights(String bookId) {
		// Includes soft-deleted rows still awaiting upload, so the upload can carry deletions.
		// Returns an empty list when nothing is unsent, but null when any exception occurs, such
		// as a column missing from the projection, so callers must handle both.
		List<HighlightData> highlightDatas = new ArrayList<HighlightData>();
		Cursor cursor = null;
		try {
			cursor = getDataBase().query(HIGHLIGHT_TABLE_NAME, 
					fieldsWithoutBookId, 
					HighlightField.book_id + "=? and " + HighlightField.unsent_flag + "=1", 
					new String[] { bookId },
					null, null, null);

			if (cursor.moveToFirst()) {
				do {
					HighlightData highlightData = generateHighlightDataFromCursor(bookId, cursor);
					highlightDatas.add(highlightData);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return highlightDatas;
	}

	/**
	 * 未送信のpdfハイライトデータのリストを取得する
	 */
	public List<PdfHighlightData> getPdfUnsentHighlights(String bookId) {
		// Same contract as getUnsentHighlights, applied to pdf_highlights: deleted rows awaiting
		// upload are included, and null signals an exception.
		List<PdfHighlightData> highlightDatas = new ArrayList<PdfHighlightData>();
		Cursor cursor = null;
		try {
			cursor = getDataBase().query(PDF_HIGHLIGHT_TABLE_NAME, 
					pdfFieldsWithoutBookId, 
					PdfHighlightField.book_id + "=? and " + PdfHighlightField.unsent_flag + "=1", 
					new String[] { bookId },
					null, null, null);

			if (cursor.moveToFirst()) {
				do {
					PdfHighlightData highlightData = generatePdfHighlightDataFromCursor(bookId, cursor);
					highlightDatas.add(highlightData);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return highlightDatas;
	}

	/**
	 * 指定ブックのハイライトをすべて取得する（ページ番号順）
	 * @param bookId
	 * @return
	 */
	public List<HighlightData> getHighlightsByBookId(String bookId) {
		// Includes soft-deleted rows, ordered by page_number; only the same-page readers filter
		// deletions out. Returns null on any exception, as getUnsentHighlights does.
		List<HighlightData> highlightDatas = new ArrayList<HighlightData>();
		Cursor cursor = null;
		try {
			cursor = getDataBase().query(HIGHLIGHT_TABLE_NAME, 
					fieldsWithoutBookId, 
					HighlightField.book_id + "=? ", 
					new String[] { bookId },
					null, null, HighlightField.page_number.toString() + " asc");

			if (cursor.moveToFirst()) {
				do {
					HighlightData highlightData = generateHighlightDataFromCursor(bookId, cursor);
					highlightDatas.add(highlightData);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return highlightDatas;
	}

	/**
	 * 指定ブックのPdfハイライトをすべて取得する（ページ番号順）
	 * @param bookId
	 * @return
	 */
	public List<PdfHighlightData> getPdfHighlightsByBookId(String bookId) {
		// PDF counterpart of getHighlightsByBookId, with deleted rows included and null on any
		// exception.
		List<PdfHighlightData> highlightDatas = new ArrayList<PdfHighlightData>();
		Cursor cursor = null;
		try {
			cursor = getDataBase().query(PDF_HIGHLIGHT_TABLE_NAME, 
					pdfFieldsWithoutBookId, 
					PdfHighlightField.book_id + "=? ", 
					new String[] { bookId },
					null, null, PdfHighlightField.page_number.toString() + " asc");

			if (cursor.moveToFirst()) {
				do {
					PdfHighlightData highlightData = generatePdfHighlightDataFromCursor(bookId, cursor);
					highlightDatas.add(highlightData);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return highlightDatas;
	}

	/**
	 * サーバーから来たハイライトデータでローカルのハイライトデータベースと同期する
	 * @param jsonArray サーバーから来たハイライトデータ
	 * @param bookId
	 * @param isMemo
	 */
	public void syncLocalHighlightDbWithRemoteDatas(JSONArray jsonArray, String bookId, boolean isMemo) {
		// isMemo splits the table into two independent sets, rows with a memo and rows without, by
		// applying addMemoCheck to both the candidate query and the match query. A memo sync
		// therefore cannot overwrite plain highlights, or the reverse. Candidates are rows that
		// are soft-deleted or already sent, and each one the server list does not mention is
		// deleted after the loop.
		ArrayList<HighlightData> localHighlightDatas = getDeletaleHighlightDatas(bookId, fieldsWithoutBookId, isMemo);
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject json = jsonArray.getJSONObject(i);

				// pageIdx is stored as page_number unchanged here, unlike syncBookmark, which
				// subtracts one.
				int pageNumber = json.getInt("pageIdx");
				long updateDate = json.getLong("updateDate") - 32400000L;
				String manifestId = json.getString("manifestId");

				ContentValues values = new ContentValues();
				values.put(HighlightField.book_id.toString(), bookId);
				// Every json.getX call here is required: a missing key throws JSONException, and
				// the outer catch then skips the whole item. Only memoText is read under its own
				// catch.
				values.put(HighlightField.content_title.toString(), 
						json.getString("contentTitle"));
				values.put(HighlightField.gps_info.toString(), json
						.getString("GPSJSON"));
				values.put(HighlightField.highlight_no.toString(),
						json.getInt("highlightNo"));
				values.put(HighlightField.manifest_id.toString(), manifestId);
				values.put(HighlightField.begin_node_no.toString(),
						json.getInt("startNodeNo"));
				values.put( HighlightField.begin_node_no_offset.toString(),
						json.getInt("startNodeOffset"));
				values.put(HighlightField.end_node_no.toString(),
						json.getInt("endNodeNo"));
				values.put(HighlightField.end_node_no_offset.toString(), 
						json.getInt("endNodeOffset"));
				values.put(HighlightField.page_number.toString(), pageNumber);
				values.put(HighlightField.time_stamp.toString(), updateDate);
				values.put(HighlightField.deleted_flag.toString(), 0);
				values.put(HighlightField.unsent_flag.toString(), 0);

				// memoText is optional. When it is absent, memo is left out of values, so an
				// insert stores null and an update keeps the existing memo.
				try {
					String memo = json.getString("memoText");
					values.put(HighlightField.memo.toString(), memo);
				} catch (JSONException e) {

				}
				/* 同一データを見つける */
				Cursor cursor = null;
				try {
					// The match key is book, manifest, page and highlightNo plus the memo null
					// check, and the same where and args drive the update. With isMemo false this
					// reads "book_id=? and manifest_id=? and page_number=? and highlight_no=? and
					// memo is null ".
					String where = addMemoCheck(isMemo, HighlightField.book_id + "=? and "
							+ HighlightField.manifest_id + "=? and "
							+ HighlightField.page_number + "=? and "
							+ HighlightField.highlight_no + "=?");
					String[] args = new String[]{bookId, manifestId, String.valueOf(pageNumber), "" + json.getInt("highlightNo")};
							cursor = getDataBase().query(HIGHLIGHT_TABLE_NAME,
									fieldsWithoutBookId, 
									where,
									args, null, null, HighlightField.highlight_no.toString() + " asc");

					// Only a strictly older local row is overwritten; an insert happens when no
					// row with this key and memo state exists. A database error here is only
					// logged, and the item still counts as seen below.
					if (cursor.moveToFirst()) {
						long timeStamp = cursor.getLong(cursor.getColumnIndex(HighlightField.time_stamp.toString()));
						if (timeStamp < updateDate) {
							getDataBase().update(HIGHLIGHT_TABLE_NAME, values, where, args);
						}
					} else {
						getDataBase().insert(HIGHLIGHT_TABLE_NAME, null, values);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}

				// Drops the first candidate with the same manifest, page and highlightNo so the
				// cleanup keeps it. A JSON error in one item skips only that item, whereas
				// syncBookmark returns null.
				for (int j = 0; j < localHighlightDatas.size(); j++) {
					HighlightData highlightData = localHighlightDatas.get(j);
					if (highlightData.manifestId.equals(manifestId)
							&& highlightData.pageNumber == pageNumber
							&& highlightData.highlightNo == json.getInt("highlightNo")) {
						localHighlightDatas.remove(j);
						break;
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Leftovers are erased with deleteHighlight, whose key ignores memo, so a leftover also
		// removes any row in the other memo set that has the same four-part key.
		deleteRemoteUnexsitDatasInLocalDB(bookId, localHighlightDatas);
	}
	
	/**
	 * サーバーから来たPdfハイライトデータでローカルのPdfハイライトデータベースと同期する
	 * @param jsonArray サーバーから来たPdfハイライトデータ
	 * @param bookId
	 * @param isMemo
	 */
	public void syncLocalPdfHighlightDbWithRemoteDatas(JSONArray jsonArray, String bookId, boolean isMemo) {
		// Mirrors the text highlight sync, but keys rows by book, page and highlightNo only,
		// because PDF rows have no manifest_id. The rectangle corners and naviId come from the
		// server item, and a missing one skips that item.
		ArrayList<PdfHighlightData> localPdfHighlightDatas = getDeletalePdfHighlightDatas(bookId, pdfFieldsWithoutBookId, isMemo);
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject json = jsonArray.getJSONObject(i);
				int pageNumber = json.getInt("pageIdx");
				// Same 32400000 shift of updateDate as the other syncs; manifestId is not read
				// from PDF items.
				long updateDate = json.getLong("updateDate") - 32400000L;
				ContentValues values = new ContentValues();
				values.put(PdfHighlightField.book_id.toString(), bookId);
				values.put(PdfHighlightField.content_title.toString(), 
						json.getString("contentTitle"));
				values.put(PdfHighlightField.gps_info.toString(), 
						json.getString("GPSJSON"));
				values.put(PdfHighlightField.highlight_no.toString(),
						json.getInt("highlightNo"));
				values.put(PdfHighlightField.start_point_x.toString(), json.getDouble("startPointX"));
				values.put(PdfHighlightField.start_point_y.toString(), 
						json.getDouble("startPointY"));
				values.put(PdfHighlightField.end_point_x.toString(),
						json.getDouble("endPointX"));
				values.put(PdfHighlightField.end_point_y.toString(),
						json.getDouble("endPointY"));
				values.put(PdfHighlightField.page_number.toString(), pageNumber);
				values.put(PdfHighlightField.navi_id.toString(), json.getInt("naviId"));
				values.put(PdfHighlightField.time_stamp.toString(), updateDate);
				values.put(PdfHighlightField.deleted_flag.toString(), 0);
				values.put(PdfHighlightField.unsent_flag.toString(), 0);

				try {
					String memo = json.getString("memoText");
					values.put(PdfHighlightField.memo.toString(), memo);
				} catch (JSONException e) {

				}
				/* 同一データを見つける */
				Cursor cursor = null;
				try {
					String where = addMemoCheck(isMemo, PdfHighlightField.book_id + "=? and "
							+ PdfHighlightField.page_number + "=? and "
							+ PdfHighlightField.highlight_no + "=?");
					String[] args = new String[]{bookId, String.valueOf(pageNumber), "" + json.getInt("highlightNo")};
							cursor = getDataBase().query(PDF_HIGHLIGHT_TABLE_NAME,
									pdfFieldsWithoutBookId, 
									where,
									args, null, null, PdfHighlightField.highlight_no.toString() + " asc");

					if (cursor.moveToFirst()) {
						long timeStamp = cursor.getLong(cursor.getColumnIndex(PdfHighlightField.time_stamp.toString()));
						if (timeStamp < updateDate) {
							getDataBase().update(PDF_HIGHLIGHT_TABLE_NAME, values, where, args);
						}
					} else {
						getDataBase().insert(PDF_HIGHLIGHT_TABLE_NAME, null, values);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}

				for (int j = 0; j < localPdfHighlightDatas.size(); j++) {
					PdfHighlightData highlightData = localPdfHighlightDatas.get(j);
					// Matching ignores manifest here too: the candidate removed is the first with
					// the same page and highlightNo, in highlight_no order.
					if (highlightData.pageNumber == pageNumber
							&& highlightData.highlightNo == json.getInt("highlightNo")) {
						localPdfHighlightDatas.remove(j);
						break;
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		deleteRemoteUnexsitPdfDatasInLocalDB(bookId, localPdfHighlightDatas);
	}

	/**
	 * サーバーのハイライトデータベースに無いローカルハイライトデータを削除します。
	 * 
	 * @param bookId 削除したいハイライトデータの対応ブックId 
	 * @param localPdfHighlightDatas ローカルハイライトデータベースの削除したいハイライトデータ
	 */
	private void deleteRemoteUnexsitPdfDatasInLocalDB(String bookId, ArrayList<PdfHighlightData> localPdfHighlightDatas) {
		// Deletes each leftover one key at a time; an empty list does nothing.
		for (int i = 0; i < localPdfHighlightDatas.size(); i++) {
			PdfHighlightData pdfHighlightData = localPdfHighlightDatas.get(i);
			deletePdfHighlight(bookId, pdfHighlightData);
		}
	}

	/**
	 * Pdfハイライトを削除します
	 * @param bookId 削除したいハイライトデータの対応ブックId 
	 * @param pdfHighlightData
	 */
	private void deletePdfHighlight(String bookId, PdfHighlightData pdfHighlightData) {
		// Physical delete by book, page and highlightNo regardless of memo or flags, with a
		// warning log line per call.
		getDataBase().delete(PDF_HIGHLIGHT_TABLE_NAME,
				PdfHighlightField.book_id + "=? and "
						+ PdfHighlightField.page_number + "=? and "
						+ PdfHighlightField.highlight_no + "=?",
						new String[] { bookId, String.valueOf(pdfHighlightData.pageNumber), String.valueOf(pdfHighlightData.highlightNo) });
		Log.w("deletePdfHighlight", "bookId/ " + bookId +
				" pageNumber/" + pdfHighlightData.pageNumber +
				" highlightNo/" + pdfHighlightData.highlightNo);
	}

	/**
	 * Appends a memo clause to a where string: isMemo true keeps rows with a memo, false keeps
	 * rows whose memo is null. For example, "book_id=?" with false becomes "book_id=? and memo is
	 * null ". An empty memo string counts as having a memo.
	 */
	public String addMemoCheck(boolean isMemo, String where) {
		where += isMemo ? " and memo is not null " : " and memo is null ";
		return where;
	}

	/**
	 * サーバーのハイライトデータベースに無いローカルハイライトデータを削除します。
	 * 
	 * @param bookId 削除したいブックハイライトデータの対応ブックId 
	 * @param localHighlightDatas ローカルハイライトデータベースの削除したいハイライトデータ
	 */
	private void deleteRemoteUnexsitDatasInLocalDB(String bookId, ArrayList<HighlightData> localHighlightDatas) {
		// Erases each leftover text highlight through deleteHighlight; an empty list does nothing.
		for (int i = 0; i < localHighlightDatas.size(); i++) {
			HighlightData highlightData = localHighlightDatas.get(i);
			deleteHighlight(bookId, highlightData);
		}
	}

	/**
	 * ハイライトを削除します
	 * @param bookId 削除したいハイライトデータの対応ブックId 
	 * @param highlightData
	 */
	private void deleteHighlight(String bookId, HighlightData highlightData) {
		// Physical delete by the four-part key with no memo or flag condition, so it removes every
		// row that shares the key.
		getDataBase().delete(HIGHLIGHT_TABLE_NAME,
				HighlightField.book_id + "=? and "
						+ HighlightField.manifest_id + "=? and "
						+ HighlightField.page_number + "=? and "
						+ HighlightField.highlight_no + "=?",
						new String[] { bookId, highlightData.manifestId, String.valueOf(highlightData.pageNumber), String.valueOf(highlightData.highlightNo) });
		Log.w("deleteHighlight", "bookId/ " + bookId +
				" manifestId/" + highlightData.manifestId + 
				" pageNumber/" + highlightData.pageNumber +
				" highlightNo/" + highlightData.highlightNo);
	}

	/**
	 * 削除済みまたは送信済みのハイライト（削除候補）を取得します。
	 * @param bookId
	 * @return
	 */
	private ArrayList<HighlightData> getDeletaleHighlightDatas(String bookId, String[] fields, boolean isMemo) {
		ArrayList<HighlightData> localHighlightDatas = new ArrayList<HighlightData>();
		// Removal candidates for the sync: rows that are soft-deleted or already sent, limited to
		// the memo set chosen by isMemo and ordered by highlight_no. The fields projection must
		// cover every column that generateHighlightDataFromCursor reads.
		String where = addMemoCheck(isMemo, HighlightField.book_id + "=? and (deleted_flag=1 or unsent_flag=0)");
		Cursor cursor = null;
		try {
			cursor = getDataBase().query(HIGHLIGHT_TABLE_NAME,
					fields, where, new String[] { bookId }, null, null,
					HighlightField.highlight_no.toString() + " asc");
			if (cursor.moveToFirst()) {
				do {
					HighlightData highlightData = generateHighlightDataFromCursor(bookId, cursor);
					localHighlightDatas.add(highlightData);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return localHighlightDatas;
	}

	/**
	 * 削除済みまたは送信済みのPdfハイライト（削除候補）を取得します。
	 * @param bookId
	 * @return
	 */
	private ArrayList<PdfHighlightData> getDeletalePdfHighlightDatas(String bookId, String[] fields, boolean isMemo) {
		ArrayList<PdfHighlightData> localPdfHighlightDatas = new ArrayList<PdfHighlightData>();
		// PDF counterpart of the candidate query, with the same deleted-or-sent filter and memo
		// split.
		String where = addMemoCheck(isMemo, PdfHighlightField.book_id + "=? and (deleted_flag=1 or unsent_flag=0)");
		Cursor cursor = null;
		try {
			cursor = getDataBase().query(PDF_HIGHLIGHT_TABLE_NAME,
					fields, where, new String[] { bookId }, null, null,
					PdfHighlightField.highlight_no.toString() + " asc");
			if (cursor.moveToFirst()) {
				do {
					PdfHighlightData pdfHighlightData = generatePdfHighlightDataFromCursor(bookId, cursor);
					localPdfHighlightDatas.add(pdfHighlightData);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return localPdfHighlightDatas;
	}

	private PdfHighlightData generatePdfHighlightDataFromCursor(String bookId,
			Cursor cursor) {
		// Maps the current cursor row to a PdfHighlightData. getColumnIndexOrThrow makes a
		// projection lacking any of these columns throw IllegalArgumentException rather than read
		// the wrong column. Flags become booleans by comparing with 1.
		PdfHighlightData pdfHighlightData = new PdfHighlightData(bookId, 
				cursor.getString(cursor.getColumnIndexOrThrow(PdfHighlightField.content_title.toString())),
				cursor.getString(cursor.getColumnIndexOrThrow(PdfHighlightField.gps_info.toString())),
				cursor.getInt(cursor.getColumnIndexOrThrow(PdfHighlightField.highlight_no.toString())),
				cursor.getFloat(cursor.getColumnIndexOrThrow(PdfHighlightField.start_point_x.toString())),
				cursor.getFloat(cursor.getColumnIndexOrThrow(PdfHighlightField.start_point_y.toString())),
				cursor.getFloat(cursor.getColumnIndexOrThrow(PdfHighlightField.end_point_x.toString())),
				cursor.getFloat(cursor.getColumnIndexOrThrow(PdfHighlightField.end_point_y.toString())),
				cursor.getInt(cursor.getColumnIndexOrThrow(PdfHighlightField.page_number.toString())),
				cursor.getLong(cursor.getColumnIndexOrThrow(PdfHighlightField.time_stamp.toString())),
				cursor.getInt(cursor.getColumnIndexOrThrow(PdfHighlightField.deleted_flag.toString())) == 1,
				cursor.getInt(cursor.getColumnIndexOrThrow(PdfHighlightField.unsent_flag.toString())) == 1,
				cursor.getString(cursor.getColumnIndexOrThrow(PdfHighlightField.memo.toString())));
		return pdfHighlightData;
	}

	private HighlightData generateHighlightDataFromCursor(String bookId,
			Cursor cursor) {
		// Text highlight counterpart of generatePdfHighlightDataFromCursor, with the same column
		// checks and the same flag mapping.
		HighlightData highlightData = new HighlightData(bookId,
				cursor.getString(cursor.getColumnIndexOrThrow(HighlightField.content_title.toString())),
				cursor.getString(cursor.getColumnIndexOrThrow(HighlightField.gps_info.toString())),
				cursor.getInt(cursor.getColumnIndexOrThrow(HighlightField.highlight_no.toString())), 
				cursor.getString(cursor.getColumnIndexOrThrow(HighlightField.manifest_id.toString())), 
				cursor.getInt(cursor.getColumnIndexOrThrow(HighlightField.begin_node_no.toString())),
				cursor.getInt(cursor.getColumnIndexOrThrow(HighlightField.begin_node_no_offset.toString())),
				cursor.getInt(cursor.getColumnIndexOrThrow(HighlightField.end_node_no.toString())), 
				cursor.getInt(cursor.getColumnIndexOrThrow(HighlightField.end_node_no_offset.toString())), 
				cursor.getInt(cursor.getColumnIndexOrThrow(HighlightField.page_number.toString())),
				cursor.getLong(cursor.getColumnIndexOrThrow(HighlightField.time_stamp.toString())),
				cursor.getInt(cursor.getColumnIndexOrThrow(HighlightField.deleted_flag.toString())) == 1, 
				cursor.getInt(cursor.getColumnIndexOrThrow(HighlightField.unsent_flag.toString())) == 1, 
				cursor.getString(cursor.getColumnIndexOrThrow(HighlightField.memo.toString())));
		return highlightData;
	}

	/**
	 * 
	 * @param bookId
	 * @param manifestId
	 * @param pageNumber
	 * 其のページにハイライトデータのリストを取得します。
	 * @return
	 */
	public List<HighlightData> getHighlightInSamePage(String bookId, String manifestId, int pageNumber) {
		// Returns only live highlights (deleted_flag 0) on one page of one manifest.
		// getDuplicateHighlightDatas relies on it, so soft-deleted highlights never count as
		// overlaps.
		List<HighlightData> highlightDatas = new ArrayList<HighlightData>();
		Cursor cursor = null;
		try {
			cursor = getDataBase().query(HIGHLIGHT_TABLE_NAME, 
					fieldsWithoutBookId, 
					HighlightField.book_id + "=? and " + HighlightField.manifest_id + "=? and "
							+ HighlightField.page_number + "=? and " 
							+ HighlightField.deleted_flag + "=0", 
					new String[] { bookId, manifestId, String.valueOf(pageNumber) },
					null, null, null);

			if (cursor.moveToFirst()) {
				do {
					HighlightData highlightData = generateHighlightDataFromCursor(bookId, cursor);
					highlightDatas.add(highlightData);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return highlightDatas;
	}	

	/**
	 * 同じページのハイライトを削除済みも含めてすべて取得します。
	 * @param bookId
	 * @param manifestId
	 * @param pageNumber
	 * @return ハイライトのリスト
	 */
	private List<HighlightData> getAllHighlightInSamePage(String bookId, String manifestId, int pageNumber) {
		// Includes soft-deleted rows, so generateHighlightNo never hands out a number still held
		// by a deleted row awaiting upload or cleanup.
		List<HighlightData> highlightDatas = new ArrayList<HighlightData>();
		Cursor cursor = null;
		try {
			cursor = getDataBase().query(HIGHLIGHT_TABLE_NAME, 
					fieldsWithoutBookId, 
					HighlightField.book_id + "=? and " + HighlightField.manifest_id + "=? and "
							+ HighlightField.page_number + "=?  ", 
					new String[] { bookId, manifestId, String.valueOf(pageNumber) },
					null, null, null);

			if (cursor.moveToFirst()) {
				do {
					HighlightData highlightData = generateHighlightDataFromCursor(bookId, cursor);
					highlightDatas.add(highlightData);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return highlightDatas;
	}	

	/**
	 * 同じページの既存のハイライトNoの最大値の次の番号を生成します。
	 * @param bookId
	 * @param manifestId
	 * @param pageNumber
	 * @return
	 */
	public int generateHighlightNo(String bookId, String manifestId, int pageNumber) {
		// Returns one more than the largest highlight_no on the page, counting deleted rows:
		// numbers 1, 2 and 5 give 6, and an empty page gives 1. Gaps are never refilled.
		List<HighlightData> highlightDatas = getAllHighlightInSamePage(bookId, manifestId, pageNumber);
		int highlightNo = 0;
		for (HighlightData highlightData : highlightDatas) {
			highlightNo = Math.max(highlightNo, highlightData.highlightNo);
		}
		/* next number after the largest existing highlightNo */
		return ++highlightNo;
	}
	
	/**
	 * 同じpdfで同じページのハイライトNoは違うようにするため、
	 * 生成します。
	 * @return int ハイライトNo
	 */
	public int generatePdfHighlightNo(String bookId, int pageNumber) {
		// Same rule per PDF page, where the key has no manifest: existing numbers 3 and 4 give 5.
		List<PdfHighlightData> highlightDatas = getAllPdfHighlightInSamePage(bookId, pageNumber);
		int highlightNo = 0;
		for (PdfHighlightData highlightData : highlightDatas) {
			highlightNo = Math.max(highlightNo, highlightData.highlightNo);
		}
		/* next number after the largest existing highlightNo */
		return ++highlightNo;
	}
	

	/**
	 * Pdfハイライトのリストを取得します。
	 * @param bookId
	 * @param pageNumber その用のページにPdfハイライトデータのリストを返します。
	 * @return Pdfハイライトのリスト
	 */
	private List<PdfHighlightData> getAllPdfHighlightInSamePage(String bookId, int pageNumber) {
		// All PDF highlights on the page, deleted or not, used for numbering.
		List<PdfHighlightData> pdfHighlightDatas = new ArrayList<PdfHighlightData>();
		Cursor cursor = null;
		try {
			cursor = getDataBase().query(PDF_HIGHLIGHT_TABLE_NAME, 
					pdfFieldsWithoutBookId, 
					PdfHighlightField.book_id + "=? and " 
							+ PdfHighlightField.page_number + "=?  ", 
					new String[] { bookId, String.valueOf(pageNumber) },
					null, null, null);

			if (cursor.moveToFirst()) {
				do {
					PdfHighlightData pdfHighlightData = generatePdfHighlightDataFromCursor(bookId, cursor);
					pdfHighlightDatas.add(pdfHighlightData);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return pdfHighlightDatas;
	}

	public PdfHighlightData savePdfHighlight(PdfHighlightData pdfHighlightData) {
		// Always inserts a new row and writes whatever key the data carries;
		// generatePdfHighlightNo is what yields a number not yet used on the page. Flags and
		// time_stamp are stored exactly as the caller set them.
		ContentValues values = new ContentValues();
		values.put(PdfHighlightField.book_id.toString(), pdfHighlightData.bookId);
		String contentTitle = pdfHighlightData.contentTitle;
		// One leading "-" is stripped before storing, so "-[...]" becomes "[...]". The title must
		// be non-empty, because subSequence(0, 1) throws on an empty string.
		if ("-".equals(contentTitle.subSequence(0, 1))) {
			contentTitle = (String) contentTitle.subSequence(1, contentTitle.length());
		}
		values.put(PdfHighlightField.content_title.toString(), contentTitle);
		values.put(PdfHighlightField.gps_info.toString(), pdfHighlightData.gpsInfo);
		values.put(PdfHighlightField.highlight_no.toString(),
				pdfHighlightData.highlightNo);
		values.put(PdfHighlightField.navi_id.toString(),
				pdfHighlightData.naviId);
		values.put(PdfHighlightField.start_point_x.toString(),
				pdfHighlightData.startPointX);
		values.put(PdfHighlightField.end_point_x.toString(),
				pdfHighlightData.endPointX);
		values.put(PdfHighlightField.start_point_y.toString(),
				pdfHighlightData.startPointY);
		values.put(PdfHighlightField.end_point_y.toString(),
				pdfHighlightData.endPointY);
		values.put(PdfHighlightField.page_number.toString(),
				pdfHighlightData.pageNumber);
		values.put(PdfHighlightField.time_stamp.toString(), pdfHighlightData.updateDate);
		values.put(PdfHighlightField.deleted_flag.toString(),
				pdfHighlightData.deletedFlag);
		values.put(PdfHighlightField.unsent_flag.toString(),
				pdfHighlightData.unsentFlag);
		if (!"".equals(PdfHighlightField.memo.toString())) {
			values.put(PdfHighlightField.memo.toString(), pdfHighlightData.memo);
		}
		Log.d("save pdf highlight",
				" highlightNo=" + pdfHighlightData.highlightNo
				+ " pageNumber=" + pdfHighlightData.pageNumber
				+ " deletedFlag=" + pdfHighlightData.deletedFlag
				+ " unsentFlag=" + pdfHighlightData.unsentFlag);
		getDataBase().insert(PDF_HIGHLIGHT_TABLE_NAME, null, values);

		// Returns the argument itself; the stripped title exists only in the stored row, not in
		// the returned object.
		return pdfHighlightData;
	}
	
    /**
     * ハイライトをデータベースに記録します。
     * @param highlightData
     * @return
     */
	public HighlightData saveHighlight(HighlightData highlightData) {
		// Inserts without checking for an existing key, as savePdfHighlight does, and applies the
		// same leading "-" rule to the title.
		ContentValues values = new ContentValues();
		values.put(HighlightField.book_id.toString(), highlightData.bookId);
		String contentTitle = highlightData.contentTitle;
		if ("-".equals(contentTitle.subSequence(0, 1))) {
			contentTitle = (String) contentTitle.subSequence(1, contentTitle.length());
		}
		values.put(HighlightField.content_title.toString(), contentTitle);
		values.put(HighlightField.gps_info.toString(), highlightData.gpsInfo);
		values.put(HighlightField.highlight_no.toString(),
				highlightData.highlightNo);
		values.put(HighlightField.manifest_id.toString(),
				highlightData.manifestId);
		values.put(HighlightField.begin_node_no.toString(),
				highlightData.beginNodeNo);
		values.put(HighlightField.begin_node_no_offset.toString(),
				highlightData.beginNodeNoOffset);
		values.put(HighlightField.end_node_no.toString(),
				highlightData.endNodeNo);
		values.put(HighlightField.end_node_no_offset.toString(),
				highlightData.endNodeNoOffset);
		values.put(HighlightField.page_number.toString(),
				highlightData.pageNumber);
		values.put(HighlightField.time_stamp.toString(), highlightData.updateDate);
		values.put(HighlightField.deleted_flag.toString(),
				highlightData.deletedFlag);
		values.put(HighlightField.unsent_flag.toString(),
				highlightData.unsentFlag);
		if (!"".equals(HighlightField.memo.toString())) {
			values.put(HighlightField.memo.toString(), highlightData.memo);
		}

		// A node number of 0 on either end makes the method return null without inserting, so
		// callers must check the result; the values built above are discarded.
		if (highlightData.beginNodeNo == 0 || highlightData.endNodeNo == 0) {
			Log.w("BookDatabaseHelper", "beginNodeNo == 0 or endNodeNo == 0");
			return null;
		}
		Log.d("save highlight",
				" highlightNo=" + highlightData.highlightNo
				+ " pageNumber=" + highlightData.pageNumber
				+ " deletedFlag=" + highlightData.deletedFlag
				+ " unsentFlag=" + highlightData.unsentFlag);
		getDataBase().insert(HIGHLIGHT_TABLE_NAME, null, values);

		return highlightData;
	}

	/**
	 * サーバへ送信したハイライトの未送信フラグを0にし、
	 * データベースに存在しないものは削除する
	 * @param sendHighlightDatas
	 */
	public void updateSentFlagAndDeleteRemoteUnexsitDatasInLocalDB(
			List<HighlightData> sendHighlightDatas) {
		// Runs after an upload, over the items that were sent. A row that still exists gets
		// unsent_flag 0 even if it is soft-deleted, and stays as a deleted, sent row until a later
		// sync that does not list it deletes it. For a row that is already gone, the delete
		// matches nothing.
		for (HighlightData highlightData : sendHighlightDatas) {
			ContentValues values = new ContentValues();
			values.put(HighlightField.unsent_flag.toString(), 0);
			if (isExsitHighlight(highlightData)) {
				getDataBase()
						.update(HIGHLIGHT_TABLE_NAME,
								values,
								HighlightField.book_id + "=? and "
										+ HighlightField.manifest_id + "=? and "
										+ HighlightField.page_number
										+ "=? and "
										+ HighlightField.highlight_no + "=?",
								new String[] { highlightData.bookId,	highlightData.manifestId,
										String.valueOf(highlightData.pageNumber),
										String.valueOf(highlightData.highlightNo) });
			} else {
				deleteHighlight(highlightData.bookId, highlightData);
			}

		}
	}

	/**
	 * サーバへ送信したPdfハイライトの未送信フラグを0にし、
	 * データベースに存在しないものは削除する
	 * @param sendPdfHighlightDatas
	 */
	public void updatePdfSentFlagAndDeleteRemoteUnexsitDatasInLocalDB(
			List<PdfHighlightData> sendPdfHighlightDatas) {
		// PDF counterpart of the sent-flag update, keyed by book, page and highlightNo without a
		// manifest.
		for (PdfHighlightData pdfHighlightData : sendPdfHighlightDatas) {
			ContentValues values = new ContentValues();
			values.put(PdfHighlightField.unsent_flag.toString(), 0);
			if (isExsitPdfHighlight(pdfHighlightData)) {
				getDataBase()
						.update(PDF_HIGHLIGHT_TABLE_NAME,
								values,
								PdfHighlightField.book_id + "=? and "
										+ PdfHighlightField.page_number
										+ "=? and "
										+ PdfHighlightField.highlight_no + "=?",
								new String[] { pdfHighlightData.bookId,
										String.valueOf(pdfHighlightData.pageNumber),
										String.valueOf(pdfHighlightData.highlightNo) });
			} else {
				deletePdfHighlight(pdfHighlightData.bookId, pdfHighlightData);
			}

		}
	}

	/**
	 * ハイライトがデータベースで存在するかどうか
	 * @param highlightData
	 * @return
	 */
	public boolean isExsitHighlight(HighlightData highlightData) {
		// Checks existence by the four-part key only, so soft-deleted rows count too, unlike
		// isBookmark.
		Cursor cursor = null;
		try {
			cursor = getDataBase()
					.query(HIGHLIGHT_TABLE_NAME,
							new String[] { HighlightField.book_id.toString() },
							HighlightField.book_id + "=? " + "and "
									+ HighlightField.manifest_id + "=? "
									+ "and " + HighlightField.page_number
									+ "=? and " + HighlightField.highlight_no
									+ "=?",
							new String[] { highlightData.bookId,
									highlightData.manifestId,
									String.valueOf(highlightData.pageNumber),
									String.valueOf(highlightData.highlightNo)},
							null, null, null);
			if (cursor.moveToFirst()) {
				return true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
	
	/**
	 * Pdfハイライトがデータベースで存在するかどうか
	 * @param pdfHighlightData
	 * @return
	 */
    public boolean isExsitPdfHighlight(PdfHighlightData pdfHighlightData) {
        // PDF counterpart of isExsitHighlight, keyed without a manifest and counting deleted rows.
        Cursor cursor = null;
        try {
        	cursor = getDataBase().query(PDF_HIGHLIGHT_TABLE_NAME, 
					new String[] { PdfHighlightField.book_id.toString() }, 
					PdfHighlightField.book_id + "=? and "
											+ PdfHighlightField.page_number + "=? and "
											+ PdfHighlightField.highlight_no + "=?",
					new String[] { pdfHighlightData.bookId, 
							String.valueOf(pdfHighlightData.pageNumber),
							String.valueOf(pdfHighlightData.highlightNo) },
					null, null, null);
			if (cursor.moveToFirst()) {
				return true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

    /**
     * ブックの更新でmanifestIdが変わったページのハイライトを削除する
     * @param bookId
     * @param newBook
     */
	public void deleteHighlightWhenManifestIdChanged(String bookId, Book newBook) {
		// Highlight page numbers are treated as one-based here: pageNumber 1 is checked against
		// contents index 0, whereas syncBookBookmark indexes contents with the bookmark
		// page_number directly. A mismatch erases the row for good without an upload, and a page
		// beyond the new book's contents makes get throw.
		List<HighlightData> highlightDatas = getHighlightsByBookId(bookId);
		for (HighlightData highlightData : highlightDatas) {
			int pageNumber = highlightData.pageNumber;
			String manifestId = highlightData.manifestId;
			if (!newBook.getContents().get(pageNumber - 1).getId().equals(manifestId)) {
				Log.w("deleteHighlightWhenManifestIdChanged", " pageNumber" + highlightData.pageNumber);
				deleteHighlight(bookId, highlightData);
			}
		}
	}

    /**
     * Soft delete of one highlight. The new time_stamp lets it win over older server copies in the
     * next sync, and unsent_flag 1 puts it in getUnsentHighlights for upload.
     */
    public void logicDeleteHighlight(String bookId, String manifestId, int pageNumber, int highlightNo) {
    	ContentValues values = new ContentValues();
    	Time time = new Time(TIMEZONE);
    	time.setToNow();
    	values.put(HighlightField.time_stamp.toString(), time.toMillis(false));
    	values.put(HighlightField.deleted_flag.toString(), 1);
    	values.put(HighlightField.unsent_flag.toString(), 1);
    	
    	getDataBase()
    	.update(HIGHLIGHT_TABLE_NAME,
    			values,
    			HighlightField.book_id + "=? and "
    					+ HighlightField.manifest_id + "=? and "
    					+ HighlightField.page_number + "=? and "
						+ HighlightField.highlight_no + "=?",
    					new String[] { bookId, manifestId, String.valueOf(pageNumber), String.valueOf(highlightNo) });
    	Log.w("logicDeleteHighlight", "bookId/ " + bookId +
				" manifestId/" + manifestId + 
				" pageNumber/" + pageNumber +
				" highlightNo/" + highlightNo);
    }
    
    /**
     * PDF soft delete with the same timestamp and flag handling, keyed without a manifest.
     */
    public void logicDeletePdfHighlight(String bookId, int pageNumber, int highlightNo) {
    	ContentValues values = new ContentValues();
    	Time time = new Time(TIMEZONE);
    	time.setToNow();
    	values.put(PdfHighlightField.time_stamp.toString(), time.toMillis(false));
    	values.put(PdfHighlightField.deleted_flag.toString(), 1);
    	values.put(PdfHighlightField.unsent_flag.toString(), 1);
    	
    	getDataBase()
    	.update(PDF_HIGHLIGHT_TABLE_NAME,
    			values,
    			PdfHighlightField.book_id + "=? and "
    					+ PdfHighlightField.page_number + "=? and "
						+ PdfHighlightField.highlight_no + "=?",
    					new String[] { bookId, String.valueOf(pageNumber), String.valueOf(highlightNo) });
    	Log.w("logicDeletePdfHighlight", "bookId/ " + bookId +
				" pageNumber/" + pageNumber +
				" highlightNo/" + highlightNo);
    }

	/**
	 * Collects live highlights on the same page whose node range overlaps the selection, comparing
	 * node numbers first and offsets only where nodes tie. The branches depend on whether the
	 * selection starts in an earlier, the same, or a later node than the stored highlight, and
	 * rejected pairs are logged with a case label. Example in node 5: selection offsets 3 to 8
	 * overlap a stored 6 to 10 (8 > 6 and 3 < 10), while 0 to 4 does not and logs case 2-2.
	 */
	public List<HighlightData> getDuplicateHighlightDatas(HighlightData currentSelected) {
		List<HighlightData> duplicateHighlightDatas = new ArrayList<HighlightData>();
		for (HighlightData eachDataInDb : getHighlightInSamePage(currentSelected.bookId, currentSelected.manifestId, currentSelected.pageNumber)) {
			// The selection starts in an earlier node. It overlaps when it ends past the stored
			// start node, or ends in that node after the stored start offset.
			if (currentSelected.beginNodeNo < eachDataInDb.beginNodeNo) {
				if (currentSelected.endNodeNo > eachDataInDb.beginNodeNo) {
					duplicateHighlightDatas.add(eachDataInDb);
				} else if (currentSelected.endNodeNo == eachDataInDb.beginNodeNo) {
					if (currentSelected.endNodeNoOffset > eachDataInDb.beginNodeNoOffset) {
						duplicateHighlightDatas.add(eachDataInDb);
					} else {
						logDebugForNotBeAddInGetDuplicateHighlightDatas("1", currentSelected, eachDataInDb);
					}
				}
			} else if(currentSelected.beginNodeNo == eachDataInDb.beginNodeNo) {
				// Both start in the same node and the selection ends in an earlier node than the
				// stored one; its end offset is compared with the stored start offset.
				if (currentSelected.endNodeNo < eachDataInDb.endNodeNo) {
					if (currentSelected.endNodeNoOffset > eachDataInDb.beginNodeNoOffset) {
						duplicateHighlightDatas.add(eachDataInDb);
					} else {
						logDebugForNotBeAddInGetDuplicateHighlightDatas("2-1", currentSelected, eachDataInDb);
					}
				} else if (currentSelected.endNodeNo == eachDataInDb.endNodeNo) {
					// Same start and end nodes: a single-node selection needs its offset range to
					// intersect the stored one, while a multi-node selection always overlaps.
					if (currentSelected.beginNodeNo == currentSelected.endNodeNo) {
						if (currentSelected.endNodeNoOffset > eachDataInDb.beginNodeNoOffset 
								&& currentSelected.beginNodeNoOffset < eachDataInDb.endNodeNoOffset) {
							duplicateHighlightDatas.add(eachDataInDb);
						} else {
							logDebugForNotBeAddInGetDuplicateHighlightDatas("2-2", currentSelected, eachDataInDb);
						}
					} else {
						duplicateHighlightDatas.add(eachDataInDb);							
					}
				} else {
					// The selection ends in a later node than the stored one and overlaps when its
					// start offset is before the stored end offset.
					if (currentSelected.beginNodeNoOffset < eachDataInDb.endNodeNoOffset) {
						duplicateHighlightDatas.add(eachDataInDb);
					} else {
						logDebugForNotBeAddInGetDuplicateHighlightDatas("2-3", currentSelected, eachDataInDb);
					}
				}
			} else if (currentSelected.beginNodeNo > eachDataInDb.beginNodeNo) {
				// The selection starts in a later node. Sharing the end node requires the
				// selection to start before the stored end offset, and ending before the stored
				// end node always overlaps.
				if (currentSelected.endNodeNo == eachDataInDb.endNodeNo) {
					if (currentSelected.beginNodeNoOffset < eachDataInDb.endNodeNoOffset) {
						duplicateHighlightDatas.add(eachDataInDb);
					} else {
						logDebugForNotBeAddInGetDuplicateHighlightDatas("3", currentSelected, eachDataInDb);
					}
				} else if(currentSelected.endNodeNo < eachDataInDb.endNodeNo) {
					duplicateHighlightDatas.add(eachDataInDb);						
				} else if (currentSelected.beginNodeNo < eachDataInDb.endNodeNo) {
					// The selection starts inside the highlight and runs past its end.
					duplicateHighlightDatas.add(eachDataInDb);
				} else if (currentSelected.beginNodeNo == eachDataInDb.endNodeNo
						&& currentSelected.beginNodeNoOffset < eachDataInDb.endNodeNoOffset) {
					// Starting exactly in the stored end node overlaps only when the selection
					// begins before the stored end offset; starting after the stored end node adds
					// nothing.
					duplicateHighlightDatas.add(eachDataInDb);
				}
			}
		}
		return duplicateHighlightDatas;
	}

	private void logDebugForNotBeAddInGetDuplicateHighlightDatas(String caseName, HighlightData currentSelected,
			HighlightData eachDataInDb) {
		// Writes the four offsets of a rejected pair to the debug log, with the case label in each
		// tag.
		Log.d("getDuplicateHighlightDatas" + caseName + " eachDataInDb.beginNodeNoOffset->", "" + eachDataInDb.beginNodeNoOffset);
		Log.d("getDuplicateHighlightDatas" + caseName + " eachDataInDb.endNodeNoOffset->", "" + eachDataInDb.endNodeNoOffset);
		Log.d("getDuplicateHighlightDatas" + caseName + " currentSelected.beginNodeNoOffset->", "" + currentSelected.beginNodeNoOffset);
		Log.d("getDuplicateHighlightDatas" + caseName + " currentSelected.endNodeNoOffset->", "" + currentSelected.endNodeNoOffset);
	}

	public void logicDeleteHighlight(HighlightData currentSelected) {
		// Convenience overload that passes the highlight's own key to the four-argument soft
		// delete.
		logicDeleteHighlight(currentSelected.bookId, currentSelected.manifestId, currentSelected.pageNumber, currentSelected.highlightNo);
	}
	
	public void logicDeletePdfHighlight(PdfHighlightData pdfHighlightData) {
		// Convenience overload that passes the PDF highlight's own key to the three-argument soft
		// delete.
		logicDeletePdfHighlight(pdfHighlightData.bookId, pdfHighlightData.pageNumber, pdfHighlightData.highlightNo);
	}

	public void updateMemoText(String bookId, String manifestId, int pageNumber, int highlightNo, String memoText) {
		// Sets the memo of one text highlight, gives it a new time_stamp and flags it unsent.
		// BookmarkField.unsent_flag yields the column name unsent_flag, which this table also has.
		// Setting memoText to null moves the row from the memo set to the plain set used by
		// addMemoCheck.
		ContentValues values = new ContentValues();
		Time time = new Time(TIMEZONE);
		time.setToNow();
		values.put(HighlightField.time_stamp.toString(), time.toMillis(false));
		values.put(HighlightField.memo.toString(), memoText);
		values.put(BookmarkField.unsent_flag.toString(), 1);

		getDataBase()
				.update(HIGHLIGHT_TABLE_NAME,
						values,
						HighlightField.book_id + "=? and "
										+ HighlightField.manifest_id + "=? and "
								+ HighlightField.page_number + "=? and "
								+ HighlightField.highlight_no + "=?  ",
						new String[] { bookId, manifestId, String.valueOf(pageNumber), String.valueOf(highlightNo) });
		Log.d("updateMemoText", "bookId/ " + bookId +
				" manifestId/" + manifestId + 
				" pageNumber/" + pageNumber +
				" highlightNo/" + highlightNo + 
				" memoText/" + memoText);
	}
	
	public void updatePdfMemoText(String bookId, int pageNumber, int highlightNo, String memoText) {
		// PDF counterpart. The HighlightField and BookmarkField constants used here produce
		// book_id, page_number, highlight_no, time_stamp, memo and unsent_flag, all of which are
		// also pdf_highlights columns; the key has no manifest.
		ContentValues values = new ContentValues();
		Time time = new Time(TIMEZONE);
		time.setToNow();
		values.put(HighlightField.time_stamp.toString(), time.toMillis(false));
		values.put(HighlightField.memo.toString(), memoText);
		values.put(BookmarkField.unsent_flag.toString(), 1);
		
		getDataBase()
		.update(PDF_HIGHLIGHT_TABLE_NAME,
				values,
				HighlightField.book_id + "=? and "
						+ HighlightField.page_number + "=? and "
						+ HighlightField.highlight_no + "=?  ",
						new String[] { bookId, String.valueOf(pageNumber), String.valueOf(highlightNo) });
		Log.d("updatePdfMemoText", "bookId/ " + bookId +
				" pageNumber/" + pageNumber +
				" highlightNo/" + highlightNo + 
				" memoText/" + memoText);
	}

	/**
	 * 指定のしおり名でしおりDBへ登録
	 * 
	 * @param book_id
	 * @param manifest_id
	 * @param page_number
	 * @param jsonObject
	 */
	public void addBookmark(String book_id, String manifest_id, int page_number, JSONObject jsonObject) {
		// Same upsert by book_id and manifest_id as the three-argument addBookmark, but it also
		// stores the JSON object's text in gps_info, replacing any earlier value on update.
		Boolean is_exist = false;

		Cursor c = null;
		try {
			c = getDataBase().query(BOOKMARK_TABLE_NAME,
					new String[] { BookmarkField.book_id.toString(),
									BookmarkField.page_number.toString() },
					BookmarkField.book_id + "=? " + "and "
							+ BookmarkField.manifest_id + "=?",
					new String[] { book_id, manifest_id }, null, null, null);
			if (c.moveToFirst()) {
				is_exist = true;
				c.close();
			}

		} finally {
			if (c != null)
				c.close();
		}

		Time time = new Time(TIMEZONE);
		time.setToNow();

		ContentValues values = new ContentValues();
		values.put(BookmarkField.book_id.toString(), book_id);
		values.put(BookmarkField.manifest_id.toString(), manifest_id);
		values.put(BookmarkField.page_number.toString(), page_number);
		values.put(BookmarkField.time_stamp.toString(), time.toMillis(false));
		values.put(BookmarkField.deleted_flag.toString(), 0);
		values.put(BookmarkField.unsent_flag.toString(), 1);
		values.put(BookmarkField.gps_info.toString(), jsonObject.toString());

		if (is_exist) {
			getDataBase().update(
					BOOKMARK_TABLE_NAME,
					values,
					BookmarkField.book_id + "=? and "
							+ BookmarkField.manifest_id + "=?",
					new String[] { book_id, manifest_id });
		} else {
			// insert
			getDataBase().insert(BOOKMARK_TABLE_NAME, null, values);
		}
	}

	/**
	 * 
	 * @param book_id
	 * @param manifest_id
	 * @param page_number
	 * @param location
	 */
	public void addBookmark(String book_id, String manifest_id, int page_number, Location location) {
		// Builds gps_info as an object with a single gpsInfo key holding longitude, latitude,
		// accuracy and altitude. A null location stores the empty object "{}".
		JSONObject coordinates = new JSONObject();
		JSONObject gpsInfo = new JSONObject();
		if (location != null) {
			try {
				coordinates.put("longitude", location.getLongitude());
				coordinates.put("latitude", location.getLatitude());
				coordinates.put("accuracy", location.getAccuracy());
				coordinates.put("altitude", location.getAltitude());
				gpsInfo.put("gpsInfo", coordinates);
			} catch (JSONException e) {
				addBookmark(book_id, manifest_id, page_number, gpsInfo);
				e.printStackTrace();
			}
		}
		addBookmark(book_id, manifest_id, page_number, gpsInfo);
	}

	/**
	 * 同じページの削除されていないPdfハイライトを取得します。
	 * @param bookId
	 * @param pageNumber
	 * @return Pdfハイライトのリスト
	 */
	public List<PdfHighlightData> getPdfHighlightInSamePage(String bookId, int pageNumber) {
		// Live PDF highlights of one page; both PDF hit tests start from this list.
		List<PdfHighlightData> pdfHighlightDatas = new ArrayList<PdfHighlightData>();
		Cursor cursor = null;
		try {
			cursor = getDataBase().query(PDF_HIGHLIGHT_TABLE_NAME, 
					pdfFieldsWithoutBookId, 
					PdfHighlightField.book_id + "=? and "
							+ PdfHighlightField.page_number + "=? and "
							+ PdfHighlightField.deleted_flag + "=0", 
					new String[] { bookId, String.valueOf(pageNumber) },
					null, null, null);

			if (cursor.moveToFirst()) {
				do {
					PdfHighlightData pdfHighlightData = generatePdfHighlightDataFromCursor(bookId, cursor);
					pdfHighlightDatas.add(pdfHighlightData);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return pdfHighlightDatas;
	}

	/**
	 * Strict containment after normalizing the edges with min and max, so a rect whose top is
	 * below its bottom still works, and a point exactly on an edge is outside. Example: left 100,
	 * right 150, top 800, bottom 780 contains (120, 790) but not (100, 790).
	 */
	public boolean isPointInsideRect(float x, float y, RectF rect){
	    if(x>Math.min(rect.left,rect.right)&&x<Math.max(rect.left,rect.right)&&
	       y>Math.min(rect.top, rect.bottom)&&y<Math.max(rect.top, rect.bottom)){
	        return true;
	    }
	    return false;
	}

	/**
	 * タップ位置を含むメモなしのPdfハイライトを取得する
	 * @param x -ポインターのX座標
	 * @param y -ポインターのY座標
	 */
	public List<PdfHighlightData> getDuplicatePdfHighlightDatas(String bookId, int pageNumber, float x, float y) {
		// Parses content_title of each live highlight on the page as a JSON array of rectangles
		// with x, y, w and h. It returns highlights without a memo whose rectangle holds the tap.
		// A highlight is added once per rectangle containing the tap, so it can appear more than
		// once; rectangles missing a key are skipped.
		List<PdfHighlightData> duplicatePdfHighlightDatas = new ArrayList<PdfHighlightData>();
		for (PdfHighlightData eachDataInDb : getPdfHighlightInSamePage(bookId, pageNumber)) {
			ArrayList<JSONObject> jsonOj = parseJsonString(eachDataInDb.contentTitle);
			
			if (jsonOj == null || jsonOj.size() <= 0) {
				continue;
			}
			
			for (JSONObject jsonObject : jsonOj) {
				try {
					float pdfX = (float) jsonObject.getDouble("x");
					float pdfY = (float) jsonObject.getDouble("y");
					
					// Example with viewH 1000 and a rectangle x 100, y 200, w 50, h 20: wChange is
					// 150 and hChange is 220, giving a RectF from (100, 800) to (150, 780), which
					// contains a tap at (120, 790).
					float wChange = (float) jsonObject.getDouble("w") + pdfX;
					float hChange = (float) jsonObject.getDouble("h") + pdfY;
					// Y座標はビューの高さから反転する
					RectF rect = new RectF(pdfX, getViewH()-pdfY, wChange, getViewH()-hChange);
					
					if (eachDataInDb.memo == null && isPointInsideRect(x, y, rect)) {
						duplicatePdfHighlightDatas.add(eachDataInDb);
					}
				} catch (JSONException e) {
					
				}
			}
		} 
		return duplicatePdfHighlightDatas;
	}
	
	/**
	 * Memoがタップ領域内にあるどうか
	 */
	public List<PdfHighlightData> getDuplicatePdfMemos(String bookId, int pageNumber, float x, float y) {
		// Finds live highlights with a memo whose anchor is near the tap. When the stored start
		// point is not (0, 0) it is the anchor; otherwise each rectangle's x and flipped y from
		// content_title serve as anchors.
		List<PdfHighlightData> duplicatePdfHighlightDatas = new ArrayList<PdfHighlightData>();
		float startPointX;
		float startPointY;
		for (PdfHighlightData eachDataInDb: getPdfHighlightInSamePage(bookId, pageNumber)) {
			startPointX = eachDataInDb.startPointX;
			startPointY = eachDataInDb.startPointY;
			if (startPointX != 0f || startPointY != 0f) {
				if (eachDataInDb.memo != null) {
					// The hit box around the anchor spans 40 either side in y, and from 17 left to
					// 40 right in x. For anchor (100, 200) that is x 83 to 140 and y 160 to 240,
					// so a tap at (130, 235) hits.
					if (y >= startPointY - 30 - 10
							&& y <= startPointY + 30 + 10
							&& x >= startPointX - 7	- 10
							&& x <= startPointX + 30 + 10) {
						duplicatePdfHighlightDatas.add(eachDataInDb);
					}
				}
			} else{
				// parseJsonString returns an empty list rather than null on bad JSON, so this loop
				// needs no null check; a row can again be added once per matching rectangle.
				ArrayList<JSONObject> jsonOj = parseJsonString(eachDataInDb.contentTitle);
				
				for (JSONObject jsonObject : jsonOj) {
					try {
						float pdfX = (float) jsonObject.getDouble("x");
						float pdfY = (float) jsonObject.getDouble("y");
					// Y座標はビューの高さから反転する
					if (eachDataInDb.memo != null) {
							if (y >= getViewH() - pdfY - 30 - 10
									&& y <= getViewH() - pdfY + 30 + 10
									&& x >= pdfX - 7 - 10
									&& x <= pdfX + 30 + 10) {
								duplicatePdfHighlightDatas.add(eachDataInDb);
							}
						}
					} catch (JSONException e) {
					
					}
				}
			}
		}
		
		return duplicatePdfHighlightDatas;
	}
	
	/**
	 * Turns a JSON array string into its element objects, printing the element count to standard
	 * output. Malformed text, or any element that is not an object, yields a fresh empty list, and
	 * elements already collected are dropped.
	 */
	public  ArrayList<JSONObject> parseJsonString(String jsonContent) {
		ArrayList<JSONObject> jsonOjArrayList = new ArrayList<JSONObject>();

		try {
			JSONArray json = new JSONArray(jsonContent);

			int length = json.length();
			System.out.println(length);
			for (int i = 0; i < length; i++) {
				JSONObject dimension = json.getJSONObject(i);
				jsonOjArrayList.add(dimension);
			}

			return jsonOjArrayList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new ArrayList<JSONObject>();
	}

	// SqliteOpenHleperクラスのbookMarkデータベースのデーター構造
	public class BookmarkData {
		/**
		 * Inner rather than static, so each instance holds a reference to the helper that created
		 * it; the cursor readers above build it from bookmark rows.
		 */
		public String bookId;
		public String manifestId;
		public int pageNumber;
		public long timeStamp;
		public boolean deletedFlag;
		public boolean unsentFlag;
		/**
		 * Raw gps_info text, such as the JSON built by the Location overload of addBookmark, or
		 * null when none was stored.
		 */
		public String gpsInfo;
		/**
		 * Holds the shiori_title column, with null mapped to the empty string by the readers
		 * above.
		 */
		public String updateUdId;

		public BookmarkData(String book_id, String manifest_id,
				int page_number, long time_stamp, boolean deleted_flag,
				boolean unsent_flag, String gps_info, String updateUdId) {
			bookId = book_id;
			manifestId = manifest_id;
			pageNumber = page_number;
			timeStamp = time_stamp;
			deletedFlag = deleted_flag;
			unsentFlag = unsent_flag;
			gpsInfo = gps_info;
			this.updateUdId = updateUdId;
		}
	}
}
