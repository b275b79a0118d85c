/*
 * Plain data holder that adds the operating system code and version to Statistic.
 */
package com.bravano.vvportal.statistic.entity;

/**
 * The first start of the app after install or upgrade.
 */
public class FirstWakeSleepAppStatistic extends Statistic {
    public int osCode;
    public String osVersion;
}
