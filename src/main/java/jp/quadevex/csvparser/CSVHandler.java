package jp.quadevex.csvparser;

/**
 * Receives parse events. Each callback returns true to stop parsing.
 */
public interface CSVHandler {

    /**
     * Called before any input is read; returning true skips the whole parse.
     */
    boolean startDocument();

    boolean startRecord();

    boolean startValue();

    boolean character(char c);

    boolean endValue();

    boolean endRecord();

    boolean endDocument();

}
