/*
 * Shares one bookshelf.db connection among all callers, opening it on the first session and
 * closing it when the last session ends. Every method is synchronized on the singleton, so the
 * count and the connection change together.
 */
package com.bravano.vvportal.database.local.session;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database2.BookshelfDbHelper;

/**
 * Counted sessions on bookshelf.db. Every openDatabase is paired with a closeDatabase, from any
 * thread; the file stays open while at least one session is held.
 */
public class DbSessionManager {

    private static DbSessionManager instance;

    private BookshelfDbHelper openHelper;
    private DbConnection connection;
    /**
     * Sessions now held; the helper and connection are non-null exactly while this is above zero.
     */
    private int openCount;

    private DbSessionManager() {
    }

    public static synchronized DbSessionManager getInstance() {
        if (instance == null) {
            instance = new DbSessionManager();
        }
        return instance;
    }

    public synchronized DbConnection openDatabase() {
        // Only the first session builds the helper and opens the writable database; later sessions
        // get the same connection.
        if (openCount == 0) {
            openHelper = new BookshelfDbHelper(VVPApplication.instance);
            connection = new DbConnection(openHelper.getWritableDatabase());
        }
        openCount++;
        return connection;
    }

    public synchronized void closeDatabase() {
        // A close with no open session is ignored. For example, open, open, close leaves one
        // session and the file open, and the next close shuts it. After that, a connection handed
        // out earlier refers to a closed database, and the next open builds a new one.
        if (openCount > 0 && --openCount == 0) {
            openHelper.close();
            openHelper = null;
            connection = null;
        }
    }
}
