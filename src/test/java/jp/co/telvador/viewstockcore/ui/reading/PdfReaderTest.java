/*
 * Drives the PDF reader end to end under Robolectric, from the app's top page through the library
 * to the open book. Each test acts on the reader by clicking its buttons or by sending touch
 * events to the page view. It then checks the page label, toasts, dialogs, preferences and the
 * databases. The fields top, library, readerLife and reader are set by open() and openFromShelf(),
 * and every other helper needs them set first. at() turns page points into view pixels, so marks
 * and taps land on the same spot of the page at any fit scale.
 */
package jp.co.telvador.viewstockcore.ui.reading;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.ebookdroid.core.models.ZoomModel;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.telvador.viewstockcore.AppTestBase;
import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.core.epub.Configuration;
import jp.co.telvador.viewstockcore.core.pdf.OutlineDialog;
import jp.co.telvador.viewstockcore.core.pdf.PdfCommonListActivity;
import jp.co.telvador.viewstockcore.core.pdf.PageViewZoomControls;
import jp.co.telvador.viewstockcore.db.BookDatabaseHelper;
import jp.co.telvador.viewstockcore.db.PdfDatabaseHelper;
import jp.co.telvador.viewstockcore.db.PdfHighlightData;
import jp.co.telvador.viewstockcore.ui.ContentsPageActivity;
import jp.co.telvador.viewstockcore.ui.library.LibraryActivity;
import jp.co.telvador.viewstockcore.utils.FileEncryptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The PDF reader from the app's start: top page, library, the stand-in's KL0002.pdf (3 pages, an
 * outline) downloaded as the store leaves it (split pieces) and handed over to the library, opened
 * from the shelf. Pages are drawn by PDFBox behind the renderer stand-in.
 */
public class PdfReaderTest extends AppTestBase {

	/**
	 * TITLE is matched against the shelf entry and the reader's title; BOOK is the book id passed
	 * as the BookId extra, used as the database key and as the base of the downloaded file name.
	 */
	private static final String TITLE = "Clinical Atlas (PDF)";
	private static final String BOOK = "KL0002";

	private Activity top;
	private LibraryActivity library;
	/**
	 * Kept besides reader so tests can pause, resume or close the reader's lifecycle and have it
	 * reread its settings.
	 */
	private ActivityController<MyMuPDFActivity> readerLife;
	private MyMuPDFActivity reader;

