/*
 * Hosts the in-app store in a WebView. Store page loads get login tokens and device headers, and a
 * navigation whose URL contains "export=download" becomes a background book download. The
 * WebViewClient drives the custom action bar, the managed wait and progress dialogs, and
 * DownloadFileTask. The task shares the downloadable flag, _fileName and notification_num with the
 * dialog's cancel path and the notification helpers. A download streams the HTTP response into the
 * downloads folder and reports progress in a dialog and a status-bar notification. It then hands
 * the file to FileEncryptor.split and opens LibraryActivity with book metadata parsed from the
 * URL, while failures are kept in one field and mapped to alerts whose only button closes this
 * screen.
 */
package jp.co.telvador.viewstockcore.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.inject.Inject;
import com.google.inject.internal.Nullable;
import com.markupartist.android.widget.ActionBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URLDecoder;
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
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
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
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.emdev.utils.FileUtils;

import roboguice.activity.RoboActivity;

/**
 *
 * <p>
 *     ビューストアのアクティビティ
 * </p>
 *
 */
public class StoreActivity extends RoboActivity {

    static {
        // Runs once when the class loads and is process-wide: the standard Java HTTP connection
        // classes stop reusing persistent connections for both schemes.
        System.setProperty("http.keepAlive", "false");
        System.setProperty("https.keepAlive", "false");
    }




    private static final boolean BOOK_DOWNLOAD_DEBUG = false;


    @Nullable private ActionBar actionBar;
    private ActionBar.Action homeAction;
    private ActionBar.Action menuAction;
    private ActionBar.Action nextAction;
    private ActionBar.Action prevAction;
    private ActionBar.Action refreshAction;
    private ActionBar.Action stopAction;

    IntentFilter intentFilter;

    private WebView webview;
    private LinearLayout linearLayout ;
    /**
     * Next notification id handed out by newNotification; it only grows, so each download started
     * from this activity instance gets its own id.
     */
    private int number = 0;

    /**
     * Ids for the managed dialogs built in onCreateDialog; only these two values are passed to
     * showDialog and dismissDialog here.
     */
    private final int PROGRESS_DIALOG = 1;
    private final int WAIT_DIALOG = 2;
    /**
     * Both are filled only by onCreateDialog, so a non-null value means that id has been shown at
     * least once; onPause relies on this before calling dismissDialog.
     */
    private ProgressDialog waitDialog = null;
    private ProgressDialog downloadDialog = null;





    /**
     * Injected, then replaced in onCreate by the application's default shared preferences, which
     * is where all token and id keys are read.
     */
    @Inject
    protected SharedPreferences mPreferences;

    @Inject
    private Configuration config;



    /**
     * nBuilder is one shared builder, so each newNotification, updateNotification or
     * cancelNotification call overwrites the title, text and number left by the previous call
     * before posting.
     */
    private NotificationManager mManager;
    private Notification n;



    private Notification.Builder nBuilder;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView; requesting a window feature after content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Inflate our UI from its XML layout description.
        setContentView(R.layout.activity_store);


        // Views are looked up only after setContentView has inflated activity_store.
        actionBar = (ActionBar) findViewById(R.id.store_actionbar);
        webview = (WebView)findViewById(R.id.store_webview);

        linearLayout = (LinearLayout)findViewById(R.id.rel);


        // Disable the WebView cache on KitKat and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // initActionBar must come first because the WebViewClient installed by initWebview adds
        // and removes refreshAction and stopAction, which stay null until initActionBar creates
        // them.
        initActionBar();
        initWebview();

        initDownloadDialog();

        // getExtras() must be non-null, as initWebview already assumes; a missing "exUrl" extra
        // leaves exUrl null, which onPageFinished checks before loading it.
        exUrl = getIntent().getExtras().getString("exUrl"); // PushNotificationからのURL取得

