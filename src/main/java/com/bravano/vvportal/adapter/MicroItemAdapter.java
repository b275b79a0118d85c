/*
 * Shows a list of Series as small rows, each paired with the title at the same index of a parallel
 * list. The click listener is given to each holder when it is created, while the channel, series,
 * title and `sizes` are given at each bind.
 */
package com.bravano.vvportal.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;

import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.holder.MicroHolder;

import java.util.ArrayList;

public class MicroItemAdapter  extends RecyclerView.Adapter {
    private final BookItemListener bookListener;
    private LayoutInflater inflater;
    private ArrayList<Series> items;
    private ArrayList<String> titles;
    private Channel channel;
    private final CategoryClickListener sizes;

    public MicroItemAdapter(Context context, Channel channel, ArrayList<Series> items, ArrayList<String> titles, BookItemListener bookListener, CategoryClickListener sizes) {
        this.sizes = sizes;
        this.channel = channel;
        this.inflater = LayoutInflater.from(context);
        this.bookListener = bookListener;
        // When items is null, both lists become empty so the count is zero. When items is
        // non-null, titles is taken as given.
        if (items!= null) {
            this.items = items;
            this.titles = titles;
        } else {
            this.items = new ArrayList<>();
            this.titles = new ArrayList<>();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((MicroHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void bindItem(MicroHolder holder, int position) {
        // The position check only covers `items`, so titles must be at least as long; with 3
        // series and 2 titles, position 2 throws on `titles.get`.
        if (position < items.size()) {
            Series si = items.get(position);
            String st = titles.get(position);
            holder.bind(position, channel, si, st, sizes);
        }
    }

    public MicroHolder createHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.holder_micro_item, parent, false);
        // Only the book listener is fixed per holder, and all shown data arrives at bind.
        return new MicroHolder(v, bookListener);
    }
}
