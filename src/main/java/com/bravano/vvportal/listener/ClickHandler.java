package com.bravano.vvportal.listener;

import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.NewsItem;
import com.bravano.vvportal.entity.Series;

/**
 * Takes the taps on the news and journal rows of a store page.
 */
public interface ClickHandler {
    /** A news line or journal issue was tapped; channel and series are null for a journal issue. */
    default void onNewsClick(Channel channel, Series series, NewsItem news) {
    }
}
