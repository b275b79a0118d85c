/*
 * Callbacks that the rows of a store page raise to their page: pager moves, load states, taps on
 * channels and series, and opening a book set. Each method has an empty default, so a page
 * overrides only what its rows use.
 */
package com.bravano.vvportal.listener;

import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.PeriodGoods;
import com.bravano.vvportal.entity.Series;

import java.util.ArrayList;

/**
 * Actions on the rows (channels) of a store page.
 */
public interface ChannelActionListener {

    /** The pager of row key now shows page position. */
    default void onPagerPositionChanged(int position, int key) {
    }

    /** A row that loads more items finished loading; lastPage when there is nothing more. */
    default void onLoadStateChanged(int type, boolean lastPage) {
    }

    /**
     * The channel row at position was tapped.
     */
    default void onChannelClick(int position, boolean hasChildData) {
    }

    default void onSeriesClick(Channel channel, Series series, boolean hasChildData) {
    }

    default void onSeriesTitleClick(Channel channel, Series series, boolean hasChildData) {
    }

    default void onSeriesMoreClick(Channel channel, Series series) {
    }

    /**
     * Opens a book set, passing the ids, names and URLs it needs and the period goods list.
     */
    default void onOpenBookSet(int categoryId, int subCateId, int seriesId, String channelName, String categoryName,
                               String categoryIdentifier, int itemCount, String cImgUrl, ArrayList<PeriodGoods> pgs,
                               String accessUrl, String introUrl) {
    }
}
