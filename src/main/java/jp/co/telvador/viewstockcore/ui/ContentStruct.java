/*
 * Holds a title and image name for one list entry; url keeps its default.
 */
package jp.co.telvador.viewstockcore.ui;

public class ContentStruct {
	String title="title";
	String Image="Image";
	String url="url";

	ContentStruct(String _title,String _Image){
		title=_title;
		Image=_Image;
	}

}
