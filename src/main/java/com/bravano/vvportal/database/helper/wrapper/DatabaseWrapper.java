/*
 * Passes every call straight to the wrapped SQLiteDatabase, which the session holders create and
 * close; the wrapper itself never opens or closes the database. Cursors it returns are owned by
 * the caller and go back through closeCursor.
 */
package com.bravano.vvportal.database.helper.wrapper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A thin handle on one open SQLite database. The data-access objects read and write through it;
 * as such it is the statistic.db handle, and the base of the bookshelf.db and viewer.db handles.
 */
public class DatabaseWrapper {

    protected final SQLiteDatabase db;

    public DatabaseWrapper(SQLiteDatabase db) {
        this.db = db;
    }

    public SQLiteDatabase getDatabase() {
        return db;
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        // The caller owns the returned cursor and closes it with closeCursor.
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        // SQLiteDatabase returns the new row id, or -1 when the insert fails.
        return db.insert(table, nullColumnHack, values);
    }

    /** An empty or null where clause updates every row. */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Returns the number of changed rows, which callers use to decide whether to insert
        // instead.
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    /** Closes the cursor; a null cursor is ignored. */
    public void closeCursor(Cursor cursor) {
        // A cursor that is already closed is left alone, so closing twice does nothing more.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
