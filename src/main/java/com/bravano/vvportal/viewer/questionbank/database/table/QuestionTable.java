/*
 * Creates the question table, one row per question with its book and type, and an index on book_id
 * so a book's questions are found without scanning the whole table.
 */
package com.bravano.vvportal.viewer.questionbank.database.table;

import android.database.sqlite.SQLiteDatabase;

/**
 * The question table of viewer.db: one row per question of a book.
 */
public class QuestionTable {

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE question(book_id INTEGER DEFAULT 0,question_id INTEGER DEFAULT 0,question_type INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_question_bi ON question(book_id)");
    }
}
