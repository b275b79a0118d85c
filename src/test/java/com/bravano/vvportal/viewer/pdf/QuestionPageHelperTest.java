/*
 * Checks how QuestionPageHelper judges a member's answers against stored options and how judged
 * answers are saved and read back, always as member 5, set by signIn. The judging tests call
 * computeCorrectness directly on in-memory lists, read index 1 of the returned array as the
 * overall verdict, and check the correct and judged flags it sets on each MemberAnswer. The
 * storage test goes through the extra database: it saves answers and questions, queries them,
 * answers through addAnswer and applySelection, saves with saveAnswer and queries again.
 */
package com.bravano.vvportal.viewer.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.entity.KickMemberData;
import com.bravano.vvportal.viewer.questionbank.QuestionSelectionItem;
import com.bravano.vvportal.viewer.questionbank.data.dao.AnswerDao;
import com.bravano.vvportal.viewer.questionbank.data.dao.QuestionDao;
import com.bravano.vvportal.viewer.questionbank.section.Answer;
import com.bravano.vvportal.viewer.questionbank.section.MemberAnswer;
import com.bravano.vvportal.viewer.questionbank.section.QuestionSection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class QuestionPageHelperTest {

    @Before
    public void signIn() {
        KickMemberData member = new KickMemberData();
        member.id = 5;
        VVPApplication.instance.user = member;
    }

    /**
     * Makes one option per flag for questionId in book 42, named opt0, opt1 and so on, with its
     * position as the last argument, so option i has order i.
     */
    private static ArrayList<Answer> choices(int questionId, boolean... correct) {
        ArrayList<Answer> list = new ArrayList<>();
        for (int i = 0; i < correct.length; i++) list.add(new Answer(questionId, 42, "opt" + i, correct[i], i));
        return list;
    }

    /** Questions (id 1: fill-in, id 2: choice) stored for book 42, read back with the member's results. */
    private static HashMap<String, QuestionSection> storeAndLoad(DatabaseHelper db) {
        // Question 1 gets one option, Paris, marked correct; question 2 gets three options of
        // which the first and third are correct.
        ArrayList<Answer> answers = new ArrayList<>();
        answers.add(new Answer(1, 42, "Paris", true, 0));
        answers.addAll(choices(2, true, false, true));
        AnswerDao.getInstance().saveAnswers(db, answers);
        // The third argument is the question type, 4 for fill-in and 1 for choice, the same codes
        // passed to computeCorrectness below; queryQuestions keys its map by the question id as a
        // string, hence "1" and "2".
        QuestionDao.getInstance().saveQuestions(db, new ArrayList<>(Arrays.asList(
                new QuestionSection(1, 42, 4, null, null), new QuestionSection(2, 42, 1, null, null))));
        return QuestionDao.getInstance().queryQuestions(db, 42);
    }

    @Test
    public void answeredQuestionsAreJudgedSavedAndReadBack() {
        DatabaseHelper db = ExtraDbSessionHolder.getInstance().openDatabase();
        try {
            HashMap<String, QuestionSection> questions = storeAndLoad(db);
            QuestionSection fillIn = questions.get("1");
            QuestionSection choice = questions.get("2");
            // Not yet answered by the member: no answers, so the reader offers the question.
            assertTrue(fillIn.owner.answers.isEmpty() && choice.owner.answers.isEmpty());

            // The typed text has spaces around it and is lower case, yet it is judged correct
            // against Paris, so fill-in judging trims and ignores case.
            QuestionPageHelper.addAnswer(fillIn, "  paris ");
            QuestionPageHelper.saveAnswer(fillIn);
            ArrayList<QuestionSelectionItem> ticks = new ArrayList<>();
            // Ticks every option except order 1, that is opt0 and opt2, exactly the two correct
            // ones.
            for (Answer option : choice.items) ticks.add(new QuestionSelectionItem(option, option.order != 1));
            QuestionPageHelper.applySelection(choice, ticks);
            QuestionPageHelper.saveAnswer(choice);
            assertTrue(fillIn.owner.correct);
            assertTrue(choice.owner.correct);

            // A fresh query shows the judged results were stored: one member answer for the
            // fill-in and one for each of the two ticked options, both questions correct.
            questions = QuestionDao.getInstance().queryQuestions(db, 42);
            assertEquals(1, questions.get("1").owner.answers.size());
            assertTrue(questions.get("1").owner.correct);
            assertTrue(questions.get("2").owner.correct);
            assertEquals(2, questions.get("2").owner.answers.size());
        } finally {
            ExtraDbSessionHolder.getInstance().closeDatabase();
        }
    }

    @Test
    public void choiceNeedsExactlyTheCorrectOptions() {
        ArrayList<Answer> options = choices(3, true, false, true);
        ArrayList<MemberAnswer> one = new ArrayList<>(Arrays.asList(new MemberAnswer(3, 42, "opt0", false, 0, 5, false)));
        // Ticking only opt0 gives a wrong verdict even though opt0 itself is marked correct and
        // judged, because opt2 is correct too and was not ticked.
        assertFalse(QuestionPageHelper.computeCorrectness(1, options, one)[1]);
        assertTrue(one.get(0).correct);
        assertTrue(one.get(0).judged);

        ArrayList<MemberAnswer> extra = new ArrayList<>(Arrays.asList(new MemberAnswer(3, 42, "opt0", false, 0, 5, false),
                new MemberAnswer(3, 42, "opt1", false, 1, 5, false), new MemberAnswer(3, 42, "opt2", false, 2, 5, false)));
        // Ticking all three, including the wrong opt1, is also wrong: an extra option fails the
        // choice even when every correct one is ticked.
        assertFalse(QuestionPageHelper.computeCorrectness(1, options, extra)[1]);

        // An option index outside the list counts as wrong.
        ArrayList<MemberAnswer> outside = new ArrayList<>(Arrays.asList(new MemberAnswer(3, 42, "x", false, 9, 5, false)));
        assertFalse(QuestionPageHelper.computeCorrectness(1, options, outside)[1]);
        // Index 9 has no option in the three-element list, so that answer is marked incorrect and
        // no exception is raised.
        assertFalse(outside.get(0).correct);
    }

    @Test
    public void fillInJudgesEveryAnswerIgnoringCase() {
        ArrayList<Answer> key = new ArrayList<>(Arrays.asList(new Answer(4, 42, "Blue", true, 0)));
        ArrayList<MemberAnswer> tries = new ArrayList<>(Arrays.asList(new MemberAnswer(4, 42, "red", false, 0, 5, false),
                new MemberAnswer(4, 42, " BLUE ", false, 0, 5, false)));
        // For fill-in one matching answer is enough: red is wrong but " BLUE " matches Blue after
        // trimming and ignoring case, and both answers are marked judged.
        assertTrue(QuestionPageHelper.computeCorrectness(4, key, tries)[1]);
        assertTrue(tries.get(0).judged);
        assertTrue(tries.get(1).judged);

        // Without options every answer is wrong.
        ArrayList<MemberAnswer> none = new ArrayList<>(Arrays.asList(new MemberAnswer(4, 42, "Blue", true, 0, 5, false)));
        // The member answer starts out marked correct, yet with an empty option list the verdict
        // is still false.
        assertFalse(QuestionPageHelper.computeCorrectness(4, new ArrayList<Answer>(), none)[1]);
    }
}
