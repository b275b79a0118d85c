/*
 * Shows the member's purchases, each bound with a download state kept by item id, or a single
 * empty cell when there are none. The download callbacks record a state and post a message to the
 * given handler. refreshItemState redraws the rows of one id. The empty cell's height comes from
 * the size callback.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.holder.EmptyListHolder;
import com.bravano.vvportal.holder.PurchaseApi;
import com.bravano.vvportal.model.BuyItem;
import com.bravano.vvportal.recyclerview.holder.PurchaseHolder;

import java.util.ArrayList;

/**
 * The member's bought items with their download state, or one full-row empty cell (view type 0).
 */
public class PurchaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_EMPTY = 0, TYPE_ITEM = 1;

    private final LayoutInflater inflater;
    private final Handler handler;
    private final PurchaseApi.PurchaseCallback sizeCallback;
    private final PurchaseHolder.ItemActionListener listener;
    /**
     * The adapter's own list, filled by setData, so later changes to the caller's list do not
     * show.
     */
    private final ArrayList<BuyItem> items = new ArrayList<>();
    /** Download state by item id. */
    private final SparseIntArray states = new SparseIntArray();

    public PurchaseAdapter(BaseActivity activity, Handler handler, PurchaseApi.PurchaseCallback sizeCallback, PurchaseHolder.ItemActionListener listener) {
        this.inflater = LayoutInflater.from(activity);
        this.handler = handler;
        this.sizeCallback = sizeCallback;
        this.listener = listener;
    }

    public void setData(ArrayList<BuyItem> list) {
        items.clear();
        // A null list empties the adapter, which then shows the empty cell.
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    /** Redraws the row of an item. */
    public void refreshItemState(int id) {
        for (int i = 0; i < items.size(); i++) {
            // Every row with that id is redrawn, not just the first.
            if (items.get(i).id == id) notifyItemChanged(i);
        }
    }

    /** Redraws every row, e.g. back from the viewer. */
    public void refreshDownloadState() {
        // Rebinds every row, which rereads each stored state.
        notifyDataSetChanged();
    }

    public void onDownloadStart(int id) {
        setState(id, PurchaseHolder.STATE_DOWNLOADING);
    }

    public void onDownloadOk(int id) {
        setState(id, PurchaseHolder.STATE_DONE);
    }

    public void onDownloadStop(int id) {
        setState(id, PurchaseHolder.STATE_NONE);
    }

    /** The redraw goes through the fragment's handler (what 0, obj the id). */
    private void setState(int id, int state) {
        // The state outlives setData, which never clears it, so a reloaded list keeps the download
        // states already known.
        states.put(id, state);
        handler.obtainMessage(0, Integer.valueOf(id)).sendToTarget();
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on whether the list is empty, so when empty the single position 0
        // is the empty cell.
        return items.isEmpty() ? TYPE_EMPTY : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // One row when empty, for the empty cell.
        return items.isEmpty() ? 1 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_EMPTY) return new EmptyListHolder(inflater, parent);
        return new PurchaseHolder(inflater.inflate(R.layout.item_purchase, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof EmptyListHolder) {
            ((EmptyListHolder) holder).bind(sizeCallback.getContentHeight());
            ((EmptyListHolder) holder).setText(R.string.purchase_empty);
        } else {
            // An item with no recorded state is drawn as STATE_NONE.
            BuyItem item = items.get(position);
            ((PurchaseHolder) holder).bind(item, states.get(item.id, PurchaseHolder.STATE_NONE));
        }
    }
}
