/*
 * Plain data holder that adds the book, version, page and share id to Statistic.
 */
package com.bravano.vvportal.statistic.entity;

/**
 * A book page shared.
 */
public class ShareStatistic extends Statistic {
    public int targetCompanyId;
    public int bookId;
    public int bookVersion;
    public int actionPage;
    public int shareId;
}
