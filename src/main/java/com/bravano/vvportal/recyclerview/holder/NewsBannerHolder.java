/*
 * A title bar row over a vertical list of news titles. It builds one BannerNewsAdapter in the
 * constructor and keeps it, so bind only swaps its data. bind first applies PlainChannelHolder's
 * title and style, then feeds the first series' newsList, or clears the adapter when the channel
 * has no series so a recycled row shows no old news.
 */
package com.bravano.vvportal.recyclerview.holder;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.vvportal.R;
import com.bravano.vvportal.adapter.BannerNewsAdapter;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.ClickHandler;

/**
 * A news row: the titles of the news of the channel's first series, one under the other.
 */
public class NewsBannerHolder extends PlainChannelHolder {

    private final BannerNewsAdapter adapter;

    public NewsBannerHolder(View itemView, CategoryClickListener sizes, ClickHandler clickHandler) {
        super(itemView, R.id.ctb_news);
        RecyclerView list = (RecyclerView) itemView.findViewById(R.id.rv_news);
        list.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
        // Nested scrolling off so the outer list scrolls the news.
        list.setNestedScrollingEnabled(false);
        adapter = new BannerNewsAdapter(itemView.getContext(), sizes, clickHandler);
        list.setAdapter(adapter);
    }

    @Override
    public void bind(int position, Channel channel) {
        super.bind(position, channel);
        if (!channel.seriesList.isEmpty()) adapter.setData(channel, channel.seriesList.get(0).newsList);
        else adapter.clearData();
    }
}
