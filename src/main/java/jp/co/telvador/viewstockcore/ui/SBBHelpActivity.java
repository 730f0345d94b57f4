/*
 * Shows the help site in a WebView that follows every link itself, and reports a Help screen view
 * to Google Analytics on each resume. Two menus apply the same item mapping: a popup opened from
 * the action bar button and the options menu. Both go back, go forward, reload, or return home to
 * MainActivity. The back key steps through WebView history and leaves for MainActivity only when
 * there is no history left.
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.markupartist.android.widget.ActionBar;

import java.lang.reflect.Method;

import jp.co.telvador.viewstockcore.MainActivity;
import jp.co.telvador.viewstockcore.PackageResourceLocalizer;
import jp.co.telvador.viewstockcore.R;

public class SBBHelpActivity extends Activity {
	WebView webview;

	private ActionBar actionBar;
	private ActionBar.Action menuAction;

	@Override
	protected void onResume() {
		super.onResume();

		Tracker tracker = EasyTracker.getInstance(this);
		// The tracking ID and screen name are set before send so the hit carries them; this
		// repeats on every resume.
		tracker.set(Fields.TRACKING_ID,
				PackageResourceLocalizer.getGoogleAnalyticsTrackingID(getApplicationContext()));
		// Set the screen name.
		tracker.set(Fields.SCREEN_NAME, "Help");
		// Send a screen view.
		tracker.send(MapBuilder.createAppView().build());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// タイトルバー非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help);

		webview = (WebView) findViewById(R.id.webView);
		// Scripts may not open new windows, zoom is enabled, and pages fit the screen width when
		// first loaded.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webview.getSettings().setSupportMultipleWindows(false);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		    // キャッシュを使わないモード
			webview.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
		}

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d("Help", url);
			}

			// Returning false lets the WebView load each URL in place instead of handing it to
			// another app.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// どんどん遷移するようにする
				return false;
			}

		});

		webview.loadUrl(PackageResourceLocalizer.getHelpUrl(getApplicationContext()));

		actionBar = (ActionBar)findViewById(R.id.coffee_actionbar);
		initActionBar();
	}

	private void initActionBar(){
		// The action bar button opens the popup menu anchored on the tapped view.
		menuAction = new ActionBar.AbstractAction(R.drawable.ic_bookmenu) {
			@Override
			public void performAction(View view) {
				showPopup(view);
			}
		};
		actionBar.addAction(menuAction);
	}

	/**
	 * Calls the internal MenuBuilder's setOptionalIconsVisible by reflection so menu items show
	 * their icons. If the class or method is absent, or the menu is of another type, the exception
	 * is printed and the menu is left as it was.
	 */
	private void setIconEnable(Menu menu, boolean enable)
	{
	    try {
	        Class<?> clazz = Class.forName("com.android.internal.view.menu.MenuBuilder");
	        Method m = clazz.getDeclaredMethod("setOptionalIconsVisible", boolean.class);
	        m.setAccessible(true);
	        // MenuBuilderのsetOptionalIconsVisibleメソッドにパラメータを渡して実行
	        m.invoke(menu, enable);

	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

    public void showPopup(View v){
    	// The theme wrapper styles the popup with ToolbarTheme. The popup inflates the same
    	// coffee_menu resource as the options menu, so both share item ids.
    	Context wrapper = new ContextThemeWrapper(getApplicationContext(), R.style.ToolbarTheme);
    	PopupMenu popup = new PopupMenu(wrapper, v);
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.coffee_menu, popup.getMenu());
    	setIconEnable(popup.getMenu(), true);
    	popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Log.i("Help Menu", item.toString());
				int itemId = item.getItemId();
				// Back and forward do nothing when there is no history in that direction, and home
				// starts MainActivity and finishes this screen. Unknown items return false, so the
				// click is not consumed.
				if (itemId == R.id.back) {
					if (webview.canGoBack()) {
						webview.goBack();
					}
				} else if (itemId == R.id.foward) {
					if (webview.canGoForward()) {
						webview.goForward();
					}
				} else if (itemId == R.id.refresh) {
					webview.reload();
				} else if (itemId == R.id.home) {
					Intent intent = new Intent(SBBHelpActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				} else {
					return false;
				}
				return true;
			}
		});

    	popup.show();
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
		int itemId = item.getItemId();
		// Mirrors the popup listener item for item, since both menus are inflated from
		// coffee_menu.
		if (itemId == R.id.back) {
			if (webview.canGoBack()) {
				webview.goBack();
			}
		} else if (itemId == R.id.foward) {
			if (webview.canGoForward()) {
				webview.goForward();
			}
		} else if (itemId == R.id.refresh) {
			webview.reload();
		} else if (itemId == R.id.home) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		} else {
			return false;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first walks the WebView history and opens MainActivity only when there is
			// nothing to go back to; the key is consumed in both cases.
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
