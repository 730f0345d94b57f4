/*
 * Maps between page units and view pixels with one scale (fit scale times zoom) and one offset
 * (centring plus pan). toPageX, toPageY and toView convert between them, and drawing and touch
 * handling go through them. The pan is clamped so a page larger than the view cannot be dragged
 * past its edges, and it stays zero along an axis where the page fits. In mark mode, onTouchEvent
 * builds a selection rectangle before the GestureDetector sees the event; otherwise the detector
 * handles taps, panning when zoomed, and swipes when the page fits the width. The owner supplies
 * the bitmap, page size, zoom and marks, and hears back through Listener.
 */
package jp.co.telvador.viewstockcore.ui.reading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one PDF page bitmap fitted to the view and multiplied by a zoom, with the page's
 * highlights and memo marks on top. Positions handed to the listener are in page units (points),
 * x from the page's left edge and y down from its top edge.
 */
public class PdfPageView extends View {

    public interface Listener {

        /** A tap; inside tells whether it fell on the page, xFraction is its x across the view (0..1). */
        void onPageTap(float x, float y, boolean inside, float xFraction);

        /** A horizontal fling on an unzoomed page: towardsLeft when the finger moved left. */
        void onPageSwipe(boolean towardsLeft);

        /** A region dragged out in marking mode; left < right and top < bottom. */
        void onRegionMarked(float left, float top, float right, float bottom);

        void onPageViewSizeChanged(int width, int height);
    }

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint highlightPaint = new Paint();
    private final Paint memoBoxPaint = new Paint();
    private final Paint memoIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectionPaint = new Paint();
    private final GestureDetector gestures;
    /**
     * Pixels per density-independent unit. It turns the 40-unit swipe distance and the 8-unit
     * minimum selection into pixels.
     */
    private final float density;

    private Listener listener;
    private Bitmap bitmap;
    private float pageWidth;
    private float pageHeight;
    /**
     * Multiplier over the fit scale. Panning by scroll happens only when it is above 1.
     */
    private float zoom = 1f;
    /**
     * Pixel offset of the page from its centred position, kept within clampPan's limits.
     */
    private float panX;
    private float panY;
    private boolean markMode;
    /**
     * The region being dragged in page units, ordered so left <= right and top <= bottom. Null
     * when no drag is active.
     */
    private RectF selection;
    /**
     * The point where the drag started, in page units, clamped to the page.
     */
    private float selectionX;
    private float selectionY;

    private final List<RectF> highlights = new ArrayList<RectF>();
    private final List<RectF> memoBoxes = new ArrayList<RectF>();
    private final List<PointF> memoIcons = new ArrayList<PointF>();

    public PdfPageView(final Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        highlightPaint.setColor(Color.argb(90, 255, 230, 0));
        memoBoxPaint.setColor(Color.argb(90, 255, 150, 0));
        memoIconPaint.setColor(Color.rgb(255, 140, 0));
        selectionPaint.setColor(Color.argb(70, 0, 120, 255));
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(final MotionEvent e) {
                // Returning true on down keeps the rest of the gesture coming to this detector.
                return true;
            }

            @Override
            public boolean onSingleTapUp(final MotionEvent e) {
                // Taps before a bitmap is shown are ignored.
                if (listener != null && bitmap != null) {
                    final float x = toPageX(e.getX());
                    final float y = toPageY(e.getY());
                    // Points on the page's edges count as inside.
                    final boolean inside = x >= 0 && y >= 0 && x <= pageWidth && y <= pageHeight;
                    // Math.max(1, ...) avoids dividing by zero before layout.
                    listener.onPageTap(x, y, inside, e.getX() / Math.max(1, getWidth()));
                }
                return true;
            }

            @Override
            public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float dx, final float dy) {
                // dx and dy are the distance scrolled since the last call, so subtracting them
                // moves the page with the finger.
                if (!markMode && zoom > 1f) {
                    panX -= dx;
                    panY -= dy;
                    clampPan();
                    invalidate();
                }
                return true;
            }

