/*
 * Stand-in for the android-actionbar library (com.markupartist.android.widget.ActionBar), which no
 * Maven registry serves. A small working replacement whose views are built in code (no resources):
 * a horizontal bar with an optional home button on the left and a row of action buttons on the
 * right. Each button shows the action's drawable and calls its performAction(View) when clicked.
 * Only the members that the app calls are here.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ActionBar extends LinearLayout {

    private final ImageButton mHomeButton;
    private final LinearLayout mActionsView;

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        if (getBackground() == null) {
            setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
        }
        setMinimumHeight(dp(48));

        mHomeButton = newButton();
        mHomeButton.setVisibility(GONE);
        addView(mHomeButton, new LayoutParams(dp(48), dp(48)));

        // Free space between the home button and the actions.
        addView(new View(context), new LayoutParams(0, 0, 1f));

        mActionsView = new LinearLayout(context);
        mActionsView.setOrientation(HORIZONTAL);
        mActionsView.setGravity(Gravity.CENTER_VERTICAL);
        addView(mActionsView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Shows the home button with the action's drawable; a click calls its performAction. */
    public void setHomeAction(Action action) {
        bind(mHomeButton, action);
        mHomeButton.setVisibility(VISIBLE);
    }

    /** Adds the action's button at the end of the actions row. */
    public void addAction(Action action) {
        addAction(action, mActionsView.getChildCount());
    }

    /** Adds the action's button at the given index of the actions row (clamped to the row). */
    public void addAction(Action action, int index) {
        ImageButton button = newButton();
        bind(button, action);
        int at = Math.max(0, Math.min(index, mActionsView.getChildCount()));
        mActionsView.addView(button, at, new LayoutParams(dp(48), dp(48)));
    }

    /** Removes the button of that action from the actions row; nothing happens if it is absent. */
    public void removeAction(Action action) {
        for (int i = 0; i < mActionsView.getChildCount(); i++) {
            if (mActionsView.getChildAt(i).getTag() == action) {
                mActionsView.removeViewAt(i);
                return;
            }
        }
    }

    private ImageButton newButton() {
        ImageButton button = new ImageButton(getContext());
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int pad = dp(8);
        button.setPadding(pad, pad, pad, pad);
        return button;
    }

    private void bind(ImageButton button, final Action action) {
        button.setTag(action);
        button.setImageResource(action.getDrawable());
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                action.performAction(view);
            }
        });
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** An entry of the bar. */
    public interface Action {
        int getDrawable();

        void performAction(View view);
    }

    /** An action with a fixed drawable; subclasses write performAction. */
    public static abstract class AbstractAction implements Action {
        private final int mDrawable;

        public AbstractAction(int drawable) {
            mDrawable = drawable;
        }

        @Override
        public int getDrawable() {
            return mDrawable;
        }
    }
}
