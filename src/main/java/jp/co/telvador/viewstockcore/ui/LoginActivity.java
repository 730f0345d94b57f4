/*
 * Signs a user in through two server requests and then opens the top page. The user name and
 * password come either from the login button or from "username" and "password" intent extras read
 * in onCreate, and ConnectTask sends them with the device uid. It first posts an OAuth2 password
 * grant and stores the returned access_token. It then posts that token and the uid to /api/login,
 * and on success fetches a token from a response header, stores it with the user id and login
 * name, and reports device info. onPostExecute then opens TopPageActivity or shows a toast or
 * LoginDeviceOverDialog, and all steps share state through the default SharedPreferences.
 */
package jp.co.telvador.viewstockcore.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.co.telvador.viewstockcore.PackageResourceLocalizer;
import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.core.epub.Configuration;
import jp.co.telvador.viewstockcore.db.LibraryBook;
import jp.co.telvador.viewstockcore.db.LibraryDatabaseHelper;
import jp.co.telvador.viewstockcore.db.LibraryService;
import jp.co.telvador.viewstockcore.ui.library.QueryResult;
import jp.co.telvador.viewstockcore.utils.FileEncryptor;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.emdev.utils.LengthUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.activity.RoboActivity;

public class LoginActivity extends RoboActivity {
	private EditText loginUserEditText;
	private EditText passwordEditText;

	/**
	 * Injected, but onCreate replaces it with the default shared preferences, so every later read
	 * and write uses that instance.
	 */
	@Inject
	private SharedPreferences mPreferences;

	@Inject
	private LibraryService libraryService;

	/**
	 * Created in onCreate, shown in onPreExecute and hidden in onPostExecute; ConnectTask relies
	 * on it being set, so a task must not start before onCreate has run.
	 */
	private ProgressDialog waitDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A permit-all thread policy turns off StrictMode detection on the UI thread, so disk or
		// network work done there is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		TextView tv = (TextView) findViewById(R.id.textView1);
		tv.setText(PackageResourceLocalizer
				.getLoginUserName(getApplicationContext()));
		tv = (TextView) findViewById(R.id.button3);
		tv.setText(PackageResourceLocalizer
				.getLoginButton3Name(getApplicationContext()));
		loginUserEditText = (EditText) findViewById(R.id.login_user);
		passwordEditText = (EditText) findViewById(R.id.login_password);
		waitDialog = new ProgressDialog(this);
		waitDialog.setOwnerActivity(this);
		waitDialog.setTitle(R.string.loading);
		Bundle bundle = this.getIntent().getExtras();
		// A non-empty "message" extra from the launching intent is shown as a long toast, centered
		// and with the default offsets halved.
		if (bundle != null && bundle.getString("message") != null
				&& (!bundle.getString("message").equals(""))) {
			Toast toastGet = Toast.makeText(this,
					bundle.getString("message"), Toast.LENGTH_LONG);
			toastGet.setGravity(Gravity.CENTER,
					toastGet.getXOffset() / 2, toastGet.getYOffset() / 2);
			toastGet.show();
		}

		mPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// Prefills the field with the login name that saveLoginInfoToSharePreference stores after
		// a successful sign-in.
		String kalibLogin = mPreferences.getString("kalibLogin", "");
		if (!kalibLogin.equals("")) {
			loginUserEditText.setText(kalibLogin);
		}
		TextView proofEnviornmentText = (TextView) findViewById(R.id.proofText);
		if (PackageResourceLocalizer.isProof) {
			proofEnviornmentText.setVisibility(View.VISIBLE);
		} else {
			proofEnviornmentText.setVisibility(View.GONE);
		}

