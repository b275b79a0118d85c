/*
 * Shows a series detail page from one DetailData: position 0 is always the header, bound by
 * SeriesDetailHolder with the whole DetailData, and each later position is one of the series'
 * books in a BookCellHolder. setDetailData swaps the data and redraws every row.
 */
package com.bravano.vvportal.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.DetailData;
import com.bravano.vvportal.holder.SeriesDetailHolder;
import com.bravano.vvportal.listener.BookClickListener;
import com.bravano.vvportal.recyclerview.holder.BookCellHolder;

import java.util.ArrayList;

/**
 * The series detail page: the full-row series header (view type 0), then its books.
 */
public class SeriesAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0, TYPE_BOOK = 1;

    private final LayoutInflater inflater;
    private final BookClickListener bookListener;
    private final SeriesDetailHolder.SeriesDetailListener detailListener;
    private DetailData detailData;

    public SeriesAdapter2(BaseActivity2 activity, DetailData detailData, BookClickListener bookListener, SeriesDetailHolder.SeriesDetailListener detailListener) {
        this.inflater = LayoutInflater.from(activity);
        this.detailData = detailData;
        this.bookListener = bookListener;
        this.detailListener = detailListener;
    }

    public void setDetailData(DetailData detailData) {
        this.detailData = detailData;
        notifyDataSetChanged();
    }

    private ArrayList<BookItem> books() {
        // Returns an empty list when there is no data or no series, so counting and binding need
        // no null checks.
        return detailData == null || detailData.item == null ? new ArrayList<BookItem>() : detailData.item.books;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_BOOK;
    }

    @Override
    public int getItemCount() {
        // No data gives no rows at all, not even the header; data without a series gives only the
        // header. Example: a series of 3 books gives 4 rows.
        return detailData == null ? 0 : 1 + books().size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            SeriesDetailHolder holder = new SeriesDetailHolder(inflater.inflate(R.layout.holder_series_detail_head, parent, false));
            // The header's listener is set once, when the holder is created, not on each bind.
            holder.setListener(detailListener);
            return holder;
        }
        return new BookCellHolder(inflater.inflate(R.layout.item_book_cell, parent, false), bookListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Book rows are offset by the header: position 2 binds books().get(1).
        if (holder instanceof SeriesDetailHolder) ((SeriesDetailHolder) holder).bind(detailData);
        else ((BookCellHolder) holder).bind(books().get(position - 1), 0, 0);
    }
}
