/*
 * Writes the member-side records by two routes. Methods that take a DbConnection run on the
 * caller's thread with the caller's connection. The others queue a ConnectionJob through
 * runOnConnection, which opens a session, runs the job and closes the session. Reading records and
 * purchases use update-then-insert or query-then-insert so that each member and item keeps one
 * row, while a search word is deleted and reinserted. Times are stored in epoch seconds, and with
 * nobody signed in the member id is 0.
 */
package com.bravano.vvportal.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.logs.ErrorLogger;

import java.sql.SQLException;

/**
 * What a member does with items, kept in bookshelf.db: reading records, collected items,
 * purchases, read messages and search words. The methods without a connection run on the app's
 * executor with their own session.
 */
public class BookDetailDao {

    /**
     * Records that the member opened the item (action 1 from the reader, 2 from a message) as its
     * last read time.
     */
    public static void recordBookAccess(final int memberId, final int itemId, int action, int openType,
                                        String companyIdentifier, String identifier, Object unused) {
        // Returns at once and the write happens later on the executor, so callers never see it
        // complete.
        runOnConnection(new ConnectionJob() {
            @Override
            public void run(DbConnection conn) {
                ContentValues v = new ContentValues();
                // Seconds, not milliseconds: currentTimeMillis divided by 1000.
                v.put("last_read_time", System.currentTimeMillis() / 1000);
                String[] args = {String.valueOf(memberId), String.valueOf(itemId)};
                // An existing record only gets its time changed. The keys are added to the same
                // values only when no row was updated, so a first access inserts member, book and
                // time together. action, openType and the identifiers are not stored.
                if (conn.update("read_record", v, "member_id =? AND book_id =?", args) == 0) {
                    v.put("member_id", memberId);
                    v.put("book_id", itemId);
                    conn.insert("read_record", null, v);
                }
            }
        });
    }

    /** Records that the signed-in member has the book open now. */
    public static void updateBook(int bookId) {
        // The member id is read now, on the calling thread, before the job is queued.
        recordBookAccess(currentMemberId(), bookId, 1, 0, null, null, null);
    }

    /** Keeps the lesson (or page) the member reached in the book, as its last read place. */
    public static void refreshBookDetail(DbConnection conn, int bookId, int lessonNo) throws SQLException {
        // Runs synchronously on the given connection, unlike recordBookAccess. It also writes
        // last_page_no, so a first record gets member, book, page and time in one insert.
        int memberId = currentMemberId();
        ContentValues v = new ContentValues();
        v.put("last_page_no", lessonNo);
        v.put("last_read_time", System.currentTimeMillis() / 1000);
        String[] args = {String.valueOf(memberId), String.valueOf(bookId)};
        if (conn.update("read_record", v, "member_id =? AND book_id =?", args) == 0) {
            v.put("member_id", memberId);
            v.put("book_id", bookId);
            conn.insert("read_record", null, v);
        }
    }

    /**
     * Marks one message as read for that member, on the executor. It only updates, so when no row
     * matches, nothing is written.
     */
    public static void updateMessageState(final int messageId, final int userId) {
        runOnConnection(new ConnectionJob() {
            @Override
            public void run(DbConnection conn) {
                ContentValues v = new ContentValues();
                v.put("message_read_status", 1);
                conn.update("message", v, "message_id =? AND member_id =?",
                        new String[]{String.valueOf(messageId), String.valueOf(userId)});
            }
        });
    }

    /** Keeps the signed-in member's search word, once, with the time it was last searched. */
    public static void saveSearchRecord(final String keyword) {
        // Read before queueing, so the job uses the member who was signed in when the search was
        // made, even if that changes before the job runs.
        final int memberId = currentMemberId();
        runOnConnection(new ConnectionJob() {
            @Override
            public void run(DbConnection conn) {
                String[] args = {String.valueOf(memberId), keyword};
                // Deleting first keeps one row per member and word: searching "java" twice leaves
                // a single row stamped with the second time.
                conn.delete("search_record", "member_id =? AND search_word =?", args);
                ContentValues v = new ContentValues();
                v.put("member_id", memberId);
                v.put("search_word", keyword);
                v.put("search_time", System.currentTimeMillis() / 1000);
                conn.insert("search_record", null, v);
            }
        });
    }

