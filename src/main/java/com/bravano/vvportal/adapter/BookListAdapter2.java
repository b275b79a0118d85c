/*
 * Holds its own copy of a category's book list and serves it to a RecyclerView grid of book cells.
 * setBooks and clearBooks replace the list and redraw everything. appendBooks adds a page at the
 * end and announces only the inserted range. Each cell is sized from the click-config cover width
 * and height and forwards clicks to the listener.
 */
package com.bravano.vvportal.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.recyclerview.holder.BookCellHolder;

import java.util.ArrayList;

/**
 * The paged book grid of a category; pages are appended as they arrive.
 */
public class BookListAdapter2 extends RecyclerView.Adapter<BookCellHolder> {

    private final LayoutInflater inflater;
    private final ArrayList<BookItem> books = new ArrayList<>();
    private final CategoryClickListener config;
    private final BookItemListener listener;

    public BookListAdapter2(BaseActivity2 activity, ArrayList<BookItem> books, CategoryClickListener config, int spanCount, BookItemListener listener) {
        this.inflater = LayoutInflater.from(activity);
        this.config = config;
        this.listener = listener;
        // The given list is copied, so later changes to it do not reach the adapter.
        if (books != null) this.books.addAll(books);
    }

    public void setBooks(ArrayList<BookItem> list) {
        books.clear();
        if (list != null) books.addAll(list);
        notifyDataSetChanged();
    }

    public void appendBooks(ArrayList<BookItem> list) {
        if (list == null || list.isEmpty()) return;
        int start = books.size();
        books.addAll(list);
        // Only the new range is announced: with 20 books shown and 10 arriving, positions 20 to 29
        // are inserted.
        notifyItemRangeInserted(start, list.size());
    }

    public void clearBooks() {
        books.clear();
        notifyDataSetChanged();
    }

    public ArrayList<BookItem> getBooks() {
        // The live list itself; changing it directly sends no notification.
        return books;
    }

    public int getCount() {
        return books.size();
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    @Override
    public BookCellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A click on a cell is dropped when no listener was given.
        return new BookCellHolder(inflater.inflate(R.layout.item_book_cell, parent, false), book -> {
            if (listener != null) listener.onBookClick(book);
        });
    }

    @Override
    public void onBindViewHolder(BookCellHolder holder, int position) {
        // config must not be null, since each bind reads its cover size.
        holder.bind(books.get(position), config.coverWidth, config.coverHeight);
    }
}
