/*
 * Robolectric tests that drive the EPUB reader from the top page through the library to an opened
 * book, then check paging, the table of contents, bookmarks, highlights and memos, text search,
 * the dictionary, the font size, the reading log, image popups and reopening. Each test first
 * calls open, or library, shelved and openFromShelf, which fill the fields library, readerLife,
 * reader and web that every later helper reads. No script runs in the page, so the tests call the
 * JavaScript bridge methods and the web view client's load callback directly. Page content is
 * checked by reading the single page file on disk that each chapter is written into. After each
 * navigation the load must be reported through pageLoaded before the page label or heading is
 * asserted.
 */
package jp.co.telvador.viewstockcore.ui.reading;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import jp.co.telvador.viewstockcore.AppTestBase;
import jp.co.telvador.viewstockcore.KaLibApp;
import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.core.epub.BookWebView;
import jp.co.telvador.viewstockcore.core.epub.CommonListActivity;
import jp.co.telvador.viewstockcore.core.epub.DictEntryActivity;
import jp.co.telvador.viewstockcore.core.epub.DictListActivity;
import jp.co.telvador.viewstockcore.core.epub.SearchResult;
import jp.co.telvador.viewstockcore.core.epub.TocListActivity;
import jp.co.telvador.viewstockcore.db.BookDatabaseHelper;
import jp.co.telvador.viewstockcore.db.HighlightData;
import jp.co.telvador.viewstockcore.ui.TextSearchEpubActivity;
import jp.co.telvador.viewstockcore.ui.TextSearchEpubAdapter;
import jp.co.telvador.viewstockcore.ui.library.LibraryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The EPUB reader from the app's start: top page, library, a store download of the stand-in's
 * KL0001.epub (3 chapters) handed over to the library, opened from the shelf. The page runs no
 * JavaScript here: the tests call the web view client's callbacks and the JavaScript bridge as the
 * page would, and read the page file, the database and the stand-in's records.
 */
public class EpubReaderTest extends AppTestBase {

	/**
	 * The book's title, used to find the book on the shelf and compared with the reader's title,
	 * the shared book and the posted reading log.
	 */
	private static final String TITLE = "はじめての循環器";

	/**
	 * Set by openFromShelf each time a book is opened, so after a close and a reopen these point
	 * to the new reader and its web view.
	 */
	private LibraryActivity library;
	private EpubReadingActivity reader;
	private ActivityController<EpubReadingActivity> readerLife;
	private BookWebView web;

	// ------------------------------------------------------------------ jobs

	@Test
	public void opensTheDownloadedBookFromTheLibrary() throws Exception {
		// Null means the book exactly as served, with no edited entries.
		open(null);
		// The book is unpacked under Books in the parent of the app's files directory, one folder
		// per book file name.
		File chapters = new File(app.getFilesDir().getParentFile(), "Books/KL0001.epub/OEBPS");
		assertTrue(new File(chapters, "chapter3.xhtml").exists());
		// Once the book is unpacked, the downloaded copy of KL0001.epub must no longer exist.
		assertFalse("the joined copy is removed", download("KL0001.epub").exists());
		assertEquals(TITLE, ((KaLibApp) app).getSharedBook().getTitle());
		// The page file wraps each text node in a span whose id and name carry the node number and
		// whose wholeText attribute holds that node's full text; this is node 2 of chapter 1.
		assertTrue(shown().contains("<span id=\"2_VsNodeNo\" name=\"2_VsNodeNo\" wholeText=\"心電図は心臓の電気的な活動を記録したものです。\">"));
		assertEquals(TITLE, reader.getTitle());
		// The label reads current chapter over the three chapters of the book.
		assertEquals("1 / 3", label());
		assertEquals(View.GONE, reader.findViewById(R.id.readerProgress).getVisibility());
	}

