package jp.co.telvador.viewstockcore.core.epub;

import android.util.DisplayMetrics;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;

/**
 * A gesture detector that permits navigation/page turning details based on
 * screen coordinates
 */
public class NavGestureDetector extends SimpleOnGestureListener {

	private static final float SWIPE_MIN_DISTANCE = 50; // minimum distance to
														// pass before a
														// SWIPE becomes a PAGE
														// TURN
	private static final int SCROLL_FACTOR = 50;

	private BookViewListener bookViewListener;

	private BookView bookView;

	private DisplayMetrics metrics;

	public NavGestureDetector(BookView eReader, BookViewListener readerListener,
			DisplayMetrics metrics) {
		bookView = eReader;
		bookViewListener = readerListener;
		this.metrics = metrics;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {

		// was this tap on a hyperlink?
		if (bookView.hasLinkAt(event.getX(), event.getY())) {
			// A tap on a link is left unconsumed so the link can be handled elsewhere.
			return false;
		} else {
			// event registered on non-hyperlink
			int screenEdgeWidthFifth = bookView.getWidth() / 5;
			int screenEdgeHeightFifth = bookView.getHeight() / 5;
			// Both bands are shifted by the scroll offset. With scrollY 500 and height 1000, the
			// top band is y < 700 and the bottom band is y > 1300.
			int webViewOffsetY = bookView.getScrollY(); // the top margin is
														// the scroll offset
			if (event.getY() < webViewOffsetY + screenEdgeHeightFifth) { // touch
																			// at
																			// top
																			// edge
				return bookViewListener.onTapTopEdge();
			} else if (event.getY() > webViewOffsetY + bookView.getHeight()
					- screenEdgeHeightFifth) { // touch at bottom edge
				return bookViewListener.onTopBottomEdge();
			} else { // touch at middle of the screen
				// A middle tap notifies the listener but still falls through and returns false.
				bookViewListener.onScreenTap();
			}
		}
		// Returns false so that the event is not consumed and continues to
		// propagate
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2,
			float velocityX, float velocityY) {
		if (Math.abs(velocityX) > Math.abs(velocityY)) { // swipe Horizontal
			// A horizontal fling must travel more than 50 px. Negative velocity means right to
			// left, which goes forward.
			if (Math.abs(event2.getX() - event1.getX()) > SWIPE_MIN_DISTANCE) { // swipe
																				// was
																				// long
																				// enough
				if (velocityX < 0) { // touch moved right to left, we are going
										// forward
					return bookViewListener.onSwipeLeft();
				} else { // touch moved left to right, we are going back
					return bookViewListener.onSwipeRight();
				}
			}
		} else { // swipe Vertical
			if (Math.abs(event2.getY() - event1.getY()) > SWIPE_MIN_DISTANCE) { // swipe
																				// was
																				// long
																				// enough
				bookView.fling((int) -velocityY);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		CharSequence text = bookView.getWordAt(event.getX(), event.getY());
		// Only a non-null word is passed to the listener.
		if (text != null)
			bookViewListener.onWordLongPressed(text);
	}

}
