/*
 * Shows a read/join switch row followed by the services of one of two lists, or an empty row when
 * that list has none. setData picks the list from readJoinPage and copies it into shown. Every
 * later count, type and bind reads only shown and readJoinPage. The switch holder reports choices
 * to readJoinListener, and the service holders report to serviceListener.
 */
package com.bravano.vvportal.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.entity.ServiceDataItem;
import com.bravano.vvportal.holder.EmptyListHolder;
import com.bravano.vvportal.holder.PurchaseApi;
import com.bravano.vvportal.holder.ReadJoinHolder;
import com.bravano.vvportal.holder.ServiceHolder;

import java.util.ArrayList;

/**
 * The service list: the read/join switch on top, then the services of the chosen list (the first
 * list for "read", the second for "join"), or an empty row.
 */
public class ServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_SWITCH = 0, TYPE_SERVICE = 1, TYPE_EMPTY = 2;

    private final LayoutInflater inflater;
    private final PurchaseApi.PurchaseCallback sizeCallback;
    private final ServiceHolder.ServiceListener serviceListener;
    private final ReadJoinHolder.ReadJoinListener readJoinListener;
    private final ArrayList<ServiceDataItem> shown = new ArrayList<>();
    /** -1 the read list, 1 the join list. */
    private int readJoinPage = -1;

    public ServiceAdapter(BaseActivity activity, PurchaseApi.PurchaseCallback sizeCallback,
                          ServiceHolder.ServiceListener serviceListener, ReadJoinHolder.ReadJoinListener readJoinListener) {
        this.inflater = LayoutInflater.from(activity);
        this.sizeCallback = sizeCallback;
        this.serviceListener = serviceListener;
        this.readJoinListener = readJoinListener;
    }

    public void setData(ArrayList<ArrayList<ServiceDataItem>> lists, int readJoinPage) {
        this.readJoinPage = readJoinPage;
        shown.clear();
        // Any page value other than -1 selects the second list; a missing or null list leaves
        // shown empty.
        int index = readJoinPage == -1 ? 0 : 1;
        if (lists != null && index < lists.size() && lists.get(index) != null) shown.addAll(lists.get(index));
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return TYPE_SWITCH;
        return shown.isEmpty() ? TYPE_EMPTY : TYPE_SERVICE;
    }

    @Override
    public int getItemCount() {
        // The switch plus at least one row: no services gives 2 rows (switch, empty), and 3
        // services give 4.
        return 1 + Math.max(1, shown.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SWITCH) {
            // The holder gets the page at creation, and onBindViewHolder sets it again, so a
            // reused switch row follows later setData calls.
            return new ReadJoinHolder(inflater.inflate(R.layout.item_service_read_join, parent, false), readJoinPage, readJoinListener);
        }
        if (viewType == TYPE_EMPTY) return new EmptyListHolder(inflater, parent);
        return new ServiceHolder(inflater.inflate(R.layout.item_service, parent, false), serviceListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The empty row is half the content height tall, unlike the full-height empty row of the
        // message list. Service rows are shifted by the switch row, so position 1 binds
        // shown.get(0).
        if (holder instanceof ReadJoinHolder) {
            ((ReadJoinHolder) holder).setMode(readJoinPage);
        } else if (holder instanceof EmptyListHolder) {
            ((EmptyListHolder) holder).bind(sizeCallback.getContentHeight() / 2);
            ((EmptyListHolder) holder).setText(R.string.service_empty);
        } else {
            ((ServiceHolder) holder).bind(shown.get(position - 1));
        }
    }
}
