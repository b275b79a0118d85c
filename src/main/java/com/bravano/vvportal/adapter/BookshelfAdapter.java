/*
 * Feeds the bookshelf RecyclerView: adapter position 0 is the header, and shelf item i sits at
 * position i + 1, which every notify call must add. Two lists are kept side by side: the shelf
 * items for the cells, and the flat book list whose first book feeds the header. Edit mode is one
 * flag for the whole adapter, read by each cell through EditModeHost. Download callbacks find
 * top-level book items by id and type 1, change their status and redraw the cell. Progress redraws
 * go through refreshHandler and are not notified here.
 */
package com.bravano.vvportal.adapter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.BookshelfItem;
import com.bravano.vvportal.entity.PeriodGoods;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.pay.PayHelper;
import com.bravano.vvportal.recyclerview.holder.BookshelfHeaderHolder;
import com.bravano.vvportal.recyclerview.holder.BookshelfItemHolder;

import java.util.ArrayList;

/**
 * The bookshelf grid: a full-row header (category 0) with the blurred first cover, then one cell
 * per shelf item (category 1). It keeps an edit (delete) mode and the download state per book.
 */
public class BookshelfAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements BookshelfItemHolder.EditModeHost {

    private static final int TYPE_HEADER = 0, TYPE_ITEM = 1;

    private final LayoutInflater inflater;
    private final Handler uiHandler;
    private final Handler refreshHandler;
    private final BookshelfItemHolder.OnItemListener itemListener;
    private final BookshelfHeaderHolder.OnHeaderListener headerListener;
    private final ArrayList<BookshelfItem> items = new ArrayList<>();
    private final ArrayList<BookItem> books = new ArrayList<>();
    /** Download percentage by book id. */
    private final SparseIntArray progress = new SparseIntArray();
    private Bitmap headerBitmap;
    private boolean editMode;

    public BookshelfAdapter(BookStoreActivity activity, Handler uiHandler, Handler refreshHandler,
                            BookshelfItemHolder.OnItemListener itemListener, BookshelfHeaderHolder.OnHeaderListener headerListener) {
        this.inflater = LayoutInflater.from(activity);
        this.uiHandler = uiHandler;
        this.refreshHandler = refreshHandler;
        this.itemListener = itemListener;
        this.headerListener = headerListener;
    }

    public void setData(ArrayList<BookshelfItem> shelfItems, ArrayList<BookItem> shelfBooks) {
        items.clear();
        books.clear();
        if (shelfItems != null) items.addAll(shelfItems);
        // Progress is not touched here, so a running download's percent still shows after a
        // reload.
        if (shelfBooks != null) books.addAll(shelfBooks);
        notifyDataSetChanged();
    }

    public void clearData() {
        items.clear();
        books.clear();
        progress.clear();
        notifyDataSetChanged();
    }

    public ArrayList<BookshelfItem> getItems() {
        return items;
    }

    /** 0 for the full-row header, 1 for a shelf cell. */
    public int getItemCategory(int position) {
        // Only position 0 is the header, so an empty shelf still shows one row.
        return position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getItemViewType(int position) {
        return getItemCategory(position);
    }

    @Override
    public int getItemCount() {
        // One more than the shelf items, for the header.
        return items.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return new BookshelfHeaderHolder(inflater.inflate(R.layout.holder_bookshelf_header, parent, false), headerListener);
        }
        return new BookshelfItemHolder(inflater.inflate(R.layout.holder_bookshelf_item, parent, false), itemListener, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BookshelfHeaderHolder) {
            ((BookshelfHeaderHolder) holder).bind(books.isEmpty() ? null : books.get(0), headerBitmap);
        } else {
            // Moves from the adapter position back to the list index past the header; -1 in
            // progress means no percentage to show.
            BookshelfItem item = items.get(position - 1);
            ((BookshelfItemHolder) holder).bind(item, editMode, progress.get(item.item.id, -1));
        }
    }

    @Override
    public void enterEditMode() {
        // Repeated calls while already on cause no redraw.
        if (!editMode) {
            editMode = true;
            notifyDataSetChanged();
        }
    }

    /** Leaves edit mode; true when it was on. */
    public boolean exitEditMode() {
        // The false result lets a caller leave back handling to others when nothing was in edit
        // mode.
        if (!editMode) return false;
        editMode = false;
        notifyDataSetChanged();
        return true;
    }

