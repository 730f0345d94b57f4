/*
 * Drives the store and its neighbouring web screens from the app's start under Robolectric,
 * asserting the URLs and headers each screen loads, the downloads it starts and the files left
 * behind. The shadow WebView renders nothing, so the helpers at the top re-request the page a
 * WebView was last told to load over real HTTP with the same headers, pull its links out with a
 * regex, and feed them to the screen's WebViewClient as a click or a page event would. A
 * successful download is followed to the LibraryActivity intent it hands over, and that intent is
 * then imported. Most tests call signedIn() first so the screens have tokens to send. State that
 * outlives a test (the pushed store URL and the AsyncTask executor override) is reset in
 * clearPush.
 */
package jp.co.telvador.viewstockcore.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.markupartist.android.widget.ActionBar;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.telvador.viewstockcore.AppTestBase;
import jp.co.telvador.viewstockcore.KaLibApp;
import jp.co.telvador.viewstockcore.MainActivity;
import jp.co.telvador.viewstockcore.PackageResourceLocalizer;
import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.core.DictionarySetting;
import jp.co.telvador.viewstockcore.core.epub.Configuration;
import jp.co.telvador.viewstockcore.core.epub.DBHelper;
import jp.co.telvador.viewstockcore.db.LibraryDatabaseHelper;
import jp.co.telvador.viewstockcore.db.LibraryService;
import jp.co.telvador.viewstockcore.ui.library.LibraryActivity;
import jp.co.telvador.viewstockcore.ui.library.QueryResult;
import jp.co.telvador.viewstockcore.utils.FileEncryptor;
import roboguice.application.RoboApplication;
import server.KaLibServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store, book downloads into the library, logout, purchase history, the content, medical, coffee-break and
 * help pages, the background download and the book pieces, from the app's start against the server stand-in.
 * WebView loads nothing here: pages are fetched from the stand-in with the headers the screen sent, and their
 * links handed to the screen's WebViewClient.
 */
public class StoreTest extends AppTestBase {

	/**
	 * Alert text expected whenever the server answers the download with something other than 200:
	 * an unknown book id (404) or a request that arrives without the tokens.
	 */
	static final String NOT_FOUND = "書籍本体は見つかりませんでした。ストアからこの書籍を再度ダウンロードしてください。";

