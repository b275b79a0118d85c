/*
 * Adds nothing to DatabaseWrapper; the separate type keeps viewer.db handles apart from
 * bookshelf.db handles at compile time.
 */
package com.bravano.vvportal.database.local.session;

import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.database.helper.wrapper.DatabaseWrapper;

/**
 * The handle on viewer.db (reader data: book info, files, links, courses, bookmarks, questions),
 * handed out by ExtraDbSessionHolder.
 */
public class DatabaseHelper extends DatabaseWrapper {

    public DatabaseHelper(SQLiteDatabase db) {
        super(db);
    }
}
