/*
 * Shows a download-history page in a WebView and takes over links whose URL contains
 * "export=download", fetching those files with a background HTTP task instead of the WebView. The
 * page is requested with tokens from the default shared preferences, sent both as headers and as
 * query parameters. DownloadFileTask streams the response into the downloads folder and reports
 * progress to a progress dialog and a status-bar notification. It then splits the file with
 * FileEncryptor and opens LibraryActivity with book details parsed from the URL's query. The field
 * downloadable is the shared cancel flag: it is set before the task runs, cleared by the dialog's
 * cancel paths or by low storage, and read both in the read loop and after it.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.inject.Inject;
import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ActionBar.AbstractAction;
import com.markupartist.android.widget.ActionBar.Action;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import jp.co.telvador.viewstockcore.KaLibApp;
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
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.emdev.utils.FileUtils;

import roboguice.activity.RoboActivity;

public class HistoryActivity extends  RoboActivity  {
	
static{
		
	    // System properties are process-wide, so this turns off keep-alive for every connection
	    // that reads these properties, not just this screen's, from the first time the class is
	    // loaded.
	    System.setProperty("http.keepAlive", "false");
	    System.setProperty("https.keepAlive", "false");
	}
	
	private static final boolean BOOK_DOWNLOAD_DEBUG = false;
	private ActionBar actionBar;
	private WebView webview;
	private LinearLayout linearLayout;
	@Inject
    protected SharedPreferences mPreferences;
	@Inject
	private Configuration config;
	private Action homeAction;
	private Action prevAction;
	private Action nextAction;
	private Action refreshAction;
	private Action stopAction;
	IntentFilter intentFilter;
	/**
	 * Set from page script through the HTMLOUT bridge when the text the page passes in contains
	 * the authentication error phrase.
	 */
	private boolean isServiceAuthError;
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// ダウンロード用
	private int number = 0;
    /**
     * Dialog ids passed to showDialog and dismissDialog and resolved in onCreateDialog.
     */
    private final int PROGRESS_DIALOG   = 1;
    private final int WAIT_DIALOG = 2;
    private ProgressDialog waitDialog = null;
    private ProgressDialog downloadDialog = null;
	/**
	 * Cancel flag shared by the dialog listeners, the UI callbacks and the background read loop;
	 * it starts false, so unboxing it never meets null.
	 */
	Boolean downloadable = false;
	/**
	 * Captured from the WebView in onPageFinished and sent by initHttpGet; it stays null until the
	 * first page has finished loading.
	 */
	private String userAgent;
	/**
	 * Written by the task on its background thread, then read by the cancel listener and by
	 * progress updates to label the notification.
	 */
	private String _fileName = "";
	private Notification notification;
	private NotificationManager mManager;
	private Notification.Builder nBuilder;
	/**
	 * Id of the current download's notification; update and cancel post under this id, so they
	 * replace that notification rather than adding another.
	 */
	private int notification_num = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_history);
		actionBar = (ActionBar)findViewById(R.id.store_actionbar);
		webview = (WebView)findViewById(R.id.store_webview);
		linearLayout = (LinearLayout)findViewById(R.id.rel);
		// Replaces the injected instance with the default shared preferences, so every token
		// lookup in this class reads that file.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		initActionBar();
		initWebview();
		// The dialog returned here is not kept; the one actually shown is built on demand in
		// onCreateDialog.
		initDownloadDialog();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 // メニューファイルの読み込み
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.store_menu, menu);
        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // MenuItem からIDを取得
        int itemId = item.getItemId();
        // These menu items mirror the action-bar buttons: back and forward only move when the
        // WebView history allows it, and home reloads the history page with fresh tokens.
        if (itemId == R.id.back) {
        	if(webview.canGoBack()){
        		webview.goBack();
        	}
 
            return true;
        } else if (itemId == R.id.foward) {
        	if(webview.canGoForward()){
        		webview.goForward();
        	}
 
            return true;
        } else if (itemId == R.id.home) {
        	loadStoreIndexWithAuthHeaders();
 
            return true;
        } else {
            // Returning false leaves any other item to default handling.
            return false;
        }
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// ダウンロードのキャンセル処理
    protected ProgressDialog initDownloadDialog() {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setIndeterminate(false);
        dialog.setMax(100);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // cancel() on the dialog also fires the OnCancelListener below, so pressing this button
        // runs both the flag clear here and the full cancel path.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                downloadable = false;
            }
        });
        dialog.setMessage(getString(R.string.downloading));
        // This later call overrides the setCancelable(false) above, so the back key also cancels
        // the dialog and triggers the listener.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
        		// Clearing the flag makes the read loop stop at its next chunk; the notification
        		// for the current download is then replaced with the cancelled text.
        		downloadable = false;
            	HistoryActivity.this.dismissDialog(PROGRESS_DIALOG);
        		cancelNotification(_fileName,notification_num);
            	shutdownHttp();
            }
        });
        return dialog;
    }
	
    


	@Override
    protected Dialog onCreateDialog(int id) {
        // For ids not handled below this keeps whatever the base class returns.
        Dialog dialog = super.onCreateDialog(id);
        switch (id) {
        case PROGRESS_DIALOG:
       	 	// Reusing one dialog keeps the task's downloadDialog references pointing at the dialog
       	 	// actually on screen.
       	 	if (downloadDialog == null) {
          	downloadDialog = initDownloadDialog();
            }
             dialog = downloadDialog;
             break;
        	
        case WAIT_DIALOG:
        	// showDialog caches the created dialog per id, so this normally runs once and later
        	// shows reuse the same wait dialog.
        	waitDialog = new ProgressDialog(this);
        	waitDialog.setOwnerActivity(this);
        	waitDialog.setTitle(R.string.loading);
        	dialog = waitDialog;
        	break;
        default:
        	break;
        }
        return dialog;
    }
    
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// ダウンロードのキャンセル処理 （おまけ）
	private void shutdownHttp(){
		// Only clears the flag; the transfer stops when the read loop next checks it, and the
		// connection is shut down when doInBackground ends.
		downloadable = false;
	}
 	
	
	
	
	@SuppressLint("SetJavaScriptEnabled")
	protected void initWebview(){
		loadStoreIndexWithAuthHeaders();
		
        webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webview.getSettings().setSupportMultipleWindows(false);
		// Page script reaches this object as HTMLOUT and reports text through performClick, which
		// updates isServiceAuthError.
		webview.addJavascriptInterface(new Object() {
		       public void performClick(String str) {
		          isServiceAuthError = str.contains("認証エラー");
		       }
		    }, "HTMLOUT");
		
		webview.setWebViewClient(new WebViewClient(){
			private Message dontResend;
			@Override
			public  void onFormResubmission (WebView view, Message dontResend, Message resend){
				if(this.dontResend!=null){
					this.dontResend.sendToTarget();
					return;
				}
				this.dontResend = dontResend;
				if(resend!=null){
					resend.sendToTarget();
					this.dontResend = null;
				}
			}
			
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any non-null SSL error cancels the load; proceed is reached only when no error
				// object is given.
				if (error != null) {
					Log.e(KaLibApp.APP_NAME, "SSL Error:"+error.toString());
					handler.cancel();
				} else {
					handler.proceed();
				}
			};   
	        @Override
	        public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host, String realm) {
	        	// Answers every HTTP auth challenge with the same fixed pair, whatever the host or
	        	// realm.
	        	handler.proceed("BASIC_AUTH_USER","BASIC_AUTH_PASSWORD");  //ベーシック認証のため入れている
	        }
	        
			// Returns true only when the URL carries the download marker and both storage checks
			// pass. A failed check shows an alert whose button closes the activity and returns
			// false.
			boolean startDownloadIfNeeded(String url){
			    
				if(url.contains("export=download")){
					try {
						if(StorageUtils.isLowExternalMemory()){
			            	 showAlertDialog("エラー", "容量が不足しています。別の書籍や"+ PackageResourceLocalizer.getAppNameString(getApplicationContext())+ "以外のアプリを削除してから再度お試し下さい。");
			            	 return false;
						}
					} catch (NotSafeStorageStateException e) {
		            	 showAlertDialog("エラー", "SDカードが接続されていません。");
		            	 return false;
					}		         
					new DownloadFileTask().execute(url);
			        return true;
				}
				return false;
			}
	     
	        
	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
			         // Catches download URLs that start loading without passing through
			         // shouldOverrideUrlLoading, such as those given to loadUrl; its result is
			         // ignored here.
			         startDownloadIfNeeded(url);
	            // Removing both buttons first and then adding refresh leaves exactly one refresh
	            // button, however many page starts come in.
	            actionBar.removeAction(refreshAction);
	            actionBar.removeAction(stopAction);
	            actionBar.addAction(refreshAction);
	            showDialog(WAIT_DIALOG);
	        }
	        
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view,String url) {
	            // Returning true stops the WebView from loading the download link itself, so only
	            // the task fetches it.
	            if(startDownloadIfNeeded(url)){
	            	return true;
	            }
	            return super.shouldOverrideUrlLoading(view, url);
	        }
	        
			@Override
	        public void onPageFinished(WebView view, String url) {
	    		super.onPageFinished(view, url);
	    		// waitDialog is non-null only once the wait dialog has been created through
	    		// showDialog, which dismissDialog needs for its id.
	    		if(waitDialog!=null){
				HistoryActivity.this.dismissDialog(WAIT_DIALOG);
	    		}
				// Copies the WebView's cookies for this URL into a new client's store. For "a=1;
				// b=x=y", the pieces "a=1" and "b=x=y" become cookies a=1 and b with value "x=y".
				// A piece without "=" gets an empty value.
				DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
				
				String cookieSrc = CookieManager.getInstance().getCookie(url);
				if(cookieSrc != null){//cookie変換
					String[] keyValues = cookieSrc.split(";");
					CookieStore cs = defaultHttpClient.getCookieStore();
					for(int i = 0;i < keyValues.length;i++){
						keyValues[i] = keyValues[i].trim();
						String[] nstr = keyValues[i].split("=", 2);
						BasicClientCookie basicClientCookie = new BasicClientCookie(nstr[0], nstr.length > 1 ? nstr[1] : "");
						basicClientCookie.setDomain("store.example");
						basicClientCookie.setPath("/");
						cs.addCookie(basicClientCookie);
					}
				}
				// The client is local to this method; of the work here only userAgent outlives it,
				// for use by initHttpGet.
				defaultHttpClient.getParams().setParameter(
						CoreProtocolPNames.USER_AGENT,
						webview.getSettings().getUserAgentString());
				userAgent = webview.getSettings().getUserAgentString();
	        }
	        @Override
	        public void onReceivedError(WebView view, int errorCode,
	                String description, String failingUrl) {
	            // Dismisses the wait dialog before the toast so a failed load does not leave it on
	            // screen.
	            if(waitDialog!=null){
		        		HistoryActivity.this.dismissDialog(WAIT_DIALOG);
	        		}
	            super.onReceivedError(view, errorCode, description, failingUrl);
	           
	            alertCantConnectNet();
	            Log.e(KaLibApp.APP_NAME, "StoreActivity onReceivedError: "+errorCode+"->"+description+ "on" + failingUrl);
	        }
	        
	        
		});
	}
	
	protected void loadStoreIndexWithAuthHeaders() {
		// A missing preference becomes an empty string, so each header and query parameter is
		// still sent, for example "kalib_id=" with no value.
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("X-Kalib-Uid", mPreferences.getString("createUUIDFirstTimeOpenApp", ""));
		extraHeaders.put("Authorization", mPreferences.getString("kalibUserAuthToken", ""));

		// Uri.encode escapes each token so characters such as "&" or "=" inside a value cannot
		// break the query string.
		String addQuery = "drdb_token=" + Uri.encode(mPreferences.getString("OAuth2Token", ""))
				+ "&kalib_token=" + Uri.encode(mPreferences.getString("kalibUserAuthToken", ""))
				+ "&kalib_id=" + Uri.encode(mPreferences.getString("kalibUserId", ""));
		webview.loadUrl(Configuration.KALIB_BOOK_DL_HISTORY_URL_HTTP(getApplicationContext()) + "?" + addQuery, extraHeaders);
    }	
    
	private void initActionBar(){
		// Home opens MainActivity and finishes this screen, so back from there does not return
		// here.
		homeAction = new AbstractAction(R.drawable.home) {

			@Override
			public void performAction(View view) {
				Intent intent = new Intent(HistoryActivity.this,MainActivity.class);
				startActivity(intent);
				finish();
			}
		};
		actionBar.setHomeAction(homeAction);
		
		
		prevAction = new AbstractAction(R.drawable.arrow_left) {

			@Override
			public void performAction(View view) {
				if(webview.canGoBack()){
					webview.goBack();
				}
			}
		};
		
		
		nextAction = new AbstractAction(R.drawable.arrow_right) {

			@Override
			public void performAction(View view) {
				if(webview.canGoForward()){
					webview.goForward();
				}
			}
		};
		
		// Stop and refresh swap places with each other, so at most one of them shows at a time.
		stopAction = new AbstractAction(R.drawable.stop) {

			@Override
			public void performAction(View view) {
				webview.stopLoading();
				actionBar.removeAction(stopAction);
				actionBar.addAction(refreshAction);
			}
		};
		
		refreshAction = new AbstractAction(R.drawable.refresh) {

			@Override
			public void performAction(View view) {
				actionBar.removeAction(refreshAction);
				actionBar.addAction(stopAction);
				webview.reload();
			}
		};
		
		actionBar.addAction(prevAction);
		actionBar.addAction(nextAction);
		actionBar.addAction(refreshAction);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A download still in progress gets its progress dialog back, since onPause dismissed it.
		if(downloadable){
			HistoryActivity.this.showDialog(PROGRESS_DIALOG);
		} else {
			// Otherwise a leftover progress dialog is closed, unless the activity is already
			// finishing.
			if (!isFinishing() && downloadDialog != null) {
				downloadDialog.dismiss();
			}
		}
		
		// Get tracker.
		Tracker tracker = EasyTracker.getInstance(this);
		// Set screen name.
		tracker.set("&cd", "ストア");
		// Send a screen view.
		tracker.send(MapBuilder.createAppView().build());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Both dialogs are dismissed whenever they exist; onResume brings back only the progress
		// dialog, and only while a download runs.
		if (downloadDialog != null) {
			dismissDialog(PROGRESS_DIALOG);
	}
	if (waitDialog != null) {
				dismissDialog(WAIT_DIALOG);
			
	}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	         case KeyEvent.KEYCODE_BACK:
	             // Back walks the WebView history first and finishes the activity only from the
	             // first page; returning true consumes the key either way.
	             if (webview.canGoBack())
	                 webview.goBack();
	             else {
	                 finish();
	             }
	             return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	 /**
	  * Posts a notification at the current counter value and returns that id, then moves the
	  * counter on; the first call returns 0 and leaves number at 1. nBuilder is shared by the
	  * three notification methods, so each one resets the icon, ticker, number, title, text and
	  * intent it needs.
	  */
	 public int newNotification(String gBookName,int progress){
	    	mManager = (NotificationManager )
	    			getSystemService(NOTIFICATION_SERVICE);
	    	if(nBuilder == null){
	    		nBuilder = new Notification.Builder(
	    				getApplicationContext());
	    	}

	    	// From API 31 a PendingIntent must declare mutability, so FLAG_IMMUTABLE is passed
	    	// there and no flags on older versions.
	    	PendingIntent pi = PendingIntent.getActivity(
	    			getApplicationContext(),
	    			0,
	    			new Intent(),
	    			android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0
	    			);

	    	nBuilder.setSmallIcon(R.drawable.ic_launcher);
	    	nBuilder.setTicker(getString(R.string.downloading));
	    	nBuilder.setNumber(number);
	    	nBuilder.setContentTitle(gBookName).
	    	setContentText(Integer.toString(progress)+"%").
	    	setContentIntent(pi);
	    	notification = nBuilder.build();
	    	mManager.notify(number,notification);
	    	number++;
	    	return (number-1);
	    }
	    
    /**
     * Reposts under id num so the download's one notification is replaced. Progress 100 switches
     * the title prefix from in progress to complete; the text is always the percentage, for
     * example "40%".
     */
    public void updateNotification(String gBookName,int progress,int num){
    	mManager = (NotificationManager )
    			getSystemService(NOTIFICATION_SERVICE);
    	if(nBuilder == null){
    		nBuilder = new Notification.Builder(
    				getApplicationContext());
    	}

    	PendingIntent pi = PendingIntent.getActivity(
    			HistoryActivity.this,
    			0,
    			new Intent(getApplicationContext(),HistoryActivity.class),
    			android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0
    			);

    	nBuilder.setSmallIcon(R.drawable.ic_launcher);
    	nBuilder.setTicker(getString(R.string.downloading));
    	nBuilder.setNumber(num);
    	if(progress==100){
    		nBuilder.setContentTitle("ダウンロード完了:"+gBookName).
        	setContentText(Integer.toString(progress)+"%").
        	setContentIntent(pi);
    		notification = nBuilder.build();
    	} else {
    		nBuilder.setContentTitle("ダウンロード中:"+gBookName).
        	setContentText(Integer.toString(progress)+"%").
        	setContentIntent(pi);
    		notification = nBuilder.build();
    	}

    	mManager.notify(num,notification);
    }
    
    /**
     * Reuses id num so the in-progress notification is overwritten by one whose text says the
     * download was cancelled.
     */
    public void cancelNotification(String gBookName,int num){
    	mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	if (nBuilder == null) nBuilder = new Notification.Builder(getApplicationContext());
    	PendingIntent pi = PendingIntent.getActivity(
    			HistoryActivity.this,
    			0,
    			new Intent(getApplicationContext(),HistoryActivity.class),
    			android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0
    			);

    	nBuilder.setSmallIcon(R.drawable.ic_launcher);
    	nBuilder.setTicker(getString(R.string.downloading));
    	nBuilder.setNumber(num);
 
		nBuilder.setContentTitle(gBookName).
    	setContentText("キャンセルされました。").
    	setContentIntent(pi);
		notification = nBuilder.build();
   
    	mManager.notify(num,notification);
    }

	
	/**
	 * 通信状態が悪く、ページを表示することができなかった場合に表示するエラー
	 */
	private void alertCantConnectNet(){
		String errorText = "インターネットに接続できません。";
		Toast toast = Toast.makeText(HistoryActivity.this, errorText, Toast.LENGTH_LONG);
		// Halving the default offsets moves the centered toast slightly toward the middle.
		toast.setGravity(Gravity.CENTER, toast.getXOffset()/2, toast.getYOffset()/2);
		toast.show();
	}
	
    /**
     * アラートダイアログを表示
     * @param title ダイアログタイトル
     * @param message ダイアログメッセージ
     */
    private void showAlertDialog(String title, String message) {
        // The only button finishes the activity, so every error alert ends this screen once it is
        // confirmed.
        AlertDialog.Builder builder = new AlertDialog.Builder(HistoryActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        AlertDialog dialog = builder.create();
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "はい", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HistoryActivity.this.finish();
            }

        });
        dialog.show();
    }
	
	/**
	 * The book fields and destFile are filled on the background thread by downloadToDestFolder and
	 * read in onPostExecute after doInBackground returns.
	 */
	private class DownloadFileTask extends AsyncTask<String, Integer, String> {
		String bookId = "";
		String bookTitle = "";
		String bookAuthor = "";
		String bookPublisher = "";
		String bookPublishDate = "";
		File destFile;
		/**
		 * Content length from the response entity, which is negative when the server sends no
		 * length.
		 */
		long lenghtOfFile;
		long total;
		/**
		 * The exception that ended the transfer, or a low-space IOException from the read loop;
		 * onPostExecute picks its alert by this value's type.
		 */
		Exception failure;
		private String destFileExt;
		// 引数のクライアントは使わず、新しいクライアントを返す
		private DefaultHttpClient sslClient(HttpClient client) {
			return new DefaultHttpClient();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// showDialog creates the dialog synchronously through onCreateDialog, so
			// downloadDialog is set before setProgress uses it.
			HistoryActivity.this.showDialog(PROGRESS_DIALOG);
			HistoryActivity.this.downloadDialog.setProgress(0);
			HistoryActivity.this.downloadable = true;
		}
		 private String getUser() {
			 return Configuration.KALIB_BASIC_USER;
		 }
		 
		 private String getPassword() {
			 return Configuration.KALIB_BASIC_PASSWORD;
		 }
		 
		@Override
		protected String doInBackground(String... params) {
			
			// Only the first argument is used: the URL passed from startDownloadIfNeeded.
			final String url = params[0];
			final DefaultHttpClient defaultHttpClient = initDefaultHttpClient();
			final HttpGet get = initHttpGet(url);
			final HttpContext httpContext = new BasicHttpContext();
			// The cookie store is placed in the context so cookies received during the request
			// land in the client's store.
			httpContext.setAttribute(ClientContext.COOKIE_STORE, defaultHttpClient.getCookieStore());

			// Every exception is caught and kept in failure, so the connection shutdown below runs
			// whether the transfer succeeds or fails.
			try {

				/** 外部ストレージ有効性チェック **/
				StorageUtils.checkExternalStorageEnable();
		        
				/** ダウロード実行 **/
						HttpResponse response = defaultHttpClient.execute(get, httpContext);

						downloadToDestFolder(url,get,
								httpContext, response);

			} catch (FileNotFoundException se) {
				se.printStackTrace();
				failure = se;

			} catch (NotSafeStorageStateException e) {
				e.printStackTrace();
				failure = e;
			} catch (LowExternalStorageException e) {
				e.printStackTrace();
				failure = e;
			} catch (IOException e) {
				e.printStackTrace();
				failure = e;		
			} catch (Exception e) {
				e.printStackTrace();
				failure = e;
			} 
			defaultHttpClient.getConnectionManager().shutdown();
			// The result is always null; success or failure is carried by failure and downloadable
			// instead.
			return null;
		}
		
		public HttpGet initHttpGet(String url) {
			final HttpGet get = new HttpGet(url);
			String kalibUid = mPreferences.getString("createUUIDFirstTimeOpenApp", "");
			String authToken = mPreferences.getString("kalibUserAuthToken", "");
			// the tokens go to the configured server only, not to a link's other host
			boolean toServer = Configuration.KALIB_ROOT_URL(getApplicationContext()).equalsIgnoreCase(get.getURI().getHost());
			if (toServer) {
				get.setHeader("X-Kalib-Uid", kalibUid);
				get.setHeader("Authorization", authToken);
			}
			// Cookies and the User-Agent are sent to any host; only the token headers depend on
			// toServer.
			String cookieSrc = CookieManager.getInstance().getCookie(url);
			get.setHeader("Cookie", cookieSrc);
			get.setHeader("User-Agent", userAgent);
			if (toServer) {
				get.setHeader("drdb_token", mPreferences.getString("OAuth2Token", ""));
				get.setHeader("kalib_token", mPreferences.getString("kalibUserAuthToken", ""));
				get.setHeader("kalib_id", mPreferences.getString("kalibUserId", ""));
			}
			return get;
		}
		
		public DefaultHttpClient initDefaultHttpClient() {
			BasicHttpParams params = new BasicHttpParams();
			// Both the socket read timeout and the connect timeout are 10 seconds.
			HttpConnectionParams.setSoTimeout(params, 10000);
			HttpConnectionParams.setConnectionTimeout(params, 10000);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			Scheme httpScheme = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
			schemeRegistry.register(httpScheme);
			DefaultHttpClient client = new DefaultHttpClient();
			// sslClient ignores the client built here and returns a fresh one, so the scheme
			// registry and connection manager do not reach the result; the timeouts still apply
			// through setParams below.
			client = sslClient(new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params));
			
			CredentialsProvider credProvider = client.getCredentialsProvider();
			// These credentials are offered only for the configured root host on port 80.
			credProvider.setCredentials(
					new AuthScope(Configuration.KALIB_ROOT_URL(getApplicationContext()), 80),
					new UsernamePasswordCredentials(getUser(), getPassword()));
			client.setParams(params);

			client.getParams().setParameter(ClientPNames.COOKIE_POLICY,   CookiePolicy.RFC_2109);
			return client;
		}
		
		/**
		 * Returns the filename parameter from Content-Disposition, quoted or not; with several,
		 * the last one found wins. It returns an empty string when there is none. For example,
		 * attachment; filename="a.epub" gives a.epub.
		 */
		public String getFileNameFromResponseHeader(HttpResponse response){
			String fileName = "";

			for(final Header header : response.getHeaders("Content-Disposition")){
				// the filename parameter, quoted or not
				for (HeaderElement element : header.getElements()) {
					if (element.getParameterByName("filename") != null) fileName = element.getParameterByName("filename").getValue();
				}
			}
			return fileName;
		}
		
		private void downloadToDestFolder(
				String url,
				HttpGet get,
				HttpContext httpContext ,HttpResponse response) throws Exception{

			String fileName = getFileNameFromResponseHeader(response);
			
	        // The downloads folder is created on demand before any file is resolved inside it.
	        File destFolder = new File(Configuration.getExternalStorageDownloadsFolder());
			if(!destFolder.exists()) {
				destFolder.mkdirs();
			}

			// The last path segment is the fallback name. For ".../file.epub?export=download" the
			// query is cut at the last "?", giving "file.epub"; a header file name replaces it.
			_fileName = url.substring(url.lastIndexOf('/') + 1);
			
			if(fileName.isEmpty()){
				_fileName = _fileName.substring(0, _fileName.lastIndexOf('?'));
			} else {
				_fileName = fileName;
			}
	
			// Each field takes the text after the last occurrence of its key, up to the next "&"
			// or the end of the URL, then URL-decodes it as UTF-8. For example,
			// "bookTitle=A%20B&bookId=7" gives "A B".
			if(url.contains("bookTitle=")){
				bookTitle = url.substring(url.lastIndexOf("bookTitle=") + "bookTitle=".length(), url.length());
				int fNum = bookTitle.indexOf("&");
				if(fNum==-1){
					fNum = bookTitle.length();
				}
				bookTitle = bookTitle.substring(0,fNum);
				bookTitle = java.net.URLDecoder.decode(bookTitle,"UTF8").toString();
			}
			
			// bookId= is preferred over book_id=; an empty id falls back to the file name so
			// LibraryActivity always gets a non-empty id.
			if(url.contains("bookId=")){
				bookId = url.substring(url.lastIndexOf("bookId=") + "bookId=".length(), url.length());
				int fNum = bookId.indexOf("&");
				if(fNum==-1){
					fNum = bookId.length();
				}
				bookId = bookId.substring(0,fNum);
				bookId = java.net.URLDecoder.decode(bookId,"UTF8").toString();
				
				if(bookId.isEmpty()){
					bookId = _fileName;
				}
				
			} else if(url.contains("book_id=")){
				
				bookId = url.substring(url.lastIndexOf("book_id=") + "book_id=".length(), url.length());
				int fNum = bookId.indexOf("&");
				if(fNum==-1){
					fNum = bookId.length();
				}
				bookId = bookId.substring(0,fNum);
				bookId = java.net.URLDecoder.decode(bookId,"UTF8").toString();
				
				if(bookId.isEmpty()){
					bookId = _fileName;
				}
			}
			
			if(url.contains("bookAuthor=")){
				bookAuthor = url.substring(url.lastIndexOf("bookAuthor=") + "bookAuthor=".length(), url.length());
				int fNum = bookAuthor.indexOf("&");
				if(fNum==-1){
					fNum = bookAuthor.length();
				}
				bookAuthor = bookAuthor.substring(0,fNum);
				bookAuthor = java.net.URLDecoder.decode(bookAuthor,"UTF8").toString();
			}
			
			if(url.contains("bookPublisher=")){
				bookPublisher = url.substring(url.lastIndexOf("bookPublisher=") + "bookPublisher=".length(), url.length());
				int fNum = bookPublisher.indexOf("&");
				if(fNum==-1){
					fNum = bookPublisher.length();
				}
				bookPublisher = bookPublisher.substring(0,fNum);
				bookPublisher = java.net.URLDecoder.decode(bookPublisher,"UTF8").toString();
			}
			
			if(url.contains("bookPublishDate=")){
				bookPublishDate = url.substring(url.lastIndexOf("bookPublishDate=") + "bookPublishDate=".length(), url.length());
				int fNum = bookPublishDate.indexOf("&");
				if(fNum==-1){
					fNum = bookPublishDate.length();
				}
				bookPublishDate = bookPublishDate.substring(0,fNum);
				bookPublishDate = java.net.URLDecoder.decode(bookPublishDate,"UTF8").toString();
			}
			
			// This first notification is titled with the header file name, which is empty when the
			// header gave none; later updates use _fileName.
			notification_num = newNotification(fileName,0);
			// The decoded name must resolve inside the downloads folder, so a name such as "../x"
			// ends the download with an IOException.
			destFile = resolveInFolder(destFolder, 
									java.net.URLDecoder.decode( _fileName));

			long already = 0;
			// 既に存在するファイルの場合Rangeヘッダを設定する
			if ( destFile.exists() ) {
				get.setHeader("Range", String.format("bytes=%d-",destFile.length()));
				already = destFile.length();
			}
			StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();
			// Only 200 and 206 are accepted; any other status becomes a FileNotFoundException,
			// which onPostExecute shows as a book-not-found alert.
			if (statusCode != 200 && statusCode != 206) {
				throw new FileNotFoundException(url + " -> " + statusCode);
			}
			
			//　ストアの書籍の場合、サイズチェック
			lenghtOfFile = response.getEntity().getContentLength();
			// An existing file at least as long as the reported length starts over. An unknown
			// length (negative) always passes this test, so such downloads always restart from
			// zero.
			if(already >= lenghtOfFile){
				destFile.delete();
				already =0;
			}
			// A 200 response carries the whole body, so bytes kept from before would be duplicated
			// by the append.
			if(statusCode == 200){
				destFile.delete();
				already =0;
			}
			
			// Append mode keeps the bytes counted in already when a 206 response resumes the file.
			FileOutputStream outs = new FileOutputStream(destFile, true);
            InputStream ins = response.getEntity().getContent();
	   			byte[] buff = new byte[100 * 1024];
	   			total = already;
	   			int readLen = 0;
	   			
	   			long lastPublished = 0;
	 	   		// The loop ends at end of stream or as soon as the cancel flag is cleared, for
	 	   		// example by the dialog's cancel button.
	 	   		while ((readLen = ins.read(buff)) > 0 && downloadable) {
					// Storage is rechecked on every chunk. The "no space" message is what
					// onPostExecute matches to show the low-space alert.
					if(StorageUtils.isLowExternalMemory()){
	   					downloadable = false;
					
						failure = new IOException("no space");
						break;
	   				}
					
					if(isCancelled()){
						return;
					}
	   				if(readLen == 0){
	   					continue;
	   				}
	   				total += readLen;
	   				// Progress is published only after at least 25 KiB more has arrived. The
	   				// percentage is total*100/length, so 512000 of 1024000 bytes gives 50.
	   				if(total - lastPublished > 25 * 1024){
						publishProgress((int) ((total * 100) / lenghtOfFile));
	   					lastPublished = total;
	   				}
	   				outs.write(buff,0,readLen);
				} 
	 	   		outs.close(); 
				// On completion the file is split by FileEncryptor and the plain file is deleted.
				// destFile keeps its path and extension, which onPostExecute passes on.
				if(downloadable){
					FileEncryptor fileEncryptor = new FileEncryptor(destFile);
					fileEncryptor.split();
				
	                destFileExt = FileUtils.getExtensionWithDot(destFile);
	
	                destFile.delete();
				}else{
					// A stopped transfer leaves no partial file behind.
					if(destFile.exists()){
						destFile.delete();
					}
				}
		}

		/**
		 * Canonical paths resolve ".." and symbolic links. The trailing separator stops a sibling
		 * such as "/d/dl2" from passing as inside "/d/dl".
		 */
		private File resolveInFolder(File folder, String name) throws IOException {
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

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The bar is first set to the percentage, then rescaled to bytes, with max set to the
			// length and progress to the total, so it ends on a byte scale. The notification still
			// gets the percentage.
			if (HistoryActivity.this.downloadDialog != null) {
				HistoryActivity.this.downloadDialog.setProgress(values[0]);
				HistoryActivity.this.downloadDialog.setMax((int) lenghtOfFile);
				HistoryActivity.this.downloadDialog.setProgress((int) total);
			}
			updateNotification(_fileName, values[0],notification_num);
		}
		
		@Override
		protected void onPostExecute(String result) {
			 // Success needs no cancellation, no failure and a still-set flag. A user cancel
			 // leaves failure null and the flag false, so neither branch below runs.
			 HistoryActivity.this.dismissDialog(PROGRESS_DIALOG);
			 if(isCancelled()){
				 if(destFile.exists()){
					 destFile.delete();
					 
				 }	
			 }
			if (!isCancelled()
					&& failure == null
					&& HistoryActivity.this.downloadable) {
                
				//エンコードのすんだファイルをLibraryActivity に渡す。
                Intent intent = new Intent(HistoryActivity.this, LibraryActivity.class);
                intent.putExtra("fileAbsolutePath", destFile.getAbsolutePath());
                intent.putExtra("isNeedStoreBook", true);
                // The extension recorded before the plain file was deleted decides the PDF and ZIP
                // flags, compared case-insensitively.
                intent.putExtra("isPdf",".pdf".equals(destFileExt.toLowerCase()));
                intent.putExtra("isZip",".zip".equals(destFileExt.toLowerCase()));
                intent.putExtra("bookId", this.bookId);
                intent.putExtra("bookTitle", this.bookTitle);
                intent.putExtra("bookAuthor", this.bookAuthor);
                intent.putExtra("bookPublisher", this.bookPublisher);
                intent.putExtra("bookPublishDate", this.bookPublishDate);
                intent.putExtra("TIMESTAMP", System.currentTimeMillis());
                HistoryActivity.this.setResult(Activity.RESULT_OK, intent);
                // NEW_TASK is set because the activity is started from the application context
                // rather than from this activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
                HistoryActivity.this.finish();
				
			} else if(failure!=null){// error 
			
				// Error cleanup removes both the plain file and any pieces already split from it.
				if(!isFinishing()){
					HistoryActivity.this.downloadDialog.dismiss();
				}
				
                if (destFile != null && destFile.exists()) {
					Log.i("doDeleteBook", " delete  " + destFile);
					destFile.delete();
				}
				if (destFile != null) {
					new FileEncryptor(destFile).deleteAllSplitedFiles();
				}

				// This test comes first, so the read loop's "no space" IOException gets the
				// low-space alert instead of the generic network one.
				if(failure instanceof IOException
						&& failure.getMessage() != null
						&& failure.getMessage().contains("space")){
	                HistoryActivity.this.showAlertDialog("エラー", "容量が不足しています。別の書籍や"+ PackageResourceLocalizer.getAppNameString(getApplicationContext())+ "以外のアプリを削除してから再度お試し下さい。");
	                if (destFile.exists()) {
	                	destFile.delete();
	                }
				} else if(failure instanceof FileNotFoundException){
	    				
		               HistoryActivity.this.showAlertDialog("エラー", "書籍本体は見つかりませんでした。ストアからこの書籍を再度ダウンロードしてください。");
				} else if(failure instanceof LowExternalStorageException){
		                HistoryActivity.this.showAlertDialog("エラー", "容量が不足しています。別の書籍や"+ PackageResourceLocalizer.getAppNameString(getApplicationContext())+ "以外のアプリを削除してから再度お試し下さい。");
				} else if(failure instanceof NotSafeStorageStateException){
		                HistoryActivity.this.showAlertDialog("エラー", "SDカードが接続されていません。");			
				} else {
							HistoryActivity.this.showAlertDialog("エラー", "ネットの調子が悪くてダウンロードできません。暫く待ってから再度お試し下さい。");
				}
			}

	 }
  }
}
