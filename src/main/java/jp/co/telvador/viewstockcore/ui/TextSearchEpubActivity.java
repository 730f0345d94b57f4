/*
 * Searches the text of every content resource of the shared EPUB book for a typed string and lists
 * each hit with a short snippet and its TOC title. onCreate builds a map from resource id to TOC
 * title, and either a search button tap or the keyboard search action starts a SearchRunnable on a
 * new thread. That thread reads each resource file, finds the matches and posts each result to the
 * main thread through handler, where it is added to an adapter owned by that run. A tapped result
 * opens the reader for result. The toc and searchResult the reader returns are passed back to this
 * screen's caller when Back is pressed.
 */
package jp.co.telvador.viewstockcore.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eaio.stringsearch.BoyerMooreHorspoolRaita;
import com.eaio.stringsearch.StringSearch;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.telvador.viewstockcore.KaLibApp;
import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.core.epub.SearchResult;
import jp.co.telvador.viewstockcore.core.epub.ViewStockHtmlHelper;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.TOCReference;

public class TextSearchEpubActivity extends Activity implements View.OnClickListener {

	/**
	 * Book root directory. getBaseUrl appends folder names to it directly, so it has to end with a
	 * separator.
	 */
	String path;
	Book book;
	/**
	 * Passed back as the result's data on Back and copied into every SearchResult.
	 */
	String fileName;
	ListView listview;
	EditText editText;
	ImageButton searchButton;
	final Handler handler = new Handler();
	/**
	 * Inflated once in onCreate and shared by every search run; it stays in the list while a run
	 * is in progress.
	 */
	View footer;
	/**
	 * Maps resource id to TOC title. It is filled from top-level TOC entries and their direct
	 * children only, so deeper entries get no title.
	 */
	private Map<String,String> tocMap;

