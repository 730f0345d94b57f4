/*
 * Holds one menu entry: display title, TYPE_URL or TYPE_WIC, link URL (null for TYPE_WIC) and
 * analytics tracking name.
 */
package jp.co.telvador.viewstockcore.ui;

public class IryoJohoStruct {
	public static final int TYPE_URL = 2;
	public static final int TYPE_WIC = 1;
	
	String abst = "";
	String url = "";
	Integer type;
	String trackingName;
	
	public IryoJohoStruct( String abst, Integer type, String url, String trackingName ){
		this.abst = abst;
		this.type = type;
		this.url = url;
		this.trackingName = trackingName;
	}
}
