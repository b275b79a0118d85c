/*
 * Shows one book as a cover cell or, when the layout has the extra text views, as a line with
 * author and introduction. The constructor sizes and hides views once per holder from the display
 * flags. bind only fills in content and remembers the book for onClick.
 */
package com.bravano.vvportal.holder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.imagecache.DeviceUtil;
import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.BookItemListener;

/**
 * A book cell: its cover and name (the line layout adds author and introduction). A tap opens the
 * book's detail.
 */
public class BookHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final BookItemListener listener;
    private final NetworkImageView cover;
    private final TextView name;
    private final TextView author;
    private final TextView intro;
    private BookItem book;

    public BookHolder(View itemView, Activity activity, boolean showImage, boolean showBig, boolean showTitle,
                      Boolean showCover, int columnCount, CategoryClickListener sizes, BookItemListener listener,
                      int bookCount) {
        super(itemView);
        this.listener = listener;
        cover = (NetworkImageView) itemView.findViewById(R.id.iv_book_cover);
        name = (TextView) itemView.findViewById(R.id.tv_book_name);
        author = (TextView) itemView.findViewById(R.id.tv_book_author);
        intro = (TextView) itemView.findViewById(R.id.tv_book_intro);
        // Small cells take the computed cover size, and the name gets the same width so it wraps
        // under the cover instead of widening the cell.
        if (!showBig) {
            cover.getLayoutParams().width = sizes.coverWidth;
            cover.getLayoutParams().height = sizes.coverHeight;
            name.getLayoutParams().width = sizes.coverWidth;
        }
        // A null showCover counts as shown; only an explicit false hides the cover.
        cover.setVisibility(showCover == null || showCover ? View.VISIBLE : View.GONE);
        name.setVisibility(showTitle ? View.VISIBLE : View.GONE);
        itemView.setOnClickListener(this);
    }

    public void bind(int position, BookItem book, Boolean vip, Channel channel) {
        this.book = book;
        // With large set to false, a folder-style cover resolves to its thumbnail t1.jpg.
        String url = DeviceUtil.getCoverUrl(book.type, book.companyIdentifier, book.identifier, book.coverUrl, false);
        // The book type picks the placeholder: types 2 and 3 get the media cover, all others the
        // book cover.
        DeviceUtil.loadImage(cover, url, book.type);
        ViewTextHelper.setTextOrEmpty(name, book.name);
        // findViewById returns null when the layout lacks the view, so a layout without author or
        // introduction simply skips them.
        if (author != null) ViewTextHelper.setTextOrEmpty(author, book.author);
        if (intro != null) ViewTextHelper.setTextOrEmpty(intro, book.intro);
    }

    @Override
    public void onClick(View v) {
        if (ClickUtil.isFastClick() || book == null || listener == null) return;
        listener.onBookClick(book);
    }
}
