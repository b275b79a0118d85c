/*
 * Holds one media row in final fields, set by the constructor and read through getters, so an item
 * never changes after it is built.
 */
package com.bravano.vvportal.viewer.pdf.info;

/**
 * One media file of a book (a media_list row): audio, video or image, with its download state.
 */
public class MediaItem {
    private final int mediaId;
    private final int type;
    private final String url;
    /**
     * A long, so a file size larger than an int can hold still fits.
     */
    private final long fileSize;
    private final int bookId;
    private final String subtitleUrl;
    private final int fileState;

    public MediaItem(int mediaId, int type, String url, long fileSize, int bookId, String subtitleUrl, int fileState) {
        this.mediaId = mediaId;
        this.type = type;
        this.url = url;
        this.fileSize = fileSize;
        this.bookId = bookId;
        this.subtitleUrl = subtitleUrl;
        this.fileState = fileState;
    }

    public int getMediaId() {
        return mediaId;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getBookId() {
        return bookId;
    }

    public String getSubtitleUrl() {
        return subtitleUrl;
    }

    public int getFileState() {
        return fileState;
    }
}
