/*
 * Lists the saved PDF bookmarks of one book and lets the user jump to one or rename it. The book
 * is named by the BookId extra of the host activity's intent. The list is loaded from
 * PdfDatabaseHelper once the activity is created. Tapping a row returns its page through the
 * activity result and finishes the activity. The edit control opens a dialog that writes a new
 * title both to the database and to the adapter's row.
 */
package jp.co.telvador.viewstockcore.core.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;

import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.core.SBBBookmarkAdapter;
import jp.co.telvador.viewstockcore.db.PdfDatabaseHelper;
import jp.co.telvador.viewstockcore.db.PdfDatabaseHelper.BookmarkData;

public class PdfBookmarkListFragment extends SherlockListFragment {
	private Context app_context;
	private String bookId;
	private CharSequence[] toc_array;
	private ArrayList<BookmarkData> mDatas;
	private SBBBookmarkAdapter mAdapter;

	@Override
	public void onAttach(Activity activity) {
		// The host intent must carry extras. BookId is read here, before onActivityCreated builds
		// the list.
		bookId = activity.getIntent().getExtras().getString("BookId");
		app_context = activity.getApplicationContext();
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initListView();
	}

	private void initListView() {
		PdfDatabaseHelper helper = new PdfDatabaseHelper(app_context);
		ArrayList<BookmarkData> list = helper.getPdfBookmarkList(bookId);
		// A null result from the database becomes an empty list, so the adapter always gets a
		// list.
		if (list == null) {
			list = new ArrayList<BookmarkData>();
		}
		mDatas = list;
		mAdapter = new SBBBookmarkAdapter(getActivity(), R.layout.bookmark_list_item, list);
		helper.close();
		setListAdapter(mAdapter);

		mAdapter.setOnItemClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each row's position is stored as the clicked view's tag. It indexes mDatas,
				// which is the same list the adapter holds.
				int index = (Integer) v.getTag();
				BookmarkData bookmark = mDatas.get(index);
				Intent data = new Intent();
				data.putExtra("BookmarkPage", bookmark.pageNumber);
				// Result code 1 with the BookmarkPage extra tells the caller which page to open.
				getActivity().setResult(1, data);
				getActivity().finish();

			}
		});

		mAdapter.setEditOnItemClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = (Integer) v.getTag();
				BookmarkData bookmark = mDatas.get(index);
				alert_edit(v, bookmark);

			}
		});

	}

	public void alert_edit(final View view, final BookmarkData mData) {
		final EditText et = new EditText(getActivity());
		new AlertDialog.Builder(getActivity())
				.setTitle("タイトルを入力してください。")
				.setView(et)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						String bookmark_name = et.getText().toString();
						// An empty title changes neither the database nor the list. The negative
						// button has no listener, so it only closes the dialog.
						if (!bookmark_name.equals("")) {
							PdfDatabaseHelper helper = new PdfDatabaseHelper(getActivity());
							// The stored row is matched by book and page number. The in-memory
							// item is then updated and the adapter notified, so the new title
							// shows without a reload.
							helper.update(bookId, mData.pageNumber, bookmark_name);
							helper.close();
							int index = (Integer) view.getTag();
							mAdapter.getmDatas().get(index).updateUdId = bookmark_name;
							mAdapter.notifyDataSetChanged();
						}
					}
				}).setNegativeButton("キャンセル", null).show();
	}
}
