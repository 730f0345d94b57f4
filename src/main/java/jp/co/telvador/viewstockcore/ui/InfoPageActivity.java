/*
 * Lists notices fetched from the library server. onCreate sets the heading and starts
 * getTokenTask, which requests an auth token. On success it chains ConnectTask, which fetches the
 * notice records, caches the raw JSON in info.json and adds the records matching category to the
 * adapter. If the token request fails, getTokenTask fills the list from the cached info.json
 * instead. Both tasks show a progress dialog while they run and touch the adapter only in
 * onPostExecute on the UI thread.
 */
package jp.co.telvador.viewstockcore.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.telvador.viewstockcore.MainActivity;
import jp.co.telvador.viewstockcore.PackageResourceLocalizer;
import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.core.epub.Configuration;
import jp.co.telvador.viewstockcore.ui.library.LibraryActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.activity.RoboActivity;

/**
 * The category field set in onCreate is read by getTokenTask and passed on to ConnectTask.
 */
public class InfoPageActivity extends RoboActivity implements View.OnClickListener {

    /** SharedPreferncesのRead/Write用のオブジェクト */
    private SharedPreferences mPreferences;
    private InfoAdapter adapter;
    private ListView listview;
    private String category;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_info);

        listview = (ListView)findViewById(R.id.info_listview);
        findViewById(R.id.LibraryImageButton).setVisibility(View.VISIBLE);

        // リストビューにデータ設定します.
        adapter = new InfoAdapter(
                this,
                R.layout.info_list_item
        );

        listview.setAdapter(adapter);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String kalibUserId = mPreferences.getString("kalibUserId", "");
        String kalibUserAuthToken = mPreferences.getString("kalibUserAuthToken", "");


        Intent i = getIntent();
        Bundle extras = i.getExtras();

        // Without extras category stays null, and every record is listed.
        if (extras != null) {
            category = extras.getString("category");
        }

        TextView textview;
        textview=(TextView)findViewById(R.id.textView1);
        // Without an "oshirase" extra a fixed heading is shown. With one, the heading is a
        // service-info label or the app name plus a suffix, and a "title" extra overrides either.
        String extra = extras != null ? extras.getString("oshirase") : null;
        if(extra == null) {
            textview.setText("医療関連情報");
        }else{
            if(PackageResourceLocalizer.isJmaLib(getApplicationContext())) {
                textview.setText("サービス情報");
            }else{
                textview.setText(PackageResourceLocalizer.getAppNameString(getApplicationContext())+"からのお知らせ");
            }
            if (extras != null) {
                 extra = extras.getString("title");

                if (extra != null) {
                    textview.setText(extra);
                }
            }
        }

        // The third argument is not read in doInBackground; getTokenTask uses the outer category
        // field instead.
        new getTokenTask().execute("YOUR_CLIENT_ID","YOUR_CLIENT_PASSWORD",category);

    }

    @Override
    protected void onResume(){
        super.onResume();

    }
    //戻るのイベント
    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch(keycode) {
            // Back opens MainActivity and finishes this screen.
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                break;
        }
        return super.onKeyDown(keycode, e);

    }
    @Override
    public void onClick(View view) {
        // Only the library button is handled; it opens LibraryActivity.
        if (view.getId() == R.id.LibraryImageButton) {
            Intent intent = new Intent(this, LibraryActivity.class);
            startActivity(intent);
        }

    }

    /**
     * お知らせ内容を取得してリストに表示する
     */
    private class ConnectTask extends AsyncTask<String, Integer, String> {
        /** ProgressDialog */
        private ProgressDialog waitDialog;
        /**
         * Shadows the outer field. It is set from params[1] on the background thread and read in
         * onPostExecute.
         */
        private String category;
        /**
         * Set on the background thread and checked in onPostExecute; AsyncTask makes the write
         * visible there.
         */
        Exception fail;

        /**
         * getResponseCode sends the request. getInputStream throws IOException for an error
         * status, and lines are joined without separators.
         */
        public String getJSONFromUrl(String url) throws IOException {
            String json = "";
            BufferedReader reader = null;


            StringBuilder builder = new StringBuilder();
            URL urls = new URL(url);
            HttpURLConnection httpsURLConnection = (HttpURLConnection) urls.openConnection();

            int response_code = httpsURLConnection.getResponseCode();
            reader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()), 8192);
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            json = builder.toString();

            return json;
        }
        public String generateInformationsUrl(String token){
            // isProof selects plain http; otherwise https is used. The token is appended without
            // URL encoding.
            String baseUrl = PackageResourceLocalizer.isProof ?
                    "http://" + Configuration.KALIB_ACCESS_URL(getApplicationContext()) + "/rest/getInformationsV2.php"
                    :
                    "https://" + Configuration.KALIB_ACCESS_URL(getApplicationContext()) + "/rest/getInformationsV2.php";
            String url = baseUrl + "?token=" + token+"&exec=G";
            return url;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown on the UI thread before doInBackground starts, and dismissed first thing in
            // onPostExecute.
            this.waitDialog = new ProgressDialog(InfoPageActivity.this);
            this.waitDialog.setOwnerActivity(InfoPageActivity.this);
            this.waitDialog.setTitle(R.string.loading);
            this.waitDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {
                // category is read before the request, so it is set even if the request fails.
                category = params[1];
                result = this.getJSONFromUrl(generateInformationsUrl(params[0]));

            } catch (IOException e) {
                e.printStackTrace();
                fail = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            this.waitDialog.dismiss();

            // On a network failure a toast is shown and the cache is not rewritten.
            if (fail != null) {
                Toast toast = Toast.makeText(InfoPageActivity.this, "サーバに接続できません。", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
                return;
            }
            try {
                // The same path getTokenTask reads as its offline fallback.
                File out = new File(InfoPageActivity.this.getFilesDir().getParentFile()+"/info.json");

                FileWriter fw = new FileWriter(out);
                BufferedWriter bw = new BufferedWriter(fw);
                PrintWriter pw = new PrintWriter(bw);

                // The raw response is saved before parsing, so the cache holds whatever text the
                // server returned.
                pw.write(s);
                pw.close();


                JSONObject jobj = new JSONObject(s);
                // Expects {"records":[{"infocategory_id":..., "info_detail":...}]}. A missing key
                // throws, stopping the loop, and rows already added stay.
                JSONArray jsonArray = jobj.getJSONArray("records");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);

                    String infocategory_id = obj.getString("infocategory_id");
                    String info_detail = obj.getString("info_detail");
                    // Matching is by exact string, e.g. category "3" keeps only records whose
                    // infocategory_id is "3".
                    if(category!= null) {
                        if (category.equals(infocategory_id)) {
                            adapter.add(new InfoStruct(info_detail));
                        }
                    }else{
                        adapter.add(new InfoStruct(info_detail));

                    }
                }

            } catch (Exception e) {
                return;
            }


        }

    }
    /**
     * Requests an auth token with a client id and password, then hands it to ConnectTask. On a
     * network error it loads the cached notices instead.
     */
    private class getTokenTask extends AsyncTask<String, Integer, String> {
        /** ProgressDialog */
        private ProgressDialog waitDialog;
        Exception fail;

        public String getJSONFromUrl(String url) throws IOException {
            String json = "";
            BufferedReader reader = null;


            StringBuilder builder = new StringBuilder();
            URL urls = new URL(url);
            HttpURLConnection httpsURLConnection = (HttpURLConnection) urls.openConnection();

            int response_code = httpsURLConnection.getResponseCode();
            reader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()), 8192);
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            json = builder.toString();

            return json;
        }
        public String generateAuthenticationUrl(String cid,String pwd){
            String baseUrl = PackageResourceLocalizer.isProof ?
                    "http://" + Configuration.KALIB_ACCESS_URL(getApplicationContext()) + "/rest/authentication.php"
                    :
                    "https://" + Configuration.KALIB_ACCESS_URL(getApplicationContext()) + "/rest/authentication.php";
            // Both values are appended to the query without URL encoding.
            String params = "?cid=" + cid + "&pwd=" + pwd;
            String url = baseUrl + params;
            return url;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            this.waitDialog = new ProgressDialog(InfoPageActivity.this);
            this.waitDialog.setOwnerActivity(InfoPageActivity.this);
            this.waitDialog.setTitle(R.string.loading);
            this.waitDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {
                result = this.getJSONFromUrl(generateAuthenticationUrl(params[0],params[1]));

            } catch (IOException e) {
                e.printStackTrace();
                fail = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            this.waitDialog.dismiss();

            // On failure s is replaced by the cached text, and that text is also passed to the
            // token check below.
            if (fail != null) {
                // 接続に失敗した場合は保存済みのinfo.jsonを表示する
                try {
                    InputStream in = new FileInputStream(InfoPageActivity.this.getFilesDir().getParentFile()+"/info.json");
                    // available() is taken as the file size, and the bytes are read in one read
                    // call and decoded with the default charset.
                    int size = in.available();
                    byte[] buff = new byte[size];
                    in.read(buff);
                    in.close();
                    s = new String(buff);

                    JSONObject jobj = new JSONObject(s);
                    JSONArray jsonArray = jobj.getJSONArray("records");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);

                        String infocategory_id = obj.getString("infocategory_id");
                        String info_detail = obj.getString("info_detail");
                        if(category!= null) {
                            if (category.equals(infocategory_id)) {
                                adapter.add(new InfoStruct(info_detail));
                            }
                        }else{
                            adapter.add(new InfoStruct(info_detail));

                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast toast = Toast.makeText(InfoPageActivity.this, "サーバに接続できません。", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {

                JSONObject jobj = new JSONObject(s);
                // getString throws JSONException when token is missing, which lands in the catch
                // below.
                if(jobj.getBoolean("result") == true){
                    String token = jobj.getString("token");
                    if(token != null){
                        // The outer category field is passed on, so ConnectTask filters the same
                        // way the offline path does.
                        new ConnectTask().execute(token, category);
                    }else{
                        Toast toast = Toast.makeText(InfoPageActivity.this,"サーバに接続できません。",Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                        toast.show();
                    }
                }else{
                    Toast toast = Toast.makeText(InfoPageActivity.this,"サーバに接続できません。",Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();
                }
            } catch (Exception e) {
                return;
            }


        }

    }
}
