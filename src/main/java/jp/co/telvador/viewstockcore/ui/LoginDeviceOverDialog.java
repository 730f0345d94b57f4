/*
 * Shows a dialog listing three registered devices read from a JSON array, lets the user pick one
 * with a radio button, and asks the server to delete it. The constructor copies each device's
 * fields, onCreate labels the radio buttons from them, and the delete button passes the chosen id
 * plus the stored uid and token to ConnectTask. ConnectTask builds a DELETE URL, sends it off the
 * main thread, then shows a toast from the reply. Every path through onPostExecute ends by
 * dismissing the dialog.
 */
package jp.co.telvador.viewstockcore.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.core.epub.Configuration;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 端末制限数オーバー時に登録済み端末を削除するダイアログ
 *
 */
public class LoginDeviceOverDialog extends Dialog implements View.OnClickListener{
	Button cancelButton;
	Button deleteButton;
	RadioButton rd1, rd2, rd3;
	JSONArray JSONdata;
	Context context;
	/**
	 * Filled by the constructor from array entries 0, 1 and 2 in that order; onCreate and onClick
	 * read them, so any field left unset stays null.
	 */
	String uid1, unit_name1, last_date1, id1, uid2, unit_name2, last_date2, id2, uid3, unit_name3, last_date3, id3;


