/*
 * Streams CSV text from a Reader one character at a time through a five-state machine and reports
 * it to a CSVHandler as events instead of building strings itself. The state records whether a
 * record is open, a delimiter was just read, or an unquoted, quoted or just-after-quote value is
 * in progress. Each character's branch emits events and picks the next state. Per record,
 * startRecord and endRecord enclose startValue, character and endValue groups, between
 * startDocument and endDocument. CR, LF and CRLF each end a record, and any callback returning
 * true stops parsing at once, skipping every later event including endDocument.
 */
package jp.quadevex.csvparser;

import java.io.IOException;
import java.io.Reader;

public class BasicCSVParser implements CSVParser {

    /**
     * Separates values; in every state it is tested before the quote and line-end checks.
     */
    private char delimiter;

    // Parser states
    private static final int NEW_RECORD = 1;

    /**
     * Just after a delimiter: a value is due but startValue has not been sent yet, so a line end
     * or end of input here still produces an empty value.
     */
    private static final int DELIMITED = 2;

    /**
     * Inside an unquoted value, where a quote is ordinary text.
     */
    private static final int VALUE = 3;

    /**
     * Inside a quoted value, where delimiters, CR and LF are ordinary characters.
     */
    private static final int QUOTED = 4;

    // A quote was read inside a quoted value: either an escaped quote or the closing quote
    private static final int ESCAPED = 5;

    /**
     * Uses a comma as delimiter.
     */
    public BasicCSVParser() {
        this(',');
    }

