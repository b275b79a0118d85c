/*
 * Carries one order from the server to the payment step and to MediaStore. MediaStore writes its
 * member, item, type, company and period goods into alipay and buy_record rows, and updateOrder
 * uses status as pay_status.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * A payment order made by the server, with what the payment app needs to pay it.
 */
public class OrderInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 2 when the server has it paid already. */
    public int status;
    /** 0 Alipay, 1 WeChat. */
    public int payType;
    /**
     * Member, item id and item type together find the order's local row in updatePayState.
     */
    public int memberId;
    public int itemId;
    public int itemType;
    public int companyId;
    public String companyIdentifier;
    public String itemIdentifier;
    /** The period the order buys. */
    public PeriodGoods periodGoods;
    /** Alipay: the order string, its signature and signature type. */
    public String orderString;
    public String sign;
    public String signType;
    /** WeChat: the prepay order fields (sign above too). */
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public long timeStamp;
}
