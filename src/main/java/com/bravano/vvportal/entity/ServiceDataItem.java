/*
 * A serializable record of one service page entry: id, title, body text, link and a date.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * One entry of the service page.
 */
public class ServiceDataItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String title;
    public String content;
    public String url;
    /** Epoch seconds. */
    public long date;
}