    public void setHeaderBitmap(Bitmap bitmap, boolean notifyAll) {
        headerBitmap = bitmap;
        // A full redraw also updates the cells; otherwise only the header row is redrawn.
        if (notifyAll) notifyDataSetChanged();
        else notifyItemChanged(0);
    }

    /** Redraws the cell of a book. */
    public void refreshItem(int bookId) {
        // Only a top-level book item is found; a book inside a series has no cell of its own.
        int position = findPosition(bookId, 1);
        if (position != -1) notifyItemChanged(position + 1);
    }

    /**
     * Removes a deleted shelf item and the books it stood for; returns the books left, which
     * decide the header cover.
     */
    public ArrayList<BookItem> removeItem(int itemId, int itemType) {
        int position = findPosition(itemId, itemType);
        // Null, not an empty list, when nothing matches.
        if (position == -1) return null;
        BookshelfItem removed = items.remove(position);
        // Type 1 removes the book; for a series, each of its books is removed from the flat list.
        if (itemType == 1) {
            removeBook(itemId);
        } else if (removed.item instanceof Series) {
            for (BookItem b : ((Series) removed.item).books) removeBook(b.id);
        }
        notifyItemRemoved(position + 1);
        // The header redraws so it can show what is now the first book.
        notifyItemChanged(0);
        // The live list is returned, so the caller reads the state after removal.
        return books;
    }

    private void removeBook(int bookId) {
        // Goes backwards so removing an entry does not skip the next one, and every copy of the id
        // goes.
        for (int i = books.size() - 1; i >= 0; i--) {
            if (books.get(i).id == bookId) books.remove(i);
        }
    }

    public void clearNewMark(int seriesId) {
        // Series items are matched with item type 2.
        int position = findPosition(seriesId, 2);
        if (position != -1) {
            ((Series) items.get(position).item).newCount = 0;
            notifyItemChanged(position + 1);
        }
    }

    /** A paid period unlocks the item found by id and item type. */
    public void updatePeriodGoods(int bookId, int itemType, PeriodGoods goods) {
        int position = findPosition(bookId, itemType);
        if (position != -1) {
            // The item is handed to PayHelper.markItemPaid with the goods, and its cell is then
            // redrawn.
            PayHelper.markItemPaid(items.get(position).item, goods);
            notifyItemChanged(position + 1);
        }
    }

    public void onDownloadWait(int bookId) {
        setDownloadStatus(bookId, 4);
    }

    public void onDownloadStart(int bookId) {
        setDownloadStatus(bookId, 1);
    }

    public void onDownloadStop(int bookId) {
        setDownloadStatus(bookId, 2);
    }

    public void onDownloadOk(int bookId) {
        // Removing the entry makes the bind pass -1, so a finished book shows no percentage.
        progress.delete(bookId);
        setDownloadStatus(bookId, 3);
    }

    /** Progress arrives often: the redraw goes through the fragment's refresh handler. */
    public void updateDownloadProgress(int bookId, int percent) {
        progress.put(bookId, percent);
        int position = findPosition(bookId, 1);
        if (position != -1) {
            BookItem book = (BookItem) items.get(position).item;
            // A progress tick marks the book as downloading (1) even when the start callback was
            // missed.
            if (book.downloadStatus != 1) book.downloadStatus = 1;
            // Sends what 0 with the boxed book id; the receiving handler decides when to redraw.
            refreshHandler.obtainMessage(0, Integer.valueOf(bookId)).sendToTarget();
        }
    }

    /**
     * Status codes used: 1 started, 2 stopped, 3 done, 4 waiting.
     */
    private void setDownloadStatus(int bookId, int status) {
        int position = findPosition(bookId, 1);
        if (position != -1) {
            ((BookItem) items.get(position).item).downloadStatus = status;
            notifyItemChanged(position + 1);
        }
    }

    private int findPosition(int id, int itemType) {
        for (int i = 0; i < items.size(); i++) {
            BookshelfItem item = items.get(i);
            // Matches type and id both; items without a book or series are skipped.
            if (item.itemType == itemType && item.item != null && item.item.id == id) return i;
        }
        return -1;
    }
}