        Log.d("PUSH Store Flag", "True");
        // Raised here and lowered in onDestroy, so the flag is true from creation of this activity
        // until its destruction.
        PackageResourceLocalizer.setStoreFlag(true);
    }

    // メニュー登録
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();

        // Same menu resource that showPopup inflates, so both menus carry identical item ids.
        inflater.inflate(R.menu.store_menu, menu);
        return true;
    }

    // メニュー動作
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Back and forward do nothing at the ends of WebView history but still consume the click
        // by returning true.
        int itemId = item.getItemId();
        if (itemId == R.id.back) {
            if (webview.canGoBack()) {
                webview.goBack();
            }
            return true;
        }
        if (itemId == R.id.foward) {
            if (webview.canGoForward()) {
                webview.goForward();
            }
            return true;
        }
        if (itemId == R.id.home) {
            // Reloads the store front with fresh auth headers instead of going back through
            // history.
            loadStoreIndexWithAuthHeaders();
            return true;
        }
        // Opens the bookshelf and closes the store, the same steps launchLibrary performs for the
        // popup.
        if (itemId == R.id.shelves) {
            startActivity(new Intent(this, LibraryActivity.class));
            finish();
            return true;
        }
        return false;
    }



    /**
     * User agent of the WebView, recorded in onPageFinished and sent by DownloadFileTask; it stays
     * null until the first page has finished loading.
     */
    private String userAgent;
    /**
     * Used once: onPageFinished loads it after the first finished page and then resets it to the
     * empty string.
     */
    private String exUrl = "";// PushNotificationからのビューストアURL取得用


    /**
     * Written by the download task and read by the progress dialog's cancel listener, so the
     * cancelled notification reuses the running download's name and id.
     */
    private String _fileName = "";
    private int notification_num = 0;



    /**
     * Builds the horizontal 0–100 progress dialog for downloads; onCreateDialog calls it lazily
     * for PROGRESS_DIALOG and keeps the result in downloadDialog.
     */
    protected ProgressDialog initDownloadDialog() {
        ProgressDialog dlg = new ProgressDialog(this);
        dlg.setIndeterminate(false);
        dlg.setMax(100);
        dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        // The button calls cancel() itself, so the OnCancelListener below still runs after
        // onCreateDialog turns off back-key cancelling.
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        downloadable = false;
                    }
                });

        dlg.setMessage(getString(R.string.downloading));
        dlg.setCancelable(true);
        // Clearing downloadable is what actually stops a running download: the read loop in
        // downloadToDestFolder tests it before every chunk, and when it is false the partial file
        // is deleted.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloadable = false;
                dismissDialog(PROGRESS_DIALOG);
                cancelNotification(_fileName, notification_num);
                shutdownHttp();
            }
        });

        return dlg;
    }




    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed-dialog factory: the framework calls it once per id on the first showDialog and
        // reuses the result afterwards.
        Dialog dialog = super.onCreateDialog(id);

        switch (id) {
            case PROGRESS_DIALOG:
                // Reuses or creates the single download dialog, so the task's setProgress calls
                // and onPause's null check see the same object.
                if (downloadDialog == null) {
                    downloadDialog = initDownloadDialog();
                    dialog = downloadDialog;
                } else {
                    dialog = downloadDialog;
                }
                break;
            // The spinner shown by onPageStarted and dismissed by onPageFinished, onReceivedError
            // and onPause.
            case WAIT_DIALOG:
                waitDialog = new ProgressDialog(this);
                waitDialog.setOwnerActivity(this);
                waitDialog.setTitle(R.string.loading);

                dialog = waitDialog;
                break;
        }

        // Both dialogs ignore the back key and outside touches; the user can stop a download only
        // through its Cancel button.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * Stops a download only by clearing the flag polled in the read loop; the connection is closed
     * afterwards when doInBackground shuts down its client's connection manager.
     */
    private void shutdownHttp() {
              downloadable = false;
    }

    /**
     * Set true by onPreExecute and cleared by the cancel listener, shutdownHttp or low storage;
     * read on the UI thread by onResume and onPostExecute and on the worker thread by the read
     * loop and doInBackground.
     */
    Boolean downloadable = false;
    /**
     * Set from page HTML through the HTMLOUT JavaScript bridge in initWebview.
     */
    private boolean isServiceAuthError;


    /**
     * Chooses the first page from the "type" extra, then configures JavaScript, the HTMLOUT bridge
     * and the WebViewClient that drives dialogs, action bar and downloads.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void initWebview() {

        // URL matching
        String strType = getIntent().getExtras().getString("type");



        // A present "type" leads to the acquired-books or my-page screen; any value other than
        // "acquired" or "mymenu" loads nothing.
        if (strType != null) {
            loadAcquiredWithAuthHeaders(strType) ;
        } else {
            loadStoreIndexWithAuthHeaders();
        }


        // 設定を行う
        webview.getSettings().setJavaScriptEnabled(true);
        // Scripts may run but cannot open new windows, keeping every page in this single WebView.
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webview.getSettings().setSupportMultipleWindows(false);

        // Exposed to page scripts as window.HTMLOUT; a script passes page HTML to performClick,
        // and any occurrence of "認証エラー" sets isServiceAuthError, otherwise it is cleared.
        webview.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void performClick(String htmlText) {
                isServiceAuthError = htmlText.contains("認証エラー");
            }
        }, "HTMLOUT");

        webview.setWebViewClient(new WebViewClient() {

            // Holds a dontResend message saved from a resubmission prompt that arrived without a
            // resend message.
            private Message mdontResend;


            // A call with a resend message sends it at once and leaves nothing stored; a call with
            // resend null stores dontResend, and the next call sends that stored message instead
            // of either new one.
            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                if (mdontResend != null) {
                    // dont resend would have priority over resend.
                    mdontResend.sendToTarget();
                } else {
                    mdontResend = dontResend;

                    if (resend != null) {
                        resend.sendToTarget();
                        mdontResend = null;
                    }
                }
            }


            // Any reported certificate problem is logged and the load is cancelled; proceed is
            // reached only when the error object is null.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (error != null)
                {
                    Log.e(KaLibApp.APP_NAME, "SSL Error:" + error.toString());
                    handler.cancel();
                }
                else
                {
                    handler.proceed();
                }
            }


            // Answers every HTTP auth challenge with the fixed user and password in the call,
            // whatever the host or realm.
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

                handler.proceed("YOUR_BASIC_AUTH_USER", "YOUR_BASIC_AUTH_PASSWORD");
            }


            // Returns true only after a DownloadFileTask has been started for the URL; a URL
            // without "export=download", low free space or unusable storage returns false, the
            // last two after an alert whose button closes the activity.
            boolean startDownloadIfNeeded(String url) {
                if (url.contains("export=download")) {
                    try {
                        // Free-space check before any network work; the exception means storage is
                        // not in a usable state.
                        if (StorageUtils.isLowExternalMemory()) {
                            showAlertDialog(
                                    "エラー",
                                    "容量が不足しています。別の書籍や"
                                            + PackageResourceLocalizer.getAppNameString(getApplicationContext())
                                            + "以外のアプリを削除してから再度お試し下さい。");
                            return false;
                        }
                    } catch (NotSafeStorageStateException e) {
                        showAlertDialog("エラー", "SDカードが接続されていません。");
                        return false;
                    }


                    // Called on the UI thread as AsyncTask.execute requires; onPreExecute shows
                    // the progress dialog before the request starts.
                    new DownloadFileTask().execute(new String[] {
                            url
                    });

                    return true;
                }

                return false;
            }


            // Also called for loads started by loadUrl, which never pass through
            // shouldOverrideUrlLoading, so download URLs are caught here as well.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                startDownloadIfNeeded(url);

                // Removing both before re-adding refresh keeps a single button in slot 2 whichever
                // of the pair was showing.
                actionBar.removeAction(refreshAction);
                actionBar.removeAction(stopAction);
                actionBar.addAction(refreshAction, 2);

                showDialog(WAIT_DIALOG);
            }


            // Returning true keeps the WebView from navigating to a download URL, so the store
            // page stays on screen while the task runs.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(startDownloadIfNeeded(url)) {
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }


            // Runs after each page load: closes the spinner, copies the page's cookies into a new
            // HTTP client, records the user agent, loads a pending push URL once and reacts to a
            // logout page.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The null check keeps dismissDialog from running for an id that was never shown,
                // and isShowing avoids dismissing an already closed spinner.
                if (waitDialog != null && waitDialog.isShowing()) {
                    dismissDialog(WAIT_DIALOG);
                }

                DefaultHttpClient httpclient = new DefaultHttpClient();

                // Null when the WebView holds no cookies for this URL, in which case the cookie
                // store is left empty.
                String strCookies = CookieManager.getInstance().getCookie(url);

                String cookieDomain = "store-host.example";
                if (strCookies != null) {
                    // Example: "a=1; b=x=y; c" gives cookies a=1, b=x and c with an empty value,
                    // because each pair is split on every '=' and only the first two parts are
                    // used.
                    String[] arrayCookies = strCookies.split(";");
                    CookieStore cookieStore = httpclient.getCookieStore();

                    for (String strCookie : arrayCookies) {
                        strCookie = strCookie.trim();

                        String[] arrCookie = strCookie.split("=");

                        BasicClientCookie cookie = new BasicClientCookie(arrCookie[0],
                                arrCookie.length > 1 ? arrCookie[1] : "");
                        cookie.setDomain(cookieDomain);
                        cookie.setPath("/");

                        cookieStore.addCookie(cookie);
                    }
                }

                httpclient.getParams().setParameter("http.useragent",
                        webview.getSettings().getUserAgentString());

                // Kept so the download request sends the same agent the WebView used for the store
                // pages.
                userAgent = webview.getSettings().getUserAgentString();

                // The null check covers a launch without an "exUrl" extra; clearing the field
                // stops this branch from reloading the URL on every later page finish.
                if (exUrl != null) {
                    if (!exUrl.isEmpty()) {
                        webview.loadUrl(exUrl);
                        exUrl = "";
                    }
                }

                // A finished logout page clears the OAuth2 token, sets KickOffFlg to "1" and
                // returns to MainActivity; commit writes the values before returning.
                if (url.contains("logout.php")) {
                    final SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putString("OAuth2Token","");
                    editor.putString("KickOffFlg","1");
                    editor.commit();

                    // ログイン画面へ遷移させる。
                    Intent intent = new Intent(StoreActivity.this,MainActivity.class);
                    startActivity(intent);
                    finish();

                }
            }



            // Closes the spinner first so a failed load does not leave it on screen; ERROR_UNKNOWN
            // triggers a reload, every other code shows the no-connection toast.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                if (waitDialog != null && waitDialog.isShowing()) {
                    dismissDialog(WAIT_DIALOG);
                }

                if (errorCode == WebViewClient.ERROR_UNKNOWN) {
                    webview.reload();
                } else {
                    alertCantConnectNet();
                }

                Log.e(KaLibApp.APP_NAME, "StoreActivity onReceivedError: " + errorCode + "->"
                        + description + "on" + failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }


        });
    }

    /**
     * Loads the store front, sending device id, user auth token and app version as request headers
     * and the three tokens as query parameters.
     */
    protected void loadStoreIndexWithAuthHeaders() {
        Map<String, String> extraHeaders = new HashMap<String, String>();
        // Missing preferences become empty strings, so the query then reads
        // "drdb_token=&kalib_token=&kalib_id=" rather than failing.
        String strUid = mPreferences.getString("createUUIDFirstTimeOpenApp", "");
        String strUserAuth = mPreferences.getString("kalibUserAuthToken","");
        extraHeaders.put("X-Kalib-Uid", strUid);
        extraHeaders.put("Authorization", strUserAuth);

        // Stays empty if the package lookup fails and is then sent as an empty appVersion header.
        String versionName = "";
        PackageManager packageManager = this.getPackageManager();
        PackageInfo packInfo = null;

        try {
            packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        extraHeaders.put("appVersion", versionName);


        // Uri.encode percent-escapes reserved characters, e.g. a token "a+b/c" is sent as
        // "a%2Bb%2Fc".
        String tokenQuery = "drdb_token=" + Uri.encode(mPreferences.getString("OAuth2Token", ""))+ "&kalib_token=" + Uri.encode(mPreferences.getString("kalibUserAuthToken", ""))+ "&kalib_id=" + Uri.encode(mPreferences.getString("kalibUserId", "")) ;


        // The extra headers apply to this request only; later navigations started from inside the
        // page do not carry them.
        webview.loadUrl(Configuration.KALIB_ROOT_URL_HTTP(getApplicationContext()) + "/store/index_a.php?" +tokenQuery, extraHeaders);
    }


    /**
     * Same headers and token query as loadStoreIndexWithAuthHeaders, differing only in the target
     * page; strType must be non-null, which initWebview checks.
     */
    protected void loadAcquiredWithAuthHeaders(String strType) {
        Map<String, String> extraHeaders = new HashMap<String, String>();
        String strUid = mPreferences.getString("createUUIDFirstTimeOpenApp", "");
        String strUserAuth = mPreferences.getString("kalibUserAuthToken","");
        extraHeaders.put("X-Kalib-Uid", strUid);
        extraHeaders.put("Authorization", strUserAuth);

        String versionName = "";
        PackageManager packageManager = this.getPackageManager();
        PackageInfo packInfo = null;

        try {
            packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        extraHeaders.put("appVersion", versionName);


        String tokenQuery = "drdb_token=" + Uri.encode(mPreferences.getString("OAuth2Token", ""))+ "&kalib_token=" + Uri.encode(mPreferences.getString("kalibUserAuthToken", ""))+ "&kalib_id=" + Uri.encode(mPreferences.getString("kalibUserId", "")) ;



        if (strType.equals("acquired")) {
            webview.loadUrl(Configuration.KALIB_ROOT_URL_HTTP(getApplicationContext()) + "/store/acquired_list.php?" +tokenQuery, extraHeaders);
        } else if (strType.equals("mymenu")) {
            webview.loadUrl(Configuration.KALIB_ROOT_URL_HTTP(getApplicationContext()) + "/store/mypage/index.php?" +tokenQuery, extraHeaders);
        }

    }




    /**
     * Creates the action bar buttons and fixes their slots: back and forward appended, refresh or
     * stop at index 2, and the menu button at index 3.
     */
    private void initActionBar() {

        // Leaves the store for MainActivity and finishes this activity so it does not remain on
        // the back stack.
        homeAction = new ActionBar.AbstractAction(R.drawable.home) {

            @Override
            public void performAction(View view) {
                Intent intent = new Intent(StoreActivity.this, MainActivity.class);
                startActivity(intent);

                finish();

            }
        };

        actionBar.setHomeAction(homeAction);



        prevAction = new ActionBar.AbstractAction(R.drawable.arrow_left) {
            @Override
            public void performAction(View view) {
                if (webview.canGoBack()) {
                    webview.goBack();
                }
            }
        };
        nextAction = new ActionBar.AbstractAction(R.drawable.arrow_right) {
            @Override
            public void performAction(View view) {
                if (webview.canGoForward()) {
                    webview.goForward();
                }
            }
        };

        // Stop and refresh replace each other at slot 2: stop halts the load and puts refresh
        // back, refresh removes itself, shows stop and reloads.
        stopAction = new ActionBar.AbstractAction(R.drawable.stop) {
            @Override
            public void performAction(View view) {

                webview.stopLoading();
                actionBar.removeAction(stopAction);
                actionBar.addAction(refreshAction, 2);
            }
        };

        refreshAction = new ActionBar.AbstractAction(R.drawable.refresh) {
            @Override
            public void performAction(View view) {

                actionBar.removeAction(refreshAction);
                actionBar.addAction(stopAction, 2);
                webview.reload();
            }
        };

        // Opens the options-menu items as a popup anchored to the tapped button.
        menuAction = new ActionBar.AbstractAction(R.drawable.ic_bookmenu) {
            @Override
            public void performAction(View view) {

                // メニュー表示
                showPopup(view);
            }
        };




        actionBar.addAction(prevAction);
        actionBar.addAction(nextAction);
        actionBar.addAction(refreshAction, 2);
        actionBar.addAction(menuAction,3);

    }



    /**
     * Calls the hidden MenuBuilder.setOptionalIconsVisible through reflection so popup items show
     * their icons; any failure, such as a missing class or method or a menu of another type, is
     * only printed and the icons stay hidden.
     */
    private void setIconEnable(Menu menu, boolean enable) {
        try {
            Class<?> clazz = Class.forName("com.android.internal.view.menu.MenuBuilder");
            Method m = clazz.getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            m.setAccessible(true);

            // MenuBuilderのsetOptionalIconsVisibleメソッドを呼び出す
            m.invoke(menu, enable);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The application context is wrapped in ToolbarTheme so the popup takes that style instead of
     * the activity theme.
     */
    public void showPopup(View v) {

        Context baseContext = getApplicationContext();
        Context contextThemeWrapper = new ContextThemeWrapper(baseContext, R.style.ToolbarTheme);

        PopupMenu popup = new PopupMenu(contextThemeWrapper, v);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.store_menu, popup.getMenu());
        setIconEnable(popup.getMenu(), true);

        // Handles items as onOptionsItemSelected does, with shelves delegated to launchLibrary.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                Log.i("Store Menu", item.toString());


                int itemId = item.getItemId();
                if (itemId == R.id.back) {
                    if (webview.canGoBack()) {
                        webview.goBack();
                    }
                    return true;
                }
                if (itemId == R.id.foward) {
                    if (webview.canGoForward()) {
                        webview.goForward();
                    }
                    return true;
                }
                if (itemId == R.id.home) {
                    loadStoreIndexWithAuthHeaders();
                    return true;
                }
                if (itemId == R.id.shelves) {
                    launchLibrary();
                    return true;
                }
                return false;
            }
        });
        popup.show();
    }

    private void launchLibrary() {
        startActivity(new Intent(StoreActivity.this, LibraryActivity.class));
        finish();
    }



    /**
     * Restores the download dialog that onPause dismissed while a download is still flagged,
     * records an analytics screen view, and loads any store URL left by a push notification.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // downloadable still true means the task is running, so the managed progress dialog is
        // shown again with its current progress.
        if(downloadable) {
            showDialog(PROGRESS_DIALOG);
        } else {
            if (!isFinishing()) {

                if (downloadDialog != null)
                    downloadDialog.dismiss();
            }
        }

        // Google Analytics
        // トラッキングIDを取得して、アクティビティ名のセット
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        // The tracking id comes from the package's resources and the screen name is fixed as
        // "ストア"; one app-view hit is sent per resume.
        easyTracker.set("&tid", PackageResourceLocalizer.getGoogleAnalyticsTrackingID(getApplicationContext()));
        easyTracker.set("&cd", "ストア");

        easyTracker.send(MapBuilder.createAppView().build());



        // プッシュ通知のURL
        String strURL = PackageResourceLocalizer.getStoreUrl(getApplicationContext());

        // getStoreUrl must not return null; a non-empty value is loaded once and cleared with
        // setPushStoreUrl("") so later resumes do not reload it.
        if (!strURL.equals("")) {
            Log.d("PUSH URL:",strURL);
            webview.loadUrl(strURL);
            PackageResourceLocalizer.setPushStoreUrl("");
        }
    }

    /**
     * Lowers the store flag raised in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d("PUSH Store Flag", "False");

        PackageResourceLocalizer.setStoreFlag(false);

    }


    /**
     * Dismisses managed dialogs so none outlives the paused window; the null checks skip ids never
     * shown, for which dismissDialog throws.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (downloadDialog != null) {
            dismissDialog(PROGRESS_DIALOG);
        }
        if (waitDialog != null) {
            dismissDialog(WAIT_DIALOG);
        }
        Log.d("Store", "onPause");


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

    /**
     * Back walks WebView history first and, at the first page, returns to MainActivity instead of
     * just closing; every back press is consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webview.canGoBack()) {
                webview.goBack();
            } else {
                startActivity(new Intent(StoreActivity.this, MainActivity.class));
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Posts a new progress notification and returns its id: with number at 0 it notifies id 0,
     * advances number to 1 and returns 0.
     */
    @SuppressLint("WrongConstant")
    public int newNotification(String title, int percent) {
        mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nBuilder == null) {
            nBuilder = new Notification.Builder(getApplicationContext());
        }




        PendingIntent contentIntent;

        // From Android 12 a PendingIntent must declare mutability, so FLAG_IMMUTABLE is set there;
        // the PendingIntent wraps an empty Intent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                    new Intent(), PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                    new Intent(), 0);
        }

        nBuilder.setSmallIcon(R.drawable.ic_launcher);
        nBuilder.setTicker(getString(R.string.downloading));
        // The id doubles as the notification's number badge.
        nBuilder.setNumber(number);
        nBuilder.setContentTitle(title).setContentText(Integer.toString(percent) + "%")
                .setContentIntent(contentIntent);

        n = nBuilder.build();
        mManager.notify(number, n);

        number++;

        return (number - 1);
    }

    /**
     * Reposts the notification with the given id, replacing it: percent 100 gets the title
     * "ダウンロード完了:" plus the name, anything lower "ダウンロード中:". Called from onProgressUpdate and, for
     * the final 100 percent, from doInBackground on the worker thread.
     */
    @SuppressLint("WrongConstant")
    public void updateNotification(String title, int percent, int notificationnum) {


        mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nBuilder == null) {
            nBuilder = new Notification.Builder(getApplicationContext());
        }

        // Tapping this notification reopens StoreActivity, unlike the empty Intent used by
        // newNotification.
        Intent intent = new Intent(getApplicationContext(), StoreActivity.class);

        PendingIntent contentIntent;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_MUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        }

        nBuilder.setSmallIcon(R.drawable.ic_launcher);
        nBuilder.setTicker(getString(R.string.downloading));
        nBuilder.setNumber(notificationnum);
        if (percent == 100) {
            nBuilder.setContentTitle("ダウンロード完了:" + title)
                    .setContentText(Integer.toString(percent) + "%")
                    .setContentIntent(contentIntent);
            n = nBuilder.build();
        } else {
            nBuilder.setContentTitle("ダウンロード中:" + title)
                    .setContentText(Integer.toString(percent) + "%")
                    .setContentIntent(contentIntent);
            n = nBuilder.build();
        }

        mManager.notify(notificationnum, n);

    }

    /**
     * Replaces the notification with the given id by one saying the download was cancelled; the
     * cancel listener passes the running task's name and id.
     */
    public void cancelNotification(String title, int notificationnum) {
        mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nBuilder == null) nBuilder = new Notification.Builder(getApplicationContext());
        PendingIntent contentIntent;
        Intent intent = new Intent(getApplicationContext(), StoreActivity.class);

        contentIntent = PendingIntent.getActivity(this, 0, intent, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);

        nBuilder.setSmallIcon(R.drawable.ic_launcher);
        nBuilder.setTicker(getString(R.string.downloading));
        nBuilder.setNumber(notificationnum);
        nBuilder.setContentTitle(title).setContentText("キャンセルされました。")
                .setContentIntent(contentIntent);
        n = nBuilder.build();
        mManager.notify(notificationnum, n);
    }

    /**
     * Toast shown by onReceivedError for every error code except ERROR_UNKNOWN; the offsets are
     * half of the toast's defaults.
     */
    private void alertCantConnectNet() {


        Toast toast = Toast.makeText(this, "インターネットに接続できません。",Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
                toast.getYOffset() / 2);
        toast.show();
    }


    /**
     * Every error alert has a single button that finishes the activity, so showing any of them
     * also closes the store screen.
     */
    private void showAlertDialog(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "はい",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        dialog.show();
    }






    /**
     * Downloads one URL on a worker thread: doInBackground runs the request and
     * downloadToDestFolder, catching every exception into failure. onPostExecute on the UI thread
     * then opens LibraryActivity or shows the alert that matches failure. The book fields are
     * filled on the worker thread and read only in onPostExecute.
     */
    private class DownloadFileTask extends AsyncTask<String, Integer, String> {
        /**
         * Plain downloaded file inside the downloads folder; destFileExt keeps its extension with
         * the dot, e.g. ".pdf", read before the file is deleted.
         */
        File destFile;
        private String destFileExt;
        /**
         * Exception that ended the run, or the no-space IOException set by the read loop; null
         * means success unless downloadable was cleared.
         */
        Exception failure;

        /**
         * Content length from the response, -1 when unknown, and bytes now in the file including
         * any kept from an earlier file; onProgressUpdate shows both.
         */
        long lenghtOfFile;
        long total;

        /**
         * Filled from query parameters of the download URL; each stays empty when its parameter is
         * missing.
         */
        String bookId = "";
        String bookTitle = "";
        String bookAuthor = "";
        String bookPublisher = "";
        String bookPublishDate = "";



        private DefaultHttpClient sslClient(HttpClient client) {
                return new DefaultHttpClient();
        }





        /**
         * Runs on the UI thread before doInBackground, so downloadDialog exists before setProgress
         * and downloadable is true before the read loop first tests it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showDialog(PROGRESS_DIALOG);
            downloadDialog.setProgress(0);
            downloadable = true;

        }

        private String getUser() {
            return Configuration.KALIB_BASIC_USER;
        }

        private String getPassword() {
            return Configuration.KALIB_BASIC_PASSWORD;
        }


        /**
         * Returns null in every case; onPostExecute judges the outcome from failure, downloadable
         * and isCancelled().
         */
        @Override
        protected String doInBackground(String... args) {
            String strUrl = args[0];

            DefaultHttpClient httpclient = this.initDefaultHttpClient();

            HttpGet httpGet = this.initHttpGet(strUrl);

            HttpContext context = new BasicHttpContext();
            // Binds the request to the client's own cookie store; the WebView's cookies travel in
            // the explicit Cookie header set by initHttpGet.
            context.setAttribute(ClientContext.COOKIE_STORE, httpclient.getCookieStore());

            try {
                // Any exception thrown here stops the run before the request; the catches below
                // store it in failure.
                StorageUtils.checkExternalStorageEnable();

                downloadToDestFolder(strUrl, httpGet, context, httpclient.execute(httpGet, context));
            } catch (FileNotFoundException e) {
                e.printStackTrace();

                failure = e;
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
                // Catches whatever else escapes, including runtime exceptions, so failure records
                // the cause instead of the exception leaving the worker.
                e.printStackTrace();

                failure = e;
            }

            // Runs after success and failure alike; this is what closes the connection when a
            // cancel has broken out of the read loop.
            httpclient.getConnectionManager().shutdown();

            // Marks the notification complete only when no exception occurred and the download was
            // not stopped.
            if (failure == null && downloadable) {
                updateNotification(_fileName, 100, notification_num);
            }
            return null;

        }


        /**
         * KALIB_ROOT_URL is compared with the URI's host ignoring case, so it has to be a bare
         * host name for the headers to be added.
         */
        public HttpGet initHttpGet(String strUrl) {

            HttpGet httpGet = new HttpGet(strUrl);

            String uid = mPreferences.getString("createUUIDFirstTimeOpenApp","");
            String userAuth = mPreferences.getString("kalibUserAuthToken","");
            // the tokens go to the configured server only, not to a link's other host
            boolean toServer = Configuration.KALIB_ROOT_URL(getApplicationContext()).equalsIgnoreCase(httpGet.getURI().getHost());

            if (toServer) {
                httpGet.setHeader("X-Kalib-Uid", uid);
                httpGet.setHeader("Authorization", userAuth);
            }

            // Null when the WebView has no cookies for this URL.
            String strCookies = CookieManager.getInstance().getCookie(strUrl);

            httpGet.setHeader("Cookie", strCookies);
            // userAgent is null until onPageFinished has run once.
            httpGet.setHeader("User-Agent", userAgent);

            // Tokens go as plain request headers here, whereas page loads send them as query
            // parameters.
            if (toServer) {
                httpGet.setHeader("drdb_token", mPreferences.getString("OAuth2Token", ""));
                httpGet.setHeader("kalib_token", mPreferences.getString("kalibUserAuthToken", ""));
                httpGet.setHeader("kalib_id", mPreferences.getString("kalibUserId", ""));
            }


            return httpGet;

        }


        /**
         * Download client with 10-second connect and read timeouts, basic-auth credentials for the
         * root host on port 80, and RFC 2109 cookie handling.
         */
        public DefaultHttpClient initDefaultHttpClient() {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setSoTimeout(params, 10000);
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            SchemeRegistry schemeRegistry = new SchemeRegistry();

            schemeRegistry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));

            // The client used from here on is the one sslClient returns; setParams below attaches
            // the timeout params to it.
            httpclient = sslClient(new DefaultHttpClient(
                    new ThreadSafeClientConnManager(params, schemeRegistry), params));

            String rootUrl = Configuration.KALIB_ROOT_URL(getApplicationContext());

            // These credentials answer challenges only from host rootUrl on port 80; other hosts
            // or ports get none.
            httpclient.getCredentialsProvider().setCredentials(
                    new AuthScope(rootUrl, 80),
                    new UsernamePasswordCredentials(getUser(), getPassword())
            );
            httpclient.setParams(params);
            httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY,
                    CookiePolicy.RFC_2109);
            return httpclient;
        }



        /**
         * Returns the filename parameter of the Content-Disposition headers, or "" when none
         * carries one; e.g. attachment; filename="b.epub" gives b.epub.
         */
        public String getFileNameFromResponseHeader(HttpResponse response) {
            Header headers[] = response.getHeaders("Content-Disposition");
            int count = headers.length;

            String strFilename = "";
            int j;

            // the last Content-Disposition header wins
            for (j = 0; j < count; j++) {
                Header header = headers[j];
                // the filename parameter, quoted or not
                for (HeaderElement element : header.getElements()) {
                    if (element.getParameterByName("filename") != null) strFilename = element.getParameterByName("filename").getValue();
                }
            }

            return strFilename;
        }




        /**
         * Parses the file name and book fields, opens a notification, writes the response body
         * into the downloads folder while polling downloadable, then splits and deletes the file
         * or deletes the partial file. Throws on a bad status, a name escaping the folder or an
         * I/O error; doInBackground stores the throwable in failure.
         */
        private void downloadToDestFolder(String url, HttpGet httpGet, HttpContext context, HttpResponse response) throws Exception {

            long downloaded_file_size;

            String strFilename = getFileNameFromResponseHeader(response);

            // If the folder cannot be created, opening the output stream below throws
            // FileNotFoundException, shown as the book-not-found alert.
            File downloadDir = new File(Configuration.getExternalStorageDownloadsFolder());
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }

            // Fallback name from the last path segment, e.g. ".../dl/book.epub?export=download"
            // gives "book.epub?export=download", which the next step cuts to "book.epub".
            _fileName = url.substring(url.lastIndexOf('/') + 1);

            // A last segment without '?' makes lastIndexOf return -1 and substring throw, ending
            // the run with the generic network alert.
            if (strFilename.isEmpty()) {
                _fileName = _fileName.substring(0, _fileName.lastIndexOf('?'));
            } else {
                _fileName = strFilename;
            }



            // split HTTP param
            if (url.contains("bookTitle=")) {
                // Each book field takes the text after the last "name=" up to the next '&' or the
                // end and URL-decodes it as UTF-8, e.g. "bookTitle=A%20B&x=1" gives "A B".
                bookTitle = url.substring(url.lastIndexOf("bookTitle=") + "bookTitle=".length(), url.length());

                int lp = bookTitle.indexOf("&");

                if (lp == -1) {
                    lp = bookTitle.length();
                }

                bookTitle = bookTitle.substring(0, lp);
                bookTitle = URLDecoder.decode(bookTitle, "UTF8").toString();
            }

            // bookId= takes precedence over book_id=; either one with an empty value falls back to
            // the file name.
            if (url.contains("bookId=")) {
                bookId = url.substring(url.lastIndexOf("bookId=") + "bookId=".length(), url.length());

                int lp = bookId.indexOf("&");

                if (lp == -1) {
                    lp = bookId.length();
                }

                bookId = bookId.substring(0, lp);
                bookId = URLDecoder.decode(bookId, "UTF8").toString();
                if (bookId.isEmpty() == true) {
                    bookId = _fileName;
                }
            } else if (url.contains("book_id=")) {
                bookId = url.substring(url.lastIndexOf("book_id=") + "book_id=".length(), url.length());

                int lp = bookId.indexOf("&");

                if (lp == -1) {
                    lp = bookId.length();
                }

                bookId = bookId.substring(0, lp);
                bookId = URLDecoder.decode(bookId, "UTF8").toString();
                if (bookId.isEmpty() == true) {
                    bookId = _fileName;
                }
            }

            if (url.contains("bookAuthor=")) {
                bookAuthor = url.substring(url.lastIndexOf("bookAuthor=") + "bookAuthor=".length(), url.length());

                int lp = bookAuthor.indexOf("&");

                if (lp == -1) {
                    lp = bookAuthor.length();
                }

                bookAuthor = bookAuthor.substring(0, lp);
                bookAuthor = URLDecoder.decode(bookAuthor, "UTF8").toString();
            }


            if (url.contains("bookPublisher=")) {
                bookPublisher = url.substring(url.lastIndexOf("bookPublisher=") + "bookPublisher=".length(), url.length());

                int lp = bookPublisher.indexOf("&");

                if (lp == -1) {
                    lp = bookPublisher.length();
                }

                bookPublisher = bookPublisher.substring(0, lp);
                bookPublisher = URLDecoder.decode(bookPublisher, "UTF8").toString();
            }


            if (url.contains("bookPublishDate=")) {
                bookPublishDate = url.substring(url.lastIndexOf("bookPublishDate=") + "bookPublishDate=".length(), url.length());

                int lp = bookPublishDate.indexOf("&");

                if (lp == -1) {
                    lp = bookPublishDate.length();
                }

                bookPublishDate = bookPublishDate.substring(0, lp);
                bookPublishDate = URLDecoder.decode(bookPublishDate, "UTF8").toString();
            }


            // The notification starts at 0 percent under the Content-Disposition name, which is
            // empty when the header had none; later updates use _fileName under the same id.
            notification_num = newNotification(strFilename, 0);
            // The decoded name is checked against the downloads folder, so a name such as "../x"
            // that resolves outside it fails with FileNotFoundException.
            destFile = resolveInFolder(downloadDir, URLDecoder.decode(_fileName));

            long lastReported = 0;

            // The length of an existing file is taken as the bytes already present.
            if (destFile.exists()) {
                httpGet.setHeader("Range", String.format("bytes=%d-", destFile.length()));

                downloaded_file_size = destFile.length();
            } else {
                downloaded_file_size = 0;
            }

            // Only 200 and 206 are accepted; any other code becomes FileNotFoundException, shown
            // as the book-not-found alert.
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
                throw new FileNotFoundException(url + " -> " + statusCode);
            }
            // -1 when the response states no length.
            lenghtOfFile = response.getEntity().getContentLength();

            // An existing file at least as long as the response body is discarded and rewritten
            // from zero, e.g. 5000 bytes on disk against a 4000-byte body; a length of -1 always
            // triggers this.
            if (downloaded_file_size >= lenghtOfFile) {
                downloaded_file_size = 0;
                destFile.delete();
            }

            // a full (non-partial) response replaces any existing file
            if (statusCode == HttpStatus.SC_OK) {
                downloaded_file_size = 0;
                destFile.delete();
            }


            // Append mode, so a 206 response continues after the kept bytes; after a reset the
            // file was deleted and starts empty.
            FileOutputStream outStream = new FileOutputStream(destFile, true);

            InputStream inStream = response.getEntity().getContent();
            byte[] buffer = new byte[100 * 1024];

            int bytesRead = 0;

            // total counts bytes in the file, so progress on a continued download starts at the
            // kept size rather than zero.
            total = downloaded_file_size;

            // Ends at end of stream or as soon as downloadable is cleared; free space is rechecked
            // before each chunk is written.
            while ((bytesRead = inStream.read(buffer)) > 0 && downloadable == true) {
                // Low space stops the loop with an IOException whose message contains "space", the
                // text onPostExecute matches to show the capacity alert.
                if (StorageUtils.isLowExternalMemory()) {
                    downloadable = false;
                    failure = new IOException("no space");
                    break;
                }

                if (isCancelled()) {

                    return;
                }
                if (bytesRead == 0) {
                    continue;
                }



                total += bytesRead;

                    long chunkread = total - lastReported;
                    // Progress is published only after more than 25600 new bytes, so with the 100
                    // KiB buffer most full reads qualify; e.g. 51200 of 204800 bytes gives 25
                    // percent.
                    if (chunkread > 256 * 100) {
                        int completed = (int) (total * 100 / lenghtOfFile);
                        publishProgress(completed);
                        lastReported = total;
                    }

                // Written after the progress step, so the reported total can run one chunk ahead
                // of the bytes on disk.
                outStream.write(buffer, 0, bytesRead);
            }



            outStream.close();

            // Only a download that was not stopped reaches FileEncryptor.split; destFileExt is
            // read from the name before the plain file is deleted, because LibraryActivity is told
            // whether it was a PDF or ZIP.
            if (downloadable) {
                new FileEncryptor(destFile).split();


                destFileExt = FileUtils.getExtensionWithDot(destFile);
                destFile.delete();




            } else {
                // A stopped download, by cancel or low space, leaves no partial file behind.
                if (destFile.exists()) {
                    destFile.delete();
                }
            }
        }

        /**
         * Returns dir/name only if its canonical path lies inside dir; the added trailing
         * separator makes a sibling such as "downloads2" fail the prefix test for "downloads".
         */
        private File resolveInFolder(File dir, String name) throws IOException {
            File file = new File(dir, name);
            String dirPath = dir.getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) {
                dirPath += File.separator;
            }
            if (!file.getCanonicalPath().startsWith(dirPath)) {
                throw new FileNotFoundException(name);
            }
            return file;
        }

        /**
         * Sets the percentage first, then switches the dialog to bytes: max becomes the content
         * length and progress the byte total, while the notification gets the percentage.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (downloadDialog != null) {
                downloadDialog.setProgress(progress[0]);

                // The int casts wrap for lengths above Integer.MAX_VALUE.
                downloadDialog.setMax((int) lenghtOfFile);
                downloadDialog.setProgress((int) total);
            }
            updateNotification(_fileName, progress[0], notification_num);
        }

        /**
         * Runs on the UI thread: closes the progress dialog, then opens the bookshelf on success
         * or shows an alert on failure; a stop with no exception takes neither branch.
         */
        @Override
        protected void onPostExecute(String result) {
            dismissDialog(PROGRESS_DIALOG);

            if (isCancelled()) {
                if (destFile.exists()) {
                    destFile.delete();
                }
            }




            // Success needs no exception and a download that was not stopped; LibraryActivity
            // receives the file path, format flags, parsed book fields and the current time.
            if (!isCancelled() && failure == null && downloadable) {
                Intent intent = new Intent(StoreActivity.this, LibraryActivity.class);
                intent.putExtra("fileAbsolutePath", destFile.getAbsolutePath());
                intent.putExtra("isNeedStoreBook", true);
                intent.putExtra("isPdf", ".pdf".equals(destFileExt.toLowerCase()));
                intent.putExtra("isZip", ".zip".equals(destFileExt.toLowerCase()));
                intent.putExtra("bookId", bookId);
                intent.putExtra("bookTitle", bookTitle);
                intent.putExtra("bookAuthor", bookAuthor);
                intent.putExtra("bookPublisher", bookPublisher);
                intent.putExtra("bookPublishDate", bookPublishDate);
                intent.putExtra("TIMESTAMP", System.currentTimeMillis());
                setResult(RESULT_OK, intent);
                // Started from the application context, which requires FLAG_ACTIVITY_NEW_TASK;
                // setResult also leaves the same intent as this activity's result.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
                finish();
            } else if (failure != null) {

                if (!isFinishing()) {
                    downloadDialog.dismiss();
                }

                // Deletes the partial file, then calls FileEncryptor.deleteAllSplitedFiles for the
                // same path.
                if (destFile != null && destFile.exists()) {
                    Log.i("doDeleteBook", " delete  " + destFile);
                    destFile.delete();
                }

                if (destFile != null) new FileEncryptor(destFile).deleteAllSplitedFiles();

                // Order matters: FileNotFoundException is an IOException, so the "space" message
                // test runs first and the no-space case from the read loop is not shown as a
                // missing book.
                if (failure instanceof IOException && failure.getMessage() != null
                        && failure.getMessage().contains("space")) {
                    showAlertDialog(
                            "エラー",
                            "容量が不足しています。別の書籍や"
                                    + PackageResourceLocalizer.getAppNameString(getApplicationContext())
                                    + "以外のアプリを削除してから再度お試し下さい。");

                    if (destFile.exists())
                        destFile.delete();
                } else if (failure instanceof FileNotFoundException) {
                    showAlertDialog("エラー", "書籍本体は見つかりませんでした。ストアからこの書籍を再度ダウンロードしてください。");
                } else if (failure instanceof LowExternalStorageException) {
                    showAlertDialog(
                            "エラー",
                            "容量が不足しています。別の書籍や"
                                    + PackageResourceLocalizer.getAppNameString(getApplicationContext())
                                    + "以外のアプリを削除してから再度お試し下さい。");
                } else if (failure instanceof NotSafeStorageStateException) {
                    showAlertDialog("エラー", "SDカードが接続されていません。");
                } else {
                    // Any other failure, including HTTP client errors and runtime exceptions, gets
                    // the network alert.
                    showAlertDialog("エラー",
                            "ネットの調子が悪くてダウンロードできません。暫く待ってから再度お試し下さい。");
                }

            }
        }

    }
}
