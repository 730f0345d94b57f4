/*
 * Opens a book stored as numbered pieces, joins them into a temporary copy on a background task,
 * then opens that copy as a PdfDocument and shows one page. goToPage is the one path for changing
 * pages: it clamps the index, records it in bookSettings and preferences, resets the page view,
 * renders a bitmap and reloads the page's marks. PdfPageView reports taps, swipes, marked regions
 * and size changes through its Listener methods, and the zoom model reports through zoomChanged.
 * Bookmarks are kept through PdfDatabaseHelper, and highlights and memos through
 * BookDatabaseHelper. closeBook undoes the opening and runs from onDestroy, or from the task when
 * it finishes after destruction.
 */
package jp.co.telvador.viewstockcore.ui.reading;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.core.epub.Configuration;
import jp.co.telvador.viewstockcore.core.pdf.IActivityController;
import jp.co.telvador.viewstockcore.core.pdf.OutlineDialog;
import jp.co.telvador.viewstockcore.core.pdf.PageViewZoomControls;
import jp.co.telvador.viewstockcore.core.pdf.PdfCommonListActivity;
import jp.co.telvador.viewstockcore.db.BookDatabaseHelper;
import jp.co.telvador.viewstockcore.db.LibraryBook;
import jp.co.telvador.viewstockcore.db.PdfDatabaseHelper;
import jp.co.telvador.viewstockcore.db.PdfHighlightData;
import jp.co.telvador.viewstockcore.utils.FileEncryptor;
import jp.co.telvador.viewstockcore.utils.StorageUtils;

import org.ebookdroid.common.settings.SettingsManager;
import org.ebookdroid.common.settings.books.BookSettings;
import org.ebookdroid.core.PageIndex;
import org.ebookdroid.core.codec.OutlineLink;
import org.ebookdroid.core.models.ZoomModel;
import org.ebookdroid.droids.pdf.codec.PdfDocument;
import org.emdev.ui.AbstractActionActivity;
import org.emdev.ui.actions.ActionController;
import org.emdev.ui.actions.ActionEx;
import org.emdev.ui.actions.ActionMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The PDF reader. Started with ACTION_VIEW, data = the book's path (kept as pieces path1..pathN)
 * and the extras bookTitle, bookId and libraryBook. It joins the pieces, shows one page at a time
 * in the binding direction chosen with PDFDirectionActivity, and handles zoom, outline, bookmarks,
 * highlights and memos.
 */
