/*
 * Base for store channel rows. bind records the channel and row position, sets the title bar and
 * the row style through CourseMenuUtil, then hands the channel and saved page to the subclass. The
 * title bar's more action opens the first series through the channel listener. Subclasses share
 * the activity, the size values and both listeners held here.
 */
package com.bravano.vvportal.recyclerview.holder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.filecache.CourseMenuUtil;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.listener.ChannelActionListener;

/**
 * A channel row: the channel's title bar ("more" opens the channel's first series) above the
 * row's own content, which subclasses fill in bindContent.
 */
public abstract class BaseChannelHolder extends RecyclerView.ViewHolder
        implements ChannelTitleBar.OnChannelMoreClickListener {

    protected final Activity activity;
    protected final CategoryClickListener sizes;
    protected final ChannelActionListener channelListener;
    protected final BookItemListener bookListener;
    protected final ChannelTitleBar titleBar;
    protected final boolean showMore;
    protected Channel channel;
    protected int rowPosition;

    public BaseChannelHolder(View itemView, Activity activity, int titleBarId, boolean showMore,
                             CategoryClickListener sizes, ChannelActionListener channelListener,
                             BookItemListener bookListener) {
        super(itemView);
        // With no activity given, the view's context is cast to one, so the row must be inflated
        // with an activity context.
        this.activity = activity != null ? activity : (Activity) itemView.getContext();
        this.sizes = sizes;
        this.channelListener = channelListener;
        this.bookListener = bookListener;
        this.showMore = showMore;
        // The subclass passes the id of its title bar. The view must be found, because the more
        // listener is set on it at once.
        titleBar = (ChannelTitleBar) itemView.findViewById(titleBarId);
        titleBar.setChannelTitleMoreClickListener(this);
    }

    public void bind(int position, Channel channel, int page) {
        this.channel = channel;
        this.rowPosition = position;
        CourseMenuUtil.setChannelTitle(channel.titleStyle, channel.name, channel.id, titleBar, showMore);
        CourseMenuUtil.applyChannelStyle(itemView, channel);
        // Runs last, so subclasses see channel and rowPosition already set.
        bindContent(channel, page);
    }

    /** Shows the channel's series; page is the row's saved pager page. */
    protected abstract void bindContent(Channel channel, int page);

    /** The first series of the bound channel, or null. */
    protected Series firstSeries() {
        // Null before the first bind, or for a channel with no series.
        return channel == null || channel.seriesList.isEmpty() ? null : channel.seriesList.get(0);
    }

    @Override
    public void onMoreClick() {
        // Fast repeated taps, and taps with no listener, are ignored.
        if (ClickUtil.isFastClick() || channelListener == null) return;
        Series series = firstSeries();
        if (series != null) channelListener.onSeriesMoreClick(channel, series);
    }
}
