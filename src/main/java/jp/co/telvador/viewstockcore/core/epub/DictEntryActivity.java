/*
 * Shows one dictionary entry on a screen with no title bar. onCreate inflates the layout and keeps
 * the five TextViews. onResume reads five string extras from the launching Intent, parses each as
 * HTML and puts the result in the matching view. DictListAdapter.onClick writes those extras, so
 * the keys on both sides must stay the same.
 */
package jp.co.telvador.viewstockcore.core.epub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.widget.TextView;

import jp.co.telvador.viewstockcore.R;

public class DictEntryActivity extends Activity  
{
	TextView entry_tv ;
	TextView yomi_tv;
	TextView explane_tv;
	TextView jp_eur_tv;
	TextView abbreviation_tv;
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The title feature has to be requested before setContentView adds content, or the window
        // rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dict_entry);
        
        this.entry_tv = (TextView) findViewById(R.id.entry_textView);
        this.yomi_tv = (TextView) findViewById(R.id.yomi_textView);
        this.explane_tv = (TextView) findViewById(R.id.Explanation_textView);
        this.jp_eur_tv = (TextView) findViewById(R.id.JP_Euro_textView);
        this.abbreviation_tv = (TextView) findViewById(R.id.abbreviation_textView);

    }
	
	@Override
    protected void onResume()  
	{
        super.onResume();
        
        // The views are filled on every resume, from the Intent that started the activity.
        Intent intent = getIntent();
        // getStringExtra returns null for any key the Intent lacks.
        String entry = intent.getStringExtra("fullentry");
        String yomi = intent.getStringExtra("yomi");
        String explanation = intent.getStringExtra("explanation");
        String jp_eur = intent.getStringExtra("jp_EUR");
        String abbreviation = intent.getStringExtra("abbreviation");
        
        LinkMovementMethod.getInstance();
        
        Spanned cs_entry;
        // Html.fromHtml turns the stored markup into styled spans, which the TextView then shows.
        cs_entry = Html.fromHtml(entry); entry_tv.setText(cs_entry);
        Spanned cs_yomi = Html.fromHtml(yomi); this.yomi_tv.setText(cs_yomi);
        Spanned cs_explane = Html.fromHtml(explanation); this.explane_tv.setText(cs_explane);
        Spanned cs_jp_eur = Html.fromHtml(jp_eur); this.jp_eur_tv.setText(cs_jp_eur);
        Spanned cs_abbreviation = Html.fromHtml(abbreviation); this.abbreviation_tv.setText(cs_abbreviation);
    }
}