    /**
     * Removes every search word of the signed-in member (id 0 when nobody is), on the executor.
     */
    public static void deleteAllSearchRecords() {
        final int memberId = currentMemberId();
        runOnConnection(new ConnectionJob() {
            @Override
            public void run(DbConnection conn) {
                conn.delete("search_record", "member_id =?", new String[]{String.valueOf(memberId)});
            }
        });
    }

    /**
     * Adds the item (type 1 book, 2 series) to the member's collection; returns the row id, or -1.
     * An item already collected keeps its row, whose id is returned.
     */
    public static long insertBookmark(DbConnection conn, int userId, int itemId, int itemType, int bookType,
                                      String companyIdentifier, String identifier, Object unused, boolean addToEnd) {
        Cursor c = conn.query("book_shelf", new String[]{"rowid"}, "member_id =? AND id =? AND type =?",
                new String[]{String.valueOf(userId), String.valueOf(itemId), String.valueOf(itemType)}, null, null, null);
        // The row id of an existing entry for this member, item and type, or -1 when there is none
        // or the query gave no cursor.
        long id = c != null && c.moveToFirst() ? c.getLong(0) : -1;
        conn.closeCursor(c);
        if (id != -1) {
            return id;
        }
        ContentValues v = new ContentValues();
        v.put("member_id", userId);
        v.put("id", itemId);
        v.put("type", itemType);
        v.put("add_time", System.currentTimeMillis() / 1000);
        // addToEnd stores Integer.MAX_VALUE as order_no, otherwise 0; BookshelfDao.addShelfItem
        // caps its next order number at the same value.
        v.put("order_no", addToEnd ? Integer.MAX_VALUE : 0);
        return conn.insert("book_shelf", null, v);
    }

    /** Marks the item as bought (or no longer bought) by the member. */
    public static void updateBookPurchase(DbConnection conn, int memberId, int itemId, int companyId,
                                          String companyIdentifier, String itemIdentifier, int itemType,
                                          Object unused, boolean purchased) {
        String[] args = {String.valueOf(memberId), String.valueOf(itemId), String.valueOf(itemType)};
        if (!purchased) {
            // Un-buying removes every matching row for this member, item and type.
            conn.delete("buy_record", "member_id =? AND id =? AND type =?", args);
            return;
        }
        Cursor c = conn.query("buy_record", new String[]{"id"}, "member_id =? AND id =? AND type =?", args, null, null, null);
        boolean stored = c != null && c.getCount() > 0;
        conn.closeCursor(c);
        // A purchase already stored is left as it is, so its time stays that of the first record.
        if (!stored) {
            ContentValues v = new ContentValues();
            v.put("member_id", memberId);
            v.put("id", itemId);
            v.put("type", itemType);
            v.put("company_id", companyId);
            v.put("company_identifier", companyIdentifier);
            v.put("identifier", itemIdentifier);
            v.put("time", System.currentTimeMillis() / 1000);
            conn.insert("buy_record", null, v);
        }
    }

    /**
     * The work to run with the connection that runOnConnection opens for it.
     */
    private interface ConnectionJob {
        void run(DbConnection conn);
    }

    /**
     * Queues the job on the app executor. openDatabase and closeDatabase are paired in
     * try/finally, so the session is released even when the job throws. Runtime exceptions are
     * logged and do not leave the task.
     */
    private static void runOnConnection(final ConnectionJob job) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection conn = DbSessionManager.getInstance().openDatabase();
                try {
                    job.run(conn);
                } catch (RuntimeException e) {
                    ErrorLogger.log(e);
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * 0 stands for nobody signed in, and is then used as the member id in every read and write
     * above.
     */
    private static int currentMemberId() {
        return VVPApplication.instance.user != null ? VVPApplication.instance.user.id : 0;
    }
}
