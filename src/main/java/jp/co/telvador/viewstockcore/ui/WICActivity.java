/*
 * Shows a list of article summaries fetched over XML-RPC when the screen is created, with a fixed
 * footer below them. onCreate loosens StrictMode, builds the list and its adapter, then calls
 * get_article_list synchronously and adds one WICStruct for each returned entry. Taps on entries
 * are handled by WICAdapter. onResume sends an analytics screen view only when the intent carried
 * a trackingName.
 */
package jp.co.telvador.viewstockcore.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;

import jp.co.telvador.viewstockcore.PackageResourceLocalizer;
import jp.co.telvador.viewstockcore.R;

import org.xmlrpc.android.XMLRPCClient;

public class WICActivity extends Activity{

	private WICAdapter adapter;
	private ListView listview;
	private String trackingName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The XML-RPC calls here and in WICAdapter run on the main thread, as in MainActivity and
		// LoginActivity; a process restored straight into this screen has not passed those.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_info);
		listview = (ListView) findViewById(R.id.info_listview);
		adapter = new WICAdapter(this, R.layout.info_list_item);

		View footer = getLayoutInflater().inflate(R.layout.wic_report_footer, null);
		// The footer is added before setAdapter, which older ListView versions require.
		this.listview.addFooterView(footer);

		this.listview.setAdapter(adapter);

		((TextView)(findViewById(R.id.textView1))).setText("厚生政策情報（WIC）");

		XMLRPCClient client = new XMLRPCClient("http://www.wic-service.example/xmlrpc.php");
		try {
			// Blocks the main thread until the server answers. Any failure, including a missing
			// list or an unexpected type, is printed and leaves the entries added so far.
			HashMap hash = (HashMap)client.call("get_article_list", new Integer(1),
					new Integer(20),
					"account@wic-service.example",
					"PASSWORD_PLACEHOLDER");

			Object[] list;
			HashMap element;
			int i;
			// The reply is a map whose "list" holds one map per article, with an Integer "id" and
			// a String "description".
			list = (Object[])hash.get("list");
			for(i = 0;i < list.length;i++){
				element = (HashMap)list[i];
				Integer id = (Integer) element.get("id");
				String description = (String) element.get("description");
				adapter.add(new WICStruct(description, id));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 追加情報
		this.trackingName = getIntent().getStringExtra("trackingName");
	}

	@Override
    protected void onResume() {
        super.onResume();

        if(this.trackingName == null){
        	return;
        }

        // The tracking id and screen name are set on the shared tracker before each send, so every
        // resume reports one app view named by trackingName.
        Tracker tracker = EasyTracker.getInstance(WICActivity.this);
		tracker.set("&tid", PackageResourceLocalizer.getGoogleAnalyticsTrackingID(getApplicationContext()));
		tracker.set("&cd", this.trackingName);
        tracker.send(MapBuilder.createAppView().build());
    }


}
