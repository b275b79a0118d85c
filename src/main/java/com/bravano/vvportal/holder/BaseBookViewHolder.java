/*
 * Lays out one channel as a nested book list under a channel title bar. bind picks the channel's
 * first series, copies its books, trims the copy to the row's limit and gives it to a fresh
 * BookListAdapter. Whether anything was trimmed decides whether the title bar shows a more link.
 * onMoreClick then opens the series remembered by the last bind.
 */
package com.bravano.vvportal.holder;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.vvportal.R;
import com.bravano.vvportal.adapter.BookListAdapter;
import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.filecache.CourseMenuUtil;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.listener.CategoryItemListener;
import com.bravano.vvportal.listener.CategoryListener;
import com.bravano.vvportal.listener.ChannelActionListener;

import java.util.ArrayList;

/**
 * A book list row: the books of the channel's first series, as a grid of covers or (with
 * descriptions) one a line. Unless it shows all, the grid stops after two rows and "more" opens
 * the whole series.
 */
public class BaseBookViewHolder extends RecyclerView.ViewHolder implements ChannelTitleBar.OnChannelMoreClickListener {

    private final Activity activity;
    private final CategoryClickListener sizes;
    private final BookItemListener bookListener;
    private final CategoryListener categoryListener;
    private final boolean showDescription;
    private final boolean showAll;
    private final ChannelTitleBar titleBar;
    private final RecyclerView list;
    private Channel channel;
    private Series series;

    public BaseBookViewHolder(View itemView, Activity activity, CategoryClickListener sizes,
                              ChannelActionListener channelListener, BookItemListener bookListener,
                              CategoryItemListener categoryItemListener, CategoryListener categoryListener,
                              boolean showDescription, boolean showAll) {
        super(itemView);
        this.activity = activity;
        this.sizes = sizes;
        this.bookListener = bookListener;
        this.categoryListener = categoryListener;
        this.showDescription = showDescription;
        this.showAll = showAll;
        titleBar = (ChannelTitleBar) itemView.findViewById(R.id.ctb_normal_small);
        titleBar.setChannelTitleMoreClickListener(this);
        list = (RecyclerView) itemView.findViewById(R.id.rv_normal_small);
        // Description rows need a full-width line each, hence the linear layout; covers alone use
        // the shared column count.
        list.setLayoutManager(showDescription ? new LinearLayoutManager(activity)
                : new GridLayoutManager(activity, sizes.spanCount));
        // The inner list does no scrolling of its own, so it moves with the outer page.
        list.setNestedScrollingEnabled(false);
    }

    public void bind(int position, Channel channel, int page) {
        this.channel = channel;
        series = channel.seriesList.isEmpty() ? null : channel.seriesList.get(0);
        // This is a new list, so clearing its tail below never changes series.books.
        ArrayList<BookItem> books = new ArrayList<>();
        if (series != null) books.addAll(series.books);
        // With three columns the limit is six: eight books without showAll give more = true, and
        // the list is cut to six. With descriptions, three lines are the limit.
        int limit = showDescription ? 3 : sizes.spanCount * 2;
        boolean more = !showAll && books.size() > limit;
        if (more) books.subList(limit, books.size()).clear();
        CourseMenuUtil.setChannelTitle(channel.titleStyle, channel.name, channel.id, titleBar, more);
        CourseMenuUtil.applyChannelStyle(itemView, channel);
        // A new adapter is made on every bind, so a recycled row never shows the books of the
        // channel it held before.
        list.setAdapter(new BookListAdapter(activity, books, showDescription, false, true, true,
                sizes.spanCount, null, sizes, bookListener, channel));
    }

    @Override
    public void onMoreClick() {
        if (ClickUtil.isFastClick() || series == null || categoryListener == null) return;
        // The channel name is used as the page title; the 0 is passed as it stands.
        categoryListener.openSeries(series.id, series.identifier, 0, channel.name, channel);
    }
}
