/*
 * Holds the fields that a book and a series share, so lists, shelf entries and messages can carry
 * either one. kind, set by the subclass constructor, says which one it is, and stays 0 on a plain
 * BookItem2.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The common base of a store item: a book ({@link BookItem}, kind 1) or a series ({@link Series}, kind 2).
 */
public class BookItem2 implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    /** 1 book, 2 series. */
    public int kind;
    public String name;
    public String author;
    /** Format of a book: 0 pdf, 1 epub, 2 audio, 3 video, 4 media; for a series its series type. */
    public int type;
    /** Access rule: 2 members only, 3 follows {@link #locked}. */
    public int chargeType;
    public int companyId;
    public String companyIdentifier;
    public String identifier;
    /** The cover file name (or version) that the cover address is built from. */
    public String coverUrl;
    public double price;
    public boolean hasDiscount;
    /** How the detail page shows the item. */
    public int displayStyle;
    public boolean locked;
    /** Whether one of the periods in {@link #periodGoodsList} is bought. */
    public boolean purchased;
    /**
     * Starts as an empty list on every new instance, so callers can add periods or iterate at
     * once.
     */
    public ArrayList<PeriodGoods> periodGoodsList = new ArrayList<>();
}
