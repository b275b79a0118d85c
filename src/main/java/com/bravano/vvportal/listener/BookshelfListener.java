/*
 * Two calls that the host makes into the shelf page.
 */
package com.bravano.vvportal.listener;

/**
 * What the host asks of the shelf page.
 */
public interface BookshelfListener {

    /** Sync the shelf with the server. */
    void onBookshelfChanged(boolean force, int bookId, boolean complete);

    /**
     * Stops the shelf's requests that are still pending.
     */
    void cancelRequests();
}
