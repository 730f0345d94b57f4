/*
 * Lists a book's bookmarks inside the host activity and lets the user jump to one or rename it. On
 * attach it reads the book id and other extras from the host activity's intent. Once the activity
 * exists, it loads the bookmarks through BookDatabaseHelper and binds them with
 * SBBEpubBookmarkAdapter. Tapping a row hands its page number back to the caller and closes the
 * activity, while the edit button opens a dialog that writes a new title to the database and to
 * the adapter's row.
 */
package jp.co.telvador.viewstockcore.core.epub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.db.BookDatabaseHelper;
import jp.co.telvador.viewstockcore.db.BookDatabaseHelper.BookmarkData;

public class BookmarkListFragment  extends SherlockListFragment {

	private Context   app_context;
	private String    bookId;
	private CharSequence[] spine_array;
	private Map<String, String>              toc_map;
	private ArrayList<BookmarkData> mDatas;
	private SBBEpubBookmarkAdapter  mAdapter;

	@Override
	public void onAttach(final Activity activity) {
		// The host intent must carry extras, because getExtras() returns null otherwise and the
		// next line would throw.
		final Bundle bookInfo = activity.getIntent().getExtras();
		bookId      = bookInfo.getString("BookId");
		spine_array = bookInfo.getCharSequenceArray("SpineArray");
		// 目次から生成したデータを持ってくる
		toc_map = (HashMap<String, String>)activity.getIntent().getSerializableExtra("TocMap");
		app_context = activity.getApplicationContext();
		super.onAttach(activity);
	}

    @Override
    public void onActivityCreated (final Bundle savedInstanceState ) {
    	super.onActivityCreated(savedInstanceState);
    	initListView();
    }

	// ListViewの初期化
	private void initListView() {
		ArrayList<BookmarkData> bookmarkDatas = null;
		BookDatabaseHelper hlpr = new BookDatabaseHelper(this.app_context);
		bookmarkDatas = hlpr.getBookmarkList(this.bookId);
		// A null result from the helper becomes an empty list, so the adapter and the click
		// handlers always index a non-null list.
		if( bookmarkDatas==null ) bookmarkDatas = new ArrayList<BookmarkData>();
		mDatas = bookmarkDatas;
		mAdapter = new SBBEpubBookmarkAdapter(getActivity(), R.layout.bookmark_list_item, bookmarkDatas);
		// The list has already been read, so the helper can be closed before the adapter is
		// attached.
		hlpr.close();
		setListAdapter(mAdapter);

		mAdapter.setOnItemClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clicked view's tag must hold the row's Integer position, which indexes
				// mDatas, the same list the adapter was built on.
				int idx = (Integer) v.getTag();
				BookmarkData mData = mDatas.get(idx);

				Intent result = new Intent();
				result.putExtra("BookmarkPage", mData.pageNumber);
				// RESULT_FIRST_USER is 1, so the caller receives result code 3 with the page in
				// the "BookmarkPage" extra.
				getActivity().setResult(Activity.RESULT_FIRST_USER + 2, result);
				getActivity().finish();
			}
		});

		mAdapter.setEditOnItemClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int idx = (Integer) v.getTag();
				BookmarkData mData = mDatas.get(idx);
				alert_edit(v,mData);
			}
		});
	}

	/**
	 * Show Bookmark and Memo Edit alert.
	 * @param mData
	 */
	public void alert_edit(final View v, final BookmarkData mData) {
		final EditText editView = new EditText(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("タイトルを入力してください。")
		.setView(editView)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String edit_text = editView.getText().toString();
		    	// An empty title is ignored, with no database write and no list change, which is
		    	// also what Cancel does.
		    	if (!edit_text.equals("")) {
		    		//UPDATE
		    		BookDatabaseHelper bookmarkDbHlpr = new BookDatabaseHelper(getActivity());
		    		bookmarkDbHlpr.update(bookId, mData.pageNumber, edit_text);
		    		bookmarkDbHlpr.close();

		        	// The row is updated in memory too, so the list shows the new title without
		        	// reloading from the database.
		        	int idx = (Integer) v.getTag();
		        	mAdapter.getmDatas().get(idx).updateUdId = edit_text;
		        	mAdapter.notifyDataSetChanged();
		    	}
			}
		})
		.setNegativeButton("キャンセル", null)
		.show();
	}
}
