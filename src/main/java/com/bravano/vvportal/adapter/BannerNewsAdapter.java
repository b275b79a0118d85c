/*
 * Lists news notices for one channel, binding every row with that channel and the channel's first
 * series. `setData` replaces the notices only when the input is usable, and `clearData` empties
 * the list but leaves the channel and series in place.
 */
package com.bravano.vvportal.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;

import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.NewsItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.ClickHandler;
import com.bravano.vvportal.holder.BannerNewsHolder;

import java.util.ArrayList;

public class BannerNewsAdapter extends RecyclerView.Adapter {

    private final LayoutInflater inflater;
    private final CategoryClickListener sizes;
    private Channel channel;
    private Series series;
    private final ClickHandler handler;
    private ArrayList<NewsItem> notices;

    public BannerNewsAdapter(Context context, CategoryClickListener sizes, ClickHandler handler) {
        this.inflater = LayoutInflater.from(context);
        this.sizes = sizes;
        this.handler = handler;
        notices = new ArrayList<>();
    }

    public void setData(Channel channel, ArrayList<NewsItem> notices) {
        // The whole call is ignored unless the channel has at least one series and notices is
        // non-null, so the previous rows stay on screen.
        if (channel != null && !channel.seriesList.isEmpty() && notices != null) {
            this.channel = channel;
            series = channel.seriesList.get(0);
            // Notices are copied into the adapter's own list, so later changes to the caller's
            // list do not reach the rows.
            this.notices.clear();
            if (!notices.isEmpty()) {
                this.notices.addAll(notices);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * The channel and series are kept, and the next `setData` overwrites them.
     */
    public void clearData() {
        notices.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return notices.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BannerNewsHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void bindItem(BannerNewsHolder holder, int position) {
        NewsItem item = notices.get(position);
        // Tells the holder whether this is the final row; with 3 notices, only position 2 is last.
        boolean last = position == notices.size() - 1;
        holder.bind(position, channel, series, item, last);
    }

    public BannerNewsHolder createHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.holder_banner_news_item, parent, false);
        return new BannerNewsHolder(v, sizes, handler);
    }
}
