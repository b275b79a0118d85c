/*
 * Binds a book's name and cover to a grid cell, optionally resizing the cover, and reports a tap
 * with the bound book.
 */
package com.bravano.vvportal.recyclerview.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.imagecache.DeviceUtil;
import com.bravano.vvportal.listener.BookClickListener;

/**
 * A book cell of the category, search-result and series grids: cover and name; a tap opens the
 * book.
 */
public class BookCellHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final NetworkImageView coverImage;
    private final TextView nameText;
    private final BookClickListener listener;
    private BookItem book;

    public BookCellHolder(View itemView, BookClickListener listener) {
        super(itemView);
        this.listener = listener;
        coverImage = (NetworkImageView) itemView.findViewById(R.id.niv_book_cell_cover);
        nameText = (TextView) itemView.findViewById(R.id.tv_book_cell_name);
        itemView.setOnClickListener(this);
    }

    /** coverWidth, coverHeight: the cover size in px, or 0 to keep the layout's. */
    public void bind(BookItem book, int coverWidth, int coverHeight) {
        this.book = book;
        // The size is applied only when both values are positive; a recycled cell bound with 0
        // keeps the size it last had.
        if (coverWidth > 0 && coverHeight > 0) {
            ViewGroup.LayoutParams lp = coverImage.getLayoutParams();
            lp.width = coverWidth;
            lp.height = coverHeight;
            coverImage.setLayoutParams(lp);
        }
        nameText.setText(book.name);
        // The cover URL is built from the book's type, identifiers and cover URL, and the type is
        // also passed to the loader.
        DeviceUtil.loadImage(coverImage, DeviceUtil.getCoverUrl(book.type, book.companyIdentifier, book.identifier, book.coverUrl, false), book.type);
    }

    @Override
    public void onClick(View v) {
        // Nothing happens before the first bind or without a listener.
        if (book != null && listener != null) listener.onBookClick(book);
    }
}
