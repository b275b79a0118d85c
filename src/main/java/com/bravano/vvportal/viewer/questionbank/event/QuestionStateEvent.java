/*
 * Pairs a question id with its new state; both fields are final, so receivers read exactly the
 * values the poster set.
 */
package com.bravano.vvportal.viewer.questionbank.event;

/**
 * Posted when a question's state changes, so every link showing that question takes the state.
 */
public class QuestionStateEvent {
    public final int questionId;
    public final int state;

    public QuestionStateEvent(int questionId, int state) {
        this.questionId = questionId;
        this.state = state;
    }
}
