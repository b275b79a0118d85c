/*
 * Implemented by whoever needs the book's total page count once layout ends.
 */
package com.bravano.vvportal.viewer.epub;

/**
 * Told by the epub helper when a book's sections have been laid out into pages.
 */
public interface EpubCallback {
    void onPagesReady(int totalPages);
}
