/*
 * Stand-in for BTWebView of the BTAndroidWebViewSelection library
 * (com.brandontate.androidwebviewselection), which no Maven registry serves. A small working
 * replacement without drag handles or resources: a WebView with JavaScript on and a "TextSelection"
 * JavaScript interface, and no page of its own (nothing is loaded at setup).
 *
 * How a selection works here:
 *  - a long press calls  javascript:android.selection.longTouch(x, y)  with the last touch point in
 *    CSS pixels; the page script selects the text there;
 *  - the page script reports each selection with
 *    TextSelection.selectionChanged(text, html, bounds), where html is the selected DOM fragment
 *    (kept in mSelectedHtml) and bounds a JSON object {"left","top","right","bottom"} in CSS pixels
 *    relative to the viewport; the view then keeps the text and calls showContextMenu(Rect) with the
 *    bounds in its own pixels;
 *  - TextSelection.selectionCleared() (from the page), a tap while no menu is shown, closing the
 *    context menu or endSelectionMode() end the selection mode; ending it calls
 *    javascript:android.selection.clearSelection(). The last selected text and html stay readable.
 * Only the members that the app's subclass uses are here.
 */
package com.brandontate.androidwebviewselection;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import net.londatiga.android.QuickAction;

import org.json.JSONException;
import org.json.JSONObject;

public class BTWebView extends WebView implements View.OnTouchListener, View.OnLongClickListener,
        QuickAction.OnDismissListener {

    protected Context mContext;

    /** The text of the last selection. */
    protected String mSelectedText;

    /** The DOM fragment (html) of the last selection. */
    protected String mSelectedHtml;

    /** The context menu; the subclass builds it in showContextMenu. */
    protected QuickAction mContextMenu;

    /** Whether the context menu is showing. */
    protected boolean mContextMenuVisible = false;

    /** Whether a selection is active. */
    protected boolean mInSelectionMode = false;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private float mLastTouchX;
    private float mLastTouchY;

    public BTWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setup();
    }

    private void setup() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new TextSelectionInterface(), "TextSelection");
        setOnTouchListener(this);
        setOnLongClickListener(this);
    }

    /** Shows the context menu for the selection; rect is the selection in this view's pixels. */
    protected void showContextMenu(Rect rect) {
    }

    /** Ends the selection: closes the menu and clears the page's selection. */
    public void endSelectionMode() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    endSelectionMode();
                }
            });
            return;
        }
        boolean wasSelecting = mInSelectionMode;
        mInSelectionMode = false;
        if (mContextMenu != null && mContextMenuVisible) {
            mContextMenuVisible = false;
            mContextMenu.dismiss();
        }
        mContextMenuVisible = false;
        if (wasSelecting) {
            loadUrl("javascript:android.selection.clearSelection();");
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLastTouchX = event.getX();
            mLastTouchY = event.getY();
            if (mInSelectionMode && !mContextMenuVisible) {
                endSelectionMode();
            }
        }
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        float scale = pageScale();
        loadUrl("javascript:android.selection.longTouch(" + Math.round(mLastTouchX / scale) + ", "
                + Math.round(mLastTouchY / scale) + ");");
        return true;
    }

    /** The context menu closed (an item was chosen, or it was dismissed). */
    @Override
    public void onDismiss() {
        mContextMenuVisible = false;
        if (mInSelectionMode) {
            endSelectionMode();
        }
    }

    @SuppressWarnings("deprecation")
    private float pageScale() {
        float scale = getScale();
        if (scale <= 0) {
            scale = getResources().getDisplayMetrics().density;
        }
        return scale;
    }

    /** Called (on the UI thread) when the page reports a selection. */
    private void selectionChanged(String text, String html, String bounds) {
        mSelectedText = text;
        mSelectedHtml = html;
        mInSelectionMode = true;
        if (mContextMenu != null && mContextMenuVisible) {
            // Replace the menu of the previous selection without ending the selection.
            mContextMenu.setOnDismissListener(null);
            mContextMenuVisible = false;
            mContextMenu.dismiss();
        }
        Rect rect = new Rect();
        if (bounds != null) {
            try {
                JSONObject json = new JSONObject(bounds);
                float scale = pageScale();
                rect.set(Math.round((float) json.getDouble("left") * scale),
                        Math.round((float) json.getDouble("top") * scale),
                        Math.round((float) json.getDouble("right") * scale),
                        Math.round((float) json.getDouble("bottom") * scale));
            } catch (JSONException e) {
                rect.setEmpty();
            }
        }
        showContextMenu(rect);
    }

    /** The JavaScript interface "TextSelection" that the page's selection script calls. */
    public class TextSelectionInterface {

        @JavascriptInterface
        public void selectionChanged(final String text, final String html, final String bounds) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BTWebView.this.selectionChanged(text, html, bounds);
                }
            });
        }

        @JavascriptInterface
        public void selectionCleared() {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mInSelectionMode) {
                        mInSelectionMode = false;
                        if (mContextMenu != null && mContextMenuVisible) {
                            mContextMenuVisible = false;
                            mContextMenu.dismiss();
                        }
                    }
                }
            });
        }
    }
}
