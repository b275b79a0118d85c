/*
 * Reads and writes orders, purchases and the client settings row of bookshelf.db through a
 * DbConnection that the caller opens and closes; the singleton keeps no database state of its own.
 * An order is inserted as created, and its pay_status is then moved by updatePayState. That method
 * updates the member's matching row and inserts a full row only when none matches. A purchase goes
 * to buy_record, and the period lookups read it back by item, member and period goods id. Rows
 * without an explicit member take the signed-in user's id, or 0 when nobody is signed in.
 */
package com.bravano.vvportal.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.entity.BuyParam;
import com.bravano.vvportal.entity.OrderInfo;
import com.bravano.vvportal.entity.PeriodGoods;

import java.sql.SQLException;

/**
 * The local order and purchase store of bookshelf.db: orders (the alipay table, by pay_status:
 * 1 created, 2 paid, 3 failed, 4 waiting for the server's confirmation) and purchases (buy_record),
 * plus the client settings row.
 */
public class MediaStore {

    /**
     * Values of the alipay pay_status column; hasUnsyncedOrder looks for state 4, which has no
     * constant here.
     */
    public static final int ORDER_CREATED = 1;
    public static final int ORDER_PAID = 2;
    public static final int ORDER_FAILED = 3;

    private static MediaStore instance;

    private MediaStore() {
    }

    public static synchronized MediaStore getInstance() {
        if (instance == null) {
            instance = new MediaStore();
        }
        return instance;
    }

    /** Keeps the file server's base path of the books in the client settings row. */
    public void saveBasePath(DbConnection conn, String basePath) {
        ContentValues v = new ContentValues();
        v.put("speed_url", basePath);
        // A null where clause updates every settings row, and the insert runs only when the table
        // has no row, so after the first call the table keeps a single row.
        if (conn.update("client_setting", v, null, null) == 0) {
            conn.insert("client_setting", null, v);
        }
    }

    /** The address a shared book's address follows (the app info's share_url); "" when none is stored. */
    public String getShareUrl(DbConnection conn) {
        Cursor c = conn.query("client_setting", new String[]{"share_url"}, null, null, null, null, null);
        // A null cursor or an empty table gives the empty string.
        String url = c != null && c.moveToFirst() ? c.getString(0) : "";
        conn.closeCursor(c);
        return url;
    }

    /** The 2.19 step: pdf books are fetched again, so their stored details count as outdated. */
    public void upgrade(DbConnection conn) {
        ContentValues v = new ContentValues();
        v.put("update_time", 0);
        // Every book with book_type 0 gets update_time 0; running the step again writes the same
        // values.
        conn.update("book", v, "book_type =?", new String[]{String.valueOf(0)});
    }

    /** Records an item opened with a code (QR scan) as bought by the signed-in member. */
    public void saveOpenRecord(DbConnection conn, BuyParam entity, int bookType, String identifier, String name,
                               String imageUrl, String extra) throws SQLException {
        ContentValues v = new ContentValues();
        v.put("id", entity.itemId);
        v.put("type", entity.itemType);
        v.put("company_id", entity.companyId);
        v.put("company_identifier", entity.companyIdentifier);
        v.put("identifier", identifier);
        v.put("member_id", currentMemberId());
        v.put("name", name);
        v.put("cover", imageUrl);
        v.put("category_name", extra);
        v.put("goods_type", bookType);
        v.put("time", System.currentTimeMillis() / 1000);
        // No period goods id is written, so getPurchaseState and getPurchaseTime, which match on
        // buy_record_period_goods_id, do not find this row.
        conn.insert("buy_record", null, v);
    }

    /**
     * Always adds a row, even when one for the same member, item and type exists; updatePayState
     * then changes all such rows together.
     */
    public void insertOrder(DbConnection conn, OrderInfo order) {
        conn.insert("alipay", null, orderValues(order, ORDER_CREATED));
    }

    public void updateOrder(DbConnection conn, OrderInfo order) {
        // The order's own status becomes pay_status, for example 2 for an order the server reports
        // as paid.
        updatePayState(conn, order, order.status);
    }

    public void updatePayState(DbConnection conn, OrderInfo order, int state) {
        ContentValues v = new ContentValues();
        v.put("pay_status", state);
        // Matches on member, item id and item type only, so every order row of that item for the
        // member takes the new state. update returns the changed row count, and 0 means there is
        // no row yet, so a full row with this state is inserted instead.
        if (conn.update("alipay", v, "member_id =? AND id =? AND type =?", new String[]{String.valueOf(order.memberId),
                String.valueOf(order.itemId), String.valueOf(order.itemType)}) == 0) {
            conn.insert("alipay", null, orderValues(order, state));
        }
    }

    public void savePayFail(DbConnection conn, OrderInfo order) throws SQLException {
        updatePayState(conn, order, ORDER_FAILED);
    }

