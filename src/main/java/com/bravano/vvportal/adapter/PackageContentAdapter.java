/*
 * Lists the books of one package (a Series) as rows. Each holder is built with the activity, the
 * image size, the series and the listener, and is then bound with its position and book.
 */
package com.bravano.vvportal.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;

import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.holder.BookPackageViewHolder;

import java.util.ArrayList;

public class PackageContentAdapter extends RecyclerView.Adapter {

    /**
     * Image width and height are fixed for the adapter's life and given unchanged to every holder.
     */
    private final float imageWidth;
    private final float imageHeight;
    private final Series series;
    private Activity activity;
    private final LayoutInflater inflater;
    private ArrayList<BookItem> books;
    private BookItemListener bookListener;

    public PackageContentAdapter(Activity activity, ArrayList<BookItem> books, float width, float height, Series series, BookItemListener bookListener) {
        this.activity = activity;
        this.imageWidth = width;
        this.imageHeight = height;
        this.series = series;
        this.bookListener = bookListener;
        this.inflater = LayoutInflater.from(activity);
        // A null list becomes an empty one; a non-null list is kept as given, so the caller's
        // changes need a notify call to show.
        if (books == null) {
            this.books = new ArrayList<>();
        } else {
            this.books = books;
        }
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BookPackageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void bindItem(BookPackageViewHolder holder, int position) {
        // Only the position and book change per bind; every other value was set when the holder
        // was created.
        holder.bind(position, books.get(position));
    }

    public BookPackageViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_package_content_book, parent, false);
        // The holder takes height before width, the reverse of this adapter's constructor order.
        BookPackageViewHolder viewHolder = new BookPackageViewHolder(v,
                activity, imageHeight, imageWidth, series, bookListener);
        return viewHolder;
    }
}
