package com.bravano.vvportal.callback;

/**
 * What a page asks of the screen that opened it: to be closed, or the title bar's home button.
 */
public interface BookStoreCallback {

    /** Close this page (pop it and go back to the page below). */
    void onClose();

    /** The title bar's home button. */
    default void onMoreClick() {
    }
}
