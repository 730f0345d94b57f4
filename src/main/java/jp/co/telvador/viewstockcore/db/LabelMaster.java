package jp.co.telvador.viewstockcore.db;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A label with its display order and the book links attached to it.
 */
public class LabelMaster implements Serializable {

    private int labelId;
    private String labelName;
    /**
     * Null after the no-argument constructor, so addLink throws NullPointerException until
     * setBookLabelLinks supplies a list.
     */
    private ArrayList<BookLabelLink> bookLabelLinks;
    private int orderNumber;

    // コンストラクタ (初期化)
    public LabelMaster() {
    }

    // コンストラクタ (初期化)
    public LabelMaster(int labelId, String labelName, int orderNumber) {
        this.labelId = labelId;
        this.labelName = labelName;
        this.bookLabelLinks = new ArrayList<BookLabelLink>();
        this.orderNumber = orderNumber;
    }

    // コンストラクタ (初期化)
    public LabelMaster(String labelName) {
        // labelId and orderNumber stay 0 until set.
        this.labelName = labelName;
        this.bookLabelLinks = new ArrayList<BookLabelLink>();
    }

    /**
     * @return the labelId
     */
    public int getLabelId() {
        return labelId;
    }

    /**
     * @param labelId the labelId to set
     */
    public void setLabelId(int labelId) {
        this.labelId = labelId;
    }

    /**
     * @return the labelName
     */
    public String getLabelName() {
        return labelName;
    }

    /**
     * @param labelName the labelName to set
     */
    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    /**
     * @return the bookLabelLinks
     */
    public ArrayList<BookLabelLink> getBookLabelLinks() {
        // Returns the stored list itself, so changes made through it affect this label.
        return bookLabelLinks;
    }

    /**
     * @param bookLabelLinks the bookLabelLinks to set
     */
    public void setBookLabelLinks(ArrayList<BookLabelLink> bookLabelLinks) {
        // Keeps the given list without copying; passing null makes addLink fail.
        this.bookLabelLinks = bookLabelLinks;
    }

    /**
     * @param bookLabelLink the link to add
     */
    public void addLink(BookLabelLink bookLabelLink)
    {
        this.bookLabelLinks.add(bookLabelLink);
    }

    /**
     * @return the orderNumber
     */
    public int getOrderNumber() {
        return orderNumber;
    }

    /**
     * @param orderNumber the orderNumber to set
     */
    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }
}
