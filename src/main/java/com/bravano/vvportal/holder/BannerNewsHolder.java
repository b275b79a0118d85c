/*
 * Shows one news item in a list line and hands taps back to the click handler, together with the
 * channel and series it was bound with. bind keeps all three values only so that onClick can pass
 * them on. Before any bind, news is null and a tap is ignored.
 */
package com.bravano.vvportal.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.NewsItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.ClickHandler;

/**
 * A news line: its title and time; the last line of the list has no divider. A tap opens the
 * news.
 */
public class BannerNewsHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final ClickHandler handler;
    private final TextView title;
    private final TextView date;
    private final View divider;
    private Channel channel;
    private Series series;
    private NewsItem news;

    public BannerNewsHolder(View itemView, CategoryClickListener sizes, ClickHandler handler) {
        super(itemView);
        this.handler = handler;
        title = (TextView) itemView.findViewById(R.id.tv_news_item_title);
        date = (TextView) itemView.findViewById(R.id.tv_news_item_date);
        divider = itemView.findViewById(R.id.v_news_item_divider);
        itemView.setOnClickListener(this);
    }

    public void bind(int position, Channel channel, Series series, NewsItem news, boolean last) {
        this.channel = channel;
        this.series = series;
        this.news = news;
        ViewTextHelper.setTextOrEmpty(title, news.title);
        ViewTextHelper.setTextOrEmpty(date, news.time);
        // Only the final line is bound with last set, so dividers appear only between lines.
        divider.setVisibility(last ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (ClickUtil.isFastClick() || news == null || handler == null) return;
        // Channel and series are passed through exactly as bind received them and are not checked
        // here.
        handler.onNewsClick(channel, series, news);
    }
}
