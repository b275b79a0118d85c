/*
 * Holds one series for the shelves and store: its books, news issues, book ids and resources, plus
 * display data such as logo, publisher and prices.
 */
package com.bravano.vvportal.entity;

import java.util.ArrayList;

/**
 * A series (a set of books, a journal or a course package).
 */
public class Series extends BookItem2 {
    private static final long serialVersionUID = 1L;

    /** 11 shows no books; also tells magazines and subscriptions apart. */
    public int mode;
    public String logo;
    public String publisher;
    /** The price before a discount. */
    public double originalPrice;
    /** New items since the shelf was last opened. */
    public int newCount;
    /**
     * The lists start empty rather than null, so callers can iterate or add without a null check.
     */
    public ArrayList<BookItem> books = new ArrayList<>();
    /** The news or journal issues of a news series. */
    public ArrayList<NewsItem> newsList = new ArrayList<>();
    /** Ids of the books of the series, as strings. */
    public ArrayList<String> bookIds = new ArrayList<>();
    public ArrayList<String> resourceList = new ArrayList<>();

    /**
     * Marks every series as kind 2, the value the BookItem2 field carries for this type.
     */
    public Series() {
        kind = 2;
    }
}
