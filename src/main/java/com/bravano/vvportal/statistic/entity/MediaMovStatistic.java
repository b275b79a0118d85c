/*
 * Plain data holder that adds the book, version, page, media id and start time of a video play to
 * Statistic's fields.
 */
package com.bravano.vvportal.statistic.entity;

/**
 * A video of a book page played.
 */
public class MediaMovStatistic extends Statistic {
    public int targetCompanyId;
    public int bookId;
    public int bookVersion;
    public int actionPage;
    public int mediaId;
    public long startTime;
}
