/*
 * Extends the shared store item with a book's file, download, price and discount details. The
 * constructor marks every instance as kind 1, so code holding a BookItem2 can tell books from
 * series by kind alone.
 */
package com.bravano.vvportal.entity;

/**
 * A book (or a course, audio or video title) of the store and the shelf.
 */
public class BookItem extends BookItem2 {
    private static final long serialVersionUID = 1L;

    public String shortName;
    /** The book's introduction. */
    public String intro;
    public String md5;
    /** The key of the book's PDF files. */
    public String encryptKey;
    public String basePath;
    public String payParam;
    /** Mark shown on the cover (new, hot...). */
    public int typeFlag;
    public int readType;
    public int layoutFlag;
    public int splitMode;
    public int fileType;
    /** Purchase state of a course: with chargeType it gives the lock state of its lessons. */
    public int payStatus;
    /** Lessons that may be played without buying. */
    public int trialCount;
    public double discountPrice;
    /** Discount period, in the server's time unit (compared with VVPApplication.currentTime). */
    public long discountStart;
    /**
     * End of the discount period, in the same unit as discountStart.
     */
    public long discountEnd;
    /** Download state: 1 downloading, 2 stopped, 3 done, 4 waiting, 5 failed. */
    public int downloadStatus;
    /** 0 until the first download progress arrives, then 3. */
    public int downloadMode;
    /** Goods type of the detail page: 1 and 2 can be read, 4 can not be bought alone. */
    public int itemType;
    public int discountType;
    public String extraInfo;
    public long expireTime;
    public int periodType;
    /** Whether a book of a set is downloaded when its page is shown. */
    public boolean autoDownload;

    public BookItem() {
        kind = 1;
    }
}
