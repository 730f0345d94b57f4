/*
 * Holds one PDF highlight as a serializable value with public fields, built either from stored
 * values or from a selection rectangle on a page. The selection constructor encodes the rectangle
 * in contentTitle as a one-element JSON array, with y measured from the opposite page edge, and
 * marks the highlight as new and unsent. getUpdateDate formats updateDate, and toString and toJSON
 * both rely on it.
 */
package jp.co.telvador.viewstockcore.db;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfHighlightData implements Serializable {
    private static final long serialVersionUID = 2550472589670423464L;
    public String bookId;
    public String contentTitle;
    public String gpsInfo;
    public int highlightNo;
    public float startPointX;
    public float startPointY;
    public float endPointX;
    public float endPointY;
    public int pageNumber;
    public int naviId;
    public long updateDate;
    public boolean deletedFlag;
    public boolean unsentFlag;
    public String memo;

    public PdfHighlightData(String bookId, String contentTitle, String gpsInfo, int highlightNo,
        float startPointX, float startPointY, float endPointX, float endPointY, int pageNumber,
        long unixtime, boolean deletedFlag, boolean unsentFlag, String memo) {

        this.bookId = bookId;
        this.contentTitle = contentTitle;
        this.gpsInfo = gpsInfo;
        this.highlightNo = highlightNo;
        this.startPointX = startPointX;
        this.startPointY = startPointY;
        this.endPointX = endPointX;
        this.endPointY = endPointY;
        this.pageNumber = pageNumber;
        // naviId is always pageNumber plus one, so page 0 gives naviId 1.
        this.naviId = pageNumber + 1;
        this.updateDate = unixtime;
        this.deletedFlag = deletedFlag;
        this.unsentFlag = unsentFlag;
        this.memo = memo;
    }

    public PdfHighlightData(LibraryBook libraryBook, String gpsInfo,
                            float startPointX, float startPointY, float endPointX, float endPointY, int pageNumber,
                            float pageHeight, Boolean zeroSizeFlag) {
        JSONObject contentOjb = new JSONObject();
        try {
            contentOjb.put("x", startPointX);
            // The y coordinate is flipped against pageHeight. With pageHeight 800, start (100,
            // 700) and end (300, 650), x is 100, y is 100, w is 200 and h is (800 − 650) − 100 =
            // 50.
            float y = pageHeight - startPointY;
            contentOjb.put("y", y);
            // When zeroSizeFlag is true, w and h are written as 0 whatever the end point is.
            if (zeroSizeFlag == false) {
                float width = endPointX - startPointX;
                contentOjb.put("w", width);
                float height = (pageHeight - endPointY) - (y);
                contentOjb.put("h", height);
            } else {
                contentOjb.put("w", 0);
                contentOjb.put("h", 0);
            }
        } catch (Exception e) {

        }
        JSONArray jsonArray=new JSONArray();
        jsonArray.put(contentOjb);
        this.bookId = libraryBook.getBookId();
        this.contentTitle =jsonArray.toString();
        this.gpsInfo = gpsInfo;
        // A new highlight has highlightNo -1, updateDate 0 and unsentFlag true; the raw start and
        // end points are kept in the fields alongside the JSON form.
        this.highlightNo = -1;
        this.startPointX = startPointX;
        this.startPointY = startPointY;
        this.endPointX = endPointX;
        this.endPointY = endPointY;
        this.pageNumber = pageNumber;
        this.naviId = pageNumber + 1;
        this.updateDate = 0;
        this.deletedFlag = false;
        this.unsentFlag = true;
        this.memo = null;
    }

    /**
     * Treats updateDate as epoch milliseconds and formats it with the given pattern in the JVM's
     * default time zone; a new SimpleDateFormat is built on each call.
     */
    public String getUpdateDate(String dateFormat) {
        Date date = new Date(updateDate);
        return new SimpleDateFormat(dateFormat).format(date).toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(pageNumber+1);
        sb.append(":");
        sb.append(getUpdateDate("yyyy/MM/dd HH:mm"));
        return sb.toString();
    }

    /**
     * Returns the JSON text, with the date formatted as yyyy/MM/dd HH:mm:ss, or "" if building it
     * throws JSONException; contentTitle, the coordinates and the flags are left out.
     */
    public String toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("bookId", bookId);
            jsonObject.put("highlightNo", highlightNo);
            jsonObject.put("pageNumber", pageNumber);
            jsonObject.put("updateDate", getUpdateDate("yyyy/MM/dd HH:mm:ss"));
            // With org.json, putting a null value removes the key, so a highlight without a memo
            // has no memo entry in the output.
            jsonObject.put("memo", memo);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }


}
