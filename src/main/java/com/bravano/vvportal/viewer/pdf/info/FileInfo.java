/*
 * Describes one downloadable part of a book: ids, part index, size, URL, status, retry count and
 * flags. Two instances are equal only when all nine fields match, and toString shows just the URL.
 */
package com.bravano.vvportal.viewer.pdf.info;

import java.io.Serializable;

public class FileInfo implements Serializable {
    public int bookId, fileType, fileId, partIndex, status, retryCount, flags;
    public long fileSize;
    public String url;

    /**
     * Shorter form that starts retryCount and flags at 0.
     */
    public FileInfo(int bookId, int fileType, int fileId, int partIndex, long fileSize, String url, int status) {
        this(bookId, fileType, fileId, partIndex, fileSize, url, status, 0, 0);
    }

    public FileInfo(int bookId, int fileType, int fileId, int partIndex, long fileSize, String url, int status, int retryCount, int flags) {
        this.bookId = bookId;
        this.fileType = fileType;
        this.fileId = fileId;
        this.partIndex = partIndex;
        this.fileSize = fileSize;
        this.url = url;
        this.status = status;
        this.retryCount = retryCount;
        this.flags = flags;
    }

    /**
     * status and retryCount are part of equality. Changing either on an object already stored in a
     * hash set or map changes its hash, and the stored object can no longer be found.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FileInfo fileInfo = (FileInfo) o;

        if (bookId != fileInfo.bookId) return false;
        if (fileType != fileInfo.fileType) return false;
        if (fileId != fileInfo.fileId) return false;
        if (partIndex != fileInfo.partIndex) return false;
        if (fileSize != fileInfo.fileSize) return false;
        if (status != fileInfo.status) return false;
        if (retryCount != fileInfo.retryCount) return false;
        if (flags != fileInfo.flags) return false;
        // Null-aware URL check: two nulls are equal, one null against a value is not.
        return !(url != null ? !url.equals(fileInfo.url) : fileInfo.url != null);

    }

    @Override
    public int hashCode() {
        int result = bookId;
        result = 31 * result + fileType;
        result = 31 * result + fileId;
        result = 31 * result + partIndex;
        // Folds the long size into an int by XORing its high and low halves.
        result = 31 * result + (int) (fileSize ^ (fileSize >>> 32));
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + status;
        result = 31 * result + retryCount;
        result = 31 * result + flags;
        return result;
    }

    @Override
    public String toString() {
        return "FileInfo{" +
                "url='" + url + '\'' +
                '}';
    }
}
