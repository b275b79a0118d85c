/*
 * Shows a single journal in one row. The NewsItem is given to the holder when it is created, and
 * each bind passes both the row position and the position supplied at construction.
 */
package com.bravano.vvportal.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;

import com.bravano.vvportal.entity.NewsItem;
import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.ClickHandler;
import com.bravano.vvportal.holder.JournalHolder;

public class JournalAdapter extends RecyclerView.Adapter {

    private final LayoutInflater inflater;
    private final NewsItem journal;
    private final CategoryClickListener sizes;
    private final ClickHandler handler;
    /**
     * Kept apart from the row position, which is always 0 here, so the holder can receive both
     * values.
     */
    private final int position;

    public JournalAdapter(Activity context, NewsItem journal, CategoryClickListener sizes, ClickHandler handler, int position) {
        this.inflater = LayoutInflater.from(context);
        this.journal = journal;
        this.sizes = sizes;
        this.handler = handler;
        this.position = position;
    }

    @Override
    public int getItemCount() {
        // Always one row, whatever the journal holds.
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((JournalHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void bindItem(JournalHolder holder, int position) {
        // The row position comes first and the stored position second; swapping them would give
        // the holder 0 in place of the stored value.
        holder.bind(position, this.position);
    }

    public JournalHolder createHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.layout_journal, parent, false);
        // The journal goes to the holder once at creation, so a holder that is reused keeps
        // showing the same one.
        return new JournalHolder(v, sizes, journal, handler);
    }
}
