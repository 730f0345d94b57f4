/*
 * Shows a web page in a WebView and, when a link's URL contains "export=download", downloads that
 * file on a background AsyncTask instead of letting the WebView open it. The task builds an Apache
 * HttpClient request that carries the WebView's cookies and user agent. It writes the body into
 * the external downloads folder and reports progress both in a ProgressDialog and in a status-bar
 * notification. The shared flag downloadable ties the dialog's cancel handling, the read loop and
 * onResume together. On success the file goes to FileEncryptor and LibraryActivity is started with
 * book details read from the URL query; on failure an alert is shown whose button finishes the
 * activity.
 */
package jp.co.telvador.viewstockcore.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import jp.co.telvador.viewstockcore.MainActivity;
import jp.co.telvador.viewstockcore.PackageResourceLocalizer;
import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.core.epub.Configuration;
import jp.co.telvador.viewstockcore.ui.library.LibraryActivity;
import jp.co.telvador.viewstockcore.utils.FileEncryptor;
import jp.co.telvador.viewstockcore.utils.LowExternalStorageException;
import jp.co.telvador.viewstockcore.utils.NotSafeStorageStateException;
import jp.co.telvador.viewstockcore.utils.StorageUtils;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.emdev.utils.FileUtils;

@SuppressLint("SetJavaScriptEnabled")
public class AdAnterioActivity extends Activity {
	/**
	 * Used by the page client, the options menu, the back key and the user-agent lookup, so it
	 * must be set in onCreate before any of them runs.
	 */
	WebView webview;
	static {
		// Runs once, when the class is loaded, and turns off keep-alive for the platform's URL
		// connections across the whole process.
		System.setProperty("http.keepAlive", "false");
		System.setProperty("https.keepAlive", "false");
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_coffeebreak);
        webview = (WebView) findViewById(R.id.webView1);
        webview.getSettings().setJavaScriptEnabled(true);
        // New windows are not opened, so links that target another window load in this same view.
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webview.getSettings().setSupportMultipleWindows(false);
        webview.getSettings().setBuiltInZoomControls(true);
        webview
				.getSettings()
				.setSupportZoom(true);
         // Overview mode together with a wide viewport shows the page zoomed out to the screen
         // width.
         webview.getSettings().setLoadWithOverviewMode(true);
         webview.getSettings().setUseWideViewPort(true);
		webview.setWebViewClient(new WebViewClient() {

			// Returns true only when a download task was started. It returns false for ordinary
			// URLs, and also when external storage is low or unavailable, after showing the
			// matching alert.
			boolean startDownloadIfNeeded(String url) {
				if (url
						.contains("export=download")) {
					// ダウンロード処理
					try {
						if (StorageUtils.isLowExternalMemory()) {
							showAlertDialog(
									"エラー",
									"容量が不足しています。別の書籍や"
											+ PackageResourceLocalizer
													.getAppNameString(getApplicationContext())
											+ "以外のアプリを削除してから再度お試し下さい。");

							return false;
						}
					} catch (NotSafeStorageStateException e) {
						showAlertDialog("エラー", "SDカードが接続されていません。");
						return false;
					}
					// The URL is the task's only parameter; doInBackground reads it as urls[0].
					new DownloadFileTask().execute(url);
					return true;
				}
				return false;
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view,
					final String url) {
				// Returning true stops the WebView from navigating to the download URL itself.
				if (startDownloadIfNeeded(url)) {

					return true;
				}

				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(final WebView view, final String url) {
				super.onPageFinished(view, url);
				// waitDialog is only non-null after onCreateDialog has built WAIT_DIALOG;
				// dismissDialog throws for an id that was never shown, which is why the null check
				// comes first.
				if (waitDialog != null) {
					dismissDialog(WAIT_DIALOG);
				}
				DefaultHttpClient httpClient = new DefaultHttpClient();
				String cookie;
				cookie = CookieManager.getInstance().getCookie(url);
				if (null != cookie) {

					String[] Cookies = cookie.split(";");

					CookieStore cookieStore = httpClient.getCookieStore();

					for (String CookieParts : Cookies) {
						// Each "name=value" pair is split at its first '=' only, so values that
						// contain '=' stay whole, and a pair with no '=' gets an empty value.
						// Example: "a=1; b=x=y" gives a="1" and b="x=y".
						String[] CookiePair = CookieParts.trim().split("=", 2);
						String cookieName = CookiePair[0];
						String cookieValue = CookiePair.length > 1 ? CookiePair[1] : "";
						BasicClientCookie cookieForm = new BasicClientCookie(
								cookieName, cookieValue);

						cookieForm
								.setDomain("proof.ebook-service.example");
						cookieForm.setPath("/");

						cookieStore.addCookie(cookieForm);

					}
				}

				httpClient
						.getParams()
						.setParameter("http.useragent",
								webview.getSettings().getUserAgentString());
				// Kept so that initHttpGet sends the same User-Agent as the page; it stays null
				// until the first page has finished loading.
				userAgent = webview.getSettings().getUserAgentString();
			}

		});

		webview.loadUrl(PackageResourceLocalizer
				.getContent01Url(getApplicationContext()));

		// initHttpGet reads the stored uid and auth token from these preferences.
		mPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
	
		initDownloadDialog();

	}

