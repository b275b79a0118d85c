/*
 * Adapts HomeBannerAdapter for a pull-to-refresh channel list, adding the navigator and callback
 * after the parent is built. `setData` always shows every channel given and redraws all rows.
 */
package com.bravano.vvportal.adapter;

import android.app.Activity;
import android.util.SparseIntArray;

import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.listener.CallbackHandler;
import com.bravano.vvportal.listener.CategoryItemListener;
import com.bravano.vvportal.listener.CategoryListener;
import com.bravano.vvportal.listener.ChannelActionListener;
import com.bravano.vvportal.listener.ClickHandler;
import com.bravano.vvportal.adapter.banner.HomeBannerAdapter;

import java.util.ArrayList;

public class PullRefreshBookAdapter extends HomeBannerAdapter {

    public PullRefreshBookAdapter(int apiType, Activity activity, PullRefreshRecyclerView rv, boolean concise, boolean bookSetMode, boolean showDivider, SparseIntArray keepPositionMap, ChannelActionListener channelListener, BookItemListener bookHandler, CategoryListener navigator, ClickHandler newsListener, CategoryItemListener clickHandler, CallbackHandler callbackListener) {
        // Passes true as the first flag and forwards the api type, where BookSetAdapter passes
        // false and -1.
        super(true, activity, rv, channelListener, bookHandler, newsListener, clickHandler, keepPositionMap, concise, bookSetMode, showDivider, apiType);
        setCallbacks(navigator, callbackListener);
    }

    public void setData(ArrayList<Channel> channels, boolean isRefresh) {
        // Cleared first, so null or empty input leaves no rows.
        items.clear();
        if (channels != null && !channels.isEmpty()) {
            if (isRefresh) {
                // Saved positions are kept on a load that is not a refresh, and cleared on a
                // refresh or on empty input.
                positionIndex.clear();
            }
            items.addAll(channels);
        } else {
            positionIndex.clear();
        }
        // Every call ends in a full redraw, unlike BookSetAdapter, which in its single-channel
        // modes redraws only row 0.
        notifyDataSetChanged();
    }
}
