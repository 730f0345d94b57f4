/*
 * Lists the book's highlights that are not deleted and have no memo, and returns the tapped one to
 * the host activity. onAttach takes the book id from the host Intent and keeps the application
 * context. onActivityCreated then calls initListView, which loads rows through BookDatabaseHelper,
 * fills an ArrayAdapter and sets a click handler. Subclasses override initListView to show a
 * different selection.
 */
package jp.co.telvador.viewstockcore.core.epub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.db.BookDatabaseHelper;
import jp.co.telvador.viewstockcore.db.HighlightData;

/**
 * ハイライト一覧を表示するFragment
 */
public class HighlightListFragment extends SherlockListFragment {

	protected String bookId;
	protected Context appContext;
	
	@Override
    public void onAttach(Activity activity) {
        // The host Intent must carry extras, since getExtras returns null when it has none.
        bookId = activity.getIntent().getExtras().getString("BookId");
        appContext = activity.getApplicationContext();
        super.onAttach(activity);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The list is set up here, after the activity and the fragment's view exist, so
		// getListView has a view to return.
		initListView();
	}
	
	protected void initListView() {
		// ArrayAdapter fills highlight_label with each item's toString.
		ArrayAdapter<HighlightData> bookList = new ArrayAdapter<HighlightData>(
				getActivity(),
				R.layout.highlight_list_item,
				R.id.highlight_label
		);
		BookDatabaseHelper dbHelper = new BookDatabaseHelper(appContext);
		for (HighlightData highlight : dbHelper.getHighlightsByBookId(bookId)) {
			// The memo == null test separates plain highlights from memos, which MemoListFragment
			// shows.
			if (highlight.deletedFlag == false && highlight.memo == null) {
				bookList.add(highlight);
			}
		}
		// The helper is closed once the loop ends; the adapter keeps the loaded objects.
		dbHelper.close();
		
		setListAdapter(bookList);
		getListView().setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				ListView listView = (ListView) parent;

				HighlightData hlData = (HighlightData) listView.getAdapter().getItem(pos);
				Intent i = new Intent();
				i.putExtra("HighlightData", hlData);

				// The tapped item goes back under "HighlightData" with result code 4, and finish
				// returns it to the caller.
				getActivity().setResult(4, i);
				getActivity().finish();
			}
		});
	}
}
