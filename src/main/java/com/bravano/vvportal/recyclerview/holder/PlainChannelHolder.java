/*
 * Base row for channels: it finds the title bar by the id each subclass passes, and bind fills
 * that bar from the channel's title style, name and id and then applies the channel's style to the
 * whole row. A subclass that overrides bind calls super first, as NewsBannerHolder does.
 */
package com.bravano.vvportal.recyclerview.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.filecache.CourseMenuUtil;

/**
 * A channel row with only its title bar; subclasses add the content under it.
 */
public class PlainChannelHolder extends RecyclerView.ViewHolder {

    protected final ChannelTitleBar titleBar;

    public PlainChannelHolder(View itemView, int titleBarId) {
        super(itemView);
        titleBar = (ChannelTitleBar) itemView.findViewById(titleBarId);
    }

    public void bind(int position, Channel channel) {
        CourseMenuUtil.setChannelTitle(channel.titleStyle, channel.name, channel.id, titleBar, false);
        CourseMenuUtil.applyChannelStyle(itemView, channel);
    }
}
