/*
 * Binds the top row of the bookshelf list: a blurred bitmap behind the first book's name and a
 * single button whose label and tap meaning come from getActionMode. bind stores the book and the
 * mode it computed, and onClick hands both back to the OnHeaderListener, so a tap reports the same
 * mode the label showed.
 */
package com.bravano.vvportal.recyclerview.holder;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.worker.BookshelfWorker;

/**
 * The full-row header of the bookshelf: the blurred cover of the first book, its name, and one
 * action button (log in, buy, or open).
 */
public class BookshelfHeaderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /** Told when the header button is tapped; mode 1 log in, 2 buy, otherwise open. */
    public interface OnHeaderListener {
        void onHeaderAction(BookItem bookItem, int mode);
    }

    private final OnHeaderListener listener;
    private final ImageView blurImage;
    private final TextView nameText;
    private final TextView actionButton;
    private BookItem book;
    /**
     * Set only when bind gets a book; after an empty-shelf bind it keeps its old value, but
     * onClick then sends nothing because book is null.
     */
    private int mode;

    public BookshelfHeaderHolder(View itemView, OnHeaderListener listener) {
        super(itemView);
        this.listener = listener;
        blurImage = (ImageView) itemView.findViewById(R.id.iv_bookshelf_header_blur);
        nameText = (TextView) itemView.findViewById(R.id.tv_bookshelf_header_name);
        actionButton = (TextView) itemView.findViewById(R.id.btn_bookshelf_header_action);
        actionButton.setOnClickListener(this);
    }

    /** Shows the first book of the shelf (null: an empty shelf) over the blurred bitmap. */
    public void bind(BookItem first, Bitmap blurred) {
        this.book = first;
        blurImage.setImageBitmap(blurred);
        // An empty shelf hides the button and leaves book null, so a tap cannot reach the
        // listener.
        if (first == null) {
            nameText.setText(R.string.bookshelf_empty);
            actionButton.setVisibility(View.GONE);
            return;
        }
        nameText.setText(first.name);
        actionButton.setVisibility(View.VISIBLE);
        mode = getActionMode(first);
        actionButton.setText(mode == 1 ? R.string.bookshelf_login : mode == 2 ? R.string.bookshelf_buy : R.string.bookshelf_read);
    }

    /** 0 to open a book the member may use; else 1 when it needs a signed-in account first, 2 when it must be bought. */
    public static int getActionMode(BookItem book) {
        // When this check returns true the mode is 0 whatever the user is.
        if (BookshelfWorker.isLockedBookItem(book)) return 0;
        // No user, or a user of type 2, gives 1; any other type gives 2, so a type 1 user on a
        // book that fails the check gets 2.
        return VVPApplication.instance.user == null || VVPApplication.instance.user.type == 2 ? 1 : 2;
    }

    @Override
    public void onClick(View v) {
        if (book != null && listener != null) listener.onHeaderAction(book, mode);
    }
}
