/*
 * Holds one news or journal entry: its title, picture, time and the page it opens.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * A news or journal row of a store page; the holders show it as it comes.
 */
public class NewsItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String title;
    /** The page the item opens. */
    public String url;
    public String imageUrl;
    /** The publication time, as the server words it. */
    public String time;
}
