/*
 * Robolectric tests that drive the library screen from the app's top page: they import store books
 * handed over as split files with metadata extras, then check shelves, sorting, search, view
 * modes, readers, deletion, shelf management, zip packages, dictionaries, PDFs from the device,
 * reading history and failure reports. Most tests begin with openLibrary or imported, which press
 * the top page's library button and then feed the hand-over intents one by one. Assertions poll
 * through waitFor and waitForShelf until no progress dialog shows and the shelf's pager page holds
 * the expected titles, laid out. Views are found by walking the pages the ViewPager has built, and
 * dialogs through ShadowDialog's list of shown dialogs. Picker answers name queries for content
 * URIs under the authority "picker".
 */
package jp.co.telvador.viewstockcore.ui.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.terlici.dragndroplist.DragNDropListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.telvador.viewstockcore.AboutDialogs;
import jp.co.telvador.viewstockcore.AppTestBase;
import jp.co.telvador.viewstockcore.MainActivity;
import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.core.DictionarySetting;
import jp.co.telvador.viewstockcore.core.epub.Configuration;
import jp.co.telvador.viewstockcore.core.epub.Configuration.LibrarySelection;
import jp.co.telvador.viewstockcore.db.LabelMaster;
import jp.co.telvador.viewstockcore.db.LibraryBook;
import jp.co.telvador.viewstockcore.db.LibraryDatabaseHelper.Order;
import jp.co.telvador.viewstockcore.db.SqlLiteLibraryService;
import jp.co.telvador.viewstockcore.ui.ContentsPageActivity;
import jp.co.telvador.viewstockcore.ui.SettingActivity;
import jp.co.telvador.viewstockcore.ui.TopPageActivity;
import jp.co.telvador.viewstockcore.ui.reading.EpubReadingActivity;
import jp.co.telvador.viewstockcore.ui.reading.MyMuPDFActivity;
import jp.co.telvador.viewstockcore.utils.FileEncryptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library from the app's start (top page → library), on the books of the server stand-in, handed over as
 * StoreActivity's download hands them over: split into pieces in the downloads folder, the metadata as extras.
 */
public class LibraryTest extends AppTestBase {

	/**
	 * The titles that the store books KL0001 (the EPUB) and KL0002 (the PDF) show with; shelf
	 * contents are compared against these strings.
	 */
	private static final String EPUB = "はじめての循環器", PDF = "Clinical Atlas (PDF)";

	/**
	 * Set by openLibrary and null before it runs; tests press its library or history button again
	 * to make a fresh visit.
	 */
	private Activity top;

	// ------------------------------------------------------------------ jobs

	@Test
	public void bookshelfShowsEachShelfWithItsBooksAndCovers() throws Exception {
		// The first run makes the default shelf.
		LibraryActivity first = openLibrary();
		// On a first run the pager has exactly one page, the default shelf, and that shelf holds
		// no books.
		assertEquals(1, pager(first).getAdapter().getCount());
		assertEquals(List.of(), titles(first, shelf()));

		// Under the default order the PDF comes before the EPUB; the later tests expect this same
		// order.
		LibraryActivity lib = imported("KL0001", "KL0002");
		waitForShelf(lib, shelf(), PDF, EPUB);
		// The EPUB's own cover replaces the placeholder once scrolling has settled; the PDF keeps the placeholder.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		FastBitmapDrawable epubCover = (FastBitmapDrawable) cover(lib, EPUB);
		FastBitmapDrawable placeholder = (FastBitmapDrawable) cover(lib, PDF);
		// Different drawable objects prove the EPUB no longer shows the shared placeholder; the
		// width of 120 is that of its decoded cover.
		assertNotSame(placeholder, epubCover);
		assertEquals(120, epubCover.getBitmap().getWidth());
		assertNotNull(placeholder.getBitmap());

		// The list view shows the details of each book.
		choose(libraryMenu(lib), R.id.list_view);
		// Switching the view replaces the bookcase grid with a ListView, so the wait also needs
		// both rows laid out before they are read.
		waitFor("the list view", () -> books(lib, shelf()) instanceof ListView && books(lib, shelf()).getChildCount() == 2);
		View row = cell(lib, EPUB);
		// The author line keeps its trailing space, so the comparison includes it.
		assertEquals("著者: 山田 太郎 ", text(row, R.id.bookAuthor));
		assertTrue(text(row, R.id.addedToLibrary).startsWith("追加日: "));
		assertTrue(text(row, R.id.publishDate).startsWith("出版日: "));
		// A book never opened shows no reading progress.
		assertEquals("", text(row, R.id.readingProgress));
	}

