/*
 * Screen that lets the user pick one of two radio buttons for a direction setting and stores the
 * choice in the default shared preferences. The caller passes a string under "directionKey". The
 * whole string is the preference key, and its part before the first "/" is the label that maps to
 * "0". onCreate checks the button that matches the stored value, then installs a listener that
 * writes "0" or "1" on each change.
 */
package jp.co.telvador.viewstockcore.ui.reading;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.co.telvador.viewstockcore.R;

public class PDFDirectionActivity extends Activity {
	static String direction = "左開き";
	private SharedPreferences mPreferences;
	private String directionStr = "";
	public String checkedLabel;
	RadioGroup changedGroup;

	// インテントでこのアクティビティーが呼び出された際に本メソッドが実行される
	@SuppressLint("NewApi")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// タイトルバーを非表示にスル
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// activity_direction.xmlを読み込んで画面を構成
		setContentView(R.layout.activity_direction);
		// メイン画面からの引数を受け取る
		Intent intent = getIntent();
		direction = intent.getStringExtra("directionKey");
		// For example "A/B" gives "A"; with no slash the whole string is kept.
		directionStr = direction.split("/")[0];
		// 上記で読み込んだレイアウトファイル内の
		// RadioGroupオブジェクトを取得
	
		final RadioGroup group = (RadioGroup) findViewById(R.id.directionGroup);
		mPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Only a stored "1" selects the second button; a missing key or any other value falls back
		// to the first. This runs before the listener is set, so the initial check writes nothing.
		if (mPreferences.getString(direction,
				"").equals("1")) {
			RadioButton rbJapan = (RadioButton) group
					.getChildAt(1);
			rbJapan.setChecked(true);
		} else {
			RadioButton rbKatarn = (RadioButton) group
					.getChildAt(0);
			rbKatarn.setChecked(true);
		}

		// ラジオグループにチェンジリスナーを設定
		// グループ内のいずれかが選択された時に呼び出される
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@SuppressLint("NewApi")
			@Override
			public void onCheckedChanged(final RadioGroup parent,
					final int child_id) {
				changedGroup = parent;
				// ラジオグループ内で選択された
				// ラジオボタンのIDを取得
				int id = changedGroup
						.getCheckedRadioButtonId();
				// IDからラジオボタンのインスタンスを取得
				RadioButton rbtn = (RadioButton) findViewById(id);
				// テキストを取得
				checkedLabel = (String) rbtn.getText();
				SharedPreferences.Editor editor = mPreferences.edit();
				if (checkedLabel.equals(directionStr)) {
					editor.putString(direction, "0");
				} else {
					editor.putString(direction, "1");
				}
				editor.commit();
			}
		});

	}

}
