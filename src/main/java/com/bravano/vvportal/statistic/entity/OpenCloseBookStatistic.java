/*
 * Plain data holder that adds the book, page, version, preview flag and open or close flag to
 * Statistic's shared fields.
 */
package com.bravano.vvportal.statistic.entity;

/**
 * A book opened (1) or closed (0) in the reader.
 */
public class OpenCloseBookStatistic extends Statistic {
    public int targetCompanyId;
    public int bookId;
    public int actionPage;
    public int bookVersion;
    public int isPreview;
    public int openOrClose;
}
