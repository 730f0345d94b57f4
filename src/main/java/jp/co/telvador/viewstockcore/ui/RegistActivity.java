/*
 * Hosts the new-user registration web pages in a WebView and turns their outcome into a switch to
 * another screen. onCreate lifts the thread policy, prepares a progress dialog and calls
 * initWebview. The WebView client in initWebview shows the dialog on each page start and hides it
 * when a page finishes or fails. After each load, injected JavaScript resizes the form and rewires
 * buttons. On the users page, the page HTML goes back through the "activity" JavaScript bridge to
 * setHtmlCode, which stores a login Intent carrying the username and password. When the index page
 * later finishes loading, that stored Intent, if set, is started and the activity closes.
 */
package jp.co.telvador.viewstockcore.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.telvador.viewstockcore.MainActivity;
import jp.co.telvador.viewstockcore.PackageResourceLocalizer;
import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.core.epub.Configuration;
import jp.co.telvador.viewstockcore.ui.library.LibraryActivity;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import roboguice.activity.RoboActivity;

public class RegistActivity extends RoboActivity{

	private WebView webview;
	private ProgressDialog waitDialog;
	/**
	 * Created during construction on the main thread, so runnables posted from the JavaScript
	 * bridge thread run on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Set by setHtmlCode once the users page has been read. onPageFinished starts it when the
	 * index page loads; it stays null if the users page was never seen.
	 */
	private Intent mIntent;

	@Override
	public void onPause() {
		super.onPause();
		// Dismissing here keeps the progress dialog from staying attached to a window that is
		// going away.
		if (waitDialog != null) {
			waitDialog.dismiss();
		}
	}

	/**
	 * 新規ユーザー登録 Activityの初期化
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 非同期処理を「非同期でない」ように設定
		StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		// permitAll lifts every StrictMode check for this thread, so network or disk work on the
		// main thread is not flagged; it is applied before super.onCreate.
		StrictMode.setThreadPolicy(tp);

		super.onCreate(savedInstanceState);

		// タイトルバー非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_regist);

		// WebViewの初期化
		webview = (WebView) findViewById(R.id.regist_webview);

		// Caching is switched off only on KitKat and later; older versions keep the default cache
		// mode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		    // キャッシュを使わないモード
			webview.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
		}

		// 通信通信中ダイアログの準備
		waitDialog = new ProgressDialog(this);

		waitDialog.setOwnerActivity(this);
		waitDialog.setTitle(R.string.loading);

		// Must come after waitDialog is built, because the WebView client calls show and hide on
		// it.
		initWebview();
	}

	/**
	 * ライブラリへ遷移する
	 */
	public void showLib(){
		Intent intent = new Intent(this,LibraryActivity.class);
		startActivity(intent);
		// Finishing right after startActivity removes this screen from the back stack.
		finish();
	}

	/**
	 * ログイン画面へ遷移する
	 * @param user
	 * @param pass
	 */
	public void showLogin(String user,String pass){
		Intent intent = new Intent(this,LoginActivity.class);
		// The extras use the same username and password keys as the Intent built in setHtmlCode.
		intent.putExtra("username", user);
		intent.putExtra("password", pass);
		startActivity(intent);
		finish();

	}


