/*
 * Creates the member_answer table and its index; the statements have no IF NOT EXISTS, so they
 * must run only once, on a new database.
 */
package com.bravano.vvportal.viewer.questionbank.database.table;

import android.database.sqlite.SQLiteDatabase;

/**
 * The member_answer table of viewer.db: the answers a member has given.
 */
public class AnswerNoteTable {

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE member_answer(book_id INTEGER DEFAULT 0,question_id INTEGER DEFAULT 0,member_id INTEGER DEFAULT 0,answer_content TEXT DEFAULT '',answer_correct INTEGER DEFAULT 0,answer_check INTEGER DEFAULT 0,answer_order INTEGER DEFAULT 0)");
        // question_id leads the index, so it serves lookups by question, or by question and book,
        // with or without member.
        db.execSQL("CREATE INDEX tbl_member_answer_qi_bi_mi ON member_answer(question_id,book_id,member_id)");
    }
}
