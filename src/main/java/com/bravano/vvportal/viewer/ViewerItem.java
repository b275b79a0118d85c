/*
 * BookActivity keeps one instance as its public viewerState and writes its fields; the class has
 * no logic.
 */
package com.bravano.vvportal.viewer;

import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Series;

/**
 * State of the item open in a viewer: the book, the series it belongs to (may be null), whether
 * only part of it may be read, and what the toolbar shows.
 */
public class ViewerItem {
    /**
     * BookActivity always sets this, with a new BookItem carrying only the id when none is passed.
     */
    public BookItem book;
    public Series series;
    /** Only the free part may be read: the toolbar offers sign-in or buying. */
    public boolean limitedAccess;
    public boolean barsVisible;
    /** The header and footer stay up instead of hiding after a while. */
    public boolean keepBarsShown;
    public boolean audioProgressShowing;
}
