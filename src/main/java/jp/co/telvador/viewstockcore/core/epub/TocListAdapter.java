/*
 * Builds the rows of a table-of-contents list and handles taps on them. getView fills each row
 * with the entry's title, an arrow when it has sub-entries, and a category/author line, and it
 * stores the TOCReference on the row. onClick reads that entry back. For an entry with children it
 * opens another TocListActivity for a result; for a leaf it returns the title, resource id and
 * parent title to the caller and finishes the hosting Activity.
 */
package jp.co.telvador.viewstockcore.core.epub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.telvador.viewstockcore.R;

import nl.siegmann.epublib.domain.TOCReference;

public class TocListAdapter extends ArrayAdapter<TOCReference> implements View.OnClickListener {
	/**
	 * Row layout inflated for every entry; it must contain mokujiCell, textView1, textView3 and
	 * textView_detail.
	 */
	int resourceId;

	public TocListAdapter(Context context, int resourceId) {
		super(context, resourceId);
		this.resourceId = resourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are, so every field below is set again on each call.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(resourceId, null);
		}

		TOCReference item = this.getItem(position);

		LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.mokujiCell);
		// The tag is set on every call because a recycled row may still carry an earlier entry,
		// and onClick reads the entry from it.
		layout.setTag(item);
		layout.setOnClickListener(this);

		//タイトルセット
		TextView textView = (TextView) convertView.findViewById(R.id.textView1);
		textView.setText(item.getTitle());

		//ページにつながる記号セット
		TextView yaji = (TextView) convertView.findViewById(R.id.textView3);
		if (item.getChildren().isEmpty()) {
			yaji.setText("");
		} else {
			yaji.setText(">");
		}

		String category = item.getCategory();
		String author = item.getAuthor();
		TextView detail = (TextView) convertView.findViewById(R.id.textView_detail);
		detail.setTextSize(14);

		// Null category and author hides the line; one non-null value shows alone; both show as
		// category, a line break, then author.
		if (category == null) {
			if (author == null) {
				detail.setText("");
				detail.setVisibility(View.GONE);

			} else {
				detail.setVisibility(View.VISIBLE);
				detail.setText(author);
			}

		} else {
			if (author == null) {
				detail.setVisibility(View.VISIBLE);
				detail.setText(category);

			} else {
				detail.setVisibility(View.VISIBLE);
				detail.setText(category + "\n" + author);
			}
		}
		return convertView;
	}

	@Override
	public void onClick(View view) {
		// The view's context is cast to Activity, so this adapter only works inside an Activity.
		TOCReference tocRef = (TOCReference) view.getTag();

		//配下の目次があれば
		if (!tocRef.getChildren().isEmpty()) {
			Intent intent = new Intent(view.getContext(), TocListActivity.class);

			intent.putExtra("tocSub", tocRef);

			((Activity) view.getContext()).startActivityForResult(intent, TocListActivity.REQUEST_CODE_SUB);

		} else {
			// ページ移動

			Intent i = new Intent();
			i.putExtra("tocTitle", tocRef.getTitle());
			i.putExtra("mid", tocRef.getResourceId());
			// The parent title is forwarded only when the launching intent carried a "titleStr"
			// extra.
			String titleStr = ((Activity) view.getContext()).getIntent().getStringExtra("titleStr");
			if (titleStr != null) {
				i.putExtra("parentTitle", titleStr);
			}

			((Activity) view.getContext()).setResult(Activity.RESULT_OK, i);

			((Activity) view.getContext()).finish();
		}

	}

}
