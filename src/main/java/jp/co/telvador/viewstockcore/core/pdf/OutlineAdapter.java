/*
 * Adapts a list of OutlineLink entries to single TextView rows: row i shows links.get(i), its id
 * is i, and getItemPosition maps a link back to its row. A convert view is reused only when it is
 * a TextView. The document's page count bounds which page numbers are printed.
 */
package jp.co.telvador.viewstockcore.core.pdf;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import org.ebookdroid.core.codec.OutlineLink;
import org.ebookdroid.droids.pdf.codec.PdfDocument;

/**
 * Rows of the outline dialog: each link's title, indented by its level, and its page number; the
 * selected link is shown in bold.
 */
public class OutlineAdapter extends BaseAdapter {

    private final Context context;
    private final List<OutlineLink> links;
    private final OutlineLink selected;
    private final int pageCount;

    public OutlineAdapter(final Context context, final PdfDocument document, final List<OutlineLink> links,
            final OutlineLink selected) {
        this.context = context;
        this.links = links;
        this.selected = selected;
        // Without a document there is no upper bound, so any positive targetPage is shown.
        this.pageCount = document != null ? document.getPageCount() : Integer.MAX_VALUE;
    }

    @Override
    public int getCount() {
        return links.size();
    }

    @Override
    public OutlineLink getItem(final int position) {
        return links.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    /** The row of link, or -1 when it is not listed. */
    public int getItemPosition(final OutlineLink link) {
        return links.indexOf(link);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        final float density = context.getResources().getDisplayMetrics().density;
        final OutlineLink link = getItem(position);
        final int pad = (int) (12 * density);
        // Each level adds 16dp of indent to the 12dp base. For example, at density 2 and level 2
        // the left padding is 24 + 32 * 2 = 88 px.
        view.setPadding(pad + (int) (16 * density) * link.level, pad, pad, pad);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // The comparison is by identity, so only the instance passed as selected turns bold, not
        // an equal copy.
        view.setTypeface(null, link == selected ? Typeface.BOLD : Typeface.NORMAL);
        // A page of 0 or less, or one past the last page, shows the title alone.
        final boolean hasPage = link.targetPage > 0 && link.targetPage <= pageCount;
        view.setText(hasPage ? link.title + "  …  " + link.targetPage : link.title);
        return view;
    }
}
