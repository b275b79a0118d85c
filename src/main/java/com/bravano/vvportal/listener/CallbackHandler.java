/*
 * A one-method callback through which a slider banner reports its tapped book.
 */
package com.bravano.vvportal.listener;

import com.bravano.vvportal.entity.BookItem;

/**
 * A book of a slider banner was tapped.
 */
public interface CallbackHandler {

    void onBookClick(BookItem book);
}
