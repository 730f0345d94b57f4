package jp.co.telvador.viewstockcore.ui.reading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its whole bitmap centred, lets a pinch enlarge it up to MAX_ZOOM times
 * and, while enlarged, a drag move it. Zooming back to 1 centres the whole bitmap again.
 */
public class ScaleImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private final Matrix matrix = new Matrix();

	private final ScaleGestureDetector scaleDetector;

	private float zoom = 1f;

	private float lastX;

	private float lastY;

	private boolean anchorLost;

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
				if (target == 1f) {
					fit();
				} else {
					float factor = target / zoom;
					zoom = target;
					matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
					setImageMatrix(matrix);
				}
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/**
	 * Centres the whole bitmap at the largest scale at which it fits the view.
	 */
	private void fit() {
		zoom = 1f;
		matrix.reset();
		Drawable drawable = getDrawable();
		if (drawable != null && getWidth() > 0 && getHeight() > 0
				&& drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			anchorLost = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			// The first pointer may have changed: the next move only sets a new anchor.
			anchorLost = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!anchorLost && !scaleDetector.isInProgress() && zoom > 1f) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				setImageMatrix(matrix);
			}
			lastX = event.getX();
			lastY = event.getY();
			anchorLost = false;
			break;
		default:
			break;
		}
		return true;
	}
}
