/*
 * Shows a list of medical-information menu entries built from a JSON document with a "contents"
 * array. onCreate first tries the copy saved in default shared preferences. It fetches the JSON
 * over HTTP in the background only when that copy is missing, stale or unparsable, and it saves a
 * successful result together with the save day. Both paths feed makeMenuByJSON, which fills the
 * shared adapter. loadJSONFromPrefrense must run first because it assigns sharedPref, which the
 * network callback reads.
 */
package jp.co.telvador.viewstockcore.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.telvador.viewstockcore.PackageResourceLocalizer;
import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.core.SocialServerAsyncTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IryoJohoActivity extends Activity {

	// Data members.
	private IryoJohoAdapter adapter;
	private ListView listview;
	/**
	 * Assigned only in loadJSONFromPrefrense and null until that call.
	 */
	private SharedPreferences sharedPref;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_info);
		listview = (ListView) findViewById(R.id.info_listview);
		// Adapter
		adapter = new IryoJohoAdapter(this, R.layout.iryojoho_top_list_item);
		// Footer
		View footer = getLayoutInflater().inflate( R.layout.wic_report_footer, null);
		listview.addFooterView(footer);
		listview.setAdapter(adapter);
		TextView textView = (TextView) findViewById(R.id.textView1);
		textView.setText("医療関連情報");
		
        
        // A usable cache has already filled the adapter, so no request is made; otherwise a failed
        // cache parse may have cleared the adapter, and the fetch goes ahead.
        if( loadJSONFromPrefrense() ) return;
        
        
        // 医療情報APIのURLにパラメータ付加
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		String param = URLEncodedUtils.format(nvps, "UTF-8");
		HttpGet httpget = new HttpGet(PackageResourceLocalizer.getMedicalInformationUrl(getApplicationContext())
				+ param);
		
		// The callback runs on the UI thread after the background request, and a null result is
		// treated as a failed connection.
		new SocialServerAsyncTask(){
			@Override
			protected void onPostExecute(String json) {
				if (json != null){
					// JSONから各メニューを作成
					boolean updated = makeMenuByJSON(json);
					if (updated){
						// JSONをSharedPrefsに保存
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
						Editor editor = sharedPref.edit();
						editor.putString("lastJSON", json);
						editor.putString("lastdate", sdf.format(Calendar.getInstance().getTime()));
						editor.commit();
					} else {
						// JSONのパースに失敗した
						String lastJson = sharedPref.getString("lastJSON", null);
						if (lastJson != null){
							makeMenuByJSON(lastJson) ;
						}
					}
				}else{
					Toast toast =Toast.makeText(IryoJohoActivity.this, "サーバに接続できません。", Toast.LENGTH_LONG);
					// Centers the toast and halves its default offsets.
					toast.setGravity(Gravity.CENTER, toast.getXOffset()/2, toast.getYOffset()/2);
					toast.show();
				}
			}
		}.execute( httpget );
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
        
	    Tracker tracker = EasyTracker.getInstance(this);
	    
	    // The tracking ID and screen name are set on the tracker before each app-view hit, so
	    // every resume sends one hit.
	    tracker.set("&tid", PackageResourceLocalizer.getGoogleAnalyticsTrackingID(getApplicationContext()));
	    tracker.set("&cd", "ストア");
	    tracker.send(MapBuilder.createAppView().build());
	}
	
	// Preferenceが有効かカレンダーで判定してtrueを返す。情報はここでaddも行う。
	private boolean loadJSONFromPrefrense(){
		// Preference
		sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// No saved day means nothing has been cached yet, so the caller must fetch.
		String lastdate = sharedPref.getString("lastdate", null);
		if (lastdate == null)
			return false;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		Date date = null;
		try {
			date = sdf.parse(lastdate);
		} catch (ParseException e) {
			e.printStackTrace();
			// An unreadable saved day counts as no cache.
			return false;
		}
		Calendar lastdayCal = Calendar.getInstance();
		lastdayCal.setTime(date);
		
		// Calendar
		Calendar now = Calendar.getInstance(); // 現在の日付/時刻

		// Now minus 24 hours is compared to midnight of the save day. If the data was saved today,
		// midnight today is after yesterday-at-this-time, so the cache is used. If it was saved
		// yesterday, midnight yesterday is before yesterday-at-this-time, so the data is fetched
		// again. The cache therefore lasts only for the calendar day on which it was saved.
		now.add(Calendar.DATE, -1);

		if (date != null ) {
			// 前回保存日が1日以内なら保存済みJSONを使う
			if( now.before(lastdayCal)){
				String json = sharedPref.getString("lastJSON", null);
				if (json == null)
					return false;
				// A cache that fails to parse returns false with the adapter cleared, so onCreate
				// falls through to the network fetch.
				if (makeMenuByJSON(json))
					return true;
			}
			return false;
		} else {
			// 何かの理由で差が取れない
			return false;
		}
	}


	/**
	 * JSONから医療情報メニューを生成する
	 * 
	 * @param json
	 * @return success
	 */
	private boolean makeMenuByJSON(String json) {
		Log.d("tag", json);
		try {
			// Expects an object whose "contents" array holds objects with "content", "title" and
			// "trackingName" strings; a missing key or wrong type throws JSONException.
			JSONObject rootObject = new JSONObject(json);
			JSONArray array = rootObject.getJSONArray("contents");
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				String url = obj.getString("content");
				String title = obj.getString("title");
				String trackingName = obj.getString("trackingName");
				
				// The literal content "wic" selects the in-app list and carries no URL, and every
				// other value is treated as a link.
				if (url.equals("wic")){
					// ACT_WICを起こすためのデータ構造体を作成
					IryoJohoStruct iryojohoStruct = new IryoJohoStruct(title, IryoJohoStruct.TYPE_WIC, null, trackingName);
					adapter.add(iryojohoStruct);
				} else {
					// TYPE_URLを起こすためのデータ構造体を作成
					IryoJohoStruct iryojohoStruct = new IryoJohoStruct(title, IryoJohoStruct.TYPE_URL, url, trackingName);
					adapter.add(iryojohoStruct);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// Items are appended as they are parsed, so entries added before the failing element
			// are removed as well, leaving an empty list.
			adapter.clear();
			return false;
		}
		return true;
	}
}
