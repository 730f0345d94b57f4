package jp.co.telvador.viewstockcore.core.epub;

import android.content.Context;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.BreakIterator;

/**
 * A vertically scrolled text page: a ScrollView whose child (from its layout) is a TextView.
 * NavGestureDetector asks it whether a point lies on a link and which word lies there; both
 * points are in this view's coordinates. TocEntry is one line of a flattened table of contents.
 */
public class BookView extends ScrollView {

	public BookView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * True when the text under the point carries a ClickableSpan (a link).
	 */
	public boolean hasLinkAt(float x, float y) {
		TextView textView = getTextView();
		int offset = getOffsetAt(textView, x, y);
		if (offset < 0 || !(textView.getText() instanceof Spanned)) {
			return false;
		}
		Spanned text = (Spanned) textView.getText();
		return text.getSpans(offset, offset, ClickableSpan.class).length > 0;
	}

	/**
	 * The word under the point, or null when there is no text or no word there.
	 */
	public CharSequence getWordAt(float x, float y) {
		TextView textView = getTextView();
		int offset = getOffsetAt(textView, x, y);
		if (offset < 0) {
			return null;
		}
		CharSequence text = textView.getText();
		if (offset >= text.length()) {
			offset = text.length() - 1;
		}
		BreakIterator words = BreakIterator.getWordInstance();
		words.setText(text.toString());
		int end = words.following(offset);
		int start = words.previous();
		if (start == BreakIterator.DONE || end == BreakIterator.DONE) {
			return null;
		}
		CharSequence word = text.subSequence(start, end);
		return word.toString().trim().length() == 0 ? null : word;
	}

	private TextView getTextView() {
		if (getChildCount() > 0 && getChildAt(0) instanceof TextView) {
			return (TextView) getChildAt(0);
		}
		return null;
	}

	private int getOffsetAt(TextView textView, float x, float y) {
		if (textView == null || textView.getLayout() == null || textView.getText().length() == 0) {
			return -1;
		}
		Layout layout = textView.getLayout();
		int contentY = (int) (y + getScrollY()) - textView.getTop() - textView.getTotalPaddingTop();
		float contentX = x + getScrollX() - textView.getLeft() - textView.getTotalPaddingLeft();
		int line = layout.getLineForVertical(contentY);
		return layout.getOffsetForHorizontal(line, contentX);
	}

	/**
	 * One line of a flattened table of contents: its title and the href of the book resource it
	 * points to, relative to the OPF folder.
	 */
	public static class TocEntry {
		private final String title;

		private final String href;

		public TocEntry(String title, String href) {
			this.title = title;
			this.href = href;
		}

		public String getTitle() {
			return title;
		}

		public String getHref() {
			return href;
		}
	}
}
