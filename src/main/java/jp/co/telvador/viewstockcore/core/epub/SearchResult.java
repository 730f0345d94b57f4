/*
 * Holds one search hit: a table-of-contents label with its start and end span, or a page, file
 * name, search string and hit sentence.
 */
package jp.co.telvador.viewstockcore.core.epub;

import java.io.Serializable;

/**
 *
 * 目次ラベルなどを取得するためのクラス
 */
public class SearchResult implements Serializable {
	private static final long serialVersionUID = 3804100003278602911L;

	// 目次用
	public String mokujiStr;
	public int start;  //textviewの始まり
	public int end;    //textviewの終わり

	// 本文用
	public int page;   // ページ順
	public String filename;
	public String searchStr;
	public String hitSentence;
}
