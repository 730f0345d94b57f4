package jp.co.telvador.viewstockcore.core.pdf;

import jp.co.telvador.viewstockcore.db.PdfHighlightData;

/**
 * Highlight with a memo; its toString adds a memo preview under the highlight's own text for list
 * rows.
 */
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

		String tmp = "";
		// Only the first line is shown; a newline at index 0 is not treated as a break, so the
		// whole memo is shortened instead.
		if (memo.indexOf("\n") > 0) {
			tmp = tranString(memo.substring(0, memo.indexOf("\n")), 20);
		} else {
			tmp = tranString(memo, 20);
		}
		sb.append(tmp);
		return sb.toString();
	}

	/**
	 * A string longer than index is cut to index - 1 characters plus "...", so with 20 a
	 * 30-character memo becomes 19 characters and "...".
	 */
	public String tranString(String string, int index) {
		if (string.length() > index) {
			return string.substring(0, index - 1) + "...";
		} else {
			return string;
		}
	}
}
