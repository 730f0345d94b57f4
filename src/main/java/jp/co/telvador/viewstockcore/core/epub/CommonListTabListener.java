package jp.co.telvador.viewstockcore.core.epub;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockListFragment;

import jp.co.telvador.viewstockcore.R;

/**
 * One listener per tab. It creates its fragment on the first selection, or takes up the one
 * restored with the activity, and afterwards only attaches or detaches that same instance.
 */
public class CommonListTabListener<T extends SherlockListFragment> extends SherlockActivity implements ActionBar.TabListener {

	private Fragment fragment;
	private final FragmentActivity activity;
	private final String tag;
	private final Class<T> cls;

	public CommonListTabListener(FragmentActivity activity, String tag, Class<T> cls) {
		this.activity  = activity;
		this.tag       = tag;
		this.cls       = cls;
		// A fragment that the activity restored (after a rotation) is this tab's: it is taken
		// up, detached until the tab is selected.
		fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		if (fragment != null && !fragment.isDetached()) {
			activity.getSupportFragmentManager().beginTransaction().detach(fragment).commit();
		}
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		ft = activity.getSupportFragmentManager().beginTransaction();
        // fragment is null only until the first selection (or restore). After that, the fragment
        // lives in R.id.container under this.tag.
        if(fragment == null){
        	fragment = Fragment.instantiate(activity, cls.getName());
        	ft.add(R.id.container, fragment, this.tag);
        } else{
        	ft.attach(fragment);
        }
        ft.commit();
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
		// If the tab is unselected before it was ever selected, there is nothing to detach.
		if(fragment != null) {
        	ft = activity.getSupportFragmentManager().beginTransaction();
            ft.detach(fragment).commit();
        }
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
		/* Nothing */
	}
}
