/*
 * Fixes ImageListHolder's two layout flags so the row scrolls sideways and shows only the images.
 */
package com.bravano.vvportal.recyclerview.holder;

import android.app.Activity;
import android.view.View;

import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.listener.ChannelActionListener;

/**
 * A series image row without the series names.
 */
public class ImageListNoTitleHolder extends ImageListHolder {

    public ImageListNoTitleHolder(View itemView, Activity activity, boolean showDivider, boolean showMore,
                                  CategoryClickListener sizes, ChannelActionListener channelListener,
                                  BookItemListener bookListener) {
        // The last two arguments are showTitle false and large false.
        super(itemView, activity, showDivider, showMore, sizes, channelListener, bookListener, false, false);
    }
}
