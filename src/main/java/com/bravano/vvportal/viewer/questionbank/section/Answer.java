/*
 * Holds one option of a question, tied to its question and its book by id. Being Serializable, it
 * can travel in an Intent extra or a Bundle, and order sorts a question's options.
 */
package com.bravano.vvportal.viewer.questionbank.section;

import java.io.Serializable;

/**
 * One option (or the key) of a question: its text, whether it is a correct one, and its 0-based
 * place in the list of options.
 */
public class Answer implements Serializable {
    public int questionId;
    public int bookId;
    public String content;
    public boolean correct;
    public int order;

    public Answer(int questionId, int bookId, String content, boolean correct, int order) {
        this.questionId = questionId;
        this.bookId = bookId;
        this.content = content;
        this.correct = correct;
        this.order = order;
    }
}
