/*
 * Lists the undeleted highlights of one book that have no memo, and returns the tapped one to the
 * caller. The book id and application context are captured in onAttach and kept protected so the
 * memo subclass can reuse them. initListView is the method that subclass replaces.
 */
package jp.co.telvador.viewstockcore.core.pdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.List;

import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.db.BookDatabaseHelper;
import jp.co.telvador.viewstockcore.db.PdfHighlightData;

public class PdfHighlightListFragment extends SherlockListFragment {
	protected String bookId;
	protected Context appContext;

	@Override
	public void onAttach(Activity activity) {
		bookId = activity.getIntent().getExtras().getString("BookId");
		appContext = activity.getApplicationContext();
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initListView();
	}

	protected void initListView() {
		// Array Adapterを作成
		ArrayAdapter<PdfHighlightData> adapter = new ArrayAdapter<PdfHighlightData>(getActivity(), R.layout.highlight_list_item, R.id.highlight_label);
		// ハイライトを取得
		BookDatabaseHelper bookDbHelper = new BookDatabaseHelper(appContext);
		// All highlights of the book are fetched and then filtered in the loop. The memo subclass
		// runs the same query with the opposite memo test.
		List<PdfHighlightData> highlights = bookDbHelper.getPdfHighlightsByBookId(bookId);
		// DBのデータをadapterに格納
		for (PdfHighlightData data : highlights) {
			// 削除済みのハイライトは除外(メモを含むハイライトは除外)
			if (!data.deletedFlag && data.memo == null) {
				// Each row shows the item's toString, which ArrayAdapter writes into
				// highlight_label.
				adapter.add(data);
			}
		}
		bookDbHelper.close();
		// リストにadapterを設定
		setListAdapter(adapter);

		// リストのイベントを処理
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListView list = (ListView) parent;
				PdfHighlightData data = (PdfHighlightData) list.getAdapter().getItem(position);

				// データを引き渡してActivityを終了
				Intent intent = new Intent();
				intent.putExtra("HighlightData", data);
				// Result code 4 with the HighlightData extra. The memo list uses the same code and
				// key.
				getActivity().setResult(4, intent);
				getActivity().finish();
			}
		});
	}

}
