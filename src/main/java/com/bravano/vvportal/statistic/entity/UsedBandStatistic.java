/*
 * Plain data holder that adds the company, book, start and end times and byte size to Statistic.
 */
package com.bravano.vvportal.statistic.entity;

/**
 * Downloaded bytes of one book file (a flow_download row).
 */
public class UsedBandStatistic extends Statistic {
    public int targetCompanyId;
    public int bookId;
    public long startTime;
    public long endTime;
    public long size;
}
