/*
 * Binds one bookshelf grid cell to a BookshelfItem that wraps either a book (itemType 1) or a
 * series (itemType 2). bind works out the cover url, the new-count badge, the progress bar and the
 * button action, keeping the item and action in fields. The cell, the delete button and the action
 * button share one onClick that tells them apart by view identity and reads those fields, so the
 * listener gets the action code the label showed. A long press goes to the EditModeHost instead of
 * the listener.
 */
package com.bravano.vvportal.recyclerview.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.BookshelfItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.imagecache.DeviceUtil;
import com.bravano.vvportal.worker.BookshelfWorker;

/**
 * One cell of the bookshelf grid: cover, name, new-items badge (series), download progress, an
 * action button and, in edit mode, a delete button. A long press asks the owner for edit mode.
 */
public class BookshelfItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    /** Action codes of onItemAction. */
    public static final int ACTION_DOWNLOAD = 1, ACTION_LOGIN = 2, ACTION_BUY = 3, ACTION_STATE = 4;

    public interface OnItemListener {
        void onItemDelete(View v, int position, BookshelfItem data);

        void onItemClick(View v, int position, BookshelfItem data);

        /** action: 2 log in, 3 buy, 4 upload the download state, otherwise download. */
        void onItemAction(View v, int position, BookshelfItem data, int action);
    }

    /** Lets the cell ask its adapter for edit mode. */
    public interface EditModeHost {
        void enterEditMode();
    }

    /**
     * May be null; clicks are then ignored.
     */
    private final OnItemListener listener;
    private final EditModeHost host;
    private final NetworkImageView coverImage;
    private final TextView nameText;
    private final TextView badgeText;
    private final TextView deleteButton;
    private final TextView actionButton;
    private final ProgressBar progressBar;
    private BookshelfItem data;
    /**
     * The code getAction returned at the last bind; onClick sends it unchanged.
     */
    private int action;

    public BookshelfItemHolder(View itemView, OnItemListener listener, EditModeHost host) {
        super(itemView);
        this.listener = listener;
        this.host = host;
        coverImage = (NetworkImageView) itemView.findViewById(R.id.niv_bookshelf_item_cover);
        nameText = (TextView) itemView.findViewById(R.id.tv_bookshelf_item_name);
        badgeText = (TextView) itemView.findViewById(R.id.tv_bookshelf_item_badge);
        deleteButton = (TextView) itemView.findViewById(R.id.btn_bookshelf_item_delete);
        actionButton = (TextView) itemView.findViewById(R.id.btn_bookshelf_item_action);
        progressBar = (ProgressBar) itemView.findViewById(R.id.pb_bookshelf_item);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        deleteButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
    }

    /** progress: the download percentage, or -1 when none is known. */
    public void bind(BookshelfItem item, boolean editMode, int progress) {
        this.data = item;
        nameText.setText(item.item.name);
        // Books use the five-argument cover call with the item's type; series use the
        // three-argument one.
        String url = item.itemType == 1
                ? DeviceUtil.getCoverUrl(item.item.type, item.item.companyIdentifier, item.item.identifier, item.item.coverUrl, false)
                : DeviceUtil.getCoverUrl(item.item.companyIdentifier, item.item.identifier, item.item.coverUrl);
        DeviceUtil.loadImage(coverImage, url, item.item.type);
        // Only series carry a new count; itemType 2 is taken to mean item.item is a Series, and
        // the cast relies on that.
        int newCount = item.itemType == 2 ? ((Series) item.item).newCount : 0;
        badgeText.setVisibility(newCount > 0 ? View.VISIBLE : View.GONE);
        // The text is set even when the badge is hidden, so a book cell holds "0".
        badgeText.setText(String.valueOf(newCount));
        deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);

        // Only books have a download status; series count as 0, which shows no bar and never
        // yields ACTION_STATE.
        int status = item.itemType == 1 ? ((BookItem) item.item).downloadStatus : 0;
        action = getAction(item);
        // Statuses 1 and 4 are the two running states, the same pair getAction turns into
        // ACTION_STATE.
        boolean loading = status == 1 || status == 4;
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        // A progress of -1 (unknown) is drawn as 0.
        progressBar.setProgress(Math.max(progress, 0));
        // A finished download (status 3) that would only offer download hides the button; a status
        // 3 item that fails the shelf check still shows login or buy.
        if (status == 3 && action == ACTION_DOWNLOAD) {
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(action == ACTION_LOGIN ? R.string.bookshelf_login
                    : action == ACTION_BUY ? R.string.bookshelf_buy
                    : action == ACTION_STATE ? R.string.bookshelf_pause : R.string.bookshelf_download);
        }
    }

    /** Items the member may not use ask for login (no account or a guest) or purchase; a running download can be paused. */
    public static int getAction(BookshelfItem item) {
        // This check comes before the download status, so an item that fails it shows login or buy
        // even while downloading.
        if (!BookshelfWorker.isLockedShelfItem(item)) {
            // Same rule as the header: no user or user type 2 gives ACTION_LOGIN, any other type
            // ACTION_BUY.
            return VVPApplication.instance.user == null || VVPApplication.instance.user.type == 2 ? ACTION_LOGIN : ACTION_BUY;
        }
        if (item.itemType == 1) {
            int status = ((BookItem) item.item).downloadStatus;
            if (status == 1 || status == 4) return ACTION_STATE;
        }
        // Series that pass the check always end here.
        return ACTION_DOWNLOAD;
    }

    @Override
    public void onClick(View v) {
        if (data == null || listener == null) return;
        // Can be RecyclerView.NO_POSITION (-1) while the cell is being removed or laid out; it is
        // passed on as is.
        int position = getAdapterPosition();
        if (v == deleteButton) {
            listener.onItemDelete(v, position, data);
        } else if (v == actionButton) {
            listener.onItemAction(v, position, data, action);
        } else {
            listener.onItemClick(v, position, data);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (host != null) host.enterEditMode();
        // Returning true consumes the long press, so no ordinary click follows it; this holds even
        // when host is null.
        return true;
    }
}
