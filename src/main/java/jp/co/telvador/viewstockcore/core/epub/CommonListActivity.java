/*
 * Hosts the bookmark, highlight and memo lists as three action-bar tabs in one activity. onCreate
 * sets the theme before super.onCreate, inflates the layout and switches the action bar to tab
 * mode. It then adds the tabs and selects one from the starting intent's "requestCode" extra.
 * addTab must run first because preSelectTab looks the tabs up by position.
 */
package jp.co.telvador.viewstockcore.core.epub;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import jp.co.telvador.viewstockcore.R;

public class CommonListActivity extends SherlockFragmentActivity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that it governs the views created
		// afterwards.
		setTheme(Configuration.SHERLOCK_THEME);

		super.onCreate(savedInstanceState);

		setTitle("");
		setContentView(R.layout.activity_epub_bookmarklist);

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		addTab();
		preSelectTab();
	}

	public void preSelectTab() {
		Tab tab;
		Intent intent = getIntent();
		if( intent == null ) return;

		// A missing extra reads as 0 and, like any code other than 4 or 5, opens the bookmark tab.
		switch( intent.getIntExtra("requestCode", 0) ) {
		case 5: // MemoListFragment
			// Positions follow addTab's order: 0 is bookmark, 1 is highlight and 2 is memo.
			tab = getSupportActionBar().getTabAt(2);
			break;
		case 4: // HighlightListFragment
			tab = getSupportActionBar().getTabAt(1);
			break;
		default:
			tab = getSupportActionBar().getTabAt(0);
			break;
		}
		getSupportActionBar().selectTab(tab);
	}

    public void addTab() {
        Tab tab = getSupportActionBar().newTab();
        tab.setText(R.string.bookmarklist_bookmark);
        tab.setTabListener(new CommonListTabListener<BookmarkListFragment>(this, "bookmark", BookmarkListFragment.class));
        getSupportActionBar().addTab(tab);

        tab = getSupportActionBar().newTab();
        tab.setText(R.string.bookmarklist_highlight);
        tab.setTabListener(new CommonListTabListener<HighlightListFragment>(this, "highlight", HighlightListFragment.class));
        getSupportActionBar().addTab(tab);

        tab = getSupportActionBar().newTab();
        tab.setText(R.string.bookmarklist_memo);
        tab.setTabListener(new CommonListTabListener<MemoListFragment>(this, "memo", MemoListFragment.class));
        getSupportActionBar().addTab(tab);
    }
}
