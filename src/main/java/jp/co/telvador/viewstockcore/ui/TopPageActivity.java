package jp.co.telvador.viewstockcore.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.co.telvador.viewstockcore.MainActivity;
import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.ui.library.LibraryActivity;

/**
 * トップページ。MainActivity、LoginActivity、ライブラリの戻るキーから開かれる。
 * 各ボタンは他から起動されない画面を開く。
 */
public class TopPageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top);
	}

	public void showLibrary(View view) {
		startActivity(new Intent(this, LibraryActivity.class));
	}

	public void showStore(View view) {
		routeThroughMain("StoreActivity");
	}

	public void showNews(View view) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("toActivity", "InfoPageActivity");
		intent.putExtra("oshirase", "oshirase");
		startActivity(intent);
	}

	public void showCoffeeBreak(View view) {
		routeThroughMain("CoffeeBreakActivity");
	}

	public void showMedicalInformation(View view) {
		startActivity(new Intent(this, IryoJohoActivity.class));
	}

	public void showPurchaseHistory(View view) {
		startActivity(new Intent(this, HistoryActivity.class));
	}

	public void showReadingHistory(View view) {
		startActivity(new Intent(this, ContentsPageActivity.class));
	}

	public void showHelp(View view) {
		startActivity(new Intent(this, SBBHelpActivity.class));
	}

	public void showContent(View view) {
		startActivity(new Intent(this, AdAnterioActivity.class));
	}

	public void showLogin(View view) {
		startActivity(new Intent(this, LoginActivity.class));
	}

	// MainActivity routes by the "toActivity" extra, as LibraryActivity.launchStore does.
	private void routeThroughMain(String toActivity) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("toActivity", toActivity);
		startActivity(intent);
	}
}
