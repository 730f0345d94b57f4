/*
 * Memo variant of the highlight list. It reuses the parent's book id, context and attach logic,
 * but replaces initListView to show only undeleted highlights that have a memo. Each one is
 * wrapped in PdfMemoData so that its row label includes the memo.
 */
package jp.co.telvador.viewstockcore.core.pdf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.db.BookDatabaseHelper;
import jp.co.telvador.viewstockcore.db.PdfHighlightData;

public class PdfMemoListFragment extends PdfHighlightListFragment {
	@Override
	protected void initListView() {
		// Array Adapterを作成
		ArrayAdapter<PdfMemoData> adapter = new ArrayAdapter<PdfMemoData>(getActivity(), R.layout.memo_list_item, R.id.memo_label);
		// ハイライトを取得
		BookDatabaseHelper bookDbHelper = new BookDatabaseHelper(appContext);
		List<PdfHighlightData> highlights = bookDbHelper.getPdfHighlightsByBookId(bookId);
		// DBのデータをadapterに格納
		for (PdfHighlightData data : highlights) {
			// 削除済みのハイライトは除外(メモを含むハイライトのみ)
			if (!data.deletedFlag && data.memo != null) {
				// The wrapper only changes the row text. Its fields are copied unchanged from the
				// stored highlight.
				adapter.add(new PdfMemoData(data));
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
				PdfMemoData data = (PdfMemoData) list.getAdapter().getItem(position);

				// データを引き渡してActivityを終了
				Intent intent = new Intent();
				intent.putExtra("HighlightData", data);
				// Same result code and key as the highlight list, so the caller handles a memo
				// like any other highlight, since PdfMemoData is a PdfHighlightData.
				getActivity().setResult(4, intent);
				getActivity().finish();
			}
		});
	}
}
