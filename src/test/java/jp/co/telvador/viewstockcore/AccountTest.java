/*
 * Drives the app under Robolectric from its first screen against a local KaLibServer, covering
 * sign-in, the device limit, registration, start-up routing, the about dialog and push messages.
 * Each test presses real buttons, then checks what the app leaves behind: the last request the
 * server saw on a path, the values written to the shared preferences, and the intents, dialogs and
 * toasts the shadows recorded. Started activities are read through started(), which empties the
 * shadow's queue, so a check sees only what the steps since the previous call launched. Several
 * steps reset static URLs and flags after use so later steps start from empty values.
 */
package jp.co.telvador.viewstockcore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.growthpush.GrowthPush;
import com.growthpush.handler.BaseReceiveHandler;
import com.growthpush.view.AlertActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.co.telvador.viewstockcore.core.epub.Configuration;
import jp.co.telvador.viewstockcore.db.LibraryBook;
import jp.co.telvador.viewstockcore.db.LibraryDatabaseHelper;
import jp.co.telvador.viewstockcore.db.SqlLiteLibraryService;
import jp.co.telvador.viewstockcore.ui.CoffeeBreakActivity;
import jp.co.telvador.viewstockcore.ui.InfoPageActivity;
import jp.co.telvador.viewstockcore.ui.LoginActivity;
import jp.co.telvador.viewstockcore.ui.LoginDeviceOverDialog;
import jp.co.telvador.viewstockcore.ui.RegistActivity;
import jp.co.telvador.viewstockcore.ui.StoreActivity;
import jp.co.telvador.viewstockcore.ui.TopPageActivity;
import jp.co.telvador.viewstockcore.ui.library.LibraryActivity;
import jp.co.telvador.viewstockcore.ui.library.QueryResult;
import jp.co.telvador.viewstockcore.utils.MyAlertFragment;

import server.KaLibServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in, devices, registration, start-up routing, the about dialog and push, each from the app's start. */
public class AccountTest extends AppTestBase {

	/**
	 * Opens the top page and presses its login button; the cast holds because that button leads to
	 * the login screen.
	 */
	private LoginActivity loginScreen() throws Exception {
		return (LoginActivity) press(topPage(), R.id.top_login);
	}

