/*
 * Reads and writes member_answer rows, which record each member's answers to a question of a book,
 * with correct and check flags and a display order. queryMemberAnswers loads one member's rows for
 * one question. resetAndUpdateOrders clears the flags of a whole book and rewrites the orders, and
 * saveQuestionAnswers replaces the current user's rows for one question. The class is a stateless,
 * lazily created singleton.
 */
package com.bravano.vvportal.viewer.questionbank.data.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.viewer.questionbank.section.Answer;
import com.bravano.vvportal.viewer.questionbank.section.MemberAnswer;
import com.bravano.vvportal.viewer.questionbank.section.QuestionSection;

import java.util.ArrayList;
import java.util.List;

public class MemberAnswerDao {

    private static volatile MemberAnswerDao instance = null;

    private MemberAnswerDao() {

    }

    public static MemberAnswerDao getInstance() {
        if (instance == null) {
            synchronized (MemberAnswerDao.class) {
                if (instance == null) {
                    instance = new MemberAnswerDao();
                }
            }
        }
        return instance;
    }

    public ArrayList<MemberAnswer> queryMemberAnswers(DatabaseHelper databaseHelper, int questionId, int bookId, int memberId) {
        ArrayList<MemberAnswer> memberAnswers = new ArrayList<>();
        // Rows are sorted by answer_order; a stored 1 becomes true for both answer_correct and
        // answer_check, and any other value becomes false.
        Cursor c = databaseHelper.query("member_answer",
                new String[]{"answer_content", "answer_correct", "answer_check", "answer_order"},
                "question_id =? AND book_id =? AND member_id =?",
                new String[]{String.valueOf(questionId), String.valueOf(bookId), String.valueOf(memberId)}, null, null, "answer_order");
        if (c != null) {
            while (c.moveToNext()) {
                String answerContent = c.getString(c.getColumnIndex("answer_content"));
                boolean correct = c.getInt(c.getColumnIndex("answer_correct")) == 1;
                boolean check = c.getInt(c.getColumnIndex("answer_check")) == 1;
                int order = c.getInt(c.getColumnIndex("answer_order"));
                // memberId comes from the argument, not from the row, since the query already
                // filters on it.
                memberAnswers.add(new MemberAnswer(questionId, bookId, answerContent, correct, order, memberId, check));
            }
        }
        databaseHelper.closeCursor(c);
        return memberAnswers;
    }

    public void resetAndUpdateOrders(DatabaseHelper databaseHelper, int bookId, List<QuestionSection> questionSectionList, ArrayList<Answer> orders) {

        // The clearing step below filters only by book, so it resets the flags of every member and
        // question in that book.
        final String whereClause = "book_id =?";
        final String[] whereArgs = new String[]{String.valueOf(bookId)};
        final ContentValues clean = new ContentValues();
        clean.put("answer_check", 0);
        clean.put("answer_correct", 0);
        databaseHelper.update("member_answer", clean, whereClause, whereArgs);

        final ContentValues cv = new ContentValues();
        // orders must not be null. Each entry sets answer_order on all rows of its book and
        // question whose content equals its content, for every member. Rows with no matching entry
        // keep their order, and equal contents within one question get the same order.
        for (Answer order : orders) {
            cv.clear();
            cv.put("answer_order", order.order);
            String whereClause_1 = "book_id =? AND question_id =? AND answer_content =?";
            String[] whereArgs_1 = new String[]{String.valueOf(order.bookId), String.valueOf(order.questionId), order.content};
            databaseHelper.update("member_answer", cv, whereClause_1, whereArgs_1);
        }
    }

    /**
     * Replaces the current member's rows for one question: deletes first, then inserts from
     * question.owner.answers. Here index is stored as question_id and startTime as book_id.
     * Rows are inserted with each answer's own memberId, which can differ from the member used in
     * the delete.
     */
    public void saveQuestionAnswers(DatabaseHelper databaseHelper, QuestionSection question) {
        final String whereClause = "question_id =? AND book_id =? AND member_id =?";
        // VVPApplication.instance.user must be set; its id picks the rows to delete.
        final String[] whereArgs = new String[]{String.valueOf(question.index), String.valueOf(question.startTime), String.valueOf(VVPApplication.instance.user.id)};
        databaseHelper.delete("member_answer", whereClause, whereArgs);

        ContentValues cv = new ContentValues();
        for (MemberAnswer answer : question.owner.answers) {
            cv.clear();
            cv.put("question_id", String.valueOf(question.index));
            cv.put("book_id", String.valueOf(question.startTime));
            cv.put("answer_content", answer.content);
            cv.put("answer_correct", answer.correct);
            cv.put("member_id", answer.memberId);
            // judged is stored as answer_check, which queryMemberAnswers reads back as the check
            // flag.
            cv.put("answer_check", answer.judged);
            cv.put("answer_order", answer.order);
            databaseHelper.insert("member_answer", null, cv);
        }
    }
}
