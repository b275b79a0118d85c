/*
 * Recommended-books row: a nested list of the books of the base class's first series. separate
 * picks a vertical one-per-line list, otherwise a grid of sizes.spanCount columns, and is also
 * handed to BookListAdapter. The base gets a null activity and channel listener and a false "more"
 * flag. Every bind sets a new adapter and the divider padding.
 */
package com.bravano.vvportal.recyclerview.holder;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.vvportal.R;
import com.bravano.vvportal.adapter.BookListAdapter;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.BookItemListener;

import java.util.ArrayList;

/**
 * A recommended-books row: the books of the channel's first series, each on its own line with its
 * cover, name, author and introduction.
 */
public class RecSeparateHolder extends BaseChannelHolder {

    private final RecyclerView list;
    private final boolean separate;
    private final boolean showDivider;

    public RecSeparateHolder(View itemView, boolean showDivider, CategoryClickListener sizes, BookItemListener bookListener) {
        this(itemView, showDivider, sizes, bookListener, true);
    }

    protected RecSeparateHolder(View itemView, boolean showDivider, CategoryClickListener sizes,
                                BookItemListener bookListener, boolean separate) {
        super(itemView, null, R.id.ctb_rec, false, sizes, null, bookListener);
        this.separate = separate;
        this.showDivider = showDivider;
        list = (RecyclerView) itemView.findViewById(R.id.rv_rec);
        list.setLayoutManager(separate ? new LinearLayoutManager(activity) : new GridLayoutManager(activity, sizes.spanCount));
        // Nested scrolling off so the outer list does the scrolling.
        list.setNestedScrollingEnabled(false);
    }

    @Override
    protected void bindContent(Channel channel, int page) {
        Series series = firstSeries();
        // With no series an empty list still replaces the old adapter, so a recycled row drops its
        // previous books.
        ArrayList<BookItem> books = series == null ? new ArrayList<BookItem>() : series.books;
        // separate and its negation go in as two opposite adapter flags.
        list.setAdapter(new BookListAdapter(activity, books, separate, !separate, true, true,
                sizes.spanCount, null, sizes, bookListener, channel));
        // Bottom padding of sizes.itemMargin when showDivider is set, otherwise 0.
        itemView.setPadding(0, 0, 0, showDivider ? sizes.itemMargin : 0);
    }
}