    public BasicCSVParser(final char delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * Reads the CSV data and reports it to the handler. Parsing stops as soon
     * as a handler callback returns true.
     */
    public void parse(final Reader reader, final CSVHandler handler) throws IOException {

        // If startDocument asks to stop, nothing is read from the reader.
        if (handler.startDocument()) {
            return;
        }

        // i holds the current character or -1 at end of input; the CR branches read one character
        // ahead into i and then continue, so that character is examined on the next pass without
        // another read.
        int i = reader.read();
        int c;
        int state = NEW_RECORD;
        while (i != -1) {
            c = i;
            switch (state) {
            case NEW_RECORD:
                // A leading delimiter opens the record with an empty first value, e.g. ",x" gives
                // "" and "x".
                if (c == delimiter) {
                    if (handler.startRecord()) {
                        return;
                    }
                    if (handler.startValue()) {
                        return;
                    }
                    if (handler.endValue()) {
                        return;
                    }
                    state = DELIMITED;
                } else if (c == '"') {
                    if (handler.startRecord()) {
                        return;
                    }
                    if (handler.startValue()) {
                        return;
                    }
                    state = QUOTED;
                } else if (c == '\r') {
                    // a following '\n' is handled by the next iteration
                    i = reader.read();
                    // A lone CR, including one at end of input, is an empty record; for CRLF
                    // nothing is sent here and the LF branch reports it.
                    if (i != '\n') {
                        if (handler.startRecord()) {
                            return;
                        }
                        if (handler.endRecord()) {
                            return;
                        }
                    }
                    continue;
                } else if (c == '\n') {
                    if (handler.startRecord()) {
                        return;
                    }
                    if (handler.endRecord()) {
                        return;
                    }
                    state = NEW_RECORD;
                } else {
                    if (handler.startRecord()) {
                        return;
                    }
                    if (handler.startValue()) {
                        return;
                    }
                    if (handler.character((char) c)) {
                        return;
                    }
                    state = VALUE;
                }
                break;
            case DELIMITED:
                if (c == delimiter) {
                    if (handler.startValue()) {
                        return;
                    }
                    if (handler.endValue()) {
                        return;
                    }
                } else if (c == '"') {
                    if (handler.startValue()) {
                        return;
                    }
                    state = QUOTED;
                } else if (c == '\r') {
                    i = reader.read();
                    // For CRLF the state stays DELIMITED so the LF branch emits the empty last
                    // value and ends the record; a lone CR does the same work here.
                    if (i != '\n') {
                        if (handler.startValue()) {
                            return;
                        }
                        if (handler.endValue()) {
                            return;
                        }
                        if (handler.endRecord()) {
                            return;
                        }
                        state = NEW_RECORD;
                    }
                    continue;
                } else if (c == '\n') {
                    if (handler.startValue()) {
                        return;
                    }
                    if (handler.endValue()) {
                        return;
                    }
                    if (handler.endRecord()) {
                        return;
                    }
                    state = NEW_RECORD;
                } else {
                    if (handler.startValue()) {
                        return;
                    }
                    if (handler.character((char) c)) {
                        return;
                    }
                    state = VALUE;
                }
                break;
            case VALUE:
                if (c == delimiter) {
                    if (handler.endValue()) {
                        return;
                    }
                    state = DELIMITED;
                } else if (c == '"') {
                    if (handler.character((char) c)) {
                        return;
                    }
                } else if (c == '\r') {
                    i = reader.read();
                    if (i != '\n') {
                        if (handler.endValue()) {
                            return;
                        }
                        if (handler.endRecord()) {
                            return;
                        }
                        state = NEW_RECORD;
                    }
                    continue;
                } else if (c == '\n') {
                    if (handler.endValue()) {
                        return;
                    }
                    if (handler.endRecord()) {
                        return;
                    }
                    state = NEW_RECORD;
                } else {
                    if (handler.character((char) c)) {
                        return;
                    }
                }
                break;
            case QUOTED:
                // Quoted text is reported verbatim, delimiters and line breaks included, until the
                // next quote.
                if (c == delimiter) {
                    if (handler.character((char) c)) {
                        return;
                    }
                } else if (c == '"') {
                    // The quote is held back until the next character shows whether it was doubled
                    // or closing.
                    state = ESCAPED;
                } else if (c == '\r') {
                    if (handler.character((char) c)) {
                        return;
                    }
                } else if (c == '\n') {
                    if (handler.character((char) c)) {
                        return;
                    }
                } else {
                    if (handler.character((char) c)) {
                        return;
                    }
                }
                break;
            case ESCAPED:
                if (c == delimiter) {
                    if (handler.endValue()) {
                        return;
                    }
                    state = DELIMITED;
                } else if (c == '"') {
                    if (handler.character((char) c)) {
                        return;
                    }
                    state = QUOTED;
                } else if (c == '\r') {
                    i = reader.read();
                    if (i != '\n') {
                        if (handler.endValue()) {
                            return;
                        }
                        if (handler.endRecord()) {
                            return;
                        }
                        state = NEW_RECORD;
                    }
                    continue;
                } else if (c == '\n') {
                    if (handler.endValue()) {
                        return;
                    }
                    if (handler.endRecord()) {
                        return;
                    }
                    state = NEW_RECORD;
                } else {
                    if (handler.character((char) c)) {
                        return;
                    }
                    state = VALUE;
                }
                break;
            }
            i = reader.read();
        }

        // Input ending right after a delimiter still owes an empty last value, e.g. "a," gives "a"
        // and "".
        if (state == DELIMITED) {
            if (handler.startValue()) {
                return;
            }
        }
        // A last line without a terminator is closed here, and an unterminated quoted value simply
        // ends at end of input; NEW_RECORD means the last record was already ended.
        if (state != NEW_RECORD) {
            if (handler.endValue()) {
                return;
            }
            if (handler.endRecord()) {
                return;
            }
        }
        // Reached only when no callback asked to stop.
        if (handler.endDocument()) {
            return;
        }
    }

    public char getDelimiter() {
        return delimiter;
    }

    /**
     * The field is read on every comparison, so a change made from a handler callback applies to
     * the rest of the current parse.
     */
    public void setDelimiter(final char delimiter) {
        this.delimiter = delimiter;
    }

}
