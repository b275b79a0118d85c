/*
 * Reads the times a member added one item to book_shelf, oldest first, for the detail page. Each
 * call uses the caller's open connection and closes only its own cursor.
 */
package com.bravano.vvportal.database;

import android.database.Cursor;

import com.bravano.vvportal.database.local.session.DbConnection;

import java.util.ArrayList;

/**
 * Where a member keeps an item (book_shelf of bookshelf.db): the detail page shows it as marks.
 */
public class BookmarkDao {

    private static BookmarkDao instance;

    private BookmarkDao() {
    }

    public static synchronized BookmarkDao getInstance() {
        if (instance == null) {
            instance = new BookmarkDao();
        }
        return instance;
    }

    /** The times (epoch seconds) the member added the item (type 1 book, 2 series); empty if never. */
    public ArrayList<Long> queryBookmarks(DbConnection conn, int itemId, int itemType, int userId) {
        ArrayList<Long> marks = new ArrayList<>();
        Cursor c = conn.query("book_shelf", new String[]{"add_time"}, "id =? AND type =? AND member_id =?",
                new String[]{String.valueOf(itemId), String.valueOf(itemType), String.valueOf(userId)}, null, null, "add_time");
        // Several rows are possible. addShelfItem inserts without checking while insertBookmark
        // reuses an existing row, so one item may yield one time or more.
        while (c != null && c.moveToNext()) {
            marks.add(c.getLong(0));
        }
        conn.closeCursor(c);
        return marks;
    }
}
