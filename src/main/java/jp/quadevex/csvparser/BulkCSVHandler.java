/*
 * Gathers every record of one parse in memory: startRecord and startValue create fresh holders,
 * character and endValue fill them, and endRecord stores the finished record as a String array.
 */
package jp.quadevex.csvparser;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects all records of the document.
 */
public class BulkCSVHandler implements CSVHandler {

    /**
     * One String[] per record in input order; blank lines give zero-length arrays.
     */
    private List recordList;
    
    private List valueList;

    private StringBuffer valueBuffer;

    public boolean startDocument() {
        // Recreated on each parse, so records from an earlier parse are discarded.
        recordList = new ArrayList();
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
        recordList.add(valueList.toArray(new String[valueList.size()]));
        return false;
    }

    public String[][] getRecords() {
        return (String[][]) recordList.toArray(new String[recordList.size()][]);
    }

    public boolean endDocument() {
        return false;
    }

}
