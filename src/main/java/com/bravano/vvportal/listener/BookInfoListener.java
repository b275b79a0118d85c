/*
 * Success carries the results as a string array; failure carries no detail.
 */
package com.bravano.vvportal.listener;

/**
 * The result of a book information request: the parts of the answer, or a failure.
 */
public interface BookInfoListener {

    void onSuccess(String[] results);

    void onFailure();
}
