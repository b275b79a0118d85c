/*
 * Keeps one shared list of per-section page counts for the open epub book and converts book-wide
 * page numbers into section positions. The counts are replaced as a whole by setSectionPageCounts
 * and cleared by release, so lookups reflect only the counts set last. Every method synchronizes
 * on the single instance, so counts can be set and read from different threads without seeing a
 * half-filled list.
 */
package com.bravano.vvportal.viewer.epub.page;

import com.bravano.vvportal.viewer.epub.model.EpubPosition;

import java.util.ArrayList;

/**
 * Maps the book-wide page numbers of an open epub book to sections: each section's page count is
 * set once it has been laid out, and a page number is then found in the section that holds it.
 */
public class EpubPageManager {

    /**
     * Created lazily by getInstance and kept afterwards; release empties its list but never drops
     * the instance.
     */
    private static EpubPageManager instance;

    /** Page count of each section, in book order. */
    private final ArrayList<Integer> sectionPageCounts = new ArrayList<>();

    public static synchronized EpubPageManager getInstance() {
        if (instance == null) instance = new EpubPageManager();
        return instance;
    }

    /** Sets the page counts of the sections, in book order, replacing the previous ones. */
    public synchronized void setSectionPageCounts(ArrayList<Integer> counts) {
        sectionPageCounts.clear();
        // Copying into the held list keeps later changes to the caller's list from reaching it.
        sectionPageCounts.addAll(counts);
    }

    public synchronized int getTotalPages() {
        int total = 0;
        // Sums every section, so an empty list gives 0.
        for (int count : sectionPageCounts) total += count;
        return total;
    }

    /**
     * The section and page within it (both 0-based) of a book-wide page number (1-based); pages
     * past the end fall in the last page of the last section, and an empty book gives section 0.
     */
    public synchronized EpubPosition getPositionByPage(int pageNo) {
        EpubPosition position = new EpubPosition();
        // Converts to 0-based, then walks the sections, subtracting each count until the remainder
        // fits. With counts [3, 5], page 5 leaves 4, then 1 after the first section, giving
        // section 1, page 1.
        int remaining = pageNo - 1;
        for (int i = 0; i < sectionPageCounts.size(); i++) {
            int count = sectionPageCounts.get(i);
            position.sectionNo = i;
            position.pageCount = count;
            if (remaining < count) {
                // A page number below 1 gives a negative remainder, which is clamped to page 0 of
                // the first section.
                position.page = Math.max(remaining, 0);
                return position;
            }
            remaining -= count;
            // Set to the last page of the section just passed, so a page past the end stops there:
            // with [3, 5], page 10 gives section 1, page 4.
            position.page = count - 1;
        }
        return position;
    }

    /** The page within its section (0-based) of a book-wide page number (1-based). */
    public synchronized int getPageInChapter(int pageNo) {
        // Uses the same walk as getPositionByPage and drops the section and count.
        return getPositionByPage(pageNo).page;
    }

    /** Forgets the sections of the book that was open. */
    public synchronized void release() {
        sectionPageCounts.clear();
    }
}
