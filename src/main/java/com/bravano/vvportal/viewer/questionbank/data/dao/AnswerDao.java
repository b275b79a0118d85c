/*
 * Stateless, lazily created singleton that reads, deletes and inserts rows of the answer table
 * through the DatabaseHelper passed to each call, with rows keyed by book_id and question_id.
 */
package com.bravano.vvportal.viewer.questionbank.data.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.viewer.questionbank.section.Answer;

import java.util.ArrayList;

public class AnswerDao {

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile AnswerDao instance = null;

    private AnswerDao() {

    }

    public static AnswerDao getInstance() {
        if (instance == null) {
            synchronized (AnswerDao.class) {
                if (instance == null) {
                    instance = new AnswerDao();
                }
            }
        }
        return instance;
    }

    public ArrayList<Answer> queryAnswers(DatabaseHelper databaseHelper, int questionId, int bookId) {
        ArrayList<Answer> answers = new ArrayList<>();
        // Rows come back sorted by answer_order; a null cursor or no matching rows gives an empty
        // list.
        Cursor c = databaseHelper.query("answer",
                new String[]{"answer_content", "answer_correct", "answer_order"},
                "question_id =? AND book_id =?",
                new String[]{String.valueOf(questionId), String.valueOf(bookId)}, null, null, "answer_order");
        if (c != null) {
            while (c.moveToNext()) {
                String answerContent = c.getString(c.getColumnIndex("answer_content"));
                // Only a stored 1 counts as correct; SQLite stores the Boolean that saveAnswers
                // puts as 1 or 0.
                boolean correct = c.getInt(c.getColumnIndex("answer_correct")) == 1;
                int order = c.getInt(c.getColumnIndex("answer_order"));
                answers.add(new Answer(questionId, bookId, answerContent, correct, order));
            }
        }
        // This runs outside the null check, so the helper is handed null when the query returned
        // no cursor.
        databaseHelper.closeCursor(c);
        return answers;
    }

    public void deleteAnswers(DatabaseHelper databaseHelper, int bookId) {
        // Removes every answer of the book, whatever its question.
        databaseHelper.delete("answer", "book_id =?", new String[]{String.valueOf(bookId)});
    }

    public void saveAnswers(DatabaseHelper databaseHelper, ArrayList<Answer> answers) {
        if (answers == null || answers.isEmpty()) {
            return;
        }
        int index;
        final int size = answers.size();
        ContentValues cv = new ContentValues();
        // Nothing is removed first; to replace a book's answers, call deleteAnswers before this.
        for (index = 0; index < size; index++) {
            Answer answer = answers.get(index);
            cv.clear();
            cv.put("book_id", answer.bookId);
            cv.put("question_id", answer.questionId);
            cv.put("answer_content", answer.content);
            cv.put("answer_correct", answer.correct);
            cv.put("answer_order", answer.order);
            databaseHelper.insert("answer", null, cv);
        }
    }
}