	@Test
	public void turnsPagesByEdgeTapsAndButtons() throws Exception {
		open(null);
		// With the page 400 px high, y 390 lies at the bottom edge and turns forward, y 10 at the
		// top turns back, and y 200 in the middle leaves the controls hidden.
		tap(390);
		assertPage(2, "第2章 血圧の測り方");
		reader.findViewById(R.id.nextButton).performClick();
		assertPage(3, "第3章 まとめ");
		// On the last chapter the next button is disabled and a bottom-edge tap keeps page 3.
		assertFalse(reader.findViewById(R.id.nextButton).isEnabled());
		tap(390);
		assertPage(3, "第3章 まとめ");
		tap(10);
		assertPage(2, "第2章 血圧の測り方");
		reader.findViewById(R.id.prevButton).performClick();
		assertPage(1, "第1章 心電図の基本");
		tap(200);
		assertEquals(View.GONE, reader.findViewById(R.id.readerControls).getVisibility());
	}

	@Test
	public void tableOfContentsOpensChaptersAndSubLists() throws Exception {
		// nestedToc gives chapter 2 a child entry, so its row opens a sub-list instead of jumping
		// straight to the chapter.
		open(nestedToc());
		Activity toc = menu(EpubReadingActivity.MENU_TOC);
		assertEquals(TocListActivity.class, toc.getClass());
		ListView rows = (ListView) toc.findViewById(R.id.listView1);
		assertEquals(3, rows.getCount());
		View chapter2 = row(rows, 1);
		// A row with children shows ">" and hides its detail text.
		assertEquals(">", ((TextView) chapter2.findViewById(R.id.textView3)).getText().toString());
		assertEquals(View.GONE, chapter2.findViewById(R.id.textView_detail).getVisibility());
		// Chapter 3 has no children, so its row returns straight to the reader on that chapter.
		row(rows, 2).findViewById(R.id.mokujiCell).performClick();
		returnTo(reader, toc);
		assertPage(3, "第3章 まとめ");

		toc = menu(EpubReadingActivity.MENU_TOC);
		row((ListView) toc.findViewById(R.id.listView1), 1).findViewById(R.id.mokujiCell).performClick();
		// The sub-list opens titled with the parent chapter's heading.
		Activity sub = next(toc);
		assertEquals("第2章 血圧の測り方", ((TextView) sub.findViewById(R.id.textView1)).getText().toString());
		row((ListView) sub.findViewById(R.id.listView1), 0).findViewById(R.id.mokujiCell).performClick();
		returnTo(toc, sub);
		// Choosing in the sub-list also finishes the table of contents, so the reader is reached
		// in one step.
		assertTrue(toc.isFinishing());
		returnTo(reader, toc);
		assertPage(2, "第2章 血圧の測り方");
	}

