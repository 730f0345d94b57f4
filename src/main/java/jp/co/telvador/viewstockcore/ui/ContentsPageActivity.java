/*
 * Lists library books ordered by last read, newest first, and opens the tapped one in a PDF or
 * EPUB reader. Each resume runs LoadBooksTask off the main thread and gives its result to
 * BookListAdapter. Covers start as a placeholder; rows whose book has cover bytes queue a
 * CoverCallback, and CoverScrollListener runs the callbacks for visible rows once scrolling
 * pauses, caching decoded drawables by the MD5 of the file name. The "KickOffFlg" preference
 * attaches the adapter only when it is empty or "0", and each row hides itself when it is "1".
 */
package jp.co.telvador.viewstockcore.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.telvador.viewstockcore.MainActivity;
import jp.co.telvador.viewstockcore.PackageResourceLocalizer;
import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.core.epub.Configuration;
import jp.co.telvador.viewstockcore.db.LibraryBook;
import jp.co.telvador.viewstockcore.db.LibraryDatabaseHelper;
import jp.co.telvador.viewstockcore.db.LibraryService;
import jp.co.telvador.viewstockcore.ui.library.FastBitmapDrawable;
import jp.co.telvador.viewstockcore.ui.library.KeyedResultAdapter;
import jp.co.telvador.viewstockcore.ui.library.QueryResult;
import jp.co.telvador.viewstockcore.ui.reading.EpubReadingActivity;
import jp.co.telvador.viewstockcore.ui.reading.MyMuPDFActivity;

import org.emdev.utils.FileUtils;
import org.emdev.utils.StringUtils;

import roboguice.activity.RoboActivity;

public class ContentsPageActivity  extends RoboActivity implements AdapterView.OnItemClickListener {

