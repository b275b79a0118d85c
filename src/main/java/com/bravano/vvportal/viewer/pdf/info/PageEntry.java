/*
 * Records one page's byte range and checksum inside a packed file, in public mutable fields.
 */
package com.bravano.vvportal.viewer.pdf.info;

/**
 * Where one page lies in a packed file: byte offsets (the end inclusive) and its md5.
 */
public class PageEntry {
    public int page;
    public long startOffset;
    /**
     * The page length is end - start + 1, so a page at 100..199 is 100 bytes.
     */
    public long endOffset;
    public String md5;

    public PageEntry(int page, long startOffset, long endOffset, String md5) {
        this.page = page;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.md5 = md5;
    }
}