    /** Records an order that could not be created on the server. */
    public void insertFailedOrder(DbConnection conn, int itemId, int periodNo, int goodsId, int payType) throws SQLException {
        // Only id, member, state, period goods id, pay method and time are written; type, company
        // and identifier are not.
        ContentValues v = new ContentValues();
        v.put("id", itemId);
        v.put("member_id", currentMemberId());
        v.put("pay_status", ORDER_FAILED);
        v.put("pay_order_period_goods_id", goodsId);
        v.put("pay_method", payType);
        v.put("time", System.currentTimeMillis() / 1000);
        conn.insert("alipay", null, v);
    }

    /** Whether the member has a paid order the server has not confirmed yet. */
    public boolean hasUnsyncedOrder(DbConnection conn, int memberId) throws SQLException {
        // A count above zero gives true, and a null cursor gives false.
        Cursor c = conn.query("alipay", new String[]{"id"}, "member_id =? AND pay_status =?",
                new String[]{String.valueOf(memberId), String.valueOf(4)}, null, null, null);
        boolean found = c != null && c.getCount() > 0;
        conn.closeCursor(c);
        return found;
    }

    /** Records the bought period of an item for the order's member. */
    public void insertPurchaseRecord(DbConnection conn, OrderInfo order) {
        ContentValues v = new ContentValues();
        v.put("id", order.itemId);
        v.put("type", order.itemType);
        v.put("company_id", order.companyId);
        v.put("company_identifier", order.companyIdentifier);
        v.put("identifier", order.itemIdentifier);
        v.put("member_id", order.memberId);
        v.put("time", System.currentTimeMillis() / 1000);
        // Without period goods the row gets no period columns, so the period lookups below cannot
        // match it.
        PeriodGoods goods = order.periodGoods;
        if (goods != null) {
            v.put("buy_record_period_goods_id", goods.id);
            v.put("start_time", goods.startTime);
            v.put("expiration_time", goods.expirationTime);
        }
        conn.insert("buy_record", null, v);
    }

    /**
     * The start or expiration time (column "start_time" or "expiration_time", epoch seconds) of a
     * bought period; 0 when it is not bought.
     */
    public long getPurchaseTime(DbConnection conn, int itemType, int itemId, int memberId, int goodsId, String column) {
        // The column name goes into the projection as text, not as a bound argument, so only the
        // two known names pass; any other value throws before the query runs.
        if (!"start_time".equals(column) && !"expiration_time".equals(column)) {
            throw new IllegalArgumentException(column);
        }
        long time = 0;
        // time DESC puts the newest purchase first. With two rows of the same period, written at
        // 100 and 200, the value of the 200 row is returned; with no match or a null cursor, time
        // stays 0.
        Cursor c = conn.query("buy_record", new String[]{column},
                "type =? AND id =? AND member_id =? AND buy_record_period_goods_id =?",
                new String[]{String.valueOf(itemType), String.valueOf(itemId), String.valueOf(memberId), String.valueOf(goodsId)},
                null, null, "time DESC");
        if (c != null && c.moveToFirst()) {
            time = c.getLong(0);
        }
        conn.closeCursor(c);
        return time;
    }

    /** 2 when the signed-in member has bought this period goods, else 1. */
    public int getPurchaseState(DbConnection conn, int goodsId) {
        // Uses the signed-in member, or 0 when nobody is signed in; the result follows
        // PeriodGoods.purchaseStatus, where 1 is not bought and 2 is bought.
        Cursor c = conn.query("buy_record", new String[]{"id"}, "buy_record_period_goods_id =? AND member_id =?",
                new String[]{String.valueOf(goodsId), String.valueOf(currentMemberId())}, null, null, null);
        int state = c != null && c.getCount() > 0 ? 2 : 1;
        conn.closeCursor(c);
        return state;
    }

    /**
     * Builds the full order row shared by insertOrder and the insert path of updatePayState. The
     * time is in epoch seconds at the call, and the period goods id is left out when the order has
     * none.
     */
    private ContentValues orderValues(OrderInfo order, int state) {
        ContentValues v = new ContentValues();
        v.put("id", order.itemId);
        v.put("type", order.itemType);
        v.put("company_id", order.companyId);
        v.put("company_identifier", order.companyIdentifier);
        v.put("identifier", order.itemIdentifier);
        v.put("member_id", order.memberId);
        v.put("pay_status", state);
        v.put("pay_method", order.payType);
        v.put("time", System.currentTimeMillis() / 1000);
        if (order.periodGoods != null) {
            v.put("pay_order_period_goods_id", order.periodGoods.id);
        }
        return v;
    }

    /**
     * Reads the application's current user on each call, so records follow whoever is signed in at
     * that moment.
     */
    private static int currentMemberId() {
        return VVPApplication.instance.user != null ? VVPApplication.instance.user.id : 0;
    }
}
