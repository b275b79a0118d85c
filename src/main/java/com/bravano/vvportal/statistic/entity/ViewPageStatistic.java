/*
 * Plain data holder that adds the book, version, preview flag and page number to Statistic.
 */
package com.bravano.vvportal.statistic.entity;

/**
 * A book page viewed in the reader.
 */
public class ViewPageStatistic extends Statistic {
    public int targetCompanyId;
    public int bookId;
    public int bookVersion;
    public int isPreview;
    public int pageNumber;
}
