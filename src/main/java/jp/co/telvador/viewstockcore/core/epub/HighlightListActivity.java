/*
 * Hosts the highlight list as the single ActionBar tab of a Sherlock fragment activity. onCreate
 * sets the theme, title and layout, switches the ActionBar to tab mode and adds one tab. That
 * tab's HighlightListTabListener creates, attaches and detaches a HighlightListFragment under the
 * tag "highlight". The activity's own TabListener methods are empty.
 */
package jp.co.telvador.viewstockcore.core.epub;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import jp.co.telvador.viewstockcore.R;

/**
 * ハイライト一覧のリストを表示するタブを含むActivity
 */
public class HighlightListActivity extends SherlockFragmentActivity implements TabListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
    	// The theme is set before super.onCreate so it applies to the views created from then on.
    	this.setTheme(Configuration.SHERLOCK_THEME);
		
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.bookmarklist_title);
		setContentView(R.layout.activity_epub_bookmarklist);
		
		// ActionBarにタブを表示させる
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// タブの作成
		ActionBar.Tab tab;
		tab = getSupportActionBar().newTab();
		tab.setText(R.string.bookmarklist_highlight);
		// The tab gets the separate listener, not this activity, so this listener receives the
		// tab's selection events.
		tab.setTabListener(new HighlightListTabListener<HighlightListFragment>(this,"highlight",HighlightListFragment.class));
		getSupportActionBar().addTab(tab);
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction transaction) {
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction transaction) {
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction transaction) {
	}
	
	
}
