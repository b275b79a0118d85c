package com.bravano.vvportal.viewer.pdf.info;

import java.io.Serializable;

/**
 * Holds the download state of one book page range; it is Serializable so it can be passed between
 * components.
 */
public class DownloadInfo implements Serializable {
    public int bookId, userId, startPage, endPage, pageType, fileType, state;
    public boolean encrypted, openFlag;
    public String bodyPath, authPath;
    public int pageNo;

    public DownloadInfo(int bookId, int userId, int startPage, int endPage, int pageType, int fileType, int state, boolean encrypted, boolean openFlag, String bodyPath, String authPath, int pageNo) {
        this.userId = userId;
        this.bookId = bookId;
        this.startPage = startPage;
        this.endPage = endPage;
        this.pageType = pageType;
        this.fileType = fileType;
        this.state = state;
        this.encrypted = encrypted;
        this.openFlag = openFlag;
        this.bodyPath = bodyPath;
        this.authPath = authPath;
        this.pageNo = pageNo;
    }

    /**
     * Copies every field, which keeps the same bodyPath and authPath string references.
     */
    public void copyFrom(DownloadInfo downloadInfo) {
        this.userId = downloadInfo.userId;
        this.bookId = downloadInfo.bookId;
        this.startPage = downloadInfo.startPage;
        this.endPage = downloadInfo.endPage;
        this.pageType = downloadInfo.pageType;
        this.fileType = downloadInfo.fileType;
        this.state = downloadInfo.state;
        this.encrypted = downloadInfo.encrypted;
        this.openFlag = downloadInfo.openFlag;
        this.bodyPath = downloadInfo.bodyPath;
        this.authPath = downloadInfo.authPath;
        this.pageNo = downloadInfo.pageNo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadInfo that = (DownloadInfo) o;

        // Equality uses only bookId, while hashCode mixes in many other fields, so two equal
        // objects can have different hashes. Hash-based collections may then hold duplicates or
        // miss a lookup.
        return bookId == that.bookId;
    }

    @Override
    public int hashCode() {
        int result = bookId;
        result = 31 * result + startPage;
        result = 31 * result + endPage;
        result = 31 * result + pageType;
        result = 31 * result + fileType;
        result = 31 * result + state;
        result = 31 * result + (encrypted ? 1 : 0);
        result = 31 * result + (openFlag ? 1 : 0);
        result = 31 * result + (bodyPath != null ? bodyPath.hashCode() : 0);
        result = 31 * result + (authPath != null ? authPath.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Only bookId and openFlag are printed.
        return "DownloadInfo{" +
                "bookId=" + bookId +
                ", openFlag=" + openFlag +
                '}';
    }
}
