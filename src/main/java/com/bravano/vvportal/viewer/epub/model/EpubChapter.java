/*
 * Holds one epub bookmark as plain public fields, all filled by the constructor except
 * currentPage.
 */
package com.bravano.vvportal.viewer.epub.model;

/**
 * An epub bookmark: the section, the place in it (fraction x 100000), a text excerpt and when it
 * was added.
 */
public class EpubChapter {
    public int sectionNo;
    /**
     * The place is a fraction of the section times 100000, so a mark halfway through holds 50000.
     */
    public int percent;
    public String text;
    public int addTime;
    /** The page within its section where the reader is, 0-based. */
    public int currentPage;

    /**
     * currentPage is not set here and starts at 0.
     */
    public EpubChapter(int sectionNo, int percent, String text, int addTime) {
        this.sectionNo = sectionNo;
        this.percent = percent;
        this.text = text;
        this.addTime = addTime;
    }
}
