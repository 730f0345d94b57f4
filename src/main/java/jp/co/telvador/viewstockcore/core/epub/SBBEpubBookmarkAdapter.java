/*
 * Shows a list of bookmark rows and relays clicks on them. getView fills each row with "page
 * number + 1:label" and an edit button, tagging both views with the row's position. The two
 * View.OnClickListener fields, set through the two setters, decide what a click does. getView also
 * keeps the latest item and holder in fields, and setTitle writes through that holder.
 */
package jp.co.telvador.viewstockcore.core.epub;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.db.BookDatabaseHelper;

/**
 * Bookmark用のAdapter
 */
public class SBBEpubBookmarkAdapter extends ArrayAdapter<BookDatabaseHelper.BookmarkData> {

	private View.OnClickListener listener;
	private View.OnClickListener edit_listener;
	/**
	 * Holds the item from the most recent getView call only, not a fixed row.
	 */
	private BookDatabaseHelper.BookmarkData mData;

	private ArrayList<BookDatabaseHelper.BookmarkData> mDatas;

	/**
	 * Holder of the row getView handled last; setTitle changes that row's label only.
	 */
	private ViewHolder vh;

	public SBBEpubBookmarkAdapter(Context context, int textViewResourceId, ArrayList<BookDatabaseHelper.BookmarkData> objects) {
		super(context, textViewResourceId, objects);
		mDatas = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		mData = getItem(position);

		if (convertView == null) {
			// The context passed to the constructor must be an Activity, because the inflater
			// comes from this cast.
			LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
			convertView = inflater.inflate(R.layout.bookmark_list_item, parent, false);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.text = (TextView) convertView.findViewById(R.id.bookmark_label);
			viewHolder.btn = (Button) convertView.findViewById(R.id.editBtn);

			// The holder is stored as the view's tag, so a recycled row reuses its looked-up views
			// instead of calling findViewById again.
			convertView.setTag(viewHolder);
		}
		vh = (ViewHolder) convertView.getTag();
		// Set on every call, so that a recycled row points at its current position.
		vh.text.setTag(position);
		vh.btn.setTag(position);

		// updateUdIdが未設定なら「しおり」と表示
		String title = mData.updateUdId;
		// A null or empty updateUdId shows the fixed label "しおり".
		if (title == null || title.equals("")) {
			title = "しおり";
		}

		// pageNumber is zero-based, so pageNumber 4 with no label shows "5:しおり".
		vh.text.setText((mData.pageNumber + 1) + ":" + title);

		vh.text.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The field is read at click time, so a listener set after the rows are built
				// still takes effect.
				listener.onClick(v);
			}
		});

		vh.btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				edit_listener.onClick(v);
			}
		});

		return convertView;
	}

	public void setOnItemClickListener(View.OnClickListener l) {
		listener = l;
	}

	public void setEditOnItemClickListener(View.OnClickListener l) {
		edit_listener = l;
	}

	/**
	 * Returns the same list given to the constructor, which also backs this adapter.
	 */
	public ArrayList<BookDatabaseHelper.BookmarkData> getmDatas() {
		return mDatas;
	}

	public void setTitle(String title) {
		vh.text.setText(title);
	}

	static class ViewHolder {
		TextView text;
		Button btn;
	}

}
