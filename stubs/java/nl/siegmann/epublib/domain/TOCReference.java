/*
 * Stand-in for nl.siegmann.epublib.domain.TOCReference of epublib-core 3.1, which shadows the jar's
 * class (the main classes come first on the class path). It has the public API of epublib-core 3.1's
 * TOCReference (the constructors and methods that epublib's own NCX reader and writer call) and the
 * same serialVersionUID, plus a category and an author per entry, which the app's table-of-contents
 * list shows. Both are null (absent) unless set.
 */
package nl.siegmann.epublib.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class TOCReference extends TitledResourceReference implements Serializable {

    private static final long serialVersionUID = 5787958246077042456L;

    private static final Comparator<TOCReference> COMPARATOR_BY_TITLE_IGNORE_CASE = new TitleComparator();

    private List<TOCReference> children;

    private String category;

    private String author;

    public TOCReference() {
        this(null, null, null);
    }

    public TOCReference(String name, Resource resource) {
        this(name, resource, null);
    }

    public TOCReference(String name, Resource resource, String fragmentId) {
        this(name, resource, fragmentId, new ArrayList<TOCReference>());
    }

    public TOCReference(String title, Resource resource, String fragmentId, List<TOCReference> children) {
        super(resource, title, fragmentId);
        this.children = children;
    }

    public static Comparator<TOCReference> getComparatorByTitleIgnoreCase() {
        return COMPARATOR_BY_TITLE_IGNORE_CASE;
    }

    public List<TOCReference> getChildren() {
        return children;
    }

    public TOCReference addChildSection(TOCReference childSection) {
        this.children.add(childSection);
        return childSection;
    }

    public void setChildren(List<TOCReference> children) {
        this.children = children;
    }

    /** The entry's category, or null when it has none. */
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /** The entry's author, or null when it has none. */
    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /** Orders entries by title, ignoring case; a null title comes first. */
    private static final class TitleComparator implements Comparator<TOCReference>, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(TOCReference a, TOCReference b) {
            String ta = a.getTitle();
            String tb = b.getTitle();
            if (ta == null || tb == null) {
                return ta == null ? (tb == null ? 0 : -1) : 1;
            }
            return String.CASE_INSENSITIVE_ORDER.compare(ta, tb);
        }
    }
}
