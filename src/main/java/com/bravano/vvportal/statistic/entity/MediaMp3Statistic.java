/*
 * Plain data holder that adds the book, version, page, media id and start time of an audio play to
 * Statistic's fields.
 */
package com.bravano.vvportal.statistic.entity;

/**
 * An audio of a book page played.
 */
public class MediaMp3Statistic extends Statistic {
    public int targetCompanyId;
    public int bookId;
    public int bookVersion;
    public int actionPage;
    public int mediaId;
    public long startTime;
}