	@Test
	public void sortSearchAndViewModeAreKept() throws Exception {
		LibraryActivity lib = imported("KL0001", "KL0002");
		Spinner spinner = lib.findViewById(R.id.librarySpinner);
		// Entries are chosen by the enum ordinal, so this relies on the spinner listing the
		// LibrarySelection values in declaration order.
		spinner.setSelection(LibrarySelection.BY_TITLE_DESC.ordinal());
		waitForShelf(lib, shelf(), EPUB, PDF);
		spinner.setSelection(LibrarySelection.BY_PUBLISHDATE_ASC.ordinal());
		waitForShelf(lib, shelf(), PDF, EPUB);
		// The chosen order is saved under library_last_query as the enum constant's name.
		assertEquals("BY_PUBLISHDATE_ASC", prefs.getString("library_last_query", null));

		// Title, author (any case) and table of contents are searched.
		EditText search = lib.findViewById(R.id.searchBox);
		// The term is in neither the EPUB's title nor its author, so this hit can only come from
		// the table of contents.
		search.setText("心電図");
		waitForShelf(lib, shelf(), EPUB);
		// Lower case still finds "Clinical Atlas (PDF)", which shows the match ignores case.
		search.setText("clinical");
		waitForShelf(lib, shelf(), PDF);
		search.setText("山田");
		waitForShelf(lib, shelf(), EPUB);
		search.setText("DOE");
		waitForShelf(lib, shelf(), PDF);
		// Clearing the box brings back both books in the saved publish-date order.
		search.setText("");
		waitForShelf(lib, shelf(), PDF, EPUB);

		// The menu offers only the view that is not current: while shelves show, the list item is
		// visible and the shelves item hidden.
		PopupMenu popup = libraryMenu(lib);
		assertTrue(popup.getMenu().findItem(R.id.list_view).isVisible());
		assertFalse(popup.getMenu().findItem(R.id.shelves_view).isVisible());
		choose(popup, R.id.list_view);
		waitFor("the list view", () -> books(lib, shelf()) instanceof ListView);
		// The view mode is saved under library_view.
		assertEquals("LIST", prefs.getString("library_view", null));

		// The next visit keeps the order and the view.
		LibraryActivity again = (LibraryActivity) press(top, R.id.top_library);
		waitForShelf(again, shelf(), PDF, EPUB);
		assertEquals(LibrarySelection.BY_PUBLISHDATE_ASC.ordinal(), ((Spinner) again.findViewById(R.id.librarySpinner)).getSelectedItemPosition());
		assertTrue(books(again, shelf()) instanceof ListView);
	}

	@Test
	public void openingABookStartsItsReaderOrAsksForANewDownload() throws Exception {
		LibraryActivity lib = imported("KL0001", "KL0002");
		waitForShelf(lib, shelf(), PDF, EPUB);
		// The reader gets the plain download path; the pieces on disk carry that path plus "1",
		// "2" and so on.
		String epub = download("KL0001.epub").getPath(), pdf = download("KL0002.pdf").getPath();

		cell(lib, EPUB).performClick();
		IntentForResult reader = shadowOf(lib).getNextStartedActivityForResult();
		assertEquals(EpubReadingActivity.class.getName(), reader.intent.getComponent().getClassName());
		assertEquals(epub, reader.intent.getData().toString());
		// The EPUB reader is started for a result with request code 121; the PDF reader below is
		// started without one.
		assertEquals(121, reader.requestCode);

		cell(lib, PDF).performClick();
		Intent pdfReader = shadowOf(lib).getNextStartedActivity();
		assertEquals(MyMuPDFActivity.class.getName(), pdfReader.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, pdfReader.getAction());
		assertEquals(pdf, pdfReader.getData().toString());
		assertEquals(PDF, pdfReader.getStringExtra("bookTitle"));
		assertEquals("KL0002", pdfReader.getStringExtra("bookId"));
		assertEquals(pdf, ((LibraryBook) pdfReader.getSerializableExtra("libraryBook")).getFileName());
		// Each book was opened once above, so each read count is exactly 1.
		for (LibraryBook b : list(service().findAllByLastRead(Order.DESC))) {
			assertEquals(1, b.getReadTimes());
		}

		// A book whose pieces are gone asks for a new download, from the acquired list of the store.
		new FileEncryptor(epub).deleteAllSplitedFiles();
		cell(lib, EPUB).performClick();
		AlertDialog alert = alert();
		assertEquals("書籍データの管理方法が変更になりました。ストアからもう一度ダウンロードしてください。", shadowOf(alert).getMessage());
		click(alert, AlertDialog.BUTTON_POSITIVE);
		// Accepting finishes the library and opens the store's acquired list through
		// MainActivity's extras.
		assertTrue(lib.isFinishing());
		Intent store = shadowOf(lib).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("StoreActivity", store.getStringExtra("toActivity"));
		assertEquals("acquired", store.getStringExtra("type"));
	}

	@Test
	public void aLongPressInTheListShowsTheBooksMenuAndOpensNothing() throws Exception {
		// Builds a long press by hand: down, one second of looper time so the long-press timeout
		// fires, then up with the same down time.
		LibraryActivity lib = imported("KL0001");
		choose(libraryMenu(lib), R.id.list_view);
		waitFor("the list view", () -> books(lib, shelf()) instanceof ListView && cell(lib, EPUB) != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the covers settle
		View row = cell(lib, EPUB);
		long down = SystemClock.uptimeMillis();
		touch(row, down, down, MotionEvent.ACTION_DOWN, 5, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(row, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5);
		idle();
		// The book's popup menu shows, and the up after the long press must not also count as a
		// click that opens a reader.
		assertNotNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.bookmenu_open));
		assertNull(shadowOf(lib).getNextStartedActivity());
	}

