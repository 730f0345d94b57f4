/*
 * Fills a list of notices. Each row shows the notice's HTML text, shortened to 50 characters, and
 * a button. Tapping the button sends an analytics screen view and opens InfoDetailActivity with
 * the full text. The hosting context must be an InfoPageActivity, because onClick casts it to read
 * its intent.
 */
package jp.co.telvador.viewstockcore.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import jp.co.telvador.viewstockcore.PackageResourceLocalizer;
import jp.co.telvador.viewstockcore.R;

/**
 * The adapter itself is the click listener for every row's button.
 */
public class InfoAdapter extends ArrayAdapter<InfoStruct> implements View.OnClickListener{
    //レイアウトXMLを保持しておくための変数
    int resourceId;
    /**
     * Kept for the analytics tracker and for reading the host activity's intent in onClick.
     */
    Context context;
    public InfoAdapter(Context context, int resource) {
        super(context, resource);
        //レイアウトXMLを保存.
        this.resourceId = resource;
        this.context = context;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and only its text, listener and tag are reset.
        View view = convertView;
        //レイアウトXMLから作成.
        if(null == view) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(resourceId, null);
        }
        //positionから表示するデータを取得.
        InfoStruct item = getItem(position);
        //IDからTextViewを作成し,データセット.
        TextView tvName = (TextView)view.findViewById(R.id.info_text);

        // Makes links in the rendered HTML clickable.
        tvName.setMovementMethod(LinkMovementMethod.getInstance());

        CharSequence chars = Html.fromHtml(item.text);
        // The length is measured on the rendered plain text, e.g. an 80-character notice shows its
        // first 50 characters plus "…". Markup is lost in the shortened case.
        if(chars.toString().length() > 50) {
            tvName.setText(Html.fromHtml(chars.toString().substring(0, 50) + "…"));
        }else{
            tvName.setText(chars);
        }

        ImageButton zenbunButton = (ImageButton)view.findViewById(R.id.info_zenbunButton);
        zenbunButton.setOnClickListener(this);
        // The tag carries the full raw HTML, not the shortened text, to the detail screen.
        zenbunButton.setTag(item.text);

        return view;
    }
    @Override
    public void onClick(View view) {
        Tracker t = EasyTracker.getInstance(context);

        // Tracking id and screen name are set again on every click; a "title" extra on the host
        // intent replaces the default screen name.
        t.set("&tid",PackageResourceLocalizer.getGoogleAnalyticsTrackingID(context.getApplicationContext()));
        t.set("&cd",PackageResourceLocalizer.getAppNameString(context.getApplicationContext())+"からのお知らせ");

        // Throws ClassCastException if the adapter was built with any other context.
        Intent i = ((InfoPageActivity)context).getIntent();
        Bundle extras = i.getExtras();
        if (extras != null) {
            String title = extras.getString("title");
            if (title != null) {
                t.set("&cd",title);
            }
        }
        t.send(MapBuilder.createAppView().build());

        if (view.getId() == R.id.info_zenbunButton) {
            //タグ情報の取得
            String text = (String)view.getTag();
            Intent intent = new Intent(view.getContext(),InfoDetailActivity.class);
            intent.putExtra("text",text);
            view.getContext().startActivity(intent);
        }
    }
}
