/*
 * One-method interface that pushes an unread count to whatever shows it.
 */
package com.bravano.vvportal.callback;

/**
 * Shows the number of unread messages (the title bar badge).
 */
public interface MessageCountCallback {

    void setMessageCount(int count);
}
