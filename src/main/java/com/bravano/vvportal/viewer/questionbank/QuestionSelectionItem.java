/*
 * Plain pair of an option and its ticked flag, set in the constructor and left mutable.
 */
package com.bravano.vvportal.viewer.questionbank;

import com.bravano.vvportal.viewer.questionbank.section.Answer;

/**
 * One row of a choice question's option list: the option and whether the member ticked it.
 */
public class QuestionSelectionItem {
    public Answer answer;
    /**
     * True when the member ticked this option.
     */
    public boolean selected;

    public QuestionSelectionItem(Answer answer, boolean selected) {
        this.answer = answer;
        this.selected = selected;
    }
}
