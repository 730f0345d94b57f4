/*
 * Displays the search results from TextSearchEpubActivity as rows, with the hit highlighted and a
 * page and TOC line beneath it, and opens the reader at a hit when its row is tapped. Each row is
 * bound from one SearchResult. A result whose start equals its end is the no-hit message and does
 * nothing when tapped.
 */
package jp.co.telvador.viewstockcore.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Locale;

import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.core.epub.SearchResult;
import jp.co.telvador.viewstockcore.ui.reading.EpubReadingActivity;

public class TextSearchEpubAdapter extends ArrayAdapter<SearchResult> {
	int resourceId;
	/**
	 * Must be a TextSearchEpubActivity, because the click handler casts it to start the reader for
	 * result.
	 */
	Context context;
	public TextSearchEpubAdapter(Context context, int resource) {
		super(context, resource);
		this.resourceId = resource;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(resourceId, null);
		}
		final SearchResult sr = this.getItem(position);

		TextView textView = (TextView) convertView.findViewById(R.id.textView1);
		textView.setTextSize(16);

		String str = null;
		if(sr.start != sr.end){
			// Line breaks are dropped from hit snippets only; the message row keeps its text as it
			// is.
			str = sr.hitSentence.replaceAll("\n", "");
		}else{
			str = sr.hitSentence;
		}
		SpannableString spannableString = new SpannableString(str);
		BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(Color.YELLOW);
		ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.BLACK);

		// The highlight covers the first case-insensitive occurrence of searchStr in the snippet.
		// For the message row searchStr is empty, so pos is 0 and the span is empty.
		int pos = str.toLowerCase(Locale.ENGLISH).indexOf(sr.searchStr.toLowerCase(Locale.ENGLISH));
		spannableString.setSpan(backgroundColorSpan,
				pos,
				sr.searchStr.length()+pos,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(foregroundColorSpan,
				pos,
				sr.searchStr.length()+pos,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(spannableString);



		TextView textView2 = (TextView) convertView.findViewById(R.id.textView2);
		textView2.setTextSize(14);


		// page is a zero-based index shown one-based: page 2 with the title "Intro" reads
		// "p.3-Intro".
		String pageStr = "p." + Integer.toString(sr.page+1)
				+ "-" + sr.mokujiStr;

		// The message row leaves mokujiStr null, so its second line is blank.
		textView2.setText((sr.mokujiStr == null) ? "" : pageStr);

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 0件検索の場合クリック時の動作をなくするようにした。
				if(sr.start == sr.end){
					return;
				}

				// The reader gets the hit offsets, the page index as toc and the result itself. It
				// is started through the search activity for result, so that activity's
				// onActivityResult receives what the reader returns.
				Intent intent = new Intent(v.getContext(), EpubReadingActivity.class);
				intent.setData(Uri.parse(sr.filename));
				intent.putExtra("start", sr.start);
				intent.putExtra("end", sr.end);
				intent.putExtra("toc", sr.page);
				intent.putExtra("searchResult", sr);

				((TextSearchEpubActivity) context).startActivityForResult(intent, 0);
			}
		});
		return convertView;
	}
}
