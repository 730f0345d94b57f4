package jp.co.telvador.viewstockcore.ui.library;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A query result that is already read into memory, so it stays usable after the library service
 * has been closed (LibraryActivity closes the service in onPause while its pages still hold the
 * last result).
 */
public class QueryResult<T> {

    private final List<T> items;

    public QueryResult(List<T> items) {
        this.items = items == null ? Collections.<T>emptyList() : new ArrayList<T>(items);
    }

    public int getSize() {
        return items.size();
    }

    public T getItemAt(int position) {
        return items.get(position);
    }

    /**
     * Nothing is held open; kept for the callers that close their results.
     */
    public void close() {
    }
}