	@Test
	public void storeHandOversReachTheOneLibraryAndAreTakenOnce() throws Exception {
		ComponentName library = new ComponentName(app, LibraryActivity.class);
		// The manifest must declare singleTask, so a store hand-over reaches a running library
		// through onNewIntent instead of a second instance.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(library, 0).launchMode);
		openLibrary();
		// A controller-built instance lets the test drive pause, new intent and resume on the same
		// activity.
		ActivityController<LibraryActivity> life = Robolectric.buildActivity(LibraryActivity.class, fromStore("KL0001")).setup();
		waitForShelf(life.get(), shelf(), EPUB);
		// The next download reaches the running library as a new intent; back at the front, nothing is asked again.
		life.pause().newIntent(fromStore("KL0002")).resume();
		waitForShelf(life.get(), shelf(), PDF, EPUB);
		// A second resume must not take the last intent again; a repeated import would raise a
		// dialog, so alert() returning null checks this.
		life.pause().resume();
		waitForShelf(life.get(), shelf(), PDF, EPUB);
		assertNull(alert());
	}

	@Test
	public void deletingABookRemovesItsRowPiecesAndFiles() throws Exception {
		LibraryActivity lib = imported("KL0001", "KL0002");
		waitForShelf(lib, shelf(), PDF, EPUB);
		File epub = download("KL0001.epub");
		// A saved state file in the app's files directory and an unpacked folder under Books are
		// made by hand so the deletion has to clean them up.
		File state = lib.getFileStreamPath("KL0001.epub.ser");
		File unpacked = new File(lib.getFilesDir().getParentFile(), "Books/KL0001.epub/OEBPS/chapter1.xhtml");
		// mkdirs returns false if the folders already exist, so this also asserts a clean start.
		assertTrue(unpacked.getParentFile().mkdirs());
		Files.write(unpacked.toPath(), new byte[1]);
		Files.write(state.toPath(), new byte[1]);

		cell(lib, EPUB).performLongClick();
		choose(ShadowPopupMenu.getLatestPopupMenu(), R.id.bookmenu_delete);
		AlertDialog confirm = alert();
		assertEquals(lib.getString(R.string.book_delete_title), shadowOf(confirm).getTitle().toString());
		click(confirm, AlertDialog.BUTTON_POSITIVE);
		waitForShelf(lib, shelf(), PDF);
		// Both pieces of the deleted EPUB are gone.
		assertFalse(new File(epub + "1").exists() || new File(epub + "2").exists());
		assertFalse(state.exists() || new File(lib.getFilesDir().getParentFile(), "Books/KL0001.epub").exists());
		assertFalse(service().hasBook("KL0001.epub"));
		// The other book's first piece must survive the deletion.
		assertTrue(new File(download("KL0002.pdf") + "1").exists());
	}

	@Test
	public void deletingABookLeavesTheFilesOfABookWhoseIdStartsWithItsId() throws Exception {
		imported("KL0001");
		// The id KL00011 begins with KL0001, so deleting KL0001 by prefix would wrongly hit this
		// book; both its pieces are checked afterwards.
		LibraryActivity lib = importing(handOver(split("KL00011.pdf", served("KL0002.pdf")), true, false, "KL00011", "続巻", null, null, null));
		waitForShelf(lib, shelf(), "続巻", EPUB);
		cell(lib, EPUB).performLongClick();
		choose(ShadowPopupMenu.getLatestPopupMenu(), R.id.bookmenu_delete);
		click(alert(), AlertDialog.BUTTON_POSITIVE);
		waitForShelf(lib, shelf(), "続巻");
		assertTrue(new File(download("KL00011.pdf") + "1").exists() && new File(download("KL00011.pdf") + "2").exists());
	}

	@Test
	public void selectedBooksMoveToAnotherShelf() throws Exception {
		LibraryActivity lib = imported("KL0001", "KL0002");
		waitForShelf(lib, shelf(), PDF, EPUB);
		Dialog manager = shelfManager(lib);
		addShelf(manager, "循環器");
		// Adding a shelf adds a second page to the pager.
		waitFor("the new shelf", () -> pager(lib).getAdapter().getCount() == 2);

		TextView move = lib.findViewById(R.id.moveToShelf);
		// The move bar stays hidden until a book is selected.
		assertEquals(View.GONE, move.getVisibility());
		cell(lib, EPUB).performLongClick();
		choose(ShadowPopupMenu.getLatestPopupMenu(), R.id.bookmenu_select);
		assertEquals(View.VISIBLE, move.getVisibility());
		waitFor("the selection mark", () -> cell(lib, EPUB) != null
				&& cell(lib, EPUB).findViewById(R.id.selected_mark).getVisibility() == View.VISIBLE);

		move.performClick();
		PopupMenu shelves = ShadowPopupMenu.getLatestPopupMenu();
		// The shelf popup lists every shelf in order; item 1 is the new one.
		assertEquals(2, shelves.getMenu().size());
		assertEquals("循環器", shelves.getMenu().getItem(1).getTitle().toString());
		// Popup items are not views, so the click goes through the listener held by the shadow.
		shadowOf(shelves).getOnMenuItemClickListener().onMenuItemClick(shelves.getMenu().getItem(1));
		waitForShelf(lib, "循環器", EPUB);
		waitForShelf(lib, shelf(), PDF);
		// Moving the selection ends select mode and hides the bar again.
		assertEquals(View.GONE, move.getVisibility());
	}