	/**
	 * Long date format of the default locale, shared by all rows.
	 */
	private static final DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.LONG);
	@Inject
	private LibraryService libraryService;

	@Inject
	private Configuration config;

	private KeyedResultAdapter bookAdapter;
	private ListView listView;
	private Handler handler;
	/**
	 * Pending cover loads. loadCover adds to this list and the scroll listener's runnable drains
	 * it; both run on the main thread.
	 */
	private List<CoverCallback> callbacks = new ArrayList<CoverCallback>();
	/**
	 * Decoded covers keyed by the MD5 of the book file name. Cleared on each reload and whenever a
	 * decode fails.
	 */
	private Map<String, Drawable> coverCache = new HashMap<String, Drawable>();
	/**
	 * Placeholder built from unknown_cover, shown until a real cover is decoded.
	 */
	private Drawable backupCover;
	/**
	 * Read from SaveData.dat in onCreate; stays null if the file is missing or unreadable.
	 */
	private List<String> ReadingHistory;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.acrivity_content);
	    listView = (ListView) this
	        .findViewById(R.id.ContentListView);

	    handler = new Handler();

	    final Bitmap btm = BitmapFactory.decodeResource(getResources(), R.drawable.unknown_cover);
	    backupCover = new FastBitmapDrawable(btm);

	    // Any failure, such as a missing file, a wrong class or a corrupt stream, is only logged,
	    // so the screen still opens.
	    try{
	        FileInputStream fileInput = openFileInput("SaveData.dat");
	        ObjectInputStream inObject = new ObjectInputStream(fileInput);

	       /* 読み込み */
	        ReadingHistory = (List<String>) inObject.readObject();

	        /* 閉じる */
	        inObject.close();

	    } catch (Exception e) {
	    	Log.e("LibraryActivity","onCreate"+e.toString());
	    }

	    // Runs after listView has been found, because it sets listeners and the adapter on it.
	    initListView();

	}

	@Override
	protected void onResume() {
		super.onResume();

		Configuration.LibrarySelection sel = config.getLastLibraryQuery();
		// Reloads on every resume, so the progress that onBookClicked writes shows when the user
		// returns from a reader.
		new LoadBooksTask().execute(sel);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens MainActivity and finishes this screen; the event then still goes on to
		// super.onKeyDown.
		if((keyCode== KeyEvent.KEYCODE_BACK)) {

			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);

			finish();

		}

		return super.onKeyDown(keyCode, event);
	}

	private class LoadBooksTask extends
			AsyncTask<Configuration.LibrarySelection, Integer, QueryResult<LibraryBook>> {

		private Configuration.LibrarySelection sel;
		Exception storedException = null;

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the query, so covers and queued loads from the
			// previous result are not reused.
			coverCache.clear();
			callbacks.clear();
		}

		@Override
		protected QueryResult<LibraryBook> doInBackground(
				Configuration.LibrarySelection... selections) {
			QueryResult<LibraryBook> res = null;

			// Makes up to three attempts with a one-second pause between them; an interrupted
			// sleep just moves on to the next attempt. For example, two failures and then a
			// success take about two seconds and return the result.
			int count = 0;
			while (count < 3) {
				try {
					res = libraryService.findAllByLastRead(LibraryDatabaseHelper.Order.DESC);
					break;
				} catch (Exception e) {
					storedException = e;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						// do nothing
					}
					count++;
				}
			}
			// After three failures res is still null, and the last exception is wrapped in
			// storedException. Null is still passed to onPostExecute.
			if (res == null) {
				storedException = new RuntimeException(
						"Failed after 3 attempts", storedException);
			}
			return res;
		}

		@Override
		protected void onPostExecute(QueryResult<LibraryBook> result) {
			// Receives null when every attempt failed.
			bookAdapter.setResult(result);
		}
	}

	private void loadCover(ImageView holder, LibraryBook book, int viewIndex) {
		// On a cache hit the decoded cover is shown at once. On a miss the placeholder is shown
		// and a callback is queued only if the book has cover bytes, so books without them keep
		// the placeholder.
		Drawable drawable = coverCache.get(StringUtils.md5(book.getFileName()));
		if (drawable != null) {
			holder.setImageDrawable(drawable);
			Log.i("draw not null",".");
		} else {
			holder.setImageDrawable(backupCover);
			if (book.getCoverImage() != null) {
				callbacks.add(new CoverCallback(book, viewIndex, holder));
			}
		}
	}

	private class CoverScrollListener implements AbsListView.OnScrollListener {

		private Runnable lastRunnable;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, final int firstVisibleItem,
				final int visibleItemCount, int totalItemCount) {
			// With no visible rows nothing is scheduled, and any pending runnable is left in
			// place.
			if (visibleItemCount == 0) {
				return;
			}

			// Each scroll event cancels the pending runnable and posts a new one 550 ms later, so
			// covers load only after scrolling has paused that long.
			if (lastRunnable != null) {
				handler.removeCallbacks(lastRunnable);
			}

			lastRunnable = new Runnable() {

				@Override
				public void run() {
					// Copies and then clears the queue, so callbacks for rows outside the visible
					// range are dropped; those rows queue again when getView binds them. For
					// example, firstVisibleItem 4 and visibleItemCount 6 give lastViewIndex 9, so
					// a callback with index 12 is discarded.
					List<CoverCallback> sortedList = new ArrayList<CoverCallback>(
							callbacks);
					callbacks.clear();
					final int lastViewIndex = firstVisibleItem
							+ visibleItemCount - 1;
					for (CoverCallback cc : sortedList) {
						if ((cc.viewIndex >= firstVisibleItem)
								&& (cc.viewIndex <= lastViewIndex)) {
							cc.run();
						}
					}
				}
			};
			handler.postDelayed(lastRunnable, 550);
		}
	}

	private Bitmap getCover(LibraryBook b) {
		byte[] bitmapData = b.getCoverImage();
		// Expects non-null cover bytes; loadCover queues a callback only when getCoverImage is
		// non-null.
		return BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
	}

	private class CoverCallback {

		protected LibraryBook book;
		protected ImageView view;
		protected int viewIndex;

		public CoverCallback(LibraryBook book, int viewIndex, ImageView view) {
			this.book = book;
			this.view = view;
			this.viewIndex = viewIndex;
		}

		public void run() {
			// Any Throwable, errors included, empties the whole cover cache, and the view keeps
			// the drawable it already had.
			try {
				FastBitmapDrawable drawable = new FastBitmapDrawable(
						getCover(book));
				view.setImageDrawable(drawable);
				coverCache.put(StringUtils.md5(book.getFileName()), drawable);
			} catch (Throwable th) {
				coverCache.clear();
			}
		}
	}

	private class BookListAdapter extends KeyedResultAdapter {

		private Context context;

		/**
		 * Constructor
		 *
		 * @param ctx
		 *            the context
		 */
		public BookListAdapter(Context ctx) {
			this.context = ctx;
		}

		@Override
		public View getView(int position, LibraryBook item, View contentView,
				ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call, so the passed contentView is replaced rather
			// than reused.
			contentView = inflater.inflate(R.layout.etsuran_item, parent,
					false);

			TextView bookTitle = (TextView) contentView
					.findViewById(R.id.bookTitle);
			TextView bookAuthor = (TextView) contentView
					.findViewById(R.id.bookAuthor);
			TextView addedToLibrary = (TextView) contentView
					.findViewById(R.id.addedToLibrary);
			TextView readingProgress = (TextView) contentView
					.findViewById(R.id.readingProgress);
			ImageView bookCover = (ImageView) contentView
					.findViewById(R.id.bookCover);

			bookAuthor.setText(item.getAuthor().getFirstName() + " "
					+ item.getAuthor().getLastName());
			bookTitle.setText(item.getTitle());

			// Shows the last-read date in long format, followed by the read count.
			String changedDate = String.format("日付: %s", DATE_FORMAT.format(item
					.getLastRead()))+ " 回数:"+item.getReadTimes();
			addedToLibrary.setText(changedDate);

			loadCover(bookCover, item, position);

			// Books with a read count of 0, and every row past position 30, hide linearLayout1 and
			// the cover.
			if(item.getReadTimes()==0){
				LinearLayout linear = ((LinearLayout)contentView
						.findViewById(R.id.linearLayout1));
				linear.setVisibility(View.GONE);
				bookCover.setVisibility(View.GONE);
			}
			if(position>30){
				LinearLayout linear = ((LinearLayout)contentView
						.findViewById(R.id.linearLayout1));
				linear.setVisibility(View.GONE);
				bookCover.setVisibility(View.GONE);
			}

			//キックオフ時は表示枠を作らない
		    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		    // The flag is read for each row; the value "1" hides the whole row view.
		    String KickOffFlg = preferences.getString("KickOffFlg", "");

		    if(KickOffFlg!=null && KickOffFlg.equals("1") ){
			    contentView.setVisibility(View.GONE);
		    }

			return contentView;
		}

	}

	/**
	 * bookAdapter is always created so LoadBooksTask has something to pass results to, even when
	 * the flag keeps it off the list.
	 */
	private void initListView() {
		bookAdapter = new BookListAdapter(this);
		listView.setOnScrollListener(new CoverScrollListener());
		//キックオフ時は表示枠を作らない
	    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    String KickOffFlg = preferences.getString("KickOffFlg", "");

	    if(KickOffFlg==null || KickOffFlg.equals("0") || KickOffFlg.equals("") ){
			listView.setAdapter(bookAdapter);
	    }
	    registerForContextMenu(listView);

	    this.listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> av, View view, int position, long id) {
		// The list position is used directly as the index into the adapter's result.
		onBookClicked(bookAdapter.getResultAt(position));
	}

	private void onBookClicked(LibraryBook book) {

		// The extension includes the dot and is compared in lower case, so ".PDF" also opens the
		// PDF reader.
		String extension = FileUtils.getExtensionWithDot(new File(book
				.getFileName()));

		/* Google Analytics スクリーンビューの送信 */
		Tracker tracker = EasyTracker.getInstance(this);
		tracker.set("&tid",
				PackageResourceLocalizer.getGoogleAnalyticsTrackingID(this.getApplicationContext()));
		tracker.set("&cd", "閲覧履歴");
		tracker.send(MapBuilder.createAppView().build());

		// Records reading progress through the service before any reader starts, passing the
		// current time.
		libraryService.updateReadingProgress(book.getFileName(),
				(int) new Date().getTime());

		if (".pdf".equals(extension.toLowerCase())) {
			// The file name is parsed as the data URI; the title, id and the book object go as
			// extras.
			Uri uri = Uri.parse(book.getFileName());

			Intent intent = new Intent(this, MyMuPDFActivity.class);

			intent.setAction(Intent.ACTION_VIEW);

			intent.setData(uri);
			intent.putExtra("bookTitle", book.getTitle());
			intent.putExtra("bookId", book.getBookId());
			intent.putExtra("libraryBook", book);
			startActivity(intent);
		} else {

			Intent intent = new Intent(this, EpubReadingActivity.class);
			intent.setData(Uri.parse(book.getFileName()));
			// The EPUB intent is also set as this activity's result and then started with request
			// code 99. startActivityIfNeeded does not start it when this activity would be the one
			// to handle it.
			setResult(Activity.RESULT_OK, intent);

			startActivityIfNeeded(intent, 99);
		}

	}
}
