package jp.co.telvador.viewstockcore.ui.reading.index;

/**
 * One row of the IndexListView: the title that IndexListAdapter shows.
 */
public class Index {
    private final String mTitle;

    public Index(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }
}
