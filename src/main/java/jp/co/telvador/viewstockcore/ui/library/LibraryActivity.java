/*
 * Runs the library screen. Books are queried through LibraryService in the order chosen in the
 * spinner and shown as one ViewPager page per shelf label, either as a bookcase grid or as a list,
 * narrowed by the search box. LoadBooksTask fetches the books and then starts LoadLabelMasterTask;
 * both hand their results to ShelfPagerAdapter, which builds fresh row adapters for each page,
 * while loadCover queues cover loads that CoverScrollListener runs once scrolling pauses. Imports
 * arrive as intent extras or as a PDF picked or opened through a content URI: combineFiles joins
 * the split pieces, zip bundles pass through CombineFileTask, an overwrite question and
 * ImportFileTask, and .dict files become SQLite dictionaries. The activity fields extras, title
 * and zipEntryFileNames carry data from one import stage to the next, and selectedBookIds drives
 * the move-to-shelf action.
 */
package jp.co.telvador.viewstockcore.ui.library;

import static jp.co.telvador.viewstockcore.db.LibraryDatabaseHelper.Order.ASC;
import static jp.co.telvador.viewstockcore.db.LibraryDatabaseHelper.Order.DESC;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.inject.Inject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.telvador.viewstockcore.AboutDialogs;
import jp.co.telvador.viewstockcore.KaLibApp;
import jp.co.telvador.viewstockcore.MainActivity;
import jp.co.telvador.viewstockcore.PackageResourceLocalizer;
import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.core.DictionarySetting;
import jp.co.telvador.viewstockcore.core.epub.Configuration;
import jp.co.telvador.viewstockcore.core.epub.Configuration.LibrarySelection;
import jp.co.telvador.viewstockcore.core.epub.Configuration.LibraryView;
import jp.co.telvador.viewstockcore.core.epub.DBHelper;
import jp.co.telvador.viewstockcore.db.LabelMaster;
import jp.co.telvador.viewstockcore.db.LibraryBook;
import jp.co.telvador.viewstockcore.db.LibraryService;
import jp.co.telvador.viewstockcore.ui.SettingActivity;
import jp.co.telvador.viewstockcore.ui.TopPageActivity;
import jp.co.telvador.viewstockcore.ui.reading.EpubReadingActivity;
import jp.co.telvador.viewstockcore.ui.reading.MyMuPDFActivity;
import jp.co.telvador.viewstockcore.utils.FileEncryptor;
import jp.co.telvador.viewstockcore.utils.LowExternalStorageException;
import jp.co.telvador.viewstockcore.utils.NotSafeStorageStateException;
import jp.co.telvador.viewstockcore.utils.StorageUtils;
import jp.quadevex.csvparser.BasicCSVUtility;
import jp.quadevex.csvparser.CSVReader;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.emdev.ui.AbstractActionActivity;
import org.emdev.ui.actions.ActionController;
import org.emdev.ui.actions.ActionEx;
import org.emdev.ui.actions.ActionTarget;
import org.emdev.utils.FileUtils;
import org.emdev.utils.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for the library screen. Its ImportCallback methods near the end are empty, so all
 * import feedback comes from the tasks and dialogs defined here.
 */
@ActionTarget(actions = {

})
public class LibraryActivity extends AbstractActionActivity<LibraryActivity, ActionController<LibraryActivity>> implements ImportCallback{

	// Request code for the EPUB reader. When that reader returns, onActivityResult turns importing
	// off until the next onPause.
	private static final int EPUB_ACTIVITY = 121;
	// Request code with no action: onActivityResult only breaks on it.
	private static final int STORE_ACTIVITY = 120;
	// Values for the "InitState-1.3.0-Library" preference. getState1_3 returns PREFERENCE_INIT
	// when the key is unset, and the notice dialog's OK button stores PREFERENCE_BOOTED.
	public static final int PREFERENCE_INIT = 0;
	public static final int PREFERENCE_BOOTED = 1;

	// Shared long-style formatter for the default locale. The list rows use it for the added and
	// published dates.
	private final static DateFormat DATE_FORMAT = SimpleDateFormat.getDateInstance(DateFormat.LONG);
	// Set by importBook from the launching intent. CombineFileTask reads it again in
	// onPostExecute, so it must still describe the same import when that task finishes.
	private Bundle extras;
	// The "bookTitle" extra of the current import. The duplicate check and the dictionary ID both
	// use it.
	private String title;
	// Entry names of the zip bundle being imported. buildImportQuestionDialogForZipSourceFile
	// fills it before ImportFileTask starts. processZipExtFile then renames nested .zip slots to
	// .pdf and appends .toc names, and its clean-up deletes every name left in the list.
	private List<String> zipEntryFileNames;
	// Shelf editing dialog, created in onCreate with a ShelfManagerHandler. LoadLabelMasterTask
	// refreshes its label list after every load.
	private ShelfManagerDialog shelfManagerDialog;

	// Deferred cover load for one row, queued by loadCover. viewIndex is the adapter position that
	// CoverScrollListener compares with the visible range.
	private class CoverCallback {

		protected LibraryBook book;
		protected int viewIndex;
		protected ImageView view;

		public CoverCallback(final LibraryBook book, final int viewIndex, final ImageView view) {
			this.book = book;
			this.view = view;
			this.viewIndex = viewIndex;
		}

		/**
		 * Decodes the book's cover bytes, shows them and caches the drawable under the MD5 of the
		 * file name, which is the key loadCover looks up. Any Throwable, errors included, empties
		 * the whole cache and leaves the placeholder in place.
		 */
		public void run() {

			try {
				FastBitmapDrawable draw = new FastBitmapDrawable(getCover(book));
				view.setImageDrawable(draw);
				coverCache.put(StringUtils.md5(book.getFileName()), draw); // keep
				// reference
			} catch (Throwable th) {
				coverCache.clear();
			}

		}
	}

	// Imports one file described by a Bundle: fileAbsolutePath, isZip, isPdf, bookId, bookTitle,
	// bookAuthor, bookPublisher and bookPublishDate. Work runs off the UI thread. Any exception is
	// kept in failure so that onPostExecute can pick the message on the UI thread.
	private class ImportFileTask extends AsyncTask<Bundle, Integer, String> {

		private String fileAbsolutePath;
		Exception failure;

