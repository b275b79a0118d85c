/*
 * Bundles one question's outcome for a member. The answers list is kept as passed, not copied, so
 * later changes to that list show here. MemberAnswer is Serializable through Answer, so an
 * ArrayList of them keeps the whole result Serializable.
 */
package com.bravano.vvportal.viewer.questionbank.section;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A member's result on one question: whether it was answered, whether correctly, and the answers.
 */
public class QuestionCheckResult implements Serializable {
    public int questionId;
    public boolean answered;
    public boolean correct;
    public ArrayList<MemberAnswer> answers;

    public QuestionCheckResult(int questionId, boolean answered, boolean correct, ArrayList<MemberAnswer> answers) {
        this.questionId = questionId;
        this.answered = answered;
        this.correct = correct;
        this.answers = answers;
    }
}
