/*
 * Contract for event-driven CSV parsers that report a Reader's content to a CSVHandler.
 */
package jp.quadevex.csvparser;

import java.io.IOException;
import java.io.Reader;

public interface CSVParser {

    void parse(Reader reader, CSVHandler handler) throws IOException;

}
