/*
 * Shows a single journal issue fixed at construction rather than per bind, so bind only redraws it
 * and a tap always reports that same issue. The cover size comes from the shared cell sizes and is
 * set once in the constructor.
 */
package com.bravano.vvportal.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.NewsItem;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.imagecache.DeviceUtil;
import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.ClickHandler;

/**
 * A journal issue: its cover, title and time. A tap opens it.
 */
public class JournalHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final NewsItem journal;
    private final ClickHandler handler;
    private final NetworkImageView cover;
    private final TextView title;
    private final TextView date;

    public JournalHolder(View itemView, CategoryClickListener sizes, NewsItem journal, ClickHandler handler) {
        super(itemView);
        this.journal = journal;
        this.handler = handler;
        cover = (NetworkImageView) itemView.findViewById(R.id.iv_journal_cover);
        title = (TextView) itemView.findViewById(R.id.tv_journal_title);
        date = (TextView) itemView.findViewById(R.id.tv_journal_date);
        // Uses the same cover size as a book cell.
        cover.getLayoutParams().width = sizes.coverWidth;
        cover.getLayoutParams().height = sizes.coverHeight;
        itemView.setOnClickListener(this);
    }

    public void bind(int row, int ownerPosition) {
        // The image URL is used as it stands, without the file-server path built for books; type 0
        // gives the book placeholder.
        DeviceUtil.loadImage(cover, journal.imageUrl, 0);
        ViewTextHelper.setTextOrEmpty(title, journal.title);
        ViewTextHelper.setTextOrEmpty(date, journal.time);
    }

    @Override
    public void onClick(View v) {
        if (ClickUtil.isFastClick() || handler == null) return;
        // Channel and series are passed as null; only the issue goes to the handler.
        handler.onNewsClick(null, null, journal);
    }
}