            @Override
            public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float vx, final float vy) {
                // A swipe needs: no mark mode, a page that fits the width (so it is not a pan),
                // mostly horizontal speed, and more than 40 units of travel, which is 80 pixels at
                // density 2.
                if (!markMode && listener != null && e1 != null && isPageFitWidth()
                        && Math.abs(vx) > Math.abs(vy) && Math.abs(e2.getX() - e1.getX()) > 40 * density) {
                    listener.onPageSwipe(vx < 0);
                }
                return true;
            }
        });
        gestures.setOnDoubleTapListener(null); // each tap turns a page, however quick
    }

    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    /** Shows a new page of the given size in points; its pan starts at the top left. */
    public void setPage(final Bitmap bitmap, final float pageWidth, final float pageHeight) {
        this.bitmap = bitmap;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        // The pan is reset, and clamping keeps it within the limits for the new page size.
        panX = 0;
        panY = 0;
        clampPan();
        invalidate();
    }

    /** Replaces the bitmap of the same page (rendered at another scale). */
    public void setBitmap(final Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public void setZoom(final float zoom) {
        // keep the view's centre over the same point of the page
        final float cx = toPageX(getWidth() / 2f);
        final float cy = toPageY(getHeight() / 2f);
        // The page point under the centre is taken at the old zoom, and the pan is solved for it
        // at the new zoom. Clamping may then shift it near the page's edges.
        this.zoom = zoom;
        final float scale = getScale();
        panX = getWidth() / 2f - cx * scale - baseLeft();
        panY = getHeight() / 2f - cy * scale - baseTop();
        clampPan();
        invalidate();
    }

    public void setMarkMode(final boolean markMode) {
        this.markMode = markMode;
        selection = null;
        invalidate();
    }

    /** Highlight boxes, memo boxes and memo icon points, all in page units. */
    public void setMarks(final List<RectF> highlights, final List<RectF> memoBoxes, final List<PointF> memoIcons) {
        this.highlights.clear();
        this.highlights.addAll(highlights);
        this.memoBoxes.clear();
        this.memoBoxes.addAll(memoBoxes);
        this.memoIcons.clear();
        this.memoIcons.addAll(memoIcons);
        invalidate();
    }

    /** Pixels per point at zoom 1, the whole page fitting the view. */
    public float getFitScale() {
        // Falls back to 1 before layout or before a page size is known.
        if (pageWidth <= 0 || pageHeight <= 0 || getWidth() == 0 || getHeight() == 0) {
            return 1f;
        }
        // On a 1080 x 1920 view, a 595 x 842 page gets min(1.815, 2.280) = 1.815.
        return Math.min(getWidth() / pageWidth, getHeight() / pageHeight);
    }

    /** Pixels per point as shown now. */
    public float getScale() {
        return getFitScale() * zoom;
    }

    private boolean isPageFitWidth() {
        // The extra pixel absorbs rounding at exactly fitting widths.
        return pageWidth * getScale() <= getWidth() + 1;
    }

    private float baseLeft() {
        // Negative when the zoomed page is wider than the view.
        return (getWidth() - pageWidth * getScale()) / 2f;
    }

    private float baseTop() {
        return (getHeight() - pageHeight * getScale()) / 2f;
    }

    private void clampPan() {
        final float scale = getScale();
        // Half the overflow on each side. A page 2160 pixels wide in a 1080-pixel view allows a
        // panX from -540 to 540.
        final float extraX = Math.max(0, (pageWidth * scale - getWidth()) / 2f);
        final float extraY = Math.max(0, (pageHeight * scale - getHeight()) / 2f);
        panX = Math.max(-extraX, Math.min(extraX, panX));
        panY = Math.max(-extraY, Math.min(extraY, panY));
    }

    private float pageLeft() {
        return baseLeft() + panX;
    }

    private float pageTop() {
        return baseTop() + panY;
    }

    private float toPageX(final float viewX) {
        // The inverse of toView's x mapping.
        return (viewX - pageLeft()) / getScale();
    }

    private float toPageY(final float viewY) {
        return (viewY - pageTop()) / getScale();
    }

    private RectF toView(final RectF r) {
        final float s = getScale();
        return new RectF(pageLeft() + r.left * s, pageTop() + r.top * s, pageLeft() + r.right * s, pageTop() + r.bottom * s);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The owner is told of the new size so it can render at the new fit scale.
        clampPan();
        if (listener != null) {
            listener.onPageViewSizeChanged(w, h);
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        canvas.drawColor(Color.GRAY);
        if (bitmap == null) {
            // With no bitmap, for example between setPage(null, ...) and the next render, only the
            // grey background shows.
            return;
        }
        final RectF page = toView(new RectF(0, 0, pageWidth, pageHeight));
        // The bitmap is stretched to the page's rectangle whatever its pixel size, so a capped or
        // stale render still fills the page.
        canvas.drawBitmap(bitmap, null, page, bitmapPaint);
        // Draw order puts memo boxes over highlights, and the selection over everything.
        for (final RectF r : highlights) {
            canvas.drawRect(toView(r), highlightPaint);
        }
        for (final RectF r : memoBoxes) {
            canvas.drawRect(toView(r), memoBoxPaint);
        }
        // a memo icon: 24 x 24 points, its left edge at the memo's point, centred on it vertically
        for (final PointF p : memoIcons) {
            canvas.drawRect(toView(new RectF(p.x, p.y - 12, p.x + 24, p.y + 12)), memoIconPaint);
        }
        if (selection != null) {
            canvas.drawRect(toView(selection), selectionPaint);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (markMode && bitmap != null) {
            // Clamping keeps the selection within the page even when the finger leaves it.
            final float x = Math.max(0, Math.min(pageWidth, toPageX(event.getX())));
            final float y = Math.max(0, Math.min(pageHeight, toPageY(event.getY())));
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                selectionX = x;
                selectionY = y;
                selection = new RectF(x, y, x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (selection != null) {
                    // Min and max give an ordered rectangle for a drag in any direction.
                    selection.set(Math.min(selectionX, x), Math.min(selectionY, y), Math.max(selectionX, x), Math.max(selectionY, y));
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (selection != null) {
                    selection.set(Math.min(selectionX, x), Math.min(selectionY, y), Math.max(selectionX, x), Math.max(selectionY, y));
                    final RectF done = selection;
                    selection = null;
                    invalidate();
                    // The minimum size is 8 units in page units. At density 2 and scale 2 that is
                    // 8 points.
                    final float min = 8 * density / getScale();
                    if (done.width() >= min && done.height() >= min && listener != null) {
                        listener.onRegionMarked(done.left, done.top, done.right, done.bottom);
                        // A reported region ends the gesture here, without passing the event to
                        // the detector.
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                selection = null;
                invalidate();
                break;
            default:
                break;
            }
        }
        // The event still reaches the detector in mark mode, so a short drag that marks nothing
        // can still arrive as a tap.
        return gestures.onTouchEvent(event);
    }
}
