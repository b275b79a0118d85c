/*
 * Creates the answer table, whose rows tie one option's text, correctness flag and order to a
 * question and a book, plus an index on (question_id, book_id) for fetching one question's
 * options.
 */
package com.bravano.vvportal.viewer.questionbank.database.table;

import android.database.sqlite.SQLiteDatabase;

/**
 * The answer table of viewer.db: the options (or the key) of each question.
 */
public class AnswerTable {

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE answer(book_id INTEGER DEFAULT 0,question_id INTEGER DEFAULT 0,answer_content TEXT DEFAULT '',answer_correct INTEGER DEFAULT 0,answer_order INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_answer_qi_bi ON answer(question_id,book_id)");
    }
}
