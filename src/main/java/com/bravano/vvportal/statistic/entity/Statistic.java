/*
 * Base of the record entities, with no logic; each subclass only adds public fields on top of
 * these three.
 */
package com.bravano.vvportal.statistic.entity;

/**
 * What every usage record holds: the app-open session it belongs to (operationId), the user and
 * the time of the action (milliseconds).
 */
public class Statistic {
    public String operationId;
    public int userId;
    public long actionTime;
}
