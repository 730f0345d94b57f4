package jp.co.telvador.viewstockcore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import jp.co.telvador.viewstockcore.core.epub.Configuration;
import jp.co.telvador.viewstockcore.ui.TopPageActivity;
import jp.co.telvador.viewstockcore.ui.library.LibraryActivity;
import jp.co.telvador.viewstockcore.utils.FileEncryptor;

import server.KaLibServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests run the app as the manifest creates it, against the server stand-in started in-process; the default
 * preference kalib_server points the app at it. External storage is mounted with room to spare.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** The device id (ANDROID_ID) of the test device. */
	protected static final String UID = "a1b2c3d4e5f60718";

	/** TIMESTAMP of the last hand-over: the library takes one only when it differs from the last one taken. */
	private static long timestamp = System.currentTimeMillis();

	protected KaLibServer server;
	protected Application app;
	protected SharedPreferences prefs;

	/** The intents that built the activities of {@link #next}, for {@link #returnTo}. */
	private final Map<Activity, Intent> asked = new HashMap<>();

	@Before
	public void startServer() {
		server = KaLibServer.start(0);
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("kalib_server", "127.0.0.1:" + server.port()).commit();
		// MainActivity's first start reads the device id from the System table, a later one from Secure.
		Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UID);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UID);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Stores the credentials and tokens that a finished login leaves, as LoginActivity saves them, and registers
	 * this device to the account as that login did.
	 */
	protected void signedIn() {
		prefs.edit().putString("createUUIDFirstTimeOpenApp", UID)
				.putString("kalibLogin", server.userName())
				.putString("OAuth2Token", server.accessToken()).putString("kalibUserAuthToken", server.kalibToken(UID))
				.putString("kalibUserId", server.userId()).commit();
		if (server.devices().stream().noneMatch(d -> UID.equals(d.get("unit_id")))) {
			server.addDevice(UID, "Robolectric", "2015/04/01 10:00:00");
		}
	}

	/** The stand-in's address, as the app's URLs start. */
	protected String root() {
		return "http://127.0.0.1:" + server.port();
	}

	/** A port where nothing listens. */
	protected static int closedPort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Takes the network away; returns the one there was. */
	protected NetworkInfo offline() {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		return network;
	}

	// ------------------------------------------------------------------ activities

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Builds the activity that {@code from} started last, as the system would. */
	protected static Activity follow(Activity from) throws ClassNotFoundException {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started by " + from.getClass().getSimpleName(), next != null);
		return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
	}

	/** Like {@link #follow}, keeping the intent so that {@link #returnTo} can hand the result back. */
	protected Activity next(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		Activity child = follow(from);
		asked.put(child, intent);
		return child;
	}

	/** Hands the finished child's result to the activity that started it. */
	protected void returnTo(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(asked.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	/** MainActivity started with the launcher intent, as the home screen starts the app. */
	protected static MainActivity launch() {
		return start(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** The top page, reached from the launcher intent. */
	protected static TopPageActivity topPage() throws ClassNotFoundException {
		return (TopPageActivity) follow(launch());
	}

	/** Presses a button and follows to the activity it starts. */
	protected static Activity press(Activity activity, int button) throws ClassNotFoundException {
		activity.findViewById(button).performClick();
		return follow(activity);
	}

	/** Back: the activity finishes and goes away. */
	protected static void close(ActivityController<?> life) {
		life.get().finish();
		life.pause().stop().destroy();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds: AsyncTasks finish on a background thread. */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	protected static void waitForToast(String text) throws InterruptedException {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	// ------------------------------------------------------------------ views, menus, dialogs

	/** The first view under v (v itself included) that is a TextView showing the text. */
	protected static View find(View v, String text) {
		return first(v, view -> view instanceof TextView && text.equals(((TextView) view).getText().toString()));
	}

	/** The first view under v (v itself included) of the type. */
	protected static <T extends View> T find(View v, Class<T> type) {
		return type.cast(first(v, type::isInstance));
	}

	private static View first(View v, Predicate<View> match) {
		if (match.test(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = first(((ViewGroup) v).getChildAt(i), match);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The row at the position, as the list's adapter draws it. */
	protected static View row(AdapterView<?> list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	protected static String label(ListView list, int position, int id) {
		return text(row(list, position), id);
	}

	/** The list of a tab (bookmark, highlight, memo) of a reader's list screen. */
	protected static ListView tab(FragmentActivity lists, String tag) {
		idle();
		return ((ListFragment) lists.getSupportFragmentManager().findFragmentByTag(tag)).getListView();
	}

	/** The library's menu button: the popup it shows. */
	protected static PopupMenu libraryMenu(Activity library) {
		library.findViewById(R.id.newSet).performClick();
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	/** Chooses an item of a popup menu. */
	protected static void choose(PopupMenu popup, int item) {
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		idle();
	}

	/** Types the text into the dialog's field and presses its positive button. */
	protected static void enter(AlertDialog dialog, String text) {
		find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	protected static void touch(View view, long down, long time, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A tap (down and up) at x, y of the view. */
	protected static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		touch(view, now, now, MotionEvent.ACTION_DOWN, x, y);
		touch(view, now, now + 50, MotionEvent.ACTION_UP, x, y);
		idle();
	}

	protected static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** A PNG of the activity's window, as target/screens/{name}.png. */
	protected static File screenshot(Activity activity, String name) throws IOException {
		File file = new File("target/screens", name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			draw(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	// ------------------------------------------------------------------ the store's hand-over to the library

	/** A file of the downloads folder, where the store's downloads go. */
	protected static File download(String name) {
		return new File(Configuration.getExternalStorageDownloadsFolder(), name);
	}

	/** A book file of the stand-in's store. */
	protected byte[] served(String name) throws IOException {
		return Files.readAllBytes(server.dataDir().resolve("books").resolve(name));
	}

	/** The data in the downloads folder as the store's download leaves it: the pieces that FileEncryptor.split makes. */
	protected static File split(String name, byte[] data) throws IOException {
		File file = download(name);
		Files.write(file.toPath(), data);
		new FileEncryptor(file).split();
		assertTrue(file.delete());
		return file;
	}

	/** StoreActivity's hand-over of a download to the library (its download's onPostExecute). */
	protected Intent handOver(File file, boolean pdf, boolean zip, String id, String title, String author,
			String publisher, String publishDate) {
		return new Intent(app, LibraryActivity.class).putExtra("fileAbsolutePath", file.getAbsolutePath())
				.putExtra("isNeedStoreBook", true).putExtra("isPdf", pdf).putExtra("isZip", zip)
				.putExtra("bookId", id).putExtra("bookTitle", title).putExtra("bookAuthor", author)
				.putExtra("bookPublisher", publisher).putExtra("bookPublishDate", publishDate)
				.putExtra("TIMESTAMP", ++timestamp).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/** A book of the stand-in's store, downloaded as the store does, handed over with the metadata of its index line. */
	protected Intent fromStore(String id) throws IOException {
		return fromStore(id, null);
	}

	/** The same with these bytes in place of the served file (null: the served file). */
	protected Intent fromStore(String id, byte[] data) throws IOException {
		for (String line : Files.readAllLines(server.dataDir().resolve("books/index.tsv"))) {
			String[] f = line.split("\t");
			if (f[0].equals(id)) {
				File file = split(f[2], data != null ? data : served(f[2]));
				return handOver(file, f[1].equals("pdf"), f[1].equals("zip"), id, f[7], f[6], f[5], f[3]);
			}
		}
		throw new IllegalArgumentException(id);
	}

	/** Starts the library with a hand-over and waits until the import is done as {@code done} tells. */
	protected static LibraryActivity importing(Intent handOver, Predicate<LibraryActivity> done) throws InterruptedException {
		LibraryActivity library = start(LibraryActivity.class, handOver);
		String name = new File(handOver.getStringExtra("fileAbsolutePath")).getName();
		waitFor("the import of " + name, () -> done.test(library));
		return library;
	}

	/** Starts the library with a dictionary's hand-over: its import ends by removing the pieces. */
	protected static LibraryActivity importingDictionary(Intent handOver) throws InterruptedException {
		File piece = new File(handOver.getStringExtra("fileAbsolutePath") + "1");
		return importing(handOver, library -> !piece.exists());
	}

	// ------------------------------------------------------------------ readers

	/** Taps the book on the library's shelf; builds the reader that it asks for, of that type. */
	protected static <T extends Activity> ActivityController<T> openFromShelf(LibraryActivity library, String title,
			Class<T> reader) {
		((View) find(library.getWindow().getDecorView(), title).getParent()).performClick();
		Intent asked = shadowOf(library).getNextStartedActivity();
		assertEquals(reader.getName(), asked.getComponent().getClassName());
		return Robolectric.buildActivity(reader, asked).setup();
	}

	/** The page's load of the url ends, as the web view would report it. */
	protected static void pageLoaded(WebView web, String url) {
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		idle();
	}

	/** The page's script calls a method of a JavaScript interface of the web view. */
	protected static void bridge(WebView web, String name, String method, String... args) throws Exception {
		Object bridge = shadowOf(web).getJavascriptInterface(name);
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, String.class);
		Method m = bridge.getClass().getMethod(method, types);
		m.setAccessible(true);
		m.invoke(bridge, (Object[]) args);
		idle();
	}

	/** Taps the item of the EPUB reader's selection menu that shows the text; true when the item took the tap. */
	protected boolean chooseFromMenu(String text) {
		View item = find(shadowOf(app).getLatestPopupWindow().getContentView(), text);
		assertNotNull(text + " is not in the menu", item);
		boolean taken = ((View) item.getParent()).performClick();
		idle();
		return taken;
	}
}
