/*
 * Stand-in for DragNDropListView of the DragNDropList library (com.terlici.dragndroplist, in the
 * variant with setFixItemCount), which no Maven registry serves. A small working replacement: a
 * ListView whose rows can be reordered by dragging the row's handle view (the adapter's
 * getDragHandler() id; a handle that is not VISIBLE does not start a drag). A touch down on a
 * handle starts the drag (onItemDrag), moves follow the finger with a snapshot of the row drawn on
 * the list's overlay, and the touch up drops it (the adapter's onItemDrop with the start and the end
 * position). The list does not move data itself: the
 * adapter's onItemDrop does the reordering. setFixItemCount(n) fixes the list's height to show n
 * rows at most: the rows beyond scroll, and a drag held near the top or bottom edge scrolls the
 * list, so every row can be dragged to every place. The drag is driven by ordinary MotionEvents
 * (dispatchTouchEvent or onTouchEvent), so tests can drive it too.
 */
package com.terlici.dragndroplist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class DragNDropListView extends ListView {

    private DragNDropAdapter mDragNDropAdapter;
    private int mFixItemCount = 0;

    private boolean mDragging = false;
    private int mStartPosition = INVALID_POSITION;
    private View mDragView;
    private long mDragId;
    private int mTouchOffsetY;
    private BitmapDrawable mDragImage;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the adapter (as setAdapter does) and hears its drags. */
    public void setDragNDropAdapter(DragNDropAdapter adapter) {
        mDragNDropAdapter = adapter;
        setAdapter(adapter);
    }

    /** Fixes the list's height to show {@code count} rows at most (0: no limit); the rest scroll. */
    public void setFixItemCount(int count) {
        mFixItemCount = Math.max(0, count);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ListAdapter adapter = getAdapter();
        if (mFixItemCount > 0 && adapter != null && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int rows = Math.min(mFixItemCount, adapter.getCount());
            int height = getListPaddingTop() + getListPaddingBottom() + Math.max(0, rows - 1) * getDividerHeight();
            for (int i = 0; i < rows; i++) {
                View row = adapter.getView(i, null, this);
                ViewGroup.LayoutParams lp = row.getLayoutParams();
                int childWidth = getChildMeasureSpec(widthMeasureSpec, getListPaddingLeft() + getListPaddingRight(),
                        lp == null ? ViewGroup.LayoutParams.MATCH_PARENT : lp.width);
                int childHeight = lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                row.measure(childWidth, childHeight);
                height += row.getMeasuredHeight();
            }
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag(ev)) {
            return true;
        }
        return mDragging || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startDrag(ev);
        }
        if (!mDragging) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveDrag((int) ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                stopDrag((int) ev.getY(), true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag((int) ev.getY(), false);
                break;
            default:
                break;
        }
        return true;
    }

    /** Starts a drag if the event is a touch on a visible drag handle of a movable row. */
    private boolean startDrag(MotionEvent ev) {
        if (mDragNDropAdapter == null || mDragging) {
            return false;
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION || position >= mDragNDropAdapter.getCount()) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return false;
        }
        View handle = row.findViewById(mDragNDropAdapter.getDragHandler());
        if (handle == null || handle.getVisibility() != VISIBLE || !contains(row, handle, x, y)) {
            return false;
        }

        mDragging = true;
        mStartPosition = position;
        mDragView = row;
        mDragId = getItemIdAtPosition(position);
        mTouchOffsetY = y - row.getTop();

        if (row.getWidth() > 0 && row.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
            row.draw(new Canvas(bitmap));
            mDragImage = new BitmapDrawable(getResources(), bitmap);
            mDragImage.setAlpha(0xB0);
            mDragImage.setBounds(row.getLeft(), row.getTop(), row.getRight(), row.getBottom());
            getOverlay().add(mDragImage);
        }
        row.setVisibility(INVISIBLE);

        mDragNDropAdapter.onItemDrag(this, row, position, mDragId);
        return true;
    }

    private void moveDrag(int y) {
        // Held within a row's height of an edge, the list scrolls, to bring hidden rows in reach.
        int edge = mDragView != null && mDragView.getHeight() > 0 ? mDragView.getHeight() : 1;
        if (y < edge && canScrollList(-1)) {
            scrollListBy(-edge / 2);
        } else if (y > getHeight() - edge && canScrollList(1)) {
            scrollListBy(edge / 2);
        }
        if (mDragImage != null) {
            Rect bounds = mDragImage.getBounds();
            int top = y - mTouchOffsetY;
            mDragImage.setBounds(bounds.left, top, bounds.right, top + bounds.height());
            invalidate();
        }
    }

    private void stopDrag(int y, boolean drop) {
        View view = mDragView;
        int start = mStartPosition;
        long id = mDragId;

        if (mDragImage != null) {
            getOverlay().remove(mDragImage);
            mDragImage = null;
        }
        if (view != null) {
            view.setVisibility(VISIBLE);
        }
        mDragging = false;
        mDragView = null;
        mStartPosition = INVALID_POSITION;

        if (!drop) {
            return;
        }
        int end = dropPosition(y);
        mDragNDropAdapter.onItemDrop(this, view, start, end, id);
    }

    /** The row under y (a divider counts to the row below it); below the rows, the last one. */
    private int dropPosition(int y) {
        int last = mDragNDropAdapter.getCount() - 1;
        int position = last;
        for (int i = 0; i < getChildCount(); i++) {
            if (y < getChildAt(i).getBottom()) {
                position = getFirstVisiblePosition() + i;
                break;
            }
        }
        return Math.max(Math.min(position, last), 0);
    }

    /** Whether (x, y), in this list's coordinates, falls on the handle inside the row. */
    private static boolean contains(View row, View handle, int x, int y) {
        Rect rect = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        View v = handle;
        while (v != row) {
            rect.offset(v.getLeft(), v.getTop());
            if (!(v.getParent() instanceof View)) {
                return false;
            }
            v = (View) v.getParent();
            rect.offset(-v.getScrollX(), -v.getScrollY());
        }
        rect.offset(row.getLeft(), row.getTop());
        return rect.contains(x, y);
    }
}
