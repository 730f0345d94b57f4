package jp.co.telvador.viewstockcore.core.epub;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockListFragment;

import jp.co.telvador.viewstockcore.R;

/**
 * ハイライト/メモのActionBarタブ制御クラス
 */
public class HighlightListTabListener<T extends SherlockListFragment> extends
		SherlockActivity implements TabListener {

	private final FragmentActivity activity;
	private final String tag;
    private final Class<T> cls;
	private Fragment fragment;

    public HighlightListTabListener(FragmentActivity activity, String tag, Class<T> cls) {
    	this.activity = activity;
        this.tag = tag;
        this.cls = cls;        
        // A fragment that the activity restored (after a rotation) is this tab's: it is taken
        // up, detached until the tab is selected.
        fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null && !fragment.isDetached()) {
            activity.getSupportFragmentManager().beginTransaction().detach(fragment).commit();
        }
    }
    
	@Override
	public void onTabReselected(Tab tab, FragmentTransaction transaction) {
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction transaction) {
		FragmentTransaction ft = activity.getSupportFragmentManager()
				.beginTransaction();
		// The first selection creates the fragment (unless one was restored) and adds it to
		// R.id.container. Later selections reattach the same instance. The transaction passed in
		// is unused, and a separate one is committed.
		if (fragment == null) {
			fragment = Fragment.instantiate(activity, cls.getName());
			ft.add(R.id.container, fragment, tag);
		} else {
			ft.attach(fragment);
		}

		ft.commit();
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction transaction) {
		// Detaching keeps the fragment in the manager so onTabSelected can reattach it.
		if (fragment != null) {
			activity.getSupportFragmentManager().beginTransaction()
					.detach(fragment).commit();
		}
	}

}
