/*
 * Shows a document's outline as a full-window single-choice list and jumps to the entry the user
 * taps. On creation it reads the current page from the book settings, picks the first outline link
 * at or after that page, and scrolls the list to that link. A tap dismisses the dialog and passes
 * the click to the action registered under actions_gotoOutlineItem, which receives the same
 * parent, view, position and id.
 */
package jp.co.telvador.viewstockcore.core.pdf;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import jp.co.telvador.viewstockcore.R;

import org.ebookdroid.common.settings.books.BookSettings;
import org.ebookdroid.core.codec.OutlineLink;
import org.emdev.ui.actions.ActionController;
import org.emdev.utils.LayoutUtils;

/**
 * This dialog allows user to view document structure and navigate through it.
 */
public class OutlineDialog extends Dialog implements AdapterView.OnItemClickListener {

    final IActivityController base;

    final List<OutlineLink> outline;

    final ActionController<OutlineDialog> actions;

    public OutlineDialog(final IActivityController base, final List<OutlineLink> outlineLinks) {
        super(base.getContext());
        this.base = base;
        this.outline = outlineLinks;
        this.actions = new ActionController<OutlineDialog>(base, this);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutUtils.maximizeWindow(getWindow());

        setTitle(R.string.outline_title);

        final ListView outlineList = new ListView(getContext());
        outlineList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setContentView(outlineList);

        final BookSettings bs = base.getBookSettings();
        // Stays null when there are no book settings or every link lies before the current page,
        // and then the list is not scrolled.
        OutlineLink selected = null;
        if (bs != null) {
            final int currentPage = bs.currentPage.docIndex;
            // first outline entry whose target page is not before the current page
            for (final OutlineLink link : outline) {
                // targetPage is reduced by one before it is compared with docIndex. With docIndex
                // 4, a link whose targetPage is 5 matches (4 <= 4), but one whose targetPage is 4
                // does not.
                if (currentPage <= link.targetPage - 1) {
                    selected = link;
                    break;
                }
            }
        }

        final OutlineAdapter adapter = new OutlineAdapter(getContext(), base.getDocumentModel(), outline, selected);
        outlineList.setAdapter(adapter);
        outlineList.setOnItemClickListener(this);

        if (selected != null) {
            final int position = adapter.getItemPosition(selected);
            // A position of -1 is not passed to setSelection, so the list stays at its top.
            if (position != -1) {
                outlineList.setSelection(position);
            }
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        dismiss();
        actions.getOrCreateAction(R.id.actions_gotoOutlineItem).onItemClick(parent, view, position, id);
    }
}
