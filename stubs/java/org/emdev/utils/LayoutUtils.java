/*
 * Stand-in for the EBookDroid/emdev library class org.emdev.utils.LayoutUtils:
 * the two layout helpers the app calls, written afresh.
 */
package org.emdev.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public final class LayoutUtils {

    private LayoutUtils() {
    }

    /** Makes the window fill the screen in both directions. */
    public static void maximizeWindow(final Window window) {
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Gives the child MATCH_PARENT x MATCH_PARENT layout params of the parent's kind and returns the
     * child (the caller adds it to the parent).
     */
    public static <V extends View> V fillInParent(final View parent, final V child) {
        final int m = ViewGroup.LayoutParams.MATCH_PARENT;
        final ViewGroup.LayoutParams params;
        if (parent instanceof LinearLayout) {
            params = new LinearLayout.LayoutParams(m, m);
        } else if (parent instanceof FrameLayout) {
            params = new FrameLayout.LayoutParams(m, m);
        } else if (parent instanceof RelativeLayout) {
            params = new RelativeLayout.LayoutParams(m, m);
        } else if (parent instanceof AbsListView) {
            params = new AbsListView.LayoutParams(m, m);
        } else {
            params = new ViewGroup.LayoutParams(m, m);
        }
        child.setLayoutParams(params);
        return child;
    }
}
