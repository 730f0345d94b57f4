/*
 * Copy of a highlight whose toString adds the memo's first line, shortened to 20 characters, below
 * the parent's own text, so list rows show both.
 */
package jp.co.telvador.viewstockcore.core.pdf;

import jp.co.telvador.viewstockcore.db.PdfHighlightData;

public class PdfMemoData extends PdfHighlightData {

	public PdfMemoData(PdfHighlightData pdfHighlightData) {
		super(pdfHighlightData.bookId, pdfHighlightData.contentTitle, pdfHighlightData.gpsInfo, pdfHighlightData.highlightNo,
				pdfHighlightData.startPointX, pdfHighlightData.startPointY, pdfHighlightData.endPointX, pdfHighlightData.endPointY,
				pdfHighlightData.pageNumber, pdfHighlightData.updateDate, pdfHighlightData.deletedFlag, pdfHighlightData.unsentFlag, pdfHighlightData.memo);
	}

	private static final long serialVersionUID = -6132054388693330168L;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append("\n");

		String memoLabel = "";
		// The index must be above 0, so a memo that begins with a newline is shortened as a whole.
		// For "abc\ndef" the label is "abc". memo is expected to be non-null here, since the memo
		// list only wraps highlights that have one.
		if (memo.indexOf("\n") > 0) {
			memoLabel = tranString(memo.substring(0, memo.indexOf("\n")), 20);
		} else {
			memoLabel = tranString(memo, 20);
		}
		sb.append(memoLabel);
		return sb.toString();
	}

	/**
	 * A string longer than maxLen is cut to maxLen - 1 characters plus "...", so with 20 a
	 * 30-character memo becomes 19 characters and "...".
	 */
	public String tranString(String string, int maxLen) {
		if (string.length() > maxLen) {
			return string.substring(0, maxLen - 1) + "...";
		} else {
			return string;
		}
	}
}