	@Test
	public void bookmarksAreListedRenamedAndReturnToTheirPage() throws Exception {
		open(null);
		// The first bookmark is put on page 1, the second, after two page turns, on page 3.
		reader.onOptionsItemSelected(new RoboMenuItem(EpubReadingActivity.MENU_BOOKMARK));
		reader.findViewById(R.id.nextButton).performClick();
		pageLoaded();
		reader.findViewById(R.id.nextButton).performClick();
		pageLoaded();
		reader.onOptionsItemSelected(new RoboMenuItem(EpubReadingActivity.MENU_BOOKMARK));
		// The list screen turned (made again) on its memo tab shows one list, the bookmarks.
		reader.onOptionsItemSelected(new RoboMenuItem(EpubReadingActivity.MENU_LISTS));
		ActivityController<CommonListActivity> turned = Robolectric.buildActivity(CommonListActivity.class,
				shadowOf(reader).getNextStartedActivity()).setup();
		turned.get().getSupportActionBar().selectTab(turned.get().getSupportActionBar().getTabAt(2));
		idle();
		turned.recreate();
		idle();
		// After the recreation the container holds a single child, and its list has both
		// bookmarks.
		ViewGroup shown = (ViewGroup) turned.get().findViewById(R.id.container);
		assertEquals(1, shown.getChildCount());
		assertEquals(2, ((ListView) find(shown, ListView.class)).getCount());
		SherlockFragmentActivity lists = (SherlockFragmentActivity) menu(EpubReadingActivity.MENU_LISTS);
		ListView rows = tab(lists, "bookmark");
		// A bookmark label is the page number, a colon and the bookmark's title, which is しおり
		// until renamed.
		assertEquals("1:しおり", label(rows, 0, R.id.bookmark_label));
		assertEquals("3:しおり", label(rows, 1, R.id.bookmark_label));

		row(rows, 1).findViewById(R.id.editBtn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		enter(dialog, "まとめを読む");
		assertEquals("3:まとめを読む", label(rows, 1, R.id.bookmark_label));
		// The new title is stored in the second bookmark's updateUdId.
		assertEquals("まとめを読む", bookmarks().get(1).updateUdId);

		// A row view recycled from another position opens its own bookmark.
		rows.getAdapter().getView(0, row(rows, 1), rows).findViewById(R.id.bookmark_label).performClick();
		returnTo(reader, lists);
		assertPage(1, "第1章 心電図の基本");
		// The menu item takes the bookmark off again.
		reader.onOptionsItemSelected(new RoboMenuItem(EpubReadingActivity.MENU_BOOKMARK));
		// The reader is back on page 1, so the item removes that page's bookmark and leaves the
		// page 3 one.
		assertEquals(1, bookmarks().size());
	}

	@Test
	public void bookmarksOfAnEarlierInstallWhoseTableHadTitlesOpenAfterTheUpdate() throws Exception {
		// Builds the database at version 4 with the older bookmarks table, which still carries a
		// shiori_title column, before the app opens it.
		SQLiteDatabase old = app.openOrCreateDatabase("KaLibBook", 0, null);
		old.execSQL("create table bookmarks ( book_id text, manifest_id text, page_number integer, time_stamp real,"
				+ " deleted_flag integer, unsent_flag integer, gps_info text, shiori_title text );");
		old.execSQL("insert into bookmarks values ('KL0001', 'ch2', 1, 0, 0, 0, null, '血圧')");
		// The helper sees version 4 on open and upgrades from there.
		old.setVersion(4);
		old.close();
		open(null);
		// The old row for ch2 titled 血圧 must come out as label "2:血圧", so its title survives the
		// upgrade.
		assertEquals("2:血圧", label(tab((SherlockFragmentActivity) menu(EpubReadingActivity.MENU_LISTS), "bookmark"), 0, R.id.bookmark_label));
	}

	@Test
	public void highlightAndMemoFromTheSelectionAreListedAndReturnThere() throws Exception {
		open(null);
		reader.findViewById(R.id.nextButton).performClick();
		pageLoaded();
		// "血圧" at the start of node 2 of chapter 2: a plain highlight.
		select("血圧", "<span name=\"2_VsNodeNo\" newOffset=\"0\" selectedLength=\"2\">血圧</span>");
		// A fresh selection outside any highlight offers highlight and memo.
		assertEquals("[ハイライト, メモ]", menuItems().toString());
		chooseFromMenu("ハイライト");
		// "収縮期血圧" at the start of node 3: a highlight with a memo typed into the page.
		select("収縮期血圧", "<span name=\"3_VsNodeNo\" newOffset=\"0\" selectedLength=\"5\">収縮期血圧</span>");
		chooseFromMenu("メモ");
		// Choosing memo loads a script that opens the page's memo box with the selection as JSON
		// in single quotes.
		String url = lastUrl();
		assertTrue(url, url.startsWith("javascript: showInputMemoDiv('"));
		// The JSON lies between the script's first and last apostrophe.
		String json = url.substring(url.indexOf('\'') + 1, url.lastIndexOf('\''));
		// Calls the page's save just as the memo box would, with the JSON and the typed memo.
		bridge(web, "MemoInterface", "saveMemo", json, "上と下の値");

		List<HighlightData> saved = new BookDatabaseHelper(app).getHighlightsByBookId("KL0001");
		assertEquals(2, saved.size());
		// Rows come back in saving order, so the memo is the second.
		HighlightData memo = saved.get(1);
		assertEquals("上と下の値", memo.memo);
		assertEquals(2, memo.pageNumber);
		assertEquals("ch2", memo.manifestId);
		// beginNodeNo 3 comes from the span name 3_VsNodeNo; endNodeNoOffset 5 is newOffset 0 plus
		// selectedLength 5.
		assertEquals(3, memo.beginNodeNo);
		assertEquals(5, memo.endNodeNoOffset);
		assertEquals("第2章 血圧の測り方", memo.contentTitle);
		// After saving, a script marks the text in the page with the highlight font.
		assertTrue(lastUrl().contains("font_id_for_highlight"));

		// Leaving for page 1 first makes the memo's jump change chapter.
		reader.findViewById(R.id.prevButton).performClick();
		pageLoaded();
		SherlockFragmentActivity lists = (SherlockFragmentActivity) menu(EpubReadingActivity.MENU_LISTS);
		lists.getSupportActionBar().selectTab(lists.getSupportActionBar().getTabAt(1));
		idle();
		// The highlight tab lists one row and the memo tab one, so a highlight with a memo is
		// listed under memos only.
		assertEquals(1, tab(lists, "highlight").getCount());
		lists.getSupportActionBar().selectTab(lists.getSupportActionBar().getTabAt(2));
		idle();
		ListView memos = tab(lists, "memo");
		assertEquals(1, memos.getCount());
		assertTrue(label(memos, 0, R.id.memo_label).contains("上と下の値"));
		memos.performItemClick(row(memos, 0), 0, 0);
		returnTo(reader, lists);
		assertPage(2, "第2章 血圧の測り方");
		// Jumping to the memo writes a script that scrolls to the memo's first node.
		assertTrue(shown().contains("<script>window.location.hash = '#3_VsNodeNo';</script>"));

		// Selecting inside a highlight offers to edit or delete it; the memo goes by the page's delete
		// button, the plain highlight by the menu.
		select("収縮期", "<span name=\"3_VsNodeNo\" newOffset=\"0\" selectedLength=\"3\">収縮期</span>");
		// A selection inside the memo's highlight offers editing or deleting the memo.
		assertEquals("[メモ編集, メモ削除]", menuItems().toString());
		// The popup is dismissed so that the next selection's popup is the latest one.
		shadowOf(app).getLatestPopupWindow().dismiss();
		bridge(web, "MemoInterface", "deleteMemo", json);
		List<HighlightData> left = new BookDatabaseHelper(app).getHighlightsByBookId("KL0001");
		// Deleting sets deletedFlag on the memo's row only; both rows are still returned.
		assertTrue(left.get(1).deletedFlag);
		assertFalse(left.get(0).deletedFlag);
		select("血圧", "<span name=\"2_VsNodeNo\" newOffset=\"0\" selectedLength=\"2\">血圧</span>");
		// Inside the plain highlight the offer is a memo or deleting the highlight.
		assertEquals("[メモ, ハイライト削除]", menuItems().toString());
		chooseFromMenu("ハイライト削除");
		assertTrue(new BookDatabaseHelper(app).getHighlightsByBookId("KL0001").get(0).deletedFlag);
	}

	@Test
	public void aSelectionStartingInsideAHighlightOfSeveralNodesOffersToDeleteIt() throws Exception {
		// The offsetinfo form reports a selection over several nodes: startOffset in the first
		// node, endOffset in the last.
		open(null);
		// nodes 1 to 3 highlighted, then a selection from inside node 2 to node 4
		select("心電図", "<offsetinfo startOffset=\"2\" endOffset=\"2\"></offsetinfo><span name=\"1_VsNodeNo\"></span>"
				+ "<span name=\"2_VsNodeNo\"></span><span name=\"3_VsNodeNo\"></span>");
		chooseFromMenu("ハイライト");
		// Starting at offset 3 of node 2 lies inside the highlight of nodes 1 to 3, so deleting it
		// is offered although the selection runs on to node 4.
		select("記録", "<offsetinfo startOffset=\"3\" endOffset=\"4\"></offsetinfo><span name=\"2_VsNodeNo\"></span>"
				+ "<span name=\"3_VsNodeNo\"></span><span name=\"4_VsNodeNo\"></span>");
		assertEquals("[メモ, ハイライト削除]", menuItems().toString());
	}

	@Test
	public void pageScriptsCarryTheBackslashesAndApostrophesOfTextAndMemo() throws Exception {
		// In Java "C:\\ECG" is six characters, C, colon, one backslash and ECG, hence
		// selectedLength 6.
		open(edited("chapter1.xhtml", "P波、QRS波、T波", "C:\\ECG"));
		String selection = "<span name=\"3_VsNodeNo\" newOffset=\"0\" selectedLength=\"6\">C:\\ECG</span>";
		select("C:\\ECG", selection);
		chooseFromMenu("メモ");
		// argument decodes the script's string literal, so the JSON arrives as the page would read
		// it; the memo carries apostrophes.
		bridge(web, "MemoInterface", "saveMemo", argument(lastUrl(), "showInputMemoDiv("), "'ECG'とも");
		// The marked text must decode to a single backslash, so the script escaped it.
		assertTrue(argument(lastUrl(), ".html(").contains(">C:\\ECG</font>の三つの波形"));
		select("C:\\ECG", selection);
		chooseFromMenu("メモ編集");
		// The edit script's JSON must give back the memo with its apostrophes intact.
		assertEquals("'ECG'とも", new JSONObject(argument(lastUrl(), "showInputMemoDiv(")).getString("memo"));
	}

	@Test
	public void textSearchFindsEveryChapterAndOpensTheHit() throws Exception {
		open(null);
		TextSearchEpubActivity search = (TextSearchEpubActivity) menu(EpubReadingActivity.MENU_SEARCH);
		// "ます" is found in each chapter; pages are zero-based, so [0, 1, 1, 2] is one hit in
		// chapter 1, two in chapter 2 and one in chapter 3.
		ListView rows = search(search, "ます");
		List<Integer> pages = new ArrayList<Integer>();
		for (int i = 0; i < rows.getCount(); i++) {
			pages.add(((SearchResult) rows.getItemAtPosition(i)).page);
		}
		assertEquals("[0, 1, 1, 2]", pages.toString());
		// The row label shows page index 2 as p.3 with the chapter heading.
		assertEquals("p.3-第3章 まとめ", label(rows, 3, R.id.textView2));

		row(rows, 3).performClick();
		// The hit opens a second reader from the search screen rather than going back to the
		// first.
		EpubReadingActivity second = (EpubReadingActivity) next(search);
		BookWebView secondWeb = webOf(second);
		waitFor("the hit's page", () -> shadowOf(secondWeb).getLastLoadedUrl() != null);
		assertEquals("file://" + page(), shadowOf(secondWeb).getLastLoadedUrl());
		String page = shown();
		// The hit is wrapped in the highlight font and the page scrolls to it.
		assertTrue(page.contains("用語は辞書でも引け<font id=\"font_id_for_highlight\" color=\"#000000\" style=\"background-color:#FFFF00\">ます</font>"));
		assertTrue(page.contains("<script>window.location.hash = '#font_id_for_highlight';</script>"));

		second.finish();
		returnTo(search, second);
		search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Backing out of the search screen brings the first reader to the hit's chapter, and the
		// page still holds the mark.
		returnTo(reader, search);
		assertPage(3, "第3章 まとめ");
		assertTrue(shown().contains("引け<font id=\"font_id_for_highlight\""));

		// No hit: one row that says so and opens nothing.
		search = (TextSearchEpubActivity) menu(EpubReadingActivity.MENU_SEARCH);
		// A word in no chapter gives one message row, and clicking it starts nothing.
		rows = search(search, "腎臓");
		assertEquals(1, rows.getCount());
		assertEquals("検索結果は0件です。", label(rows, 0, R.id.textView1));
		row(rows, 0).performClick();
		assertNull(shadowOf(search).getNextStartedActivity());
	}

	@Test
	public void dictionaryLooksUpTheSelectedWordInTheImportedDictionary() throws Exception {
		library();
		// The dictionary KL0004 is imported before the book is handed over; shelved then builds a
		// new library.
		importingDictionary(fromStore("KL0004"));
		library = shelved(null);
		openFromShelf();
		select("心電図", "<span name=\"2_VsNodeNo\" newOffset=\"0\" selectedLength=\"3\">心電図</span>");
		// A word found in a dictionary puts 辞書 first in the menu.
		assertEquals("辞書", menuItems().get(0));
		chooseFromMenu("辞書");
		Activity words = follow(reader);
		assertEquals(DictListActivity.class, words.getClass());
		ListView rows = (ListView) words.findViewById(R.id.listView1);
		assertEquals(1, rows.getCount());
		TextView word = (TextView) row(rows, 0).findViewById(R.id.textView1);
		assertEquals("心電図", word.getText().toString());
		word.performClick();
		Activity entry = follow(words);
		assertEquals(DictEntryActivity.class, entry.getClass());
		assertEquals("しんでんず", ((TextView) entry.findViewById(R.id.yomi_textView)).getText().toString());
		assertEquals("心臓の電気的な活動を波形として記録したもの。", ((TextView) entry.findViewById(R.id.Explanation_textView)).getText().toString());
		assertEquals("ECG", ((TextView) entry.findViewById(R.id.abbreviation_textView)).getText().toString());

		// A word that no dictionary holds gets no 辞書 item.
		shadowOf(app).getLatestPopupWindow().dismiss();
		// 記録 at offset 13 of node 2 is in no imported dictionary.
		select("記録", "<span name=\"2_VsNodeNo\" newOffset=\"13\" selectedLength=\"2\">記録</span>");
		assertFalse(menuItems().contains("辞書"));
	}

	@Test
	public void fontSizePreferenceIsAppliedOnReturn() throws Exception {
		open(null);
		// The web view starts at size 16; the preference is stored as the string "24".
		assertEquals(16, web.getSettings().getDefaultFontSize());
		PreferenceActivity prefsScreen = (PreferenceActivity) menu(EpubReadingActivity.MENU_FONT);
		((ListPreference) prefsScreen.findPreference(EpubReadingActivity.PREF_FONT_SIZE)).setValue("24");
		prefsScreen.finish();
		returnTo(reader, prefsScreen);
		assertEquals(24, web.getSettings().getDefaultFontSize());
		// Applying the size on return keeps the reader on page 1.
		assertEquals("1 / 3", label());
	}

	@Test
	public void readingLogIsPostedWhenTheBookCloses() throws Exception {
		open(null);
		reader.findViewById(R.id.nextButton).performClick();
		pageLoaded();
		// Closing the book posts its log: one book entry and a page entry for each page read, here
		// pages 1 and 2.
		close(readerLife);
		waitFor("the reading log", () -> !server.readingLogs().isEmpty());
		JSONObject log = new JSONObject(server.readingLogs().get(0));
		JSONObject book = log.getJSONArray("bookLogs").getJSONObject(0);
		assertEquals("KL0001", book.getString("bookId"));
		assertEquals(TITLE, book.getString("bookTitle"));
		assertEquals(server.userId(), book.getString("user"));
		JSONArray pages = log.getJSONArray("pageLogs");
		assertEquals(2, pages.length());
		assertEquals(2, pages.getJSONObject(1).getInt("pageIdx"));
		assertEquals("第2章 血圧の測り方", pages.getJSONObject(1).getString("naviTitle"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aLongPressOnAnImageShowsItInAPopup() throws Exception {
		open(null);
		String image = "file://" + new File(page().getParentFile(), "cover.png");
		// The hit test reports the book's cover image as the pressed element.
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
		shadowOf(web).getOnLongClickListener().onLongClick(web); // WebView here hands no long press on
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		assertEquals("ピンチアウトで画像拡大", shadowOf(popup).getTitle());
		Drawable shown = ((ImageView) popup.findViewById(R.id.ImageView_dialog)).getDrawable();
		// Reads a pixel of the decoded bitmap to prove the cover itself is shown, not a blank
		// image.
		assertEquals(0xff3a6ea5, ((BitmapDrawable) shown).getBitmap().getPixel(60, 10)); // the cover's colour
	}

	// ------------------------------------------------------------------ rules and error paths

	@Test
	public void reopeningShowsTheLastPageAndADamagedBookIsReported() throws Exception {
		open(null);
		reader.findViewById(R.id.nextButton).performClick();
		pageLoaded();
		close(readerLife);
		// Reopening returns to the last page read, page 2.
		openFromShelf();
		assertPage(2, "第2章 血圧の測り方");

		close(readerLife);
		// The book file KL0001.epub1 is overwritten with text that is not a zip archive.
		Files.write(download("KL0001.epub1").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
		// No page will load, so the reader is opened without waiting for one.
		openFromShelf(false);
		waitFor("the reader to give up", () -> reader.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("書籍を開けませんでした。"));
	}

	// ------------------------------------------------------------------ helpers

	/** Top page, then the library. */
	private void library() throws Exception {
		// Signs in, then the top page's library button must lead to the library.
		signedIn();
		assertEquals(LibraryActivity.class, press(topPage(), R.id.top_library).getClass());
	}

	/** The store's hand-over of KL0001 (or of these bytes in its place) to a new library; waits for it on the shelf. */
	private LibraryActivity shelved(byte[] epub) throws Exception {
		// Waits until a view showing the title appears anywhere in the new library's window.
		return importing(fromStore("KL0001", epub), shelf -> find(shelf.getWindow().getDecorView(), TITLE) != null);
	}

	/** From the app's start to the first page of KL0001 (or of the given variant of it). */
	private void open(byte[] epub) throws Exception {
		library();
		library = shelved(epub);
		openFromShelf();
	}

	private void openFromShelf() throws Exception {
		openFromShelf(true);
	}

	/** Taps the book on the library's shelf (and waits for its page). */
	private void openFromShelf(boolean wait) throws Exception {
		// Refreshes the three fields from the newly opened reader.
		readerLife = openFromShelf(library, TITLE, EpubReadingActivity.class);
		reader = readerLife.get();
		web = webOf(reader);
		if (wait) {
			// Reports the load only once the reader has asked the web view for a URL.
			waitFor("the first page", () -> shadowOf(web).getLastLoadedUrl() != null);
			pageLoaded();
		}
	}

	private static BookWebView webOf(Activity activity) {
		return (BookWebView) activity.findViewById(R.id.bookWebView);
	}

	/** The page file that every chapter is shown from. */
	private File page() {
		// Each chapter is written into this one file, so its content shows the current chapter.
		return new File(app.getFilesDir().getParentFile(), "Books/KL0001.epub/OEBPS/miewkalib.xhtml");
	}

	/** The page's load ends, as the web view would report it. */
	private void pageLoaded() {
		// Reports the end of loading through the web view client as the web view would, with the
		// page file's URL.
		pageLoaded(web, "file://" + page());
	}

	private String lastUrl() {
		return shadowOf(web).getLastLoadedUrl();
	}

	private String shown() throws Exception {
		return new String(Files.readAllBytes(page().toPath()), StandardCharsets.UTF_8);
	}

	private String label() {
		return ((TextView) reader.findViewById(R.id.pageLabel)).getText().toString();
	}

	/**
	 * Reports the load, then checks the label, the zero-based chapter index and the heading
	 * written into the page file.
	 */
	private void assertPage(int number, String heading) throws Exception {
		pageLoaded();
		assertEquals(number + " / 3", label());
		assertEquals(number - 1, web.getTocIndex());
		assertTrue(shown().contains("<title>" + heading + "</title>"));
	}

	/** A tap (down and up) at height y of the page, made 400 px high (the web view here takes no frame from layout). */
	private void tap(float y) {
		// Gives the view a 320 by 400 frame so the tap height can be judged against its edges.
		web.setRight(320);
		web.setBottom(400);
		tap(web, 100, y);
	}

	private Activity menu(int id) throws Exception {
		// The reader must handle the item, and the activity it starts is then launched.
		assertTrue(reader.onOptionsItemSelected(new RoboMenuItem(id)));
		return next(reader);
	}

	/** The page's selection script reports a selection. */
	private void select(String text, String html) throws Exception {
		// The selection rectangle is fixed; only the text and the marked-up HTML vary.
		bridge(web, "TextSelection", "selectionChanged", text, html, "{\"left\":10,\"top\":100,\"right\":60,\"bottom\":120}");
	}

	private List<String> menuItems() {
		// Each child of the popup's content is one menu item; its first TextView gives the title,
		// in order.
		ViewGroup track = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < track.getChildCount(); i++) {
			titles.add(find(track.getChildAt(i), TextView.class).getText().toString());
		}
		return titles;
	}

	/** The quoted string that the script hands to the call, as JavaScript reads it. */
	private static String argument(String script, String call) throws Exception {
		// JSONTokener reads a single-quoted string and undoes its backslash escapes, as JavaScript
		// would; the next character must be ')', so the literal is the whole argument, as in
		// showInputMemoDiv('...').
		JSONTokener literal = new JSONTokener(script.substring(script.indexOf(call) + call.length()));
		String value = (String) literal.nextValue();
		assertEquals(')', literal.nextClean());
		return value;
	}

	private List<BookDatabaseHelper.BookmarkData> bookmarks() {
		return new BookDatabaseHelper(app).getBookmarkList("KL0001");
	}

	/** Types the word and presses the search button; waits for the search thread's last post. */
	private static ListView search(TextSearchEpubActivity search, String word) throws Exception {
		((EditText) search.findViewById(R.id.editText1)).setText(word);
		search.findViewById(R.id.imageButton1).performClick();
		ListView rows = (ListView) search.findViewById(R.id.listView1);
		// The search is done once its thread has set the list's TextSearchEpubAdapter.
		waitFor("the search", () -> rows.getAdapter() instanceof TextSearchEpubAdapter);
		return rows;
	}

	/** KL0001 whose table of contents gives chapter 2 a section: a sub-list. */
	private byte[] nestedToc() throws Exception {
		// Puts a navPoint for chapter 2's anchor p2 directly after chapter 2's own content entry,
		// so it becomes chapter 2's child.
		return edited("toc.ncx", "<content src=\"chapter2.xhtml\"/>", "<content src=\"chapter2.xhtml\"/><navPoint id=\"np21\" "
				+ "playOrder=\"3\"><navLabel><text>測り方</text></navLabel><content src=\"chapter2.xhtml#p2\"/></navPoint>");
	}

	/** KL0001 with the text replaced in its file of that name. */
	private byte[] edited(String file, String text, String by) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(served("KL0001.epub")));
				ZipOutputStream out = new ZipOutputStream(bytes)) {
			// Copies every entry; only entries whose name ends with the file name have every
			// occurrence of the text replaced, and text that is absent leaves the bytes unchanged.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				byte[] data = in.readAllBytes();
				if (entry.getName().endsWith(file)) {
					data = new String(data, StandardCharsets.UTF_8).replace(text, by).getBytes(StandardCharsets.UTF_8);
				}
				// A fresh entry of the same name carries no size or checksum from the old one,
				// which would no longer match the changed bytes.
				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(data);
			}
		}
		return bytes.toByteArray();
	}
}
