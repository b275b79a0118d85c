/*
 * Fixes ImageListHolder's flags so the names show and the list runs vertically; the category mode
 * and padding still come from ImageListHolder.
 */
package com.bravano.vvportal.recyclerview.holder;

import android.app.Activity;
import android.view.View;

import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.listener.ChannelActionListener;

/**
 * Full-width series images, one under the other, with their names.
 */
public class LargeImageListHolder extends ImageListHolder {

    public LargeImageListHolder(View itemView, Activity activity, boolean showDivider, boolean showMore,
                                CategoryClickListener sizes, ChannelActionListener channelListener,
                                BookItemListener bookListener) {
        // The last two arguments are showTitle true and large true.
        super(itemView, activity, showDivider, showMore, sizes, channelListener, bookListener, true, true);
    }
}
