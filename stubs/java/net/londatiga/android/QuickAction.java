/*
 * Stand-in for QuickAction of the QuickAction library (net.londatiga.android, in the variant bundled
 * with the web view text selection library, which has show(View, Rect)); no Maven registry serves it.
 * A small working replacement: a PopupWindow, built in code (no resources), that lists the action
 * items in a row, placed above the given rectangle of the anchor view (below it when there is no
 * room). Tapping an item calls the item click listener with (this, position, actionId) and then
 * dismisses the popup; dismissing it in any way calls the dismiss listener.
 * Only the members that the app and the BTWebView stand-in call are here.
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class QuickAction implements PopupWindow.OnDismissListener {

    /** Called when an item is tapped. */
    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    /** Called when the popup goes away. */
    public interface OnDismissListener {
        void onDismiss();
    }

    private final Context mContext;
    private final PopupWindow mWindow;
    private final LinearLayout mTrack;
    private final List<ActionItem> mItems = new ArrayList<ActionItem>();
    private OnActionItemClickListener mItemClickListener;
    private OnDismissListener mDismissListener;

    public QuickAction(Context context) {
        mContext = context;

        mTrack = new LinearLayout(context);
        mTrack.setOrientation(LinearLayout.HORIZONTAL);
        int pad = dp(4);
        mTrack.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(0xEE, 0x22, 0x22, 0x22));
        background.setCornerRadius(dp(6));
        mTrack.setBackground(background);

        mWindow = new PopupWindow(context);
        mWindow.setContentView(mTrack);
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.setTouchable(true);
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
        mWindow.setOnDismissListener(this);
    }

    /** Adds an item at the end of the row. */
    public void addActionItem(ActionItem action) {
        final int pos = mItems.size();
        mItems.add(action);

        LinearLayout itemView = new LinearLayout(mContext);
        itemView.setOrientation(LinearLayout.VERTICAL);
        itemView.setGravity(Gravity.CENTER);
        int pad = dp(8);
        itemView.setPadding(pad, pad / 2, pad, pad / 2);
        if (action.getIcon() != null) {
            ImageView icon = new ImageView(mContext);
            icon.setImageDrawable(action.getIcon());
            itemView.addView(icon, new LinearLayout.LayoutParams(dp(32), dp(32)));
        }
        if (action.getTitle() != null) {
            TextView title = new TextView(mContext);
            title.setText(action.getTitle());
            title.setTextColor(Color.WHITE);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            title.setGravity(Gravity.CENTER);
            itemView.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        itemView.setClickable(true);
        itemView.setFocusable(true);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(QuickAction.this, pos, mItems.get(pos).getActionId());
                }
                dismiss();
            }
        });
        mTrack.addView(itemView);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mDismissListener = listener;
    }

    /**
     * Shows the popup next to {@code rect}, given in the anchor's own coordinates (pixels): centred
     * over it and above it, or below it when there is no room above.
     */
    public void show(View anchor, Rect rect) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect target = new Rect(rect);
        target.offset(location[0], location[1]);

        mTrack.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = mTrack.getMeasuredWidth();
        int height = mTrack.getMeasuredHeight();
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;

        int x = target.centerX() - width / 2;
        x = Math.max(0, Math.min(x, screenWidth - width));
        int y = target.top - height;
        if (y < 0) {
            y = target.bottom;
        }
        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    public void dismiss() {
        mWindow.dismiss();
    }

    @Override
    public void onDismiss() {
        if (mDismissListener != null) {
            mDismissListener.onDismiss();
        }
    }

    private int dp(int value) {
        return Math.round(value * mContext.getResources().getDisplayMetrics().density);
    }
}
