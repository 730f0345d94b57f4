/*
 * Preference screen for the ePub reader, built from the prefs XML resource with no title bar.
 */
package jp.co.telvador.viewstockcore.core.epub;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Window;

import jp.co.telvador.viewstockcore.R;

/*
 * ePub閲覧画面の設定画面
 */
public class FontPrefsActivity extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

    	// The feature is requested before super.onCreate and before any content is added, which
    	// the window requires.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);
    }
}