public class MyMuPDFActivity extends AbstractActionActivity<MyMuPDFActivity, MyMuPDFActivity.PdfController>
        implements PdfPageView.Listener, ZoomModel.ZoomListener, View.OnClickListener {

    private static final String TAG = "MyMuPDFActivity";

    /** Text of PDFDirectionActivity's first choice: the part of directionKey before "/". */
    static final String DIRECTION_LEFT = "左開き";

    /**
     * Prefix of the preference key for a book's last page. The key adds only the file name, so two
     * books with the same file name in different folders share one remembered page.
     */
    private static final String PREF_PAGE = "pdfCurrentPage/";

    /**
     * onActivityResult ignores results from any other request code.
     */
    private static final int REQUEST_LIST = 1;

    /** Result codes of the PdfCommonListActivity fragments. */
    private static final int RESULT_BOOKMARK = 1;
    private static final int RESULT_HIGHLIGHT = 4;

    /** The largest bitmap drawn for a page, in pixels. */
    private static final int MAX_PIXELS = 4096 * 2048;

    /** The reader's actions; it is also the parent controller of the outline dialog. */
    public static class PdfController extends ActionController<MyMuPDFActivity> implements IActivityController {

        public PdfController(final MyMuPDFActivity activity) {
            super(activity);
        }

        @Override
        public Context getContext() {
            // The controller's context is the reader activity itself.
            return getManagedComponent();
        }

        @Override
        public BookSettings getBookSettings() {
            // Null until showBook runs and again after closeBook.
            return getManagedComponent().bookSettings;
        }

        @Override
        public PdfDocument getDocumentModel() {
            // Null while the book is still opening, if opening failed, and after closeBook.
            return getManagedComponent().document;
        }
    }

    /**
     * Default shared preferences. They hold each book's last page and the direction flag written
     * by PDFDirectionActivity.
     */
    private SharedPreferences prefs;

    private String bookPath;
    private String bookId;
    private String bookTitle;
    private LibraryBook libraryBook;

    /**
     * Set only in onPostExecute. closeBook deletes the file it names.
     */
    private File joinedFile;
    private PdfDocument document;
    /**
     * Starts empty so the outline button can test it before the task delivers the document's list.
     */
    private List<OutlineLink> outline = Collections.emptyList();
    /**
     * currentPage() falls back to page 0 while this is null.
     */
    private BookSettings bookSettings;
    private int pageCount;
    /**
     * Size of the current page in page units. goToPage sets it, and render and boxesOf read it.
     */
    private float pageWidth;
    private float pageHeight;
    /**
     * Scale of the bitmap now shown. Zero means none is valid, which forces render to draw again.
     */
    private float renderedScale;
    /**
     * True only when the stored direction value is exactly "1".
     */
    private boolean rightToLeft;
    /**
     * At most one of memoMode and markMode is on, because onClick clears one whenever it toggles
     * the other.
     */
    private boolean memoMode;
    private boolean markMode;
    /**
     * Set in onDestroy so that an open that finishes later closes the book instead of showing it.
     */
    private boolean destroyed;

    private PdfPageView pageView;
    private TextView pageLabel;
    private Button bookmarkButton;
    private Button markerButton;
    private Button memoButton;
    private ZoomModel zoomModel;
    private PageViewZoomControls zoomControls;

    @Override
    protected PdfController createController() {
        return new PdfController(this);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_reader);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        final Intent intent = getIntent();
        // getExtras() may be null when the intent has no extras.
        final Object book = intent.getExtras() != null ? intent.getExtras().get("libraryBook") : null;
        // The instanceof test also turns a missing or foreign extra into null.
        libraryBook = book instanceof LibraryBook ? (LibraryBook) book : null;
        // the raw path: Uri.getPath() would cut a name at '#' or '?'
        if (libraryBook != null) {
            bookPath = libraryBook.getFileName();
        } else if (intent.getData() != null) {
            bookPath = intent.getData().toString();
        }
        // bookId comes from the extra first, then from libraryBook, and last from the file name.
        // For example, "/books/a.pdf" gives "a.pdf".
        bookId = intent.getStringExtra("bookId");
        if (bookId == null && libraryBook != null) {
            bookId = libraryBook.getBookId();
        }
        bookTitle = intent.getStringExtra("bookTitle");
        if (bookPath != null) {
            if (bookId == null) {
                bookId = new File(bookPath).getName();
            }
            if (bookTitle == null) {
                bookTitle = new File(bookPath).getName();
            }
        }
        if (bookTitle != null) {
            setTitle(bookTitle);
        }

        pageLabel = (TextView) findViewById(R.id.pdf_page_label);
        bookmarkButton = (Button) findViewById(R.id.pdf_bookmark);
        markerButton = (Button) findViewById(R.id.pdf_marker);
        memoButton = (Button) findViewById(R.id.pdf_memo);
        // Each button reports to onClick, which tells them apart by view id.
        final int[] buttons = { R.id.pdf_left, R.id.pdf_right, R.id.pdf_bookmark, R.id.pdf_list, R.id.pdf_outline,
                R.id.pdf_zoom, R.id.pdf_marker, R.id.pdf_memo, R.id.pdf_direction };
        for (final int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }

        final FrameLayout frame = (FrameLayout) findViewById(R.id.pdf_page_frame);
        pageView = new PdfPageView(this);
        pageView.setListener(this);
        frame.addView(pageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        zoomModel = new ZoomModel();
        zoomModel.addListener(this);
        // The zoom controls are added after the page view, so the frame draws them on top, along
        // its bottom edge.
        zoomControls = new PageViewZoomControls(this, zoomModel);
        frame.addView(zoomControls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // The label reads "loading" until goToPage calls updateLabels after the document opens.
        pageLabel.setText(R.string.pdf_loading);
        // With no path there is nothing to open, so the task is never started.
        if (bookPath == null) {
            Toast.makeText(this, R.string.pdf_open_failed, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        new OpenBookTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bookPath != null) {
            // Read on every resume, so a direction chosen in PDFDirectionActivity applies on
            // return. A missing value or any value but "1" means left binding.
            rightToLeft = "1".equals(prefs.getString(getDirectionKey(), ""));
            updateLabels();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before closeBook so a still-running OpenBookTask closes its own document when it
        // finishes.
        destroyed = true;
        closeBook();
    }

    /** Closes the document, deletes the joined copy and tells SettingsManager the book is closed. */
    private void closeBook() {
        // Each step checks its own field, so a second call finds nothing left to do.
        if (document != null) {
            try {
                document.close();
            } catch (final IOException e) {
                Log.w(TAG, "close", e);
            }
            document = null;
        }
        if (joinedFile != null && joinedFile.exists()) {
            joinedFile.delete();
        }
        if (bookSettings != null) {
            // Paired with the openBook call in showBook and skipped when that call never ran.
            SettingsManager.closeBook(bookPath);
            bookSettings = null;
        }
    }

    /** Per book: PDFDirectionActivity stores "1" under it for right binding (右開き). */
    private String getDirectionKey() {
        // For the path "/x/book.pdf", the key is "左開き/book.pdf".
        return DIRECTION_LEFT + "/" + new File(bookPath).getName();
    }

    /** Joins the pieces into the copy that the renderer reads; the copy is deleted on close. */
    private class OpenBookTask extends AsyncTask<Void, Void, PdfDocument> {

        /**
         * Written on the background thread and read in onPostExecute on the main thread.
         */
        private Exception failure;
        private File joined;
        private List<OutlineLink> links;

        @Override
        protected PdfDocument doInBackground(final Void... params) {
            try {
                String path = bookPath;
                // The existence of the first piece decides which folder is used. If neither folder
                // has it, the exception leads to the failure path.
                if (!new File(path + "1").exists()) {
                    // a path recorded before the books were moved to the downloads folder
                    final String moved = Configuration.getExternalStorageDownloadsFolder() + "/" + new File(path).getName();
                    if (!new File(moved + "1").exists()) {
                        throw new FileNotFoundException(path + "1");
                    }
                    path = moved;
                }
                // A stale copy left at the target is deleted before the pieces are combined into
                // it.
                joined = new File(Configuration.getDecryptFilePath(path));
                if (joined.exists()) {
                    joined.delete();
                }
                StorageUtils.checkExternalStorageEnable();
                new FileEncryptor(path).combineTo(joined);
                final PdfDocument opened = PdfDocument.open(joined);
                // The outline is read here so that this work also stays off the main thread.
                links = opened.getOutline();
                return opened;
            } catch (final Exception e) {
                Log.e(TAG, "cannot open " + bookPath, e);
                failure = e;
                if (joined != null && joined.exists()) {
                    joined.delete();
                }
                return null;
            }
        }

        @Override
        protected void onPostExecute(final PdfDocument result) {
            // Copied in both cases. After a failure the file is already gone, so closeBook finds
            // nothing to delete.
            joinedFile = joined;
            if (result == null) {
                // After destruction there is no toast and no finish call.
                if (destroyed) {
                    return;
                }
                Toast.makeText(MyMuPDFActivity.this, getString(R.string.pdf_open_failed) + " " + failure,
                        Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            document = result;
            outline = links;
            // The document is stored first so that closeBook closes it and deletes the copy.
            if (destroyed) {
                closeBook();
                return;
            }
            showBook();
        }
    }

    private void showBook() {
        pageCount = document.getPageCount();
        bookSettings = SettingsManager.openBook(bookPath);
        // The page stored in preferences wins. bookSettings' page is only the default when no
        // preference exists.
        final int kept = prefs.getInt(PREF_PAGE + new File(bookPath).getName(), bookSettings.currentPage.docIndex);
        bookSettings.currentPage = new PageIndex(kept, kept);
        // goToPage clamps the stored page: a remembered index of 120 in a 100-page book shows
        // index 99.
        goToPage(bookSettings.currentPage.docIndex);
    }

    private int currentPage() {
        // Before the book opens, this is page 0.
        return bookSettings != null ? bookSettings.currentPage.docIndex : 0;
    }

    /** Shows page index (0-based, kept in range) and remembers it for the next opening. */
    public void goToPage(final int index) {
        // Returning here also avoids pageCount - 1 becoming -1 in the clamp below.
        if (document == null || pageCount == 0) {
            return;
        }
        // For example, with pageCount 10, index -1 gives 0 and index 50 gives 9.
        final int page = Math.max(0, Math.min(pageCount - 1, index));
        bookSettings.currentPage = new PageIndex(page, page);
        // commit writes synchronously, once per page shown.
        prefs.edit().putInt(PREF_PAGE + new File(bookPath).getName(), page).commit();
        pageWidth = document.getPageWidth(page);
        pageHeight = document.getPageHeight(page);
        // The old page's bitmap is dropped, so it is never drawn at the new page's size.
        pageView.setPage(null, pageWidth, pageHeight);
        // Forces render to draw even when the new page's scale equals the last one.
        renderedScale = 0;
        // This may do nothing if the view has no size yet. onPageViewSizeChanged renders once it
        // does.
        render();
        refreshMarks();
        updateLabels();
    }

    /** Draws the current page at the scale it is shown at, if the view has its size. */
    private void render() {
        if (document == null || pageView.getWidth() == 0 || pageView.getHeight() == 0) {
            return;
        }
        // The scale is the view's fit scale times its zoom, in pixels per page unit.
        float scale = pageView.getScale();
        final float pixels = pageWidth * pageHeight * scale * scale;
        // Caps the bitmap's size. For a 600 x 800 page the cap is a scale of about 4.18, because
        // 8388608 / 480000 is about 17.48 and its square root is about 4.18. The view stretches
        // the capped bitmap to the zoomed size.
        if (pixels > MAX_PIXELS) {
            scale = (float) Math.sqrt(MAX_PIXELS / (pageWidth * pageHeight));
        }
        // Skips redrawing when the scale is unchanged, for example on zooms past the cap.
        if (scale == renderedScale) {
            return;
        }
        try {
            final Bitmap bitmap = document.renderPage(currentPage(), scale);
            // Set only after a successful render, so a failed page is tried again on the next
            // render call.
            renderedScale = scale;
            pageView.setBitmap(bitmap);
        } catch (final IOException e) {
            Log.e(TAG, "cannot draw page " + currentPage(), e);
            Toast.makeText(this, R.string.pdf_render_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateLabels() {
        if (document == null) {
            return;
        }
        // Each label update opens the bookmark database once.
        final boolean bookmarked = isBookmarked();
        final StringBuilder sb = new StringBuilder();
        // Shown 1-based: index 4 of 20 pages reads "5 / 20".
        sb.append(currentPage() + 1).append(" / ").append(pageCount);
        sb.append("  ").append(getString(rightToLeft ? R.string.pdf_direction_right : R.string.pdf_direction_left));
        if (bookmarked) {
            sb.append("  ").append(getString(R.string.pdf_bookmarked));
        }
        pageLabel.setText(sb.toString());
        bookmarkButton.setText(bookmarked ? R.string.pdf_bookmark_remove : R.string.pdf_bookmark_add);
        markerButton.setText(markMode ? R.string.pdf_marker_on : R.string.pdf_marker);
        memoButton.setText(memoMode ? R.string.pdf_memo_on : R.string.pdf_memo);
    }

    // ---------------------------------------------------------------- page turning

    private void nextPage() {
        // goToPage would clamp on its own, but this test avoids redrawing the same page at the
        // last page.
        if (currentPage() + 1 < pageCount) {
            goToPage(currentPage() + 1);
        }
    }

    private void previousPage() {
        // Likewise, this keeps a turn at page 0 from redrawing page 0.
        if (currentPage() > 0) {
            goToPage(currentPage() - 1);
        }
    }

    /** Towards the left page: the next page in a right-bound (右開き) book. */
    private void goLeft() {
        // In a left-bound book, the left page is the previous one.
        if (rightToLeft) {
            nextPage();
        } else {
            previousPage();
        }
    }

    /**
     * Mirror of goLeft: the next page in a left-bound book, the previous one in a right-bound
     * book.
     */
    private void goRight() {
        if (rightToLeft) {
            previousPage();
        } else {
            nextPage();
        }
    }

    @Override
    public void onPageSwipe(final boolean towardsLeft) {
        // the finger moving left brings in the page on the right
        if (towardsLeft) {
            goRight();
        } else {
            goLeft();
        }
    }

    @Override
    public void onPageViewSizeChanged(final int width, final int height) {
        // The fit scale depends on the view's size, so the old bitmap's scale no longer counts.
        // Reapplying the zoom recentres the pan for the new size.
        renderedScale = 0;
        pageView.setZoom(zoomModel.getZoom());
        render();
    }

    @Override
    public void zoomChanged(final float oldZoom, final float newZoom, final boolean committed) {
        // Every change stretches the current bitmap at once. A new bitmap is rendered only for a
        // committed zoom.
        pageView.setZoom(newZoom);
        if (committed) {
            render();
        }
    }

    // ---------------------------------------------------------------- buttons

    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        // The direction button works even before the document opens, because it needs only the
        // path.
        if (id == R.id.pdf_direction) {
            if (bookPath != null) {
                final Intent intent = new Intent(this, PDFDirectionActivity.class);
                intent.putExtra("directionKey", getDirectionKey());
                startActivity(intent);
            }
            return;
        }
        // Every other button does nothing until the document is open.
        if (document == null) {
            return;
        }
        if (id == R.id.pdf_left) {
            goLeft();
        } else if (id == R.id.pdf_right) {
            goRight();
        } else if (id == R.id.pdf_bookmark) {
            toggleBookmark();
        } else if (id == R.id.pdf_list) {
            chooseList();
        } else if (id == R.id.pdf_outline) {
            if (outline.isEmpty()) {
                Toast.makeText(this, R.string.pdf_no_outline, Toast.LENGTH_SHORT).show();
            } else {
                new OutlineDialog(getController(), outline).show();
            }
        } else if (id == R.id.pdf_zoom) {
            // Toggles the zoom controls between shown and gone.
            zoomControls.setVisibility(zoomControls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else if (id == R.id.pdf_marker) {
            // Turning the marker on makes drags on the page select a region instead of panning or
            // swiping.
            markMode = !markMode;
            memoMode = false;
            pageView.setMarkMode(markMode);
            updateLabels();
        } else if (id == R.id.pdf_memo) {
            // The next tap inside the page asks for memo text. See onPageTap.
            memoMode = !memoMode;
            markMode = false;
            pageView.setMarkMode(false);
            updateLabels();
            if (memoMode) {
                Toast.makeText(this, R.string.pdf_memo_hint, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** A tap on an outline row in OutlineDialog: shows the row's page. */
    @ActionMethod(ids = R.id.actions_gotoOutlineItem)
    public void gotoOutlineItem(final ActionEx action) {
        final Object item = action.getParameter(ActionEx.ITEM);
        // targetPage is treated as 1-based, and values of 0 or below are ignored. A target of 3
        // shows index 2.
        if (item instanceof OutlineLink && ((OutlineLink) item).targetPage > 0) {
            goToPage(((OutlineLink) item).targetPage - 1);
        }
    }

    // ---------------------------------------------------------------- bookmarks and lists

    private boolean isBookmarked() {
        // A new helper for each query, always closed in finally.
        final PdfDatabaseHelper helper = new PdfDatabaseHelper(this);
        try {
            return helper.isPdfBookmark(bookId, currentPage());
        } finally {
            helper.close();
        }
    }

    private void toggleBookmark() {
        final PdfDatabaseHelper helper = new PdfDatabaseHelper(this);
        final boolean added;
        try {
            // The current state decides the direction: a bookmarked page loses its bookmark, any
            // other page gains one.
            added = !helper.isPdfBookmark(bookId, currentPage());
            if (added) {
                helper.addPdfBookmark(bookId, currentPage());
            } else {
                helper.deletePdfBookmark(bookId, currentPage());
            }
        } finally {
            helper.close();
        }
        Toast.makeText(this, added ? R.string.pdf_bookmark_added : R.string.pdf_bookmark_removed, Toast.LENGTH_SHORT).show();
        updateLabels();
    }

    /** Opens the list on the chosen tab: requestCode 0 bookmarks, 4 highlights, 5 memos. */
    private void chooseList() {
        // Codes and names match by position, so "which" from the dialog picks the code for the
        // tapped name.
        final int[] codes = { 0, 4, 5 };
        final String[] names = { getString(R.string.bookmarklist_bookmark), getString(R.string.bookmarklist_highlight),
                getString(R.string.bookmarklist_memo) };
        new AlertDialog.Builder(this).setTitle(R.string.bookmarklist_title)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        final Intent intent = new Intent(MyMuPDFActivity.this, PdfCommonListActivity.class);
                        intent.putExtra("BookId", bookId);
                        intent.putExtra("requestCode", codes[which]);
                        startActivityForResult(intent, REQUEST_LIST);
                    }
                }).setNegativeButton(R.string.pdf_cancel, null).show();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from other requests, or with no data, are ignored.
        if (requestCode != REQUEST_LIST || data == null) {
            return;
        }
        if (resultCode == RESULT_BOOKMARK) {
            // If BookmarkPage is missing, the current page is shown again.
            goToPage(data.getIntExtra("BookmarkPage", currentPage()));
        } else if (resultCode == RESULT_HIGHLIGHT) {
            final Object found = data.getSerializableExtra("HighlightData");
            if (found instanceof PdfHighlightData) {
                // pageNumber is a 0-based index, the same value saveHighlight stores from
                // currentPage().
                goToPage(((PdfHighlightData) found).pageNumber);
            }
        } else {
            // Any other result code only refreshes the labels, for example the bookmark state.
            updateLabels();
        }
    }

    // ---------------------------------------------------------------- highlights and memos

    /** Redraws the current page's live highlights and memos. */
    private void refreshMarks() {
        // Sorted into ordinary highlights, memo boxes and memo icon points, all in page units.
        final List<RectF> highlights = new ArrayList<RectF>();
        final List<RectF> memoBoxes = new ArrayList<RectF>();
        final List<PointF> memoIcons = new ArrayList<PointF>();
        final BookDatabaseHelper helper = new BookDatabaseHelper(this);
        try {
            // A row with a null memo counts as a plain highlight, and any other row as a memo.
            for (final PdfHighlightData d : helper.getPdfHighlightInSamePage(bookId, currentPage())) {
                final List<RectF> boxes = boxesOf(d);
                for (final RectF box : boxes) {
                    // The sort works on a copy, so the unsorted boxes still give the corners used
                    // below for icons.
                    final RectF sorted = new RectF(box);
                    sorted.sort();
                    // Zero-size boxes, such as those of point memos, are not drawn as boxes.
                    if (sorted.width() > 0 && sorted.height() > 0) {
                        (d.memo == null ? highlights : memoBoxes).add(sorted);
                    }
                }
                if (d.memo != null) {
                    // the memo's point, as BookDatabaseHelper.getDuplicatePdfMemos tests it
                    if (d.startPointX != 0f || d.startPointY != 0f) {
                        memoIcons.add(new PointF(d.startPointX, d.startPointY));
                    } else {
                        // With no start point (0, 0), an icon is placed at each box's left and
                        // bottom edge, taken unsorted.
                        for (final RectF box : boxes) {
                            memoIcons.add(new PointF(box.left, box.bottom));
                        }
                    }
                }
            }
        } finally {
            helper.close();
        }
        // The view copies these lists into its own.
        pageView.setMarks(highlights, memoBoxes, memoIcons);
    }

    /**
     * The boxes of a highlight's contentTitle ([{x, y, w, h}], y measured up from the page's
     * bottom) in page units with y down from the top: left = x, bottom = the flipped y (the
     * point BookDatabaseHelper's hit tests use), unsorted when w or h is negative.
     */
    private List<RectF> boxesOf(final PdfHighlightData d) {
        final List<RectF> boxes = new ArrayList<RectF>();
        // A null contentTitle yields no boxes.
        if (d.contentTitle == null) {
            return boxes;
        }
        try {
            final JSONArray array = new JSONArray(d.contentTitle);
            for (int i = 0; i < array.length(); i++) {
                final JSONObject o = array.optJSONObject(i);
                // Entries without x or y are skipped, and a missing w or h counts as 0.
                if (o == null || !o.has("x") || !o.has("y")) {
                    continue;
                }
                final float x = (float) o.getDouble("x");
                final float y = (float) o.getDouble("y");
                final float w = (float) o.optDouble("w", 0);
                final float h = (float) o.optDouble("h", 0);
                // With pageHeight 800, {x 100, y 200, w 50, h 30} becomes left 100, top 570, right
                // 150, bottom 600.
                boxes.add(new RectF(x, pageHeight - y - h, x + w, pageHeight - y));
            }
        } catch (final JSONException e) {
            Log.w(TAG, "highlight without boxes: " + d.contentTitle);
        }
        return boxes;
    }

    @Override
    public void onRegionMarked(final float left, final float top, final float right, final float bottom) {
        // Without the library book record, no highlight can be built, so nothing is saved.
        if (libraryBook == null) {
            Toast.makeText(this, R.string.pdf_no_book_data, Toast.LENGTH_SHORT).show();
            return;
        }
        // start = bottom left and end = top right, so the stored box is {x, y, w, h} with y up
        saveHighlight(new PdfHighlightData(libraryBook, "{}", left, bottom, right, top, currentPage(), pageHeight, false));
        Toast.makeText(this, R.string.pdf_highlight_added, Toast.LENGTH_SHORT).show();
    }

    private void saveHighlight(final PdfHighlightData data) {
        final BookDatabaseHelper helper = new BookDatabaseHelper(this);
        try {
            // The bookId is overwritten with this reader's id. highlightNo is generated per book
            // and page, and updateDate is in milliseconds.
            data.bookId = bookId;
            data.highlightNo = helper.generatePdfHighlightNo(bookId, data.pageNumber);
            data.updateDate = System.currentTimeMillis();
            helper.savePdfHighlight(data);
        } finally {
            helper.close();
        }
        refreshMarks();
    }

    @Override
    public void onPageTap(final float x, final float y, final boolean inside, final float xFraction) {
        // In memo mode, a tap outside the page is ignored and memo mode stays on. A tap inside
        // turns it off first, so each press of the memo button yields one memo.
        if (memoMode) {
            if (inside) {
                memoMode = false;
                updateLabels();
                askPointMemo(x, y);
            }
            return;
        }
        final BookDatabaseHelper helper = new BookDatabaseHelper(this);
        final List<PdfHighlightData> memos;
        final List<PdfHighlightData> highlights;
        try {
            // The hit tests below run with the current page's height set first.
            helper.setViewH(pageHeight);
            memos = helper.getDuplicatePdfMemos(bookId, currentPage(), x, y);
            // Memos take priority: highlights are looked up only when no memo was hit.
            highlights = memos.isEmpty() ? helper.getDuplicatePdfHighlightDatas(bookId, currentPage(), x, y)
                    : Collections.<PdfHighlightData> emptyList();
        } finally {
            helper.close();
        }
        // Only the first match is acted on.
        if (!memos.isEmpty()) {
            showMemo(memos.get(0));
        } else if (!highlights.isEmpty()) {
            showHighlightMenu(highlights.get(0));
        } else if (xFraction < 1f / 3) {
            goLeft();
        } else if (xFraction > 2f / 3) {
            goRight();
        }
    }

    /** A memo on a point of the page (a highlight of no size). */
    private void askPointMemo(final float x, final float y) {
        if (libraryBook == null) {
            Toast.makeText(this, R.string.pdf_no_book_data, Toast.LENGTH_SHORT).show();
            return;
        }
        // The page and its height are captured when the memo is asked for, and used when it is
        // saved.
        final int page = currentPage();
        final float height = pageHeight;
        askText(null, new TextListener() {
            @Override
            public void onText(final String text) {
                // Start and end are both the tap point, so the memo has no size.
                final PdfHighlightData data = new PdfHighlightData(libraryBook, "{}", x, y, x, y, page, height, true);
                data.memo = text;
                saveHighlight(data);
            }
        });
    }

    /** A tapped highlight: give it a memo or delete it. */
    private void showHighlightMenu(final PdfHighlightData data) {
        final String[] items = { getString(R.string.pdf_write_memo), getString(R.string.pdf_delete_highlight) };
        new AlertDialog.Builder(this).setTitle(R.string.bookmarklist_highlight)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Row 0 writes a memo, starting from empty text. Row 1 deletes the
                        // highlight.
                        if (which == 0) {
                            editMemo(data, "");
                        } else {
                            deleteHighlight(data);
                        }
                    }
                }).setNegativeButton(R.string.pdf_cancel, null).show();
    }

    /** A tapped memo: shows its text; edit or delete it. */
    private void showMemo(final PdfHighlightData data) {
        new AlertDialog.Builder(this).setTitle(R.string.bookmarklist_memo).setMessage(data.memo)
                .setPositiveButton(R.string.pdf_edit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Editing starts from the memo's current text.
                        editMemo(data, data.memo);
                    }
                }).setNeutralButton(R.string.pdf_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        deleteHighlight(data);
                    }
                }).setNegativeButton(R.string.pdf_close, null).show();
    }

    private void editMemo(final PdfHighlightData data, final String current) {
        askText(current, new TextListener() {
            @Override
            public void onText(final String text) {
                final BookDatabaseHelper helper = new BookDatabaseHelper(MyMuPDFActivity.this);
                try {
                    // The row is found by book, page and highlightNo.
                    helper.updatePdfMemoText(bookId, data.pageNumber, data.highlightNo, text);
                } finally {
                    helper.close();
                }
                refreshMarks();
            }
        });
    }

    private void deleteHighlight(final PdfHighlightData data) {
        final BookDatabaseHelper helper = new BookDatabaseHelper(this);
        try {
            helper.logicDeletePdfHighlight(data);
        } finally {
            helper.close();
        }
        // The marks are reloaded so the deleted highlight disappears from the page.
        refreshMarks();
        Toast.makeText(this, R.string.pdf_highlight_deleted, Toast.LENGTH_SHORT).show();
    }

    private interface TextListener {

        void onText(String text);
    }

    private void askText(final String current, final TextListener listener) {
        final EditText edit = new EditText(this);
        // Null starts an empty field. Cancel discards the text, and the listener runs only on
        // Save, even when the text is empty.
        if (current != null) {
            edit.setText(current);
        }
        new AlertDialog.Builder(this).setTitle(R.string.pdf_memo_title).setView(edit)
                .setPositiveButton(R.string.pdf_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        listener.onText(edit.getText().toString());
                    }
                }).setNegativeButton(R.string.pdf_cancel, null).show();
    }
}
