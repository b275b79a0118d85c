/*
 * Creates the check_status table and its index; the statements have no IF NOT EXISTS, so they must
 * run only once, on a new database.
 */
package com.bravano.vvportal.viewer.questionbank.database.table;

import android.database.sqlite.SQLiteDatabase;

/**
 * The check_status table of viewer.db: whether a member has had a page's answers checked.
 */
public class AnswerFlagTable {

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE check_status(book_id INTEGER DEFAULT 0,member_id INTEGER DEFAULT 0,page_no INTEGER DEFAULT 0,page_check INTEGER DEFAULT 0)");
        // The index covers only book and member, so filtering by page_no happens on the rows it
        // finds.
        db.execSQL("CREATE INDEX tbl_check_status_bi_mi ON check_status(book_id,member_id)");
    }
}
