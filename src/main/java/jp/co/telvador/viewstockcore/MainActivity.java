/*
 * Acts as the launch screen: it records a device identifier in shared preferences, sets the proof
 * flag, then routes the user onward. Without a "toActivity" extra it opens the top page; with one
 * (a notification launch) it checks the stored credentials, re-authenticates against the server's
 * /api/login when a network is up, and then forwards through switchActivity or falls back to the
 * login or store screen. Each routing branch in onCreate that starts another screen also finishes
 * this activity. Server calls run synchronously on the main thread, so the StrictMode policy must
 * be relaxed before them.
 */
package jp.co.telvador.viewstockcore;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.co.telvador.viewstockcore.core.epub.Configuration;
import jp.co.telvador.viewstockcore.db.LibraryService;
import jp.co.telvador.viewstockcore.ui.CoffeeBreakActivity;
import jp.co.telvador.viewstockcore.ui.InfoPageActivity;
import jp.co.telvador.viewstockcore.ui.LoginActivity;
import jp.co.telvador.viewstockcore.ui.StoreActivity;
import jp.co.telvador.viewstockcore.ui.TopPageActivity;
import jp.co.telvador.viewstockcore.ui.library.LibraryActivity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.emdev.utils.LengthUtils;

import roboguice.activity.RoboActivity;

public class MainActivity extends RoboActivity {

	@Inject
	private LibraryService libraryService;
	@Inject
	private SharedPreferences mPreferences;


