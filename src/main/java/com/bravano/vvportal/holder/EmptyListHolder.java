/*
 * Inflates the empty-list layout without attaching it to the parent, and stretches it to a given
 * height on bind.
 */
package com.bravano.vvportal.holder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;

/**
 * The full-row "nothing here" cell of an empty list, as tall as the page content.
 */
public class EmptyListHolder extends RecyclerView.ViewHolder {

    public EmptyListHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.item_empty_list, parent, false));
    }

    public void bind(int height) {
        ViewGroup.LayoutParams lp = itemView.getLayoutParams();
        // A height of zero or less keeps the layout's own height.
        if (height > 0) lp.height = height;
        // Setting the params again requests a new layout.
        itemView.setLayoutParams(lp);
    }

    public void setText(int resId) {
        ((TextView) itemView).setText(resId);
    }
}
