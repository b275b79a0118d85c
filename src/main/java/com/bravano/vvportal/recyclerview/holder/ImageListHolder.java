/*
 * Channel row that shows a nested RecyclerView of the channel's series, or of its categories when
 * the channel has any. The protected constructor takes the two layout choices, names on or off and
 * vertical (large) or sideways scrolling, which the public constructor and the subclasses fix.
 * bindContent builds the series names in list order and sets a new ChannelAdapter on every bind,
 * then sets the bottom padding that acts as the divider.
 */
package com.bravano.vvportal.recyclerview.holder;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.vvportal.R;
import com.bravano.vvportal.adapter.ChannelAdapter;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.listener.CategoryItemListener;
import com.bravano.vvportal.listener.CategoryListener;
import com.bravano.vvportal.listener.ChannelActionListener;

import java.util.ArrayList;

/**
 * A channel row of series images with their names, side by side (large: one under the other,
 * full width), or of the channel's categories.
 */
public class ImageListHolder extends BaseChannelHolder {

    private final RecyclerView list;
    private final boolean showTitle;
    private final boolean showDivider;

    public ImageListHolder(View itemView, Activity activity, boolean showDivider, boolean showMore,
                           CategoryClickListener sizes, ChannelActionListener channelListener,
                           BookItemListener bookListener) {
        this(itemView, activity, showDivider, showMore, sizes, channelListener, bookListener, true, false);
    }

    protected ImageListHolder(View itemView, Activity activity, boolean showDivider, boolean showMore,
                              CategoryClickListener sizes, ChannelActionListener channelListener,
                              BookItemListener bookListener, boolean showTitle, boolean large) {
        super(itemView, activity, R.id.ctb_img_list, showMore, sizes, channelListener, bookListener);
        this.showTitle = showTitle;
        this.showDivider = showDivider;
        list = (RecyclerView) itemView.findViewById(R.id.rv_img_list);
        // Uses the activity field the base constructor has just set, so this must stay after
        // super.
        list.setLayoutManager(new LinearLayoutManager(this.activity,
                large ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false));
        // Turned off so flings inside the row go to the enclosing list.
        list.setNestedScrollingEnabled(false);
    }

    @Override
    protected void bindContent(Channel channel, int page) {
        ArrayList<String> titles = new ArrayList<>();
        // The names stay index-aligned with channel.seriesList.
        for (Series series : channel.seriesList) titles.add(series.name);
        // A row with categories shows them (the store host opens their pages) instead of its series.
        boolean categoryMode = !channel.categories.isEmpty();
        // In category mode the activity is cast to CategoryItemListener and CategoryListener, so
        // an activity showing a row with categories must implement both or this throws
        // ClassCastException; without categories both are null.
        list.setAdapter(new ChannelAdapter(activity, channel, channel.seriesList, titles, channel.categories, channel.name,
                bookListener, categoryMode ? (CategoryItemListener) activity : null,
                categoryMode ? (CategoryListener) activity : null, showTitle, categoryMode, sizes));
        // Bottom padding of sizes.itemMargin when showDivider is set, otherwise 0.
        itemView.setPadding(0, 0, 0, showDivider ? sizes.itemMargin : 0);
    }
}