	/**
	 * Both resets matter for later tests: a leftover pushed URL would be loaded by the next store
	 * that resumes, and a leftover executor override would hold every AsyncTask in a list that
	 * nobody runs, so downloads would never start.
	 */
	@After
	public void clearPush() {
		PackageResourceLocalizer.setPushStoreUrl("");
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	// ---------------------------------------------------------------- helpers

	/** The store as the top page's button opens it, through MainActivity's re-authentication. */
	StoreActivity store() throws Exception {
		// Pressing the store button starts MainActivity, which re-authenticates against /api/login
		// and then starts the store; follow() takes that second start, so signedIn() must run
		// first.
		return (StoreActivity) follow(press(topPage(), R.id.top_store));
	}

	static WebView web(Activity a, int id) {
		return (WebView) a.findViewById(id);
	}

	/**
	 * The client the screen installed; tests call its callbacks in place of real page loads, so
	 * any screen logic living there runs only when a test invokes it.
	 */
	static WebViewClient client(WebView web) {
		return shadowOf(web).getWebViewClient();
	}

	/** The page the WebView last loaded, as the stand-in serves it with the headers the screen sent. */
	static String page(WebView web) throws Exception {
		// Re-requests the exact URL and extra headers of the last load, so assertions on the HTML
		// see what the server returns to that request, including anything that depends on the
		// tokens.
		return fetch(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastAdditionalHttpHeaders());
	}

	/**
	 * Null headers send a plain request, as the background-download test does. A non-200 reply
	 * fails the test here instead of returning an error body, and the body is read whole as UTF-8.
	 */
	static String fetch(String url, Map<String, String> headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (headers != null) {
			headers.forEach(c::setRequestProperty);
		}
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The page's links that contain the text, made absolute. */
	List<String> links(String html, String contains) {
		List<String> links = new ArrayList<>();
		// Only double-quoted href values are found. The escaped ampersand is restored so the link
		// matches what a click would deliver, and root-relative paths get root() in front:
		// href="/store/download.php?export=download&amp;bookId=KL0001&amp;t=1" becomes root() +
		// "/store/download.php?export=download&bookId=KL0001&t=1". Other relative links are kept
		// as written.
		Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(html);
		while (m.find()) {
			String href = m.group(1).replace("&amp;", "&");
			if (href.contains(contains)) {
				links.add(href.startsWith("/") ? root() + href : href);
			}
		}
		return links;
	}

	String downloadLink(String html, String bookId) {
		for (String link : links(html, "export=download")) {
			// The trailing ampersand keeps KL0001 from matching KL00010, but it also means a link
			// whose bookId is the last parameter is never found.
			if (link.contains("bookId=" + bookId + "&")) {
				return link;
			}
		}
		throw new AssertionError("no download link of " + bookId);
	}

	/** Clicks a download link: the progress dialog shows, and the screen hands the book to the library. */
	Intent download(Activity screen, WebView web, String link) throws Exception {
		// True means the screen took the link itself instead of letting the WebView load it.
		// peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
		// still returns it; by then the screen must be finishing and the progress dialog
		// dismissed.
		assertTrue(client(web).shouldOverrideUrlLoading(web, link));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		assertEquals(app.getString(R.string.downloading), shadowOf((ProgressDialog) progress).getMessage().toString());
		waitFor("the hand-over to the library", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertTrue(screen.isFinishing());
		assertFalse(progress.isShowing());
		Intent handover = shadowOf(app).getNextStartedActivity();
		assertEquals(LibraryActivity.class.getName(), handover.getComponent().getClassName());
		return handover;
	}

	/** The library built from the hand-over intent imports the book. */
	LibraryActivity importInLibrary(Intent handover, String fileName) throws Exception {
		// Done once the library service has a record under this file name, which is the name the
		// hand-over intent's path ends in, not the book id.
		return importing(handover, lib -> library().hasBook(fileName));
	}

	LibraryService library() {
		// The service comes from the app's RoboGuice injector, so the test reads the same records
		// the library screen writes.
		return ((RoboApplication) app).getInjector().getInstance(LibraryService.class);
	}

	/** The pieces of a downloaded book joined again, as the importer joins them. */
	static byte[] joined(String name) throws Exception {
		// The temp file is deleted so only its fresh path is used; combineTo writes the joined
		// bytes there.
		File out = File.createTempFile("joined", null);
		out.delete();
		new FileEncryptor(download(name)).combineTo(out);
		return Files.readAllBytes(out.toPath());
	}

	List<String> notificationTexts() {
		List<String> texts = new ArrayList<>();
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// Title and text are joined by one space; a missing extra prints as "null", so an expected
		// text that starts with a space stands for a notification whose title is empty.
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			texts.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		return texts;
	}

	/** The shown views under v that match. */
	static List<View> shown(View v, Predicate<View> match) {
		// Depth-first with a parent before its children. Views that are not shown are skipped, and
		// the children of a hidden group are not shown either, so nothing under it matches.
		List<View> found = new ArrayList<>();
		if (v.isShown() && match.test(v)) {
			found.add(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			found.addAll(shown(((ViewGroup) v).getChildAt(i), match));
		}
		return found;
	}

	/** The buttons of an action bar that show the drawable. */
	static List<View> actions(Activity a, int bar, int drawable) {
		// The action bar keeps each Action as its button's tag, so a button is found by the
		// drawable its Action returns; the store swaps refresh and stop, which is why the id and
		// not the position identifies a button.
		return shown(a.findViewById(bar), v -> v.getTag() instanceof ActionBar.Action
				&& ((ActionBar.Action) v.getTag()).getDrawable() == drawable);
	}

	static void clickAction(Activity a, int bar, int drawable) {
		// get(0) throws when no shown button carries the drawable, which fails the test at the
		// click instead of later.
		actions(a, bar, drawable).get(0).performClick();
	}

	/** The first page of the medical information menu (an AdActivity). */
	AdActivity medicalPage() throws Exception {
		Activity menu = press(topPage(), R.id.top_medical_information);
		ListView list = (ListView) menu.findViewById(R.id.info_listview);
		// Waits until the list has at least two rows, then clicks the text view inside the first
		// row instead of the row itself.
		waitFor("the medical menu", () -> list.getAdapter().getCount() > 1);
		row(list, 0).findViewById(R.id.info_text).performClick();
		return (AdActivity) follow(menu);
	}

	/** The books on the library's shelves (bookcase or list). */
	static int booksShown(Activity library) {
		// Sums both the list layout and the bookcase layout but only where shown, so the count
		// follows whichever shelf is visible; a missing adapter counts as zero books.
		int n = 0;
		for (View v : shown(library.getWindow().getDecorView(), v -> v.getId() == R.id.libraryList || v.getId() == R.id.bookCaseView)) {
			Adapter adapter = ((AdapterView<?>) v).getAdapter();
			n += adapter == null ? 0 : adapter.getCount();
		}
		return n;
	}

	static String alertMessage() {
		// Reads the latest alert only; if no alert has been shown, getLatestAlertDialog gives null
		// and the shadowOf call fails.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	// ---------------------------------------------------------------- 1. the store

	@Test
	public void storeOpensItsTopPageWithTheTokensAndNavigates() throws Exception {
		signedIn();
		StoreActivity store = store();
		assertTrue(server.lastRequest("/api/login") != null); // re-authenticated on the way
		WebView web = web(store, R.id.store_webview);
		// Top page with the access token, the kalib token for UID and the user id as query
		// parameters in this order; the same three tokens also reach the server as headers.
		String index = root() + "/store/index_a.php?drdb_token=" + server.accessToken() + "&kalib_token="
				+ server.kalibToken(UID) + "&kalib_id=" + server.userId();
		assertEquals(index, shadowOf(web).getLastLoadedUrl());
		Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
		assertEquals(UID, headers.get("X-Kalib-Uid"));
		assertEquals(server.kalibToken(UID), headers.get("Authorization"));
		// The appVersion header carries the installed package's versionName; the purchase-history
		// screen sends none.
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, headers.get("appVersion"));
		String html = page(web);
		assertTrue(html.contains("ようこそ " + server.userName()));
		assertEquals(4, links(html, "export=download").size());
		// The store flag is set while a store is open; the push test shows it cleared on destroy.
		assertTrue(PackageResourceLocalizer.getStoreFlag(app));

		// A page load shows the wait dialog until it finishes.
		WebViewClient client = client(web);
		// Page start and finish are called directly because nothing loads; the wait dialog must
		// show between them and be gone after the finish.
		String acquired = links(html, "acquired_list.php").get(0);
		client.onPageStarted(web, acquired, null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		client.onPageFinished(web, acquired);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Refresh reloads and turns into stop; stop turns back into refresh.
		clickAction(store, R.id.store_actionbar, R.drawable.refresh);
		// One reload per refresh click; the refresh button then leaves the bar because stop takes
		// its place.
		assertEquals(1, shadowOf(web).getReloadInvocations());
		assertTrue(actions(store, R.id.store_actionbar, R.drawable.refresh).isEmpty());
		clickAction(store, R.id.store_actionbar, R.drawable.stop);
		assertEquals(1, actions(store, R.id.store_actionbar, R.drawable.refresh).size());

		// Back and forward walk the history, from the action bar and from the menu.
		shadowOf(web).pushEntryToHistory(index);
		shadowOf(web).pushEntryToHistory(acquired);
		clickAction(store, R.id.store_actionbar, R.drawable.arrow_left);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertTrue(store.onOptionsItemSelected(new RoboMenuItem(R.id.foward)));
		assertEquals(1, shadowOf(web).getGoForwardInvocations());
		assertTrue(store.onOptionsItemSelected(new RoboMenuItem(R.id.back)));
		assertEquals(2, shadowOf(web).getGoBackInvocations());

		// Home loads the top page again with the headers and keeps the client that catches downloads and logout.
		assertTrue(store.onOptionsItemSelected(new RoboMenuItem(R.id.home)));
		assertEquals(index, shadowOf(web).getLastLoadedUrl());
		assertEquals(headers, shadowOf(web).getLastAdditionalHttpHeaders());
		assertSame(client, client(web));

		// The menu button opens store_menu as a popup; its shelves item opens the library.
		clickAction(store, R.id.store_actionbar, R.drawable.ic_bookmenu);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Four items in the popup the menu button opens.
		assertEquals(4, popup.getMenu().size());
		choose(popup, R.id.shelves);
		// Choosing shelves starts the library and finishes the store.
		assertEquals(LibraryActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
		assertTrue(store.isFinishing());
	}

	@Test
	public void theLibraryMenuOpensTheAcquiredListAndTypeMymenuOpensMyPage() throws Exception {
		signedIn();
		Activity library = press(topPage(), R.id.top_library);
		choose(libraryMenu(library), R.id.acquired);
		// The library menu's item starts MainActivity, which starts the store, hence two follows.
		StoreActivity store = (StoreActivity) follow(follow(library));
		WebView web = web(store, R.id.store_webview);
		String query = "?drdb_token=" + server.accessToken() + "&kalib_token=" + server.kalibToken(UID) + "&kalib_id="
				+ server.userId();
		assertEquals(root() + "/store/acquired_list.php" + query, shadowOf(web).getLastLoadedUrl());
		assertEquals(server.kalibToken(UID), shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
		assertEquals(4, links(page(web), "export=download").size());

		// The same MainActivity route, with type "mymenu" choosing the store's my page instead of
		// its top page.
		Intent intent = new Intent(app, MainActivity.class).putExtra("toActivity", "StoreActivity").putExtra("type", "mymenu");
		store = (StoreActivity) follow(start(MainActivity.class, intent));
		web = web(store, R.id.store_webview);
		assertEquals(root() + "/store/mypage/index.php" + query, shadowOf(web).getLastLoadedUrl());
		assertTrue(page(web).contains("この端末"));
	}

	@Test
	public void aPushedStorePageOpensAfterTheFirstPageAndWhileTheStoreIsOpen() throws Exception {
		signedIn();
		// A store push starts MainActivity with storeUrl, as KaLibApp's push handler does.
		String pushed = root() + "/store/index.php?campaign=1";
		Intent intent = new Intent(app, MainActivity.class).putExtra("toActivity", "StoreActivity").putExtra("storeUrl", pushed);
		// MainActivity stores the pushed URL and starts the store; the store is then built with
		// the full lifecycle so it can later be paused and resumed.
		Intent toStore = shadowOf(start(MainActivity.class, intent)).getNextStartedActivity();
		ActivityController<StoreActivity> controller = Robolectric.buildActivity(StoreActivity.class, toStore).setup();
		WebView web = web(controller.get(), R.id.store_webview);
		String index = shadowOf(web).getLastLoadedUrl();
		assertTrue(index.contains("/store/index_a.php?"));
		// The pushed page is loaded only once the first page finishes, so the store's own top page
		// still loads first with its tokens.
		client(web).onPageFinished(web, index);
		assertEquals(pushed, shadowOf(web).getLastLoadedUrl());
		web.loadUrl(index);
		client(web).onPageFinished(web, index);
		// A second finish of the top page does not load the pushed page again.
		assertEquals(index, shadowOf(web).getLastLoadedUrl()); // only once

		// A push while the store is open (MyAlertFragment with the store flag set) is loaded on the next resume.
		assertTrue(PackageResourceLocalizer.getStoreFlag(app));
		PackageResourceLocalizer.setPushStoreUrl(root() + "/store/index.php?campaign=2");
		// A push that arrives while the store is open is picked up on resume; the stored URL is
		// emptied after it loads, so a later resume reloads nothing.
		controller.pause().resume();
		assertEquals(root() + "/store/index.php?campaign=2", shadowOf(web).getLastLoadedUrl());
		assertEquals("", PackageResourceLocalizer.getStoreUrl(app));
		controller.pause().stop().destroy();
		// Destroying the store clears the flag that tells push handling a store is open.
		assertFalse(PackageResourceLocalizer.getStoreFlag(app));
	}

	// ---------------------------------------------------------------- 2. downloads

	@Test
	public void booksDownloadedFromTheStoreAreSplitAndImportedIntoTheLibrary() throws Exception {
		signedIn();
		// Each row is book id, file name on disk and title expected in the hand-over, one EPUB and
		// one PDF.
		String[][] books = {{"KL0001", "KL0001.epub", "はじめての循環器"}, {"KL0002", "KL0002.pdf", "Clinical Atlas (PDF)"}};
		for (String[] book : books) {
			StoreActivity store = store();
			WebView web = web(store, R.id.store_webview);
			Intent handover = download(store, web, downloadLink(page(web), book[0]));

			// The request carries the tokens; the file is kept only as its pieces.
			KaLibServer.Request r = server.lastRequest("/store/download.php");
			assertEquals(server.kalibToken(UID), r.header("Authorization"));
			assertEquals(UID, r.header("X-Kalib-Uid"));
			assertEquals(server.accessToken(), r.header("drdb_token"));
			assertEquals(server.userId(), r.header("kalib_id"));
			assertFalse(download(book[1]).exists());
			// The whole file is gone and only its numbered pieces remain, e.g. KL0001.epub1 and
			// KL0001.epub2; joined back they match the served bytes.
			assertTrue(download(book[1] + "1").exists() && download(book[1] + "2").exists());
			assertArrayEquals(served(book[1]), joined(book[1]));
			assertTrue(notificationTexts().contains("ダウンロード完了:" + book[1] + " 100%"));

			assertEquals(download(book[1]).getAbsolutePath(), handover.getStringExtra("fileAbsolutePath"));
			assertTrue(handover.getBooleanExtra("isNeedStoreBook", false));
			// The default passed is the opposite of the expected value, so each check passes only
			// when the screen put the extra in explicitly; isZip is checked the same way.
			assertEquals(book[1].endsWith(".pdf"), handover.getBooleanExtra("isPdf", true));
			assertFalse(handover.getBooleanExtra("isZip", true));
			assertEquals(book[0], handover.getStringExtra("bookId"));
			assertEquals(book[2], handover.getStringExtra("bookTitle"));
			assertTrue(handover.getLongExtra("TIMESTAMP", 0) > 0);

			importInLibrary(handover, book[1]);
			assertTrue(download(book[1] + "1").exists()); // the library keeps the pieces, not the whole file
			assertFalse(download(book[1]).exists());
		}
		// One library record per book after both passes of the loop.
		QueryResult<?> all = library().findAllByTitle(LibraryDatabaseHelper.Order.ASC);
		assertEquals(2, all.getSize());

		// A zip package is handed over as one, and the library stores each book it holds.
		StoreActivity store = store();
		WebView web = web(store, R.id.store_webview);
		Intent handover = download(store, web, downloadLink(page(web), "KL0003"));
		// A zip is handed over whole, under its own name in the downloads folder.
		assertTrue(handover.getBooleanExtra("isZip", false));
		assertEquals(download("KL0003.zip").getAbsolutePath(), handover.getStringExtra("fileAbsolutePath"));
		// The import is complete when the first book inside is recorded; the second, from a
		// package nested inside, is waited for separately.
		importInLibrary(handover, "KL0003-1.epub");
		waitFor("the nested package's book", () -> library().hasBook("KL0003-2.pdf"));
	}

	@Test
	public void lowOrUnmountedStorageRefusesTheDownload() throws Exception {
		signedIn();
		StoreActivity store = store();
		WebView web = web(store, R.id.store_webview);
		String link = downloadLink(page(web), "KL0001");
		// ShadowStatFs counts 4096-byte blocks, so 2559 free blocks are 10,481,664 bytes, one
		// block short of 10 MiB (10,485,760), and the screen refuses the link before any request
		// reaches the server.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 2559, 2559); // under 10 MiB
		assertFalse(client(web).shouldOverrideUrlLoading(web, link));
		assertTrue(alertMessage().startsWith("容量が不足しています。"));
		assertNull(server.lastRequest("/store/download.php"));
		// Confirming the out-of-space alert finishes the store.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(store.isFinishing());

		// 2560 blocks are exactly 10 MiB, which the screen accepts; the stats stay registered for
		// the rest of the test.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 2560, 2560); // 10 MiB is enough
		store = store();
		web = web(store, R.id.store_webview);
		// With space enough but the card unmounted, the screen refuses with its own message.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertFalse(client(web).shouldOverrideUrlLoading(web, link));
		assertEquals("SDカードが接続されていません。", alertMessage());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		store = store();
		// Mounted again, the same link downloads and hands over as usual.
		download(store, web(store, R.id.store_webview), link);
	}

	@Test
	public void cancellingADownloadKeepsNothing() throws Exception {
		signedIn();
		StoreActivity store = store();
		WebView web = web(store, R.id.store_webview);
		cancelBeforeTheFirstBytes(store, web, downloadLink(page(web), "KL0001"));
	}

	/** Cancels the download of the link before it starts: a notification says so, and nothing is kept. */
	void cancelBeforeTheFirstBytes(Activity screen, WebView web, String link) throws Exception {
		List<Runnable> held = new ArrayList<>();
		// AsyncTask work is collected instead of run, so the cancel below comes before the
		// download sends a single byte.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		assertTrue(client(web).shouldOverrideUrlLoading(web, link));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(progress.isShowing());
		assertTrue(notificationTexts().contains(" キャンセルされました。"));
		// Running the held work after the cancel proves the task honours it: no hand-over, the
		// screen stays open and the downloads folder stays empty.
		held.forEach(Runnable::run); // the download runs after the cancel
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(screen.isFinishing());
		// list() gives null when the folder is missing, so this also needs the downloads folder to
		// exist.
		assertEquals(0, new File(Configuration.getExternalStorageDownloadsFolder()).list().length);
	}

	@Test
	public void aDownloadThatCannotConnectSaysSoAndKeepsNothing() throws Exception {
		signedIn();
		String network = "ネットの調子が悪くてダウンロードできません。暫く待ってから再度お試し下さい。";
		// Swapping the server's port for a closed one, with its colon and slash so no other digits
		// are touched, makes the connection fail instead of getting an HTTP error.
		String closed = ":" + closedPort() + "/";
		StoreActivity store = store();
		WebView web = web(store, R.id.store_webview);
		downloadFails(store, web, downloadLink(page(web), "KL0001").replace(":" + server.port() + "/", closed), network);
		// The purchase-history screen must handle the failure in the same way as the store.
		HistoryActivity history = (HistoryActivity) press(topPage(), R.id.top_purchase_history);
		web = web(history, R.id.store_webview);
		downloadFails(history, web, downloadLink(page(web), "KL0002").replace(":" + server.port() + "/", closed), network);
	}

	@Test
	public void aBookTheServerDoesNotSendIsNotHandedToTheLibrary() throws Exception {
		signedIn();
		StoreActivity store = store();
		WebView web = web(store, R.id.store_webview);
		// Store, purchase history, content and medical pages each must show the not-found alert
		// for a 404.
		downloadFails(store, web, unknownBook(web), NOT_FOUND);
		HistoryActivity history = (HistoryActivity) press(topPage(), R.id.top_purchase_history);
		web = web(history, R.id.store_webview);
		downloadFails(history, web, unknownBook(web), NOT_FOUND);
		AdAnterioActivity content = (AdAnterioActivity) press(topPage(), R.id.top_content);
		web = web(content, R.id.webView1);
		downloadFails(content, web, unknownBook(web), NOT_FOUND);
		AdActivity ad = medicalPage();
		web = web(ad, R.id.webView1);
		downloadFails(ad, web, unknownBook(web), NOT_FOUND);
	}

	@Test
	public void aDownloadLinkToAnotherHostGetsNoTokens() throws Exception {
		signedIn();
		AdAnterioActivity content = (AdAnterioActivity) press(topPage(), R.id.top_content);
		WebView web = web(content, R.id.webView1);
		// localhost reaches the same server under another host name, so the screen withholds the
		// tokens; the server then refuses the download and the not-found path runs.
		String link = downloadLink(page(web), "KL0002").replace("//127.0.0.1:", "//localhost:");
		downloadFails(content, web, link, NOT_FOUND); // the stand-in refuses it without the tokens
		// The request was still made and recorded, without the Authorization and X-Kalib-Uid
		// headers.
		KaLibServer.Request r = server.lastRequest("/store/download.php");
		assertNull(r.header("Authorization"));
		assertNull(r.header("X-Kalib-Uid"));
	}

	/** The page's first download link, made to name a book that the stand-in does not have (it answers 404). */
	String unknownBook(WebView web) throws Exception {
		// \w+ takes the id up to the next ampersand, so only the bookId value changes.
		return links(page(web), "export=download").get(0).replaceFirst("bookId=\\w+", "bookId=KL9999");
	}

	/** Clicks the download link, which fails: the screen stays and says so, and nothing is kept or handed over. */
	void downloadFails(Activity screen, WebView web, String link, String message) throws Exception {
		assertTrue(client(web).shouldOverrideUrlLoading(web, link));
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog closing marks the end of the failed attempt, since there is no
		// hand-over to wait for.
		waitFor("the failed download", () -> !progress.isShowing());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(screen.isFinishing());
		assertEquals(0, new File(Configuration.getExternalStorageDownloadsFolder()).list().length);
		// The latest alert must be the error, showing the progress dialog was replaced and not
		// just hidden behind it.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // not the progress, which is gone
		assertEquals(message, alertMessage());
	}

	// ---------------------------------------------------------------- 3. logout

	@Test
	public void logoutClearsTheTokenAndTheLibraryShowsNoBooks() throws Exception {
		signedIn();
		StoreActivity store = store();
		WebView web = web(store, R.id.store_webview);
		// One book is downloaded and imported so the library has something that logout must hide.
		importInLibrary(download(store, web, downloadLink(page(web), "KL0001")), "KL0001.epub");
		Activity library = press(topPage(), R.id.top_library);
		assertEquals(1, booksShown(library));

		store = store();
		web = web(store, R.id.store_webview);
		String logout = links(page(web), "logout.php").get(0);
		// Finishing the logout page is what triggers the logout: the saved token is emptied and
		// KickOffFlg set to "1".
		client(web).onPageFinished(web, logout);
		assertEquals("", prefs.getString("OAuth2Token", null));
		assertEquals("1", prefs.getString("KickOffFlg", null));
		assertTrue(store.isFinishing());
		// The store starts MainActivity, which without a target opens the top page.
		Activity top = follow(follow(store)); // MainActivity without a target opens the top page
		assertEquals(TopPageActivity.class, top.getClass());
		library = press(top, R.id.top_library);
		assertEquals(0, booksShown(library));
		// The record survives logout; only the shelves stop showing it.
		assertTrue(library().hasBook("KL0001.epub")); // hidden, not deleted
	}

	// ---------------------------------------------------------------- 4. purchase history

	@Test
	public void purchaseHistoryShowsThePageAndReDownloadsAfterHome() throws Exception {
		signedIn();
		HistoryActivity history = (HistoryActivity) press(topPage(), R.id.top_purchase_history);
		WebView web = web(history, R.id.store_webview);
		String url = root() + "/store/history.php?drdb_token=" + server.accessToken() + "&kalib_token="
				+ server.kalibToken(UID) + "&kalib_id=" + server.userId();
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
		assertEquals(UID, headers.get("X-Kalib-Uid"));
		assertEquals(server.kalibToken(UID), headers.get("Authorization"));
		// Unlike the store, the purchase history sends no appVersion header.
		assertFalse(headers.containsKey("appVersion"));
		String html = page(web);
		assertTrue(html.contains("購入履歴"));

		WebViewClient client = client(web);
		assertTrue(history.onOptionsItemSelected(new RoboMenuItem(R.id.home)));
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertSame(client, client(web));
		// The shelves item is not handled here and returns false.
		assertFalse(history.onOptionsItemSelected(new RoboMenuItem(R.id.shelves)));

		Intent handover = download(history, web, downloadLink(html, "KL0002"));
		assertTrue(handover.getBooleanExtra("isPdf", false));
		assertEquals("Clinical Atlas (PDF)", handover.getStringExtra("bookTitle"));
		importInLibrary(handover, "KL0002.pdf");
	}

	@Test
	public void cancellingAHistoryDownloadKeepsNothing() throws Exception {
		signedIn();
		HistoryActivity history = (HistoryActivity) press(topPage(), R.id.top_purchase_history);
		WebView web = web(history, R.id.store_webview);
		cancelBeforeTheFirstBytes(history, web, downloadLink(page(web), "KL0002"));
	}

	// ---------------------------------------------------------------- 5. content and medical pages

	@Test
	public void theContentPageDownloadsABookIntoTheLibrary() throws Exception {
		signedIn();
		AdAnterioActivity content = (AdAnterioActivity) press(topPage(), R.id.top_content);
		WebView web = web(content, R.id.webView1);
		assertEquals(root() + "/content01/index.php", shadowOf(web).getLastLoadedUrl());
		String html = page(web);
		// Refresh and back come from the options menu on this screen, not from an action bar
		// button.
		assertTrue(content.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		assertEquals(1, shadowOf(web).getReloadInvocations());
		shadowOf(web).pushEntryToHistory(root() + "/content01/index.php");
		shadowOf(web).pushEntryToHistory(root() + "/store/index.php");
		assertTrue(content.onOptionsItemSelected(new RoboMenuItem(R.id.back)));
		assertEquals(1, shadowOf(web).getGoBackInvocations());

		// The content page's download carries the kalib token too, and its hand-over also names
		// the author.
		Intent handover = download(content, web, downloadLink(html, "KL0002"));
		assertEquals(server.kalibToken(UID), server.lastRequest("/store/download.php").header("Authorization"));
		assertTrue(handover.getBooleanExtra("isPdf", false));
		assertEquals("Jane Doe", handover.getStringExtra("bookAuthor"));
		importInLibrary(handover, "KL0002.pdf");
	}

	@Test
	public void aMedicalInformationPageDownloadsADictionary() throws Exception {
		signedIn();
		AdActivity ad = medicalPage();
		WebView web = web(ad, R.id.webView1);
		assertEquals(root() + "/content/medical01.html", shadowOf(web).getLastLoadedUrl());
		String link = downloadLink(page(web), "KL0004");
		// An ordinary page link returns false, so the WebView loads it itself.
		assertFalse(client(web).shouldOverrideUrlLoading(web, root() + "/content/medical02.html"));

		// Its popup menu is coffee_menu; home goes back through MainActivity.
		clickAction(ad, R.id.coffee_actionbar, R.drawable.ic_bookmenu);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// A refresh item marks this popup as coffee_menu.
		assertTrue(popup.getMenu().findItem(R.id.refresh) != null);

		Intent handover = download(ad, web, link);
		// Both flags must be set to false explicitly, since their defaults here are true.
		assertFalse(handover.getBooleanExtra("isPdf", true) || handover.getBooleanExtra("isZip", true));
		importingDictionary(handover);
		// An imported dictionary is switched on in the dictionary settings.
		assertTrue(new DictionarySetting(app).isActive("循環器用語辞典.db"));
		// The entry is read straight from the imported database; try-with-resources closes the
		// cursor.
		try (Cursor c = new DBHelper(app, "循環器用語辞典.db").getReadableDatabase()
				.rawQuery("select explanation from dict_table where entry = ?", new String[] {"心電図"})) {
			assertTrue(c.moveToFirst());
			assertEquals("心臓の電気的な活動を波形として記録したもの。", c.getString(0));
		}
	}

	// ---------------------------------------------------------------- 6. coffee break and help

	@Test
	public void coffeeBreakShowsItsPageAndItsGotostoreLinkOpensTheStore() throws Exception {
		signedIn();
		// The coffee-break button opens an intermediate screen first, so the coffee-break screen
		// is the next one it starts.
		CoffeeBreakActivity coffee = (CoffeeBreakActivity) follow(press(topPage(), R.id.top_coffee_break));
		WebView web = web(coffee, R.id.webView1);
		assertEquals(root() + "/coffee/index.php", shadowOf(web).getLastLoadedUrl());
		String html = page(web);
		String back = links(html, "page=2").get(0);
		// A link with page=2 stays in the WebView, and its page start launches nothing.
		assertFalse(client(web).shouldOverrideUrlLoading(web, back));
		client(web).onPageStarted(web, back, null);
		assertNull(shadowOf(coffee).peekNextStartedActivity());
		assertTrue(coffee.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		assertEquals(1, shadowOf(web).getReloadInvocations());

		String gotostore = links(html, "&gotostore").get(0);
		// The page start of a link containing &gotostore starts MainActivity, which opens the
		// store; once the store's own page finishes, it loads that link, as a pushed URL is
		// loaded.
		client(web).onPageStarted(web, gotostore, null);
		StoreActivity store = (StoreActivity) follow(follow(coffee));
		WebView storeWeb = web(store, R.id.store_webview);
		client(storeWeb).onPageFinished(storeWeb, shadowOf(storeWeb).getLastLoadedUrl());
		assertEquals(gotostore, shadowOf(storeWeb).getLastLoadedUrl());

		// Home goes back through MainActivity and finishes the coffee-break screen.
		assertTrue(coffee.onOptionsItemSelected(new RoboMenuItem(R.id.home)));
		assertEquals(MainActivity.class.getName(), shadowOf(coffee).getNextStartedActivity().getComponent().getClassName());
		assertTrue(coffee.isFinishing());
	}

	@Test
	public void helpShowsItsPageAndItsMenu() throws Exception {
		// The help page needs no sign-in.
		SBBHelpActivity help = (SBBHelpActivity) press(topPage(), R.id.top_help);
		WebView web = web(help, R.id.webView);
		assertEquals(root() + "/help/index.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(page(web).contains("ストアとダウンロード"));
		assertFalse(client(web).shouldOverrideUrlLoading(web, root() + "/"));
		shadowOf(web).pushEntryToHistory(root() + "/help/index.html");
		shadowOf(web).pushEntryToHistory(root() + "/");
		// Back with history is consumed and moves the WebView back instead of leaving the screen.
		assertTrue(help.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(help.onOptionsItemSelected(new RoboMenuItem(R.id.shelves)));
		clickAction(help, R.id.coffee_actionbar, R.drawable.ic_bookmenu);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		choose(popup, R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
		assertTrue(help.isFinishing());
	}

	// ---------------------------------------------------------------- 7. background download

	@Test
	public void downloadServiceSavesTheFileAndBroadcastsItsProgress() throws Exception {
		signedIn();
		Activity top = topPage();
		// /store/index.php without headers still lists the download links; the service is given
		// the tokens through extras instead.
		String link = downloadLink(fetch(root() + "/store/index.php", null), "KL0002");
		top.startService(new Intent(top, DownloadService.class).putExtra("url", link)
				.putExtra("createUUIDFirstTimeOpenApp", UID).putExtra("kalibUserAuthToken", server.kalibToken(UID)));
		// startService only records the intent under Robolectric, so the service is built and
		// onHandleIntent called directly and synchronously.
		Intent started = shadowOf(app).getNextStartedService();
		DownloadService service = Robolectric.buildService(DownloadService.class, started).create().get();
		service.onHandleIntent(started);
		// The service keeps the file whole; it does not split it into pieces.
		assertArrayEquals(served("KL0002.pdf"), Files.readAllBytes(download("KL0002.pdf").toPath()));
		Intent last = null;
		// The last progress broadcast must report 100 percent and the file name.
		for (Intent b : shadowOf(app).getBroadcastIntents()) {
			if ("DOWNLOAD_PROGRESS_ACTION".equals(b.getAction())) {
				last = b;
			}
		}
		assertEquals(100, last.getIntExtra("completePercent", 0));
		assertEquals("KL0002.pdf", last.getStringExtra("filename"));

		// Only a 200 reply is saved: without the token the stand-in refuses it.
		assertTrue(download("KL0002.pdf").delete());
		// Without the token the server refuses the download, and nothing is written.
		started.removeExtra("kalibUserAuthToken");
		service.onHandleIntent(started);
		assertFalse(download("KL0002.pdf").exists());

		// A download that cannot connect is logged as failed, as a refused one is.
		long failed = ShadowLog.getLogsForTag(KaLibApp.APP_NAME).stream().filter(l -> l.type == Log.ERROR).count();
		started.putExtra("url", link.replace(":" + server.port() + "/", ":" + closedPort() + "/"));
		service.onHandleIntent(started);
		assertEquals(failed + 1, ShadowLog.getLogsForTag(KaLibApp.APP_NAME).stream().filter(l -> l.type == Log.ERROR).count());
	}

	// ---------------------------------------------------------------- 8. pieces

	@Test
	public void aBookOverFiveMegabytesSplitsIntoFiveMegabytePiecesThatJoinBack() throws Exception {
		File book = download("big.pdf");
		// 11 MiB + 7 bytes is 11,534,343 bytes; the seeded Random makes the content repeatable.
		byte[] data = new byte[11 * 1024 * 1024 + 7];
		new Random(5).nextBytes(data);
		Files.write(book.toPath(), data);
		new FileEncryptor(book).split();
		assertTrue(book.delete()); // as the download does
		// Pieces are numbered from 1 after the file name: two full pieces of 5,242,880 bytes take
		// 10,485,760 bytes and leave 1,048,583 (1 MiB + 7) for the third, and no fourth piece
		// exists.
		assertEquals(5 * 1024 * 1024, download("big.pdf1").length());
		assertEquals(5 * 1024 * 1024, download("big.pdf2").length());
		assertEquals(1024 * 1024 + 7, download("big.pdf3").length());
		assertFalse(download("big.pdf4").exists());

		// The importer joins them at the decrypt path; that whole copy is not taken for a piece.
		File whole = new File(Configuration.getDecryptFilePath(book.getPath()));
		new FileEncryptor(book).combineTo(whole);
		assertArrayEquals(data, Files.readAllBytes(whole.toPath()));
		assertEquals(3, new FileEncryptor(book).getSplitedFiles().size());
		new FileEncryptor(book).deleteAllSplitedFiles();
		// Deleting the pieces leaves the joined copy untouched and alone in its folder.
		assertArrayEquals(new String[] {whole.getName()}, whole.getParentFile().list());
	}
}
