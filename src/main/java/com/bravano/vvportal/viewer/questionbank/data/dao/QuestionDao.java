/*
 * Loads and saves the questions of a book. queryQuestions reads each question row, loads its
 * answers through AnswerDao and the current user's answers through MemberAnswerDao, and has
 * QuestionPageHelper.computeCorrectness derive two flags from them, building one QuestionSection
 * per question. saveQuestions and deleteQuestions write only the question table.
 */
package com.bravano.vvportal.viewer.questionbank.data.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.viewer.pdf.QuestionPageHelper;
import com.bravano.vvportal.viewer.questionbank.section.Answer;
import com.bravano.vvportal.viewer.questionbank.section.MemberAnswer;
import com.bravano.vvportal.viewer.questionbank.section.QuestionCheckResult;
import com.bravano.vvportal.viewer.questionbank.section.QuestionSection;

import java.util.ArrayList;
import java.util.HashMap;

public class QuestionDao {

    private static volatile QuestionDao instance = null;

    private QuestionDao() {

    }

    public static QuestionDao getInstance() {
        if (instance == null) {
            synchronized (QuestionDao.class) {
                if (instance == null) {
                    instance = new QuestionDao();
                }
            }
        }
        return instance;
    }

    private QuestionCheckResult buildQuestionCheck(DatabaseHelper databaseHelper, int questionId, int bookId, int memberId, ArrayList<Answer> answers, int questionType) {
        ArrayList<MemberAnswer> myAnswers = MemberAnswerDao.getInstance().queryMemberAnswers(databaseHelper, questionId, bookId, memberId);
        // result[0] and result[1] are passed to QuestionCheckResult in that order, so
        // computeCorrectness must return at least two flags.
        boolean[] result = QuestionPageHelper.computeCorrectness(questionType, answers, myAnswers);
        return new QuestionCheckResult(questionId, result[0], result[1], myAnswers);
    }

    public HashMap<String, QuestionSection> queryQuestions(DatabaseHelper databaseHelper, int bookId) {
        HashMap<String, QuestionSection> questions = new HashMap<>();
        // Each row costs two more queries, one for its answers and one for the member's answers,
        // so loading a book with n questions runs 1 + 2n queries.
        Cursor c = databaseHelper.query("question",
                new String[]{"question_id", "question_type"},
                "book_id =?", new String[]{String.valueOf(bookId)},
                null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                int questionId = c.getInt(c.getColumnIndex("question_id"));
                int questionType = c.getInt(c.getColumnIndex("question_type"));
                ArrayList<Answer> answerList = AnswerDao.getInstance().queryAnswers(databaseHelper, questionId, bookId);
                // Uses VVPApplication.instance.user, so a user must be set before loading.
                QuestionCheckResult questionCheckResult = buildQuestionCheck(databaseHelper, questionId, bookId, VVPApplication.instance.user.id, answerList, questionType);
                // Entries are keyed by the question id as a string; a repeated id replaces the
                // earlier entry.
                questions.put(String.valueOf(questionId), new QuestionSection(questionId, bookId, questionType, answerList, questionCheckResult));
            }
        }
        databaseHelper.closeCursor(c);
        return questions;
    }

    public void saveQuestions(DatabaseHelper databaseHelper, ArrayList<QuestionSection> questions) {
        if (questions == null || questions.isEmpty()) {
            return;
        }
        int index;
        ContentValues cv = new ContentValues();
        final int size = questions.size();
        // No rows are deleted first; deleteQuestions clears a book's questions and leaves the
        // answer tables alone.
        for (index = 0; index < size; index++) {
            QuestionSection questionSection = questions.get(index);
            cv.clear();
            // startTime holds the book id, index the question id and endTime the question type.
            cv.put("book_id", questionSection.startTime);
            cv.put("question_id", questionSection.index);
            cv.put("question_type", questionSection.endTime);
            databaseHelper.insert("question", null, cv);
        }
    }

    public void deleteQuestions(DatabaseHelper databaseHelper, int bookId) {
        final String whereClause = "book_id =?";
        databaseHelper.delete("question", whereClause, new String[]{String.valueOf(bookId)});
    }
}
