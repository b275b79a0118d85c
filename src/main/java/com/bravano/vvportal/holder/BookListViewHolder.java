/*
 * A book-list row that adds nothing of its own. It forwards the item view, the host activity, the
 * size config and all four listeners to BaseBookViewHolder, with both trailing flags set to false,
 * so all binding and click handling lives in the base class.
 */
package com.bravano.vvportal.holder;

import android.app.Activity;
import android.view.View;

import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.listener.CategoryItemListener;
import com.bravano.vvportal.listener.CategoryListener;
import com.bravano.vvportal.listener.ChannelActionListener;

public class BookListViewHolder extends BaseBookViewHolder {
    public BookListViewHolder(View itemView,
                              Activity activity,
                              CategoryClickListener sizeConfig,
                              ChannelActionListener uiCallback,
                              BookItemListener bookListener,
                              CategoryItemListener cb,
                              CategoryListener ctlListener) {
        super(itemView, activity, sizeConfig, uiCallback, bookListener, cb, ctlListener, false, false);
    }
}
