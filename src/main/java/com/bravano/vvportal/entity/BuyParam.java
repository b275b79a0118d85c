/*
 * Carries what a scanned code asks for from the scan to the purchase or open step;
 * MediaStore.saveOpenRecord copies its item and company fields into buy_record.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * What a scanned purchase or open code asks for: the item, its company and how to open it.
 */
public class BuyParam implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Where the code came from. */
    public int source;
    public int itemId;
    /** 1 book, 2 series. */
    public int itemType;
    public String itemIdentifier;
    public int companyId;
    public String companyIdentifier;
    /** How to open the item; 3 and 4 skip the purchase check. */
    public int openType;
    /** The verification code; empty when the item is opened without one. */
    public String code;
    public int lessonId;
    /** Whether the code was checked with the server. */
    public boolean needVerify;

    /**
     * Only the source is set here; the other fields keep their defaults (0, null, false) until the
     * code's details are filled in.
     */
    public BuyParam(int source) {
        this.source = source;
    }
}
