/*
 * Adds the answering member's id and the judged flag to the inherited option fields, so a member's
 * answers can be stored and compared in the same shape as the question's options.
 */
package com.bravano.vvportal.viewer.questionbank.section;

/**
 * An answer a member gave to a question; judged tells whether its correctness has been worked out.
 */
public class MemberAnswer extends Answer {
    public int memberId;
    public boolean judged;

    public MemberAnswer(int questionId, int bookId, String content, boolean correct, int order, int memberId, boolean judged) {
        super(questionId, bookId, content, correct, order);
        this.memberId = memberId;
        this.judged = judged;
    }
}