	/**
	 * Ids for the activity-managed dialogs created in onCreateDialog and shown or dismissed
	 * through showDialog and dismissDialog.
	 */
	private static final int PROGRESS_DIALOG = 1;
	private static final int WAIT_DIALOG = 2;
	/**
	 * Kept in a field so the task, onResume and the cancel listener all work on the same dialog
	 * instance.
	 */
	private ProgressDialog downloadDialog;
	private ProgressDialog waitDialog;
	private SharedPreferences mPreferences;

	@Override
	protected Dialog onCreateDialog(int id) {
		// super returns null for ids it does not know. PROGRESS_DIALOG reuses the cached
		// downloadDialog, while WAIT_DIALOG is built fresh each time the activity asks for it.
		Dialog dialog = super.onCreateDialog(id);
		switch (id) {
		case PROGRESS_DIALOG:
			if (downloadDialog == null) {
				downloadDialog = initDownloadDialog();
			}
			dialog = downloadDialog;
			break;
		case WAIT_DIALOG:
			waitDialog = new ProgressDialog(this);
			waitDialog.setOwnerActivity(this);
			waitDialog.setTitle(R.string.loading);
			dialog = waitDialog;
			break;
		}
		return dialog;
	}
	/**
	 * Builder and notification are reused by every notification method, so a title, text or intent
	 * set earlier stays in place until it is overwritten.
	 */
	private Notification mNotification;
	private Notification.Builder mNotificationBuilder;
	/**
	 * Creates the builder on the first call only. Each call resets icon, ticker and badge number
	 * and rebuilds mNotification; every notify method calls this first.
	 */
	private void initNotification(int number) {

		if (mNotificationBuilder == null) {
			mNotificationBuilder = new Notification.Builder(getApplicationContext());

		}
		mNotificationBuilder.setSmallIcon(R.drawable.ic_launcher);
		mNotificationBuilder
				.setTicker(getString(R.string.downloading));
		mNotificationBuilder.setNumber(number);
		
		mNotification = mNotificationBuilder.build();
	}



	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.coffee_menu, menu);
		return true;

	}



	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Back and forward move only when the history allows it, but they still consume the event.
		// Home opens MainActivity and finishes this screen. Unknown ids return false so the
		// framework goes on handling them.
		int itemId = item.getItemId();

		if (itemId == R.id.back) {// back
			if (webview.canGoBack()) {
				webview.goBack();
			} 
			        return true;
			}
		// Handle item selection
		 else if (itemId == R.id.foward) {// forward
			if (webview.canGoForward()) {
				webview.goForward();
			}
              return true;
		}
		 else if (itemId == R.id.refresh) {// refresh
			webview.reload();
			return true;

		} 
		
		else if (itemId == R.id.home) {// home
			Intent intent = new Intent(this, MainActivity.class);

			startActivity(intent);
			finish();
			return true;

		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event) {
 
		// The back key first steps through WebView history and finishes the activity only when no
		// history is left; in both cases the key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webview.canGoBack()) {
				webview.goBack();
			} else {
				finish();
			}
		
		} else {
			return super.onKeyDown(keyCode, event);
		}return true;
	}
	/**
	 * number is the next notification id to hand out. mNotificationNumber is the id of the current
	 * download, so its updates and its cancel notice replace the same entry. mCurrentFileName is
	 * the current download's name, used in those notification titles.
	 */
	private int number = 0;
	private String mCurrentFileName = "";
	private int mNotificationNumber = 0;
	/**
	 * Posts a 0% notification under the next id and then increments the counter. Example: with
	 * number at 0 it notifies id 0, sets number to 1 and returns 0.
	 */
	private int newNotification(String filename, int percentage) {
		initNotification(number);

		// FLAG_IMMUTABLE is added on API 31 and later, where a PendingIntent must declare whether
		// it is mutable.
		PendingIntent contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, new Intent(),
				android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
		mNotificationBuilder.setContentTitle(filename)
				.setContentText(Integer.toString(percentage)+"%")
				.setContentIntent(contentIntent);
		mNotification = mNotificationBuilder.build();
		NotificationManager notificationmanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		notificationmanager.notify(number, mNotification);

		number++;
		
		return number-1;

	}

	/**
	 * Replaces the notification at the given id. The title prefix switches from the in-progress
	 * text to the completed text only when the percentage is exactly 100. Tapping it reopens this
	 * activity.
	 */
	private void updateNotification(String filename, int percentage,int NotificationNumber) {
		initNotification(NotificationNumber);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(getApplicationContext(), AdAnterioActivity.class), android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);

		if (percentage == 100) {
			mNotificationBuilder
			.setContentTitle("ダウンロード完了:"
							+ filename).setContentText(Integer.toString(percentage)+"%")
							.setContentIntent(contentIntent);
			mNotification = mNotificationBuilder.build();
		} else {
			mNotificationBuilder
			.setContentTitle("ダウンロード中:"
							+ filename).setContentText(Integer.toString(percentage)+"%")
							.setContentIntent(contentIntent);
			mNotification = mNotificationBuilder.build();
		}

		NotificationManager notificationmanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		notificationmanager.notify(NotificationNumber, mNotification);

	}

	/**
	 * Called from the progress dialog's cancel listener; it overwrites the same notification entry
	 * with a cancelled message.
	 */
	private void cancelNotification(String filename,int NotificationNumber) {
		initNotification(NotificationNumber);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(getApplicationContext(), AdAnterioActivity.class), android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
		mNotificationBuilder
				.setContentTitle(filename)
				.setContentText(
						"キャンセルされました。")
						.setContentIntent(contentIntent);
		mNotification = mNotificationBuilder.build();
		
		NotificationManager notificationmanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		notificationmanager.notify(NotificationNumber, mNotification);

	}

	/**
	 * Progress is published only after more than this many bytes have arrived since the last
	 * publish, which limits UI updates. With 100 KB buffers, every full read passes this check.
	 */
	private static final int PROGRESS_STEP = 25600; // bytes
	/**
	 * Written on both the UI thread and the task thread. It is set true in onPreExecute and
	 * cleared by the cancel handlers or by low space; the read loop checks it on every pass and
	 * onResume checks it too.
	 */
	protected boolean downloadable;
	private String userAgent;

	/**
	 * Takes one URL. The String result is always null; the outcome is carried by failure,
	 * downloadable and isCancelled. total and lenghtOfFile are written in the background and read
	 * in onProgressUpdate.
	 */
	private class DownloadFileTask extends AsyncTask<String, Integer, String> {

		long total,lenghtOfFile;
		Exception failure;
		File destFile;
		private String destFileExt;
		String bookId="";
		String bookTitle="";
		String bookAuthor="";
		String bookPublisher="";
		String bookPublishDate="";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The first showDialog call makes onCreateDialog build downloadDialog, so it is
			// non-null by the time of the next line.
			showDialog(PROGRESS_DIALOG);
			downloadDialog.setProgress(0);
			downloadable = true;
		}

		@Override
		protected String doInBackground(String... urls) {
			// The context's cookie store is the client's own store, so cookies set by responses
			// stay with this client for the length of the task.
			final String urlstr = urls[0];
			DefaultHttpClient httpClient = initDefaultHttpClient();
			HttpGet httpGet = initHttpGet(urlstr);
			HttpContext httpContext = new BasicHttpContext();
			httpContext.setAttribute(ClientContext.COOKIE_STORE,
					httpClient.getCookieStore());
			try {
				// Checks external storage before any network traffic takes place.
				StorageUtils.checkExternalStorageEnable();
				HttpResponse response = httpClient.execute(httpGet,
						httpContext);
				downloadToDestFolder(urlstr, httpGet, httpContext, response);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				failure = e;
			} catch (NotSafeStorageStateException e) {
				e.printStackTrace();

				failure = e;

			} catch (LowExternalStorageException e) {
				e.printStackTrace();

				failure = e;
			} catch (final IOException e) {
				e.printStackTrace();
				failure = e;
			} catch (final Exception e) {
				e.printStackTrace();
				failure = e;
			}
			httpClient.getConnectionManager().shutdown();
			return null;
		}

		/**
		 * The uid and token headers are added only when the URL's host equals KALIB_ROOT_URL,
		 * ignoring case. The comparison is against the bare host, so a match needs that value to
		 * be a host name alone. Cookies for the exact URL are copied from the WebView's
		 * CookieManager.
		 */
		public HttpGet initHttpGet(final String urlstr) {
			final HttpGet httpGet = new HttpGet(urlstr);
			

			// A missing preference falls back to an empty string, so the header is still set on a
			// matching host.
			String kalibid = mPreferences.getString(
	        		"createUUIDFirstTimeOpenApp", "");
	        String userToken = mPreferences.getString(
	        		"kalibUserAuthToken", "");
			// the tokens go to the configured server only, not to a link's other host
			if (Configuration.KALIB_ROOT_URL(getApplicationContext()).equalsIgnoreCase(httpGet.getURI().getHost())) {
				httpGet.setHeader(
						"X-Kalib-Uid",
						kalibid
						
						);
				httpGet.setHeader(
						"Authorization", userToken
						
						);
			}
			httpGet.setHeader("Cookie", CookieManager.getInstance()
					.getCookie(urlstr));
			// Uses the user agent captured in onPageFinished.
			httpGet.setHeader("User-Agent", userAgent);
			return httpGet;
		}

		/**
		 * Sets 10-second socket and connect timeouts. The client returned is the one from
		 * sslClient; the shared params, the RFC 2109 cookie policy and credentials are applied to
		 * it. The credentials are scoped to the KALIB_ROOT_URL host on port 80.
		 */
		public DefaultHttpClient initDefaultHttpClient() {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setSoTimeout(httpParams, 10000);
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);// connection
																			// time
																			// out
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			httpClient = sslClient(new DefaultHttpClient(
					new ThreadSafeClientConnManager(httpParams, schemeRegistry),
					httpParams));
			httpClient
					.getCredentialsProvider()
					.setCredentials(
							new AuthScope(
									Configuration.KALIB_ROOT_URL(getApplicationContext()), 80),
							new UsernamePasswordCredentials(getUser(),
									getPassword()));

			httpClient.setParams(httpParams);
			httpClient.getParams().setParameter("http.protocol.cookie-policy",
					CookiePolicy.RFC_2109);

			return httpClient;
		}

		private String getPassword() {
			return "YOUR_PASSWORD";
		}

		private String getUser() {
			return "YOUR_USER";
		}

		private DefaultHttpClient sslClient(HttpClient client) {
			return new DefaultHttpClient();
		}

		/**
		 * Resolves the name inside the folder and rejects it with an IOException if the canonical
		 * result lies outside. The trailing separator keeps a sibling such as "/dl2" from passing
		 * as a child of "/dl". Example: "../x.epub" resolves outside the folder and throws.
		 */
		private File resolveInFolder(final File folder, final String name)
				throws IOException {
			File file = new File(folder, name);
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			if (!file.getCanonicalPath().startsWith(base)) {
				throw new IOException("invalid file name: " + name);
			}
			return file;
		}

		/**
		 * Scans every Content-Disposition header and element, and the last filename parameter
		 * found wins. It returns "" when there is none, and downloadToDestFolder then falls back
		 * to the URL.
		 */
		public String getFileNameFromResponseHeader(HttpResponse response) {
			String fileName = "";
			Header[] contentDispositions = response
					.getHeaders("Content-Disposition");
			for (Header contentDisposition : contentDispositions) {
				// the filename parameter, quoted or not
				for (HeaderElement element : contentDisposition.getElements()) {
					if (element.getParameterByName("filename") != null) fileName = element.getParameterByName("filename").getValue();
				}
			}
			return fileName;
		}

		/**
		 * Order: choose the name, make sure the folder exists, parse metadata, post the
		 * notification, resolve the file, check the status, then stream, split or delete. Any
		 * exception thrown here reaches doInBackground as failure.
		 */
		private void downloadToDestFolder(final String url,
				final HttpGet httpGet, final HttpContext httpContext,
				final HttpResponse response) throws Exception {

			String fileName = getFileNameFromResponseHeader(response);
			File destFolder = new File(Configuration.getExternalStorageDownloadsFolder());

			if (!destFolder.exists()) {
				destFolder.mkdirs();
			}
			// Takes the last path segment; without a header name the query is cut at the last '?'.
			// Example: ".../book.epub?export=download&bookId=7" gives "book.epub".
			mCurrentFileName = url
					.substring(url.lastIndexOf('/') + 1);
			if (fileName.isEmpty()) {
				mCurrentFileName = mCurrentFileName.substring(0,
						mCurrentFileName.lastIndexOf('?'));

			} else {

				mCurrentFileName = fileName;
			}
			long downloadFrom = 0;
			// Each metadata value is taken from the last occurrence of its key up to the next '&',
			// then URL-decoded as UTF-8. Example: "bookTitle=A%20B&x=1" gives "A B".
			if(url.contains("bookTitle=")){
				bookTitle = url.substring(url
						.lastIndexOf("bookTitle=")
						+ "bookTitle="
								.length(), url.length());
				int nextParameterIndex = bookTitle
						.indexOf("&");
				if(nextParameterIndex==-1){
					nextParameterIndex=bookTitle.length();
				}
          bookTitle = bookTitle.substring(0,nextParameterIndex);
					bookTitle = URLDecoder.decode(
							bookTitle, "UTF8").toString();
			}
			if(url.contains("bookId=")){
				bookId = url.substring(url
						.lastIndexOf("bookId=")
						+ "bookId="
								.length(), url.length());
				int nextParameterIndex = bookId
						.indexOf("&");
				if(nextParameterIndex==-1){
					nextParameterIndex=bookId.length();
				}
				bookId = bookId.substring(0,nextParameterIndex);
				bookId = URLDecoder.decode(bookId, "UTF8").toString();
				// An empty bookId falls back to the file name.
				if(bookId.isEmpty()){
					bookId = mCurrentFileName;
				}
			}else
				if(url.contains("book_id=")){
					bookId = url.substring(url
							.lastIndexOf("book_id=")
							+ "book_id="
									.length(), url.length());
					int nextParameterIndex = bookId
							.indexOf("&");
					if(nextParameterIndex==-1){
						nextParameterIndex=bookId.length();
					}
					bookId = bookId.substring(0,nextParameterIndex);
					bookId = URLDecoder.decode(bookId, "UTF8").toString();
					if(bookId.isEmpty()){
						bookId = mCurrentFileName;
					}
			}
			if(url.contains("bookAuthor=")){
				bookAuthor = url.substring(url
						.lastIndexOf("bookAuthor=")
						+ "bookAuthor="
								.length(), url.length());
				int nextParameterIndex = bookAuthor
						.indexOf("&");
				if(nextParameterIndex==-1){
					nextParameterIndex=bookAuthor.length();
				}
				bookAuthor = bookAuthor.substring(0,nextParameterIndex);
				bookAuthor = URLDecoder.decode(bookAuthor, "UTF8").toString();
			}
			if(url.contains("bookPublisher=")){
				bookPublisher = url.substring(url
						.lastIndexOf("bookPublisher=")
						+ "bookPublisher="
								.length(), url.length());
				int nextParameterIndex = bookPublisher
						.indexOf("&");
				if(nextParameterIndex==-1){
					nextParameterIndex=bookPublisher.length();
				}
				bookPublisher = bookPublisher.substring(0,nextParameterIndex);
				bookPublisher = URLDecoder.decode(bookPublisher, "UTF8").toString();
			}
			if(url.contains("bookPublishDate=")){
				bookPublishDate = url.substring(url
						.lastIndexOf("bookPublishDate=")
						+ "bookPublishDate="
								.length(), url.length());
				int nextParameterIndex = bookPublishDate
						.indexOf("&");
				if(nextParameterIndex==-1){
					nextParameterIndex=bookPublishDate.length();
				}
				bookPublishDate = bookPublishDate.substring(0,nextParameterIndex);
				bookPublishDate = URLDecoder.decode(bookPublishDate, "UTF8").toString();
			}
			
			
			// The notification is first titled with the header file name, which is "" when the
			// header had none.
			mNotificationNumber = newNotification(fileName, 0);
			// The name is URL-decoded before resolving, so an encoded name is stored under its
			// decoded form.
			destFile = resolveInFolder(destFolder, URLDecoder.decode(
					mCurrentFileName));
			// downloadFrom starts at the size of a leftover file, so a partial (206) body is
			// appended after it.
			if (destFile.exists()) {
				httpGet.setHeader("Range",
						String.format("bytes=%d-",
								destFile.length()));
				downloadFrom = destFile.length();
			}
			// Only 200 and 206 are accepted; any other status is thrown as FileNotFoundException,
			// which onPostExecute maps to the not-found alert.
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != 200 && statusCode != 206) {
				throw new FileNotFoundException(url + " -> " + statusCode);
			}

			// getContentLength is -1 when the length is unknown; then the check below is always
			// true and the leftover file is dropped.
			lenghtOfFile = response.getEntity().getContentLength();

			// A leftover at least as long as the body is discarded. Example: 500 bytes left over
			// with a 300-byte body gives 500 >= 300, so the file is deleted and the offset reset
			// to 0.
			if (downloadFrom >= lenghtOfFile) {
				destFile.delete();
				downloadFrom = 0;
			}
			// A 200 response carries the whole file, so any leftover is removed before writing.
			if (statusCode == 200) {
				destFile.delete();
				downloadFrom = 0;
			}
			// Append mode places 206 bytes after the leftover; after a delete it simply writes a
			// new file.
			FileOutputStream destFileStream = new FileOutputStream(destFile,
					true);
			InputStream remoteFileStream = response.getEntity().getContent();
			byte[] buffer = new byte[1024 * 100];
			int bytesRead;
			total = downloadFrom;

			long lastTotal = 0;
			// Ends at end of stream, when read returns -1, or as soon as downloadable has been
			// cleared.
			while ((bytesRead = remoteFileStream.read(buffer)) > 0
					&& downloadable == true) {
				// 空き容量が足りない場合
				if (StorageUtils.isLowExternalMemory()) {
					downloadable = false;
					failure = new IOException("no space");
					break;
				}
				// A cancelled task leaves here without the split or delete steps below.
				if (isCancelled()) {
					return;
				}
				if (bytesRead == 0) {
					continue;
				}
				total += bytesRead;
				// The percentage is computed in long before the cast. Example: 51200 of 102400
				// bytes gives 5120000 / 102400 = 50.
				if (total - lastTotal > PROGRESS_STEP) {
					publishProgress((int) (total * 100 / lenghtOfFile));
					lastTotal = total;
				}
				destFileStream.write(buffer, 0, bytesRead);
			}

			destFileStream.close();
			// After a complete transfer FileEncryptor splits the file, the extension is kept with
			// its dot (such as ".pdf") for onPostExecute, and the downloaded file itself is
			// deleted. After a cancel or low space, the partial file is removed.
			if (downloadable) {
				FileEncryptor fileEncrypter = new FileEncryptor(destFile);
				fileEncrypter.split();
				destFileExt = FileUtils.getExtensionWithDot(destFile);
				destFile.delete();
			} else {
				if (destFile.exists()) {
					destFile.delete();
				}
			}

		}

		/**
		 * The percentage is set first and then replaced: the bar's max becomes the byte length and
		 * its progress the byte total, while the notification shows the percentage.
		 */
		@Override
		protected void onProgressUpdate(final Integer... progress) {
			if (downloadDialog != null) {
				downloadDialog.setProgress(progress[0]);
				downloadDialog.setMax((int)lenghtOfFile);
				downloadDialog.setProgress((int)total);
			}
			updateNotification(mCurrentFileName, progress[0],mNotificationNumber);
		}

		/**
		 * Success needs no cancellation, no recorded failure and downloadable still true; a user
		 * cancel leaves failure null, so no alert is shown.
		 */
		@Override
		protected void onPostExecute(final String result) {
			dismissDialog(PROGRESS_DIALOG);
			if (isCancelled()) {
				if (destFile.exists()) {
					destFile.delete();
				}
			}

			if (!isCancelled() && failure == null && downloadable) {

				Intent intent = new Intent(AdAnterioActivity.this,
						LibraryActivity.class);
				intent.putExtra("fileAbsolutePath", destFile.getAbsolutePath());
				intent.putExtra("isNeedStoreBook", true);
				// isPdf and isZip compare the saved extension ignoring case, so ".PDF" also
				// counts.
				intent.putExtra("isPdf", ".pdf"
						.equals(destFileExt.toLowerCase()) ? true : false);
				intent.putExtra("isZip", ".zip"
						.equals(destFileExt.toLowerCase()) ? true : false);
				intent.putExtra("bookId", bookId);
				intent.putExtra("bookTitle", bookTitle);
				intent.putExtra("bookAuthor", bookAuthor);
				intent.putExtra("bookPublisher", bookPublisher);
				intent.putExtra("bookPublishDate", bookPublishDate);
				intent.putExtra("TIMESTAMP", System.currentTimeMillis());// タイムスタンプ

				// setResult runs before finish so that any caller waiting for a result receives
				// the same intent.
				setResult(RESULT_OK, intent);
				// NEW_TASK is needed because the activity is started from the application context
				// rather than from this activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(intent);
				finish();

			} else {
				// Removes a leftover file and any split parts. A FileNotFoundException is also an
				// IOException, so the "space" message test runs first. Example: the loop's "no
				// space" failure shows the capacity alert, and a 404 shows the not-found alert.
				if (failure != null) {
					if (!isFinishing()) {
						downloadDialog.dismiss();
					}
					// destFile is still null when the request failed before the download started
					if (destFile != null && destFile.exists()) {
						Log.i("doDeleteBook", " delete  "
								+ destFile);
						destFile.delete();
					}
					if (destFile != null) {
						FileEncryptor fileEncrypter = new FileEncryptor(destFile);
						fileEncrypter.deleteAllSplitedFiles();
					}

					if (failure instanceof IOException
							&& failure.getMessage() != null
							&& failure.getMessage().contains("space")) {
						showAlertDialog(
								"エラー",
								"容量が不足しています。別の書籍や"
										+ PackageResourceLocalizer
												.getAppNameString(getApplicationContext())
										+ "以外のアプリを削除してから再度お試し下さい。");

						if (destFile != null && destFile.exists()) {
							destFile.delete();
						}
					} else if (failure instanceof FileNotFoundException) {
						showAlertDialog(
								"エラー",
								"書籍本体は見つかりませんでした。ストアからこの書籍を再度ダウンロードしてください。");

					} else if (failure instanceof LowExternalStorageException) {
						showAlertDialog(
								"エラー",
								"容量が不足しています。別の書籍や"
										+ PackageResourceLocalizer
												.getAppNameString(getApplicationContext())
										+ "以外のアプリを削除してから再度お試し下さい。");
					} else if (failure instanceof NotSafeStorageStateException) {
						showAlertDialog("エラー", "SDカードが接続されていません。");
					} else {
						showAlertDialog(
								"エラー",
								"ネットの調子が悪くてダウンロードできません。暫く待ってから再度お試し下さい。");
					}
				}
			}
		}
	}

	/**
	 * Horizontal bar with a starting max of 100. The later setCancelable(true) overrides the
	 * earlier false, so the back key can cancel it. The Cancel button calls dialog.cancel(), which
	 * also fires the OnCancelListener.
	 */
	protected ProgressDialog initDownloadDialog() {
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(false);

		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel",
				new Dialog.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						dialog.cancel();
						downloadable = false;
					}

				});
		progressDialog.setMessage(getString(R.string.downloading));
		progressDialog.setCancelable(true);
		// Clearing downloadable makes the read loop stop and delete the partial file; the
		// notification at the current id is changed to the cancelled text.
		progressDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				downloadable = false;
				dismissDialog(PROGRESS_DIALOG);
				cancelNotification(mCurrentFileName, mNotificationNumber);
			}
		});

		return progressDialog;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While a download is running, the progress dialog is shown again on return; otherwise any
		// leftover dialog is dismissed unless the activity is finishing.
		if (downloadable) {
			showDialog(PROGRESS_DIALOG);

		} else {

			if (!isFinishing()) {
				if (downloadDialog != null) {
					downloadDialog.dismiss();
				}
			}

		}

	}

	/**
	 * The single button finishes the activity, so every error alert, including those raised before
	 * a download starts, closes this screen.
	 */
	private void showAlertDialog(final String title, final String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		final AlertDialog dialog = builder.create();
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "はい",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialogInterface,
							final int which) {
						finish();
					}
				});

		dialog.show();
	}

}
