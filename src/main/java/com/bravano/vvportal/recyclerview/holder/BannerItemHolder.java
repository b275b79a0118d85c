/*
 * A banner cell that reports a tap by its adapter position to an optional listener; with no
 * listener, taps do nothing.
 */
package com.bravano.vvportal.recyclerview.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A cell of a banner list; a tap reports the cell's position to the list's listener.
 */
public class BannerItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /** Told which banner cell was tapped. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    private final ItemClickListener listener;

    public BannerItemHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        this.listener = listener;
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The position is read at tap time, so it follows any moves made since binding.
        if (listener != null) listener.onItemClick(getAdapterPosition());
    }
}
