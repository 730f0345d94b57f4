package jp.co.telvador.viewstockcore.ui.library;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import jp.co.telvador.viewstockcore.db.LibraryBook;

/**
 * Base of the book list adapters: rows are the books of the last query result, in its order.
 * Subclasses build a row for a book in {@link #getView(int, LibraryBook, View, ViewGroup)}.
 */
public abstract class KeyedResultAdapter extends BaseAdapter {

    private QueryResult<LibraryBook> result;

    /**
     * Replaces the rows and redraws the list. A null result (a failed query) shows no rows.
     */
    public void setResult(QueryResult<LibraryBook> result) {
        this.result = result;
        notifyDataSetChanged();
    }

    public LibraryBook getResultAt(int position) {
        return result.getItemAt(position);
    }

    public abstract View getView(int position, LibraryBook book, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        if (result == null) {
            return 0;
        }
        return result.getSize();
    }

    @Override
    public Object getItem(int position) {
        return getResultAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position, getResultAt(position), convertView, parent);
    }
}
