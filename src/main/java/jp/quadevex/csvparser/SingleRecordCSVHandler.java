/*
 * Keeps the values of the first record only, filling holders the same way as BulkCSVHandler;
 * because endRecord returns true, the parser stops right after that record.
 */
package jp.quadevex.csvparser;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects only the first record; parsing stops at its end.
 */
public class SingleRecordCSVHandler implements CSVHandler {

    private List valueList;
    
    private StringBuffer valueBuffer;
    
    public boolean startDocument() {
        return false;
    }
    
    public boolean startRecord() {
        valueList = new ArrayList();
        return false;
    }
    
    public boolean startValue() {
        valueBuffer = new StringBuffer();
        return false;
    }
    
    public boolean character(final char c) {
        valueBuffer.append(c);
        return false;
    }
    
    public boolean endValue() {
        valueList.add(valueBuffer.toString());
        return false;
    }
    
    public boolean endRecord() {
        // Stopping here means endDocument is reached only when the input holds no record.
        return true;
    }
    
    /**
     * Returns null when no record was started, e.g. for empty input; a blank first line gives a
     * zero-length array.
     */
    public String[] getRecord() {
        if (valueList == null) {
            // no records
            return null;
        }
        return (String[]) valueList.toArray(new String[valueList.size()]);
    }
    
    public boolean endDocument() {
        return false;
    }
    
}
