package jp.co.telvador.viewstockcore.core.epub;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.io.File;

/**
 * Opens one imported dictionary: the SQLite file dbName (e.g. "law.db") in
 * Configuration.getDictDownloadFolder(), with its single table dict_table. The library import fills
 * it from the dictionary CSV; the reader's lookup and the dictionary list query it by entry.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final int DB_VERSION = 1;

	public DBHelper(Context context, String dbName) {
		super(context, databasePath(dbName), null, DB_VERSION);
		// A rollback journal ("<name>-journal"), the only side file that the import and
		// DictionarySetting.remove delete; newer systems would otherwise default to WAL files.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setWriteAheadLoggingEnabled(false);
		}
	}

	// SQLiteOpenHelper takes an absolute name as the file itself, so the file lives beside the
	// other dictionaries, where the import and DictionarySetting.remove delete it.
	private static String databasePath(String dbName) {
		File folder = new File(Configuration.getDictDownloadFolder());
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return new File(folder, dbName).getAbsolutePath();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// entry and fullentry both hold the headword (column 0 of the CSV); entry is what lookups
		// match, fullentry what they sort and group by.
		db.execSQL("CREATE TABLE dict_table ("
				+ "entry TEXT, "
				+ "fullentry TEXT, "
				+ "yomi TEXT, "
				+ "explanation TEXT, "
				+ "jp_EUR TEXT, "
				+ "abbreviation TEXT)");
		db.execSQL("CREATE INDEX dict_table_fullentry ON dict_table (fullentry)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// one version only
	}
}