	/**
	 * WebViewの初期化
	 *
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebview() {
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webview.setScrollbarFadingEnabled(false);

		Log.d("log", PackageResourceLocalizer.isProof+"");
		webview.loadUrl(PackageResourceLocalizer.getNewDrDbUrl(getApplicationContext()));
		webview.setInitialScale(1);
		webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webview.getSettings().setBuiltInZoomControls(false);
		webview.getSettings().setSupportZoom(false);
		webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		// Exposes this activity to page scripts as window.activity. On apps targeting API 17 or
		// later, only methods marked @JavascriptInterface, here setHtmlCode, can be called from
		// JavaScript.
		webview.addJavascriptInterface(this, "activity");
		// クライアントの状態をセット
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				//Basic認証のアカウントで応答する
				handler.proceed(Configuration.KALIB_BASIC_USER, Configuration.KALIB_BASIC_PASSWORD);
			}

			// URLが読み込まれる時に呼ばれるコールバック
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
				webview.setInitialScale(1);
				// Returning true cancels the navigation, so a link to login.html does nothing. A
				// rulesToRegist.html link is replaced by the registration input page on the same
				// server root.
				if (url.contains("login.html")) {
					return true;
				}
				if (url.contains("rulesToRegist.html")) {
					webview.loadUrl(Configuration.KALIB_ROOT_URL_HTTP(getApplicationContext()) + "/regist/input.php");
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				waitDialog.show();
				super.onPageStarted(view, url, favicon);
			}

			// リソースを読み込む時に呼ばれるコールバック
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			//ロード終了後に実行される処理
			@Override
			public void onPageFinished(WebView view, String url) {
				String js = "javascript:";

				// Adds a viewport meta tag set to the device width on every page that runs this
				// script.
				js += "var viewPortTag=document.createElement('meta');" +
		                  "viewPortTag.id='viewport';" +
		                  "viewPortTag.name = 'viewport';" +
		                  "viewPortTag.content = 'width=device-width';" +
		                  "document.getElementsByTagName('head')[0].appendChild(viewPortTag);";

				// findByClass returns the first element matching the selector, or false when none
				// match, because the loop returns on its first pass.
				js += "function findByClass(selector) {" +
						"var nodeList = document.querySelectorAll(selector);" +
						"for (var i = 0, length = nodeList.length; i < length; i++) {" +
						"return nodeList[i];" +
						"}" +
						"return false;" +
						"}";

				// The second element named new_user, if present, gets a click handler that passes
				// the current username and password field values to gotoLogin.performClick.
				js +="var btn=document.getElementsByName('new_user')[1];";
				js +="if(btn){btn.onclick=function(){gotoLogin.performClick(document.getElementById('user_username').value,document.getElementById('user_password').value);};}";
				// On the input and confirm pages, the header image, the first div and the first
				// table are fixed to widths near 540 pixels. The element with id sc is replaced by
				// a link to goToRules.html labelled with the app name.
				if (url.contains("input.php") || url.contains("confirm.php")) {
					Log.d("log","url.contains(\"input.php\") || url.contains(\"confirm.php\")");
					js +="document.getElementsByTagName ('img')[0].width=540;document.getElementsByTagName ('img')[0].height=63;";
					js +="document.getElementsByTagName ('div')[0].setAttribute('style','width: 538px;margin:0 auto;');";
					js +="document.getElementsByTagName ('table')[0].setAttribute('style','width: 536px;');";
					js +="var messageDiv = findByClass('.message');";
					js +="if(messageDiv){messageDiv.setAttribute('style','width: 500px;');}";
					js +="var sc=document.getElementById('sc');";
					js +="if(sc){var a=document.createElement('a');a.href='goToRules.html';a.innerHTML='「" + PackageResourceLocalizer.getAppNameString(getApplicationContext()) + "会員ご利用規約」';sc.parentNode.insertBefore(a,sc);sc.parentNode.removeChild(sc);}";
					js +="var btn=document.getElementsByName('btn')[0];";
					js +="if(btn){document.getElementsByName('btn')[0].onclick=function(){gotoLogin.performClick(document.getElementById('user_username').value,document.getElementById('user_password').value);};}";
				}
				// This script load is issued in addition to the injected script below, unless the
				// URL also equals the index URL.
				if (url.equals(PackageResourceLocalizer.getUsersUrl(getApplicationContext())) ) {
					view.loadUrl("javascript:window.activity.setHtmlCode(document.documentElement.outerHTML);");
				}
				// The index page ends registration. The stored login Intent is started only if
				// setHtmlCode filled it, and the activity finishes either way without running the
				// injected script.
				if(url.equals(PackageResourceLocalizer.getIndexUrl(getApplicationContext()))){
					if (mIntent != null) {
						startActivity(mIntent);
					}
					finish();
				}else{
					view.loadUrl(js);
				}
				super.onPageFinished(view, url);
				// hide rather than dismiss keeps the same dialog reusable on the next
				// onPageStarted.
				waitDialog.hide();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				waitDialog.hide();
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.w("on received error", description + ":errorCode" + errorCode);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always returns to MainActivity and closes this screen instead of stepping back
		// through the WebView history.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@JavascriptInterface
	public void setHtmlCode(final String html) {
		// Bridge calls arrive on a background thread, so the work is posted to the handler. The
		// URL recheck drops HTML that arrives after the WebView has left the users page.
		handler.post(new Runnable() {
			public void run() {
				if (!PackageResourceLocalizer.getUsersUrl(getApplicationContext()).equals(webview.getUrl())) {
					return;
				}
				Document doc = Jsoup.parse(html);
				Element passwordElement = doc.getElementById("user_password");
				Element usernameElement = doc.getElementById("user_username");
				// The credentials come from the value attributes of the user_username and
				// user_password elements in the HTML that was sent, not from what the page shows
				// later.
				mIntent = new Intent(getApplicationContext(), LoginActivity.class);
				mIntent.putExtra("username",usernameElement.attr("value"));
				mIntent.putExtra("password",passwordElement.attr("value"));
			}
		});
	}

	/**
	 * A plain holder: calc stores the given string and getUser returns the last one stored, or
	 * null before any call.
	 */
	public class JsRelay {
		private String user;
		public void calc(String str) {
			this.user = str;
		}
		public String getUser() {
			return this.user;
		}
	}

}
