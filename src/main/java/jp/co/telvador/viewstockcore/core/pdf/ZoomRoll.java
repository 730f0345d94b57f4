/*
 * Draws a zoom strip and turns touches on it into ZoomModel changes. It registers as the model's
 * listener in its constructor and redraws on every zoom change, committed or not. A gesture starts
 * at ACTION_DOWN, which records x and the zoom at that moment. Moves then set the model live, and
 * up or cancel ends the gesture with a commit.
 */
package jp.co.telvador.viewstockcore.core.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

import org.ebookdroid.core.models.ZoomModel;

/**
 * A roll showing the zoom of a ZoomModel: dragging it right zooms in, left zooms out (the width of
 * the roll doubles or halves the zoom); a tap on its left or right end steps the zoom down or up.
 * The model is committed when the finger is lifted.
 */
public class ZoomRoll extends View implements ZoomModel.ZoomListener {

    private static final float TAP_STEP = 1.25f;

    private final ZoomModel zoomModel;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float downX;
    private float downZoom;
    private boolean dragged;

    public ZoomRoll(final Context context, final ZoomModel zoomModel) {
        super(context);
        this.zoomModel = zoomModel;
        this.density = context.getResources().getDisplayMetrics().density;
        zoomModel.addListener(this);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The width takes what the parent allows, while the height asks for 48dp.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (48 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();
        canvas.drawColor(Color.argb(200, 40, 40, 40));

        // ticks that move with log2(zoom), one tick per eighth of the roll
        final float spacing = w / 8f;
        final double log = Math.log(zoomModel.getZoom()) / Math.log(2);
        // The tick phase follows log2 of the zoom times the width. For example, w = 400 gives
        // spacing 50, and zoom 1.5 gives log ≈ 0.585, so 234 % 50 = 34 and the ticks start at x =
        // -34. Zoom 2 gives 400 % 50 = 0.
        final float offset = (float) ((log * w) % spacing);
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(density);
        for (float x = -offset; x < w + spacing; x += spacing) {
            canvas.drawLine(x, h * 0.25f, x, h * 0.75f, paint);
        }

        paint.setColor(Color.WHITE);
        paint.setTextSize(16 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        // This baseline centres the text vertically around h / 2.
        final float baseline = h / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(String.format(Locale.US, "×%.2f", zoomModel.getZoom()), w / 2f, baseline, paint);
        canvas.drawText("−", 16 * density, baseline, paint);
        canvas.drawText("+", w - 16 * density, baseline, paint);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            downZoom = zoomModel.getZoom();
            dragged = false;
            return true;
        case MotionEvent.ACTION_MOVE:
            final float dx = event.getX() - downX;
            // A drag starts only past 8dp of travel; once started it stays a drag even if the
            // finger comes back.
            if (dragged || Math.abs(dx) > 8 * density) {
                dragged = true;
                // The zoom is scaled from the zoom at touch-down, not step by step. For example,
                // with width 400, dx = 200 multiplies it by 2^0.5 ≈ 1.41, and dx = -400 halves it.
                // Math.max keeps a zero width from dividing by zero.
                zoomModel.setZoom(downZoom * (float) Math.pow(2, dx / Math.max(1, getWidth())));
            }
            return true;
        case MotionEvent.ACTION_UP:
            if (!dragged) {
                // Only the outer quarters step the zoom, so a tap in the middle half changes
                // nothing but still commits. With TAP_STEP 1.25, a zoom of 2.0 becomes 1.6 on the
                // left and 2.5 on the right.
                if (event.getX() < getWidth() / 4f) {
                    zoomModel.setZoom(zoomModel.getZoom() / TAP_STEP);
                } else if (event.getX() > getWidth() * 3 / 4f) {
                    zoomModel.setZoom(zoomModel.getZoom() * TAP_STEP);
                }
            }
            zoomModel.commit();
            return true;
        case MotionEvent.ACTION_CANCEL:
            zoomModel.commit();
            return true;
        default:
            return true;
        }
    }

    @Override
    public void zoomChanged(final float oldZoom, final float newZoom, final boolean committed) {
        invalidate();
    }
}
