/*
 * Appends items to the signed-in member's book_shelf rows. Each gets the next order number after
 * the member's current highest, and the add time in epoch seconds; the caller supplies the open
 * connection.
 */
package com.bravano.vvportal.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.local.session.DbConnection;

/**
 * The signed-in member's bookshelf (book_shelf of bookshelf.db): items (type 1 book, 2 series).
 */
public class BookshelfDao {

    private static BookshelfDao instance;

    private BookshelfDao() {
    }

    public static synchronized BookshelfDao getInstance() {
        if (instance == null) {
            instance = new BookshelfDao();
        }
        return instance;
    }

    /**
     * Adds the item to the shelf after the others; returns the new row id, or -1. The column id
     * is not stored.
     */
    public int addShelfItem(DbConnection conn, int columnId, int itemId, int itemType) {
        int memberId = VVPApplication.instance.user != null ? VVPApplication.instance.user.id : 0;
        int order = 0;
        Cursor c = conn.rawQuery("SELECT MAX(order_no) FROM book_shelf WHERE member_id =?", new String[]{String.valueOf(memberId)});
        if (c != null && c.moveToFirst()) {
            // MAX is read as a long so the +1 cannot overflow, then capped. A highest order of 7
            // gives 8, while a row at Integer.MAX_VALUE (which insertBookmark's addToEnd stores)
            // gives Integer.MAX_VALUE again, so the two items share that order.
            order = (int) Math.min(c.getLong(0) + 1, Integer.MAX_VALUE);
        }
        conn.closeCursor(c);
        ContentValues v = new ContentValues();
        v.put("member_id", memberId);
        v.put("id", itemId);
        v.put("type", itemType);
        v.put("add_time", System.currentTimeMillis() / 1000);
        v.put("order_no", order);
        // The long row id from insert is cast to int.
        return (int) conn.insert("book_shelf", null, v);
    }
}
