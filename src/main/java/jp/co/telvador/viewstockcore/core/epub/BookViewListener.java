package jp.co.telvador.viewstockcore.core.epub;

/**
 * What NavGestureDetector reports from a BookView: edge taps, a tap in the middle, horizontal
 * swipes and a long-pressed word. The boolean methods return whether the event was consumed.
 */
public interface BookViewListener {

	boolean onTapTopEdge();

	boolean onTopBottomEdge();

	void onScreenTap();

	boolean onSwipeLeft();

	boolean onSwipeRight();

	void onWordLongPressed(CharSequence word);
}
