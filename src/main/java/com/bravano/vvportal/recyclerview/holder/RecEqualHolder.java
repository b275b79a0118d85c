/*
 * The same row as RecSeparateHolder with separate set to false, which gives a grid of
 * sizes.spanCount columns.
 */
package com.bravano.vvportal.recyclerview.holder;

import android.view.View;

import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.BookItemListener;

/**
 * A recommended-books row whose books all get cells of one size, in a grid.
 */
public class RecEqualHolder extends RecSeparateHolder {

    public RecEqualHolder(View itemView, boolean showDivider, CategoryClickListener sizes, BookItemListener bookListener) {
        super(itemView, showDivider, sizes, bookListener, false);
    }
}
