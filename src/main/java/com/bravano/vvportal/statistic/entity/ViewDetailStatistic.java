/*
 * Plain data holder that adds the company, target id and target type to Statistic.
 */
package com.bravano.vvportal.statistic.entity;

/**
 * The detail page of a book (type 1) or series (type 2) viewed.
 */
public class ViewDetailStatistic extends Statistic {
    public int targetCompanyId;
    public int targetId;
    public int targetType;
}
