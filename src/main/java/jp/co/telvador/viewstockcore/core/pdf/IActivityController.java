package jp.co.telvador.viewstockcore.core.pdf;

import android.content.Context;

import jp.co.telvador.viewstockcore.ui.reading.MyMuPDFActivity;

import org.ebookdroid.common.settings.books.BookSettings;
import org.ebookdroid.droids.pdf.codec.PdfDocument;
import org.emdev.ui.actions.IActionController;

/**
 * What the PDF reader offers to its dialogs: its context, the open book's state and document, and
 * its actions (the parent of a dialog's ActionController, so R.id.actions_gotoOutlineItem runs on
 * the reader).
 */
public interface IActivityController extends IActionController<MyMuPDFActivity> {

    Context getContext();

    /** The open book's settings (current page), or null while no book is open. */
    BookSettings getBookSettings();

    /** The open document, or null while no book is open. */
    PdfDocument getDocumentModel();
}
