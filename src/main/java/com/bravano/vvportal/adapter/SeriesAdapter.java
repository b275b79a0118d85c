/*
 * Shows a series' books as bookshelf cells, wrapping each BookItem in a BookshelfItem so
 * BookshelfItemHolder can bind it. Download events arrive by book id: they set the book's
 * downloadStatus, keep the latest percent in a map, and post a row refresh through the given
 * handler. Since enterEditMode does nothing, editMode stays false in this class and cells are
 * bound outside edit mode.
 */
package com.bravano.vvportal.adapter;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.BookshelfItem;
import com.bravano.vvportal.entity.PeriodGoods;
import com.bravano.vvportal.pay.PayHelper;
import com.bravano.vvportal.recyclerview.holder.BookshelfItemHolder;

import java.util.ArrayList;

/**
 * The books of one shelf series, in the same cells as the shelf. Each book is shown as a shelf
 * item of type 1.
 */
public class SeriesAdapter extends RecyclerView.Adapter<BookshelfItemHolder> implements BookshelfItemHolder.EditModeHost {

    private final LayoutInflater inflater;
    private final Handler handler;
    private final BookshelfItemHolder.OnItemListener listener;
    private final ArrayList<BookshelfItem> items = new ArrayList<>();
    /**
     * Last reported percent per book id; a book without an entry is bound with -1.
     */
    private final SparseIntArray progress = new SparseIntArray();
    private boolean editMode;

    public SeriesAdapter(BaseActivity activity, Handler handler, ArrayList<BookItem> books, BookshelfItemHolder.OnItemListener listener) {
        this.inflater = LayoutInflater.from(activity);
        this.handler = handler;
        this.listener = listener;
        if (books != null) {
            for (BookItem book : books) {
                BookshelfItem item = new BookshelfItem();
                item.itemType = 1;
                item.item = book;
                items.add(item);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public BookshelfItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BookshelfItemHolder(inflater.inflate(R.layout.holder_bookshelf_item, parent, false), listener, this);
    }

    @Override
    public void onBindViewHolder(BookshelfItemHolder holder, int position) {
        BookshelfItem item = items.get(position);
        // Example: after updateDownloadProgress(42, 30) the cell of book 42 gets 30; after
        // onDownloadOk(42) the entry is gone and it gets -1.
        holder.bind(item, editMode, progress.get(item.item.id, -1));
    }

    /** The books of a series cannot be deleted one by one: edit mode is never entered here. */
    @Override
    public void enterEditMode() {
    }

    public boolean exitEditMode() {
        if (!editMode) return false;
        editMode = false;
        notifyDataSetChanged();
        return true;
    }

    public void onDownloadStart(int bookId) {
        setDownloadStatus(bookId, 1);
    }

    public void onDownloadStop(int bookId) {
        setDownloadStatus(bookId, 2);
    }

    public void onDownloadOk(int bookId) {
        // The percent is dropped before the status changes, so the redrawn cell no longer shows
        // progress.
        progress.delete(bookId);
        setDownloadStatus(bookId, 3);
    }

    public void onDownloadWait(int bookId) {
        setDownloadStatus(bookId, 4);
    }

    public void updateDownloadProgress(int bookId, int percent) {
        // Each progress report also sets status 1, the same as onDownloadStart.
        progress.put(bookId, percent);
        setDownloadStatus(bookId, 1);
    }

    /** The book at position was paid for. */
    public void updatePeriodGoods(int position, PeriodGoods goods) {
        if (position >= 0 && position < items.size()) {
            // The paid state is written onto the book object itself, then only its row is redrawn.
            PayHelper.markItemPaid(items.get(position).item, goods);
            notifyItemChanged(position);
        }
    }

    /**
     * Finds the first row whose book has bookId, writes the status into that BookItem at once, and
     * stops; a book not in the series changes nothing. The notify is posted rather than called, so
     * the refresh runs on the handler's thread whatever thread reported the download.
     */
    private void setDownloadStatus(final int bookId, int status) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).item.id == bookId) {
                ((BookItem) items.get(i).item).downloadStatus = status;
                final int position = i;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyItemChanged(position);
                    }
                });
                return;
            }
        }
    }
}
