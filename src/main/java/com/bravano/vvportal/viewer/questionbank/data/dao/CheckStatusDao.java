/*
 * Stores a per-member check flag for each page of a book in the check_status table.
 * queryCheckStatus loads all flags for one book and member into a map keyed by page number.
 * saveCheckStatus writes one flag: it first asks hasCheckStatus whether a row for that book, page
 * and member exists, then updates that row or inserts a new one.
 */
package com.bravano.vvportal.viewer.questionbank.data.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.database.local.session.DatabaseHelper;

import java.util.HashMap;

public class CheckStatusDao {

    private static volatile CheckStatusDao instance = null;

    private CheckStatusDao() {

    }

    public static CheckStatusDao getInstance() {
        if (instance == null) {
            synchronized (CheckStatusDao.class) {
                if (instance == null) {
                    instance = new CheckStatusDao();
                }
            }
        }
        return instance;
    }

    public HashMap<Integer, Boolean> queryCheckStatus(DatabaseHelper databaseHelper, int bookId, int memberId) {
        HashMap<Integer, Boolean> checkStatusList = new HashMap<>();
        Cursor c = databaseHelper.query("check_status",
                new String[]{"page_no", "page_check"},
                "book_id =? AND member_id =?",
                new String[]{String.valueOf(bookId), String.valueOf(memberId)}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                int pageNo = c.getInt(c.getColumnIndex("page_no"));
                boolean flagChecked = c.getInt(c.getColumnIndex("page_check")) == 1;
                // If several rows share a page number, the last one read wins.
                checkStatusList.put(pageNo, flagChecked);
            }
        }
        databaseHelper.closeCursor(c);
        return checkStatusList;
    }

    public void saveCheckStatus(DatabaseHelper databaseHelper, int bookId, int pageNo, int memberId, boolean checked) {
        final ContentValues cv = new ContentValues();
        // The flag is stored as 1 or 0, which matches the == 1 read in queryCheckStatus.
        cv.put("page_check", checked ? 1 : 0);
        String whereClause = "book_id =? AND page_no =? AND member_id =?";
        String[] whereArgs = new String[]{String.valueOf(bookId), String.valueOf(pageNo), String.valueOf(memberId)};
        if (hasCheckStatus(databaseHelper, bookId, pageNo, memberId)) {
            // The update touches only page_check, since the key columns already match.
            databaseHelper.update("check_status", cv, whereClause, whereArgs);
        } else {
            // The key columns are added only for the insert; they are written as strings, the same
            // string forms the queries bind.
            cv.put("book_id", String.valueOf(bookId));
            cv.put("member_id", String.valueOf(memberId));
            cv.put("page_no", String.valueOf(pageNo));
            databaseHelper.insert("check_status", null, cv);
        }
    }

    public boolean hasCheckStatus(DatabaseHelper databaseHelper, int bookId, int pageNo, int memberId) {
        boolean hasCheckStatus;
        final String[] args = new String[]{String.valueOf(bookId), String.valueOf(pageNo), String.valueOf(memberId)};
        final Cursor userRecord = databaseHelper.query("check_status",
                new String[]{"page_no"}, "book_id =? AND page_no =? AND member_id =?", args, null, null, null);
        // A null cursor counts as no row.
        hasCheckStatus = userRecord != null && userRecord.getCount() != 0;
        databaseHelper.closeCursor(userRecord);
        return hasCheckStatus;
    }
}
