/*
 * Shows a package's books in a grid sized by the shared span count. The grid's adapter is rebuilt
 * on each bind from the channel's first series.
 */
package com.bravano.vvportal.recyclerview.holder;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.vvportal.R;
import com.bravano.vvportal.adapter.BookListAdapter;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.listener.ChannelActionListener;

import java.util.ArrayList;

/**
 * The content page of a book package: the books of the channel's first series in a grid.
 */
public class BookPackageContentHolder extends PlainChannelHolder {

    private final Activity activity;
    private final BookItemListener bookListener;
    private final CategoryClickListener sizes;
    private final RecyclerView list;

    public BookPackageContentHolder(View itemView, Activity activity, ChannelActionListener channelListener,
                                    BookItemListener bookListener, CategoryClickListener sizes) {
        super(itemView, R.id.ctb_package_content);
        this.activity = activity;
        this.bookListener = bookListener;
        this.sizes = sizes;
        list = (RecyclerView) itemView.findViewById(R.id.rv_package_content);
        // Columns come from sizes.spanCount, and the same count is passed to each adapter.
        list.setLayoutManager(new GridLayoutManager(activity, sizes.spanCount));
        // The inner grid does not take part in nested scrolling with the page around it.
        list.setNestedScrollingEnabled(false);
    }

    public void bind(int position, Channel channel, int page) {
        // The superclass's two-argument bind binds the row itself; page is not used here.
        bind(position, channel);
        Series series = channel.seriesList.isEmpty() ? null : channel.seriesList.get(0);
        // A channel without series gets an empty list, so the grid shows no cells.
        ArrayList<BookItem> books = series == null ? new ArrayList<BookItem>() : series.books;
        list.setAdapter(new BookListAdapter(activity, books, false, true, true, true, sizes.spanCount, null,
                sizes, bookListener, channel));
    }
}
