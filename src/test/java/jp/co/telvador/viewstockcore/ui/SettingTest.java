package jp.co.telvador.viewstockcore.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.growthpush.GrowthPush;
import com.growthpush.view.AlertActivity;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.telvador.viewstockcore.AppTestBase;
import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.core.DictionarySetting;
import jp.co.telvador.viewstockcore.core.StorageSetting;
import jp.co.telvador.viewstockcore.core.SwitchSetting;
import jp.co.telvador.viewstockcore.core.epub.BookWebView;
import jp.co.telvador.viewstockcore.core.epub.Configuration;
import jp.co.telvador.viewstockcore.core.epub.DictListActivity;
import jp.co.telvador.viewstockcore.core.epub.DictListData;
import jp.co.telvador.viewstockcore.ui.library.BookCaseView;
import jp.co.telvador.viewstockcore.ui.library.LibraryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingTest extends AppTestBase {

	private static final String PUSH = "通知ON/OFF.db";

	/** The page file that the reader showed last. */
	private String shownPage;

	@Test
	public void pushSwitchTurnedOffAndOnIsWhatTheAppReadsAtTheNextStart() throws Exception {
		// The first start stored no switch list: pushes are handled and the switch shows on.
		assertNotNull(GrowthPush.getInstance().getReceiveHandler());
		SettingActivity setting = settings();
		assertEquals(View.VISIBLE, setting.findViewById(R.id.settingNoDictionary).getVisibility());
		CompoundButton push = onOff(setting, "通知ON/OFF");
		assertTrue(push.isChecked());
		push.performClick();

		assertFalse("off: no handler after the next start", nextStart());
		assertFalse(GrowthPush.getInstance().receive(app, "新刊", null));
		push = onOff(settings(), "通知ON/OFF");
		assertFalse(push.isChecked());
		push.performClick();

		assertTrue("on again: the handler is back", nextStart());
		assertTrue(GrowthPush.getInstance().receive(app, "新刊", null));
		assertEquals(AlertActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void twoDictionariesOneOffAnswersNotInTheReaderAndOneRemovedLosesItsFile() throws Exception {
		File dicts = new File(Configuration.getDictDownloadFolder());
		importingDictionary(fromStore("KL0004"));
		File kango = split("kango.dict", ("ホルター心電図,ほるたーしんでんず,24時間記録する心電図。,Holter monitor,\n"
				+ "心電図検査,しんでんずけんさ,心電図をとる検査。,ECG test,\n").getBytes(StandardCharsets.UTF_8));
		importingDictionary(handOver(kango, false, false, "kango", "看護用語集", "", "", "2014-10-01"));
		// A book's pieces stay; it shows on the shelf.
		importing(fromStore("KL0001"), library -> books(library) > 0);
		assertTrue(new File(dicts, "循環器用語辞典.db").exists());
		assertTrue(new File(dicts, "看護用語集.db").exists());

		SettingActivity setting = settings();
		CompoundButton first = onOff(setting, "循環器用語辞典");
		assertTrue(first.isChecked() && onOff(setting, "看護用語集").isChecked());
		first.performClick();

		// The reader: select 心電図 on the first page and choose the dictionary item of its menu.
		Activity reader = openFirstBook((LibraryActivity) press(topPage(), R.id.top_library));
		select((BookWebView) reader.findViewById(R.id.bookWebView), "心電図");
		assertTrue(chooseFromMenu("辞書"));
		DictListActivity list = (DictListActivity) follow(reader);
		assertEquals("心電図", list.getIntent().getStringExtra("entry"));
		ListView rows = (ListView) list.findViewById(R.id.listView1);
		List<String> found = new ArrayList<String>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			found.add(((DictListData) rows.getAdapter().getItem(i)).fullentry);
		}
		assertEquals(Arrays.asList("ホルター心電図", "心電図検査"), found);

		// Remove the one turned off (cancelled first): its file goes, the other stays.
		setting = settings();
		View remove = row(setting, "循環器用語辞典").findViewById(R.id.settingRemove);
		remove.performClick();
		assertEquals("循環器用語辞典を削除しますか？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(new File(dicts, "循環器用語辞典.db").exists());
		remove.performClick();
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		remove.performClick(); // a quick second tap asks again before the first answer
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(dicts, "循環器用語辞典.db").exists());
		assertNull(row(setting, "循環器用語辞典"));
		assertTrue(new File(dicts, "看護用語集.db").exists());
		assertNotNull(row(setting, "看護用語集"));
	}

	@Test
	public void namesWithDbInsideReadBackRight() {
		DictionarySetting dicts = new DictionarySetting(app);
		dicts.set("mydb.db", true);
		dicts.set("dbdb.db", false);
		dicts.set("a.dbx.db", true);
		dicts.set("dbdb.db", true);
		StringBuilder read = new StringBuilder();
		for (DictionarySetting.DictItem item : dicts.getList()) {
			read.append(item.DictName).append('=').append(item.isActive).append(' ');
		}
		assertEquals("mydb.db=true dbdb.db=true a.dbx.db=true ", read.toString());
		dicts.remove("mydb.db");
		assertEquals("dbdb.db", dicts.getList()[0].DictName);

		SwitchSetting switches = new SwitchSetting(app);
		switches.set("mydb.db", true);
		switches.set(PUSH, false);
		assertEquals(2, switches.getList().length);
		assertTrue(switches.isActive("mydb.db"));
		assertFalse(switches.isActive(PUSH));

		StorageSetting storages = new StorageSetting(app);
		storages.set("sdb.db", false);
		storages.set("card.db", true);
		assertEquals("sdb.db", storages.getList()[0].StorageName);
		assertTrue(storages.isActive("card.db"));
	}

	// ---------------------------------------------------------------- helpers

	private static int books(LibraryActivity library) {
		BookCaseView shelf = (BookCaseView) library.findViewById(R.id.bookCaseView);
		return shelf == null || shelf.getAdapter() == null ? 0 : shelf.getAdapter().getCount();
	}

	/** Opens the first book on the library's shelf, as a tap on its cell does. */
	private Activity openFirstBook(LibraryActivity library) throws Exception {
		waitFor("a book on the shelf", () -> books(library) > 0);
		row((BookCaseView) library.findViewById(R.id.bookCaseView), 0).performClick();
		Activity reader = follow(library);
		// The page is handed to the web view; its load then finishes (WebView loads nothing here).
		WebView page = (WebView) reader.findViewById(R.id.bookWebView);
		waitFor("the book opened", () -> shadowOf(page).getLastLoadedUrl() != null);
		pageLoaded(page, shownPage = shadowOf(page).getLastLoadedUrl());
		return reader;
	}

	/**
	 * What the page's selection script reports for a word of the page: the text and its span of the
	 * page (with the offset and length of the selection), and its bounds.
	 */
	private void select(BookWebView page, String word) throws Exception {
		File shown = new File(URI.create(shownPage));
		for (Element span : Jsoup.parse(shown, "UTF-8").select("span[name$=_VsNodeNo]")) {
			int offset = span.ownText().indexOf(word);
			if (offset >= 0) {
				String html = "<span name=\"" + span.attr("name") + "\" newOffset=\"" + offset + "\" selectedLength=\""
						+ word.length() + "\">" + word + "</span>";
				bridge(page, "TextSelection", "selectionChanged", word, html, "{\"left\":10,\"top\":40,\"right\":60,\"bottom\":60}");
				return;
			}
		}
		throw new AssertionError(word + " is not on the page");
	}

	/** The app's next start: KaLibApp.onCreate reads the switch again; true when it set a receive handler. */
	private boolean nextStart() {
		GrowthPush.getInstance().setReceiveHandler(null);
		app.onCreate();
		return GrowthPush.getInstance().getReceiveHandler() != null;
	}

	/** From the app's start: top page, library, the library's menu (its menu button), item "setting". */
	private SettingActivity settings() throws Exception {
		Activity library = press(topPage(), R.id.top_library);
		choose(libraryMenu(library), R.id.setting);
		return (SettingActivity) follow(library);
	}

	/** The row showing the name, as the list draws it. */
	private static View row(SettingActivity setting, String name) {
		ListView list = (ListView) setting.findViewById(R.id.settingList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			if (name.equals(text(row, R.id.settingName))) {
				return row;
			}
		}
		return null;
	}

	private static CompoundButton onOff(SettingActivity setting, String name) {
		return (CompoundButton) row(setting, name).findViewById(R.id.settingSwitch);
	}
}
