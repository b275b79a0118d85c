/*
 * Holds the book cover width and height in pixels for book adapters. Both are read once from the
 * application's dimension resources in the constructor, so VVPApplication.instance must already be
 * set.
 */
package com.bravano.vvportal.adapter.banner;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.VVPApplication;

public abstract class BookSizedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final int bookWidth;
    protected final int bookHeight;

    public BookSizedAdapter() {
        Resources res = VVPApplication.instance.getResources();
        this.bookWidth = res.getDimensionPixelSize(R.dimen.series_detail_book_width);
        bookHeight = res.getDimensionPixelSize(R.dimen.series_detail_book_height);
    }
}
