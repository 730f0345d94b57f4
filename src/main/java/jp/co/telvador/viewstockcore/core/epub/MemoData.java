/*
 * Wraps a HighlightData that has a memo, so a list row shows the parent label and the start of the
 * memo. The constructor passes every field of the given object to the parent constructor. toString
 * appends a newline and the memo's first line, shortened by tranString.
 */
package jp.co.telvador.viewstockcore.core.epub;

import jp.co.telvador.viewstockcore.db.HighlightData;

/**
 * メモ一覧表示に使用するデータクラス
 */
public class MemoData extends HighlightData {
	 
	public MemoData(HighlightData hlData) { 
		super(hlData.bookId,
			  hlData.contentTitle,
			  hlData.gpsInfo,
			  hlData.highlightNo,
			  hlData.manifestId,
			  hlData.beginNodeNo,
			  hlData.beginNodeNoOffset,
			  hlData.endNodeNo,
			  hlData.endNodeNoOffset,
			  hlData.pageNumber,
			  hlData.updateDate,
			  hlData.deletedFlag,
			  hlData.unsentFlag,
			  hlData.memo); 
	}
	
	/**
	 * メモリストのラベルに表示する文字列の作成 <br />
	 * 書式：親クラスの文字列 + 改行 + メモ文字列の頭出し
	 */
	@Override
	public String toString() {
		int memoMaxLen = 20;
		String memoLabel;
		// indexOf > 0 needs a newline after the first character. "buy milk\nlater" gives "buy
		// milk", while a memo starting with a newline is used whole. memo must be non-null.
		if (memo.indexOf("\n") > 0) {
			String oneLineMemo = memo.substring(0, memo.indexOf("\n"));
			memoLabel = tranString(oneLineMemo, memoMaxLen);
		} else {
			memoLabel = tranString(memo, memoMaxLen);
		}
		return super.toString() + "\n" + memoLabel;
	}
	
	/** 文字列を指定の長さにして、最後に"..."を付加する */
	public String tranString(String tran, int maxLen) {
		String rtnString;
		if (tran.length() > maxLen) {
			// With maxLen 20, a 25-character text keeps its first 19 characters plus "...", 22 in
			// all. A text of exactly 20 characters is returned unchanged.
			rtnString = tran.substring(0,maxLen-1) + "...";
		} else {
			rtnString = tran;
		}
		return rtnString;
	}
	
	private static final long serialVersionUID = -6735243156698978883L;
}
