/*
 * Drives a ViewPager of the first series' books inside a list row. One BannerPagerAdapter is
 * created with the holder and reused; bind only gives it new books and restores the saved page.
 * showNextPage steps the pager forward with wrap-around. Every page change is reported together
 * with the row position from the last bind, so the owner can store it.
 */
package com.bravano.vvportal.holder;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.filecache.CourseMenuUtil;
import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.listener.ChannelActionListener;
import com.bravano.vvportal.recyclerview.holder.AutoPlayBannerHolder;
import com.bravano.vvportal.ui.adapter.BannerPagerAdapter;

/**
 * The big banner row: the books of the channel's first series, one a page, turning by themselves.
 * The shown page is reported to the channel listener, so the row comes back on it.
 */
public class BookSetHolder extends AutoPlayBannerHolder implements ViewPager.OnPageChangeListener {

    private final ChannelActionListener channelListener;
    private final ChannelTitleBar titleBar;
    private final ViewPager pager;
    private final BannerPagerAdapter adapter;
    private int rowPosition;

    public BookSetHolder(View itemView, Context context, CategoryClickListener sizes,
                         ChannelActionListener channelListener, BookItemListener bookListener, boolean showNames) {
        super(itemView);
        this.channelListener = channelListener;
        titleBar = (ChannelTitleBar) itemView.findViewById(R.id.ctb_banner_big);
        pager = (ViewPager) itemView.findViewById(R.id.vp_banner_big);
        // The context must be an Activity, since it is cast for the adapter.
        adapter = new BannerPagerAdapter((Activity) context, !showNames, false, sizes, null, bookListener);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);
    }

    @Override
    public void bind(int position, Channel channel, int page) {
        rowPosition = position;
        CourseMenuUtil.setChannelTitle(channel.titleStyle, channel.name, channel.id, titleBar, false);
        Series series = channel.seriesList.isEmpty() ? null : channel.seriesList.get(0);
        if (series != null) adapter.setBooks(series.books);
        // The saved page is restored only while it still exists: with four books, page 5 is
        // ignored. Passing false skips the scroll animation.
        if (page < adapter.getCount()) pager.setCurrentItem(page, false);
    }

    @Override
    protected void showNextPage() {
        int count = adapter.getCount();
        // Wraps from the last page to the first: with three pages, page 2 goes to 0. With one page
        // or none, the pager never moves.
        if (count > 1) pager.setCurrentItem((pager.getCurrentItem() + 1) % count, true);
    }

    @Override
    public void onPageSelected(int page) {
        // rowPosition lets the listener tell which row's pager moved.
        if (channelListener != null) channelListener.onPagerPositionChanged(page, rowPosition);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
