/*
 * Lists the member's messages from a private copy filled by setData, each bound by a MessageHolder
 * that reports through the message callback. When the copy is empty, the adapter reports one row
 * of the empty type, sized from the purchase callback's content height. markItemRead changes one
 * item in place and redraws only its row.
 */
package com.bravano.vvportal.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.entity.ListItem;
import com.bravano.vvportal.holder.EmptyListHolder;
import com.bravano.vvportal.holder.MessageApi;
import com.bravano.vvportal.holder.MessageHolder;
import com.bravano.vvportal.holder.PurchaseApi;

import java.util.ArrayList;

/**
 * The member's messages, or one full-height empty row when there are none.
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_EMPTY = 0, TYPE_MESSAGE = 1;

    private final LayoutInflater inflater;
    private final MessageApi.MessageCallback callback;
    private final PurchaseApi.PurchaseCallback sizeCallback;
    /**
     * setData copies the given items in, so later changes to the caller's list are not seen until
     * setData runs again.
     */
    private final ArrayList<ListItem> items = new ArrayList<>();

    public MessageAdapter(BaseActivity activity, MessageApi.MessageCallback callback, PurchaseApi.PurchaseCallback sizeCallback) {
        this.inflater = LayoutInflater.from(activity);
        this.callback = callback;
        this.sizeCallback = sizeCallback;
    }

    public void setData(ArrayList<ListItem> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    /** Marks the message at position read. */
    public void markItemRead(int position) {
        if (position >= 0 && position < items.size()) {
            // Status 0 is what this adapter writes for read. The bounds check ignores positions
            // outside the list, including position 0 of the single empty row when there are no
            // messages.
            items.get(position).status = 0;
            notifyItemChanged(position);
        }
    }

    public void refreshItems() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends on emptiness, not position: with no messages the only row, position 0,
        // is the empty row.
        return items.isEmpty() ? TYPE_EMPTY : TYPE_MESSAGE;
    }

    @Override
    public int getItemCount() {
        return items.isEmpty() ? 1 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_EMPTY) return new EmptyListHolder(inflater, parent);
        return new MessageHolder(inflater.inflate(R.layout.item_message, parent, false), callback);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof EmptyListHolder) {
            ((EmptyListHolder) holder).bind(sizeCallback.getContentHeight());
            ((EmptyListHolder) holder).setText(R.string.message_empty);
        } else {
            ((MessageHolder) holder).bind(items.get(position));
        }
    }
}
