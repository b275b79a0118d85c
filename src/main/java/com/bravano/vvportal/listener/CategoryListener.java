/*
 * Two navigation callbacks, each empty by default, so an implementer overrides only what it opens.
 */
package com.bravano.vvportal.listener;

import com.bravano.vvportal.entity.Channel;

/**
 * Opens a category page or a series page.
 */
public interface CategoryListener {

    /**
     * @param mode 1 the category's books, 2 by its title
     */
    default void openCategory(int categoryId, String identifier, int mode, String name, Channel channel) {
    }

    /**
     * Takes the same arguments as openCategory, but for a series.
     */
    default void openSeries(int seriesId, String identifier, int mode, String title, Channel channel) {
    }
}