	/**
	 * Set from the reader's result and forwarded on Back; -1 means the reader has returned nothing
	 * yet.
	 */
	public int returnedToc = -1;
	public SearchResult searchResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_textsearchepub);

		listview = (ListView) findViewById(R.id.listView1);
		editText = (EditText)findViewById(R.id.editText1);
		searchButton = (ImageButton)findViewById(R.id.imageButton1);
		searchButton.setOnClickListener(this);

		Intent intent = getIntent();

		// The book comes from the application object, not the intent, so it must be set there
		// before this screen starts.
		book = ((KaLibApp)(getApplication())).getSharedBook();
		path = intent.getStringExtra("path");
		fileName = intent.getStringExtra("filename");

		tocMap = new HashMap<String,String>();
		// A tocList extra is required, because the loop below reads its size.
		List<TOCReference> tocList = (List<TOCReference>) intent.getSerializableExtra("tocList");
		for(int i = 0;i<tocList.size();i++){
			TOCReference toc = tocList.get(i);
			tocMap.put(toc.getResource().getId(), toc.getTitle());
			if(toc.getChildren().size()>0){
				List<TOCReference> children = toc.getChildren();
				for(int j = 0;j < children.size();j++){
					TOCReference childrenToc = children.get(j);
					// A child with the same resource id as its parent overwrites the parent's
					// title.
					tocMap.put(childrenToc.getResource().getId(), childrenToc.getTitle());
				}
			}
		}

		LayoutInflater inflater = LayoutInflater.from(this);

		footer = inflater.inflate(R.layout.footer, null);




		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// 未入力であるなら実行しない
				if(editText.getText().toString().isEmpty()){
					// Returning true consumes the action even when nothing is searched.
					return true;
				}

				// Any other editor action is consumed without searching.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager inputMethodManager =
							(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					search(editText.getText().toString());
				}
				return true;
			}
		});

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null)
			return;
		// Filled in when the reader opened from a result finishes with data; a result without data
		// keeps the earlier values.
		this.returnedToc = data.getIntExtra("toc", -1);
		this.searchResult = (SearchResult)data.getSerializableExtra("searchResult");
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		setIntent(intent);
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent();
			// start and end are always -1 from this screen; toc and searchResult carry what the
			// reader last returned, or -1 and null if it returned nothing.
			intent.setData(Uri.parse(fileName));
			intent.putExtra("start", -1);
			intent.putExtra("end", -1);
			intent.putExtra("toc",returnedToc);
			intent.putExtra("searchResult",searchResult);
			setResult(RESULT_OK, intent);

			finish();
		}

		return false;
	}



	@Override
	public void onClick(View v) {
		// 未入力であるなら実行しない
		if(editText.getText().toString().isEmpty()){
			return;
		}

		InputMethodManager inputMethodManager =
				(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

		search(editText.getText().toString());
	}


	/**
	 * Builds the file path of content resource resId: the first of OEBPS/, contents/ and EPUB/
	 * that exists under path, else OPS/ without a check, followed by the item's href. For href
	 * "text/ch1.xhtml" with OEBPS present, itemPath is "ch1.xhtml", the directory part "text/" is
	 * appended and then the file name, giving path + "OEBPS/text/ch1.xhtml".
	 */
	private String getBaseUrl(int resId) {
		String itemUrl = book.getContents().get(resId).getHref();
		String itemPath = itemUrl.substring(itemUrl
				.lastIndexOf('/') + 1, itemUrl.length());

		String touchedBaseUrl = path + "OEBPS/";
		if(!(new File(touchedBaseUrl)).exists()){
			touchedBaseUrl = path + "contents/";
			if(!(new File(touchedBaseUrl)).exists()){
				touchedBaseUrl = path + "EPUB/";
				if(!(new File(touchedBaseUrl)).exists()){
					touchedBaseUrl = path + "OPS/";
				}
			}
		}

		// 疑似サブディレクトリ指定
		touchedBaseUrl = touchedBaseUrl + itemUrl.replace(itemPath, "");

		// itemのファイル名を連結する。
		touchedBaseUrl += itemPath;
		return touchedBaseUrl;
	}

	private void search(String searchStr){
		// 別スレッドで検索結果をListViewに表示する。
		SearchRunnable sr = new SearchRunnable(searchStr);
		// Each call starts an independent thread with its own adapter; an earlier run is not
		// stopped and keeps going in the background.
		new Thread(sr).start();
	}

	private class SearchRunnable implements Runnable{
		String searchStr;
		TextSearchEpubAdapter adapter;
		public SearchRunnable(String searchStr){
			this.searchStr = searchStr;
			// Created on the calling main thread; afterwards it is touched only inside posts that
			// run on the main thread.
			adapter = new TextSearchEpubAdapter(TextSearchEpubActivity.this, R.layout.search_text_result_item);

		}
		@Override
		public void run() {

			final View footer = TextSearchEpubActivity.this.footer;

			// 新しくフッターをつける
			TextSearchEpubActivity.this.handler.post(new Runnable(){
				@Override
				public void run() {
					// removeFooterViewによってリストからフッターが削除されるのみで、
					// オブジェクト自体は生きている。
					TextSearchEpubActivity.this.listview.setAdapter(null);
					TextSearchEpubActivity.this.listview.removeFooterView(footer);
					TextSearchEpubActivity.this.listview.addFooterView(footer);
					TextSearchEpubActivity.this.listview.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			});


			// Each content resource is searched in order, and its list index becomes the page
			// number of its hits.
			int hits = 0;
			for(int i = 0;i<book.getContents().size();i++){
				try {
					hits += runCore(getBaseUrl(i), i, book.getContents().get(i).getId());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(hits == 0){
				// With no hits a single message row is shown. start equal to end marks it for the
				// adapter as not clickable, and it gets no page line.
				final SearchResult sr = new SearchResult();
				sr.page = 0;
				sr.hitSentence = "検索結果は0件です。";
				sr.searchStr = "";
				sr.start = 0;
				sr.end = 0;
				sr.filename = fileName;
				TextSearchEpubActivity.this.handler.post(new Runnable(){
					@Override
					public void run() {
						if(!isShown()){
							return;
						}

						adapter.add(sr);
						adapter.notifyDataSetChanged();
						listview.invalidateViews();
					}
				});
			}
			// Queued after every hit post, so it runs once all results are in the adapter; it
			// removes the footer to show that the search has ended.
			TextSearchEpubActivity.this.handler.post(new Runnable(){
				@Override
				public void run() {
					if(!isShown()){
						return;
					}

					// 各一覧のポジションを保持
					int top = listview.getFirstVisiblePosition();
					// The list has no row yet when the search ends before its first layout.
					int pos_top = listview.getChildCount() == 0 ? 0 : listview.getChildAt(0).getTop();

					listview.setAdapter(null);
					listview.removeFooterView(footer); // フッターを消す


					listview.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					listview.invalidateViews();

					// Setting the adapter again moves the list to the top, so the saved first row
					// and its offset are restored here.
					listview.setSelectionFromTop(top, pos_top);
				}});
		}

		// A newer search puts its own adapter in the list; this one's posts then change nothing.
		// While the footer is shown, the list holds the adapter inside a HeaderViewListAdapter.
		private boolean isShown() {
			ListAdapter shown = listview.getAdapter();
			if (shown instanceof HeaderViewListAdapter) {
				shown = ((HeaderViewListAdapter) shown).getWrappedAdapter();
			}
			return shown == adapter;
		}

		private int runCore(String baseUrl, int page, String resId) throws IOException {

			String currentHtml = ViewStockHtmlHelper.getCurrentHTMLContent(baseUrl);
			// htmlタグをスペースに変換
			currentHtml = ViewStockHtmlHelper.replaceTagToSpace(currentHtml);

			// 大文字はすべて小文字に
			String lowerBaseStr = currentHtml.toLowerCase(Locale.ENGLISH);


			// 検索文字列
			String lowerSearchStr = searchStr.toLowerCase(Locale.ENGLISH);

			StringSearch ss = new BoyerMooreHorspoolRaita();

			// The pattern is preprocessed once and reused for every search call in this resource.
			Object processVar = ss.processString(lowerSearchStr);
			int hits = 0;
			int pos = -1;
			// Searching again from pos + 1 finds overlapping hits: "aa" in "aaa" matches at 0 and
			// at 1. Both strings are lower-cased the same way, so the match ignores letter case.
			while((pos = ss.searchString(lowerBaseStr, pos + 1, lowerSearchStr, processVar)) != -1){






				// The snippet spans 20 characters before and after the hit, clamped to the text. A
				// 3-character hit at 5 in a 100-character text gives start 0 (from -15) and end
				// 28.
				int start = pos - 20;
				int end = searchStr.length() + pos + 20;
				if(start < 0) start = 0;
				if(end > currentHtml.length()) end = currentHtml.length();

				final SearchResult sr = new SearchResult();
				sr.page = page;
				sr.hitSentence = processResult(currentHtml.substring(start, end));
				sr.searchStr = searchStr;
				// start and end are offsets in the tag-replaced text of this resource, not in the
				// snippet.
				sr.start = pos;
				sr.end = searchStr.length() + pos;
				sr.filename = fileName;

				// Resources absent from the TOC get an empty title, and their page line is still
				// shown.
				if(tocMap.containsKey(resId)){
					sr.mokujiStr = tocMap.get(resId);
				}else{
					sr.mokujiStr = "";
				}
				hits++;

				TextSearchEpubActivity.this.handler.post(new Runnable(){
					@Override
					public void run() {
						if(!isShown()){
							return;
						}

						adapter.add(sr);
						adapter.notifyDataSetChanged();
						listview.invalidateViews();
					}
				});
			}

			return hits;
		}
	}

	/**
	 * Deletes every complete tag, taking the shortest match each time, across line breaks.
	 */
	public String removeTag(String str){
		Pattern p = Pattern.compile("<.+?>", Pattern.DOTALL);
		Matcher m = p.matcher(str);
		return m.replaceAll("");

	}

	/**
	 * Cleans a snippet whose cut edges may split a tag. After whole tags are removed, text up to a
	 * '>' with no '<' before it is the tail of a tag cut at the start, and a '<' with no closing
	 * '>' begins a tag cut at the end. For ss="a">hello <b>wo, removeTag leaves ss="a">hello wo,
	 * and the first pattern then leaves hello wo.
	 */
	public String processResult(String str){
		String output;

		output = removeTag(str);

		Pattern p = Pattern.compile("^[^<]*>", Pattern.DOTALL);
		Matcher m = p.matcher(output);
		output = m.replaceAll("");

		p = Pattern.compile("<[^>]*", Pattern.DOTALL);
		m = p.matcher(output);
		output = m.replaceAll("");
		return output;
	}

}
