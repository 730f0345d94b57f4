/*
 * Same list screen as HighlightListFragment, but for highlights that carry a memo. Only
 * initListView is replaced. Each non-deleted highlight with a non-null memo is wrapped in
 * MemoData, so its row label shows the start of the memo. A tap returns the item the same way.
 */
package jp.co.telvador.viewstockcore.core.epub;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.db.BookDatabaseHelper;
import jp.co.telvador.viewstockcore.db.HighlightData;

/**
 * メモ一覧を表示するFragment
 */
public class MemoListFragment extends HighlightListFragment {

	@Override
	protected void initListView() {
		ArrayAdapter<MemoData> bookList = new ArrayAdapter<MemoData>(
				getActivity(),
				R.layout.memo_list_item,
				R.id.memo_label
		);
		BookDatabaseHelper dbHelper = new BookDatabaseHelper(appContext);
		for (HighlightData highlight : dbHelper.getHighlightsByBookId(bookId)) {
			// memo != null is the opposite of the parent's test, so each non-deleted highlight
			// appears in exactly one of the two lists.
			if (highlight.deletedFlag == false && highlight.memo != null) {
				bookList.add(new MemoData(highlight));
			}
			
		}
		dbHelper.close();
		
		setListAdapter(bookList);
		getListView().setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				ListView listView = (ListView) parent;

				Intent i = new Intent();
				// The MemoData itself is returned under the same key and result code 4 as a
				// highlight, so the caller can handle both the same way.
				i.putExtra("HighlightData", (MemoData) listView.getAdapter().getItem(pos));
				getActivity().setResult(4, i);
				getActivity().finish();
			}
		});
	}
	
}
