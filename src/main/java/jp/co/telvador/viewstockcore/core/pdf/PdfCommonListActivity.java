/*
 * Hosts three action-bar tabs for bookmarks, highlights and memos, each backed by its own list
 * fragment. It selects one tab from the requestCode extra of the launching intent. addTab must run
 * before preSelectTab, because the selection looks up tabs by index.
 */
package jp.co.telvador.viewstockcore.core.pdf;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.core.epub.CommonListTabListener;
import jp.co.telvador.viewstockcore.core.epub.Configuration;

public class PdfCommonListActivity extends SherlockFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that it takes effect when the window is
		// built.
		setTheme(Configuration.SHERLOCK_THEME);
		super.onCreate(savedInstanceState);
		setTitle(R.string.bookmarklist_title);

		setContentView(R.layout.activity_epub_bookmarklist);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		addTab();
		preSelectTab();
	}

	public void preSelectTab() {
		// 初期表示するTabタグの指定
		Intent intent = getIntent();
		if (intent == null) {
			return;
		}
		ActionBar.Tab tab;
		// The indexes follow the order in which addTab adds the tabs. 4 opens highlights (1), 5
		// opens memos (2), and any other value opens bookmarks (0), including a missing extra,
		// which defaults to 0.
		switch (intent.getIntExtra("requestCode", 0)) {
		case 4:
			tab = getSupportActionBar().getTabAt(1);
			break;
		case 5:
			tab = getSupportActionBar().getTabAt(2);
			break;
		default:
			tab = getSupportActionBar().getTabAt(0);
			break;
		}
		getSupportActionBar().selectTab(tab);
	}

	public void addTab() {
		ActionBar.Tab bookmarkTab = getSupportActionBar().newTab();
		bookmarkTab.setText(R.string.bookmarklist_bookmark);
		// Each listener gets a tag string and the fragment class to show for its tab.
		bookmarkTab.setTabListener(new CommonListTabListener<PdfBookmarkListFragment>(this, "bookmark", PdfBookmarkListFragment.class));
		getSupportActionBar().addTab(bookmarkTab);

		ActionBar.Tab highlightTab = getSupportActionBar().newTab();
		highlightTab.setText(R.string.bookmarklist_highlight);
		highlightTab.setTabListener(new CommonListTabListener<PdfHighlightListFragment>(this, "highlight", PdfHighlightListFragment.class));
		getSupportActionBar().addTab(highlightTab);

		ActionBar.Tab memoTab = getSupportActionBar().newTab();
		memoTab.setText(R.string.bookmarklist_memo);
		memoTab.setTabListener(new CommonListTabListener<PdfMemoListFragment>(this, "memo", PdfMemoListFragment.class));
		getSupportActionBar().addTab(memoTab);
	}
}
