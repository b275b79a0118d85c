/*
 * Passes its arguments to BaseBookViewHolder with the two trailing flags fixed to true and false,
 * adding no behaviour; both category listeners go through unchanged.
 */
package com.bravano.vvportal.recyclerview.holder;

import android.app.Activity;
import android.view.View;

import com.bravano.vvportal.holder.BaseBookViewHolder;
import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.listener.CategoryItemListener;
import com.bravano.vvportal.listener.CategoryListener;
import com.bravano.vvportal.listener.ChannelActionListener;

/**
 * A book list row whose books show their introduction beside the cover.
 */
public class NormalSmallDescHolder extends BaseBookViewHolder {

    public NormalSmallDescHolder(View itemView, Activity activity, CategoryClickListener sizes,
                                 ChannelActionListener channelListener, BookItemListener bookListener,
                                 CategoryItemListener categoryItemListener, CategoryListener categoryListener) {
        // The flag pair is the reverse of NormalSmallBannerHolder's false, true.
        super(itemView, activity, sizes, channelListener, bookListener, categoryItemListener, categoryListener, true, false);
    }
}