		@Override
		protected void onPreExecute() {
			// Logs free internal and external space, divided by 1024*1024. If external storage is
			// not in a usable state, only the stack trace is printed and the import still starts.
			Log.i("onPreExecutegetAvailableInternalMemorySize",StorageUtils.getAvailableInternalMemorySize()/(1024*1024)+"");
			try {
				Log.i("onPreExecutegetAvailableExternalMemorySize",StorageUtils.getAvailableExternalMemorySize()/(1024*1024)+"");
			} catch (NotSafeStorageStateException e) {
				e.printStackTrace();
			}

			super.onPreExecute();
			// importDialog must already exist, so callers go through importBook, which creates it.
			// isImporting lets onResume show the dialog again while this task still runs.
			importDialog.show();
			isImporting = true;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected String doInBackground(Bundle... params) {
			File file = null;
			try {

				Bundle bundle = params[0];
				fileAbsolutePath = bundle.getString("fileAbsolutePath");

				String extension = FileUtils.getExtensionWithDot(new File(fileAbsolutePath));
				try {
					file = combineFiles(fileAbsolutePath);
					// For a bundle, the combined file is what gets extracted. The PDF and EPUB
					// branches instead pass the original fileAbsolutePath to the service, so the
					// combined copy made above is only removed in the finally block.
					if (bundle.getBoolean("isZip")) {
						processZipExtFile(bundle, file.getAbsolutePath());
					} else if (bundle.getBoolean("isPdf")) {
						libraryService.storePdf(fileAbsolutePath, bundle.getString("bookId"), true, bundle.getString("bookTitle"),bundle.getString("bookAuthor"),
								bundle.getString("bookPublisher"),getPublishDate(bundle.getString("bookPublishDate")), false);
					} else {
						// Extensions are compared in lower case, so ".EPUB" is treated like
						// ".epub". A file that is neither EPUB nor .dict stores nothing and raises
						// no error.
						if (".epub".equals(extension.toLowerCase())) {
							libraryService.storeBook(fileAbsolutePath, bundle.getString("bookId"), true, bundle.getString("bookTitle"), bundle.getString("bookAuthor"),
									bundle.getString("bookPublisher"),getPublishDate(bundle.getString("bookPublishDate")), false);
						}
						if (".dict".equals(extension.toLowerCase())) {
							// The dictionary is read from the downloads folder under the imported
							// file's own name, not from the combined copy.
							File downloadTo = new File(Configuration.getExternalStorageDownloadsFolder());
							importDictionary(downloadTo + "/" + new File(fileAbsolutePath).getName(), bundle.getString("bookTitle"));
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					failure = e;
				}
			} finally {
				// Runs on success and on failure. If combineFiles threw before returning, file is
				// still null and there is nothing to delete.
				if (file != null && file.exists()) {
					file.delete();
					Log.i("LibraryActivity on finish get book meta  ","delete " + file);
				}
			}
			return null;
		}
		
		 /**
		  * Parses "yyyy-MM-dd". Null, empty or unparsable input yields null instead of an
		  * exception, so a bad date never stops an import.
		  */
		 public Date getPublishDate(String date){
			 Date publishDate = null;
			 try{
				 SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				 publishDate = formatter.parse(date);
				 
			 }catch(Exception ex){
			 }
			 return publishDate;
		 }

		/**
		 * Order matters here. Every entry name is checked against the target folder before
		 * anything is extracted. Then the bundle is unpacked into the downloads folder,
		 * bookinfo.meta is read, nested zips are unpacked, and each book is stored and split. A
		 * missing bookinfo.meta throws FileNotFoundException, which fails the whole import.
		 */
		public void processZipExtFile(Bundle bundle, String file) throws Exception {
			File downloadTo = new File(Configuration.getExternalStorageDownloadsFolder());
			ZipFile zipFile = new ZipFile(file);
			for (String fileName : zipEntryFileNames) {
				checkInsideFolder(downloadTo, fileName);
			}
			checkEntriesInsideFolder(zipFile, downloadTo);
			try {
				zipFile.extractAll(downloadTo.getAbsolutePath());

				HashMap<String, MetaInfo> map = getMetaInfo(downloadTo);
				
				int index = 0;
				// Iterates over a copy because the loop appends .toc names to the real list.
				// Appended names go at the end, so index still matches the copy's positions for
				// the set call.
				for (String fileName : new ArrayList<String>(zipEntryFileNames)) {
					// Example: an entry "vol1.zip" has its slot renamed to "vol1.pdf"; its
					// contents are checked and unpacked into the same folder; the nested zip is
					// deleted; and "vol1.toc" is appended. Names containing "#null" are left as
					// plain entries. replace changes every ".zip" in the name, not just the last
					// one.
					if(fileName.indexOf(".zip")!=-1 && fileName.indexOf("#null")==-1){
						
						String pdfFileName = fileName.replace(".zip", ".pdf");
						zipEntryFileNames.set(index, pdfFileName);
						
						String subZipAbsolutePath = downloadTo + "/" + fileName;
						//unzip sub zip 
						zipFile = new ZipFile(subZipAbsolutePath);
						checkEntriesInsideFolder(zipFile, downloadTo);
						zipFile.extractAll(downloadTo.getAbsolutePath());
						
						//remove sub zip
						new File(subZipAbsolutePath).delete();
						
						String tocFileName = fileName.replace(".zip", ".toc");
						zipEntryFileNames.add(tocFileName);
					}
					index++;
				}
				
				// Runs only after all nested zips are unpacked, so the list now holds the final
				// .pdf and .toc names to store.
				saveEachBookInfoToDBAndSplitBooks(bundle,downloadTo,map);
				
			} catch (Exception e) {
				// Removes split pieces already written for any listed name, then rethrows so that
				// doInBackground records the failure.
				for (String fileName : zipEntryFileNames) {
					File outputFile = new File(downloadTo, fileName);
					new FileEncryptor(outputFile).deleteAllSplitedFiles();
				}
				throw e;
			} finally {
				// Runs on both paths. It deletes each listed file still in the downloads folder,
				// the combined bundle file and the pieces of the imported file. After a successful
				// save, only the split pieces of each book remain.
				for (String fileName : zipEntryFileNames) {
					File outputFile = new File(downloadTo, fileName);
					if (outputFile.exists()) {
						outputFile.delete();
					}
				}
				if(new File(file).exists()) new File(file).delete();
				new FileEncryptor(bundle.getString("fileAbsolutePath")).deleteAllSplitedFiles();
			}
		}

		/**
		 * A null header list means there is nothing to check.
		 */
		private void checkEntriesInsideFolder(ZipFile zipFile, File folder) throws Exception {
			List<?> headers = zipFile.getFileHeaders();
			if (headers == null) return;
			for (Object header : headers) {
				checkInsideFolder(folder, ((FileHeader) header).getFileName());
			}
		}

		/**
		 * The separator is appended so that a sibling folder whose name starts the same way, such
		 * as "Downloads2" next to "Downloads", does not count as inside. A name like "../x"
		 * resolves outside the folder and throws. The message has no "space" in it, so
		 * onPostExecute shows only the failure toast.
		 */
		private void checkInsideFolder(File folder, String name) throws IOException {
			String basePath = folder.getCanonicalPath() + File.separator;
			if (!new File(folder, name).getCanonicalPath().startsWith(basePath)) {
				throw new IOException("Zip entry outside target folder: " + name);
			}
		}

		/**
		 * bookinfo.meta itself is skipped. Every other entry starts from the bundle's values, and
		 * each of them is replaced only by a non-null field of the meta record whose key equals
		 * the entry name exactly.
		 */
		public void saveEachBookInfoToDBAndSplitBooks(Bundle bundle, File downloadTo,HashMap<String,MetaInfo> map) throws IOException, Exception {
			for (String fileName : zipEntryFileNames) {
				
				if(fileName.equals("bookinfo.meta")) continue;
				
				String readyEpub = downloadTo + "/" + fileName;
				
				String bookId = bundle.getString("bookId");
				String bookTitle = bundle.getString("bookTitle");
				String bookAuthor = bundle.getString("bookAuthor");
				String bookPublisher = bundle.getString("bookPublisher");
				String bookPublishDate = bundle.getString("bookPublishDate");
				
				if(map!=null && map.get(fileName)!=null){
					if(map.get(fileName).bookId!=null) bookId = map.get(fileName).bookId ;
					if(map.get(fileName).bookTitle!=null) bookTitle = map.get(fileName).bookTitle;
					if(map.get(fileName).bookAuthor!=null) bookAuthor = map.get(fileName).bookAuthor;
					if(map.get(fileName).bookPublisher!=null) bookPublisher = map.get(fileName).bookPublisher;
					if(map.get(fileName).bookPublishDate!=null) bookPublishDate = map.get(fileName).bookPublishDate;
				}
				
				String extension = FileUtils.getExtensionWithDot(new File(fileName));
				// Stored with a final argument of true, while the direct import path passes false;
				// what that flag changes is up to LibraryService.
				if(".pdf".equals(extension.toLowerCase())){
					libraryService.storePdf(readyEpub, bookId, true, bookTitle,bookAuthor,
							bookPublisher,getPublishDate(bookPublishDate), true);
				}
				if(".epub".equals(extension.toLowerCase())){
					libraryService.storeBook(readyEpub, bookId, true, bookTitle,bookAuthor,
							bookPublisher,getPublishDate(bookPublishDate), true);
				}
				// Every non-meta entry is split after it is stored, including .toc and .dict
				// files. The finally block of processZipExtFile then deletes the unsplit copies.
				new FileEncryptor(readyEpub).split();
				// The dictionary is imported after the split. importDictionary's own finally block
				// deletes that file's pieces.
				if(".dict".equals(extension.toLowerCase())){
					importDictionary(readyEpub,bookTitle);
				}
			}
		}
		
		
		/**
		 * Expects {"bookinfo":[{"filename":...,"bookId":...,...}]}. A missing optional key leaves
		 * that field null. An element without "filename" ends parsing through the outer catch and
		 * returns what was collected so far. Malformed JSON gives an empty map, and a repeated
		 * filename keeps the last record.
		 */
		HashMap<String, MetaInfo> getMetaInfo(String metaStr) {
			
			HashMap<String,MetaInfo> map = new HashMap<String, LibraryActivity.ImportFileTask.MetaInfo>();
			try {
				JSONObject json = new JSONObject(metaStr);
				JSONArray array = json.getJSONArray("bookinfo");
				for(int i=0;i<array.length();i++){
					
					JSONObject bookinfo = array.getJSONObject(i);
					String fileName = bookinfo.getString("filename");
					
					MetaInfo metaInfo = new MetaInfo();
					
					try{
						metaInfo.bookId = bookinfo.getString("bookId");
					}catch(Exception ex){}
					try{
						metaInfo.bookTitle = bookinfo.getString("bookTitle");
					}catch(Exception ex){}
					try{
						metaInfo.bookAuthor = bookinfo.getString("bookAuthor");
					}catch(Exception ex){}
					try{
						metaInfo.bookPublisher = bookinfo.getString("bookPublisher");
					}catch(Exception ex){}
					try{
						metaInfo.bookPublishDate = bookinfo.getString("bookPublishDate");
					}catch(Exception ex){}
					
					map.put(fileName, metaInfo);
					
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			return map;
		}

		/**
		 * Reads the whole of bookinfo.meta in 1024-byte chunks. toString decodes with the platform
		 * default charset, which is UTF-8 on Android.
		 */
		public HashMap<String, MetaInfo> getMetaInfo(File downloadTo) throws FileNotFoundException, IOException {
			
			// The bytes are decoded once, at the end, so that no character is cut at a buffer's end.
			ByteArrayOutputStream metaStr = new ByteArrayOutputStream();
			byte[] readBuffer = new byte[1024];
			FileInputStream fis = new FileInputStream(downloadTo.getAbsolutePath()+"/bookinfo.meta");
			while(true){
				int len = fis.read(readBuffer);
				if(len==-1) break;
				metaStr.write(readBuffer,0,len);
			}
			fis.close();
			
			
			return getMetaInfo(metaStr.toString());
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (importDialog != null) {
				importDialog.setProgress(values[0]);
			}
		}

		/**
		 * Runs on the UI thread after every import, whether it succeeded or failed.
		 */
		@Override
		protected void onPostExecute(String unused) {

			isImporting = false;
			importDialog.hide();

			
			// A file with the import's name in the Downloads directory next to the app's files
			// directory is deleted after every import, whatever the outcome.
			File oldVersionFile = new File(getFilesDir().getParentFile()+"/Downloads",new File(fileAbsolutePath).getName());
			
			if(oldVersionFile.exists()) {
				Log.i("doDeleteBook" + " oldVersionFile " ," delete  "+oldVersionFile);
				oldVersionFile.delete();
			}
			
			// On failure, the pieces of the source file are removed so that a later attempt starts
			// from the store again.
			if (failure != null) {
				new FileEncryptor(fileAbsolutePath).deleteAllSplitedFiles();
				Log.e(KaLibApp.APP_NAME, "Import failed.", failure);
				Toast.makeText(LibraryActivity.this, R.string.import_fail, Toast.LENGTH_LONG).show();
				// Branch order matters. FileNotFoundException is itself an IOException, so one
				// whose message contains "space" gets the low-space text. Failures of other types
				// get only the toast. showAlertDialog's button closes this screen.
				if (failure instanceof IOException && failure.getMessage() != null && failure.getMessage().contains("space")) {
					showAlertDialog("エラー", "容量が不足しています。別の書籍や"+PackageResourceLocalizer.getAppNameString(getApplicationContext())+"以外のアプリを削除してから再度お試し下さい。");
				} else if (failure instanceof FileNotFoundException) {
					showAlertDialog("エラー", "書籍本体は見つかりませんでした。ストアからこの書籍を再度ダウンロードしてください。");
				} else if (failure instanceof LowExternalStorageException) {
					showAlertDialog("エラー", "容量が不足しています。別の書籍や"+PackageResourceLocalizer.getAppNameString(getApplicationContext())+"以外のアプリを削除してから再度お試し下さい。");
				} else if (failure instanceof NotSafeStorageStateException) {
					showAlertDialog("エラー", "SDカードが接続されていません。");
				}
				
			} else {
				// On success, the books are reloaded with the saved sort order so the new title
				// appears.
				new LoadBooksTask().execute(config.getLastLibraryQuery());
			}
		}
		
		/**
		 * Per-entry values from bookinfo.meta. A null field means the Bundle's value is kept.
		 */
		private class MetaInfo {
			public String bookId;
			public String bookTitle;
			public String bookAuthor;
			public String bookPublisher;
			public String bookPublishDate;
		}
	}

	// First stage for zip bundles. It combines the pieces off the UI thread, then on the UI thread
	// lists the entries and asks about overwrites. ImportFileTask later combines the pieces again,
	// so the returned file is only used to read entry names.
	private class CombineFileTask extends AsyncTask<String, Integer, File> {

		String fileAbsolutePath;
		Exception failure;

		@Override
		protected void onPreExecute() {
			// Hidden again in onPostExecute. The "overwrite all" button shows it again before
			// ImportFileTask starts.
			importDialog.show();
		}

		@Override
		protected File doInBackground(String... params) {
			fileAbsolutePath = params[0];
			try {
				return combineFiles(fileAbsolutePath);
			} catch (Exception e) {
				e.printStackTrace();
				failure = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(File res) {
			importDialog.hide();
			// Same error selection as ImportFileTask but without the toast. Each listed alert
			// finishes the activity when its button is pressed.
			if (failure != null) {
				new FileEncryptor(fileAbsolutePath).deleteAllSplitedFiles();
				if (failure instanceof IOException && failure.getMessage() != null && failure.getMessage().contains("space")) {
					showAlertDialog("エラー", "容量が不足しています。別の書籍や"+PackageResourceLocalizer.getAppNameString(getApplicationContext())+"以外のアプリを削除してから再度お試し下さい。");
				} else if (failure instanceof FileNotFoundException) {
					showAlertDialog("エラー", "書籍本体は見つかりませんでした。ストアからこの書籍を再度ダウンロードしてください。");
				} else if (failure instanceof LowExternalStorageException) {
					showAlertDialog("エラー", "容量が不足しています。別の書籍や"+PackageResourceLocalizer.getAppNameString(getApplicationContext())+"以外のアプリを削除してから再度お試し下さい。");
				} else if (failure instanceof NotSafeStorageStateException) {
					showAlertDialog("エラー", "SDカードが接続されていません。");
				}
			} else {
				try {
					// Reads the activity's extras and title fields as they are now, which
					// importBook set for this import. An IOException while listing entries is only
					// printed, so no import starts.
					buildImportQuestionDialogForZipSourceFile(extras,title,res);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Supplied by injection. Holds the saved sort order and the bookcase or list choice.
	@Inject
	private Configuration config;

	// Supplied by injection. freeResource closes it in onPause and onStop.
	@Inject
	private LibraryService libraryService;

	// Positions map to LibrarySelection by ordinal, both in MenuSelectionListener and in onResume,
	// so the libraryQueries array must follow the enum's order.
	private Spinner spinner;

	// Created in onCreate on the UI thread. CoverScrollListener posts its delayed cover loads to
	// it.
	private Handler handler;

	// Placeholder drawable, decoded once. It is shown until a cover loads, and permanently for
	// books without cover bytes.
	private Drawable backupCover;

	private ViewPager viewPager;
	private ShelfPagerAdapter shelfPagerAdapter;

	// Pending cover loads. loadCover adds to it, the scroll runnable drains it, and every
	// LoadBooksTask clears it.
	private List<CoverCallback> callbacks = new ArrayList<CoverCallback>();

	// Keyed by the MD5 of the book's file name. Cleared on every library load and after any cover
	// decoding failure.
	private Map<String, Drawable> coverCache = new HashMap<String, Drawable>();

	// Visible only while selectedBookIds is non-empty. Tapping it opens the shelf list for moving
	// the selected books.
	private TextView moveToShelf;

	private EditText searchBox;

	// waitDialog covers library loading. importDialog is replaced by initImportProcessDialog on
	// every importBook call.
	private ProgressDialog waitDialog, importDialog;

	// Non-null from when the overwrite dialog is built until either button is pressed. While it is
	// set, buildImportQuestionDialog returns early, so a second request shows the earlier dialog
	// with its earlier extras.
	private AlertDialog importQuestion;

	private boolean isImporting;

	// Set to false when the EPUB reader returns, which happens before onResume, so that the resume
	// does not import. onPause sets it back to true.
	private Boolean importable = true;

	// TIMESTAMP of the last intent imported. It is static, so it survives recreation of the
	// activity, and an intent is imported only once however often the screen resumes.
	private static long _prevTimestamp = 0;

	private InputMethodManager imm;

	// Book IDs marked through the book popup. They drive the row marks, the visibility of
	// moveToShelf and the search box width, and they are cleared on resume and after a move.
	private List<String> selectedBookIds = new ArrayList<String>();

	// A null source is ignored. Otherwise the deletion happens only after the user confirms.
	public void deleteBook(final Object source) {

		if (source == null) {
			return;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setTitle(R.string.book_delete_title);
		dialog.setMessage(R.string.book_delete_msg);
		dialog.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doDeleteBook(source);
			}
		});
		dialog.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		dialog.setCancelable(true);
		dialog.create().show();
	}

	// Order of clean-up: the database record, the book file, the saved "<name>.ser" state, the
	// extracted folder under Books, and the split pieces if piece "1" exists. The list is then
	// reloaded and leftovers in the downloads folder are removed. The reload is asynchronous, so
	// it can run while that removal is still going on.
	public void doDeleteBook(Object source) {

		LibraryBook book = (LibraryBook) source;

		if (book == null) {
			return;
		}
		libraryService.deleteBook(book.getFileName());
		File file = new File(book.getFileName());
		if (file.exists()) {
			new File(book.getFileName()).delete();
			Log.i("doDeleteBook", " delete  " + book.getFileName());
		}

		// The last path segment. A path without '/' gives index -1 + 1 = 0, which is the whole
		// string.
		String fileName = book.getFileName().substring(book.getFileName().lastIndexOf("/")+1);
		File serFile = getFileStreamPath(fileName+".ser");
		if(serFile!=null && serFile.exists()) serFile.delete();

		String epubFileRootPath = getFilesDir().getParentFile()+"/Books/"+fileName+"/" ;
		if(new File(epubFileRootPath).exists()){
			deleteFolder(new File(epubFileRootPath));
		}
		
		if (new File(book.getFileName() + "1").exists()) {
			new FileEncryptor(file).deleteAllSplitedFiles();
		}
		
		new LoadBooksTask().execute(config.getLastLibraryQuery());
		
		String downloadFolder = Configuration.getExternalStorageDownloadsFolder();
		String[] files = new File(downloadFolder).list();
		if(files!=null){
			for(String downloadFileName : files){
				// Removes every leftover whose name has characters before and after ".zip", such
				// as "a.zip3", whichever book it came from. A bare "a.zip" does not match.
				if(downloadFileName.matches(".+\\.zip.+")){
					try{
						new File(Configuration.getExternalStorageDownloadsFolder()+"/"+downloadFileName).delete();
					}catch(Exception ex){}
				}
			}
			for(String downloadFileName : files){
				// The book id is quoted so that it matches literally, and a dot must follow it:
				// "b.1" matches "b.1.pdf1" but not "b.12.pdf1", another book's file.
				if(downloadFileName.matches(Pattern.quote(book.getBookId())+"\\..+")){
					try{
						new File(Configuration.getExternalStorageDownloadsFolder()+"/"+downloadFileName).delete();
					}catch(Exception ex){}
				}
			}
		}
	}
	
	// Depth first, so each folder is emptied before it is deleted. If listFiles returns null, only
	// the deletion of dir itself is attempted.
	private void deleteFolder(File dir){
		File[] files = dir.listFiles();
		if(files!=null){
			for(File file : files){
				if(file.isDirectory()) deleteFolder(file);
				else file.delete();
			}
		}
		dir.delete();
	}

	// The action's "source" parameter must be a LibraryBook, because it is cast without a check.
	public void openBook(final ActionEx action) {
		onBookClicked((LibraryBook) action.getParameter("source"));
	}

	@Override
	protected ActionController<LibraryActivity> createController() {
		return new ActionController<LibraryActivity>(this);
	}

	// Builds the dialog but does not show it; importBook does that. Both buttons reset
	// importQuestion so that the next request builds a new dialog with new extras.
	private void buildImportQuestionDialog(final Bundle extras) {
		if (importQuestion != null) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("確認");
		builder.setMessage("この本はダウンロード済みです。上書き保存しますか？");
		builder.setPositiveButton("上書き", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				importQuestion = null;
				new ImportFileTask().execute(extras);

			}
		});
		builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				importQuestion = null;
			}
		});

		importQuestion = builder.create();
	}

	// The only button finishes the activity, so each error reported this way also leaves the
	// library screen.
	private void showAlertDialog(final String title, final String msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title);
		builder.setMessage(msg);

		AlertDialog importAlert = builder.create();
		importAlert.setButton(AlertDialog.BUTTON_POSITIVE,"はい", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		importAlert.show();
	}

	// Creates a fresh importDialog before any task can use it. Only intents with isNeedStoreBook
	// import anything. Zip bundles go to CombineFileTask. A file already in the library, or a
	// dictionary whose database exists, leads to the overwrite question. Anything else is imported
	// at once.
	private void importBook(Intent intent) {
		if (!importable) {
			return;
		}
		initImportProcessDialog();
		extras = intent.getExtras();
		title = extras.getString("bookTitle");
		if (extras != null) {
			if (extras.getBoolean("isNeedStoreBook")) {
				final String filePath = extras.getString("fileAbsolutePath");
				File file = new File(filePath);
				if (extras.getBoolean("isZip")) {
					new CombineFileTask().execute(filePath);
				} else if (libraryService.hasBook(file.getName()) || hasDictionary(file.getName(),title)) {
					buildImportQuestionDialog(extras);
					importQuestion.show();
				} else {
					new ImportFileTask().execute(extras);
				}
			}
		}
	}

	// Must run on the UI thread after the pieces are combined. It sets zipEntryFileNames for
	// ImportFileTask. Example: for 3 entries of which 2 already exist, the message names 2 and
	// asks whether to overwrite all of them. With no duplicates, the import starts without asking.
	private void buildImportQuestionDialogForZipSourceFile(final Bundle extras,String title, File file) throws IOException {
		
		final String filePath = extras.getString("fileAbsolutePath");
		
		zipEntryFileNames = getZipEntryFileNamesWithoutMeta(file);

		int duplicateFileCount = getDuplicateFileCount(title);

		if(duplicateFileCount>0){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("確認");
			builder.setMessage("新しくインポートする"+duplicateFileCount+"個のデータは既に存在します。\n上書きしますか？");
			builder.setPositiveButton("すべて上書き", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					importDialog.show();
					new ImportFileTask().execute(extras);
				}
			});
			builder.setNegativeButton("すべてキャンセル", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Cancelling removes the imported file's pieces, so that bundle cannot be
					// imported again without a new download.
					new FileEncryptor(filePath).deleteAllSplitedFiles();
				}
			});
			builder.create().show();
		}else{
			new ImportFileTask().execute(extras);
		}

	}

