/*
 * Receives taps from book and series list cells. Every method has an empty default, so an
 * implementer overrides only the taps its list raises.
 */
package com.bravano.vvportal.listener;

import com.bravano.vvportal.entity.BookItem;

/**
 * Opens a book or a series from a list cell.
 */
public interface BookItemListener {

    /**
     * Called with the book bound to the tapped cell; does nothing unless overridden.
     */
    default void onBookClick(BookItem item) {
    }

    /**
     * Opens the detail of an item with its buying options.
     *
     * @param itemType   1 book, 2 series
     * @param type       the book type, -1 for a series
     * @param seriesType the series' own type
     */
    default void openSeriesDetail(int id, int itemType, int type, String name, String companyIdentifier,
                                  String identifier, int companyId, int seriesType, int chargeType,
                                  String extraInfo, String customInfo) {
    }

    /** A locked item was tapped. */
    default void onLockedClick() {
    }
}
