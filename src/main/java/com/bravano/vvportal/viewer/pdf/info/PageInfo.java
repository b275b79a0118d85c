/*
 * Holds a page's file path, number and long byte range. equals and hashCode use only pageNo, so
 * two pages with the same number are equal even when their paths or offsets differ.
 */
package com.bravano.vvportal.viewer.pdf.info;

public class PageInfo {
    public String path;
    public int pageNo;
    public long startOffset;
    public long endOffset;

    public PageInfo(String path, int pageNo, long startOffset, long endOffset) {
        this.path = path;
        this.pageNo = pageNo;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PageInfo pageInfo = (PageInfo) o;

        return pageNo == pageInfo.pageNo;
    }

    @Override
    public int hashCode() {
        return pageNo;
    }

    @Override
    public String toString() {
        return "pageNo=" + pageNo + ",";
    }
}
