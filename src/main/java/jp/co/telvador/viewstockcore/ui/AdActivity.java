/*
 * Shows a web page in an embedded WebView and turns any link whose URL contains export=download
 * into a book download that runs in the background. The WebViewClient intercepts navigation and
 * starts DownloadFileTask, which reuses the WebView's cookies and user agent and streams the
 * response into the downloads folder. While it runs, a progress dialog and a status-bar
 * notification report the bytes received; at the end the file is split with FileEncryptor and the
 * plain copy is deleted. The downloadable flag is shared between the UI thread and the task: it
 * arms the copy loop, and cancelling the dialog clears it to stop the loop. On success the task
 * opens LibraryActivity with the file path and book details parsed from the URL query; on failure
 * it shows an alert whose OK button closes this screen.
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
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.markupartist.android.widget.ActionBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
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
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.emdev.utils.FileUtils;

@SuppressLint("SetJavaScriptEnabled")
public class AdActivity extends Activity {
    WebView webview;
    
    /**
     * Set true in onPreExecute and cleared by the progress dialog's cancel paths or by the
     * low-space check. The copy loop in downloadToDestFolder reads it on every chunk, so clearing
     * it on the UI thread stops the transfer after the current chunk. onResume also uses it to
     * decide whether to show the progress dialog again.
     */
    protected boolean downloadable;
    /**
     * Default shared preferences, read by initHttpGet for the stored user id and token; assigned
     * in onCreate, before any download can start.
     */
    private SharedPreferences mPreferences;

    /**
     * Shared progress dialog for downloads; only onCreateDialog assigns it, so it stays null until
     * showDialog(PROGRESS_DIALOG) has run once, which onPreExecute does before calling
     * setProgress.
     */
    private ProgressDialog downloadDialog = null;
    private ProgressDialog waitDialog; // ローディングダイアログ

    /**
     * Next notification id handed out by newNotification; it only grows, so each download in this
     * activity instance gets its own status-bar entry.
     */
    private int number = 0;
    /**
     * Name of the file being downloaded, set by downloadToDestFolder on the background thread and
     * read for notification titles, including by the cancel listener; it is empty before the first
     * download.
     */
    private String mCurrentFileName = "";
    /**
     * Id returned by newNotification for the current download, so progress, completion and cancel
     * updates replace that same entry instead of adding new ones.
     */
    private int mNotificationNumber = 0;
    private Notification mNotification;
    private Notification.Builder mNotificationBuilder;
    /**
     * Captured from the WebView in onPageFinished and sent by initHttpGet, so the download request
     * uses the same user agent as the page; it is null if no page has finished loading yet.
     */
    private String userAgent;
    private ActionBar actionBar;
    private ActionBar.Action menuAction;
    
    /**
     * Ids for the managed dialogs built in onCreateDialog; showDialog and dismissDialog must use
     * the same id for a given dialog.
     */
    private final int PROGRESS_DIALOG = 1;
    private final int WAIT_DIALOG = 2;

    static {
        // Runs once, when the class is loaded, and sets process-wide system properties, so the
        // keep-alive setting reaches any code in the process that reads them, not only this
        // activity.
        System.setProperty("http.keepAlive", "false");
        System.setProperty("https.keepAlive", "false");
    }

    private String trackingName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Must come before setContentView, because a window feature cannot be requested after
    	// content has been added.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.activity_coffeebreak);
    	webview = (WebView) findViewById(R.id.webView1);
    	WebSettings webSettings = webview.getSettings();
    	// JavaScript is on, while automatic pop-ups and multiple windows stay off, so links that
    	// would open a new window load in this WebView instead.
    	webSettings.setJavaScriptEnabled(true);
    	webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
    	webSettings.setSupportMultipleWindows(false);
    	webSettings.setBuiltInZoomControls(true);//zoom
    	webSettings.setSupportZoom(true);
    	// Overview mode plus a wide viewport lays pages out at their declared width and zooms out
    	// to fit, and the built-in controls let the user zoom back in.
    	webSettings.setLoadWithOverviewMode(true);
    	webSettings.setUseWideViewPort(true);
    	
    	// The launching intent must carry a url extra; getExtras returns null when no extras were
    	// put, and this line would then throw and end onCreate.
    	String url = getIntent().getExtras().getString("url");    	
        webview.setWebViewClient(new WebViewClient() {
            // Treats any URL containing export=download anywhere in its text as a file to fetch.
            // Returns true only when DownloadFileTask was started, so the WebView does not also
            // navigate there. When storage is low or unavailable it shows an alert, whose OK
            // closes the activity, and returns false.
            boolean startDownloadIfNeeded(String url) {
                // ダウンロード処理
                if (url.contains("export=download")) {
                    try {
                        // isLowExternalMemory throws NotSafeStorageStateException when external
                        // storage cannot be used; that case is caught below and given a different
                        // message.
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
                    // URL からダウンロード
                    new DownloadFileTask().execute(url);
                    return true;
                }
                return false;
            }
            
            // ページ遷移時 
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	if (startDownloadIfNeeded(url))
            		return true;
            	// URLs without export=download fall back to the default handling, which lets the
            	// WebView load them itself.
            	return super.shouldOverrideUrlLoading(view, url);
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // waitDialog is non-null only after WAIT_DIALOG was created through
                // onCreateDialog; dismissDialog throws for an id that was never shown, so this
                // check guards the call.
                if (waitDialog != null) {
                    dismissDialog(WAIT_DIALOG);
                }

                DefaultHttpClient httpClient = new DefaultHttpClient();
                CookieManager cookieManager = CookieManager.getInstance();

                String cookie = cookieManager.getCookie(url);
                // Cookie がある場合はCookie を HttpClient へ設定
                if (cookie != null) {
                    String[] pairs = cookie.split(";");
                    CookieStore store = httpClient.getCookieStore();
                    for (String pair : pairs) {
                        String[] c = pair.trim().split("=");
                        // 値が無い場合の indexOutOfBounds 対策
                        if (c.length == 1) {
                            continue;
                        }
                        BasicClientCookie b = new BasicClientCookie(c[0], c[1]);
                        b.setDomain("store.example");
                        b.setPath("/");
                        store.addCookie(b);
                    }
                }
                // User Agent を取得
                httpClient
                        .getParams()
                        .setParameter(CoreProtocolPNames.USER_AGENT,
                                webview.getSettings().getUserAgentString());
                // Kept in a field for DownloadFileTask, because WebView methods must be called on
                // the UI thread and the task reads this copy instead.
                userAgent = webview.getSettings().getUserAgentString();
            }

        });//WebViewClient end

        // ロード処理
        webview.loadUrl(url);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        initDownloadDialog(); // ダウンロードダイアログのセットアップ
        // set ActionBar
        actionBar = (ActionBar) findViewById(R.id.coffee_actionbar);
        initActionBar();
    }

    private void initActionBar() {
        // Single action-bar button; tapping it opens the popup menu anchored to the button's view.
        menuAction = new ActionBar.AbstractAction(R.drawable.ic_bookmenu) {
            @Override
            public void performAction(View view) {
                showPopup(view);
            }
        };
        actionBar.addAction(menuAction);
    }
    
    /**
     * Calls the hidden setOptionalIconsVisible through reflection so the popup shows the icons
     * from the menu resource. Any failure, such as the internal class or method being absent on a
     * device, is printed and ignored, and the menu then shows without icons.
     */
    private void setIconEnable(Menu menu, boolean visible)
    {
        try {
            Class<?> builder = Class.forName("com.android.internal.view.menu.MenuBuilder");
            Method m = builder.getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            m.setAccessible(true);
            m.invoke(menu, visible);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void showPopup(View v) {
        // Themed wrapper, so the popup takes ToolbarTheme styling instead of the application
        // context's default theme.
        Context wrapper = new ContextThemeWrapper(getApplicationContext(), R.style.ToolbarTheme);
        PopupMenu popup = new PopupMenu(wrapper, v);
        MenuInflater inflater = getMenuInflater();
        // Same menu resource as onCreateOptionsMenu, and the listener below handles the same ids
        // as onOptionsItemSelected, so a change to one handler belongs in the other too.
        inflater.inflate(R.menu.coffee_menu, popup.getMenu());
        setIconEnable(popup.getMenu(), true);
        popup.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
            	Log.i("CoffeeBreak Menu", item.toString());
            	// Back and forward do nothing when the history has no entry in that direction, but
            	// they still report the item as handled.
            	if(item.getItemId() == R.id.back) {
                	if (webview.canGoBack()) {
                		webview.goBack();
                	}
                	return true;
                }
            	if(item.getItemId() == R.id.foward) {
                	if (webview.canGoForward()) {
                		webview.goForward();
                	}
                	return true;
                }
            	if(item.getItemId() == R.id.refresh) {
                	webview.reload();
                	return true;
                }
                // Home opens MainActivity and finishes this screen, so Back from there does not
                // return to the web page.
                if (item.getItemId() == R.id.home) {
                	Intent intent = new Intent(AdActivity.this, MainActivity.class);
                	AdActivity.this.startActivity(intent);
                	AdActivity.this.finish();
                	return true;
                }
                // Unknown ids return false, which leaves the click to the default handling.
                return false;
            }
        });
        
        popup.show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Legacy managed dialogs: the platform calls this on the first showDialog for an id and
        // keeps the result, reusing it on later showDialog calls for the same id.
        Dialog dialog = super.onCreateDialog(id);

        ProgressDialog pd = null;
        switch (id) {
        case PROGRESS_DIALOG:
            // ダイアログが消え去っている場合再度生成
            if (downloadDialog == null) {
                downloadDialog = initDownloadDialog();
            }
            pd = downloadDialog;
            dialog = pd;
            break;
        case WAIT_DIALOG:
            // The new dialog is stored in waitDialog so that onPageFinished can tell it exists
            // before dismissing it.
            waitDialog = pd = new ProgressDialog(this);
            pd.setOwnerActivity(this);
            pd.setTitle(R.string.loading);
            dialog = pd;
            break;
        }
        return dialog;
    }
    
	/**
	 * The builder is created once and reused, so the title, text and content intent from an
	 * earlier call stay on it until overwritten. Each caller sets its own fields afterwards and
	 * builds again.
	 */
	private void initNotification(int number) {
        if (mNotificationBuilder == null) {
            mNotificationBuilder = new Notification.Builder(getApplicationContext());
        }
        int icon = R.drawable.ic_launcher;
        CharSequence tickerText = getString(R.string.downloading);
        mNotificationBuilder.setSmallIcon(icon);
        mNotificationBuilder.setTicker(tickerText);
        // Callers pass either the next free id or the current download's id as the number shown on
        // the notification.
        mNotificationBuilder.setNumber(number);
        mNotification = mNotificationBuilder.build();
    }
    
    @SuppressWarnings("deprecation")
    protected ProgressDialog initDownloadDialog() {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setIndeterminate(false);
        // Starts as a 0 to 100 scale, but onProgressUpdate resets the maximum to the file's byte
        // length once data arrives.
        pd.setMax(100);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        // dialog.cancel in the Cancel button fires the OnCancelListener below, which also clears
        // downloadable, dismisses the dialog and turns the notification into a cancelled entry.
        pd.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        downloadable = false;
                    }
                });
        pd.setMessage(getString(R.string.downloading));
        // This overrides the false set above, so the Back key can also cancel the dialog and runs
        // the same OnCancelListener as the Cancel button.
        pd.setCancelable(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clearing the flag makes the copy loop in downloadToDestFolder exit after the
                // current chunk, and the partial file is then deleted there because downloadable
                // is false.
                downloadable = false;
                dismissDialog(PROGRESS_DIALOG);
                // Reuses the current download's notification id, so the cancelled message replaces
                // the progress entry.
                cancelNotification(mCurrentFileName, mNotificationNumber);
            }
        });
        return pd;
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.coffee_menu, menu); 
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Handles the same ids as the popup listener in showPopup; back and forward do nothing at
    	// either end of the history but still consume the selection.
    	if(item.getItemId() == R.id.back) {
    		if (webview.canGoBack()) {
    			webview.goBack();
    		}
    		return true;
    	}
    	if(item.getItemId() == R.id.foward) {
    		if (webview.canGoForward()) {
    			webview.goForward();
    		}
    		return true;
    	}
    	if(item.getItemId() == R.id.refresh) {
    		webview.reload();
    		return true;
    	}
    	if (item.getItemId() == R.id.home) {
    		Intent intent = new Intent(this, MainActivity.class);
    		this.startActivity(intent);
    		this.finish();
    		return true;
    	}
    	return false;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back first walks the WebView history and finishes the activity only when there is
    	// nothing to go back to; returning true stops the default handling in both cases.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if (webview.canGoBack()) {
    			webview.goBack();
    		} else {
    			finish();
    		}
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Posts a new notification under the current value of number, then increments it and returns
     * the id actually used, so the caller can update that entry later. Example: on the first call
     * number is 0, the notification is posted as id 0, number becomes 1 and 0 is returned; the
     * next call posts id 1.
     */
    private int newNotification(String title, int percent) {
        initNotification(number);
        // ステータスバーをクリック時のPendingIntentの設定
        PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(), 0, new Intent(), android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
        // 通知を作成          
        mNotificationBuilder.setContentTitle(title)
                            .setContentText(Integer.toString(percent) + "%")
                            .setContentIntent(contentIntent);
        mNotification = mNotificationBuilder.build();

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(number, mNotification);
        // 次回のためにカウントアップ
        number++;
        // 表示した通知番号を返し値とする
        return number - 1;
    }

    /**
     * Rebuilds the notification and reposts it under an existing id, which replaces that entry
     * instead of adding a new one. Only a percent of exactly 100 gets the completed title prefix;
     * every other value gets the in-progress prefix.
     */
    private void updateNotification(String title, int percent, int number) {
        initNotification(number);
        // ステータスバーをクリック時の処理の設定
        PendingIntent contentIntent = PendingIntent.getActivity(AdActivity.this, 0,
                new Intent(getApplicationContext(), AdActivity.class), android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
        // 通知を作成
        // このとき、ダウンロードが完了していたらテキスト表示を変更
        if (percent == 100) {
            mNotificationBuilder.setContentTitle("ダウンロード完了:" + title)
                                .setContentText(Integer.toString(percent) + "%")
                                .setContentIntent(contentIntent);
            mNotification = mNotificationBuilder.build();
        } else {
            mNotificationBuilder.setContentTitle("ダウンロード中:" + title)
                                .setContentText(Integer.toString(percent) + "%")
                                .setContentIntent(contentIntent);
            mNotification = mNotificationBuilder.build();
        }

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(number, mNotification);
    }

    /**
     * Posts the cancelled message under the given id so it replaces the running download's
     * progress entry. The title is the file name, which is empty if the cancel happens before
     * downloadToDestFolder has set it.
     */
    private void cancelNotification(String title, int number) {
        initNotification(number);
        PendingIntent contentIntent = PendingIntent.getActivity(AdActivity.this, 0,
                new Intent(getApplicationContext(), AdActivity.class), android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);

        mNotificationBuilder.setContentTitle(title)
                            .setContentText("キャンセルされました。")
                            .setContentIntent(contentIntent);
        mNotification = mNotificationBuilder.build();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(number, mNotification);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the activity returns to the foreground, a download that is still running gets its
        // progress dialog shown again. Otherwise any leftover download dialog is dismissed, except
        // while the activity is finishing.
        if (downloadable) {
            showDialog(PROGRESS_DIALOG); // ロード中ダイアログを出す。
        } else {
            if (!isFinishing()) {
                if (downloadDialog != null) {
                    downloadDialog.dismiss();
                }
            }
        }
        
    // Google Analytics
        if (trackingName == null) {
            return;
        }

        // The tracking id comes from the package's resources and is set on the tracker before the
        // app-view hit is sent.
        Tracker tracker = EasyTracker.getInstance(this);
        tracker.set("&tid", PackageResourceLocalizer
                .getGoogleAnalyticsTrackingID(getApplicationContext()));
        tracker.set("&cd", "trackingName");
        
        tracker.send(MapBuilder.createAppView().build());

    }

    /**
     * Every alert built here finishes AdActivity when its button is pressed, so each error ends
     * this screen.
     */
    private void showAlertDialog(String dialogTitle, String dialogMessage) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(AdActivity.this);
        alertDialog.setTitle(dialogTitle);
        alertDialog.setMessage(dialogMessage);
        AlertDialog ad = alertDialog.create();
        ad.setButton(DialogInterface.BUTTON_POSITIVE, "はい",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AdActivity.this.finish();
                    }
                });
        ad.show();
    }

	/**
	 * Downloads one URL off the UI thread. onPreExecute shows the progress dialog and arms
	 * downloadable, and doInBackground runs the request and copies the body into the downloads
	 * folder. onProgressUpdate moves the dialog and the notification, and onPostExecute either
	 * opens LibraryActivity or shows an error alert chosen by the type of failure.
	 */
	private class DownloadFileTask extends AsyncTask<String, Integer, String> {

		/**
		 * Extension of the downloaded file, dot included. It is taken before the plain file is
		 * deleted so that onPostExecute can flag PDF or ZIP.
		 */
		private String destFileExt;
		/**
		 * Exception caught in doInBackground, or the low-space IOException from the copy loop;
		 * null means no error, and onPostExecute picks its branch and message from it.
		 */
		Exception failure;
		/**
		 * Stays null until downloadToDestFolder has checked the name, so a failure before that
		 * point, such as a failed request, leaves nothing to delete.
		 */
		File destFile;
		/**
		 * Content length reported by the response, or -1 when the server sends none; it is the
		 * divisor for the progress percent and the dialog's maximum.
		 */
		long lenghtOfFile;
		/**
		 * Bytes counted so far, starting at the length of an existing file of the same name, or at
		 * 0.
		 */
		long total;
		/**
		 * Book details parsed from the URL query in downloadToDestFolder and passed to
		 * LibraryActivity; each one stays empty when its parameter is absent.
		 */
		String bookId = "";
		String bookTitle = "";
		String bookAuthor = "";
		String bookPublisher = "";
		String bookPublishDate = "";
		
		private DefaultHttpClient sslClient(HttpClient client) {
			
			return new DefaultHttpClient();
		}
		
		@Override
		protected void onPreExecute() {
            super.onPreExecute();
            // showDialog builds downloadDialog through onCreateDialog on first use, so the field
            // is non-null when setProgress runs on the next line.
            showDialog(PROGRESS_DIALOG); // ロード中ダイアログを出す。
            // プログレス開始時にプログレスを 0 に設定
            downloadDialog.setProgress(0);
            // Must be true before doInBackground starts, because the copy loop stops as soon as it
            // reads false.
            downloadable = true;
		}
		
        @Override
        protected String doInBackground(String... urls) {
            // Only the first URL is used; startDownloadIfNeeded passes exactly one.
            String url = urls[0];
            DefaultHttpClient client = initDefaultHttpClient();

            HttpGet req = initHttpGet(url);

            // The context points at the client's own cookie store, so cookies set by the response
            // stay on this client.
            HttpContext httpContext = new BasicHttpContext();
            httpContext
                    .setAttribute(ClientContext.COOKIE_STORE, client.getCookieStore());
            try {
                // 外部ストレージをチェック
                StorageUtils.checkExternalStorageEnable();
                // リクエストを実行
                HttpResponse response = client.execute(req, httpContext);
                // ダウンロード
                downloadToDestFolder(url, req, httpContext, response);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                failure = e;
            } catch (NotSafeStorageStateException e) {
                // マウントされていない場合エラー
                e.printStackTrace();
                failure = e;
            } catch (LowExternalStorageException e) {
                // 容量が足らない場合エラー
                e.printStackTrace();
                failure = e;
            } catch (IOException e) {
                e.printStackTrace();
                failure = e;
            } catch (Exception e) {
                e.printStackTrace();
                failure = e;
            }
            // Connection shutdown
            client.getConnectionManager().shutdown();

            // ダウンロード完了通知(失敗・キャンセル時は出さない)
            if (failure == null && downloadable) {
                updateNotification(mCurrentFileName, 100, mNotificationNumber);
            }

            return null;
        }
        
        /**
         * Builds the GET for the download. The stored user id and token are attached only when the
         * URL's host matches the configured root, compared without regard to case. Missing
         * preferences are sent as empty strings.
         */
        public HttpGet initHttpGet(String url) {
            // リクエストの作成
            HttpGet req = new HttpGet(url);
            // ユーザー ID
            String mCreateUUIDFirstTimeOpenApp = mPreferences.getString(
                    "createUUIDFirstTimeOpenApp", "");
            // ユーザ トークン
            String mCreateKalibUserAuthToken = mPreferences.getString(
                    "kalibUserAuthToken", "");

            // ヘッダにアクセストークンをセット(設定のサーバーへのみ)
            if (Configuration.KALIB_ROOT_URL(getApplicationContext()).equalsIgnoreCase(req.getURI().getHost())) {
                req.setHeader("X-Kalib-Uid",
                        mCreateUUIDFirstTimeOpenApp);
                req.setHeader("Authorization",
                        mCreateKalibUserAuthToken);
            }
            // CookieManager を取得
            CookieManager cm = CookieManager.getInstance();
            // Copies the WebView's cookies for this URL, so the download request carries the same
            // session as the page that linked to it.
            req.setHeader("Cookie", cm.getCookie(url));
            // WebView のユーザーエージェントを設定
            req.setHeader("User-Agent", userAgent);
            return req;
        }
        
        /**
         * Returns a client whose parameters hold 10000 ms connect and socket timeouts and the RFC
         * 2109 cookie policy. It also carries basic-auth credentials that apply only to the
         * configured root host on port 80.
         */
        public DefaultHttpClient initDefaultHttpClient() {
            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams params = new BasicHttpParams();
            // Timeout 10 秒
            HttpConnectionParams.setSoTimeout(params,
                    10000);
            HttpConnectionParams.setConnectionTimeout(params,
                    10000);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));

            ClientConnectionManager manager = new ThreadSafeClientConnManager(
                    params, schemeRegistry);
            client = sslClient(new DefaultHttpClient(manager, params));
            client.getCredentialsProvider().setCredentials(
                    new AuthScope(Configuration
                            .KALIB_ROOT_URL(getApplicationContext()), 80),
                    new UsernamePasswordCredentials(getUser(), getPassword()));
            // setParams replaces the client's parameters with the timeout set, so the cookie
            // policy has to be added after it, as the next line does.
            client.setParams(params);
            client.getParams().setParameter(ClientPNames.COOKIE_POLICY,
                    CookiePolicy.RFC_2109);
            return client;
        }
        
        /**
         * Scans every Content-Disposition header and element and keeps the last filename parameter
         * found, without quotes. Example: attachment; filename="book.epub" gives book.epub.
         * Returns an empty string when no filename is present, and the caller then falls back to
         * the URL.
         */
        public String getFileNameFromResponseHeader(HttpResponse response) {
            // Content-Disposition 行からファイル名を取得
            String fileName = "";
            Header[] headers = response
                    .getHeaders("Content-Disposition");
            for (Header h : headers) {
                // filename パラメータ(引用符の有無を問わない)
                for (HeaderElement element : h.getElements()) {
                    if (element.getParameterByName("filename") != null) fileName = element.getParameterByName("filename").getValue();
                }
            }
            return fileName;
        }
        
        /**
         * Compares canonical paths, which resolve .. segments and symbolic links, so a name like
         * ../x that leaves the folder fails the check. The separator is appended before the prefix
         * test so that a sibling such as /dl2/x is not accepted for the folder /dl.
         */
        private boolean isInsideDirectory(File directory, File file) throws IOException {
            String basePath = directory.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        }

        /*
         * ダウンロードするファイルをダウンロードフォルダ直下に保存する
         */
        private void downloadToDestFolder(String url, HttpGet req,
                HttpContext httpContext, HttpResponse response) throws Exception { 	
            // Resolves the file name, parses the book details from the query and checks that the
            // name stays inside the downloads folder. It then writes the body there and hands the
            // finished file to FileEncryptor, filling the task fields that onPostExecute reads.
            final String fileNameResponse = getFileNameFromResponseHeader(response);
            File baseDirectory = new File(
                    Configuration
                            .getExternalStorageDownloadsFolder());
            if (!baseDirectory.exists()) {
                baseDirectory.mkdirs();
            }
            // Takes everything after the last '/', query included. Without a header name the text
            // is cut at the last '?': .../files/abc.epub?export=download&bookId=7 gives abc.epub.
            // If that segment has no '?', lastIndexOf returns -1, substring throws, and
            // doInBackground records the exception as the failure.
            mCurrentFileName = url.substring(url.lastIndexOf('/') + 1);
            if (fileNameResponse.isEmpty()) {
                mCurrentFileName = mCurrentFileName.substring(0,
                        mCurrentFileName.lastIndexOf('?'));
            } else {
                mCurrentFileName = fileNameResponse;
            }

            // Each metadata value runs from the last occurrence of its key to the next '&' or to
            // the end of the URL, and is then URL-decoded as UTF-8. Example:
            // ...&bookTitle=A%20B&bookId=7 gives the title A B.
            if (url.contains("bookTitle=")) {
                int indexOf = url.lastIndexOf("bookTitle=");

                String bookTitleWithParams = url.substring(indexOf + "bookTitle=".length(), url.length());

                int bookTitleLastIndexOf = bookTitleWithParams.indexOf("&");

                bookTitleLastIndexOf = (bookTitleLastIndexOf == -1) ? bookTitleWithParams.length() : bookTitleLastIndexOf;

                bookTitle = bookTitleWithParams.substring(0, bookTitleLastIndexOf);

                bookTitle = URLDecoder.decode(bookTitle, "UTF8").toString();
            }

            // bookId= is preferred over book_id=, and an empty value in either form falls back to
            // the file name; with neither key present, bookId stays empty.
            if (url.contains("bookId=")) {
                final int indexOf = url.lastIndexOf("bookId=");

                String bookIdWithParams = url.substring(indexOf + "bookId=".length(), url.length());

                final int bookIdLastIndexOf = bookIdWithParams.indexOf("&");

                bookId = bookIdWithParams.substring(0, (bookIdLastIndexOf == -1) ? bookIdWithParams.length() : bookIdLastIndexOf);

                bookId = URLDecoder.decode(bookId, "UTF8").toString();
                
                if(bookId.isEmpty()) {
                	bookId = mCurrentFileName;
                }

            } else if (url.contains("book_id=")) {
                final int indexOf = url.lastIndexOf("book_id=");
                String bookIdWithParams = url.substring(indexOf + "book_id=".length(), url.length());

                final int bookIdLastIndexOf = bookIdWithParams.indexOf("&");

                bookId = bookIdWithParams.substring(0, (bookIdLastIndexOf == -1) ? bookIdWithParams.length() : bookIdLastIndexOf);

                bookId = URLDecoder.decode(bookId, "UTF8").toString();
                
                if(bookId.isEmpty()) {
                	bookId = mCurrentFileName;
                }
            }
            
            // 著者名の抽出
            if (url.contains("bookAuthor=")) {
                int indexOf = url.lastIndexOf("bookAuthor=");
                
                String bookAuthorWithParams = url.substring(indexOf + "bookAuthor=".length(), url.length());

                int bookAuthorLastIndexOf = bookAuthorWithParams.indexOf("&");

                bookAuthorLastIndexOf = (bookAuthorLastIndexOf == -1) ? bookAuthorWithParams.length() : bookAuthorLastIndexOf;
                
                bookAuthor = bookAuthorWithParams.substring(0, bookAuthorLastIndexOf);

                bookAuthor = URLDecoder.decode(bookAuthor, "UTF8").toString();
            }
            
            // 出版社の抽出
            if (url.contains("bookPublisher=")) {
                int indexOf = url.lastIndexOf("bookPublisher=");
                
                String bookPublishrWithParams = url.substring(indexOf + "bookPublisher=".length(), url.length());

                int bookPublisherLastIndexOf = bookPublishrWithParams.indexOf("&");

                bookPublisherLastIndexOf = (bookPublisherLastIndexOf == -1) ? bookPublishrWithParams.length() : bookPublisherLastIndexOf;
                
                bookPublisher = bookPublishrWithParams.substring(0, bookPublisherLastIndexOf);

                bookPublisher = URLDecoder.decode(bookPublisher, "UTF8").toString();
            }
            
            // 発行日付の抽出
            if (url.contains("bookPublishDate=")) {
                int indexOf = url.lastIndexOf("bookPublishDate=");
                
                String bookPublishDateWithParams = url.substring(indexOf + "bookPublishDate=".length(), url.length());

                int bookPublisDateLastIndexOf = bookPublishDateWithParams.indexOf("&");

                bookPublisDateLastIndexOf = (bookPublisDateLastIndexOf == -1) ? bookPublishDateWithParams.length() : bookPublisDateLastIndexOf;
                
                bookPublishDate = bookPublishDateWithParams.substring(0, bookPublisDateLastIndexOf);

                bookPublishDate = URLDecoder.decode(bookPublishDate, "UTF8").toString();
            }

            // ダウンロード開始通知
            mNotificationNumber = newNotification(fileNameResponse, 0);

            // Percent-escapes are decoded before the name becomes a path (my%20book.epub becomes
            // my book.epub), and the containment check runs on the decoded form, so an encoded ../
            // is caught too.
            String decodedFileName = URLDecoder.decode(mCurrentFileName);
            File candidateFile = new File(baseDirectory, decodedFileName);
            if (!isInsideDirectory(baseDirectory, candidateFile)) {
                throw new IOException("Invalid file name: " + decodedFileName);
            }
            destFile = candidateFile;
            total = 0;
            
            // An existing file of the same name counts as bytes already received, so total starts
            // at its length.
            if (destFile.exists()) {
                req.setHeader("Range", String.format("bytes=%d-",
                        destFile.length()));
                total = destFile.length();
            }
            final int statusCode = response.getStatusLine().getStatusCode();
            // Only 200 and 206 go on; any other status becomes a FileNotFoundException, which
            // onPostExecute reports as the book not being found.
            if (statusCode != 200 && statusCode != 206) {
                throw new FileNotFoundException(url + " -> " + statusCode);
            }
            // This is -1 when the response has no length; total is never below 0, so the check
            // below then resets total and deletes the existing file.
            lenghtOfFile = response.getEntity().getContentLength();

            // destFile の長さが lenghtOfFile(response.getEntity() の
            // .getContentLength の長さ)以上の場合 destFile は消す
            if (total >= lenghtOfFile) {
                total = 0;
                destFile.delete();
            }
            // HTTP ステータスが "OK(200)" の場合は先頭から受信し直すため destFile を消す
            if (statusCode == 200) {
                total = 0;
                destFile.delete();
            }
            // Opened in append mode: after a 206 reply the new bytes follow the kept content, and
            // after either delete above the file starts empty.
            FileOutputStream outputStream = new FileOutputStream(destFile, true);
            InputStream responseStream = response.getEntity().getContent();
            final byte[] buffer = new byte[102400];
            int readed = 0;
            long lastPublished = 0;
            // Ends at end of stream or once downloadable turns false, whether from the cancel
            // dialog or from the space check below.
            while ((readed = responseStream.read(buffer)) > 0
                    && downloadable) {
            	
                // Checked before each chunk is written; the message no space is what onPostExecute
                // looks for to show the capacity alert.
                if (StorageUtils.isLowExternalMemory()) {
                    downloadable = false;
                    failure = new IOException("no space");
                    break;
                }
                // On task cancellation the method returns at once and skips the encryption step
                // below.
                if (isCancelled()) {
                    return; // done
                }
                if (readed == 0) {
                    continue;
                }
                total += readed;
                // Progress is published only after more than 25600 new bytes. Example: with a
                // length of 204800 and chunks of 102400, the first chunk publishes 102400 * 100 /
                // 204800 = 50 and the second publishes 100.
                if (total - lastPublished > 25600) {
                    publishProgress((int) (total * 100L / lenghtOfFile));
                    lastPublished = total;
                }
                outputStream.write(buffer, 0, readed);
            }
            outputStream.close();

            // downloadable still true means the loop reached end of stream with no cancel and no
            // space problem. FileEncryptor.split writes the split form, and then the plain file is
            // removed; after a stop, the partial plain file is deleted instead.
            if (downloadable) {
                FileEncryptor encryptor = new FileEncryptor(destFile);
                encryptor.split();
                // 拡張子を保持
                destFileExt = FileUtils.getExtensionWithDot(destFile);
                // 平文バージョンのファイルを消す
                destFile.delete();
            } else {
                if (destFile.exists()) {
                    destFile.delete();
                }
            }
        }
        
        /**
         * ファイルダウンロード進捗表示ダイアログの表示
         * 
         * @param data
         *            ダウンロードパーセンテージ進捗
         */
        @Override
        protected void onProgressUpdate(Integer... data) {
        	// Runs on the UI thread. The bar is first set to the percent, then switched to a byte
        	// scale: the maximum becomes the content length and the progress becomes the byte
        	// count.
        	if(downloadDialog != null) {
                downloadDialog.setProgress(data[0]);
                downloadDialog.setMax((int) lenghtOfFile);
                downloadDialog.setProgress((int) total);
        	}

            // ダウンロード中通知
            updateNotification(mCurrentFileName, data[0], mNotificationNumber);
        }
        
        /*
         * Basic 認証の資格情報
         */
        private String getUser() {
            // Fixed user name, paired with getPassword, for the basic-auth credentials built in
            // initDefaultHttpClient.
            return "YOUR_BASIC_AUTH_USER";
        }

        private String getPassword() {
            return "YOUR_BASIC_AUTH_PASSWORD";
        }

        @Override
        protected void onPostExecute(String result) {
            // ダイアログを消す
            dismissDialog(PROGRESS_DIALOG);

            if (isCancelled() && destFile.exists()) {
                destFile.delete();
            }

            // ダウンロード成功した場合
            if (!isCancelled() && failure == null && downloadable) {
                // Success needs no cancellation, no recorded failure and downloadable still true.
                // A user cancel leaves failure null and downloadable false, so neither branch runs
                // and the screen stays open.
                Intent intent = new Intent(AdActivity.this, LibraryActivity.class);
                intent.putExtra("fileAbsolutePath", destFile.getAbsolutePath());
                intent.putExtra("isNeedStoreBook", true);
                // destFileExt is set on the success path of downloadToDestFolder, so it is
                // non-null here; lower-casing it first means .PDF also counts.
                intent.putExtra("isPdf", ".pdf".equals(destFileExt.toLowerCase()));
                intent.putExtra("isZip", ".zip".equals(destFileExt.toLowerCase()));
                intent.putExtra("bookId", bookId);
                intent.putExtra("bookTitle", bookTitle);
                intent.putExtra("bookAuthor", bookAuthor);
                intent.putExtra("bookPublisher", bookPublisher);
                intent.putExtra("bookPublishDate", bookPublishDate);
                
                // Time the download finished, in milliseconds since the epoch, passed on as the
                // TIMESTAMP extra.
                final long timestamp = System.currentTimeMillis();

                intent.putExtra("TIMESTAMP", timestamp);

                // The same intent also becomes this activity's result, for a caller that started
                // it for a result.
                setResult(RESULT_OK, intent);
                
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // application context, not from this activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent); 
                AdActivity.this.finish(); 
            // ダウンロードに失敗した場合
            } else if (failure != null) {
                // Skipped while the activity is finishing, so the dialog is not touched after its
                // window is gone.
                if (!isFinishing()) {
                    downloadDialog.dismiss();
                }
                // 保存先が決まる前に失敗した場合は削除するファイルが無い
                if (destFile != null) {
                    if (destFile.exists()) {
                        Log.i("doDeleteBook", " delete  " + destFile);
                        destFile.delete();
                    }
                    // Removes any split pieces FileEncryptor may already have written for this
                    // path, not only the plain file.
                    FileEncryptor encryptor = new FileEncryptor(destFile);
                    encryptor.deleteAllSplitedFiles();
                }

                // エラーダイアログを表示(エラーのタイプによってメッセージを変更)
                if (failure instanceof IOException
                        && failure.getMessage() != null
                        && failure.getMessage().contains("space")) {
                    // Checked first: an IOException whose message mentions space, including the
                    // copy loop's no space, gets the capacity message. That test comes before the
                    // FileNotFoundException case, even though FileNotFoundException is itself an
                    // IOException.
                    showAlertDialog("エラー",
                            "容量が不足しています。別の書籍や" + PackageResourceLocalizer.getAppNameString(getApplicationContext()) + "以外のアプリを削除してから再度お試し下さい。");
                    if (destFile != null && destFile.exists()) {
                        destFile.delete();
                    }
                } else if (failure instanceof FileNotFoundException) {
                    // Reached for status codes other than 200 and 206, and for a
                    // FileNotFoundException raised when the output file cannot be opened.
                    showAlertDialog("エラー",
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
                    // Every other failure, such as a timeout or a runtime error from parsing the
                    // name, gets the network message.
                    showAlertDialog("エラー",
                            "ネットの調子が悪くてダウンロードできません。暫く待ってから再度お試し下さい。");
                }
            }

        }
    }
}
