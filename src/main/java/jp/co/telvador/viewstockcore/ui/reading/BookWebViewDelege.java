/*
 * Callbacks for edge taps, left and right swipes, a long-pressed word, and the start, success
 * (with a reflow flag) or error (code and description) of entry parsing.
 */
package jp.co.telvador.viewstockcore.ui.reading;

public interface BookWebViewDelege {
	public void onTapTopEdge();
	public void onTapMidEdge();
	public void onTopBottomEdge();
	public void onSwipeLeft();
	public void onSwipeRight();
	public void onWordLongPressed(CharSequence word);
	public void parseEntryStart();
	public void parseEntryComplete(final boolean reflow);
	public void parseEntryError(final int errorCodeTerm, final String desc);

}
