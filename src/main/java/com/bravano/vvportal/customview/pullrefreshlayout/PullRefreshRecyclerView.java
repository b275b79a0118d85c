/*
 * Supplies a RecyclerView as the scrolling child of PullRefresh and turns reaching the bottom of
 * that list into onLoadMore calls on the listener PullRefresh holds.
 */
package com.bravano.vvportal.customview.pullrefreshlayout;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Pull-to-refresh around a RecyclerView (getRefreshView). Scrolling the list to its end tells the
 * listener onLoadMore.
 */
public class PullRefreshRecyclerView extends PullRefresh {

    public PullRefreshRecyclerView(Context context) {
        this(context, null);
    }

    public PullRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View createRefreshView(Context context) {
        RecyclerView recyclerView = new RecyclerView(context);
        // Rows may draw into the padding that setRVPadding adds, so the first and last rows scroll
        // under it instead of being cut off at the padded edge.
        recyclerView.setClipToPadding(false);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                OnRefreshListener listener = getOnRefreshListener();
                // Only a downward scroll (dy > 0) that leaves the list unable to scroll any
                // further down counts. The listener is fetched on every event, so one set later
                // still receives it.
                if (dy > 0 && listener != null && !rv.canScrollVertically(1)) listener.onLoadMore();
            }
        });
        return recyclerView;
    }

    /** The same padding on all four sides of the list. */
    public void setRVPadding(int padding) {
        getRefreshView().setPadding(padding, padding, padding, padding);
    }
}
