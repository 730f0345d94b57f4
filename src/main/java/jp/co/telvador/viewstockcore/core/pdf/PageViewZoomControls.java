/*
 * Bottom-aligned horizontal strip holding a ZoomRoll that is bound to the zoom model and fills the
 * strip. The strip starts as GONE, so other code has to make it visible.
 */
package jp.co.telvador.viewstockcore.core.pdf;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.ebookdroid.core.models.ZoomModel;
import org.emdev.utils.LayoutUtils;

public class PageViewZoomControls extends LinearLayout {

    public PageViewZoomControls(final Context context, final ZoomModel zoomModel) {
        super(context);
        setVisibility(View.GONE);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.BOTTOM);
        addView(LayoutUtils.fillInParent(this, new ZoomRoll(context, zoomModel)));
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Returning false leaves touches on the strip itself unconsumed.
        return false;
    }

}