	// ------------------------------------------------------------------ jobs

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void opensTheBookAndKeepsItsPage() throws Exception {
		open();
		assertEquals(TITLE, reader.getTitle());
		assertEquals("1 / 3  左開き", label());
		File png = screenshot(reader, "pdf-page1");
		// the page's pale blue panel (PDF content) and its dark text are drawn
		Bitmap page = draw(reader.findViewById(R.id.pdf_page_frame));
		// panel counts pixels exactly equal to the page's pale fill; text counts pixels whose
		// brightest channel is below 128, so only dark pixels count.
		int panel = 0, text = 0;
		for (int y = 0; y < page.getHeight(); y++) {
			for (int x = 0; x < page.getWidth(); x++) {
				int c = page.getPixel(x, y);
				panel += c == Color.rgb(230, 237, 255) ? 1 : 0;
				text += Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c))) < 128 ? 1 : 0;
			}
		}
		// The fill must cover more than a quarter of the bitmap (for 1000 by 1400 pixels that is
		// over 350000), and more than 50 pixels must be dark; the failure message names the
		// screenshot for inspection.
		assertTrue(png + ": " + panel + " " + text, panel > page.getWidth() * page.getHeight() / 4 && text > 50);

		click(R.id.pdf_right);
		assertEquals("2 / 3  左開き", label());
		close(readerLife);
		// After closing, only the split pieces may remain: the joined copy at the decrypt path is
		// gone while the first piece, path plus "1", still exists.
		String path = download(BOOK + ".pdf").getPath();
		assertFalse("the joined copy is removed", new File(Configuration.getDecryptFilePath(path)).exists());
		assertTrue(new File(path + "1").exists());

		openFromShelf();
		assertEquals("2 / 3  左開き", label());
		// docIndex counts from zero, so the second page, shown as 2 / 3, is index 1.
		assertEquals(1, reader.getController().getBookSettings().currentPage.docIndex);
	}

	@Test
	public void twoQuickTapsOnTheRightTurnTwoPages() throws Exception {
		open();
		// Five pixels inside the right edge. Two taps 100 ms apart must each turn a page (1 to 3)
		// rather than be taken as one double tap.
		float right = page().getWidth() - 5;
		tap(page(), right, 200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // within the double-tap time
		tap(page(), right, 200);
		assertEquals("3 / 3  左開き", label());
	}

	@Test
	public void turnsPagesInTheChosenBindingDirection() throws Exception {
		open();
		click(R.id.pdf_right);
		assertEquals("2 / 3  左開き", label());
		click(R.id.pdf_left);
		assertEquals("1 / 3  左開き", label());
		click(R.id.pdf_left);
		// Going back from the first page leaves it on page 1; it does not wrap around.
		assertEquals("1 / 3  左開き", label());

		RadioGroup group = direction();
		assertTrue(((RadioButton) group.getChildAt(0)).isChecked());
		group.getChildAt(1).performClick();
		// The picker stores "1" under the per-book key; pause and resume make the reader pick up
		// the new binding.
		assertEquals("1", prefs.getString("左開き/KL0002.pdf", ""));
		readerLife.pause().resume();
		assertEquals("1 / 3  右開き", label());
		// With the book bound on the right, the left button moves forward, and so does a tap near
		// the left edge.
		click(R.id.pdf_left);
		assertEquals("2 / 3  右開き", label());
		tap(page(), 10, 200);
		assertEquals("3 / 3  右開き", label());
		click(R.id.pdf_right);
		assertEquals("2 / 3  右開き", label());
		// the finger moving left brings in the page on the right: the previous one when bound on the right
		swipe(page(), 250, 50);
		assertEquals("1 / 3  右開き", label());
		swipe(page(), 50, 250);
		assertEquals("2 / 3  右開き", label());

		group = direction();
		assertTrue(((RadioButton) group.getChildAt(1)).isChecked());
		group.getChildAt(0).performClick();
		assertEquals("0", prefs.getString("左開き/KL0002.pdf", ""));
		readerLife.pause().resume();
		click(R.id.pdf_right);
		assertEquals("3 / 3  左開き", label());
	}

	@Test
	public void zoomsWithTheRoll() throws Exception {
		open();
		PageViewZoomControls bar = find(reader.findViewById(R.id.pdf_page_frame), PageViewZoomControls.class);
		assertEquals(View.GONE, bar.getVisibility());
		click(R.id.pdf_zoom);
		assertEquals(View.VISIBLE, bar.getVisibility());
		View roll = bar.getChildAt(0);
		// Forces a measure and layout pass so the roll has a real width before taps are placed by
		// it.
		layout(reader);
		PdfPageView page = page();
		float fit = page.getFitScale();
		int w = roll.getWidth();
		assertTrue(w > 0);

		// A tap near the roll's right end raises zoom to 1.25 times fit; a tap at the middle
		// leaves it unchanged.
		tap(roll, w - 5, 10);
		assertEquals(fit * 1.25f, page.getScale(), 0.001f);
		tap(roll, w / 2f, 10);
		assertEquals(fit * 1.25f, page.getScale(), 0.001f);
		// A drag of one roll width takes zoom from 1.25 to 2.5 times fit.
		drag(roll, w / 4f, w * 5 / 4f);
		assertEquals(fit * 2.5f, page.getScale(), 0.001f);
		// Eight taps at the left end step zoom down until it stops at ZoomModel.MIN_ZOOM times
		// fit.
		for (int i = 0; i < 8; i++) {
			tap(roll, 5, 10);
		}
		assertEquals(fit * ZoomModel.MIN_ZOOM, page.getScale(), 0.001f);
		click(R.id.pdf_zoom);
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void outlineRowsGoToTheirPages() throws Exception {
		open();
		click(R.id.pdf_right);
		click(R.id.pdf_outline);
		// The outline button shows its dialog through the shadow, so the latest dialog is the
		// outline.
		OutlineDialog outline = (OutlineDialog) ShadowDialog.getLatestDialog();
		assertTrue(outline.isShowing());
		ListView rows = rows(outline);
		assertEquals(3, rows.getCount());
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			texts.add(((TextView) row(rows, i)).getText().toString());
		}
		assertEquals("[はじめに  …  1, 第1章 心臓  …  2, 第2章 血管  …  3]", texts.toString());
		// the first entry not before the page shown (page 2) is preselected
		assertEquals("[false, true, false]", "[" + bold(rows, 0) + ", " + bold(rows, 1) + ", " + bold(rows, 2) + "]");

		// Choosing the third row closes the dialog and jumps to page 3; reopening then preselects
		// that row.
		shadowOf(rows).performItemClick(2);
		idle();
		assertFalse(outline.isShowing());
		assertEquals("3 / 3  左開き", label());
		click(R.id.pdf_outline);
		rows = rows(ShadowDialog.getLatestDialog());
		assertTrue(bold(rows, 2));
		shadowOf(rows).performItemClick(0);
		idle();
		assertEquals("1 / 3  左開き", label());
	}

	@Test
	public void bookmarksAreAddedRemovedListedRenamedAndJumpedTo() throws Exception {
		open();
		// Bookmarks page 1, adds and removes one on page 2, bookmarks page 3, then returns to page
		// 1, so the list ends with pages 1 and 3 only.
		click(R.id.pdf_bookmark);
		assertEquals("しおりを付けました。", ShadowToast.getTextOfLatestToast());
		assertEquals("1 / 3  左開き  ★しおり", label());
		assertEquals("しおり解除", ((TextView) reader.findViewById(R.id.pdf_bookmark)).getText().toString());
		click(R.id.pdf_right);
		click(R.id.pdf_bookmark);
		click(R.id.pdf_bookmark);
		assertEquals("しおりを外しました。", ShadowToast.getTextOfLatestToast());
		assertEquals("2 / 3  左開き", label());
		click(R.id.pdf_right);
		click(R.id.pdf_bookmark);
		click(R.id.pdf_left);
		click(R.id.pdf_left);

		SherlockFragmentActivity lists = list(0);
		ListView rows = tab(lists, "bookmark");
		assertEquals(2, rows.getCount());
		assertEquals("1:しおり", label(rows, 0, R.id.bookmark_label));
		assertEquals("3:しおり", label(rows, 1, R.id.bookmark_label));

		// A rename stores its title in updateUdId; an empty title shows the default label and is
		// read back as empty or null.
		rename(rows, 1, "第2章");
		assertEquals("3:第2章", label(rows, 1, R.id.bookmark_label));
		rename(rows, 0, "");
		assertEquals("1:しおり", label(rows, 0, R.id.bookmark_label));
		PdfDatabaseHelper db = new PdfDatabaseHelper(app);
		List<PdfDatabaseHelper.BookmarkData> kept = db.getPdfBookmarkList(BOOK);
		db.close();
		assertEquals("", kept.get(0).updateUdId == null ? "" : kept.get(0).updateUdId);
		assertEquals("第2章", kept.get(1).updateUdId);

		// a row recycled from another position opens its own bookmark
		View recycled = rows.getAdapter().getView(1, row(rows, 0), rows);
		recycled.findViewById(R.id.bookmark_label).performClick();
		// The list screen finishes with result code 1; returnTo hands that result to the reader,
		// which jumps to page 3 with its bookmark.
		assertEquals(1, shadowOf(lists).getResultCode());
		returnTo(reader, lists);
		assertEquals("3 / 3  左開き  ★しおり", label());
	}

	@Test
	public void bookmarksOfAnEarlierInstallWhoseTableHadTitlesOpenAfterTheUpdate() throws Exception {
		// Builds a version-3 database whose bookmarks table still has a shiori_title column. The
		// stored page_number 2 counts from zero and must show as page 3 with its old title.
		SQLiteDatabase old = app.openOrCreateDatabase("KaLibPdf", 0, null);
		old.execSQL("create table bookmarks ( book_id text, page_number integer, time_stamp real, deleted_flag integer,"
				+ " unsent_flag integer, shiori_title text );");
		old.execSQL("insert into bookmarks values ('" + BOOK + "', 2, 0, 0, 0, '第2章')");
		old.setVersion(3);
		old.close();
		open();
		click(R.id.pdf_right);
		click(R.id.pdf_right);
		assertEquals("3 / 3  左開き  ★しおり", label());
		assertEquals("3:第2章", label(tab(list(0), "bookmark"), 0, R.id.bookmark_label));
	}

	@Test
	public void highlightsAndMemosAreMarkedListedJumpedToAndDeleted() throws Exception {
		open();
		click(R.id.pdf_marker);
		assertEquals("マーカー中", ((TextView) reader.findViewById(R.id.pdf_marker)).getText().toString());
		mark(50, 100, 200, 140);
		assertEquals("ハイライトを付けました。", ShadowToast.getTextOfLatestToast());
		mark(50, 300, 200, 330);
		click(R.id.pdf_marker);
		click(R.id.pdf_right);
		click(R.id.pdf_right);
		click(R.id.pdf_marker);
		mark(60, 60, 160, 90);
		click(R.id.pdf_marker);
		List<PdfHighlightData> stored = highlights();
		assertEquals(3, stored.size());
		// Highlight numbers count per page: page 1 gets 1 and 2, and page 3 starts again at 1.
		assertEquals("[1, 2, 1]", "[" + stored.get(0).highlightNo + ", " + stored.get(1).highlightNo + ", " + stored.get(2).highlightNo + "]");
		assertTrue(stored.get(0).updateDate > 0);

		// a memo on the third page's highlight
		tapPage(100, 75);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0);
		enter(ShadowAlertDialog.getLatestAlertDialog(), "肺の血管について。二行目のほうが長い説明です\n二行目");
		assertEquals("肺の血管について。二行目のほうが長い説明です\n二行目", highlights().get(2).memo);
		// a memo on a point of the first page
		click(R.id.pdf_left);
		click(R.id.pdf_left);
		click(R.id.pdf_memo);
		assertEquals("メモを付ける場所をタップしてください。", ShadowToast.getTextOfLatestToast());
		// A memo on a bare point is stored as a highlight; it takes number 3 on page 1, after that
		// page's two marks.
		tapPage(300, 500);
		enter(ShadowAlertDialog.getLatestAlertDialog(), "右下");
		PdfHighlightData point = highlights().get(2);
		assertEquals("右下", point.memo);
		assertEquals(3, point.highlightNo);
		// A tap five points away from the memo's spot still finds it and shows its text as the
		// dialog message.
		tapPage(305, 505);
		assertEquals("右下", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		SherlockFragmentActivity lists = list(1);
		ListView rows = tab(lists, "highlight");
		assertEquals(2, rows.getCount());
		assertTrue(label(rows, 0, R.id.highlight_label).startsWith("1:20"));
		lists.getSupportActionBar().selectTab(lists.getSupportActionBar().getTabAt(2));
		rows = tab(lists, "memo");
		assertEquals(2, rows.getCount());
		assertTrue(label(rows, 0, R.id.memo_label).endsWith("\n右下"));
		String memoRow = label(rows, 1, R.id.memo_label);
		// A memo row shows its page, then only the first line of the memo, cut short with an
		// ellipsis.
		assertTrue(memoRow, memoRow.startsWith("3:") && memoRow.endsWith("\n肺の血管について。二行目のほうが長い説..."));
		shadowOf(rows).performItemClick(1);
		// Choosing a memo row returns the whole highlight as a serializable extra; its coordinates
		// must match what was stored.
		PdfHighlightData returned = (PdfHighlightData) shadowOf(lists).getResultIntent().getSerializableExtra("HighlightData");
		assertEquals(stored.get(2).startPointY, returned.startPointY, 0.01f);
		assertEquals(stored.get(2).endPointX, returned.endPointX, 0.01f);
		returnTo(reader, lists);
		assertEquals("3 / 3  左開き", label());

		// tapping the second highlight of page 1 deletes it, and it alone
		lists = list(1);
		rows = tab(lists, "highlight");
		shadowOf(rows).performItemClick(1);
		returnTo(reader, lists);
		assertEquals("1 / 3  左開き", label());
		// (120, 315) lies inside the second page-1 mark from (50, 300) to (200, 330); menu item 1
		// deletes it.
		tapPage(120, 315);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("削除しました。", ShadowToast.getTextOfLatestToast());
		stored = highlights();
		// Deletion only sets deletedFlag, so the row stays in the list that highlights() reads.
		assertTrue(stored.get(1).deletedFlag);
		assertFalse(stored.get(0).deletedFlag);
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		// The same tap again must show no dialog, as the deleted mark no longer counts as a hit.
		tapPage(120, 315);
		assertTrue("no highlight is left there", last == ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aBookWithoutPiecesOpenedFromTheHistoryIsReportedAndClosed() throws Exception {
		open();
		close(readerLife);
		library.finish();
		// With the split pieces deleted, the history entry still exists but the reader has nothing
		// to join, so it must toast and finish.
		new FileEncryptor(download(BOOK + ".pdf")).deleteAllSplitedFiles();
		ContentsPageActivity history = (ContentsPageActivity) press(top, R.id.top_reading_history);
		ListView list = history.findViewById(R.id.ContentListView);
		waitFor("the history", () -> list.getChildCount() == 1);
		shadowOf(list).performItemClick(0);
		// The started intent is built into a new reader by hand, because the history screen does
		// not launch it under Robolectric.
		reader = Robolectric.buildActivity(MyMuPDFActivity.class, shadowOf(history).getNextStartedActivity()).setup().get();
		waitFor("the failure", () -> reader.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("書籍を開けませんでした。"));
	}

	// ------------------------------------------------------------------ helpers

	/** From the app's start: top page, library, the store's hand-over of KL0002.pdf, the book on the shelf. */
	private void open() throws Exception {
		signedIn();
		top = topPage();
		press(top, R.id.top_library);
		// Waits until the library shows the imported title before opening it.
		library = importing(fromStore(BOOK), shelf -> find(shelf.getWindow().getDecorView(), TITLE) != null);
		openFromShelf();
	}

	/** Taps the book on the shelf and waits for its page. */
	private void openFromShelf() throws Exception {
		readerLife = openFromShelf(library, TITLE, MyMuPDFActivity.class);
		reader = readerLife.get();
		// The label holds a "/" only once the page count is known, which shows the document has
		// loaded.
		waitFor("the first page", () -> label().contains("/"));
	}

	private String label() {
		return ((TextView) reader.findViewById(R.id.pdf_page_label)).getText().toString();
	}

	private void click(int id) {
		reader.findViewById(id).performClick();
		idle();
	}

	private PdfPageView page() {
		return find(reader.findViewById(R.id.pdf_page_frame), PdfPageView.class);
	}

	/** The direction picker, started with the reader's button. */
	private RadioGroup direction() throws Exception {
		click(R.id.pdf_direction);
		// Checks the per-book preference key passed to the picker before following the started
		// activity.
		assertEquals("左開き/KL0002.pdf", shadowOf(reader).peekNextStartedActivity().getStringExtra("directionKey"));
		Activity picker = follow(reader);
		return (RadioGroup) picker.findViewById(R.id.directionGroup);
	}

	/** The list screen from the reader's list button: 0 bookmarks, 1 highlights, 2 memos. */
	private SherlockFragmentActivity list(int item) throws Exception {
		click(R.id.pdf_list);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Intent intent = shadowOf(reader).peekNextStartedActivity();
		// Checks that the intent targets the list activity and carries the book id before it is
		// started.
		assertEquals(PdfCommonListActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(BOOK, intent.getStringExtra("BookId"));
		return (SherlockFragmentActivity) next(reader);
	}

	private static ListView rows(Dialog dialog) {
		return find(dialog.getWindow().getDecorView(), ListView.class);
	}

	private static boolean bold(ListView rows, int position) {
		Typeface face = ((TextView) row(rows, position)).getTypeface();
		// A row with no typeface counts as not bold.
		return face != null && face.getStyle() == Typeface.BOLD;
	}

	private static void rename(ListView rows, int position, String title) {
		row(rows, position).findViewById(R.id.editBtn).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("タイトルを入力してください。", shadowOf(ask).getTitle().toString());
		enter(ask, title);
	}

	private List<PdfHighlightData> highlights() {
		BookDatabaseHelper db = new BookDatabaseHelper(app);
		// The helper is closed in finally, so a failing query does not leave the database open.
		try {
			return db.getPdfHighlightsByBookId(BOOK);
		} finally {
			db.close();
		}
	}

	/** View coordinates of a point of the shown (unzoomed) page, in points from its top left. */
	private float[] at(float x, float y) {
		PdfPageView view = page();
		float s = view.getScale();
		// Uses page 0's size for whichever page is shown. Example: view width 800, page width 600
		// and scale 1 give a left margin of 100, so x = 50 maps to 150.
		float pw = reader.getController().getDocumentModel().getPageWidth(0);
		float ph = reader.getController().getDocumentModel().getPageHeight(0);
		return new float[] {(view.getWidth() - pw * s) / 2 + x * s, (view.getHeight() - ph * s) / 2 + y * s};
	}

	private void tapPage(float x, float y) {
		float[] p = at(x, y);
		tap(page(), p[0], p[1]);
	}

	/** Drags out a region of the page in marking mode. */
	private void mark(float left, float top, float right, float bottom) {
		float[] a = at(left, top), b = at(right, bottom);
		long now = SystemClock.uptimeMillis();
		// Down, a move to the midpoint 30 ms later, and up at 60 ms, all sharing the down time;
		// idle() then runs the work the gesture posted.
		touch(page(), now, now, MotionEvent.ACTION_DOWN, a[0], a[1]);
		touch(page(), now, now + 30, MotionEvent.ACTION_MOVE, (a[0] + b[0]) / 2, (a[1] + b[1]) / 2);
		touch(page(), now, now + 60, MotionEvent.ACTION_UP, b[0], b[1]);
		idle();
	}

	private static void drag(View view, float fromX, float toX) {
		// Down, move and up 100 ms apart at a fixed y of 10, so the whole move counts along the
		// roll.
		long now = SystemClock.uptimeMillis();
		touch(view, now, now, MotionEvent.ACTION_DOWN, fromX, 10);
		touch(view, now, now + 100, MotionEvent.ACTION_MOVE, toX, 10);
		touch(view, now, now + 200, MotionEvent.ACTION_UP, toX, 10);
		idle();
	}

	/** A quick horizontal stroke at mid height. */
	private static void swipe(View view, float fromX, float toX) {
		// The whole stroke takes 40 ms at mid height, quick enough to count as a swipe.
		long now = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		touch(view, now, now, MotionEvent.ACTION_DOWN, fromX, y);
		touch(view, now, now + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y);
		touch(view, now, now + 40, MotionEvent.ACTION_UP, toX, y);
		idle();
	}

	private static void layout(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// Measures the decor view at its current size exactly, so the layout keeps the window's
		// dimensions.
		decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, decor.getWidth(), decor.getHeight());
		idle();
	}
}