	/**
	 * Returns right after the click without waiting, so each caller then waits for the outcome it
	 * expects, either the screen finishing or a toast.
	 */
	private static void logIn(LoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.login_user)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.button1).performClick();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The activities started since the last call, oldest first. */
	private List<Intent> started() {
		List<Intent> list = new ArrayList<>();
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			// Each call drains the queue. If A and then B were started, the shadow yields B then
			// A, and inserting each at index 0 gives [A, B].
			list.add(0, i); // the shadow hands out the latest first
		}
		return list;
	}

	/**
	 * A null value asserts that the extra is absent, since getStringExtra returns null then; the
	 * component is compared by class name.
	 */
	private static void assertRoute(Intent intent, Class<?> to, String extra, String value) {
		assertEquals(to.getName(), intent.getComponent().getClassName());
		assertEquals(value, intent.getStringExtra(extra));
	}

	/**
	 * The varargs alternate name and value, so ("uid", u, "token", t) checks two parameters; an
	 * odd count would fail with an index error on the missing value. Only the last request on the
	 * path is inspected, and the parameter name doubles as the assertion message.
	 */
	private void assertRequest(String path, String method, String... params) {
		KaLibServer.Request r = server.lastRequest(path);
		assertNotNull("no request on " + path, r);
		assertEquals(method, r.method);
		for (int i = 0; i < params.length; i += 2) {
			assertEquals(params[i], params[i + 1], r.param(params[i]));
		}
	}

	/** Points the app at a port where nothing listens. */
	private void serverDown() throws Exception {
		// commit writes synchronously, so the next press already reads the new host; closedPort
		// gives a port with no listener, so connections are refused rather than timing out.
		prefs.edit().putString("kalib_server", "127.0.0.1:" + closedPort()).commit();
	}

	/**
	 * Creates missing parent folders and writes a single byte, returning the same file so setup
	 * can be written inline.
	 */
	private static File touch(File file) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] {1});
		return file;
	}

	// ---------------------------------------------------------------- job 1: log in

	@Test
	public void logInFromTheTopPage() throws Exception {
		LoginActivity login = loginScreen();
		// The spaces around the user name check that login trims it: the token request below
		// expects the bare name.
		logIn(login, " " + server.userName() + " ", server.password());
		waitFor("login", login::isFinishing);
		assertEquals(TopPageActivity.class, follow(login).getClass());

		// Four requests make up one login: the password grant for an OAuth token, /api/login and
		// /api/token with that token, then setUnitInfo with the token /api/token issued.
		assertRequest("/drdb/oauth/token", "POST", "grant_type", "password", "username", server.userName(),
				"password", server.password(), "client_id", "YOUR_CLIENT_ID", "client_secret", "YOUR_CLIENT_SECRET");
		assertRequest("/api/login", "POST", "uid", UID, "token", server.accessToken());
		assertRequest("/api/token", "GET", "uid", UID, "token", server.accessToken());
		assertRequest("/rest/setUnitInfo.php", "GET", "Authorization", server.kalibToken(UID),
				"userId", server.userId(), "kalibVersion", "1.0",
				"unitInfo", android.os.Build.MODEL + " Android " + android.os.Build.VERSION.RELEASE);
		assertEquals(server.accessToken(), prefs.getString("OAuth2Token", ""));
		assertEquals(server.kalibToken(UID), prefs.getString("kalibUserAuthToken", ""));
		assertEquals(server.userId(), prefs.getString("kalibUserId", ""));
		assertEquals("0", prefs.getString("KickOffFlg", ""));
		assertEquals(server.userName(), prefs.getString("kalibLogin", ""));
		// The user name is kept for the next login but the password never reaches the preferences.
		assertFalse(prefs.contains("kalibPassword"));
	}

	@Test
	public void failedLoginsShowTheCodesToastsAndStay() throws Exception {
		LoginActivity login = loginScreen();
		logIn(login, server.userName(), "wrong-pass");
		// A refused password stops before /api/login is ever called.
		waitForToast(" ユーザーIDまたはパスワードが違います。");
		assertNull(server.lastRequest("/api/login"));

		server.kickOff(true); // /api/login answers 500, which is no JSON
		logIn(login, server.userName(), server.password());
		waitForToast("サーバー内部エラー、管理者へご連絡ください");

		serverDown();
		logIn(login, server.userName(), server.password());
		waitForToast("サーバに接続できませんでした、しばらくしてから再度試してください。");
		// After all three failures the screen stays open and no user name or id has been stored.
		assertFalse(login.isFinishing());
		assertEquals("", prefs.getString("kalibLogin", ""));
		assertEquals("", prefs.getString("kalibUserId", ""));
	}

	@Test
	public void anotherUsersLoginEmptiesTheLibraryTheSameUsersKeepsIt() throws Exception {
		File files = app.getFilesDir();
		// The book, a numbered piece, its serialized state, its extracted folder, a partial
		// download and a split archive all belong to the signed-out user and must go; other, a
		// different book in the downloads folder, must stay.
		File book = touch(new File(files, "B1001.epub"));
		File piece = touch(new File(files, "B1001.epub1"));
		File ser = touch(new File(files, "B1001.epub.ser"));
		File extracted = touch(new File(files.getParentFile(), "Books/B1001.epub/OEBPS/p1.html"));
		File part = touch(download("B1001_01.part"));
		File zip = touch(download("set.zip.002"));
		File other = touch(download("B2002.epub"));
		SqlLiteLibraryService library = new SqlLiteLibraryService(app);
		library.storeBook(book.getPath(), "B1001", true, "本", "著者", "出版社", null, false);
		// A stored user id that differs from the one this login returns makes the app treat the
		// sign-in as a change of user.
		prefs.edit().putString("kalibUserId", "999").commit();

		LoginActivity login = loginScreen();
		logIn(login, server.userName(), server.password());
		waitFor("login", login::isFinishing);
		QueryResult<LibraryBook> books = library.findAllByLastRead(LibraryDatabaseHelper.Order.DESC);
		assertEquals(0, books.getSize());
		books.close();
		// extracted.getParentFile().getParentFile() is Books/B1001.epub, so the whole extracted
		// tree must be removed, not just the page file.
		for (File gone : new File[] {book, piece, ser, extracted.getParentFile().getParentFile(), part, zip}) {
			assertFalse(gone.getPath(), gone.exists());
		}
		// The downloads folder is cleaned selectively: an unrelated epub there survives.
		assertTrue(other.exists());

		// The first login stored the server's user id, so this second login is by the same user
		// and the re-stored book and its row must survive.
		touch(book);
		library.storeBook(book.getPath(), "B1001", true, "本", "著者", "出版社", null, false);
		login = loginScreen();
		logIn(login, server.userName(), server.password());
		waitFor("login", login::isFinishing);
		books = library.findAllByLastRead(LibraryDatabaseHelper.Order.DESC);
		assertEquals(1, books.getSize());
		books.close();
		assertTrue(book.exists());
	}

	@Test
	public void anotherUsersLoginEmptiesTheLibraryWhereTheDownloadsFolderCannotBeListed() throws Exception {
		File book = touch(new File(app.getFilesDir(), "B1001.epub"));
		new SqlLiteLibraryService(app).storeBook(book.getPath(), "B1001", true, "本", "著者", "出版社", null, false);
		File downloads = new File(Configuration.getExternalStorageDownloadsFolder());
		// Swapping the folder for a plain file of the same name makes listing it fail; the library
		// book must still be deleted.
		assertTrue(downloads.delete() && downloads.createNewFile()); // a file takes the folder's name
		prefs.edit().putString("kalibUserId", "999").commit();
		LoginActivity login = loginScreen();
		logIn(login, server.userName(), server.password());
		waitFor("login", login::isFinishing);
		assertFalse(book.exists());
	}

	// ---------------------------------------------------------------- job 2: too many devices

	@Test
	public void tooManyDevicesDialogDeletesOneAndTheNextLoginPasses() throws Exception {
		// A third registered device puts the account over its limit, so login stops at the device
		// dialog instead of finishing.
		server.addDevice("3f1c2a9e-0000-4000-8000-000000000003", "SO-01F Android 4.4.2", "2015/04/05 12:03");
		LoginActivity login = loginScreen();
		logIn(login, server.userName(), server.password());
		waitFor("device dialog", () -> ShadowDialog.getLatestDialog() instanceof LoginDeviceOverDialog);
		LoginDeviceOverDialog dialog = (LoginDeviceOverDialog) ShadowDialog.getLatestDialog();
		assertEquals("Nexus 7 Android 4.4.2:最終アクセス 2015/03/28 21:14",
				((RadioButton) dialog.findViewById(R.id.device_del_radio1)).getText().toString());
		assertEquals("SO-01F Android 4.4.2:最終アクセス 2015/04/05 12:03",
				((RadioButton) dialog.findViewById(R.id.device_del_radio3)).getText().toString());
		// No app token is stored while the user must still pick a device to drop.
		assertEquals("", prefs.getString("kalibUserAuthToken", ""));

		// Nothing chosen: the server refuses an empty id.
		dialog.findViewById(R.id.device_del_button).performClick();
		waitForToast("デバイス削除に失敗しました。");
		assertFalse(dialog.isShowing());
		// Pressing delete with no radio chosen closes the dialog with a failure toast and removes
		// nothing: three devices remain.
		assertEquals(3, server.devices().size());

		logIn(login, server.userName(), server.password());
		// The dismissed dialog can still be the latest one, so the wait requires a new instance.
		waitFor("device dialog", () -> ShadowDialog.getLatestDialog() != dialog
				&& ShadowDialog.getLatestDialog() instanceof LoginDeviceOverDialog);
		LoginDeviceOverDialog again = (LoginDeviceOverDialog) ShadowDialog.getLatestDialog();
		((RadioButton) again.findViewById(R.id.device_del_radio2)).setChecked(true);
		again.findViewById(R.id.device_del_button).performClick();
		waitForToast("デバイスを削除しました。");
		// The second radio button maps to device id 2, sent with the user's OAuth token.
		assertRequest("/api/user/device", "DELETE", "uid", UID, "token", server.accessToken(), "id", "2");
		assertFalse(again.isShowing());
		assertEquals(2, server.devices().size());

		logIn(login, server.userName(), server.password());
		waitFor("login", login::isFinishing);
		assertEquals(TopPageActivity.class, follow(login).getClass());
		// Once a slot is free the login passes and registers this unit as the third entry, at
		// index 2.
		assertEquals(UID, server.devices().get(2).get("unit_id"));
	}

	@Test
	public void aDeviceDeleteThatCannotReachTheServerSaysSo() throws Exception {
		server.addDevice("3f1c2a9e-0000-4000-8000-000000000003", "SO-01F Android 4.4.2", "2015/04/05 12:03");
		LoginActivity login = loginScreen();
		logIn(login, server.userName(), server.password());
		waitFor("device dialog", () -> ShadowDialog.getLatestDialog() instanceof LoginDeviceOverDialog);
		LoginDeviceOverDialog dialog = (LoginDeviceOverDialog) ShadowDialog.getLatestDialog();
		((RadioButton) dialog.findViewById(R.id.device_del_radio2)).setChecked(true);
		// The server goes away only after the dialog is shown, so login worked and just the delete
		// request fails.
		serverDown();
		dialog.findViewById(R.id.device_del_button).performClick();
		waitForToast("インターネットに接続できません。");
		assertFalse(dialog.isShowing());
	}

	// ---------------------------------------------------------------- job 3: registration, login buttons

	@Test
	public void registrationPagesOpenTheLoginWithTheNewAccount() throws Exception {
		RegistActivity regist = (RegistActivity) press(loginScreen(), R.id.button3);
		WebView web = regist.findViewById(R.id.regist_webview);
		ShadowWebView shadow = shadowOf(web);
		WebViewClient client = shadow.getWebViewClient();
		// Both links are intercepted: the login page is swallowed with the sign-up page left
		// loaded, while the rules link loads the input form instead.
		assertEquals(root() + "/drdb/users/new", shadow.getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(web, root() + "/drdb/login.html"));
		assertEquals(root() + "/drdb/users/new", shadow.getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(web, root() + "/drdb/users/rulesToRegist.html"));
		assertEquals(root() + "/regist/input.php", shadow.getLastLoadedUrl());

		// Finishing the input form injects a javascript: URL that rewrites a link on the page to
		// the rules page.
		client.onPageFinished(web, root() + "/regist/input.php");
		String script = shadow.getLastLoadedUrl();
		assertTrue(script.startsWith("javascript:"));
		assertTrue(script.contains("a.href='goToRules.html';a.innerHTML='「KaLib会員ご利用規約」'"));
		// One script in one javascript: URL: an unbalanced brace would stop all of it.
		assertEquals(script.chars().filter(c -> c == '{').count(), script.chars().filter(c -> c == '}').count());

		// The confirm page posts the account to the users page, which the WebView then shows.
		String users = root() + "/drdb/users";
		// A real POST to the test server plays the confirm page's submit; its response body is the
		// users page.
		HttpURLConnection post = (HttpURLConnection) new URL(users).openConnection();
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write(("username=" + server.userName() + "&password=" + server.password()).getBytes(StandardCharsets.UTF_8));
		}
		String page = new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		shadow.pushEntryToHistory(users);
		client.onPageFinished(web, users);
		shadow.pushEntryToHistory(users); // javascript: URLs do not leave the page
		// The activity gets the users page's HTML, and idle runs its queued work before the index
		// page finishes.
		regist.setHtmlCode(page);
		idle();
		client.onPageFinished(web, root() + "/drdb/index.html");
		// The index page reached after the users page ends registration and opens the login
		// screen, which signs in with the new account without any typing.
		assertTrue(regist.isFinishing());

		LoginActivity login = (LoginActivity) follow(regist);
		waitFor("login", login::isFinishing);
		assertEquals(TopPageActivity.class, follow(login).getClass());
		assertEquals(server.userName(), prefs.getString("kalibLogin", ""));
	}

	@Test
	public void theIndexPageWithoutTheUsersPageEndsTheRegistration() throws Exception {
		RegistActivity regist = (RegistActivity) press(loginScreen(), R.id.button3);
		// Reaching the index page without passing the users page only closes registration: no next
		// screen is started.
		pageLoaded(regist.findViewById(R.id.regist_webview), root() + "/drdb/index.html");
		assertTrue(regist.isFinishing());
		assertNull(shadowOf(regist).getNextStartedActivity());
	}

	@Test
	public void loginScreenResetCancelAndRegistrationBack() throws Exception {
		LoginActivity login = loginScreen();
		login.findViewById(R.id.button2).performClick();
		Intent reset = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, reset.getAction());
		// Password reset leaves the app: an ACTION_VIEW intent opens the server's reset page.
		assertEquals(root() + "/drdb/password/reset", reset.getDataString());

		RegistActivity regist = (RegistActivity) press(login, R.id.button3);
		regist.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(regist.isFinishing());
		// Back from registration finishes it and restarts MainActivity with no target extra.
		assertRoute(shadowOf(regist).getNextStartedActivity(), MainActivity.class, "toActivity", null);

		login.findViewById(R.id.button4).performClick();
		// The cancel button simply closes the login screen.
		assertTrue(login.isFinishing());
	}

	// ---------------------------------------------------------------- job 4: start-up routing

	@Test
	public void topPageButtonsReauthenticateThenOpenTheirScreens() throws Exception {
		signedIn();
		// A stale app token must be replaced by re-authenticating before the store opens.
		prefs.edit().putString("kalibUserAuthToken", "old").commit();
		TopPageActivity top = topPage();
		MainActivity main = (MainActivity) press(top, R.id.top_store);
		// MainActivity only routes: it finishes once it has opened the store.
		assertTrue(main.isFinishing());
		assertRequest("/api/login", "POST", "uid", UID, "token", server.accessToken());
		assertRequest("/api/token", "GET", "uid", UID, "token", server.accessToken());
		assertEquals(server.kalibToken(UID), prefs.getString("kalibUserAuthToken", ""));
		assertEquals(StoreActivity.class, follow(main).getClass());

		press(top, R.id.top_news);
		// News and the coffee break open directly, so the oldest intent started is the target
		// screen itself.
		assertRoute(started().get(0), InfoPageActivity.class, "oshirase", "oshirase");
		press(top, R.id.top_coffee_break);
		assertRoute(started().get(0), CoffeeBreakActivity.class, "toActivity", null);
	}

	@Test
	public void routingWithoutReauthentication() throws Exception {
		// No stored credentials.
		Activity login = follow(press(topPage(), R.id.top_store));
		// Without stored credentials the store press leads to login with a toast, and no request
		// reaches the server.
		assertEquals(LoginActivity.class, login.getClass());
		assertEquals("本アプリを利用するにはKaLibアカウントが必要です。", ShadowToast.getTextOfLatestToast());
		assertNull(server.lastRequest("/api/login"));

		// Offline: straight to the target.
		signedIn();
		// offline keeps the previous network info so it can be restored below for the later cases.
		NetworkInfo network = offline();
		press(topPage(), R.id.top_store);
		// Offline, the app opens the store directly with no URL extra and skips re-authentication.
		assertRoute(started().get(0), StoreActivity.class, "exUrl", null);
		assertNull(server.lastRequest("/api/login"));
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);

		// No OAuth2 token stored.
		prefs.edit().putString("OAuth2Token", "").commit();
		press(topPage(), R.id.top_store);
		// An empty stored OAuth token sends the user back to login with a re-authenticate message.
		assertRoute(started().get(0), LoginActivity.class, "message", "もう一度ログイン認証を行って下さい。");

		// Refused by /api/login.
		prefs.edit().putString("OAuth2Token", "revoked").commit();
		press(topPage(), R.id.top_store);
		// A token refused by /api/login gets a longer message that also mentions re-registration.
		assertRoute(started().get(0), LoginActivity.class, "message",
				"もう一度ログイン認証を行って下さい。（退会や会員期限が切れた場合は再登録が必要です。）");

		// Kicked off (HTTP 500): the store, whatever the target.
		signedIn();
		server.kickOff(true);
		press(topPage(), R.id.top_coffee_break);
		// Kicked off, the store opens even though the coffee break was pressed; kickOff(false)
		// restores normal answers for the steps below.
		assertRoute(started().get(0), StoreActivity.class, "exUrl", null);
		server.kickOff(false);

		// No server: the start screen stays with a toast; its library button works.
		serverDown();
		MainActivity main = (MainActivity) press(topPage(), R.id.top_store);
		// With no server MainActivity stays open, starts nothing and shows a toast, yet showLib
		// still opens the library.
		assertFalse(main.isFinishing());
		assertEquals("インターネットに接続できません。", ShadowToast.getTextOfLatestToast());
		assertTrue(started().isEmpty());
		main.showLib(null);
		assertRoute(started().get(0), LibraryActivity.class, "toActivity", null);
	}

	@Test
	public void aTargetNamingNoScreenEndsTheStartWithoutOpeningOne() throws Exception {
		signedIn();
		MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("toActivity", "HistoryActivity"));
		// A target name that matches no screen finishes MainActivity without starting anything.
		assertTrue(main.isFinishing());
		assertTrue(started().isEmpty());
	}

	@Test
	public void anOldFirstStartIdBecomesAUuid() throws Exception {
		prefs.edit().putString("createUUIDFirstTimeOpenApp", "0000").commit();
		topPage();
		String uuid = UUID.nameUUIDFromBytes(UID.getBytes(StandardCharsets.UTF_8)).toString();
		// The old id is replaced by a name-based UUID built from UID's UTF-8 bytes; the second
		// start leaves it unchanged, so the conversion happens once.
		assertEquals(uuid, prefs.getString("createUUIDFirstTimeOpenApp", ""));
		topPage();
		assertEquals(uuid, prefs.getString("createUUIDFirstTimeOpenApp", ""));
	}

	// ---------------------------------------------------------------- job 5: about dialog

	private static AboutDialogs openAbout(LibraryActivity library) {
		// The about entry of the library menu opens the dialog, which is then the latest one.
		choose(libraryMenu(library), R.id.about);
		return (AboutDialogs) ShadowDialog.getLatestDialog();
	}

	@Test
	public void aboutDialogFromTheLibraryMenu() throws Exception {
		AboutDialogs about = openAbout((LibraryActivity) press(topPage(), R.id.top_library));
		assertTrue(about.isShowing());
		assertEquals("KaLib 1.0", ((TextView) about.findViewById(R.id.VersionText)).getText().toString());
		Spanned link = (Spanned) ((TextView) about.findViewById(R.id.textView)).getText();
		assertEquals("学術専門の電子書籍サービス KaLib\n" + root() + "/", link.toString());
		// The shown link text ends with a slash while the span's URL is root() without one.
		assertEquals(root(), link.getSpans(0, link.length(), URLSpan.class)[0].getURL());

		about.findViewById(R.id.button1).performClick();
		AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Licence", shadowOf(licence).getTitle().toString());
		assertTrue(shadowOf(licence).getMessage().toString().contains("Apache License 2.0"));
		licence.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(licence.isShowing());
		// OK on the licence dialog closes it and the about dialog together.
		assertFalse(about.isShowing());
	}

	private static void tap(Dialog about, int times) {
		for (int i = 0; i < times; i++) {
			// Each click counts toward the six taps that toggle proof mode.
			about.findViewById(R.id.KaLibButton).performClick();
		}
	}

	private static void answer(String password) {
		// The latest dialog must be the password prompt; the cast fails otherwise.
		enter((ProofPassDialog) ShadowDialog.getLatestDialog(), password);
	}

	@Test
	public void sixTapsOnTheIconSwitchProofModeOnAndOff() throws Exception {
		LibraryActivity library = (LibraryActivity) press(topPage(), R.id.top_library);
		AboutDialogs about = openAbout(library);
		tap(about, 5);
		// Five taps open nothing: the about dialog is still the latest.
		assertSame(about, ShadowDialog.getLatestDialog());
		tap(about, 1);
		answer("wrong");
		assertEquals(app.getString(R.string.proof_wrong_password), ShadowToast.getTextOfLatestToast());
		assertFalse(PackageResourceLocalizer.isProof);
		// A wrong password shows a toast, leaves proof mode off and starts no screen.
		assertTrue(started().isEmpty());

		signedIn();
		tap(about, 6); // the count starts again after the sixth tap
		answer(app.getString(R.string.proof_password));
		// The right password turns proof mode on, saves it as the string true, clears the stored
		// login and password, and sends the user to login, where proofText is visible.
		assertTrue(PackageResourceLocalizer.isProof);
		assertEquals("true", prefs.getString("isProof", ""));
		assertEquals("", prefs.getString("kalibLogin", ""));
		assertEquals("", prefs.getString("kalibPassword", ""));
		Activity login = follow(library);
		assertEquals(View.VISIBLE, login.findViewById(R.id.proofText).getVisibility());

		// The next start keeps proof mode; six taps leave it.
		signedIn();
		library = (LibraryActivity) press(topPage(), R.id.top_library);
		assertTrue(PackageResourceLocalizer.isProof);
		tap(openAbout(library), 6);
		// Six taps in proof mode turn it off without a password, save false, clear the login again
		// and hide proofText.
		assertFalse(PackageResourceLocalizer.isProof);
		assertEquals("false", prefs.getString("isProof", ""));
		assertEquals("", prefs.getString("kalibLogin", ""));
		assertEquals("", prefs.getString("kalibPassword", ""));
		login = follow(library);
		assertEquals(View.GONE, login.findViewById(R.id.proofText).getVisibility());
	}

	// ---------------------------------------------------------------- job 6: push

	private static final String STORE_PUSH = "{\"genre\":\"store\",\"name\":\"\"}";

	@Test
	public void openedPushRoutesThroughMainActivity() throws Exception {
		signedIn();
		TopPageActivity top = topPage();
		BaseReceiveHandler.Callback callback = ((BaseReceiveHandler) GrowthPush.getInstance().getReceiveHandler()).getCallback();
		// Opening a store push starts the launcher MainActivity and then a MainActivity targeting
		// the store; an empty name falls back to the store index page.
		callback.onOpen(top, new Intent().putExtra("show", STORE_PUSH));
		List<Intent> routes = started();
		assertEquals(2, routes.size());
		assertRoute(routes.get(0), MainActivity.class, "toActivity", null); // the launcher
		assertRoute(routes.get(1), MainActivity.class, "toActivity", "StoreActivity");
		assertEquals(root() + "/store/index.php", routes.get(1).getStringExtra("storeUrl"));
		MainActivity main = start(MainActivity.class, routes.get(1));
		// Starting the routed MainActivity hands the push URL to the store screen as exUrl.
		assertRoute(started().get(0), StoreActivity.class, "exUrl", root() + "/store/index.php");

		String coffee = root() + "/coffee/index.php?no=2";
		callback.onOpen(top, new Intent().putExtra("show", "{\"genre\":\"coffee\",\"name\":\"" + coffee + "\"}"));
		// Index 1, because the launcher comes first again; the pushed URL is stored as the coffee
		// break page.
		assertRoute(started().get(1), MainActivity.class, "toActivity", "CoffeeBreakActivity");
		assertEquals(coffee, PackageResourceLocalizer.getCoffeeBreakUrl(app));
		// The coffee break URL is static, so it is cleared for later tests.
		PackageResourceLocalizer.setCoffeeBreakUrl("");

		callback.onOpen(top, new Intent().putExtra("show", "{\"genre\":\"news\",\"name\":\"\"}"));
		// A news push starts only the launcher, no target screen.
		assertEquals(1, started().size());
	}

	/**
	 * The library's receive must accept the message and start its alert activity, whose fragment
	 * under the tag must be MyAlertFragment with the app name as title.
	 */
	private AlertDialog receive(String message, String show) throws Exception {
		assertTrue(GrowthPush.getInstance().receive(app, message, show));
		List<Intent> alerts = started();
		assertEquals(AlertActivity.class.getName(), alerts.get(0).getComponent().getClassName());
		AlertActivity alert = start(AlertActivity.class, alerts.get(0));
		DialogFragment fragment = (DialogFragment) alert.getSupportFragmentManager().findFragmentByTag("growthpush_alert");
		assertTrue(fragment instanceof MyAlertFragment);
		AlertDialog dialog = (AlertDialog) fragment.getDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		assertEquals("KaLib", shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	@Test
	public void receivedPushShowsMyAlertFragmentWhoseOkRoutes() throws Exception {
		signedIn();
		topPage();
		String coffee = root() + "/coffee/index.php?no=3";
		AlertDialog dialog = receive("コーヒーブレイクを更新しました", "{\"genre\":\"coffee\",\"name\":\"" + coffee + "\"}");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The fragment's own start comes first; the SDK host's OK then tells KaLibApp's callback too.
		assertRoute(started().get(0), MainActivity.class, "toActivity", "CoffeeBreakActivity");
		assertEquals(coffee, PackageResourceLocalizer.getCoffeeBreakUrl(app));
		PackageResourceLocalizer.setCoffeeBreakUrl("");

		// A store page pushed while the store is open goes to that store screen.
		String page = root() + "/store/index_a.php";
		PackageResourceLocalizer.setStoreFlag(true);
		dialog = receive("新刊のお知らせ", "{\"genre\":\"store\",\"name\":\"" + page + "\"}");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// With the store already open, OK starts no screen and only sets the store URL; both flags
		// are reset afterwards.
		assertTrue(started().isEmpty());
		assertEquals(page, PackageResourceLocalizer.getStoreUrl(app));
		PackageResourceLocalizer.setStoreFlag(false);
		PackageResourceLocalizer.setPushStoreUrl("");

		// Without "show" there is nothing to open: Cancel only.
		dialog = receive("お知らせ", null);
		// With no show payload the OK button is hidden, and Cancel starts nothing.
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(started().isEmpty());
	}

	// ---------------------------------------------------------------- job 7: top page login button

	@Test
	public void topPageLoginButtonShowsTheStoredUser() throws Exception {
		signedIn();
		LoginActivity login = loginScreen();
		// The login screen is filled with the stored user name but never a password, and shows no
		// toast or proof label.
		assertEquals(server.userName(), text(login, R.id.login_user));
		assertEquals("", text(login, R.id.login_password));
		assertEquals("ユーザーID", text(login, R.id.textView1));
		assertEquals(View.GONE, login.findViewById(R.id.proofText).getVisibility());
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
