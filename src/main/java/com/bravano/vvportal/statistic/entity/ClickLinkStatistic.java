/*
 * Plain data holder that adds the book, version, page and link of a tap to Statistic's fields.
 */
package com.bravano.vvportal.statistic.entity;

/**
 * A link on a book page tapped.
 */
public class ClickLinkStatistic extends Statistic {
    public int targetCompanyId;
    public int bookId;
    public int bookVersion;
    public int actionPage;
    public int actionLink;
}
