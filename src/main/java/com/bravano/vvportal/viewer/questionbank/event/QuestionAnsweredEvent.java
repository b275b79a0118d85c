/*
 * Wraps the section of the question just answered; the field is final, so the event always refers
 * to the section it was built with.
 */
package com.bravano.vvportal.viewer.questionbank.event;

import com.bravano.vvportal.viewer.questionbank.section.QuestionSection;

/**
 * Posted when the member has answered a question, so the link showing it is refreshed.
 */
public class QuestionAnsweredEvent {
    public final QuestionSection section;

    public QuestionAnsweredEvent(QuestionSection section) {
        this.section = section;
    }
}
