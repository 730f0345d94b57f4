/*
 * Shows a web page in a WebView and lets the user move through it with a popup menu, the options
 * menu and the back key. onCreate configures the WebView, loads the URL from
 * PackageResourceLocalizer and adds an action bar button that opens the popup. Both menus inflate
 * the same menu resource and handle its four items the same way. A page whose URL contains
 * "&gotostore" hands off to MainActivity with that URL as an extra, and each resume reports a
 * "CoffeeBreak" screen view to Google Analytics.
 */
package jp.co.telvador.viewstockcore.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.markupartist.android.widget.ActionBar;

import java.lang.reflect.Method;

import jp.co.telvador.viewstockcore.MainActivity;
import jp.co.telvador.viewstockcore.PackageResourceLocalizer;
import jp.co.telvador.viewstockcore.R;

public class CoffeeBreakActivity extends Activity {

	WebView webview;
	private ActionBar actionBar;
	private ActionBar.Action menuAction;

	/**
	 * Runs on every return to the foreground, so a screen view is counted per visit, not per
	 * creation. The tracking ID is set before the hit is sent.
	 */
	protected void onResume() {
		super.onResume();
        // Google Analytics スクリーンビューの送信
        Tracker tracker = EasyTracker.getInstance(this);
        tracker.set("&tid",
        PackageResourceLocalizer.getGoogleAnalyticsTrackingID(this.getApplicationContext()));
        tracker.set("&cd", "CoffeeBreak");
        tracker.send(MapBuilder.createAppView().build());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView. The title bar is dropped because the layout supplies
		// its own action bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_coffeebreak);
		webview = (WebView) findViewById(R.id.webView1);
		webview.getSettings().setJavaScriptEnabled(true);
		// Scripts may run but cannot open windows, and multiple windows are off, so every page
		// stays in this one WebView.
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webview.getSettings().setSupportMultipleWindows(false);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setSupportZoom(true);
		// Overview mode with a wide viewport shows pages zoomed out to fit the screen width, and
		// pinch zoom is available.
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);

		// No-cache mode is set only on KitKat and later; older versions keep the default cache
		// behaviour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		}

		webview.setWebViewClient(new WebViewClient(){
			// Fires for each navigation, including redirects. A URL containing "&gotostore" starts
			// MainActivity with toActivity=StoreActivity and the full URL as storeUrl. The WebView
			// load is not stopped and this activity is not finished, so it stays on the back
			// stack.
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				Log.d("CoffeeBreak", url);
				/* リダイレクト処理 */
				if (url.contains("&gotostore")) {
					Intent intent = new Intent(getApplicationContext(),
							MainActivity.class);
					intent.putExtra("toActivity", "StoreActivity");
					intent.putExtra("storeUrl", url);

					startActivity(intent);	}
			}
			// Returning false lets the WebView load every link itself instead of passing it to
			// another app.
			public boolean shouldOverrideUrlLoading (WebView view, String url){

				return false;
			}
		});
		webview.loadUrl(PackageResourceLocalizer.getCoffeeBreakUrl(this.getApplicationContext()));

		// Looked up after setContentView, because initActionBar adds its button to this view.
		actionBar = (ActionBar) findViewById(R.id.coffee_actionbar);
		initActionBar();
	}

	private void initActionBar() {

		// The only action, which opens the popup anchored to the tapped button view.
		menuAction = new ActionBar.AbstractAction(R.drawable.ic_bookmenu) {
			@Override
			public void performAction(View view) {
				showPopup(view);
			}
		};
		//button追加
		actionBar.addAction(menuAction);
	}

	/**
	 * Calls the hidden MenuBuilder.setOptionalIconsVisible through reflection so popup items show
	 * their icons. If the class or method is absent, or menu is another type, the exception is
	 * printed and the menu shows without icons.
	 */
	private void setIconEnable(Menu menu, boolean enable) {
	    try {
	        Class<?> clazz = Class.forName("com.android.internal.view.menu.MenuBuilder");
	        Method m = clazz.getDeclaredMethod("setOptionalIconsVisible", boolean.class);
	        m.setAccessible(true);

	        m.invoke(menu, enable);

	    } catch(Exception e) {
	        e.printStackTrace();
	    }
	}

	public void showPopup(View v) {

		// The theme wrapper styles the popup with ToolbarTheme, while the activity's own inflater
		// fills it from coffee_menu.
		Context wrapper = new ContextThemeWrapper(getApplicationContext(),
				R.style.ToolbarTheme);

		PopupMenu popup = new PopupMenu(wrapper, v);

		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.coffee_menu, popup.getMenu());
		setIconEnable(popup.getMenu(), true);

		// Back and forward move through the WebView history only when that is possible, but they
		// always consume the click. Refresh reloads, and home opens MainActivity and finishes this
		// screen. Any other item returns false.
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Log.i("CoffeeBreak Menu", item.toString());
				int itemId = item.getItemId();
				if (itemId == R.id.back) {
					if (webview.canGoBack()) {
						webview.goBack();
					}
					return true;
				} else if (itemId == R.id.foward) {
					if (webview.canGoForward()) {
						webview.goForward();
					}
					return true;
				} else if (itemId == R.id.refresh) {
					webview.reload();
					return true;

				} else if (itemId == R.id.home) {
					Intent intent = new Intent(CoffeeBreakActivity.this, MainActivity.class);
					startActivity(intent);

					finish();

					return true;

				}
				return false;
			}
		});
		popup.show();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 既存のメニューアイテムを追加
		super.onCreateOptionsMenu(menu);

		// xmlからメニューアイテムを追加
		MenuInflater inflater = getMenuInflater();
		// Fills the options menu with the same items as the popup, so both paths reach identical
		// handling.
		inflater.inflate(R.menu.coffee_menu, menu);
		return true;
	}

	/**
	 * Handles items the same way as the popup listener; keep the two in step when coffee_menu
	 * changes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// メニューアイテムを選択したときの処理
		int itemId = item.getItemId();
		if (itemId == R.id.back) {
			if (webview.canGoBack()) {
				webview.goBack();
			}
			return true;
		} else if (itemId == R.id.foward) {
			if (webview.canGoForward()) {
				webview.goForward();
			}
			return true;
		} else if (itemId == R.id.refresh) {
			webview.reload();
			return true;

		} else if (itemId == R.id.home) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);

			finish();

			return true;

		}
		return false;
	}

	//戻るボタンを押すと1つ前に表示されていたページに戻す
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history. Only when no history is left does it open
		// MainActivity and finish. The key is consumed in both cases, so the default back handling
		// never runs.
		if((keyCode== KeyEvent.KEYCODE_BACK)) {
			if (webview.canGoBack()) {
				webview.goBack();
			} else {

				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);

				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