	@Test
	public void shelfManagerAddsJumpsRenamesReordersAndDeletes() throws Exception {
		LibraryActivity lib = imported("KL0001", "KL0002");
		waitForShelf(lib, shelf(), PDF, EPUB);
		Dialog manager = shelfManager(lib);
		manager.findViewById(R.id.add).performClick();
		AlertDialog ask = alert();
		// Confirming an empty name only shows a toast; entering the default shelf's name shows
		// another one and keeps the dialog open, so duplicate names are refused.
		click(ask, AlertDialog.BUTTON_POSITIVE);
		assertEquals(lib.getString(R.string.please_input_shelf_name), ShadowToast.getTextOfLatestToast());
		enter(ask, shelf());
		assertEquals(lib.getString(R.string.please_input_shelf_name_again), ShadowToast.getTextOfLatestToast());
		assertTrue(ask.isShowing());
		addShelf(manager, "循環器");
		addShelf(manager, "呼吸器");
		DragNDropListView list = manager.findViewById(R.id.shelf_list);
		waitFor("three shelves", () -> shelves(list).size() == 3 && list.getChildCount() == 3);

		// Select mode: a tap jumps to the shelf.
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		assertEquals(2, pager(lib).getCurrentItem());
		assertFalse(manager.isShowing());

		// Edit mode: the default shelf keeps its place and name.
		manager = shelfManager(lib);
		TextView edit = manager.findViewById(R.id.edit);
		// Edit mode swaps the button label to "終了".
		edit.performClick();
		assertEquals("終了", edit.getText().toString());
		idle();
		// Row 0 is the default shelf: it has no drag handle and its name field is disabled, so it
		// can be neither moved nor renamed.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.order_handler).getVisibility());
		assertFalse(list.getChildAt(0).findViewById(R.id.shelf_name).isEnabled());

		EditText name = list.getChildAt(1).findViewById(R.id.shelf_name);
		name.setText("心臓");
		// The rename is committed by the keyboard's done action, not by typing.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor("the rename", () -> shelves(list).equals(List.of(shelf(), "心臓", "呼吸器")) && list.getChildCount() == 3);

		// Drag the last shelf by its handle onto the second row.
		View handle = list.getChildAt(2).findViewById(R.id.order_handler);
		// Coordinates are in list space: x is the handle's centre, from is row 2's top plus the
		// handle's top plus half its height, and to is row 1's middle. With row 2 at 200, handle
		// top 10 and height 40, from is 230.
		float x = list.getChildAt(2).getLeft() + handle.getLeft() + handle.getWidth() / 2f;
		float from = list.getChildAt(2).getTop() + handle.getTop() + handle.getHeight() / 2f;
		float to = list.getChildAt(1).getTop() + list.getChildAt(1).getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, x, from);
		touch(list, MotionEvent.ACTION_MOVE, x, to);
		touch(list, MotionEvent.ACTION_UP, x, to);
		waitFor("the new order", () -> shelves(list).equals(List.of(shelf(), "呼吸器", "心臓")) && list.getChildCount() == 3);

