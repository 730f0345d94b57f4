package jp.co.telvador.viewstockcore.core.epub;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.google.inject.Inject;

import java.io.File;

import jp.co.telvador.viewstockcore.KaLibApp;
import jp.co.telvador.viewstockcore.R;

/**
 * Where the app's server and folders are, and the library's remembered sort order and view.
 * <p>
 * The server is the default shared preference "kalib_server" (host:port), or else the string
 * resource kalib_server. The static members serve every screen; an instance (injected) keeps the
 * library settings in the default shared preferences.
 */
public class Configuration {

	/** The preference that names the server, "host:port". */
	public static final String PREF_SERVER = "kalib_server";
	private static final String PREF_LIBRARY_QUERY = "library_last_query";
	private static final String PREF_LIBRARY_VIEW = "library_view";

	/** Basic-auth account of the web server (placeholders, as in the rest of the code). */
	public static final String KALIB_BASIC_USER = "YOUR_BASIC_AUTH_USER";
	public static final String KALIB_BASIC_PASSWORD = "YOUR_BASIC_AUTH_PASSWORD";

	/** The ActionBarSherlock theme of the list screens. */
	public static final int SHERLOCK_THEME = R.style.Theme_Sherlock_Light_DarkActionBar;

	/**
	 * Sort orders of the library. The ordinals are the positions in R.array.libraryQueries;
	 * LAST_READ_DESC (the library's "default:" order) is offered when that array has a 7th item.
	 */
	public enum LibrarySelection {
		LAST_ADDED_DESC, LAST_ADDED_ASC, BY_TITLE_DESC, BY_TITLE_ASC, BY_PUBLISHDATE_DESC, BY_PUBLISHDATE_ASC, LAST_READ_DESC
	}

	public enum LibraryView {
		BOOKCASE, LIST
	}

	private final Context context;

	@Inject
	public Configuration(Context context) {
		this.context = context;
	}

	// ---------------------------------------------------------------- server

	/**
	 * @return the server as "host:port"
	 */
	private static String server(Context context) {
		String server = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SERVER, "");
		return server.isEmpty() ? context.getString(R.string.kalib_server) : server;
	}

	/**
	 * @return "http://host[:port]", no trailing "/"
	 */
	public static String KALIB_ROOT_URL_HTTP(Context context) {
		return "http://" + server(context);
	}

	/**
	 * @return the host name alone (for an AuthScope)
	 */
	public static String KALIB_ROOT_URL(Context context) {
		String server = server(context);
		int colon = server.lastIndexOf(':');
		return colon >= 0 ? server.substring(0, colon) : server;
	}

	/**
	 * @return "host[:port]" without scheme; the callers prepend it
	 */
	public static String KALIB_ACCESS_URL(Context context) {
		return server(context);
	}

	/**
	 * @return the download history page, without query
	 */
	public static String KALIB_BOOK_DL_HISTORY_URL_HTTP(Context context) {
		return KALIB_ROOT_URL_HTTP(context) + "/store/history.php";
	}

	// ---------------------------------------------------------------- folders

	/**
	 * @return the folder of the downloaded books (as split pieces), created if needed, no
	 *         trailing "/"
	 */
	public static String getExternalStorageDownloadsFolder() {
		File dir = new File(Environment.getExternalStorageDirectory(), "KaLibDownloads");
		if (!dir.isDirectory()) {
			// LoginActivity takes a failed listing as an empty folder. An empty folder does not stop
			// the library from moving an old Downloads folder onto it.
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * @return the folder of older versions, whose "Downloads" the library moves to
	 *         getExternalStorageDownloadsFolder()
	 */
	public static String getKaLibFolder() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/KaLib";
	}

	/**
	 * @return the folder of the dictionary databases: the app's databases folder, created if
	 *         needed, no trailing "/"
	 */
	public static String getDictDownloadFolder() {
		File dir = new File(KaLibApp.INT_STORAGE, "databases");
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * The whole (joined) copy of a book is written at the book's own path, beside its pieces
	 * (path + "1", ...). The importer then finds the whole file at the path it stores, and a
	 * single dictionary download reads its CSV there. Whoever joins the pieces deletes that
	 * copy when done; the pieces stay.
	 */
	public static String getDecryptFilePath(String fileAbsolutePath) {
		return fileAbsolutePath;
	}

	// ---------------------------------------------------------------- library settings

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * @return the library's last sort order, LAST_ADDED_DESC (the spinner's first item) when
	 *         none was chosen
	 */
	public LibrarySelection getLastLibraryQuery() {
		return LibrarySelection.valueOf(prefs().getString(PREF_LIBRARY_QUERY, LibrarySelection.LAST_ADDED_DESC.name()));
	}

	public void setLastLibraryQuery(LibrarySelection selection) {
		prefs().edit().putString(PREF_LIBRARY_QUERY, selection.name()).commit();
	}

	/**
	 * @return the library's view, the bookcase when none was chosen
	 */
	public LibraryView getLibraryView() {
		return LibraryView.valueOf(prefs().getString(PREF_LIBRARY_VIEW, LibraryView.BOOKCASE.name()));
	}

	public void setLibraryView(LibraryView view) {
		prefs().edit().putString(PREF_LIBRARY_VIEW, view.name()).commit();
	}
}
