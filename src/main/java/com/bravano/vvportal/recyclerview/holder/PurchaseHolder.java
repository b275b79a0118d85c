/*
 * Binds one BuyItem row: title, cover and a download button whose label and enabled state come
 * from the state the adapter passes in. Taps on the row and on the button both reach onClick,
 * which tells them apart by view and forwards the stored item with the adapter position.
 */
package com.bravano.vvportal.recyclerview.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;
import com.bravano.vvportal.imagecache.DeviceUtil;
import com.bravano.vvportal.model.BuyItem;

/**
 * One bought item: cover, title and a download button that shows the download state.
 */
public class PurchaseHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface ItemActionListener {
        /** The download button was tapped. */
        void onItemButtonClick(View itemView, BuyItem item, int position);

        void onItemClick(View itemView, BuyItem item, int position);
    }

    /** Download states as the adapter keeps them. */
    public static final int STATE_NONE = 0, STATE_DOWNLOADING = 1, STATE_DONE = 3;

    private final ItemActionListener listener;
    private final NetworkImageView coverImage;
    private final TextView titleText;
    private final TextView actionButton;
    private BuyItem item;

    public PurchaseHolder(View itemView, ItemActionListener listener) {
        super(itemView);
        this.listener = listener;
        coverImage = (NetworkImageView) itemView.findViewById(R.id.niv_purchase_cover);
        titleText = (TextView) itemView.findViewById(R.id.tv_purchase_title);
        actionButton = (TextView) itemView.findViewById(R.id.btn_purchase_action);
        itemView.setOnClickListener(this);
        actionButton.setOnClickListener(this);
    }

    public void bind(BuyItem item, int state) {
        this.item = item;
        titleText.setText(item.title);
        // Null when the item has no detail.
        String cover = item.detail == null ? null : item.detail.coverUrl;
        // Type 1 items pass their categoryId both to the url call and as the load type; all others
        // use the three-argument url and -1.
        DeviceUtil.loadImage(coverImage, item.type == 1
                ? DeviceUtil.getCoverUrl(item.categoryId, item.companyIdentifier, item.identifier, cover, false)
                : DeviceUtil.getCoverUrl(item.companyIdentifier, item.identifier, cover), item.type == 1 ? item.categoryId : -1);
        // Only books download; a running or finished download cannot be started again.
        actionButton.setVisibility(item.type == 1 ? View.VISIBLE : View.GONE);
        // Only STATE_NONE enables the button, so a tap can start a download only once until the
        // adapter resets the state.
        actionButton.setEnabled(state == STATE_NONE);
        actionButton.setText(state == STATE_DOWNLOADING ? R.string.sts_18008 : state == STATE_DONE ? R.string.sts_18010 : R.string.sts_18006);
    }

    @Override
    public void onClick(View v) {
        if (item == null || listener == null) return;
        // The row view is always passed, not the tapped button.
        if (v == actionButton) listener.onItemButtonClick(itemView, item, getAdapterPosition());
        else listener.onItemClick(itemView, item, getAdapterPosition());
    }
}
