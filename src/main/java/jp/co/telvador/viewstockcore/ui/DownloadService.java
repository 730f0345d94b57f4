/*
 * Downloads one file per start intent on the service's worker thread and saves it in the external
 * downloads folder. onHandleIntent reads the URL, cookie, uid and token from the intent extras and
 * builds an Apache HttpClient. It sends one GET. On HTTP 200 it hands the response to
 * downloadToDestFolder, which picks the file name, writes the body in 1 KB chunks and broadcasts a
 * progress percentage after each chunk. Errors are logged and kept in failure. The notification
 * helpers share the builder, manager and id counter held in fields.
 */
package jp.co.telvador.viewstockcore.ui;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;

import jp.co.telvador.viewstockcore.KaLibApp;
import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.core.epub.Configuration;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;

/**
 * 指定したURLからダウンロードを行うIntentで起動
 */
public class DownloadService extends IntentService {
    /**
     * Used both as the log tag and, through super(TAG), as the worker thread name.
     */
    static final String TAG = "Download1";

    private static final boolean BOOK_DOWNLOAD_DEBUG = false;

    /**
     * Last built notification; each helper rebuilds it from nBuilder before posting.
     */
    private Notification n;
    /**
     * Created once by newNotification and reused by updateNotification and cancelNotification, so
     * those two need newNotification to have run first.
     */
    private Notification.Builder nBuilder;
    private NotificationManager mManager;
    /**
     * Next notification id; newNotification posts under it and then increments it.
     */
    private int number = 0;
    /**
     * Holds the last download error, either a non-200 reason phrase or a caught exception.
     */
    Exception failure;
    /**
     * Id returned by newNotification for the current download.
     */
    int notification_num;

    public DownloadService() {
        super(TAG);
    }

    /*
    * アクティビティから呼び出し
    * Intentにbundleとして，どこのKalibからなにのbookをダウンロードするか
    */
    @Override protected void onHandleIntent(Intent intent) {

        /*
         * Configuration ファイルから
         */

        String KalibRootURL;

            // Basic-auth credentials come from Configuration, not from the intent.
            String libuserid = Configuration.KALIB_BASIC_USER;
            String libuserpasswd = Configuration.KALIB_BASIC_PASSWORD;

        DefaultHttpClient httpClient;
        try {

            /*
             * 引数にURLの取得
             * cookieとUidとTokenを設定してリクエスト
             */

            Bundle bundle = intent.getExtras();
            // With no extras, nothing is downloaded and failure is left unchanged.
            if (bundle == null){
                Log.d(TAG ,"bundle == null");
                return;
            }
            // A missing key yields null here, and a null URL makes HttpGet throw inside this try.
            String fileUrl = bundle.getString("url");
            String cookie = bundle.getString("cookie");
            String Uid = bundle.getString("createUUIDFirstTimeOpenApp");
            String Token = bundle.getString("kalibUserAuthToken");

            final HttpParams httpParams = new BasicHttpParams();
            // Socket read timeout and connect timeout are both 10 * 1000 ms, which is 10 seconds.
            HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);
            HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);

            // Only the http scheme on port 80 is registered, so a URL with any other scheme fails
            // in execute and ends in the catch below.
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            final ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

            httpClient = new DefaultHttpClient(cm, httpParams);
            KalibRootURL = Configuration.KALIB_ROOT_URL(getApplicationContext());
            // The credentials are offered only when the auth challenge comes from the configured
            // root host on port 80.
            httpClient.getCredentialsProvider().setCredentials(
                new AuthScope(KalibRootURL, 80),
                new UsernamePasswordCredentials(libuserid, libuserpasswd)
            );
            httpClient.setParams(httpParams);

