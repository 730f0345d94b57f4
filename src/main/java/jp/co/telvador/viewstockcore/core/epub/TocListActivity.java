/*
 * Lists table-of-contents entries and relays a choice made in a nested list back to its caller.
 * onCreate attaches an empty adapter, and each onResume refills it from the launching Intent. A
 * "tocSub" extra shows that entry's children under its title, and otherwise the "tocList" extra is
 * shown. When a result for REQUEST_CODE_SUB comes back with RESULT_OK, its data becomes this
 * screen's own result and the screen finishes, so the choice moves up one level at a time.
 */
package jp.co.telvador.viewstockcore.core.epub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.co.telvador.viewstockcore.R;

import nl.siegmann.epublib.domain.TOCReference;

public class TocListActivity extends Activity {

	public static final int REQUEST_CODE_SUB = 1;

	ListView listview;

	TocListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView(R.layout.activity_toc_list);

		// リスト 生成
		listview = (ListView) findViewById(R.id.listView1);
		// Created empty here; entries are added in onResume.
		adapter = new TocListAdapter(this, R.layout.toc_list_item);
		listview.setAdapter(adapter);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onResume() {
		super.onResume();
		// 受け取ったIntentを取得
		Intent intent = getIntent();

		// 表示するTocリスト生成
		TOCReference tocSub = (TOCReference) intent.getSerializableExtra("tocSub");
		List<TOCReference> tocList;
		// A "tocSub" extra takes precedence over "tocList".
		if (null != tocSub) {
			// Sub画面 表示 リスト取得
			tocList = tocSub.getChildren();

			// 表題セット
			String title = tocSub.getTitle();
			if (null != title) {
				TextView textView = (TextView) findViewById(R.id.textView1);
				textView.setText(title);
			}

		} else {
			// メイン画面 から リスト取得
			tocList = (List<TOCReference>) intent.getSerializableExtra("tocList");
		}

		// リスト生成
		adapter.clear();
		for(TOCReference toc : tocList){
			adapter.add(toc);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Other request codes and cancelled results leave this screen open.
		if (REQUEST_CODE_SUB != requestCode || resultCode != RESULT_OK) return;

		// Sub画面から 結果を受け取る
		setResult(RESULT_OK, data);
		this.finish();

	}

}
