/*
 * Holds one page's background music row in final fields, set once in the constructor and read
 * through getters; there are no setters.
 */
package com.bravano.vvportal.viewer.pdf.info;

/**
 * A page's background music: the media played from start to end while the page is shown.
 */
public class BgmItem {
    private final int bgmId;
    private final int bookId;
    private final int mediaId;
    /**
     * start and end are kept as the strings given and are not parsed here.
     */
    private final String start;
    private final String end;
    private final int page;

    public BgmItem(int bgmId, int bookId, int mediaId, String start, String end, int page) {
        this.bgmId = bgmId;
        this.bookId = bookId;
        this.mediaId = mediaId;
        this.start = start;
        this.end = end;
        this.page = page;
    }

    public int getBgmId() {
        return bgmId;
    }

    public int getBookId() {
        return bookId;
    }

    public int getMediaId() {
        return mediaId;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public int getPage() {
        return page;
    }
}
