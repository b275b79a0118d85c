/*
 * Plain data holder that adds the company, book, version, page and status to Statistic's shared
 * fields.
 */
package com.bravano.vvportal.statistic.entity;

/**
 * A bookmark set (1) or removed (0) on a book page.
 */
public class BookmarkStatistic extends Statistic {
    public int targetCompanyId;
    public int bookId;
    public int bookVersion;
    public int actionPage;
    public int actionStatus;
}
