package jp.quadevex.csvparser;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

/**
 * CSVUtility on BasicCSVParser with the default delimiter ','.
 */
public class BasicCSVUtility implements CSVUtility {

    public BasicCSVUtility() {
    }

    /**
     * Parses the whole input at once; an empty line gives a zero-length record.
     */
    public String[][] parse(final Reader in) throws IOException {
        BulkCSVHandler handler = new BulkCSVHandler();
        new BasicCSVParser().parse(in, handler);
        return handler.getRecords();
    }

    /**
     * Returns a reader that parses one record per readRecord call, so a large file is never held
     * in memory. Closing it closes the given reader.
     */
    public CSVReader createCSVReader(final Reader in) {
        return new BasicCSVReader(in);
    }

    private static class BasicCSVReader extends CSVReader {

        private final PushbackReader source;

        private final CSVParser parser = new BasicCSVParser();

        BasicCSVReader(final Reader in) {
            this(new PushbackReader(in, 1));
        }

        private BasicCSVReader(final PushbackReader source) {
            super(source);
            this.source = source;
        }

        /**
         * Returns the values of the next record, or null at the end of the input. Empty lines
         * hold no values and are skipped.
         */
        public String[] readRecord() throws IOException {
            while (true) {
                SingleRecordCSVHandler handler = new SingleRecordCSVHandler();
                LastCharReader reader = new LastCharReader(source);
                parser.parse(reader, handler);
                // The parser looks one character past a CR to see whether LF follows; after a
                // lone CR that character already belongs to the next record, so it goes back.
                if (reader.last != -1 && reader.last != '\n') {
                    source.unread(reader.last);
                }
                String[] record = handler.getRecord();
                if (record == null || record.length > 0) {
                    return record;
                }
            }
        }
    }

    /**
     * Hands on single characters and remembers the last one read.
     */
    private static class LastCharReader extends Reader {

        private final Reader in;

        int last = -1;

        LastCharReader(final Reader in) {
            this.in = in;
        }

        public int read() throws IOException {
            last = in.read();
            return last;
        }

        public int read(final char[] cbuf, final int off, final int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            int c = read();
            if (c == -1) {
                return -1;
            }
            cbuf[off] = (char) c;
            return 1;
        }

        public void close() {
            // the wrapped reader stays open for the next record
        }
    }

}
