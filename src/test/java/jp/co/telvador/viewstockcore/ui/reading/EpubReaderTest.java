package jp.co.telvador.viewstockcore.ui.reading;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jp.co.telvador.viewstockcore.AppTestBase;
import jp.co.telvador.viewstockcore.MainActivity;
import jp.co.telvador.viewstockcore.core.epub.BookWebView;
import jp.co.telvador.viewstockcore.core.epub.Configuration;
import jp.co.telvador.viewstockcore.ui.TopPageActivity;
import jp.co.telvador.viewstockcore.ui.library.LibraryActivity;
import jp.co.telvador.viewstockcore.utils.FileEncryptor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class EpubReaderTest extends AppTestBase {

	private static void dump(View v, String indent) {
		String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
		System.out.println(indent + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + t);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
		}
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	@Test
	public void explore() throws Exception {
		signedIn();
		Activity top = follow(start(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
		((TopPageActivity) top).showLibrary(null);
		Activity library = follow(top);
		File piece = new File(Configuration.getExternalStorageDownloadsFolder(), "KL0001.epub");
		Files.copy(server.dataDir().resolve("books/KL0001.epub"), piece.toPath(), StandardCopyOption.REPLACE_EXISTING);
		new FileEncryptor(piece).split();
		piece.delete();
		Intent handOver = new Intent(app, LibraryActivity.class).putExtra("fileAbsolutePath", piece.getAbsolutePath())
				.putExtra("isNeedStoreBook", true).putExtra("isPdf", false).putExtra("isZip", false)
				.putExtra("bookId", "KL0001").putExtra("bookTitle", "はじめての循環器").putExtra("bookAuthor", "山田 太郎")
				.putExtra("bookPublisher", "サンプル出版").putExtra("bookPublishDate", "2014-10-01")
				.putExtra("TIMESTAMP", System.currentTimeMillis()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		LibraryActivity lib2 = start(LibraryActivity.class, handOver);
		for (int i = 0; i < 50; i++) { idle(); Thread.sleep(50); }
		View title = find(lib2.getWindow().getDecorView(), "はじめての循環器");
		((View) title.getParent()).performClick();
		EpubReadingActivity reader = (EpubReadingActivity) follow(lib2);
		BookWebView web = (BookWebView) reader.findViewById(jp.co.telvador.viewstockcore.R.id.bookWebView);
		waitFor("page", () -> shadowOf(web).getLastLoadedUrl() != null);
		System.out.println("URL " + shadowOf(web).getLastLoadedUrl());
		String url = shadowOf(web).getLastLoadedUrl();
		System.out.println(new String(Files.readAllBytes(new File(url.substring(7)).toPath()), "UTF-8"));
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		idle();
		System.out.println("URL2 " + shadowOf(web).getLastLoadedUrl());
		Object sel = shadowOf(web).getJavascriptInterface("TextSelection");
		sel.getClass().getMethod("selectionChanged", String.class, String.class, String.class).invoke(sel, "心電図",
				"<span name=\"3_VsNodeNo\" newOffset=\"0\" selectedLength=\"3\">心電図</span>", "{\"left\":10,\"top\":100,\"right\":60,\"bottom\":120}");
		idle();
		android.widget.PopupWindow pw = shadowOf(app).getLatestPopupWindow();
		System.out.println("POPUP " + pw);
		if (pw != null) dump(pw.getContentView(), "P ");
		System.out.println("URL3 " + shadowOf(web).getLastLoadedUrl());
		dump(reader.getWindow().getDecorView(), "");
	}
}
