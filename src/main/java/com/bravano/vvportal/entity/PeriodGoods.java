/*
 * Describes one buyable period with its dates, its active flag and whether the member bought it;
 * times are epoch seconds, like the purchase records MediaStore writes.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * A buyable period of a book or series.
 */
public class PeriodGoods implements Serializable {
    private static final long serialVersionUID = 1L;

    /** expirationTime of a period that never ends. */
    public static final long NEVER = 9999999999L;

    /**
     * Matched against buy_record_period_goods_id and pay_order_period_goods_id in the local store.
     */
    public int id;
    public int itemId;
    /** 1 book, 2 series. */
    public int itemType;
    /** 0 permanent, 1 valid until expirationTime, 2 valid from startTime to expirationTime. */
    public int status;
    public boolean active;
    /** 1 not bought, 2 bought. */
    public int purchaseStatus;
    /** Epoch seconds; -1 while not loaded. */
    public long startTime = -1;
    /** Epoch seconds; -1 while not loaded, {@link #NEVER} for never. */
    public long expirationTime = -1;
}
