/*
 * Adds nothing to DatabaseWrapper; the type marks a handle as belonging to bookshelf.db, so it
 * cannot be passed where a viewer.db handle is expected.
 */
package com.bravano.vvportal.database.local.session;

import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.database.helper.wrapper.DatabaseWrapper;

/**
 * The handle on bookshelf.db (store, shelf, members, orders), handed out by DbSessionManager.
 */
public class DbConnection extends DatabaseWrapper {

    public DbConnection(SQLiteDatabase db) {
        super(db);
    }
}
