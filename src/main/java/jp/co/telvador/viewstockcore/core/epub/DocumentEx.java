/*
 * A jsoup Document whose toString writes the HTML into a builder presized to 330752 characters and
 * logs how many milliseconds that took.
 */
package jp.co.telvador.viewstockcore.core.epub;

import android.util.Log;

import org.jsoup.nodes.Document;

public class DocumentEx extends Document 
{
	public DocumentEx(String baseUri) {
		super(baseUri);
	}

	@Override
	public String toString()
	{
		long t = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder(330752);
		outerHtml(sb);
		Log.e("tfffffff4" , "" + (System.currentTimeMillis() - t));

		return new String(sb);
	}
}
