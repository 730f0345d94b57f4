/*
 * Holds one article entry: the HTML summary shown in a row and the id used to fetch the full
 * article.
 */
package jp.co.telvador.viewstockcore.ui;

public class WICStruct{
	String abst = "";
	Integer id;

	public WICStruct(String abst, Integer id){
		this.abst = abst;
		this.id = id;
	}
}