	/*
	 * MainActivity起動時の処理を行う。
	 * ・初回起動時の設定
	 * ・クライアント認証処理
	 * ・UUID作成処理
	 * ・通知からの起動時の画面遷移処理
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		
		//メインスレッドでサーバーの通信をやると違反になる対応
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		// Needed before the synchronous POST and token fetch below; without it Android's
		// main-thread network detection throws NetworkOnMainThreadException on those calls.
		StrictMode.setThreadPolicy(policy);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Replaces the injected instance with the application's default preferences, so every key
		// read or written below goes to that store.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// 初回起動時の設定
		// 固有IDを共有設定に保存する。
		String uuidFromPref = mPreferences.getString("createUUIDFirstTimeOpenApp","");
		// A missing or empty value means first launch; the raw ANDROID_ID is stored as the
		// identifier.
		if (LengthUtils.isEmpty(uuidFromPref)) {
			TelephonyManager tMgr =(TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			//Android ID
			String androidId = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

			
			// Android IDを共有設定に保存
			SharedPreferences.Editor edit = mPreferences.edit();
			edit.putString("createUUIDFirstTimeOpenApp", androidId);
			edit.commit();
		} else if (uuidFromPref.equals("0000")) {

			//以前の版で作成されたIDの場合は、新IDを作り直す。
			String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			// "0000" is kept if the name-based UUID cannot be built, so the stored value stays
			// "0000" and the rebuild is attempted again on the next launch.
			String uuid = "0000";
			try {
				UUID nameUuid;
				// nameUUIDFromBytes yields a deterministic version 3 UUID, so the same Android ID
				// always maps to the same identifier.
				nameUuid = UUID.nameUUIDFromBytes(androidId.getBytes("UTF-8"));
				uuid = nameUuid.toString();
			} catch (Exception e) {
				
			}
			// 生成したUUIDを共有設定に保存
			SharedPreferences.Editor edit = mPreferences.edit();
			edit.putString("createUUIDFirstTimeOpenApp", uuid);
			edit.commit();
		}
		//プルーフの場合にこの値を設定
		if(this.mPreferences.getString("isProof", "").equals("true")){
			// Static flag reset on every launch; any stored value other than the exact string
			// "true", including a missing key, clears it.
			PackageResourceLocalizer.isProof  = true;
		}else{
			PackageResourceLocalizer.isProof  = false;
		}
		
		
		// 通知から起動の対応
		// ※通知のメッセージ受信設定をした場合にここに通知データが入る。
		Bundle extras = getIntent().getExtras();
		String toActivity = null;

		if (extras != null) {
			// getString returns null when the key is absent, which is treated as an ordinary
			// launch.
			toActivity = extras.getString("toActivity");
		}
		
		// Ordinary launch: no authentication is attempted.
		if (toActivity == null) {
			// 通常起動
			this.startActivity(new Intent(this,TopPageActivity.class));
			finish();
			return;
		}

		//UUID取得
		String uid = mPreferences.getString("createUUIDFirstTimeOpenApp", "");

		//初回利用以外の場合　再認証のチェックを入れる。
		//認証情報取得
		String kalibLogin = mPreferences.getString("kalibLogin", "");
		String kalibPassword = mPreferences.getString("kalibPassword","");

		// No stored login and password means no account; the message embeds the app name from
		// PackageResourceLocalizer.
		if (LengthUtils.isAllEmpty(kalibLogin,kalibPassword)) {
			// 共有設定に認証情報がない場合
			Intent intentToLogin = new Intent(this, LoginActivity.class);
			intentToLogin.putExtra("message", "本アプリを利用するには"
					+ PackageResourceLocalizer.getAppNameString(getApplicationContext())
					+ "アカウントが必要です。");
			startActivity(intentToLogin);
			finish();
			return;
		}

		// 通信可能かを判断
		if (isNetworkAvailable() == false) {
			// 通信が出来ない場合は認証せずに画面を切り替える。
			switchActivity(extras, toActivity);
			return;
		}

		// 認証処理
		try {
			// トークン検索処理
			mPreferences.getString("kalibUserAuthToken","").length();
			String userAuthToken = mPreferences.getString("OAuth2Token","");
			// Without an OAuth2 token the server login cannot be attempted, so the user must log
			// in again.
			if(LengthUtils.isEmpty(userAuthToken))
			{
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("message", "もう一度ログイン認証を行って下さい。");
				startActivity(intent);
				finish();
				return;
			}
			
			// 認証処理を行う。
			String strUrl = Configuration.KALIB_ROOT_URL_HTTP(getApplicationContext()) + "/api/login";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("uid", uid));
			params.add(new BasicNameValuePair("token",userAuthToken));
					
			String retJson = LoginActivity.getJSONFromUrlbyPost(strUrl, params);
			if (LoginActivity.isAuthed(retJson) == true) {
				// 認証OK
				if (LoginActivity.isAuthed(retJson)) {
					// After a successful login a fresh token is fetched from the generated
					// check-user URL and stored under "kalibUserAuthToken".
					String token = LoginActivity.getKalibTokenFromUrl(LoginActivity.generateCheckUserUrl(uid,
							userAuthToken, null, getApplicationContext()));
					saveTokenToSharePreference(token);
				}
				
				// 画面表示切替処理
				switchActivity(extras, toActivity);
				return;

			} else {
				// 認証NG
				if (retJson.equals("KickOffFlg")) {
					Intent intent = new Intent(this, StoreActivity.class);
					intent.putExtra("type", extras.getString("type"));
					intent.putExtra("exUrl", extras.getString("storeUrl"));// 通知で渡されたURL
					startActivity(intent);
					finish();
					return;
				} else {
					// 認証無の場合はログイン画面を表示
					Intent intent = new Intent(this, LoginActivity.class);
					intent.putExtra("message", "もう一度ログイン認証を行って下さい。" + "（退会や会員期限が切れた場合は再登録が必要です。）");
					startActivity(intent);
					finish();
					return;

				}
			}
		}

		//認証チェック時の通信でエラーが発生した場合の処理
		//KALIB_ROOT_URL_HTTP(getApplicationContext()) + "/api/login"への接続ができなかった場合などが想定される。
		catch (IOException e) {
			// 通信できない時にエラー。
			Toast toast = Toast.makeText(this, "インターネットに接続できません。",Toast.LENGTH_LONG);
			// Halving the default offsets keeps the toast near the centre.
			toast.setGravity(Gravity.CENTER,toast.getXOffset() / 2, toast.getYOffset() / 2);
			toast.show();
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * インターネット接続状態を判断する。
	 * 
	 * @return true:接続可能 false:接続不可能
	 */
	private boolean isNetworkAvailable() {
		// A null active network, as with no connection at all, is reported as unavailable.
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	
	/**
	 * 画面遷移処理を行う。
	 * @param extras
	 * @param toActivity
	 */
	private void switchActivity(Bundle extras, String toActivity) {
		// Maps the notification's target name to a screen; unknown names start nothing but still
		// finish this activity, so the app closes.
		Intent intent = null;
		
		if (toActivity == null) {
			intent = new Intent(this, TopPageActivity.class);
			
			
		} else if (toActivity.equals("InfoPageActivity")) {
			
			
			intent = new Intent(this, InfoPageActivity.class);

			// 通知受信で送りデータがある場合は拾う。
			intent.putExtra("oshirase", extras.getString("oshirase"));
			intent.putExtra("category", extras.getString("category"));
			

		} else if (toActivity.equals("StoreActivity")) {
			// ストア画面へ通知で受け取ったURLを渡す。

			intent = new Intent(this, StoreActivity.class);
			// The notification's "storeUrl" is forwarded under the key "exUrl" that the store
			// screen reads.
			intent.putExtra("type", extras.getString("type"));
			intent.putExtra("exUrl", extras.getString("storeUrl"));

		} else if (toActivity.equals("CoffeeBreakActivity")) {
			// コーヒーブレイク通知で遷移する場合
			intent = new Intent(this, CoffeeBreakActivity.class);

		} else {
			// 上記以外の通知は遷移先を設定しない
			
		}
		if (intent != null) {
			startActivity(intent);
		}
		// Finishing in every case keeps this launch screen out of the back stack.
		finish();
	}
	
	/**
	 * Kalibトークンを共有設定に保存する。
	 * 
	 * @param token
	 */
	private void saveTokenToSharePreference(String token) {
		// commit writes synchronously, so the token is saved before the next screen starts.
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString("kalibUserAuthToken", token);
		editor.commit();
	}
	 

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	/*
	 * ライブラリの起動
	 */
	public void showLib(View view) {
		// Does not finish, so Back returns to this screen.
		startActivity(new Intent(this, LibraryActivity.class));
	}
	
	/**
	 * Replaces this screen with the login screen.
	 */
	public void authDialog(View view) {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}
	
}
