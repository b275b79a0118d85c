/*
 * Shares one viewer.db handle among all callers, opening the file on the first session and closing
 * it when the last session ends. Both the counter and the handle are changed only inside methods
 * synchronized on the singleton.
 */
package com.bravano.vvportal.database.local.session;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database2.ViewerOpenHelper;

/**
 * Counted sessions on viewer.db, the reader's database. Every openDatabase is paired with a
 * closeDatabase, from any thread; the file stays open while at least one session is held.
 */
public class ExtraDbSessionHolder {

    private static ExtraDbSessionHolder instance;

    private ViewerOpenHelper openHelper;
    private DatabaseHelper helper;
    /**
     * Sessions now held; the helper and handle are non-null exactly while this is above zero.
     */
    private int openCount;

    private ExtraDbSessionHolder() {
    }

    public static synchronized ExtraDbSessionHolder getInstance() {
        if (instance == null) {
            instance = new ExtraDbSessionHolder();
        }
        return instance;
    }

    public synchronized DatabaseHelper openDatabase() {
        // Only the first session creates ViewerOpenHelper and opens the writable database; later
        // sessions reuse the handle.
        if (openCount == 0) {
            openHelper = new ViewerOpenHelper(VVPApplication.instance);
            helper = new DatabaseHelper(openHelper.getWritableDatabase());
        }
        openCount++;
        return helper;
    }

    public synchronized void closeDatabase() {
        // Extra closes at zero are ignored. For example, two opens then two closes shut the file
        // on the second close, after which any handle handed out earlier refers to a closed
        // database.
        if (openCount > 0 && --openCount == 0) {
            openHelper.close();
            openHelper = null;
            helper = null;
        }
    }
}
