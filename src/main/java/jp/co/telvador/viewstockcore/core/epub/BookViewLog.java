/*
 * Records one reading session of a book and reports it to a server as JSON. The constructor notes
 * the start time, AddPageLog adds one entry per page shown and closes the previous entry's stay
 * time, and CloseBook closes the last entry and the whole session. GetLogJsonString then builds a
 * document with one "bookLogs" record plus one "pageLogs" record per page entry. PostData sends it
 * on a background task as the form field "json". CloseBook must run before building or posting,
 * because stay times remain 0 until it does.
 */
package jp.co.telvador.viewstockcore.core.epub;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.telvador.viewstockcore.PackageResourceLocalizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class BookViewLog {
	
	/**
	 * Session start in epoch milliseconds, set in the constructor.
	 */
	private long timestamp;
	/**
	 * Total session length in milliseconds, set only by CloseBook.
	 */
	private long staytime;
	private String userID;
	private String bookID;
	private String bookTitle;
	private String bookAuthor;
	private String bookPublisher;
	private Context context;
	
	/**
	 * Entries in the order the pages were shown.
	 */
	private List<pageLog> pageLogList;
	
	
	public BookViewLog(String userID, String bookTitle, String bookID, String bookAuthor, String bookPublisher, Context context)
	{
		pageLogList =  new  ArrayList<pageLog> ();
		this.userID = userID;
		this.bookTitle = bookTitle;
		this.bookID = bookID;
		this.bookAuthor = bookAuthor;
		this.bookPublisher = bookPublisher;
		this.timestamp = System.currentTimeMillis();
		this.context = context;
	}
	
	/**
	 * Formats the time in the default time zone as year, month, day, "T", hours, minutes, seconds,
	 * "." and three-digit milliseconds, each part zero-padded. Calendar counts months from 0,
	 * hence the +1.
	 */
	private String getTimeStampString(long timestamp)
	{
		Calendar c = Calendar.getInstance();

		c.setTimeInMillis(timestamp);

		DecimalFormat mf = new DecimalFormat("00");
		DecimalFormat miliff = new DecimalFormat("000");
		
		String retstring;
		retstring = "";
		retstring += c.get(Calendar.YEAR);
		retstring += mf.format(c.get(Calendar.MONTH)+ 1);
		retstring += mf.format(c.get(Calendar.DAY_OF_MONTH));
		retstring += "T";
		retstring += mf.format(c.get(Calendar.HOUR_OF_DAY));
		retstring += mf.format(c.get(Calendar.MINUTE));
		retstring += mf.format(c.get(Calendar.SECOND));
		retstring += ".";
		retstring += miliff.format(c.get(Calendar.MILLISECOND));
		
		return retstring;
	}

	/**
	 * Renders a duration with a fixed "0000" year and "00" month, the day of month minus one, then
	 * hours, minutes, seconds and a fixed "00" fraction.
	 */
	private String getStayTimeString(long timestamp)
	{
		Calendar c = Calendar.getInstance();

		c.setTimeInMillis(timestamp);

		DecimalFormat mf = new DecimalFormat("00");
		DecimalFormat miliff = new DecimalFormat("000");
		
		String retstring;
		retstring = "";
		retstring += "0000";
		retstring += "00";
		retstring += mf.format(c.get(Calendar.DAY_OF_MONTH) - 1);
		retstring += "T";
		retstring += mf.format(c.get(Calendar.HOUR_OF_DAY));
		retstring += mf.format(c.get(Calendar.MINUTE));
		retstring += mf.format(c.get(Calendar.SECOND));
		retstring += ".";
		retstring += "00";
		
		return retstring;
	}
	
	public void AddPageLog(int pageNumber, String currentNavTitle)
	{

		pageLog newpage=new pageLog();
		newpage.page = pageNumber;
		newpage.naviTitle = currentNavTitle;
		newpage.timestamp = System.currentTimeMillis();
		if (pageLogList.size() !=0)
		{
			// The previous page's stay time is the gap between its timestamp and this one; a page
			// shown at 1000 ms and followed at 4500 ms gets 3500.
			pageLogList.get(pageLogList.size()-1).staytime = newpage.timestamp - pageLogList.get(pageLogList.size()-1).timestamp;
			
		}
		
		pageLogList.add(newpage);
	}
	
	public void CloseBook()
	{
		long time = System.currentTimeMillis();
		// With no page entries, only the session total is set.
		if (pageLogList.size() !=0)
		{
			pageLogList.get(pageLogList.size()-1).staytime = time - pageLogList.get(pageLogList.size()-1).timestamp;	
		}
		this.staytime = time - this.timestamp;
	}

	// JSON文字列値として埋め込むためのエスケープ
	private static String jsonEscape(String value)
	{
		// Escapes only backslashes and double quotes. A null value comes back as null and, once
		// concatenated, appears as the text "null" inside quotes.
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	public String GetLogJsonString(String devicename,String manifestid)
	{

		String json = "";
		json += "{";
		json += "\"bookLogs\":[";
		json += "{";
		// Milliseconds are divided by 1000 in integer math, so 3500 becomes 3 seconds.
		json += "\"staytime\":" + (this.staytime / 1000) + ",";
		json += "\"timestamp\":" + "\"" + getTimeStampString(this.timestamp) + "\",";
		json += "\"bookId\":" + "\"" + jsonEscape(this.bookID) + "\",";
		json += "\"bookAuthor\":" + "\"" + jsonEscape(this.bookAuthor) + "\",";
		json += "\"bookTitle\":" + "\"" + jsonEscape(this.bookTitle) + "\",";
		json += "\"deviceName\":" + "\"" + jsonEscape(devicename) + "\",";
		json += "\"user\":" + "\"" + jsonEscape(this.userID) + "\"";
		json += "}";
		json += "],";
		json += "\"pageLogs\":[";
	
		for (int i=0;i<pageLogList.size();i++)
		{
			pageLog lgp = pageLogList.get(i);
			// A comma goes before every entry except the first, keeping the array valid.
			if (i !=0 )
			{
				json += ",";
			}
			json += "{";
			json += "\"staytime\":" + (lgp.staytime / 1000) + ",";
			json += "\"timestamp\":" + "\"" + getTimeStampString(lgp.timestamp) + "\",";
			json += "\"bookAuthor\":" + "\"" + jsonEscape(this.bookAuthor) + "\",";
			json += "\"bookId\":" + "\"" + jsonEscape(this.bookID) + "\",";
			json += "\"bookPublisher\":" + "\"" + jsonEscape(this.bookPublisher) + "\",";
			json += "\"bookTitle\":" + "\"" + jsonEscape(this.bookTitle) + "\",";
			json += "\"deviceName\":" + "\"" + jsonEscape(devicename) + "\",";
			json += "\"manifestId\":" + "\"" + "1" + "\",";
			json += "\"naviTitle\":" + "\"" + jsonEscape(lgp.naviTitle) + "\",";
			json += "\"pageIdx\":" + Integer.toString(lgp.page) + ",";
			json += "\"user\":" + "\"" + jsonEscape(this.userID) + "\"";
			json += "}";
		}
		json += "]";
		json += "}";

		return json;
	}
	
	public void PostData(String deviceName,String manifestid)
	{
	
		PostMessageTask postMessageTask = new PostMessageTask();
		// The JSON is built on the calling thread; only the request runs in the background.
		postMessageTask.execute(GetLogJsonString(deviceName, manifestid));
		
	    return;
	}
	
	
	private class pageLog
	{
		public int page;
		public String naviTitle;
		public long timestamp;
		public long staytime;
	}
	/**
	 * Returns the HTTP status code, or 0 when the request fails with an IOException.
	 */
	private class PostMessageTask extends AsyncTask<String,Integer,Integer> {
		 
	    @Override
	    protected Integer doInBackground(String... bodytext) {
	 
	        HttpPost httpPost;
			try {
				String url = PackageResourceLocalizer.getBookViewLogPutAccessLogURL(context);

				HttpClient	defaultHttpClient = new DefaultHttpClient();
		        httpPost = new HttpPost(url);
		        // The body is URL-encoded UTF-8 form data whose single "json" field holds the
		        // whole document.
		        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		 
		        // Post Dataの生成
		        List<NameValuePair> postDatas = new ArrayList<NameValuePair>();
		        postDatas.add(new BasicNameValuePair("json", bodytext[0]));
		        httpPost.setEntity(new UrlEncodedFormEntity(postDatas, "utf-8"));
		 
		        // 送信(POST実行)
		        HttpResponse response = defaultHttpClient.execute(httpPost);
		        HttpEntity entity = response.getEntity();
		        if (entity != null) {
		            // The response body is only printed to standard output.
		            String res = EntityUtils.toString( entity );
		            System.out.println(res);
		            System.out.println("length: " + entity.getContentLength());
		        }
		        return response.getStatusLine().getStatusCode();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return 0;

	    }
	}

}
