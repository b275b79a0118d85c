/*
 * Adapts HomeBannerAdapter for the book set screen, loading channels into the inherited `items`
 * list and `positionIndex` map. In book set or compact mode only the first channel is kept and
 * only row 0 is redrawn; otherwise all channels are shown. A local broadcast receiver redraws
 * every row on sign-in, sign-out and purchase actions once `registerReceivers` has been called.
 * `releaseAll` removes that receiver again.
 */
package com.bravano.vvportal.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseIntArray;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.listener.CategoryItemListener;
import com.bravano.vvportal.listener.ChannelActionListener;
import com.bravano.vvportal.listener.ClickHandler;
import com.bravano.vvportal.adapter.banner.HomeBannerAdapter;
import com.bravano.vvportal.recyclerview.holder.BookPackageCoverHolder;

import java.util.ArrayList;

public class BookSetAdapter extends HomeBannerAdapter {

    public BookSetAdapter(BookSetActivity activity, PullRefreshRecyclerView rv, boolean concise, boolean bookSetMode, boolean showDivider, SparseIntArray keepPositionMap, ChannelActionListener callbackListener, BookItemListener bookItemListener, ClickHandler clickHandler, CategoryItemListener itemHandler, BookPackageCoverHolder.PackageListener packageListener) {
        // Passes false as the first flag and -1 where PullRefreshBookAdapter passes its api type.
        super(false, activity, rv, callbackListener, bookItemListener, clickHandler, itemHandler, keepPositionMap, concise, bookSetMode, showDivider, -1);
        setPackageListener(packageListener);
    }

    public void setData(ArrayList<Channel> channels, boolean isRefresh) {
        // The list is cleared before the input is checked, so null or empty input leaves no
        // channels.
        items.clear();
        if (channels != null && !channels.isEmpty()) {
            if (isRefresh) {
                // Saved positions survive a load that is not a refresh, and are cleared on a
                // refresh or on empty input.
                positionIndex.clear();
            }
            if (this.bookSetMode || this.compact) items.add(channels.get(0));
            else items.addAll(channels);
            // Only row 0 is announced as changed here, which fits the single channel kept in these
            // modes.
            if (this.bookSetMode || this.compact) notifyItemChanged(0);
            else notifyDataSetChanged();
        } else {
            positionIndex.clear();
            notifyDataSetChanged();
        }
    }

    /** Redraws the packages when the member or what they own changes (lock and price marks). */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };
    /**
     * Guards against registering or unregistering twice, since both calls are tied to this flag.
     */
    private boolean receiversRegistered;

    /** Starts following sign-in and purchase changes; released with the adapter. */
    public void registerReceivers() {
        if (receiversRegistered) return;
        IntentFilter filter = new IntentFilter("login_success");
        filter.addAction("logout_success");
        filter.addAction("book_pay_success");
        filter.addAction("series_pay_success");
        // Registers with the application instance, so it does not depend on the activity's
        // context.
        LocalBroadcastManager.getInstance(VVPApplication.instance).registerReceiver(stateReceiver, filter);
        receiversRegistered = true;
    }

    @Override
    public void releaseAll() {
        // The parent's resources are released first, then the receiver is removed if it was added.
        super.releaseAll();
        if (receiversRegistered) {
            LocalBroadcastManager.getInstance(VVPApplication.instance).unregisterReceiver(stateReceiver);
            receiversRegistered = false;
        }
    }
}
