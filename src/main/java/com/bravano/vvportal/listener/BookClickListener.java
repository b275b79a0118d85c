/*
 * A single-method interface, so a lambda or method reference can implement it.
 */
package com.bravano.vvportal.listener;

import com.bravano.vvportal.entity.BookItem;

/**
 * Opens a book's detail.
 */
public interface BookClickListener {

    void onBookClick(BookItem book);
}
