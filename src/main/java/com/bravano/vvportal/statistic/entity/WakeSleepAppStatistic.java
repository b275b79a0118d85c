/*
 * Plain data holder that adds only the foreground flag to Statistic.
 */
package com.bravano.vvportal.statistic.entity;

/**
 * The app coming to the foreground (1) or leaving it (0).
 */
public class WakeSleepAppStatistic extends Statistic {
    public int openOrClose;
}
