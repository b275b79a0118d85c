/*
 * Channel row that shows one journal issue out of the channel's first series. bind sets the title
 * bar, then takes the NewsItem at the saved page, clamped into the list's range, and sets a new
 * JournalAdapter for it with the row position; with no series or no journals the list is emptied.
 * Unlike the BaseChannelHolder rows it keeps its own activity, sizes and click handler, and the
 * layoutType and two listener arguments are not stored.
 */
package com.bravano.vvportal.recyclerview.holder;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.vvportal.R;
import com.bravano.vvportal.adapter.JournalAdapter;
import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.NewsItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.filecache.CourseMenuUtil;
import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.listener.ChannelActionListener;
import com.bravano.vvportal.listener.ClickHandler;

import java.util.ArrayList;

/**
 * A journal row: the issue at the row's saved page among the journals of the channel's first
 * series.
 */
public class JournalBannerHolder extends RecyclerView.ViewHolder {

    private final Activity activity;
    private final ClickHandler clickHandler;
    private final CategoryClickListener sizes;
    private final RecyclerView list;
    private final ChannelTitleBar titleBar;

    public JournalBannerHolder(View itemView, int layoutType, Activity activity, ClickHandler clickHandler,
                               ChannelActionListener channelListener, BookItemListener bookListener,
                               CategoryClickListener sizes) {
        super(itemView);
        this.activity = activity;
        this.clickHandler = clickHandler;
        this.sizes = sizes;
        titleBar = (ChannelTitleBar) itemView.findViewById(R.id.ctb_journal);
        list = (RecyclerView) itemView.findViewById(R.id.rv_journal);
        // A vertical list with nested scrolling off, so the outer list does the scrolling.
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setNestedScrollingEnabled(false);
    }

    public void bind(int position, Channel channel, int page) {
        CourseMenuUtil.setChannelTitle(channel.titleStyle, channel.name, channel.id, titleBar, false);
        Series series = channel.seriesList.isEmpty() ? null : channel.seriesList.get(0);
        ArrayList<NewsItem> journals = series == null ? null : series.newsList;
        if (journals == null || journals.isEmpty()) {
            // Clearing the adapter keeps a recycled row from still showing the previous channel's
            // issue.
            list.setAdapter(null);
            return;
        }
        // The page is clamped: with 5 journals a page of 7 gives index 4 and a page of -1 gives
        // index 0.
        NewsItem journal = journals.get(Math.min(Math.max(page, 0), journals.size() - 1));
        list.setAdapter(new JournalAdapter(activity, journal, sizes, clickHandler, position));
    }
}
