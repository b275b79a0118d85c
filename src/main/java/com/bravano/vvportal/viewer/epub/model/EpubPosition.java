/*
 * A plain holder for a place in an epub book, filled by EpubPageManager.getPositionByPage.
 */
package com.bravano.vvportal.viewer.epub.model;

/**
 * A place in an epub book: the section and the page within it, out of the section's page count.
 */
public class EpubPosition {
    public int sectionNo;
    public int page;
    public int pageCount;
}
