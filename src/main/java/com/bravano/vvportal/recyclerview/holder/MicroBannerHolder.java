/*
 * Channel row that lays a sideways list of small series tiles under its title bar. The "more" flag
 * passed to the base is always true. bindContent builds the series names in list order and hands
 * them, with the series themselves, to a new MicroItemAdapter on every bind.
 */
package com.bravano.vvportal.recyclerview.holder;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.vvportal.R;
import com.bravano.vvportal.adapter.MicroItemAdapter;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.listener.ChannelActionListener;

import java.util.ArrayList;

/**
 * A row of small series tiles (micro items) that scrolls sideways.
 */
public class MicroBannerHolder extends BaseChannelHolder {

    private final RecyclerView list;

    public MicroBannerHolder(View itemView, Activity activity, CategoryClickListener sizes,
                             ChannelActionListener channelListener, BookItemListener bookListener) {
        super(itemView, activity, R.id.ctb_micro, true, sizes, channelListener, bookListener);
        list = (RecyclerView) itemView.findViewById(R.id.rv_micro);
        // Horizontal and not reversed, so the first series sits at the left.
        list.setLayoutManager(new LinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false));
    }

    @Override
    protected void bindContent(Channel channel, int page) {
        ArrayList<String> titles = new ArrayList<>();
        // The names stay index-aligned with channel.seriesList.
        for (Series series : channel.seriesList) titles.add(series.name);
        list.setAdapter(new MicroItemAdapter(activity, channel, channel.seriesList, titles, bookListener, sizes));
    }
}
