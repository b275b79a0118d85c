/*
 * Shows one channel's books as a swipeable banner row with a circle page indicator and an optional
 * title bar. The constructor finds the views and wires one BannerPagerAdapter to the ViewPager and
 * indicator. Each bind then swaps that adapter's book list for the channel's first series and
 * jumps to a requested page. Page selections go to the ChannelActionListener together with the row
 * position stored by the last bind, so the listener can tell which row's pager moved.
 */
package com.bravano.vvportal.holder;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.vvportal.R;

import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.filecache.CourseMenuUtil;
import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.listener.ChannelActionListener;
import com.bravano.vvportal.ui.adapter.BannerPagerAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class BookSetBannerHolder extends RecyclerView.ViewHolder implements ViewPager.OnPageChangeListener {
    private final View itemView;
    private final Activity activity;
    /**
     * Supplies the itemMargin used for bottom spacing and is also handed to the
     * BannerPagerAdapter.
     */
    private final CategoryClickListener sizes;
    private final ChannelActionListener channelListener;
    private final BookItemListener bookListener;
    private final boolean hideMargin;

    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    private ChannelTitleBar titleBar;

    private BannerPagerAdapter adapter;

    /**
     * Row position from the most recent bind, paired with every page selection reported by
     * onPageSelected.
     */
    private int currentPosition;

    private boolean autoTitle;
    private boolean titleHidden;

    public BookSetBannerHolder(View itemView, Activity activity, boolean autoTitle, boolean hideMargin, boolean titleHidden, ChannelActionListener channelListener, BookItemListener bookListener, CategoryClickListener sizes) {
        super(itemView);

        this.itemView = itemView;
        this.activity = activity;
        this.sizes = sizes;
        this.channelListener = channelListener;
        this.bookListener = bookListener;
        this.autoTitle = autoTitle;
        this.hideMargin = hideMargin;
        this.titleHidden = titleHidden;

        // Order matters: setupPager uses the viewPager and pageIndicator that initViews looks up.
        initViews(itemView);
        setupPager();
    }

    private void initViews(View itemView) {
        viewPager = (ViewPager) itemView.findViewById(R.id.vp_book_set_big_cover);
        pageIndicator = (CirclePageIndicator) itemView.findViewById(R.id.indicator_book_set_big_cover);

        titleBar = (ChannelTitleBar) itemView.findViewById(R.id.ctb_big_cover);
        if (!titleHidden) {
            // The channel background is applied only when the title bar is shown.
            itemView.setBackground(activity.getResources().getDrawable(R.drawable.bg_channel));
        }
    }

    private void applyBottomMargin(View v) {
        if (!hideMargin) {
            // Bottom spacing comes from sizes. The cast assumes this view sits
            // directly in a RecyclerView.
            int margin = sizes.itemMargin;
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) v.getLayoutParams();
            layoutParams.bottomMargin = margin;
        }
    }

    private void setupPager() {
        // Created once per holder; bind only replaces its book list, so a recycled row keeps the
        // same adapter and listener registration.
        adapter = new BannerPagerAdapter(activity, titleHidden, autoTitle, sizes, null, bookListener);
        viewPager.setAdapter(adapter);
        pageIndicator.setViewPager(viewPager);
        // Registers this holder for page-change callbacks; onPageSelected below reports the selected page.
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * position is the row's adapter position; interval is the page index to select once the books
     * are in place.
     */
    public void bind(int position, Channel channel, int interval) {
        currentPosition = position;

        if (titleHidden) {
            // titleHidden is final, so a hidden title bar never needs to be made visible again on
            // a later bind.
            titleBar.setVisibility(View.GONE);
        } else {
            CourseMenuUtil.setChannelTitle(channel.titleStyle, channel.name, channel.id, titleBar, false);
        }

        // Only the first series is shown. An empty channel empties the pager; an empty series
        // leaves the previous adapter contents and margin untouched.
        if (!channel.seriesList.isEmpty()) {
            Series series = channel.seriesList.get(0);
            if (!series.books.isEmpty()) {

                applyBottomMargin(itemView);

                ArrayList<BookItem> bookList = series.books;
                adapter.setBooks(bookList);
                // Selected after setBooks so the index is checked against the new page count, not
                // the previous list's.
                viewPager.setCurrentItem(interval);
                CourseMenuUtil.setupIndicator(bookList, pageIndicator, 1, true);
            }
        } else {
            // A channel with no series clears both the pager and the indicator.
            adapter.setBooks(null);
            CourseMenuUtil.setupIndicator(null, pageIndicator, 1, true);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageScrollStateChanged(int page) {}

    @Override
    public void onPageSelected(int page) {
        // currentPosition is whatever the last bind stored, so this call needs a bind before the
        // first swipe.
        channelListener.onPagerPositionChanged(page, currentPosition);
    }
}