		// A shelf without books goes at once; one holding books asks first and takes its books along.
		service().updateBookLink(new String[] {"KL0001", "KL0002"}, shelves(list, 1).getLabelId());
		list.getChildAt(2).findViewById(R.id.delete).performClick();
		waitFor("the deletion", () -> shelves(list).equals(List.of(shelf(), "呼吸器")) && list.getChildCount() == 2
				&& shelves(list, 1).getBookLabelLinks().size() == 2);
		// The remaining non-default shelf now holds both books, so deleting it must ask first.
		list.getChildAt(1).findViewById(R.id.delete).performClick();
		AlertDialog confirm = alert();
		assertEquals(lib.getString(R.string.delete_books_in_shelf_confirm), shadowOf(confirm).getMessage());
		click(confirm, AlertDialog.BUTTON_POSITIVE);
		waitFor("the shelf and its books gone", () -> shelves(list).equals(List.of(shelf())));
		// Accepting deletes the shelf's books from the library as well, leaving no book rows at
		// all.
		assertEquals(0, service().findAllByTitle(Order.ASC).getSize());
	}

	@Test
	public void aShelfHoldingOneBookAsksBeforeItGoes() throws Exception {
		LibraryActivity lib = imported("KL0001");
		waitForShelf(lib, shelf(), EPUB);
		Dialog manager = shelfManager(lib);
		addShelf(manager, "循環器");
		DragNDropListView list = manager.findViewById(R.id.shelf_list);
		// The book is linked to the first added shelf before the second one exists, so row 1 holds
		// exactly one book.
		service().updateBookLink(new String[] {"KL0001"}, shelves(list, 1).getLabelId());
		addShelf(manager, "呼吸器");
		waitFor("the book on its shelf", () -> list.getChildCount() == 3 && shelves(list, 1).getBookLabelLinks().size() == 1);
		manager.findViewById(R.id.edit).performClick();
		idle();
		list.getChildAt(1).findViewById(R.id.delete).performClick();
		assertEquals(lib.getString(R.string.delete_books_in_shelf_confirm), shadowOf(alert()).getMessage());
		// Declining keeps both the shelf and its book.
		click(alert(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(service().hasBook("KL0001.epub"));
	}

	@Test
	public void aZipPackageWithANestedZipStoresEachEntry() throws Exception {
		LibraryActivity lib = imported("KL0003");
		waitForShelf(lib, shelf(), "セット 2 呼吸器アトラス", "セット 1 呼吸器の基本");
		File dl = new File(Configuration.getExternalStorageDownloadsFolder());
		// Extracted entries are never left whole in the downloads folder; they are stored as
		// pieces, as epub1 and pdf2 show.
		for (String entry : new String[] {"KL0003-1.epub", "KL0003-2.pdf", "KL0003-2.toc", "KL0003-3.dict"}) {
			assertFalse(entry, new File(dl, entry).exists());
		}
		assertTrue(new File(dl, "KL0003-1.epub1").exists() && new File(dl, "KL0003-2.pdf2").exists());
		// The package itself and its first piece are removed once unpacked.
		assertFalse(new File(dl, "KL0003.zip").exists() || new File(dl, "KL0003.zip1").exists());
		// The package's dictionary entry fills a dictionary of two rows.
		assertEquals(2, dictionaryRows("呼吸器用語"));
		// The nested zip's table of contents is searched.
		((EditText) lib.findViewById(R.id.searchBox)).setText("気道");
		waitForShelf(lib, shelf(), "セット 2 呼吸器アトラス");

		// The same package again: overwrite all, or cancel all, which drops the pieces.
		importing(fromStore("KL0003"));
		AlertDialog ask = alert();
		assertTrue(shadowOf(ask).getMessage().toString().startsWith("新しくインポートする"));
		assertEquals("すべてキャンセル", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		click(ask, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(new File(dl, "KL0003.zip1").exists());
	}

	@Test
	public void theEntriesOfAPackageWithoutIdsOfTheirOwnAllShow() throws Exception {
		openLibrary();
		// The meta file has an empty bookinfo list, so the entries carry no titles of their own
		// and show under their file names without the extension; the titles are sorted because
		// their order is not asserted.
		LibraryActivity lib = importing(zip("KL0007.zip", "bookinfo.meta", "KL0007-1.pdf", "KL0007-2.pdf"), true);
		waitFor("both entries", () -> !busy() && books(lib, shelf()).getChildCount() == 2
				&& titles(lib, shelf()).stream().sorted().toList().equals(List.of("KL0007-1", "KL0007-2")));
	}

	@Test
	public void aLongMultibyteTitleOfAPackageIsStoredWhole() throws Exception {
		// 7 characters repeated 200 times give 1400 characters, 4200 bytes in UTF-8; the shelf
		// must show the title unchanged.
		String title = "循環器アトラス".repeat(200);
		openLibrary();
		LibraryActivity lib = importing(zipWithMeta("KL0007.zip", "{\"bookinfo\":[{\"filename\":\"KL0007-1.pdf\",\"bookTitle\":\""
				+ title + "\"}]}", "bookinfo.meta", "KL0007-1.pdf"), true);
		waitForShelf(lib, shelf(), title);
	}

	@Test
	public void aDictionaryDownloadFillsItsDictionary() throws Exception {
		imported("KL0004");
		// The dictionary download gives a database of four rows, registered by file name and
		// switched on.
		assertEquals(4, dictionaryRows("循環器用語辞典"));
		DictionarySetting.DictItem[] dictionaries = new DictionarySetting(app).getList();
		assertEquals("循環器用語辞典.db", dictionaries[0].DictName);
		assertTrue(dictionaries[0].isActive);
		File dict = download("KL0004.dict");
		// Neither the .dict file nor its first piece stays behind, and no library book is created.
		assertFalse(dict.exists() || new File(dict + "1").exists());
		assertEquals(0, service().findAllByTitle(Order.ASC).getSize());
	}

	@Test
	public void aDictionaryWithAShortRowIsReportedAsFailed() throws Exception {
		openLibrary();
		// The first row has five comma-separated fields but "qrs,q" has only two, so the import
		// fails and the import_fail toast shows.
		importingDictionary(fromStore("KL0004", "ecg,e,electrocardiogram,ECG,ECG\nqrs,q\n".getBytes()));
		waitForToast(app.getString(R.string.import_fail));
	}

	@Test
	public void aPdfFromTheDeviceIsImportedAndOverwrittenOnlyWhenAsked() throws Exception {
		// The provider answers the display-name query, while the file's bytes come from the stream
		// supplier registered on the shadow resolver.
		Robolectric.setupContentProvider(Picker.class, "picker");
		Uri uri = Uri.parse("content://picker/atlas.pdf");
		byte[] pdf = Files.readAllBytes(server.dataDir().resolve("books/KL0002.pdf"));
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(pdf));

		// A PDF opened from another app.
		LibraryActivity viewer = start(LibraryActivity.class, new Intent(Intent.ACTION_VIEW, uri));
		waitForShelf(viewer, shelf(), "atlas.pdf");
		assertTrue(new File(download("atlas.pdf") + "1").exists());

		// LibraryActivity.start picks a PDF; the same name again asks before overwriting.
		LibraryActivity lib = openLibrary();
		// start launches a second library that asks a chooser for a PDF through ACTION_GET_CONTENT
		// wrapped in EXTRA_INTENT.
		LibraryActivity.start(lib);
		LibraryActivity picker = (LibraryActivity) follow(lib);
		IntentForResult choose = shadowOf(picker).getNextStartedActivityForResult();
		Intent content = choose.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
		assertEquals("application/pdf", content.getType());
		// Handing back the same URI finds atlas.pdf already present, so the overwrite question
		// appears; accepting leaves a single book.
		shadowOf(picker).receiveResult(choose.intent, Activity.RESULT_OK, new Intent().setData(uri));
		AlertDialog ask = alert();
		assertEquals("この本はダウンロード済みです。上書き保存しますか？", shadowOf(ask).getMessage());
		click(ask, AlertDialog.BUTTON_POSITIVE);
		waitFor("the import", () -> !busy());
		waitForShelf(picker, shelf(), "atlas.pdf");
		assertEquals(1, service().findAllByTitle(Order.ASC).getSize());
	}

	@Test
	public void eachPdfFromTheDeviceIsABookOfItsOwn() throws Exception {
		Robolectric.setupContentProvider(Picker.class, "picker");
		byte[] pdf = served("KL0002.pdf");
		LibraryActivity viewer = null;
		// The second name is the first one's start: its pieces are told apart from the first one's.
		for (String name : new String[] {"atlas.pdf.pdf", "atlas.pdf"}) {
			Uri uri = Uri.parse("content://picker/" + name);
			shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(pdf));
			viewer = start(LibraryActivity.class, new Intent(Intent.ACTION_VIEW, uri));
			// Each import is awaited before the next, so the two do not run at once.
			waitFor("the import of " + name, () -> service().hasBook(name) && !busy());
		}
		waitForShelf(viewer, shelf(), "atlas.pdf", "atlas.pdf.pdf");
		List<LibraryBook> books = list(service().findAllByTitle(Order.ASC));
		// Device PDFs use the display name as id and sort by title; their author's first name is
		// empty.
		assertEquals(List.of("atlas.pdf", "atlas.pdf.pdf"), List.of(books.get(0).getBookId(), books.get(1).getBookId()));
		assertEquals("", books.get(0).getAuthor().getFirstName());
	}

	@Test
	public void readingHistoryListsBooksByLastReadAndOpensThem() throws Exception {
		LibraryActivity lib = imported("KL0001", "KL0002");
		waitForShelf(lib, shelf(), PDF, EPUB);
		cell(lib, PDF).performClick();
		// Consumes the PDF reader's intent so the next started activity is the top page from back.
		shadowOf(lib).getNextStartedActivity();
		back(lib);
		Activity top2 = follow(lib);
		ContentsPageActivity history = (ContentsPageActivity) press(top2, R.id.top_reading_history);
		ListView list = history.findViewById(R.id.ContentListView);
		waitFor("the history", () -> list.getChildCount() == 2);
		View read = list.getChildAt(0), unread = list.getChildAt(1);
		assertEquals(PDF, text(read, R.id.bookTitle));
		// A read book shows the date and read count, "回数:1"; an unread one hides that line.
		assertTrue(text(read, R.id.addedToLibrary).startsWith("日付: ") && text(read, R.id.addedToLibrary).endsWith(" 回数:1"));
		assertEquals(View.VISIBLE, read.findViewById(R.id.linearLayout1).getVisibility());
		assertEquals(EPUB, text(unread, R.id.bookTitle));
		assertEquals(View.GONE, unread.findViewById(R.id.linearLayout1).getVisibility());

		shadowOf(list).performItemClick(0);
		Intent pdfReader = shadowOf(history).getNextStartedActivity();
		assertEquals(MyMuPDFActivity.class.getName(), pdfReader.getComponent().getClassName());
		assertEquals(download("KL0002.pdf").getPath(), pdfReader.getData().toString());
		// Opening from the history counts as a second read.
		assertEquals(2, list(service().findAllByLastRead(Order.DESC)).get(0).getReadTimes());

		back(history);
		assertTrue(history.isFinishing());
		// Back finishes the history, and following two started activities from it leads to the top
		// page.
		assertEquals(TopPageActivity.class, follow(follow(history)).getClass());
	}

	@Test
	public void menusOpenTheStoreTheAcquiredListAboutAndSettingsAndBackGoesToTheTopPage() throws Exception {
		LibraryActivity lib = openLibrary();
		choose(libraryMenu(lib), R.id.download);
		Intent store = shadowOf(lib).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("StoreActivity", store.getStringExtra("toActivity"));
		// The plain store entry has no type extra; the acquired entry adds "acquired".
		assertNull(store.getStringExtra("type"));
		assertTrue(libraryMenu(lib).getMenu().findItem(R.id.acquired).isVisible());
		choose(libraryMenu(lib), R.id.acquired);
		assertEquals("acquired", shadowOf(lib).getNextStartedActivity().getStringExtra("type"));
		choose(libraryMenu(lib), R.id.about);
		assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialogs && ShadowDialog.getLatestDialog().isShowing());
		choose(libraryMenu(lib), R.id.setting);
		assertEquals(SettingActivity.class.getName(), shadowOf(lib).getNextStartedActivity().getComponent().getClassName());
		back(lib);
		assertTrue(lib.isFinishing());
		assertEquals(TopPageActivity.class, follow(lib).getClass());
	}

	// ------------------------------------------------------------------ rules and error paths

	@Test
	public void failedImportsAreReported() throws Exception {
		openLibrary();
		// A package without bookinfo.meta: the book is not found.
		LibraryActivity lib = importing(zip("KL0009.zip", "KL0009.epub"), true);
		assertEquals(app.getString(R.string.import_fail), ShadowToast.getTextOfLatestToast());
		AlertDialog alert = alert();
		assertEquals("書籍本体は見つかりませんでした。ストアからこの書籍を再度ダウンロードしてください。", shadowOf(alert).getMessage());
		click(alert, AlertDialog.BUTTON_POSITIVE);
		assertTrue(lib.isFinishing());
		assertFalse(new File(download("KL0009.zip") + "1").exists());

		// An entry that would land outside the downloads folder: nothing is written.
		ShadowToast.reset();
		// An entry named "../KL0008.epub" would resolve outside the downloads folder; the check is
		// that nothing appears at the storage root.
		importing(zip("KL0008.zip", "bookinfo.meta", "../KL0008.epub"), true);
		assertEquals(app.getString(R.string.import_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "KL0008.epub").exists());

		// No storage mounted.
		File pieces = split("KL0001.epub", served("KL0001.epub"));
		// Storage is unmounted after the pieces are written, so the import shows the SD card alert
		// and adds no row.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		importing(pieces, false);
		assertEquals("SDカードが接続されていません。", shadowOf(alert()).getMessage());
		assertFalse(service().hasBook("KL0001.epub"));
	}

	@Test
	public void aKickedOffAccountSeesNoBooks() throws Exception {
		LibraryActivity lib = imported("KL0001");
		waitForShelf(lib, shelf(), EPUB);
		// With KickOffFlg "1" a new visit shows an empty shelf and the history gets no adapter.
		prefs.edit().putString("KickOffFlg", "1").commit();
		waitForShelf(press(top, R.id.top_library), shelf());
		ContentsPageActivity history = (ContentsPageActivity) press(top, R.id.top_reading_history);
		waitFor("the history", () -> !busy());
		assertNull(((ListView) history.findViewById(R.id.ContentListView)).getAdapter());
	}

	// ------------------------------------------------------------------ helpers

	/** The launcher intent, the top page, its library button. */
	private LibraryActivity openLibrary() throws Exception {
		// Keeps the top page in the field so later steps can press its buttons again.
		top = topPage();
		LibraryActivity lib = (LibraryActivity) press(top, R.id.top_library);
		// The pager must have at least one page and no progress dialog may show before the library
		// is used.
		waitFor("the shelves", () -> pager(lib).getAdapter().getCount() > 0 && !busy());
		return lib;
	}

	/** Opens the library, then hands over the store's downloads one by one; returns the last library. */
	private LibraryActivity imported(String... ids) throws Exception {
		LibraryActivity lib = openLibrary();
		for (String id : ids) {
			// Each hand-over starts a library and returns it, so the value left is the last
			// instance.
			lib = importing(fromStore(id));
		}
		return lib;
	}

	/** Pieces handed over with an id and an empty title, without the rest of a store book's metadata. */
	private LibraryActivity importing(File pieces, boolean zip) throws Exception {
		// The id "X" and empty title stand for metadata absent, so the book's own files must
		// supply it.
		return importing(handOver(pieces, false, zip, "X", "", null, null, null));
	}

	/** The library started with the hand-over, once nothing is loading or importing. */
	private static LibraryActivity importing(Intent handOver) throws Exception {
		return importing(handOver, lib -> !busy());
	}

	/** A zip package of small entries, split in the downloads folder. */
	private static File zip(String name, String... entries) throws Exception {
		return zipWithMeta(name, "{\"bookinfo\":[]}", entries);
	}

	/** The same, with this content of bookinfo.meta (when it is one of the entries). */
	private static File zipWithMeta(String name, String meta, String... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String entry : entries) {
				zip.putNextEntry(new ZipEntry(entry));
				// Only the bookinfo.meta entry gets the metadata text; every other entry is three
				// bytes.
				zip.write(entry.equals("bookinfo.meta") ? meta.getBytes(StandardCharsets.UTF_8) : new byte[] {1, 2, 3});
			}
		}
		// The try-with-resources closes the zip stream first, writing its central directory, so
		// the bytes form a complete archive.
		return split(name, bytes.toByteArray());
	}

	private SqlLiteLibraryService service() {
		// A new service per call reads the database as it is now.
		return new SqlLiteLibraryService(app);
	}

	/**
	 * Copies the query result into a list in the result's order.
	 */
	private static List<LibraryBook> list(QueryResult<LibraryBook> result) {
		List<LibraryBook> books = new ArrayList<>();
		for (int i = 0; i < result.getSize(); i++) {
			books.add(result.getItemAt(i));
		}
		return books;
	}

	private static int dictionaryRows(String name) {
		// Opens the dictionary read-only by name plus ".db" in the dictionary folder and counts
		// rows of dict_table; the cursor closes before the database.
		File db = new File(Configuration.getDictDownloadFolder(), name + ".db");
		try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = d.rawQuery("SELECT COUNT(*) FROM dict_table", null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	private String shelf() {
		return app.getString(R.string.my_shelf);
	}

	/** The alert that shows last (progress dialogs aside). */
	private static AlertDialog alert() {
		// ProgressDialog is an AlertDialog, so it is excluded; among showing alerts the last in
		// the shown list wins, and null means none shows.
		AlertDialog alert = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
				alert = (AlertDialog) d;
			}
		}
		return alert;
	}

	/** A button of an alert: its listener runs from the main looper. */
	private static void click(AlertDialog alert, int button) {
		alert.getButton(button).performClick();
		// The button's listener work is posted, so the main looper must run before results are
		// checked.
		idle();
	}

	/** Whether a progress dialog (loading, importing) shows. */
	private static boolean busy() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && d.isShowing()) {
				return true;
			}
		}
		return false;
	}

	private static ViewPager pager(Activity lib) {
		return lib.findViewById(R.id.viewpager);
	}

	/** The bookcase or list of the shelf's page, turning the pager to it when it is not built. */
	private static AdapterView<?> books(Activity lib, String shelf) {
		ViewPager pager = pager(lib);
		// Turn -1 first searches the pages already built; then each page is selected in turn,
		// because the pager only builds pages near the current one. Pages are matched by their
		// title text, and the pager may be left on another page.
		for (int turn = -1; turn < pager.getAdapter().getCount(); turn++) {
			if (turn >= 0) {
				pager.setCurrentItem(turn, false);
				idle();
			}
			for (int i = 0; i < pager.getChildCount(); i++) {
				if (shelf.equals(text(pager.getChildAt(i), R.id.title))) {
					return books(pager.getChildAt(i));
				}
			}
		}
		return null;
	}

	private static AdapterView<?> books(View page) {
		View bookcase = page.findViewById(R.id.bookCaseView);
		// A visible bookcase means the shelf view; otherwise the page shows its list.
		return (AdapterView<?>) (bookcase.getVisibility() == View.VISIBLE ? bookcase : page.findViewById(R.id.libraryList));
	}

	private static List<String> titles(Activity lib, String shelf) {
		return titles(books(lib, shelf));
	}

	private static List<String> titles(AdapterView<?> books) {
		List<String> titles = new ArrayList<>();
		// A missing page gives an empty list.
		for (int i = 0; books != null && i < books.getAdapter().getCount(); i++) {
			titles.add(((LibraryBook) books.getAdapter().getItem(i)).getTitle());
		}
		return titles;
	}

	/** Waits until the shelf's page holds these titles, laid out, with nothing loading. */
	private static void waitForShelf(Activity lib, String shelf, String... titles) throws InterruptedException {
		waitFor(shelf + " holding " + Arrays.toString(titles), () -> {
			AdapterView<?> books = books(lib, shelf);
			// Requiring as many laid-out children as titles makes sure every cell exists before it
			// is clicked.
			return !busy() && books != null && titles(books).equals(Arrays.asList(titles)) && books.getChildCount() == titles.length;
		});
	}

	/** The laid-out cell or row of the book, on a page that the pager holds. */
	private static View cell(Activity lib, String title) {
		ViewPager pager = pager(lib);
		for (int p = 0; p < pager.getChildCount(); p++) {
			AdapterView<?> books = books(pager.getChildAt(p));
			for (int i = 0; i < books.getChildCount(); i++) {
				View cell = books.getChildAt(i);
				// List rows have bookTitle and bookcase cells bookLabel, so the title view is
				// chosen by which one the cell holds; pages the pager has not built are not
				// searched.
				if (title.equals(text(cell, cell.findViewById(R.id.bookTitle) != null ? R.id.bookTitle : R.id.bookLabel))) {
					return cell;
				}
			}
		}
		return null;
	}

	private static android.graphics.drawable.Drawable cover(Activity lib, String title) {
		// The book's cell must be laid out, or the lookup fails with a null pointer.
		return ((ImageView) cell(lib, title).findViewById(R.id.bookCover)).getDrawable();
	}

	private static Dialog shelfManager(Activity lib) {
		choose(libraryMenu(lib), R.id.shelf_manage);
		Dialog manager = ShadowDialog.getLatestDialog();
		// The latest dialog must be the shelf manager and showing.
		assertTrue(manager instanceof ShelfManagerDialog && manager.isShowing());
		return manager;
	}

	private static void addShelf(Dialog manager, String name) throws InterruptedException {
		manager.findViewById(R.id.add).performClick();
		AlertDialog ask = alert();
		enter(ask, name);
		// After a valid name the ask dialog closes, then the wait lasts until the manager's list
		// holds the new shelf.
		assertFalse(ask.isShowing());
		waitFor("the shelf " + name, () -> shelves(manager.findViewById(R.id.shelf_list)).contains(name));
	}

	private static List<String> shelves(DragNDropListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The manager's adapter items are LabelMaster rows, named by getLabelName.
			names.add(shelves(list, i).getLabelName());
		}
		return names;
	}

	private static LabelMaster shelves(DragNDropListView list, int i) {
		return (LabelMaster) list.getAdapter().getItem(i);
	}

	private static void touch(View view, int action, float x, float y) {
		// Each event starts with its own down time equal to its event time, then the looper runs.
		long now = SystemClock.uptimeMillis();
		touch(view, now, now, action, x, y);
		idle();
	}

	/** The back key, down and up, as the window hands it to the activity. */
	private static void back(Activity activity) {
		// Sends both key actions through dispatchKeyEvent, the path the window uses.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** A document provider holding one file per name, as a file picker hands it over. */
	public static class Picker extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
			cursor.addRow(new Object[] {uri.getLastPathSegment(), 1L});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "application/pdf";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
