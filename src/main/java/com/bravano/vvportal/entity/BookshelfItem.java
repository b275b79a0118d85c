/*
 * Pairs a shelf entry's item with its kind, so one list can hold books and series side by side.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * One entry of the member's shelf: a book or a series.
 */
public class BookshelfItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 1 book, 2 series. */
    public int itemType;
    /** A {@link BookItem} or a {@link Series}, as itemType says. */
    public BookItem2 item;
}
