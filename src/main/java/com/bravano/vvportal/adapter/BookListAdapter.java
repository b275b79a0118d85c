/*
 * Shows a list of BookItem in one of three row layouts chosen by the display flags. Each row
 * holder gets the flags, the column count and the list size when it is created. At bind it gets
 * the position, the book, the `vip` value and the channel.
 */
package com.bravano.vvportal.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;

import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.holder.BookHolder;

import java.util.ArrayList;

public class BookListAdapter extends RecyclerView.Adapter {

    /**
     * Public and read at every bind, so a change shows on the rows that are bound afterwards.
     */
    public Boolean vip;
    private final boolean showImage;
    private final boolean showBig;
    private boolean showCover;
    private boolean showTitle;
    private final Channel channel;
    private final CategoryClickListener sizes;
    private Activity activity;
    private final BookItemListener bookListener;
    private final LayoutInflater inflater;
    private int columnCount;
    private ArrayList<BookItem> books;

    public BookListAdapter(Activity activity, ArrayList<BookItem> books, boolean showBig, boolean showImage, Boolean showCover, boolean showTitle, int columnCount, Boolean vip, CategoryClickListener sizes, BookItemListener bookListener, Channel channel) {
        this.columnCount = columnCount;
        this.activity = activity;
        this.showCover = showCover;
        this.showBig = showBig;
        this.sizes = sizes;
        this.showImage = showImage;
        this.showTitle = showTitle;
        this.bookListener = bookListener;
        this.inflater = LayoutInflater.from(activity);
        this.channel = channel;
        // A null list becomes an empty one. A non-null list is kept as given, so changes the
        // caller makes to it need a notify call to show.
        if (books == null) {
            this.books = new ArrayList<>();
        } else {
            this.books = books;
        }
        this.vip = vip;
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BookHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void bindItem(BookHolder holder, int position) {
        holder.bind(position, books.get(position), vip, channel);
    }

    public BookHolder createHolder(ViewGroup parent, int viewType) {
        View v;
        // `showBig` wins over `showImage`, and with neither set the small-image layout is used.
        if (showBig) v = inflater.inflate(R.layout.item_big_small_list, parent, false);
        else if (showImage) v = inflater.inflate(R.layout.item_big_img, parent, false);
        else v = inflater.inflate(R.layout.item_small_img, parent, false);
        // The list size is taken when the holder is made, so holders created earlier keep the
        // older count.
        return new BookHolder(v, activity, this.showImage, this.showBig, this.showTitle, this.showCover, columnCount, sizes, bookListener, books.size());
    }
}
