/*
 * Filtering Reader over another Reader whose subclasses return one record's values per readRecord
 * call.
 */
package jp.quadevex.csvparser;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

public abstract class CSVReader extends FilterReader {

    protected CSVReader(final Reader in) {
        super(in);
    }

    public abstract String[] readRecord() throws IOException;

}
