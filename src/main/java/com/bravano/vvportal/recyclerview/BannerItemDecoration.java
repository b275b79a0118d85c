/*
 * Adds spacing to banner list cells by their position: left and right for a horizontal list, top
 * and bottom otherwise.
 */
package com.bravano.vvportal.recyclerview;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Space between the cells of a banner list: the divider dimension after every cell but the last,
 * across the list's orientation, and the edge space before the first cell.
 */
public class BannerItemDecoration extends RecyclerView.ItemDecoration {

    private final int orientation;
    private final int space;
    private final int edge;

    public BannerItemDecoration(Context context, int orientation, int dividerDimenRes, int edge) {
        this.orientation = orientation;
        this.space = context.getResources().getDimensionPixelSize(dividerDimenRes);
        this.edge = edge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int last = state.getItemCount() - 1;
        // Only the first cell gets leading space.
        int before = position == 0 ? edge : 0;
        // Each cell before the last gets the divider after it, and the last gets the edge space.
        // For example, with 3 items, space 8 and edge 16, cell 0 gets 16 before and 8 after, and
        // cell 2 gets 0 before and 16 after.
        int after = position < last ? space : edge;
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            outRect.set(before, 0, after, 0);
        } else {
            outRect.set(0, before, 0, after);
        }
    }
}