            // Cookies the server sets in this exchange are parsed with the RFC 2109 rules.
            httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, "rfc2109");
            CookieStore cookieStore = httpClient.getCookieStore();
            HttpGet req = new HttpGet(fileUrl);
            req.setHeader("X-Kalib-Uid",Uid);
            req.setHeader("Authorization",Token);
            // The caller's cookie string is sent as a raw header, apart from the client's cookie
            // store.
            req.setHeader("Cookie", cookie);

            BasicHttpContext localContext = new BasicHttpContext();
            // Binds the client's cookie store to this single execution.
            localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

            HttpResponse res = httpClient.execute(req, localContext);
            // Only 200 counts as success; any other code records the reason phrase in failure and
            // writes no file.
            if (res.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {

                /*
                 * Content-Disposition ヘッダーが存在すればファイル名はそこから取得
                 */

                try {
                    // An empty name tells downloadToDestFolder to derive the name from the URL.
                    String fileName = "";
                    Header[] headers = res.getHeaders("Content-Disposition");
                    for (Header h : headers) {
                        // the filename parameter, quoted or not
                        for (HeaderElement element : h.getElements()) {
                            // If several headers or elements carry a filename parameter, the last
                            // one read wins, e.g. attachment; filename="a.epub" gives a.epub.
                            if (element.getParameterByName("filename") != null) fileName = element.getParameterByName("filename").getValue();
                        }
                    }

                    downloadToDestFolder(fileUrl, fileName, res, new File(Configuration.getExternalStorageDownloadsFolder()));
                }catch(FileNotFoundException e){
                    // A FileNotFoundException from opening the output file is only logged at info
                    // level and is not stored in failure.
                    Log.i(KaLibApp.APP_NAME,"maybe there is not space to download file in internal storage, so we try download file in external storage");
                }
            }else{
                failure = new RuntimeException(res.getStatusLine().getReasonPhrase());
                Log.e(KaLibApp.APP_NAME, "Download failed: " + res.getStatusLine().getStatusCode() + "->" + res.getStatusLine().getReasonPhrase());
            }
        }catch(Exception e){
            // Any other exception, including the IOException thrown for a name outside the folder,
            // is kept in failure.
            failure = e;
            Log.e(KaLibApp.APP_NAME, "Download failed: " + e, e);
        }

    }

    /*
     * 指定URLからのダウンロード
     */
    private void downloadToDestFolder(String fileUrl,String DispositionName,HttpResponse response,File DestFolder) throws FileNotFoundException, IOException {
        // mkdirs also creates any missing parent folders.
        if (!DestFolder.exists()) {
            // 保存先フォルダを作る
            DestFolder.mkdirs();
        }
        String fileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
        if(DispositionName.isEmpty()) {
            int queryIndex = fileName.lastIndexOf('?');
            if (queryIndex >= 0) {
                fileName = fileName.substring(0, queryIndex);
            }
        }else{
            fileName = DispositionName;
        }
        // Decoding turns %XX escapes and '+' into characters before the path check, so a name such
        // as ..%2Fx is checked as ../x.
        File downloadFile = new File(DestFolder, URLDecoder.decode(fileName));
        // Rejects any name whose resolved path leaves DestFolder; the IOException reaches the
        // outer catch in onHandleIntent.
        if (!isInsideFolder(DestFolder, downloadFile)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        // notificationトレイ
        notification_num = newNotification(DispositionName,0);
        // Any file already at that path is removed before it is written again.
        if (downloadFile.exists()) {
            downloadFile.delete();
        }

        // The total length from the response is the denominator of the progress percentage.
        long fileLen = response.getEntity().getContentLength();

        FileOutputStream fileOutputStream = new FileOutputStream(downloadFile);
        byte[] buf = new byte[1024]; // 1KBづつ読み込む
        int size = 0;
        long completeSize = 0;

        InputStream is = response.getEntity().getContent();
        // The loop ends when read returns 0 or -1 at end of stream.
        while ((size = is.read(buf)) > 0) {
            try{
                // A 20 ms pause per 1 KB chunk holds throughput to about 50 KB per second at most.
                Thread.sleep(20);
            }catch(Exception e){}

            if (size == 0){
                continue;
            }

            completeSize += size;
            // Multiplies before dividing in long arithmetic to get a whole percent, e.g. 512 of
            // 2048 bytes gives 51200 / 2048 = 25.
            int completePercent = (int)((completeSize * 100) / fileLen);
            // ダウンロードの進捗をBroadcastReceiverに知らせる
            registerDownloadBroadcastReceiver(completePercent,fileName);


            fileOutputStream.write(buf, 0, size);
        }
        fileOutputStream.close();
        return;
    }

    /**
     * Compares canonical paths, so '..' segments and symbolic links are resolved before the check.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        // The trailing separator keeps a sibling such as /a/bc from matching the base /a/b.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
    /**
     * Sends an implicit broadcast with action DOWNLOAD_PROGRESS_ACTION and extras completePercent
     * and filename to any receiver registered for that action.
     */
    protected void registerDownloadBroadcastReceiver(int completePercent,String filename){
        Intent intent = new Intent();
        intent.putExtra("completePercent",completePercent);
        intent.putExtra("filename",filename);
        intent.setAction("DOWNLOAD_PROGRESS_ACTION");
        getBaseContext().sendBroadcast(intent);
    }
    /**
     * Posts a new notification that opens StoreActivity when tapped and returns the id it used.
     * The first call posts id 0, leaves number at 1 and returns 0.
     */
    public int newNotification(String title,int completePercent){
        mManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if(nBuilder == null) {
            nBuilder = new Notification.Builder(getApplicationContext());
        }

        Intent intent = new Intent(getApplicationContext(), StoreActivity.class);
        // On Android 12 (API level 31, VERSION_CODES.S) and later a PendingIntent must state
        // whether it is mutable, so FLAG_IMMUTABLE is passed there and 0 on earlier versions.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);

        nBuilder.setSmallIcon(R.drawable.ic_launcher);
        nBuilder.setTicker(getString(R.string.downloading));
        nBuilder.setNumber(number);
        nBuilder.setContentTitle(title)
                .setContentText(Integer.toString(completePercent) + "%")
                .setContentIntent(contentIntent);

        n = nBuilder.build();
        mManager.notify(number, n);
        number++;
        return number-1;
    }

    /**
     * Reposts notification num with a download-complete prefix at 100% and a downloading prefix
     * below 100%. nBuilder must already exist.
     */
    public void updateNotification(String title,int completePercent,int num){
        mManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if(n == null){
            n = new Notification();
        }
        PendingIntent contentIntent;
        Intent intent;

        intent = new Intent(getApplicationContext(), StoreActivity.class);

        contentIntent = PendingIntent.getActivity(this, 0, intent, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);

        nBuilder.setSmallIcon(R.drawable.ic_launcher);
        nBuilder.setTicker(getString(R.string.downloading));
        nBuilder.setNumber(num);
        // Only exactly 100 selects the completed title.
        if(completePercent == 100){
            nBuilder.setContentTitle("ダウンロード完了:"+title)
                    .setContentText(Integer.toString(completePercent) + "%")
                    .setContentIntent(contentIntent);
            n = nBuilder.build();
        }else{
            nBuilder.setContentTitle("ダウンロード中:"+title)
                    .setContentText(Integer.toString(completePercent) + "%")
                    .setContentIntent(contentIntent);
            n = nBuilder.build();
        }
        mManager.notify(num, n);
    }

    /**
     * Replaces notification num with a cancelled message. It relies on nBuilder and mManager set
     * by newNotification.
     */
    public void cancelNotification(String title,int num){
        PendingIntent contentIntent;
        Intent intent;

        intent = new Intent(getApplicationContext(), StoreActivity.class);

        contentIntent = PendingIntent.getActivity(this, 0, intent, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);

        nBuilder.setSmallIcon(R.drawable.ic_launcher);
        nBuilder.setTicker(getString(R.string.downloading));
        nBuilder.setNumber(num);
        nBuilder.setContentTitle(title)
                .setContentText("キャンセルされました。")
                .setContentIntent(contentIntent);
        n = nBuilder.build();
        mManager.notify(num, n);

    }
}
