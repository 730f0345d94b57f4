/*
 * Operations a page-turning mode must provide: loading, reading and clearing the text, moving by
 * page or to a position, and reporting whether it is at the start, at the end or scrolling.
 */
package jp.co.telvador.viewstockcore.core.epub;

import android.text.Spanned;

public interface PageChangeStrategy {

	boolean isAtStart();

	boolean isAtEnd();

	void setRelativePosition(double xPercent);

	void setToMaxIntegerValue();

	void pageUp();

	void pageDown();

	boolean isScrolling();

	void setPosition(int y);

	void clearText();

	void updatePosition();

	void loadText(Spanned rtnText);

	Spanned getText();

	int getPosition();

	void clearStoredPosition();

	void reset();


}
