/*
 * Carries one book's download record: ids, progress and status numbers, two flags, the body and
 * auth paths and a page number. equals and hashCode look only at bookId, so in a hash set or map
 * all records for one book count as one entry, whatever their pageNo or state.
 */
package com.bravano.vvportal.viewer.pdf.info;

import java.io.Serializable;

/**
 * Holds the download downloadState of one book page range; it is Serializable so it can be passed between
 * components.
 */
public class DownloadInfo implements Serializable {
    public int bookId, userId, companyId, mediaProgress, pageType, mediaStatus, downloadState;
    public boolean isUpdate, openAfterDownload;
    public String bodyPath, authPath;
    public int pageNo;

    public DownloadInfo(int bookId, int userId, int companyId, int mediaProgress, int pageType, int mediaStatus, int downloadState, boolean isUpdate, boolean openAfterDownload, String bodyPath, String authPath, int pageNo) {
        this.userId = userId;
        this.bookId = bookId;
        this.companyId = companyId;
        this.mediaProgress = mediaProgress;
        this.pageType = pageType;
        this.mediaStatus = mediaStatus;
        this.downloadState = downloadState;
        this.isUpdate = isUpdate;
        this.openAfterDownload = openAfterDownload;
        this.bodyPath = bodyPath;
        this.authPath = authPath;
        this.pageNo = pageNo;
    }

    /**
     * Overwrites all twelve fields in place from another record, so anyone holding this object
     * sees the new values. The string fields take the same references as the source.
     */
    public void copyFrom(DownloadInfo downloadInfo) {
        this.userId = downloadInfo.userId;
        this.bookId = downloadInfo.bookId;
        this.companyId = downloadInfo.companyId;
        this.mediaProgress = downloadInfo.mediaProgress;
        this.pageType = downloadInfo.pageType;
        this.mediaStatus = downloadInfo.mediaStatus;
        this.downloadState = downloadInfo.downloadState;
        this.isUpdate = downloadInfo.isUpdate;
        this.openAfterDownload = downloadInfo.openAfterDownload;
        this.bodyPath = downloadInfo.bodyPath;
        this.authPath = downloadInfo.authPath;
        this.pageNo = downloadInfo.pageNo;
    }

    /**
     * The getClass check means an instance of a subclass never equals a DownloadInfo.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadInfo that = (DownloadInfo) o;

        // Equality uses only bookId, and so does hashCode.
        return bookId == that.bookId;
    }

    /**
     * Returning bookId keeps hashCode consistent with equals.
     */
    @Override
    public int hashCode() {
        return bookId;
    }

    @Override
    public String toString() {
        // Only bookId and openAfterDownload are printed.
        return "DownloadInfo{" +
                "bookId=" + bookId +
                ", openAfterDownload=" + openAfterDownload +
                '}';
    }
}
