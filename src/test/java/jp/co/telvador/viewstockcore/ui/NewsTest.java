package jp.co.telvador.viewstockcore.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import jp.co.telvador.viewstockcore.AppTestBase;
import jp.co.telvador.viewstockcore.MainActivity;
import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.ui.library.LibraryActivity;
import server.KaLibServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** News, a notice's full text, the medical information menu and the WIC reports, from the app's start. */
public class NewsTest extends AppTestBase {

	private static final String MEDICAL = "/rest/getMedicalInformation.php";
	/**
	 * The toast text that the tests expect whenever no server answers.
	 */
	private static final String NO_SERVER = "サーバに接続できません。";

	/**
	 * The WIC test sets JVM-wide proxy properties; clearing them after each test keeps them out of
	 * later tests in the same JVM.
	 */
	@After
	public void clearProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** The news screen as the top page's button reaches it: MainActivity re-authenticates (or not, offline) first. */
	private InfoPageActivity news() throws Exception {
		prefs.edit().putString("isProof", "true").commit();
		signedIn();
		return (InfoPageActivity) follow(press(topPage(), R.id.top_news));
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.info_listview);
	}

	/**
	 * Footer views count in the adapter but are not notices, so they are taken off: with one
	 * footer, a count of 4 gives 3 rows.
	 */
	private static int rows(Activity a) {
		return list(a).getAdapter().getCount() - list(a).getFooterViewsCount();
	}

	private static View row(Activity a, int i) {
		return row(list(a), i);
	}

	private static String text(Activity a, int i) {
		return text(row(a, i), R.id.info_text);
	}

	/**
	 * The HTML that the detail screen handed to loadDataWithBaseURL, as the shadow recorded it.
	 */
	private static String shown(Activity detail) {
		return shadowOf((WebView) detail.findViewById(R.id.webview_info)).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * The screen name of the newest tracker hit; at least one hit must exist, or get(-1) throws.
	 */
	private static String lastScreen() {
		List<Map<String, String>> hits = EasyTracker.getInstance(null).getHits();
		return hits.get(hits.size() - 1).get("&cd");
	}

	/**
	 * The date offset days from today, in the yyyy/MM/dd form that the app stores as lastdate;
	 * day(-1) is yesterday.
	 */
	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		return new SimpleDateFormat("yyyy/MM/dd").format(c.getTime());
	}

	// ---------------------------------------------------------------- news

	@Test
	public void newsListsTheNoticesWithATokenAndKeepsThem() throws Exception {
		InfoPageActivity news = news();
		waitFor("notices", () -> rows(news) == 3);
		assertEquals("KaLibからのお知らせ", ((TextView) news.findViewById(R.id.textView1)).getText().toString());
		String token = server.lastRequest("/rest/getInformationsV2.php").param("token");
		assertTrue(token.length() > 0);
		assertEquals("G", server.lastRequest("/rest/getInformationsV2.php").param("exec"));
		// Long notices are cut to 50 characters and an ellipsis.
		assertTrue(text(news, 0).startsWith("新刊のお知らせ 「呼吸器セット") && text(news, 0).endsWith("…"));
		// A cut notice is 50 characters plus the ellipsis, so 51 at most.
		assertTrue(text(news, 0).length() <= 51);
		assertTrue(text(news, 1).startsWith("メンテナンスのお知らせ"));
		// The notices are kept as info.json beside the files directory, which is what the offline
		// tests fall back on.
		assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir().getParentFile(), "info.json").toPath()),
				"UTF-8").contains("\"records\""));
	}

	@Test
	public void aNoticesButtonOpensItsFullText() throws Exception {
		InfoPageActivity news = news();
		waitFor("notices", () -> rows(news) == 3);
		row(news, 1).findViewById(R.id.info_zenbunButton).performClick();
		// The tracker hit is recorded by the click itself, before the detail activity is built.
		assertEquals("KaLibからのお知らせ", lastScreen());
		Activity detail = follow(news);
		assertEquals(InfoDetailActivity.class, detail.getClass());
		assertTrue(shown(detail).startsWith("<p><b>メンテナンスのお知らせ</b></p><p>4月12日"));
		assertTrue(shown(detail).endsWith("ご了承ください。</p>"));
	}

	@Test
	public void theNewsLibraryButtonOpensTheLibrary() throws Exception {
		InfoPageActivity news = news();
		assertTrue(news.findViewById(R.id.LibraryImageButton).isShown());
		assertEquals(LibraryActivity.class, press(news, R.id.LibraryImageButton).getClass());
	}

	@Test
	public void aPushedCategoryKeepsOnlyItsNotices() throws Exception {
		prefs.edit().putString("isProof", "true").commit();
		signedIn();
		// The push starts MainActivity with the screen to open and category 2, so the news list
		// keeps only that category's notices.
		Intent push = new Intent(app, MainActivity.class).putExtra("toActivity", "InfoPageActivity")
				.putExtra("oshirase", "oshirase").putExtra("category", "2");
		Activity news = follow(start(MainActivity.class, push));
		// Waiting for the request as well keeps a stale or partial list from ending the wait too
		// early.
		waitFor("notices", () -> server.lastRequest("/rest/getInformationsV2.php") != null && rows(news) > 0);
		idle();
		assertEquals(1, rows(news));
		assertTrue(text(news, 0).startsWith("メンテナンスのお知らせ"));
	}

	@Test
	public void offlineTheNewsShowsTheNoticesKeptLastTime() throws Exception {
		InfoPageActivity first = news();
		waitFor("notices", () -> rows(first) == 3);
		server.stop();
		offline();
		InfoPageActivity news = news();
		waitFor("cached notices", () -> rows(news) == 3);
		assertTrue(text(news, 2).startsWith("KaLib をご利用いただきありがとうございます"));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineWithNothingKeptTheNewsSaysTheServerCannotBeReached() throws Exception {
		// Nothing has been kept in this test, so the offline screen has no fallback.
		server.stop();
		offline();
		InfoPageActivity news = news();
		waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(NO_SERVER, ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows(news));
	}

	@Test
	public void outsideProofModeTheNewsSaysTheServerCannotBeReachedAndTheAppGoesOn() throws Exception {
		signedIn();
		InfoPageActivity news = (InfoPageActivity) follow(press(topPage(), R.id.top_news)); // https, which the stand-in does not speak
		waitForToast(NO_SERVER);
		assertEquals(0, rows(news));
		// The same flow with isProof set succeeds, so the earlier failure did not stop the app.
		InfoPageActivity again = news();
		waitFor("notices", () -> rows(again) == 3);
	}

	// ---------------------------------------------------------------- medical information and WIC

	@Test
	public void medicalInformationListsTheMenuAndOpensItsPages() throws Exception {
		Activity menu = press(topPage(), R.id.top_medical_information);
		assertEquals(IryoJohoActivity.class, menu.getClass());
		waitFor("menu", () -> rows(menu) == 3);
		assertEquals("医薬品安全性情報 2015年4月号", text(menu, 0));
		// The menu's fetch day and its JSON are both kept in preferences.
		assertEquals(day(0), prefs.getString("lastdate", null));
		assertTrue(prefs.getString("lastJSON", "").contains("学会・セミナー情報"));
		// Row 1's layout opens the page in AdActivity, while tapping row 2's text is routed to
		// WICActivity.
		row(menu, 1).findViewById(R.id.info_LinerLayout).performClick();
		Activity page = follow(menu);
		assertEquals(AdActivity.class, page.getClass());
		String url = root() + "/content/medical02.html";
		assertEquals(url, page.getIntent().getStringExtra("url"));
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
		row(menu, 2).findViewById(R.id.info_text).performClick();
		Intent wic = shadowOf(menu).getNextStartedActivity();
		assertEquals(WICActivity.class.getName(), wic.getComponent().getClassName());
		assertEquals("WIC", wic.getStringExtra("trackingName"));
	}

	@Test
	public void theMenuIsKeptForTheDayOnly() throws Exception {
		String kept = "{\"contents\":[{\"content\":\"wic\",\"title\":\"保存済み\",\"trackingName\":\"WIC\"}]}";
		// A menu kept today: the screen shows it without any request, as the null lastRequest
		// below proves.
		prefs.edit().putString("lastJSON", kept).putString("lastdate", day(0)).commit();
		Activity today = press(topPage(), R.id.top_medical_information);
		assertEquals(1, rows(today));
		assertEquals("保存済み", text(today, 0));
		assertNull(server.lastRequest(MEDICAL));

		// A kept day of yesterday makes the screen fetch again and rewrite both preferences.
		prefs.edit().putString("lastdate", day(-1)).commit();
		Activity later = press(topPage(), R.id.top_medical_information);
		waitFor("menu", () -> rows(later) == 3);
		assertEquals(day(0), prefs.getString("lastdate", null));
		assertTrue(prefs.getString("lastJSON", "").contains("医薬品安全性情報"));
	}

	@Test
	public void aBrokenMenuFallsBackToTheKeptOneAndNoServerGivesTheToast() throws Exception {
		String kept = "{\"contents\":[{\"content\":\"http://x/a.html\",\"title\":\"前回\",\"trackingName\":\"a\"}]}";
		prefs.edit().putString("lastJSON", kept).putString("lastdate", day(-3)).commit();
		Path data = app.getCacheDir().toPath().resolve("server-data");
		try (Stream<Path> files = Files.walk(server.dataDir())) {
			for (Path f : (Iterable<Path>) files::iterator) {
				if (!Files.isDirectory(f)) {
					Path to = data.resolve(server.dataDir().relativize(f));
					Files.createDirectories(to.getParent());
					Files.copy(f, to);
				}
			}
		}
		// A non-JSON answer for the menu, so the app must fall back to the kept menu.
		Files.write(data.resolve("medical.json"), "<html>maintenance</html>".getBytes("UTF-8"));
		server.stop();
		server = KaLibServer.start(0, data);
		prefs.edit().putString("kalib_server", "127.0.0.1:" + server.port()).commit();
		Activity broken = press(topPage(), R.id.top_medical_information);
		waitFor("menu", () -> server.lastRequest(MEDICAL) != null && rows(broken) == 1);
		assertEquals("前回", text(broken, 0));
		// The kept day stays at three days ago: a broken answer does not refresh the cache.
		assertEquals(day(-3), prefs.getString("lastdate", null));

		server.stop();
		Activity down = press(topPage(), R.id.top_medical_information);
		waitForToast(NO_SERVER);
		assertEquals(0, rows(down));
	}

	@Test
	public void wicReportsListAndOpenWithTheCopyright() throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		Activity menu = press(topPage(), R.id.top_medical_information);
		waitFor("menu", () -> rows(menu) == 3);
		row(menu, 2).findViewById(R.id.info_LinerLayout).performClick();
		Activity wic = follow(menu);
		assertEquals(WICActivity.class, wic.getClass());
		assertEquals("厚生政策情報（WIC）", ((TextView) wic.findViewById(R.id.textView1)).getText().toString());
		assertEquals(3, rows(wic));
		assertEquals("2015/03/27 医療計画の見直しに向けた検討会", text(wic, 1));
		assertEquals("WIC", lastScreen());
		assertTrue(server.lastRequest("/xmlrpc.php").body.contains("get_article_list"));
		row(wic, 1).findViewById(R.id.info_zenbunButton).performClick();
		Activity detail = follow(wic);
		assertEquals(InfoDetailActivity.class, detail.getClass());
		assertTrue(shown(detail).startsWith("<h2>医療計画の見直しに向けた検討会</h2>"));
		assertTrue(shown(detail).endsWith("</p><p>Copyright (c) Example Content Provider - All Rights Reserved."));
	}
}
