/*
 * A BookSetHolder with the final constructor flag fixed to false, so callers supply only the view,
 * context, sizes and the two listeners.
 */
package com.bravano.vvportal.holder;

import android.content.Context;
import android.view.View;

import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.listener.ChannelActionListener;

public class SimpleBookSetHolder extends BookSetHolder {
    public SimpleBookSetHolder(View itemView, Context context, CategoryClickListener sizes, ChannelActionListener channelListener, BookItemListener bookListener) {
        super(itemView, context, sizes, channelListener, bookListener, false);
    }
}
