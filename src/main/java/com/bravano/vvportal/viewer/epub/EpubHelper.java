/*
 * Keeps the total page count after layout, so a callback set later (by a recreated screen, for
 * example) is told at once. The per-section counts live in the shared EpubPageManager.
 */
package com.bravano.vvportal.viewer.epub;

import com.bravano.vvportal.viewer.epub.page.EpubPageManager;

import java.util.ArrayList;

/**
 * Holds the page layout of an open epub book across a screen rotation and tells the callback when
 * the section page counts are known.
 */
public class EpubHelper {
    private EpubCallback callback;
    /**
     * Stays -1 until the first layout, so setCallback replays only a real total.
     */
    private int totalPages = -1;

    public void setCallback(EpubCallback callback) {
        this.callback = callback;
        if (callback != null && totalPages >= 0) callback.onPagesReady(totalPages);
    }

    /** Records the page count of each section (book order) and tells the callback the total. */
    public void onSectionsLaidOut(ArrayList<Integer> sectionPageCounts) {
        EpubPageManager.getInstance().setSectionPageCounts(sectionPageCounts);
        totalPages = EpubPageManager.getInstance().getTotalPages();
        if (callback != null) callback.onPagesReady(totalPages);
    }
}
