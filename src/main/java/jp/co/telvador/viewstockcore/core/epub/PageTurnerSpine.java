package jp.co.telvador.viewstockcore.core.epub;

import java.util.List;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.TOCReference;

/**
 * Relates a book's table of contents to its contents items (the pages of the reader, indexed
 * from 0 in the order of Book.getContents()).
 */
public class PageTurnerSpine {

	private final Book book;

	public PageTurnerSpine(Book book) {
		this.book = book;
	}

	/**
	 * The href, relative to the OPF folder, of the resource that a TOC entry's complete href
	 * ("chapter1.xhtml#sec2") points to; the fragment is dropped.
	 */
	public String resolveTocHref(String completeHref) {
		if (completeHref == null) {
			return null;
		}
		int hash = completeHref.indexOf('#');
		String href = hash < 0 ? completeHref : completeHref.substring(0, hash);
		Resource resource = book.getResources().getByHref(href);
		return resource != null ? resource.getHref() : href;
	}

	/**
	 * The title of the contents item at contentsIndex: the first TOC entry that points into it,
	 * else the last entry that points into the nearest item before it (the chapter it continues),
	 * else the book title, else its href. Never null or empty.
	 */
	public String getTocTitle(int contentsIndex) {
		String[] found = new String[2];
		int[] before = { -1 };
		findTitle(book.getTableOfContents().getTocReferences(), contentsIndex, found, before);
		String title = found[0] != null ? found[0] : found[1];
		if (title == null || title.trim().length() == 0) {
			title = book.getTitle();
		}
		if (title == null || title.trim().length() == 0) {
			title = book.getContents().get(contentsIndex).getHref();
		}
		return title;
	}

	/**
	 * found[0]: first title of an entry in contentsIndex; found[1]: last title of an entry in the
	 * greatest item before it, whose index is before[0].
	 */
	private void findTitle(List<TOCReference> tocReferences, int contentsIndex, String[] found, int[] before) {
		if (tocReferences == null) {
			return;
		}
		for (TOCReference tocRef : tocReferences) {
			String title = tocRef.getTitle();
			int index = tocRef.getResource() == null ? -1 : indexOfHref(tocRef.getResource().getHref());
			if (title != null && title.trim().length() > 0) {
				if (index == contentsIndex && found[0] == null) {
					found[0] = title;
				} else if (index >= 0 && index < contentsIndex && index >= before[0]) {
					before[0] = index;
					found[1] = title;
				}
			}
			findTitle(tocRef.getChildren(), contentsIndex, found, before);
		}
	}

	private int indexOfHref(String href) {
		List<Resource> contents = book.getContents();
		for (int i = 0; i < contents.size(); i++) {
			if (contents.get(i).getHref().equals(href)) {
				return i;
			}
		}
		return -1;
	}
}
