package jp.co.telvador.viewstockcore.db;

import java.io.Serializable;
import java.util.Date;

/**
 * One book of the library. The file name is the absolute path in the downloads folder; the book
 * itself exists there only as split pieces (path + "1", path + "2", ...).
 */
public class LibraryBook implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The author as one first name; the store hands over a single author string, kept whole in
     * the first name, and the last name stays "".
     */
    public static class Author implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String firstName;
        private final String lastName;

        public Author(String firstName, String lastName) {
            this.firstName = firstName == null ? "" : firstName;
            this.lastName = lastName == null ? "" : lastName;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }
    }

    private String fileName;
    private final String bookId;
    private final String title;
    private final Author author;
    private final int progress;
    private final long addedToLibrary;
    private final long datePublished;
    private final long lastRead;
    private final int readTimes;
    /**
     * Not serialized: the book travels as an intent extra to the readers, which do not need the
     * cover.
     */
    private transient byte[] coverImage;

    public LibraryBook(String fileName, String bookId, String title, Author author, int progress,
            long addedToLibrary, long datePublished, long lastRead, int readTimes, byte[] coverImage) {
        this.fileName = fileName;
        this.bookId = bookId == null ? "" : bookId;
        this.title = title == null ? "" : title;
        this.author = author == null ? new Author("", "") : author;
        this.progress = progress;
        this.addedToLibrary = addedToLibrary;
        this.datePublished = datePublished;
        this.lastRead = lastRead;
        this.readTimes = readTimes;
        this.coverImage = coverImage;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getBookId() {
        return bookId;
    }

    public String getTitle() {
        return title;
    }

    public Author getAuthor() {
        return author;
    }

    public int getProgress() {
        return progress;
    }

    public Date getAddedToLibrary() {
        return new Date(addedToLibrary);
    }

    /**
     * @return the publishing date, new Date(0) when it is unknown
     */
    public Date getDatePubulished() {
        return new Date(datePublished);
    }

    /**
     * @return the time of the last opening, new Date(0) when the book was never opened
     */
    public Date getLastRead() {
        return new Date(lastRead);
    }

    public int getReadTimes() {
        return readTimes;
    }

    /**
     * @return the cover image bytes, or null when there is none
     */
    public byte[] getCoverImage() {
        return coverImage;
    }
}
