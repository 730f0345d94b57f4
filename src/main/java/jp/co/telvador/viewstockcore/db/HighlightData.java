/*
 * Holds one highlighted text range in a book as begin and end node numbers with character offsets
 * inside those nodes, plus page, memo, timestamp and flags. One constructor stores every value as
 * given; the other parses an HTML fragment with Jsoup and derives the range from it. In that
 * parse, the body element is dropped first, then either a lone span supplies the node and offsets
 * or a leading "offsetinfo" element supplies the offsets while the span helpers supply the node
 * numbers. getUpdateDate formats the millisecond timestamp for toString and toJSON.
 */
package jp.co.telvador.viewstockcore.db;

import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.telvador.viewstockcore.core.epub.ViewStockHtmlHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HighlightData implements Serializable {
    /**
     * Generated serial version UID
     */
    private static final long serialVersionUID = -5760888408324207200L;
    public String bookId;
    public String contentTitle;
    public String gpsInfo;
    public int highlightNo;
    public String manifestId;
    public String memo;
    public int beginNodeNo;
    public int beginNodeNoOffset;
    public int endNodeNo;
    public int endNodeNoOffset;
    public int pageNumber;
    public long updateDate;
    public boolean deletedFlag;
    public boolean unsentFlag;

    /**
     * True when the range starts and ends in the same node, so both offsets apply to one node.
     */
    public boolean isHighlightInTheSameNode() {
        return beginNodeNo == endNodeNo;
    }

    public HighlightData(String bookId, String contentTitle, String gpsInfo,
                         int highlightNo, String manifestId, int beginNodeNo,
                         int beginNodeNoOffset, int endNodeNo, int endNodeNoOffset,
                         int pageNumber, long updateDate, boolean deletedFlag,
                         boolean unsentFlag, String memo) {
        this.bookId = bookId;
        this.contentTitle = contentTitle;
        this.gpsInfo = gpsInfo;
        this.highlightNo = highlightNo;
        this.manifestId = manifestId;
        this.beginNodeNo = beginNodeNo;
        this.beginNodeNoOffset = beginNodeNoOffset;
        this.endNodeNo = endNodeNo;
        this.endNodeNoOffset = endNodeNoOffset;
        this.pageNumber = pageNumber;
        this.updateDate = updateDate;
        this.deletedFlag = deletedFlag;
        this.unsentFlag = unsentFlag;
        this.memo = memo;
    }

    public HighlightData(String bookId, String contentTitle, String gpsInfo,
                         int highlightNo, String manifestId, String html, int pageNumber,
                         long updateDate, boolean deletedFlag, boolean unsentFlag, String memo) {
        this.bookId = bookId;
        this.contentTitle = contentTitle;
        this.gpsInfo = gpsInfo;
        this.highlightNo = highlightNo;
        this.manifestId = manifestId;
        this.pageNumber = pageNumber;
        this.updateDate = updateDate;
        this.deletedFlag = deletedFlag;
        this.unsentFlag = unsentFlag;

        Document topDoc = Jsoup.parse(html);
        Element body = topDoc.body();
        // getAllElements lists the body element itself first, followed by its descendants in
        // document order.
        Elements spanNodes = body.getAllElements();

        // Drops the body entry so the selection's own elements start at index 0.
        removeBodyTag(spanNodes);

        // This branch runs when there is one element or the first is not "offsetinfo". For
        // example, newOffset="5" and selectedLength="12" give beginNodeNoOffset 5 and
        // endNodeNoOffset 17. A missing attribute reads as "", which makes Integer.parseInt throw
        // NumberFormatException.
        if (!isMultipSpan(spanNodes)) {
            Element singleSpanElement = spanNodes.first();
            int spanNodeNo = ViewStockHtmlHelper.extraNodeNo(singleSpanElement);
            beginNodeNo = spanNodeNo;
            endNodeNo = beginNodeNo;

            int startIndex = Integer.parseInt(singleSpanElement
                    .attr("newOffset"));
            int selectedLength = Integer.parseInt(singleSpanElement
                    .attr("selectedLength"));
            Log.v("Highlight data beginIndex->", startIndex + "");

            beginNodeNoOffset = startIndex;
            endNodeNoOffset = beginNodeNoOffset + selectedLength;

        } else {
            // Must run before the span helpers, because it removes the offsetinfo element they
            // would otherwise see.
            getOffsetInfoAndRemoveOffsetTag(spanNodes);
            // A start offset of zero moves the begin node back by one. For example, a first span
            // numbered 8 gives beginNodeNo 8 when the offset is 3, and 7 when it is 0.
            if (beginNodeNoOffset != 0) {
                beginNodeNo = ViewStockHtmlHelper.getFirstViewStockSpanNo(spanNodes);
            } else {
                beginNodeNo = ViewStockHtmlHelper.getFirstViewStockSpanNo(spanNodes) - 1;
            }
            endNodeNo = ViewStockHtmlHelper.getLastViewStockNodeNo(spanNodes);
        }
    }

    /**
     * Reads both offsets from the element at index 0 and removes it, so only the spans remain in
     * the list.
     */
    private void getOffsetInfoAndRemoveOffsetTag(Elements spanNodes) {
        beginNodeNoOffset = Integer.parseInt(spanNodes
                .get(0).attr("startOffset"));
        endNodeNoOffset = Integer.parseInt(spanNodes
                .get(0).attr("endOffset"));
        spanNodes.remove(0);
    }

    private boolean isMultipSpan(Elements spanNodes) {
        // Both conditions are required, so an "offsetinfo" element standing alone takes the
        // single-span path.
        return spanNodes.size() > 1 && spanNodes.get(0).nodeName().equals("offsetinfo");
    }

    private void removeBodyTag(Elements spanNodes) {
        // The size check keeps a lone body element in the list, so first() in the single-span path
        // still finds an element.
        if (spanNodes.size() > 1) {
            if (spanNodes.get(0).nodeName().toLowerCase().equals("body")) {
                spanNodes.remove(0);
            }
        }

    }

    //update date
    public String getUpdateDate(String format) {
        // SimpleDateFormat uses the device's default time zone and locale, so the same timestamp
        // can format differently on different devices.
        Date d = new Date(updateDate);
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(d).toString();
    }

    @Override
    public String toString() {
        return pageNumber + ":" + getUpdateDate("yyyy/MM/dd HH:mm");
    }

    /**
     * Serializes only a subset of the fields, with the date formatted to seconds; on JSONException
     * it returns an empty string instead of throwing.
     */
    public String toJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("bookId", this.bookId);
            obj.put("highlightNo", this.highlightNo);
            obj.put("manifestId", this.manifestId);
            obj.put("pageNumber", this.pageNumber);
            obj.put("updateDate", this.getUpdateDate("yyyy/MM/dd HH:mm:ss"));
            obj.put("memo", this.memo);
            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

}
