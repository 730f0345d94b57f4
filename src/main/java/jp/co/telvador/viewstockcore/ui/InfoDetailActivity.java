package jp.co.telvador.viewstockcore.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import jp.co.telvador.viewstockcore.R;

import roboguice.activity.RoboActivity;

public class InfoDetailActivity extends RoboActivity {
    WebView webview;
    String text;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_info_detail);

        webview = (WebView)findViewById(R.id.webview_info);
        Intent intent = getIntent();
        text = intent.getStringExtra("text");

        String needCopyright = intent.getStringExtra("needCopyright");

        // Any non-null value, even "false", adds the paragraph.
        if (needCopyright != null) {
            text = text + "<p>Copyright (c) Example Content Provider - All Rights Reserved.";
        }

        // Relative links and images in the HTML resolve against the app's assets folder.
        webview.loadDataWithBaseURL("file:///android_asset/", text, "text/html", "UTF-8", null);
    }
}