	/**
	 * All three objects are fetched before any field is set, so an array with only two entries
	 * throws at index 2 and leaves every field null. A missing key in a later entry leaves that
	 * field and the ones after it unset. The exception is swallowed either way.
	 */
	public LoginDeviceOverDialog(Context context, JSONArray JSONdata, String title, String judge) {
		super(context);
		this.JSONdata = JSONdata;
		this.context = context;
		JSONObject device1,device2,device3;
		try {
			device1 = JSONdata.getJSONObject(0);
			device2 = JSONdata.getJSONObject(1);
			device3 = JSONdata.getJSONObject(2);

			uid1 = device1.getString("unit_id");
			unit_name1 = device1.getString("unit_name");
			last_date1 = device1.getString("last_date");
			id1 = device1.getString("id");

			uid2 = device2.getString("unit_id");
			unit_name2 = device2.getString("unit_name");
			last_date2 = device2.getString("last_date");
			id2 = device2.getString("id");

			uid3 = device3.getString("unit_id");
			unit_name3 = device3.getString("unit_name");
			last_date3 = device3.getString("last_date");
			id3 = device3.getString("id");
		} catch (Exception e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle("端末制限数オーバー");
		// カスタムレイアウトのセット
		setContentView(R.layout.dialog_logindeviceover);

		cancelButton = (Button)findViewById(R.id.device_del_cancel_button);
		deleteButton = (Button)findViewById(R.id.device_del_button);
		cancelButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

		rd1 = (RadioButton) findViewById(R.id.device_del_radio1);
		rd2 = (RadioButton) findViewById(R.id.device_del_radio2);
		rd3 = (RadioButton) findViewById(R.id.device_del_radio3);
		// Each label shows the device name and its last access date; string concatenation turns a
		// null field into the text "null".
		rd1.setText(unit_name1 + ":最終アクセス " + last_date1);
		rd2.setText(unit_name2 + ":最終アクセス " + last_date2);
		rd3.setText(unit_name3 + ":最終アクセス " + last_date3);
	}

	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.device_del_button) {
			String delete_id="";
			// The checks run in order with no else, so if more than one radio were checked the
			// later one wins. With none checked, delete_id stays empty and is still sent.
			if(rd1.isChecked()){
				delete_id=id1;
			}
			if(rd2.isChecked()){
				delete_id=id2;
			}
			if(rd3.isChecked()){
				delete_id=id3;
			}

			// Missing preference keys give empty strings. The order matters because doInBackground
			// reads params[0], [1] and [2] as uid, id and token.
			SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			String uid = appPreferences.getString("createUUIDFirstTimeOpenApp", "");
			String token = appPreferences.getString("OAuth2Token", "");
			new ConnectTask().execute(uid, delete_id, token);
		} else if (viewId == R.id.device_del_cancel_button) {
			this.dismiss();
		}

	}

	/*
	 * 非同期通信
	 */
	private class ConnectTask extends AsyncTask<String, Integer, String>{
		// ダイアログの定義.
		private ProgressDialog waitDialog;
		/**
		 * Set only when the request throws IOException; onPostExecute checks it first to show the
		 * connection-failure toast.
		 */
		Exception fail;

		/**
		 * Returns the response body with its lines joined and line breaks dropped. It returns an
		 * empty string when the status is not 200 or the request fails. The connection manager is
		 * shut down in finally in every case.
		 */
		public String excecDeleteDevice(String deleteUrl) {
			HttpDelete httpDelete = new HttpDelete(deleteUrl);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			InputStream inputDataStream = null;
			BufferedReader httpBufReader = null;
			String responseBody = "";

			try {
				Log.d("posttest", "POST開始");
				HttpResponse response = httpClient.execute(httpDelete);
				int status = response.getStatusLine().getStatusCode();
				if (status == 200){
					//サーバーから返ってきたレスポンスを取得
					HttpEntity entity = response.getEntity();
					inputDataStream = entity.getContent();
					//　inputStreamをBufferReaderへ
					httpBufReader = new BufferedReader(new InputStreamReader(inputDataStream));
					//　BufferReaderの内容を文字列に変換
					StringBuilder body = new StringBuilder();
					String line;
					while ((line = httpBufReader.readLine()) != null) {
						body.append(line);
					}
					//　読み込み用ストリームのcloseは明示的に閉じる
					inputDataStream.close();
					responseBody = body.toString();

				}
			} catch (IOException e) {
				Log.d("posttest","通信に失敗："+e.toString());
				fail = e;
			} finally{
				httpClient.getConnectionManager().shutdown() ;
			}

			return responseBody;
		}

		/**
		 * Each value is URL-encoded and sent as a query parameter of the DELETE request, since the
		 * request carries no body.
		 */
		public String generateDeleteDeviceUrl(String uid, String id, String token){
			String deleteUrl = "";
			deleteUrl = Configuration.KALIB_ROOT_URL_HTTP(context) +
					"/api/user/device"+
					"?uid="+Uri.encode(uid)+
					"&token="+Uri.encode(token)+
					"&id="+Uri.encode(id);
			return deleteUrl;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			//　通信通信中ダイアログの準備
			waitDialog = new ProgressDialog(context);
			waitDialog.setTitle(R.string.loading);
			waitDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String deleteUrl = generateDeleteDeviceUrl(params[0], params[1], params[2]);
			return excecDeleteDevice(deleteUrl);
		}

		@Override
		protected void onPostExecute(String result) {
			waitDialog.dismiss();

			// A connection failure closes the dialog after the toast without trying to parse the
			// empty result.
			if (this.fail != null) {
				Toast toast = Toast.makeText(context, "インターネットに接続できません。", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, toast.getXOffset()/2, toast.getYOffset()/2);

				toast.show();
				LoginDeviceOverDialog.this.dismiss();
				return;
			}

			boolean deleted = false;
			// A non-200 reply leaves the result empty, so the JSONObject parse throws and the
			// dialog closes with no toast. Only the string "true" under the result key counts as
			// deleted; any other value gives the failure toast.
			try {
				JSONObject json = new JSONObject(result);
				String deleteMsg = json.getString("result");
				if("true".equals(deleteMsg)){
					deleted = true;
				}else{
					deleted =false;
				}
			} catch (Exception e) {
				LoginDeviceOverDialog.this.dismiss();
				return;
			}

			Toast toast;
			if(deleted){
				toast = Toast.makeText(context, "デバイスを削除しました。", Toast.LENGTH_LONG);
			}else{
				toast = Toast.makeText(context, "デバイス削除に失敗しました。", Toast.LENGTH_LONG);
			}
			toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, toast.getXOffset()/2, toast.getYOffset()/2);
			toast.show();
			LoginDeviceOverDialog.this.dismiss();
		}
	}

}
