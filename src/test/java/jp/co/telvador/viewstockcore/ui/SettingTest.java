package jp.co.telvador.viewstockcore.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.growthpush.GrowthPush;
import com.growthpush.view.AlertActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.telvador.viewstockcore.AppTestBase;
import jp.co.telvador.viewstockcore.MainActivity;
import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.core.epub.BookWebView;
import jp.co.telvador.viewstockcore.core.epub.Configuration;
import jp.co.telvador.viewstockcore.core.epub.DictListActivity;
import jp.co.telvador.viewstockcore.core.epub.DictListData;
import jp.co.telvador.viewstockcore.ui.library.BookCaseView;
import jp.co.telvador.viewstockcore.ui.library.LibraryActivity;
import jp.co.telvador.viewstockcore.utils.FileEncryptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingTest extends AppTestBase {

	private static final String PUSH = "通知ON/OFF.db";

	@Test
	public void pushSwitchTurnedOffAndOnIsWhatTheAppReadsAtTheNextStart() throws Exception {
		// The first start stored no switch list: pushes are handled and the switch shows on.
		assertNotNull(GrowthPush.getInstance().getReceiveHandler());
		CompoundButton push = onOff(settings(), PUSH);
		assertTrue(push.isChecked());
		push.performClick();

		assertFalse("off: no handler after the next start", nextStart());
		assertFalse(GrowthPush.getInstance().receive(app, "新刊", null));
		push = onOff(settings(), PUSH);
		assertFalse(push.isChecked());
		push.performClick();

		assertTrue("on again: the handler is back", nextStart());
		assertTrue(GrowthPush.getInstance().receive(app, "新刊", null));
		assertEquals(AlertActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void twoDictionariesOneOffAnswersNotInTheReaderAndOneRemovedLosesItsFile() throws Exception {
		File dicts = new File(Configuration.getDictDownloadFolder());
		handOver("KL0004.dict", Files.readAllBytes(server.dataDir().resolve("books/KL0004.dict")), "循環器用語辞典");
		handOver("kango.dict", ("家庭血圧,かていけつあつ,家で測る血圧。,home blood pressure,HBP\n"
				+ "血圧計,けつあつけい,血圧を測る器具。,sphygmomanometer,\n").getBytes(StandardCharsets.UTF_8), "看護用語集");
		handOver("KL0001.epub", Files.readAllBytes(server.dataDir().resolve("books/KL0001.epub")), "はじめての循環器");
		assertTrue(new File(dicts, "循環器用語辞典.db").exists());
		assertTrue(new File(dicts, "看護用語集.db").exists());

		SettingActivity setting = settings();
		CompoundButton first = onOff(setting, "循環器用語辞典.db");
		assertTrue(first.isChecked() && onOff(setting, "看護用語集.db").isChecked());
		first.performClick();

		// The reader: select 血圧 and choose the dictionary item of its menu.
		Activity reader = openFirstBook(library());
		BookWebView page = (BookWebView) reader.findViewById(R.id.bookWebView);
		Object selection = shadowOf(page).getJavascriptInterface("TextSelection");
		selection.getClass().getMethod("selectionChanged", String.class, String.class, String.class)
				.invoke(selection, "血圧", "血圧", "{\"left\":10,\"top\":40,\"right\":60,\"bottom\":60}");
		idle();
		ViewGroup menu = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
		clickText(menu, "辞書");
		DictListActivity list = (DictListActivity) follow(reader);
		assertEquals("血圧", list.getIntent().getStringExtra("entry"));
		ListView rows = (ListView) list.findViewById(R.id.listView1);
		List<String> found = new ArrayList<String>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			found.add(((DictListData) rows.getAdapter().getItem(i)).fullentry);
		}
		assertEquals(Arrays.asList("家庭血圧", "血圧計"), found);

		// Remove the one turned off: its file goes, the other stays.
		setting = settings();
		row(setting, "循環器用語辞典.db").findViewById(R.id.settingRemove).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(dicts, "循環器用語辞典.db").exists());
		assertNull(row(setting, "循環器用語辞典.db"));
		assertTrue(new File(dicts, "看護用語集.db").exists());
		assertNotNull(row(settings(), "看護用語集.db"));
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * A store download handed to the library: the file left in pieces in the downloads folder and
	 * the intent StoreActivity sends; returns when the import is done.
	 */
	private void handOver(String name, byte[] content, String title) throws Exception {
		File file = new File(Configuration.getExternalStorageDownloadsFolder(), name);
		Files.write(file.toPath(), content);
		new FileEncryptor(file).split();
		file.delete();
		Intent intent = new Intent(app, LibraryActivity.class);
		intent.putExtra("fileAbsolutePath", file.getAbsolutePath());
		intent.putExtra("isNeedStoreBook", true);
		intent.putExtra("isPdf", false);
		intent.putExtra("isZip", false);
		intent.putExtra("bookId", name.substring(0, name.indexOf('.')));
		intent.putExtra("bookTitle", title);
		intent.putExtra("bookAuthor", "");
		intent.putExtra("bookPublisher", "");
		intent.putExtra("bookPublishDate", "2014-10-01");
		intent.putExtra("TIMESTAMP", System.nanoTime());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		LibraryActivity library = start(LibraryActivity.class, intent);
		// A dictionary's pieces go once it is imported; a book's stay and it shows on the shelf.
		waitFor(name + " imported", () -> name.endsWith(".dict") ? !new File(file.getPath() + "1").exists() : books(library) > 0);
	}

	private static int books(LibraryActivity library) {
		BookCaseView shelf = (BookCaseView) library.findViewById(R.id.bookCaseView);
		return shelf == null || shelf.getAdapter() == null ? 0 : shelf.getAdapter().getCount();
	}

	/** Opens the first book on the library's shelf, as a tap on its cell does. */
	private static Activity openFirstBook(LibraryActivity library) throws Exception {
		waitFor("a book on the shelf", () -> books(library) > 0);
		BookCaseView shelf = (BookCaseView) library.findViewById(R.id.bookCaseView);
		shelf.getAdapter().getView(0, null, shelf).performClick();
		Activity reader = follow(library);
		waitFor("the book opened", () -> reader.findViewById(R.id.readerProgress).getVisibility() != View.VISIBLE);
		return reader;
	}

	private static void clickText(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
				((View) child.getParent()).performClick();
				return;
			} else if (child instanceof ViewGroup) {
				clickText((ViewGroup) child, text);
			}
		}
	}


	/** The app's next start: KaLibApp.onCreate reads the switch again; true when it set a receive handler. */
	private boolean nextStart() {
		GrowthPush.getInstance().setReceiveHandler(null);
		app.onCreate();
		return GrowthPush.getInstance().getReceiveHandler() != null;
	}

	/** From the app's start: launcher, top page, library. */
	private LibraryActivity library() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity top = follow(start(MainActivity.class, launcher));
		top.findViewById(R.id.top_library).performClick();
		return (LibraryActivity) follow(top);
	}

	/** The library's menu (its menu button), item "setting". */
	private SettingActivity settings() throws Exception {
		LibraryActivity library = library();
		library.findViewById(R.id.newSet).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.setting));
		return (SettingActivity) follow(library);
	}

	/** The row showing the name, as the list draws it. */
	private static View row(SettingActivity setting, String name) {
		ListView list = (ListView) setting.findViewById(R.id.settingList);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(R.id.settingName)).getText().toString())) {
				return row;
			}
		}
		return null;
	}

	private static CompoundButton onOff(SettingActivity setting, String name) {
		return (CompoundButton) row(setting, name).findViewById(R.id.settingSwitch);
	}
}
