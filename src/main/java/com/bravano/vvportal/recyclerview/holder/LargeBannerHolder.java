/*
 * Hands every argument straight to BookSetHolder with its last flag fixed to true and adds no
 * behaviour; layout and binding all come from BookSetHolder.
 */
package com.bravano.vvportal.recyclerview.holder;

import android.app.Activity;
import android.view.View;

import com.bravano.vvportal.holder.BookSetHolder;
import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.listener.ChannelActionListener;

/**
 * The big banner row with the book names shown on its pages.
 */
public class LargeBannerHolder extends BookSetHolder {

    public LargeBannerHolder(View itemView, Activity activity, CategoryClickListener sizes,
                             ChannelActionListener channelListener, BookItemListener bookListener) {
        super(itemView, activity, sizes, channelListener, bookListener, true);
    }
}
