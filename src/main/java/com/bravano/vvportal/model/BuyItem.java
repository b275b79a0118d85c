/*
 * A serializable record of one bought item, with its ids, its title and an optional detail.
 */
package com.bravano.vvportal.model;

import com.bravano.vvportal.entity.BookItem2;

import java.io.Serializable;

/**
 * One row of the member's purchase list.
 */
public class BuyItem implements Serializable {
    /**
     * A fixed version id, so serialized rows do not depend on a computed one.
     */
    private static final long serialVersionUID = 1L;

    public int id;
    /** 1 a book. */
    public int type;
    public int categoryId;
    public int companyId;
    public String companyIdentifier;
    public String identifier;
    public String title;
    /** The bought book or series, or null. */
    public BookItem2 detail;
}
