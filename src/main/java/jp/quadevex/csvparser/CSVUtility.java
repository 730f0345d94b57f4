/*
 * Contract offering whole-stream parsing into records or a wrapping CSVReader for record-by-record
 * reading.
 */
package jp.quadevex.csvparser;

import java.io.IOException;
import java.io.Reader;

public interface CSVUtility {

    String[][] parse(Reader in) throws IOException;

    CSVReader createCSVReader(Reader in);

}
