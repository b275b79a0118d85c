/*
 * Shows book results in book cells, each bound by a BookCellHolder with the shared click listener.
 * The adapter keeps its own list, filled from the constructor's list, replaced by setData or
 * emptied by clearItems, and each of those redraws every row.
 */
package com.bravano.vvportal.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.listener.BookClickListener;
import com.bravano.vvportal.recyclerview.holder.BookCellHolder;

import java.util.ArrayList;

/**
 * The books found by a search.
 */
public class SearchResultAdapter extends RecyclerView.Adapter<BookCellHolder> {

    private final LayoutInflater inflater;
    private final ArrayList<BookItem> items = new ArrayList<>();
    private final BookClickListener listener;

    public SearchResultAdapter(BaseActivity2 activity, ArrayList<BookItem> items, BookClickListener listener) {
        this.inflater = LayoutInflater.from(activity);
        this.listener = listener;
        // The items are copied in, so a null list simply starts with no rows.
        if (items != null) this.items.addAll(items);
    }

    public void setData(ArrayList<BookItem> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public BookCellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BookCellHolder(inflater.inflate(R.layout.item_book_cell, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(BookCellHolder holder, int position) {
        // Both extra arguments are 0 for every cell of this list.
        holder.bind(items.get(position), 0, 0);
    }
}
