/*
 * Extends the keyed result adapter with a filter that hides rows by text and by label membership.
 * setResult copies the query result into bookList and resets posMap to an identity mapping.
 * setLabelMaster records which book ids belong to a label, with their lowercased tables of
 * contents. The Filter builds a new posMap on a worker thread and swaps it in on the UI thread.
 * Every positional method reads through posMap, so row positions refer to the filtered view while
 * item ids stay indexes into the full result.
 */
package jp.co.telvador.viewstockcore.ui.library;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import jp.co.telvador.viewstockcore.db.BookLabelLink;
import jp.co.telvador.viewstockcore.db.LabelMaster;
import jp.co.telvador.viewstockcore.db.LibraryBook;

abstract class KeyedResultWithFilterAdapter extends KeyedResultAdapter
        implements Filterable {

    /**
     * One filter instance is returned by every getFilter call.
     */
    private ItemFilter mFilter = new ItemFilter();

    /**
     * Maps a visible row position to an index into bookList; for example {0→2, 1→5} shows only the
     * third and sixth books of the result.
     */
    private HashMap<Integer, Integer> posMap = new HashMap<>();

    /**
     * Holds the full, unfiltered result; filtering never removes entries from it.
     */
    private ArrayList<LibraryBook> bookList = new ArrayList<>();
    private HashSet<String> visibleBookIds = new HashSet<>(); // ラベルに含まれる本のID
    private HashMap<String, String> bookTocMap = new HashMap<>(); // 本の目次

    @Override
    public int getCount() {
        // After filtering, posMap holds only matching rows: the labelled books that match, several
        // of which may share one book id.
        return posMap.size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike getResultAt, a position with no mapping yields null here, because unboxing the
        // missing Integer throws and the exception is caught.
        try {
            return bookList.get(posMap.get(position));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public LibraryBook getResultAt(int position) {
        // Throws for a position missing from posMap instead of returning null.
        return bookList.get(posMap.get(position));
    }

    @Override
    public long getItemId(int position) {
        // Returns the index into the full result, so a book keeps the same id whichever filter is
        // applied.
        return posMap.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        return getView(position, (LibraryBook) getItem(position), view, parent);
    }

    /**
     * Resets posMap to identity, so every result row shows, labelled or not, until the filter runs
     * again.
     */
    public void setResult(QueryResult<LibraryBook> result) {
        super.setResult(result);

        posMap.clear();

        bookList.clear();
        if (result != null) {
            for (int i = 0; i < result.getSize(); i++) {
                posMap.put(i, i);
                bookList.add(result.getItemAt(i));
            }
        }
    }

    /**
     * Ids and tables of contents accumulate across calls because nothing here clears them, and a
     * later link with the same book id replaces the stored table of contents; links with a null or
     * empty book id are skipped.
     */
    public void setLabelMaster(LabelMaster labelMaster) {
        for(BookLabelLink link : labelMaster.getBookLabelLinks()) {
            if(link.getBookId() != null && !link.getBookId().isEmpty()) {
                visibleBookIds.add(link.getBookId());
                bookTocMap.put(link.getBookId(), link.getToc().toLowerCase());
            }
        }
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A new map is built on this worker thread and handed to the UI thread in
            // publishResults; keys are always 0 to n-1 because each new key is the current size.
            HashMap<Integer, Integer> filteredPosMap = new HashMap<>();

            // Lowercasing the filter makes matching case-insensitive, in line with the titles,
            // names and tables of contents, which are lowercased before comparison.
            String filterString = constraint.toString().toLowerCase();

            ArrayList<LibraryBook> filterList = new ArrayList<>();

            //すべてのデータを取り出す
            for (int i = 0; i < bookList.size(); i++) {
                LibraryBook book = bookList.get(i);
                // タイトル or 作者名にフィルタ文字列を含むか
                boolean isMatch1 = book.getTitle().toLowerCase().contains(filterString);
                boolean isMatch2 = book.getTitle().toLowerCase().contains(filterString);
                boolean isLastNameMatch = book.getAuthor().getLastName().toLowerCase().contains(filterString);
                boolean isFirstNameMatch = book.getAuthor().getFirstName().toLowerCase().contains(filterString);

                boolean isMatch = isMatch1 || isMatch2 || isLastNameMatch || isFirstNameMatch;
                // 目次 にフィルタ文字列を含むか
                if(bookTocMap.containsKey(book.getBookId())) {
                    isMatch |= bookTocMap.get(book.getBookId()).contains(filterString);
                }
                // フィルタが空だったら、すべてマッチ
                if (constraint.toString().isEmpty())
                    isMatch = true;
                // ライブラリに含まれているか
                isMatch &= visibleBookIds.contains(book.getBookId());

                // Even an empty filter keeps only books whose id is in visibleBookIds: with a
                // labelled book at index 0 and an unlabelled one at index 1, an empty filter gives
                // {0→0}.
                if (isMatch) {
                    filteredPosMap.put(filteredPosMap.size(), i);
                    filterList.add(book);
                }
            }

            // publishResults reads only values; the count is the number of matching rows.
            FilterResults results = new FilterResults();
            results.values = filteredPosMap;
            results.count = filterList.size();

            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replacing the field as a whole means getCount and getItem switch to the new mapping
            // together before the redraw.
            posMap = (HashMap<Integer, Integer>) results.values;
            // 再描画
            try {
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
