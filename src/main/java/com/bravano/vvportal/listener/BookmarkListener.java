/*
 * A single callback for taps on tag labels and on the bookmark entry.
 */
package com.bravano.vvportal.listener;

/**
 * Opens the books of a tag label, or with null the member's bookmarks.
 */
public interface BookmarkListener {

    void onBookmarkClick(String tag);
}
