package jp.co.telvador.viewstockcore.ui.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * The bookcase view mode: a grid of covers with a shelf board drawn under each row of books.
 */
public class BookCaseView extends GridView {

    private static final int SHELF_COLOR = 0xFF8B5A2B;

    private final Paint shelfPaint = new Paint();
    private final int shelfHeight;

    public BookCaseView(Context context) {
        this(context, null);
    }

    public BookCaseView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public BookCaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        shelfPaint.setColor(SHELF_COLOR);
        shelfHeight = Math.max(1, (int) (6 * context.getResources().getDisplayMetrics().density));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // One board under each row: the rows are told apart by the bottom edge of their cells.
        int lastBottom = Integer.MIN_VALUE;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int bottom = child.getBottom();
            if (bottom != lastBottom) {
                canvas.drawRect(0, bottom - shelfHeight, getWidth(), bottom, shelfPaint);
                lastBottom = bottom;
            }
        }
        super.dispatchDraw(canvas);
    }
}
