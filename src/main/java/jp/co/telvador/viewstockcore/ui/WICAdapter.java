/*
 * Binds article summaries to list rows and, on a tap, fetches the full article body over XML-RPC
 * and opens it in InfoDetailActivity. getView tags the summary text, the row layout and the
 * full-text button with the article id and makes this adapter their listener. All three therefore
 * lead to onClick for the same article.
 */
package jp.co.telvador.viewstockcore.ui;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import jp.co.telvador.viewstockcore.R;

import org.xmlrpc.android.XMLRPCClient;

public class WICAdapter extends ArrayAdapter<WICStruct> implements View.OnClickListener{

	int resourceId;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public WICAdapter(Context context, int resource) {
		super(context, resource);
		this.resourceId = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(resourceId, null);
		}
		final WICStruct item = this.getItem(position);

		TextView abstractText = (TextView)convertView.findViewById(R.id.info_text);
		abstractText.setOnClickListener(this);
		abstractText.setTag(item.id);

		LinearLayout layout = (LinearLayout)convertView.findViewById(R.id.info_LinerLayout);
		layout.setOnClickListener(this);
		layout.setTag(item.id);

		// The summary is rendered as HTML, and links in it respond to taps.
		abstractText.setMovementMethod(LinkMovementMethod.getInstance());
		abstractText.setText(Html.fromHtml(item.abst));

		ImageButton button = (ImageButton)convertView.findViewById(R.id.info_zenbunButton);
		button.setOnClickListener(this);
		button.setTag(item.id);

		// 31件目以降は表示しない
		if(position > 30){
			LinearLayout linearLayout = (LinearLayout)(convertView.findViewById(R.id.info_LinerLayout));
			linearLayout.setVisibility(LinearLayout.GONE);
		}
		return convertView;
	}

	@Override
	public void onClick(View v){
		// The tag is the article id set in getView, whichever of the three views was tapped.
		Integer id = (Integer)v.getTag();

		XMLRPCClient client = new XMLRPCClient("http://www.wic-service.example/xmlrpc.php");
		try {
			// Runs synchronously on the main thread, which the StrictMode setting in WICActivity
			// permits. On any failure the error is printed and no screen opens.
			HashMap hash = (HashMap)client.call("get_article", id,
					"account@wic-service.example",
					"PASSWORD_PLACEHOLDER");
			String body = (String) hash.get("body");

			Intent intent = new Intent(v.getContext(), InfoDetailActivity.class);
			intent.putExtra("text", body);
			// needCopyright is passed as the string "true", not as a boolean.
			intent.putExtra("needCopyright", "true");
			v.getContext().startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
