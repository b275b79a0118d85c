/*
 * Collects a packed file's page entries, keyed by page number in a SparseArray, together with the
 * file's totals.
 */
package com.bravano.vvportal.viewer.pdf.info;

import android.util.SparseArray;

/**
 * The page map of a packed file: one entry per page number, the page count, the file size and md5.
 */
public class PageMap {
    /**
     * A page with no entry reads back as null, because SparseArray.get returns null for a missing
     * key.
     */
    public SparseArray<PageEntry> entries;
    public int pageCount;
    public long totalSize;
    public String md5;

    public PageMap(SparseArray<PageEntry> entries, int pageCount, long totalSize, String md5) {
        this.entries = entries;
        this.pageCount = pageCount;
        this.totalSize = totalSize;
        this.md5 = md5;
    }
}
