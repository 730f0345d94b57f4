/*
 * Plain holder for one dictionary row; callers set the public fields after construction.
 */
package jp.co.telvador.viewstockcore.core.epub;

public class DictListData
{
	public String entry = "";
	public String fullentry;
	public String yomi;
	public String explanation;
	public String jp_EUR;
	public String abbreviation;
	
	public DictListData(String entry)
	{
		this.entry  = entry;
	}
}