	// Counts the entries that either have a library record with the same file name or for which
	// hasDictionary finds a database or journal, using the same title for each entry.
	public int getDuplicateFileCount(String title) {
		int result = 0;
		for(String fileName : zipEntryFileNames){
			if(libraryService.hasBook(fileName) || hasDictionary(fileName,title)){
				result++;
			}
		}
		return result;
	}

	// Lists every entry name in archive order, bookinfo.meta included.
	// saveEachBookInfoToDBAndSplitBooks skips that one when storing.
	public List<String> getZipEntryFileNamesWithoutMeta(File file) throws FileNotFoundException, IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(file));
		ZipEntry zipEntry = null;
		List<String> fileNames = new ArrayList<String>();
		while ((zipEntry = zis.getNextEntry()) != null) {
			fileNames.add(zipEntry.getName());
		}
		zis.close();
		return fileNames ;
	}

	// The output path comes from Configuration.getDecryptFilePath. A stale output is deleted first
	// so the combine writes a new file. The storage check throws before anything is written when
	// external storage cannot be used.
	public File combineFiles(String fileAbsolutePath) throws NotSafeStorageStateException, LowExternalStorageException, IOException {
		String decryptFilePath = Configuration.getDecryptFilePath(fileAbsolutePath);
		File outputFile = new File(decryptFilePath);
		if (outputFile.exists()) {
			outputFile.delete();
		}

		StorageUtils.checkExternalStorageEnable();
		new FileEncryptor(fileAbsolutePath).combineTo(outputFile);

		return outputFile;
	}

	// The "import" extra makes onCreate open the PDF chooser straight away.
	public static void start(Context context) {
		Intent intent = new Intent(context, LibraryActivity.class);
		intent.putExtra("import", true);
		context.startActivity(intent);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// The chooser result. resultCode is not checked; only a null data Intent skips the import.
		case CHOOSE_FILE_CODE:
			if(data!= null){
			Uri uri = data.getData();
			importPdf(uri);
			}
			break;
		case EPUB_ACTIVITY:
			// Returning from the EPUB reader blocks imports until the next onPause.
			importable = false;
			break;
		case STORE_ACTIVITY:
			break;
		default:
			break;

		}
	}
	
	// A touch that starts outside the focused EditText clears its focus. SearchBoxOnFocus then
	// narrows the box and toggles the keyboard. The event is always passed on.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		if (ev.getAction() == MotionEvent.ACTION_DOWN){
			View v = getCurrentFocus();
			if (v != null && v instanceof EditText) {
				Rect r = new Rect();
				v.getGlobalVisibleRect(r);
				int x = (int) ev.getRawX();
				int y = (int) ev.getRawY();
				if (!r.contains(x, y)) {
					v.clearFocus();
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_library_menu);

		imm  = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		spinner = (Spinner) findViewById(R.id.librarySpinner);
		searchBox = (EditText) findViewById(R.id.searchBox);
		moveToShelf = (TextView) findViewById(R.id.moveToShelf);

		//set up shelf ViewPager
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// The adapter has no labels yet and reports 0 pages until LoadLabelMasterTask delivers
		// them.
		shelfPagerAdapter = new ShelfPagerAdapter(getApplicationContext());
		viewPager.setAdapter(shelfPagerAdapter);
		shelfManagerDialog = new ShelfManagerDialog(this, new ShelfManagerHandler());

		moveToShelf.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showMoveToShelfPopup(v);
			}
		});

		((ImageButton) findViewById(R.id.newSet)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showPopup(v);
			}
		});

		handler = new Handler();
		Bitmap emptyCover = BitmapFactory.decodeResource(getResources(), R.drawable.unknown_cover);
		// Decoded once and shared by every row that is still waiting for its cover.
		backupCover = new FastBitmapDrawable(emptyCover);
		QueryMenuAdapter adapter = new QueryMenuAdapter(this, getResources().getStringArray(R.array.libraryQueries));
		spinner.setAdapter(adapter);

		spinner.setOnItemSelectedListener(new MenuSelectionListener());
		searchBox.setOnFocusChangeListener(new SearchBoxOnFocus());
		searchBox.addTextChangedListener(new SearchBoxOnChange());
		// Done clears focus, which runs SearchBoxOnFocus. Returning true consumes every editor
		// action, Done or not.
		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if(actionId == EditorInfo.IME_ACTION_DONE){
		        	searchBox.clearFocus();
		        }
		        return true;
			}
		});
		waitDialog = new ProgressDialog(this);
		waitDialog.setOwnerActivity(this);
		// Handles an ACTION_VIEW launch. The chooser opens afterwards only for intents made by
		// start.
		importPdf();
		if (getIntent().getBooleanExtra("import", false))
			chooseFile();
	}

	// One menu item per shelf, with the label ID as item ID and the order number as sort order.
	// Picking one links all selected books to that label, reloads the shelves, hides the button
	// and clears the selection.
	private void showMoveToShelfPopup(View view) {
		ContextThemeWrapper ctw= new ContextThemeWrapper( getApplicationContext(), R.style.ToolbarTheme);
		PopupMenu popup = new PopupMenu(ctw, view);
		for(final LabelMaster labelMaster : shelfPagerAdapter.labelMasters){
			popup.getMenu().add(Menu.NONE, labelMaster.getLabelId(), labelMaster.getOrderNumber(), labelMaster.getLabelName());
		}
		popup.show();
		popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				libraryService.updateBookLink(selectedBookIds.toArray(new String[]{}),id);
				new LoadLabelMasterTask().execute();
				moveToShelf.setVisibility(View.GONE);
				selectedBookIds.clear();
				return false;
			}
		}
		);
	}



	// The picked content is first copied into the app's files directory, then into the downloads
	// folder, where it is split and the unsplit copy is deleted. The intent is then filled as a
	// PDF import whose title is the file name, extension included. An IOException is only logged
	// and nothing is imported.
	private void download(Uri uri) {
		Intent intent = getIntent();
		String filePath = getFilePathForN(uri, LibraryActivity.this);
		Log.v("----------------",filePath);
		String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
		File downloadToDir = new File(
				Configuration.getExternalStorageDownloadsFolder());
		if (!downloadToDir.exists()) {
			downloadToDir
				.mkdirs();
		}
		File inFile = new File(filePath);
		File downloadTo =
				new File(downloadToDir,
						fileName);
		try {

			copy(inFile, downloadTo);
			FileEncryptor encryptor = new FileEncryptor(downloadTo);
			encryptor.split();
			downloadTo.delete();
			intent.putExtra("bookTitle", fileName);
			intent.putExtra("fileAbsolutePath",downloadTo.getAbsolutePath());
			intent.putExtra("isPdf", true);
			intent.putExtra("isNeedStoreBook", true);
			// As the store does for a download without an id, the file name is the book's id;
			// author and publisher are unknown, so the PDF's own author is stored, if any.
			intent.putExtra("bookId", fileName);
			intent.putExtra("bookAuthor", (String) null);
			intent.putExtra("bookPublisher", (String) null);
			importBook(intent);

		} catch (IOException e) {
			Log.e("--------------", e.toString());
		}
	}

	// Imports a PDF from a content URI, as returned by the chooser.
	public void importPdf(Uri uri){
		download(uri);
	}
	
	// Imports only when the launching intent is ACTION_VIEW; other launches do nothing here.
	public void importPdf() {
		Intent intent = getIntent();

		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			download(uri);
		}
	}

	// Copies the whole of src through the file channels. FileOutputStream truncates an existing
	// dst first.
	public void copy(File src, File dst) throws IOException {
		FileInputStream inStream = new FileInputStream(src);
		FileOutputStream outStream = new FileOutputStream(dst);
		FileChannel inChannel = inStream.getChannel();
		FileChannel outChannel = outStream.getChannel();
		inChannel.transferTo(0, inChannel.size(), outChannel);
		inStream.close();
		outStream.close();
	}

	// Reads the display name from the provider's cursor and copies the stream into the app's files
	// directory under that name. Any exception is logged, and the path is returned anyway, so the
	// caller may get a partial or missing file.
	private static String getFilePathForN(Uri uri, Context context) {
		Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null);
		int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
		returnCursor.moveToFirst();
		// keep only the last path segment of the provider's display name
		String name = new File(returnCursor.getString(nameIndex)).getName();
		String size = (Long.toString(returnCursor.getLong(sizeIndex)));
		File file = new File(context.getFilesDir(), name);
		try {
			InputStream inputStream = context.getContentResolver().openInputStream(uri);
			FileOutputStream outputStream = new FileOutputStream(file);
			int read = 0;
			// The buffer is what available() reports, capped at 1 MiB: 300000 bytes gives a
			// 300000-byte buffer, and 5 MiB gives 1048576.
			int maxBufferSize = 1 * 1024 * 1024;
			int bytesAvailable = inputStream.available();
			int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			// available() may report 0; an empty buffer would never reach end of stream
			if (bufferSize <= 0) {
				bufferSize = maxBufferSize;
			}

			final byte[] buffers = new byte[bufferSize];
			while ((read = inputStream.read(buffers)) != -1) {
				outputStream.write(buffers, 0, read);
			}
			Log.e("File Size", "Size " + file.length());
			inputStream.close();
			outputStream.close();

			Log.e("File Path", "Path " + file.getPath());
			Log.e("File Size", "Size " + file.length());
		} catch (Exception e) {
			Log.e("Exception", e.getMessage());
		}
		return file.getPath();
	}

	// Asks for openable PDF content. The result arrives in onActivityResult with CHOOSE_FILE_CODE.
	// If no app can handle the request, an empty toast is shown.
	private void chooseFile() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("application/pdf")
		.addCategory(Intent.CATEGORY_OPENABLE);

		try {
			startActivityForResult(Intent.createChooser(intent, "Choose File"),CHOOSE_FILE_CODE);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(LibraryActivity.this,"", Toast.LENGTH_SHORT).show();
		}
	}

	final static private int CHOOSE_FILE_CODE = 0x0;
	final static private String TAG1 = "FileChoose";


	// Uses reflection to reach the menu builder's hidden method so popup items show their icons.
	// Any failure is printed, and the menu appears without icons.
	private void setIconEnable(Menu menu, boolean enable)
	{
		try
		{
			Class<?> clazz = Class.forName("com.android.internal.view.menu.MenuBuilder");
			Method m = clazz.getDeclaredMethod("setOptionalIconsVisible", boolean.class);
			m.setAccessible(true);
			//MenuBuilder实现Menu接口，创建菜单时，传进来的menu其实就是MenuBuilder对象(java的多态特征)
			m.invoke(menu, enable);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	// Open and delete act on the long-pressed book. Select toggles its ID, shows moveToShelf only
	// while something is selected, and rebuilds every page so the marks update. Returning false
	// leaves the click to any later handlers.
	private void showBookPopup(View view, final LibraryBook book) {
		ContextThemeWrapper ctw= new ContextThemeWrapper( getApplicationContext(), R.style.ToolbarTheme);
		PopupMenu popup = new PopupMenu(ctw, view);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.book_menu, popup.getMenu());
		popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.bookmenu_open) {
					onBookClicked(book);
				} else if (item.getItemId() == R.id.bookmenu_delete) {
					deleteBook(book);
				}else if (item.getItemId() == R.id.bookmenu_select) {
					String bookId = book.getBookId();
					if(selectedBookIds.contains(bookId)){
						selectedBookIds.remove(bookId);
					}else{
						selectedBookIds.add(book.getBookId());
					}
					if(selectedBookIds.isEmpty()){
						moveToShelf.setVisibility(View.GONE);
					}else{
						moveToShelf.setVisibility(View.VISIBLE);
					}
					shelfPagerAdapter.notifyDataSetChanged();
				}
				return false;
			}
		});

		popup.show();
	}
	// Kept as a field so the click listener can toggle items on the same menu it was created for.
	private PopupMenu popup;
	public void showPopup(View view) {
		ContextThemeWrapper ctw= new ContextThemeWrapper( getApplicationContext(), R.style.ToolbarTheme);
		popup = new PopupMenu(ctw, view);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.library_menu, popup.getMenu());
		setIconEnable(popup.getMenu(), true);
		// Menu positions 0 and 1 are always shown opposite each other, following the current view
		// mode; the positions refer to library_menu's item order.
		boolean showShelves = (config.getLibraryView() == LibraryView.BOOKCASE);
		popup.getMenu().getItem(0).setVisible(showShelves);
		popup.getMenu().getItem(1).setVisible(!showShelves);
		MenuItem acquiredItem = popup.getMenu().findItem(R.id.acquired);
		// The acquired-books entry is shown only when the localized app name equals the literal
		// compared here.
		if(!"KaLib".equals(PackageResourceLocalizer.getAppNameString(getApplicationContext()))){
			acquiredItem.setVisible(false);
		}else{
			acquiredItem.setVisible(true);
		}
		popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Log.i("Library",item.toString());
				int id = item.getItemId();
				if (id == R.id.list_view || id == R.id.shelves_view) {
					if(id==R.id.shelves_view){
						config.setLibraryView(LibraryView.BOOKCASE);
						popup.getMenu().getItem(0).setVisible(true);
						popup.getMenu().getItem(1).setVisible(false);

					}else{
						config.setLibraryView(LibraryView.LIST);
						popup.getMenu().getItem(0).setVisible(false);
						popup.getMenu().getItem(1).setVisible(true);
					}
					// Switching the view mode reloads the books, which rebuilds every page with
					// the other adapter type.
					new LoadBooksTask().execute(config.getLastLibraryQuery());
				} else if (id == R.id.download) {
					launchStore();
				} else if (id == R.id.acquired) {
					launchAcquired();
				} else if (id == R.id.about) {
					new AboutDialogs(LibraryActivity.this).show();
				} else if (id == R.id.setting) {
					Intent intent = new Intent(LibraryActivity.this, SettingActivity.class);
					startActivity(intent);
				}  else if (id == R.id.sortby) {
					// Opens the sort spinner's own dropdown. A choice there goes through
					// MenuSelectionListener.
					spinner.performClick();
				} else if (id == R.id.shelf_manage) {
					shelfManagerDialog.show();
				}
				return true;
			}
		});

		popup.show();
	}

	// Releases the same resources as onPause. isImporting stays set, so a running import's dialog
	// comes back on resume.
	@Override
	protected void onStop() {
		super.onStop();
		freeResource();
	}

	@Override
	protected void onPause() {
		super.onPause();
		freeResource();
		// Re-enables importing that returning from the EPUB reader had blocked.
		importable = true;
	}

	// Closes the library service and dismisses both dialogs. Each is checked for null because
	// onPause can run before they exist.
	private void freeResource() {
		if (libraryService != null) {
			libraryService.close();
		}

		if (waitDialog != null) {
			waitDialog.dismiss();
		}

		if (importDialog != null) {
			importDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows the import dialog again if an import is still running, because onPause dismissed
		// it.
		if (isImporting && importDialog != null && !importDialog.isShowing()) {
			importDialog.show();
		}

		Intent intent = getIntent();
		long timestamp = intent.getLongExtra("TIMESTAMP", 0);
		// An intent without TIMESTAMP reads as 0 and never imports. With TIMESTAMP 5, the first
		// resume imports and stores 5; a later resume with the same intent skips the import.
		if (timestamp != 0 && _prevTimestamp != timestamp) {
			importBook(getIntent());
			_prevTimestamp = timestamp;
		}

		LibrarySelection sel = config.getLastLibraryQuery();

		// Keeps the spinner in step with the saved sort order without reselecting the same
		// position.
		if (spinner.getSelectedItemPosition() != sel.ordinal()) {
			spinner.setSelection(sel.ordinal());
		}

		new LoadBooksTask().execute(config.getLastLibraryQuery());
		// setText fires SearchBoxOnChange, which resets the filter of every page to empty.
		searchBox.setText("");

		// Sends a screen-view hit with this app's tracking ID and the screen name set just before.
		Tracker t = EasyTracker.getInstance(this);
		t.set("&tid",PackageResourceLocalizer.getGoogleAnalyticsTrackingID(getApplicationContext()));
		t.set("&cd", "本棚");
		t.send(MapBuilder.createAppView()
				.build());
		
		AlertDialog.Builder newFunctionAlertDialogBuider = new AlertDialog.Builder(this);
		newFunctionAlertDialogBuider.setTitle("新機能のおしらせ");
		newFunctionAlertDialogBuider.setMessage("本バージョンよりEPUB書籍にてメモ機能が利用可能になりました！\n※ver1.2.9以前のバージョンでダウンロード済みの書籍がある場合、該当書籍の再ダウンロードが必要です。");
		newFunctionAlertDialogBuider.setIcon(R.drawable.ic_launcher);
		newFunctionAlertDialogBuider.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setState1_3(LibraryActivity.PREFERENCE_BOOTED);
			}
			
			
		});
		
		getState1_3();
		
		// The selection does not survive leaving the screen.
		selectedBookIds.clear();
	}

	// Writes the notice state synchronously with commit.
	private void setState1_3(int state) {
		Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
		prefs.putInt("InitState-1.3.0-Library", state).commit();
	}

	// Returns PREFERENCE_INIT until the notice has been acknowledged.
	private int getState1_3() {
		return PreferenceManager.getDefaultSharedPreferences(this).getInt("InitState-1.3.0-Library", PREFERENCE_INIT);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that onResume reads the new TIMESTAMP and extras.
		setIntent(intent);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back opens the top page and then lets the default handling close this screen. Every
		// other key returns false without reaching the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, TopPageActivity.class);
			startActivity(intent);
			return super.onKeyDown(keyCode, event);
		} else {
			return false;
		}
	}

	// MainActivity picks the target screen from the "toActivity" extra. launchAcquired adds the
	// "acquired" type.
	private void launchStore() {

		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("toActivity", "StoreActivity");
		startActivity(intent);
	}

	private void launchAcquired() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("toActivity", "StoreActivity");
		intent.putExtra("type", "acquired");
		startActivity(intent);
	}

	// Options-menu version of the popup. The view-mode listener is attached only to shelves_view
	// and list_view, so any click other than shelves_view means list view.
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.library_menu, menu);
		MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.shelves_view) {
					config.setLibraryView(LibraryView.BOOKCASE);
				} else {
					config.setLibraryView(LibraryView.LIST);
				}
				new LoadBooksTask().execute(config.getLastLibraryQuery());
				return true;
			}
		};
		menu.findItem(R.id.shelves_view).setOnMenuItemClickListener(listener);
		menu.findItem(R.id.list_view).setOnMenuItemClickListener(listener);
		menu.findItem(R.id.download).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				launchStore();
				return true;
			}
		});
		MenuItem acquiredItem = menu.findItem(R.id.acquired);
		acquiredItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				launchAcquired();
				return true;
			}
		});
		if(!"KaLib".equals(PackageResourceLocalizer.getAppNameString(getApplicationContext()))){
			acquiredItem.setVisible(false);
		}else{
			acquiredItem.setVisible(true);
		}
		menu.findItem(R.id.about).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				new AboutDialogs(LibraryActivity.this).show();
				return true;
			}
		});
		menu.findItem(R.id.setting).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent = new Intent(LibraryActivity.this, SettingActivity.class);
				startActivity(intent);
				return true;
			}
		});

		return true;
	}

	// Shows only the item that switches to the view mode not currently in use.
	@Override
	protected void updateMenuItems(final Menu menu) {
		boolean showShelves = (config.getLibraryView() == LibraryView.BOOKCASE);
		menu.findItem(R.id.shelves_view).setVisible(!showShelves);
		menu.findItem(R.id.list_view).setVisible(showShelves);
	}

	// Callers only queue this when the cover bytes are non-null. BitmapFactory returns null for
	// bytes it cannot decode.
	private Bitmap getCover(LibraryBook book) {
		return BitmapFactory.decodeByteArray(book.getCoverImage(), 0, book.getCoverImage().length);
	}

	// A cached drawable is shown immediately. Otherwise the placeholder is shown, and a load is
	// queued only if the book has cover bytes, so coverless books keep the placeholder.
	private void loadCover(ImageView cover, LibraryBook book, int viewIndex) {

		Drawable drw = coverCache.get(StringUtils.md5(book.getFileName()));

		if (drw != null) {
			cover.setImageDrawable(drw);
			Log.i("draw not null",".");
		} else {
			cover.setImageDrawable(backupCover);
			if(book.getCoverImage()!=null) callbacks.add(new CoverCallback(book, viewIndex, cover));
		}

	}

	private void onBookClicked(LibraryBook book) {

		if(!book.getFileName().contains(Configuration.getExternalStorageDownloadsFolder())){

			String fileName = book.getFileName().substring(book.getFileName().lastIndexOf('/')+1);
			String downloadsFileName = Configuration.getExternalStorageDownloadsFolder()+"/"+fileName;
			libraryService.updateFileName(book.getFileName(), downloadsFileName);
			book.setFileName(downloadsFileName);
		}
		
		File bookFile = new File(book.getFileName());
		
		// Piece "1" of the split book must exist. Without it, the user is asked to download again,
		// and the button closes this screen and opens the acquired list.
		if(!new File(book.getFileName()+"1").exists()){
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("お願い");
			dialog.setMessage("書籍データの管理方法が変更になりました。ストアからもう一度ダウンロードしてください。");

			AlertDialog delAlert = dialog.create();
			delAlert.setButton(AlertDialog.BUTTON_POSITIVE,"はい", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
					launchAcquired();
				}
			});
			delAlert.show();
			return ;
		}


		String extension = FileUtils.getExtensionWithDot(bookFile);

		try{
			// Stores the opening time as the current millisecond clock cast to int, which keeps
			// only its low 32 bits. A disk I/O failure here shows the low-memory dialog and stops.
			libraryService.updateReadingProgress(book.getFileName(), (int)new Date().getTime());
		}catch(SQLiteDiskIOException ex){
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("容量不足");
			dialog.setMessage("本体メモリの容量が不足しています。別の書籍や"+PackageResourceLocalizer.getAppNameString(getApplicationContext())+"以外のアプリを削除してから再度お試し下さい。");

			AlertDialog delAlert = dialog.create();
			delAlert.setButton(AlertDialog.BUTTON_POSITIVE,"はい", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			delAlert.show();
			return ;
		}

		// Books with a .pdf extension open in the PDF viewer with title, ID and the book object.
		// Every other extension opens in the EPUB reader.
		if(".pdf".equals(extension.toLowerCase())){
			Uri uri = Uri.parse(book.getFileName());
			Intent intent = new Intent(this,MyMuPDFActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(uri);
			intent.putExtra("bookTitle", book.getTitle());
			intent.putExtra("bookId", book.getBookId());
			intent.putExtra("libraryBook", book);
			startActivity(intent);
		}else{
			Intent intent = new Intent(this, EpubReadingActivity.class);
			intent.setData(Uri.parse(book.getFileName()));
			setResult(RESULT_OK, intent);
			// Started for a result so that the return sets importable to false in
			// onActivityResult.
			startActivityForResult(intent, EPUB_ACTIVITY);
		}

	}

	// An indeterminate spinner that a touch outside cannot cancel. A new one is made for each
	// import request.
	private void initImportProcessDialog() {
		importDialog = new ProgressDialog(this);
		importDialog.setIndeterminate(true);
		importDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		importDialog.setMessage(getString(R.string.book_importing));
		importDialog.setCanceledOnTouchOutside(false);
	}

	// One page per shelf label. Each page gets its own adapter over the same full result, narrowed
	// to that label and to the current filter string.
	private class ShelfPagerAdapter extends PagerAdapter {

		private List<LabelMaster> labelMasters;
		private QueryResult<LibraryBook> result;
		private String filterString = "";
		private final Context mContext;

		public ShelfPagerAdapter(Context context) {
			mContext = context;
		}

		public void setBookResult(QueryResult<LibraryBook> result) {
			this.result = result;
		}

		public void setLabelMasters(List<LabelMaster> labelMasters) {
			this.labelMasters = labelMasters;
		}

		public void filter(String filterString) {
			this.filterString = filterString;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ViewGroup shelf = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.view_shelf, container, false);
			((TextView) shelf.findViewById(R.id.title)).setText(labelMasters.get(position).getLabelName());

			BookCaseView bookCaseView = (BookCaseView) shelf.findViewById(R.id.bookCaseView);
			ListView libraryList = (ListView) shelf.findViewById(R.id.libraryList);
			KeyedResultWithFilterAdapter adapter;
			// The view mode is read when a page is built. A mode change takes effect through
			// notifyDataSetChanged, because getItemPosition rebuilds every page.
			if (config.getLibraryView() == LibraryView.BOOKCASE) {
				adapter = new BookCaseAdapter(mContext);
				bookCaseView.setAdapter(adapter);
				bookCaseView.setOnScrollListener(new CoverScrollListener());
				bookCaseView.setVisibility(View.VISIBLE);
				libraryList.setVisibility(View.GONE);
			} else {
				adapter = new BookListAdapter(mContext);
				libraryList.setVisibility(View.VISIBLE);
				libraryList.setAdapter(adapter);
				libraryList.setOnScrollListener(new CoverScrollListener());
				bookCaseView.setVisibility(View.GONE);
			}
			adapter.setResult(result);
			adapter.setLabelMaster(labelMasters.get(position));
			// The filter is applied before notifyDataSetChanged, so the page first appears already
			// narrowed by the search text.
			adapter.getFilter().filter(filterString);
			adapter.notifyDataSetChanged();

			// the alphabet index is hidden on shelves
			ListView alphabetList = (ListView) shelf.findViewById(R.id.alphabetList);
			ImageView alphabetDivider = (ImageView) shelf.findViewById(R.id.alphabetDivider);
			alphabetList.setVisibility(View.GONE);
			alphabetDivider.setVisibility(View.GONE);
			libraryList.setFastScrollEnabled(false);

			// The inflated page is added to the container and returned as the key that
			// isViewFromObject compares.
			container.addView(shelf);
			return shelf;
		}

		@Override
		public int getCount() {
			// Before the shelf labels load, the pager has no pages.
			if (labelMasters == null) {
				return 0;
			}
			return labelMasters.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// rebuild every page on notifyDataSetChanged
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	private class BookListAdapter extends KeyedResultWithFilterAdapter {

		private Context context;

		public BookListAdapter(Context context) {
			this.context = context;
		}

		/**
		 * A new row is inflated on every call and convertView is ignored, so each row's listeners
		 * refer to the book it shows.
		 */
		@Override
		public View getView(int position, final LibraryBook book, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View retval = inflater.inflate(R.layout.book_row, parent, false);

			TextView titleView = (TextView) retval.findViewById(R.id.bookTitle);
			TextView authorView = (TextView) retval.findViewById(R.id.bookAuthor);
			TextView dateAddedView = (TextView) retval.findViewById(R.id.addedToLibrary);
			TextView publishedView = (TextView) retval.findViewById(R.id.publishDate);
			TextView progress = (TextView) retval.findViewById(R.id.readingProgress);

			// A null book gets an empty row with no listeners.
			if (book == null) {

				return retval;
			}

			ImageView selectedMark = (ImageView) retval.findViewById(R.id.selected_mark);
			if(selectedBookIds.contains(book.getBookId())){
				selectedMark.setVisibility(View.VISIBLE);
			}else{
				selectedMark.setVisibility(View.GONE);
			}

			ImageView cover = (ImageView) retval.findViewById(R.id.bookCover);

			// The author is shown as first name, a space, then last name.
			authorView.setText(String.format(getString(R.string.book_by), book.getAuthor().getFirstName() + " " + book.getAuthor().getLastName()));
			titleView.setText(book.getTitle());
			// Progress is shown only when it is above 0, for example "35%".
			if(book.getProgress()>0){
				progress.setText(book.getProgress()+"%");
			}else{
				progress.setText("");
			}
			dateAddedView.setText(String.format(getString(R.string.added_to_lib), DATE_FORMAT.format(book.getAddedToLibrary())));
			// A publish date equal to new Date(0) hides the date line.
			if (!book.getDatePubulished().equals(new Date(0))) {
				publishedView.setText(String.format("出版日: %s", DATE_FORMAT.format(book.getDatePubulished())));
			} else {
				publishedView.setVisibility(View.GONE);
			}

			// Passes the row position, which the scroll listener checks against the visible range.
			loadCover(cover, book, position);

			retval.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onBookClicked(book);
				}
			});
			retval.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showBookPopup(v, book);
					return true;
				}
			});
			return retval;
		}
	}

	private class BookCaseAdapter extends KeyedResultWithFilterAdapter {

		private Context context;

		public BookCaseAdapter(Context context) {
			this.context = context;
		}

		@Override
		public View getView(int position, final LibraryBook book, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View retval = inflater.inflate(R.layout.bookcase_row, parent, false);
			// The tag carries the row position on the view.
			retval.setTag(Integer.valueOf(position));

			if (book == null) {
				return retval;
			}

			retval.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onBookClicked(book);
				}
			});
			retval.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showBookPopup(v, book);
					return true;
				}
			});

			ImageView selectedMark = (ImageView) retval.findViewById(R.id.selected_mark);
			if(selectedBookIds.contains(book.getBookId())){
				selectedMark.setVisibility(View.VISIBLE);
			}else{
				selectedMark.setVisibility(View.GONE);
			}

			ImageView cover = (ImageView) retval.findViewById(R.id.bookCover);
			TextView title = (TextView) retval.findViewById(R.id.bookLabel);

			title.setText(book.getTitle());
			title.setBackgroundResource(R.drawable.alphabet_bar_bg_dark); 
			loadCover(cover, book, position);

			return retval;
		}
	}

	// Delays cover loading: each scroll event cancels the pending load and posts a new one, so
	// covers decode only after scrolling has paused for 550 ms.
	private class CoverScrollListener implements OnScrollListener {

		private Runnable lastRunnable;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

			// With no visible rows, nothing is scheduled.
			if (visibleItemCount == 0) {
				return;
			}

			// start
			if (lastRunnable != null) {
				// Cancels the earlier pending load so only the last scroll position counts.
				handler.removeCallbacks(lastRunnable);
			}

			lastRunnable = new Runnable() {

				@Override
				public void run() {
					// Drains the shared queue into a copy. Callbacks outside the visible range are
					// dropped, and loadCover queues them again when those rows are rebuilt.
					List<CoverCallback> callbacksCopy = new ArrayList<CoverCallback>(callbacks);
					callbacks.clear();
					// Example: firstVisibleItem 4 with 6 visible rows gives lastVisibleItem 9, so
					// positions 4 to 9 load.
					int lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
					for (CoverCallback callback : callbacksCopy) {
						if (callback.viewIndex >= firstVisibleItem && callback.viewIndex <= lastVisibleItem) {
							callback.run();
						}
					}
				}
			};

			handler.postDelayed(lastRunnable, 550);
		}
	}

	// Every shelf edit is written through LibraryService and followed by a reload of the labels,
	// which refreshes the pager and the dialog.
	private class ShelfManagerHandler implements ShelfManagerInterface{

		@Override
		public void renameShelf(String oldName, String newName) {
			libraryService.updateLabelMaster(oldName,newName);
			new LoadLabelMasterTask().execute();
		}

		@Override
		public void deleteShelf(int position,boolean deleteBooks) {
			// position indexes the label list currently shown. deleteBooks is passed on to the
			// service unchanged.
			libraryService.deleteLabelMaster(shelfPagerAdapter.labelMasters.get(position).getLabelId(),deleteBooks);
			new LoadLabelMasterTask().execute();
		}

		@Override
		public void addShelf(String labelname) {
			libraryService.insertLabelMaster(labelname);
			new LoadLabelMasterTask().execute();
		}

		@Override
		public void reorder(int start, int end) {
			// The service receives the order numbers of the two labels, not their list positions.
			libraryService.reorderLabelMaster(shelfPagerAdapter.labelMasters.get(start).getOrderNumber(), shelfPagerAdapter.labelMasters.get(end).getOrderNumber());
			new LoadLabelMasterTask().execute();
		}

		@Override
		public void selectItem(int position) {
			// Selecting a shelf in the dialog jumps to its page.
			viewPager.setCurrentItem(position);
		}

	}

	// Loads the books in the chosen order, then starts the label load with the result so a first
	// default shelf can be seeded.
	private class LoadBooksTask extends AsyncTask<LibrarySelection, Integer, QueryResult<LibraryBook>> {

		private LibrarySelection sel;

		@Override
		protected void onPreExecute() {
			// Blocks the screen during the load. Old covers and pending callbacks are dropped
			// because positions change with the new result.
			waitDialog.setTitle(R.string.loading_library);
			waitDialog.setCancelable(false);
			waitDialog.setCanceledOnTouchOutside(false);
			waitDialog.show();
			coverCache.clear();
			callbacks.clear();
		}

		@Override
		protected QueryResult<LibraryBook> doInBackground(LibrarySelection... params) {

			String kickOffFlg = PreferenceManager.getDefaultSharedPreferences(LibraryActivity.this.getApplicationContext()).getString("KickOffFlg", "");
			// When the preference "KickOffFlg" is "1", no query runs and the result is null.
			if (kickOffFlg != null && kickOffFlg.equals("1")) return null;

			// Moves a legacy Downloads folder under Configuration's library folder to the
			// downloads location. Deleting the old parent folder afterwards succeeds only if that
			// folder is empty.
			String src = Configuration.getKaLibFolder()+"/Downloads";
			File srcFolder = new File(src);
			if(srcFolder.exists()){
				if(srcFolder.renameTo(new File(Configuration.getExternalStorageDownloadsFolder()))){
					new File(Configuration.getKaLibFolder()).delete();
				}
			}

			for(int i=0;i<10;i++){ // 1秒ずつ，最大10秒間スリープして，クエリ再試行
				try{
					// Any SQLiteException restarts the switch after the sleep. Unknown selections
					// fall back to last-read, newest first.
					sel = params[0];
					switch (sel) {
					case LAST_ADDED_DESC:
						return libraryService.findAllByLastAdded(DESC);
					case LAST_ADDED_ASC:
						return libraryService.findAllByLastAdded(ASC);
					case BY_TITLE_DESC:
						return libraryService.findAllByTitle(DESC);
					case BY_TITLE_ASC:
						return libraryService.findAllByTitle(ASC);
					case BY_PUBLISHDATE_DESC:
						return libraryService.findAllByPublishDate(DESC);
					case BY_PUBLISHDATE_ASC:
						return libraryService.findAllByPublishDate(ASC);
					default:
						return libraryService.findAllByLastRead(DESC);
					}
				}catch(SQLiteException e){
					try{
						Thread.sleep(1000);
					}catch(Exception ex){
					}
				}
			}
			// After 10 failed attempts, about 10 seconds, the result is null.
			return null;
		}

		@Override
		protected void onPostExecute(QueryResult<LibraryBook> result) {
			// The result is set before the labels load, so pages already built show the new books.
			if(shelfPagerAdapter!=null){
				shelfPagerAdapter.setBookResult(result);
				shelfPagerAdapter.notifyDataSetChanged();
			}
			// Passing the result lets a first run link all existing books to the default shelf.
			new LoadLabelMasterTask(result).execute();
			waitDialog.hide();
		}

	}


	// Loads the shelf labels. Built without a result after shelf edits, so no book links are added
	// in that case.
	private class LoadLabelMasterTask extends AsyncTask<Void, Integer, List<LabelMaster>> {

		public QueryResult<LibraryBook> result;
		public LoadLabelMasterTask(){
		}
		public LoadLabelMasterTask(QueryResult<LibraryBook> result){
			this.result = result;
		}
		@Override
		protected List<LabelMaster> doInBackground(Void... params) {
			List<LabelMaster> labelMasters;
			labelMasters = libraryService.getLabelMasters();
			// With no labels yet, a default shelf named from R.string.my_shelf is created and
			// every book in the result is linked to it. The list is then read again so the new
			// label comes back with its ID.
			if(labelMasters.isEmpty()){
				long masterId = libraryService.insertLabelMaster(getResources().getString(R.string.my_shelf));
				if(result!=null){
					HashSet<String> ids = new HashSet<String>();
					for(int i=0;i < result.getSize();i++){
						ids.add(result.getItemAt(i).getBookId());
					}
					if(!ids.isEmpty()){
						libraryService.updateBookLink(ids.toArray(new String[]{}),masterId);
					}
				}
				labelMasters = libraryService.getLabelMasters();
			}
			return labelMasters;
		}

		@Override
		protected void onPostExecute(List<LabelMaster> labelMasters) {
			// The pager and the shelf dialog receive the same list, so positions in the dialog
			// match page indexes.
			shelfPagerAdapter.setLabelMasters(labelMasters);
			shelfPagerAdapter.notifyDataSetChanged();
			shelfManagerDialog.setLabelMasters(labelMasters);
		}

	}

	private class MenuSelectionListener implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Spinner position equals LibrarySelection ordinal. The choice is saved so onResume
			// and later reloads use it.
			LibrarySelection sel = LibrarySelection.values()[position];
			config.setLastLibraryQuery(sel);
			new LoadBooksTask().execute(sel);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	}

	private class QueryMenuAdapter extends ArrayAdapter<String> {

		String[] strings;

		/**
		 * The closed spinner uses the platform item layout. Only the dropdown rows use query_menu.
		 */
		public QueryMenuAdapter(Context context, String[] res) {
			super(context, android.R.layout.simple_spinner_item, res);
			strings = res;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when given, so only the text changes.
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.query_menu, parent, false);
			}
			TextView text = (TextView) row.findViewById(R.id.menuText);
			text.setText(strings[position]);
			return row;
		}

	}

	class SearchBoxOnFocus implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				// Weight 11 while focused, or 7 when books are selected so that moveToShelf keeps
				// room. On blur the weight goes back to 1.
				int weight = 11;
				if(!selectedBookIds.isEmpty()) weight-=4;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT,weight);
				searchBox.setLayoutParams(params);
				searchBox.setHint("");
				searchBox.setSelection(searchBox.length());
				searchBox.setGravity(Gravity.CENTER_VERTICAL);
				// Both branches call toggleSoftInput, so each focus change flips the keyboard's
				// state instead of forcing it open or closed.
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
			}else{
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT,1);
				searchBox.setLayoutParams(params);
				searchBox.setHint("検索");
				searchBox.setGravity(Gravity.CENTER);
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
			}
		}
	}

	class SearchBoxOnChange implements TextWatcher{

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Every keystroke updates the filter and rebuilds all pages.
			shelfPagerAdapter.filter(s.toString());
			shelfPagerAdapter.notifyDataSetChanged();
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	};


	@Override
	public void importCancelled() {
	}

	@Override
	public void importComplete(int bookCount, List<String> v1ToV2BookIds) {
	}

	@Override
	public void importFailed(String errorMessage) {
	}

	@Override
	public void importStatusUpdate(String statusMessage) {
	}

	// Examples: "book.epub" gives "book", "a.b.c" gives "a.b", ".dict" and "README" are returned
	// unchanged. The last dot anywhere in the string counts, even one in a directory name.
	public String removeFileExtension(String strFilename){
		final String symbol = ".";

		// extension 記法なし
		if (strFilename.lastIndexOf(symbol) == -1) {
			return strFilename;
		}

		// .始まり
		if (strFilename.lastIndexOf(symbol) == 0){
			return strFilename;
		}

		// "."までの文字列を取得
		return strFilename.substring(0, strFilename.lastIndexOf(symbol));
	}

	// Any existing database and journal for this dictionary ID are deleted first, so the import
	// replaces it. CSV columns 0 to 4 map to entry, yomi, explanation, jp_EUR and abbreviation;
	// column 0 is stored as both fullentry and entry. A missing file or a row with fewer columns
	// rolls the rows back and reaches the caller, which reports the import as failed.
	void importDictionary(String dictFile,String title) throws IOException {

		// A non-empty title overrides the file's base name as the dictionary ID.
		String dictID = getDictID(dictFile,title);

		final File dictFileFile = new File(Configuration.getDictDownloadFolder()+"/"+dictID+".db");
		if(dictFileFile.exists()){
			dictFileFile.delete();
		}

		final File dictFileJournalFile = new File(Configuration.getDictDownloadFolder()+"/"+dictID+".db-journal");
		if(dictFileJournalFile.exists()){
			dictFileJournalFile.delete();
		}
		// Records "<ID>.db" as true in DictionarySetting before the rows are written.
		DictionarySetting setting = new DictionarySetting(getApplicationContext());
		setting.set(dictID+".db", true);

		// The database is created anew under the ID, because any earlier file and journal were
		// deleted above.
		DBHelper dbHelper = new DBHelper(getApplicationContext(), dictID+".db");
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		CSVReader csvReader = null;
		try{
			csvReader = new BasicCSVUtility().createCSVReader(new BufferedReader(new FileReader(dictFile)));

			// All rows go into one transaction, so either every row is committed or none is.
			db.beginTransaction();
			while(true){
				// A null record marks the end of the CSV.
				String fields[] = csvReader.readRecord();
				if(fields!=null){
					ContentValues values = new ContentValues();
					values.put("fullentry", fields[0]);
					values.put("entry", fields[0]);
					values.put("yomi", fields[1]);
					values.put("explanation", fields[2]);
					values.put("jp_EUR", fields[3]);
					values.put("abbreviation", fields[4]);
					db.insert("dict_table", null, values);
				}else{
					break;
				}
			}

			db.setTransactionSuccessful();
			db.endTransaction();
		}catch(Exception ex){
			ex.printStackTrace();
			// Ends the transaction without marking it successful, which rolls the rows back, then
			// rethrows.
			if(db.inTransaction()) db.endTransaction();
			throw ex;
		}finally{
			// The dictionary file's split pieces are removed whether the import worked or not.
			new FileEncryptor(dictFile).deleteAllSplitedFiles();
			if(csvReader!=null){
				try{
					csvReader.close();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}

	// Example: "/x/Downloads/eng.dict" with an empty title gives "eng"; with title "English" it
	// gives "English".
	private String getDictID(String dictFile, String title) {
		String dictID = removeFileExtension(dictFile);
		dictID = dictID.substring(dictID.lastIndexOf("/")+1);
		if(!title.equalsIgnoreCase("")) dictID = title;
		return dictID;
	}

	// Uses the same ID rule as getDictID, applied to the file's path in the downloads folder. It
	// reports true when either the database or its journal exists.
	boolean hasDictionary(String fileName,String title) {

		String dictName = removeFileExtension(new File(Configuration.getExternalStorageDownloadsFolder())+"/"+fileName);
		String dictID = dictName.substring(dictName.lastIndexOf("/")+1);
		if(!title.equalsIgnoreCase("")) dictID = title;
		File file = new File(Configuration.getDictDownloadFolder()+"/"+dictID+".db");
		if(file.exists()) {
			return true;
		}
		file = new File(Configuration.getDictDownloadFolder()+"/"+dictID+".db-journal");
		if(file.exists()) {
			return true;
		}
		return false;
	}
}
