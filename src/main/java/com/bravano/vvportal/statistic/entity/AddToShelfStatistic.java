/*
 * Plain data holder that adds the company, target id and target type to Statistic.
 */
package com.bravano.vvportal.statistic.entity;

/**
 * An item added to the bookshelf.
 */
public class AddToShelfStatistic extends Statistic {
    public int targetCompanyId;
    public int targetId;
    public int targetType;
}