		// Automatic login: only when both extras are non-null and non-empty does the task start
		// here; otherwise onCreate ends and waits for the login button.
		String username = this.getIntent().getStringExtra("username");
		String password = this.getIntent().getStringExtra("password");
		if (isEmpty(username, password)) {
			return;
		}
		Log.d("log", username);
		// The uid is "" when "createUUIDFirstTimeOpenApp" was never stored.
		String uid = mPreferences.getString("createUUIDFirstTimeOpenApp", "");
		ConnectTask task = new ConnectTask();
		task.execute(uid, username, password);
	}

	/**
	 * No trimming here, so a value of " " counts as non-empty, unlike the trimmed input in login.
	 */
	private boolean isEmpty(String username, String password) {
		return username == null || username.equals("") || password == null
				|| password.equals("");
	}

	public void regist(View view) {
		Intent intent = new Intent(this, RegistActivity.class);
		startActivity(intent);
	}

	/**
	 * No emptiness check, so blank fields still start a request; the argument order uid, username,
	 * password matches params[0], params[1] and params[2] in doInBackground.
	 */
	public void login(View view) {
		String uid = mPreferences.getString("createUUIDFirstTimeOpenApp", "");
		String username = loginUserEditText.getText().toString().trim();
		String password = passwordEditText.getText().toString().trim();
		ConnectTask task = new ConnectTask();
		task.execute(uid, username, password);
	}

	/**
	 * Opens the password-change URL in whatever activity handles ACTION_VIEW, typically a browser.
	 */
	public void password_reset(View view) {
		String url = PackageResourceLocalizer
				.getChangePassDrDbUrl(getApplicationContext());
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
	}

	private void showErrorMessage(String jsonstr) {
		// For an empty response a fixed wrong-id-or-password toast is shown; parsing "" then
		// throws, jsonobj stays null and the method returns.
		if (jsonstr == "") {
			Toast toastGet = Toast.makeText(this,
					" "
							+ PackageResourceLocalizer
									.getLoginUserName(getApplicationContext())
							+ "または"
							+ "パスワードが違います。", Toast.LENGTH_LONG);
			toastGet.setGravity(Gravity.CENTER,
					toastGet.getXOffset() / 2, toastGet.getYOffset() / 2);
			toastGet.show();
		}
		JSONObject jsonobj = null;
		try {
			// jsonobj is assigned before get("message") can throw, so a body without "message"
			// still reaches the unitList check below.
			jsonobj = new JSONObject(jsonstr);
			Toast toastGet = Toast.makeText(this,
					jsonobj.get("message").toString(), Toast.LENGTH_LONG);
			toastGet.setGravity(Gravity.CENTER,
					toastGet.getXOffset() / 2, toastGet.getYOffset() / 2);
			toastGet.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (jsonobj == null) {
			return;
		}

		JSONArray jsonarray = null;
		try {
			// The dialog is shown only when "unitList" is an array; otherwise the exception is
			// printed and nothing else happens.
			jsonarray = jsonobj.getJSONArray("unitList");
			String username = loginUserEditText.getText().toString().trim();
			String password = passwordEditText.getText().toString().trim();
			LoginDeviceOverDialog dia = new LoginDeviceOverDialog(
					LoginActivity.this, jsonarray, username, password);
			dia.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A non-JSON body, such as "" from a non-200 reply or "KickOffFlg" from a 500, or a missing
	 * access_token, throws JSONException; doInBackground reports that as a wrong id or password.
	 */
	private void saveDrDBTokenToSharePreference(String jsonResponse)
			throws JSONException {
		Editor editor = mPreferences.edit();
		JSONObject obj = new JSONObject(jsonResponse);
		String token = obj.get("access_token").toString();
		editor.putString("OAuth2Token", token);
		editor.commit();
	}

	private void saveLoginInfoToSharePreference(String username, String password) {
		Editor editor = mPreferences.edit();
		editor.putString("kalibLogin", username);
		// Only the name is kept for prefilling; any stored "kalibPassword" is removed.
		editor.remove("kalibPassword");
		editor.commit();
	}

	private void saveTokenToSharePreference(String token) {
		Editor editor = mPreferences.edit();
		editor.putString("kalibUserAuthToken", token);
		editor.commit();
	}

	/**
	 * Always resets "KickOffFlg" to "0". A body without "userId" becomes a RuntimeException, which
	 * ConnectTask's IOException and JSONException handlers do not catch.
	 */
	public void saveKalibUserIdToSharePreference(String jsonResponse) {
		try {
			JSONObject jsonObj = new JSONObject(jsonResponse);
			String oldId = mPreferences.getString("kalibUserId", "");
			String id = jsonObj.get("userId").toString();

			Editor editor = mPreferences.edit();
			editor.putString("kalibUserId", id);
			editor.putString("KickOffFlg", "0");
			editor.commit();

			// When the user id changes, every stored book is removed from the database and disk.
			// This includes the first login, where the old id is "".
			if(!oldId.equals(id)) {
				// Each book's file name is its full path and is used below to find its related
				// files.
				QueryResult<LibraryBook> books = libraryService.findAllByLastRead(LibraryDatabaseHelper.Order.DESC);
				for (int i = 0; i < books.getSize(); ++i) {
					LibraryBook book = books.getItemAt(i);
					libraryService.deleteBook(book.getFileName());

					File bookFile = new File(book.getFileName());
					if(bookFile.exists()) {
						File zipFile = new File(book.getFileName());
						zipFile.delete();
						Log.i("doDeleteBook", " delete  " + book.getFileName());
					}
					// Takes the base name after the last "/": "/x/y/abc.epub" gives "abc.epub",
					// which leads to "abc.epub.ser" in the app files directory and the
					// Books/abc.epub/ folder under the app data directory.
					String bookFileName = book.getFileName().substring(book.getFileName().lastIndexOf("/") + 1);

					File serialiedFile = this.getFileStreamPath(bookFileName + ".ser");
					if (serialiedFile != null && serialiedFile.exists()) {
						serialiedFile.delete();
					}
					String bookFolderStr = getFilesDir().getParentFile()+"/Books/" + bookFileName + "/";
					File extractFolder = new File(bookFolderStr);
					if(extractFolder.exists()){
						deleteFolder(extractFolder);
					}
					FileEncryptor encryptor = new FileEncryptor(bookFile);
					encryptor.deleteAllSplitedFiles();

					// list() returns null when the folder is missing or not a directory; the empty
					// array keeps both loops harmless.
					File downloadsFolder = new File(Configuration.getExternalStorageDownloadsFolder());
					String[] archiveList = downloadsFolder.list();
					if (archiveList == null) {
						archiveList = new String[0];
					}

					for (String filename : archiveList) {
						// Needs at least one character before and after ".zip": "a.zip.part1"
						// matches but "a.zip" does not. This pass does not depend on the book and
						// repeats for each one over the same listing.
						if(filename.matches(".+\\.zip.+")) {
							try {
								File file = new File(Configuration.getExternalStorageDownloadsFolder() + "/" + filename);
								file.delete();
							} catch (Exception e) {
							}
						}
					}

					for (String filename : archiveList) {
						// Dots in the book id are escaped, so id "12.3" matches "12.3.zip" but not
						// "1203x". At least one character must follow the id.
						if(filename.matches(book.getBookId().replace(".", "\\.") + ".+")) {
							try {
								File file = new File(Configuration.getExternalStorageDownloadsFolder() + "/" + filename);
								file.delete();
							} catch (Exception e) {
							}
						}
					}

				}
				// Closed only on the id-change path, after every book has been handled.
				books.close();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new RuntimeException(
					"We can not get user id from DrDb response!", e);
		}
	}

	/**
	 * Deletes depth-first, because a directory can be deleted only once it is empty. If listFiles
	 * returns null, only the folder itself is tried.
	 */
	private void deleteFolder(File folder){
		File[] files = folder.listFiles();

		if(files!=null) {
			for(File f: files) {
				if(f.isDirectory()) {
					deleteFolder(f);
				} else {
					f.delete();
				}
			}
		}
		folder.delete();
	}

	/**
	 * Boolean.valueOf is true only for "true", ignoring case; a body that is not JSON or lacks
	 * "success", such as "KickOffFlg", gives false.
	 */
	public static boolean isAuthed(String jsonstr) {
		boolean authed = false;
		JSONObject jsonobj = null;

		try {
			jsonobj = new JSONObject(jsonstr);
			authed = Boolean.valueOf(jsonobj.get("success").toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return authed;
	}

	// URLにアクセスし、レスポンスヘッダのトークンを取得する
	public static String getKalibTokenFromUrl(String url) throws IOException {
		// Reads the body and discards it; returns the "token" header on 200 (null if the header is
		// absent) and "" for any other status. Connection failures surface as IOException from
		// getResponseCode.
		HttpURLConnection connection = null;
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		String token = "";
		String line;

		URL urlObj = new URL(url);
		connection = (HttpURLConnection) urlObj.openConnection();
		// Connect and read each time out after 10 seconds.
		connection.setReadTimeout(10000);
		connection.setConnectTimeout(10000);
		try {
			int state = connection.getResponseCode();
			if (state == HttpURLConnection.HTTP_OK) {
				br = new BufferedReader(new InputStreamReader(
						connection.getInputStream()), 8192);
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				br.close();
				token = connection.getHeaderField("token");
			} else {
				Log.e("401", "auth 401");
			}
		} catch (IOException e) {
			Log.d("posttest", "通信に失敗：" + e.toString());
			throw e;
		} finally {
			connection.disconnect();
		}
		return token;
	}

	// POSTでレスポンス本文を取得する（500の場合は"KickOffFlg"を返す）
	public static String getJSONFromUrlbyPost(String url,
			List<NameValuePair> nameValuePairs) throws IOException {
		HttpParams httpParams = new BasicHttpParams();
		// The 10000 ms value is applied as the connection timeout only.
		int timeoutSocket = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutSocket);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpPost httpPost = new HttpPost(url);

		String respText = "";
		try {
			Log.d("posttest", "POST開始_withoutssl");
			// With null pairs the POST is sent without a body.
			if (nameValuePairs != null) {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						HTTP.UTF_8));
			}
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int resultCode = httpResponse.getStatusLine().getStatusCode();
			if (resultCode == HttpStatus.SC_OK) {
				InputStream inputstream = httpResponse.getEntity().getContent();
				BufferedReader bufferedreader = new BufferedReader(
						new InputStreamReader(inputstream));
				String line = "";
				// Lines are joined without separators; statuses other than 200 and 500 return "".
				while ((line = bufferedreader.readLine()) != null) {
					respText += line;
				}
				inputstream.close();
			} else if (resultCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
				return "KickOffFlg";
			}
		} catch (IOException e) {
			Log.d("posttest", "通信に失敗：" + e.toString());
			throw e;
		} finally {
			// Runs on every path, including the early "KickOffFlg" return, releasing the client's
			// connections.
			httpClient.getConnectionManager().shutdown();
		}
		return respText;
	}

	/**
	 * Appends token and uid as given; ConnectTask passes null for platform.
	 */
	public static String generateCheckUserUrl(String uid, String token,
			String platform, Context context) {
		return Configuration.KALIB_ROOT_URL_HTTP(context) + "/api/token?token="
				+ token + "&uid=" + uid;
	}

	/**
	 * Puts the grant type, credentials and client id and secret into a query string; ConnectTask
	 * sends the same fields as a POST form instead.
	 */
	public static String generateDrDBUrl(String uid, String username,
			String password, Context context) {
		return PackageResourceLocalizer.getDrDbUrl(context)
				+ "?grant_type=password&" + "username=" + username + "&"
				+ "password=" + password + "&" + "client_id="
				+ PackageResourceLocalizer.getDrDBClientId(context) + "&"
				+ "client_secret="
				+ PackageResourceLocalizer.getDrDBClientSecret(context);
	}

	public void cancel(View view) {
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismissed in both onPause and onStop so the dialog does not outlive the visible
		// activity.
		if (waitDialog != null) {
			waitDialog.dismiss();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (waitDialog != null) {
			waitDialog.dismiss();
		}
	}

	/**
	 * A JSON body with a "unitList" array opens the dialog with the stored login name and the
	 * stored "kalibPassword" ("" if absent). A body that is not JSON gets a fixed server-error
	 * toast. JSON without "message" makes getString throw, so nothing is shown.
	 */
	private void showDeviceOverDialogIfNeed(String jsonstr) {
		JSONObject jsonobj = null;
		try {
			jsonobj = new JSONObject(jsonstr);
		} catch (JSONException e) {
		}

		if (jsonobj != null) {
			try {
				JSONArray jsonarray = null;
				jsonarray = jsonobj.getJSONArray("unitList");
				String username = mPreferences.getString("kalibLogin", "");
				String password = mPreferences.getString("kalibPassword", "");
				LoginDeviceOverDialog dia = new LoginDeviceOverDialog(
						LoginActivity.this, jsonarray, username, password);
				dia.show();
				return;
			} catch (JSONException e) {
			}
		}

		try {
			Toast toastGet = Toast.makeText(this, (jsonobj != null) ? jsonobj.getString("message")
					: "サーバー内部エラー、管理者へご連絡ください", Toast.LENGTH_LONG);
			toastGet.setGravity(Gravity.CENTER,
					toastGet.getXOffset() / 2,
					toastGet.getYOffset() / 2);
			toastGet.show();
		} catch (JSONException e1) {
		}
	}

	/**
	 * finish removes the login screen so Back does not return to it.
	 */
	private void gotoLibraryActivity() {
		Intent intent = new Intent(LoginActivity.this, TopPageActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Takes uid, username and password. It returns the last response body, and fail records the
	 * IOException or JSONException that stopped the sequence.
	 */
	private class ConnectTask extends AsyncTask<String, Integer, String> {
		Exception fail;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the background work starts.
			waitDialog.show();
		}

        @Override
        protected String doInBackground(String ... params) {

            String json = null;
            try {
                // DrDBにログインする
                List<NameValuePair> drDBParams = new ArrayList<NameValuePair>();
                // Form-encoded OAuth2 password grant built from the entered credentials and the
                // configured client id and secret.
                drDBParams.add(new BasicNameValuePair("grant_type", "password"));
                drDBParams.add(new BasicNameValuePair("username", params[1]));
                drDBParams.add(new BasicNameValuePair("password", params[2]));
                drDBParams.add(new BasicNameValuePair("client_id",
                        PackageResourceLocalizer.getDrDBClientId(getApplicationContext())));
                drDBParams.add(new BasicNameValuePair("client_secret",
                        PackageResourceLocalizer.getDrDBClientSecret(getApplicationContext())));
                json = LoginActivity.getJSONFromUrlbyPost(
                        PackageResourceLocalizer.getDrDbUrl(getApplicationContext()),
                        drDBParams);
                // DrDBのResponseからトークンを取得する
                saveDrDBTokenToSharePreference(json);
                // Reads the token back from preferences; an empty one becomes a JSONException and
                // so a wrong-id-or-password toast.
                String token = mPreferences.getString("OAuth2Token", "");
                if(LengthUtils.isEmpty(token)) {
                    throw new JSONException("DrDBToken must be non-null");
                }
                List<NameValuePair> loginParams = new ArrayList<NameValuePair>();
                // The second request proves the login with the device uid and the access token
                // just obtained.
                loginParams.add(new BasicNameValuePair("uid", params[0]));
                loginParams.add(new BasicNameValuePair("token", token));
                // KalibのログインAPIを実行する
                json = LoginActivity.getJSONFromUrlbyPost(
                        Configuration.KALIB_ROOT_URL_HTTP(getApplicationContext()) + "/api/login",
                        loginParams);
                // 認証に成功したらKalibのトークンを取得して保存する
                if (isAuthed(json)) {
                    String tokenUrl = generateCheckUserUrl(params[0], token, null, getApplicationContext());
                    // May be "" on a non-200 reply or null when the header is missing; either
                    // value is stored as is.
                    String kaLibToken = getKalibTokenFromUrl(tokenUrl);
                    saveTokenToSharePreference(kaLibToken);
                    // Order matters: the user-id step may wipe the library and may throw, which
                    // skips the name and device-info steps after it.
                    saveKalibUserIdToSharePreference(json);
                    saveLoginInfoToSharePreference(params[1], params[2]);

                    // Runs on the background thread; its failures are only logged and never change
                    // the login result.
                    setDeviceInfos(kaLibToken, json);
                }
            } catch (IOException e) {
                e.printStackTrace();
                fail = e;
            } catch (JSONException e) {
                e.printStackTrace();
                fail = e;
            }
            // This is the /api/login body when that request ran; otherwise it is the first
            // response, or null if that request threw.
            return json;
        }

		/**
		 * Sends the user id, app version and device description to a setUnitInfo endpoint by GET.
		 * Any value that cannot be read stays "".
		 */
		protected void setDeviceInfos(String kalibtoken, String json) {

			String userId = "";
			try {
				userId = new JSONObject(json).get("userId").toString();
			} catch(JSONException e) {
				e.printStackTrace();
			}

			// Kalibのバージョン取得
			String kalibVersion = "";
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				kalibVersion = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// 端末情報を取得
			String unitInfo = Build.MODEL;
			// For example, model "AB-1" on release "13" gives "AB-1 Android 13", which is encoded
			// as "AB-1+Android+13" below.
			unitInfo = unitInfo + " " + "Android" + " " + Build.VERSION.RELEASE;
			Log.d("端末情報:", "unitInfo:" + unitInfo);

			try {
				unitInfo = URLEncoder.encode(unitInfo, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// URLの設定
			String urlStr = Configuration.KALIB_ACCESS_URL(getApplicationContext());
			// Plain http on the configured host; the token, userId and version are appended
			// without encoding.
			urlStr = "http://" + urlStr + "/rest/setUnitInfo.php?Authorization=" + kalibtoken
					+ "&" + "userId=" + userId + "&" + "kalibVersion=" + kalibVersion + "&" + "unitInfo=" + unitInfo;

			// URLに接続
			HttpURLConnection httpCon = null;
			URL url = null;
			try{
				url = new URL(urlStr);
				httpCon = (HttpURLConnection)url.openConnection();
				httpCon.setRequestMethod("GET");
				// Redirects are not followed, so a 3xx reply goes to the logging branch.
				httpCon.setInstanceFollowRedirects(false);

				httpCon.setRequestProperty("Accept-Language", "jp");
				httpCon.connect();
				final int code = httpCon.getResponseCode();

				if (code == HttpURLConnection.HTTP_OK) {

					// A 200 body is only logged line by line.
					BufferedReader in = new BufferedReader(new InputStreamReader(httpCon.getInputStream(), "UTF-8"));
					String line = in.readLine();

					while (line != null){
						Log.d("HTTP REQ", line);
						line = in.readLine();
					}
					in.close();
				}else{
					// HTTPレスポンスコード
					Log.d("端末情報取得", "ResponseCode:" + httpCon.getResponseCode());
					// HTTPレスポンスメッセージ
					Log.d("端末情報取得", "Response:" + httpCon.getResponseMessage());
					// コンテンツのエンコード
					Log.d("端末情報取得", "Response:" + httpCon.getContentEncoding());
				}

			}catch(MalformedURLException e){
				e.printStackTrace();
			}catch(ProtocolException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (httpCon != null) {
					httpCon.disconnect();
				}
			}

		}

		@Override
		protected void onPostExecute(String json) {
			// Only hidden here; onPause and onStop dismiss it.
			waitDialog.hide();
			if (fail != null) {
				if (fail instanceof IOException) {
					// A message containing "Connec", such as "Connection refused", is shown as
					// server unreachable; any other I/O failure is shown as no internet
					// connection.
					String message = fail.getMessage().contains("Connec") ? "サーバに接続できませんでした、しばらくしてから再度試してください。"
							: "インターネットに接続できません。";
					Toast toastGet = Toast.makeText(LoginActivity.this,
							message, Toast.LENGTH_LONG);
					toastGet.setGravity(Gravity.CENTER,
							toastGet.getXOffset() / 2,
							toastGet.getYOffset() / 2);
					toastGet.show();
				} else if (fail instanceof JSONException) {
					// Built with getLoginUserID, where showErrorMessage uses getLoginUserName.
					Toast toastGet = Toast.makeText(LoginActivity.this, " "
							+ PackageResourceLocalizer
									.getLoginUserID(getApplicationContext())
							+ "または" + "パスワードが違います。", Toast.LENGTH_LONG);
					toastGet.setGravity(Gravity.CENTER,
							toastGet.getXOffset() / 2,
							toastGet.getYOffset() / 2);
					toastGet.show();
				}
				return;
			}
			// On success the top page opens; otherwise the device-over dialog or the server's
			// message is shown.
			if (LoginActivity.isAuthed(json)) {
				gotoLibraryActivity();
			} else {
				showDeviceOverDialogIfNeed(json);
			}
		}
	}
}
