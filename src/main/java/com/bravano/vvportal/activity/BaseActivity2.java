/*
 * Adds to BaseActivity the routes that detail pages and dialogs call on their host: alerts and
 * tips, the payment task holder, the store detail, the reader, the pay dialog and the shelf series
 * popup. Most routes only reorder their arguments into showPayDialog, an Intent or a dialog
 * factory. Dialogs are keyed by fragment tag, so a repeated call while one is attached does
 * nothing. dismissLoading and onItemChanged are empty hooks for subclasses. The bookCache belongs
 * to the activity instance, so it is lost when the activity itself is recreated.
 */
package com.bravano.vvportal.activity;

import android.app.FragmentManager;

import com.bravano.vvportal.account.dialog.BookshelfSeriesDialog;
import com.bravano.vvportal.account.dialog.ClearCacheDialog;
import com.bravano.vvportal.worker.ViewerManager;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.account.holder.TaskHolder;
import com.bravano.vvportal.filecache.ToastHelper;

/**
 * Host of the detail pages and of most dialogs; a BaseActivity with the reader and purchase
 * routes on top.
 */
public class BaseActivity2 extends BaseActivity {

    /**
     * There is one cache per activity instance. A category page that is recreated while this
     * activity stays gets back the list it saved.
     */
    private final BookCache bookCache = new BookCache();

    /** Hides the loading indicator; hosts that show one override it. */
    public void dismissLoading() {
    }

    /** Shows a one-button alert with the message; the tag keeps one alert of each kind. */
    public void showAlert(String tag, String message) {
        FragmentManager fm = getFragmentManager();
        // The tag check means that a second call, while an alert with that tag is still attached,
        // shows nothing. A message of the same kind is dropped, not stacked.
        if (fm.findFragmentByTag(tag) == null) {
            ClearCacheDialog.newInstance(tag, null, message, getString(android.R.string.ok), null, true, true)
                    .show(fm, tag);
        }
    }

    /** Shows a short tip with a success (positive) or failure mark. */
    public void showTip(boolean positive, String text) {
        ToastHelper.showPayToast(this, text, positive);
    }

    /** The retained holder of the running payment task; null once the activity is finishing. */
    public TaskHolder getTaskHolder() {
        // A finishing or destroyed activity gets null, so callers must check the result before
        // using the holder.
        if (isFinishing() || isDestroyed()) return null;
        FragmentManager fm = getFragmentManager();
        // The holder is found by its fixed tag, so the one retained across recreation is reused
        // instead of a new one with no task.
        TaskHolder holder = (TaskHolder) fm.findFragmentByTag(TaskHolder.TAG);
        if (holder == null) {
            holder = new TaskHolder();
            // commitAllowingStateLoss lets this run after the activity state has been saved, where
            // commit would throw. The transaction is applied later, not before this method returns
            // the holder.
            fm.beginTransaction().add(holder, TaskHolder.TAG).commitAllowingStateLoss();
        }
        return holder;
    }

    /** Full screen hides the status bar; otherwise it is shown. */
    public void setScreenMode(boolean fullScreen) {
        if (fullScreen) {
            // FLAG_FULLSCREEN on the window hides the status bar; clearing it brings the bar back.
            // Calls can toggle either way in any order.
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** Told when the channel or series shown has changed; hosts that follow it override this. */
    protected void onItemChanged(com.bravano.vvportal.entity.Channel channel, com.bravano.vvportal.entity.Series series) {
    }

    /**
     * Opens the detail page of a book (type 1) or series (type 2) in the store, which is brought
     * to the front with the item's id and type as extras (key_detail_item_id, key_detail_item_type).
     */
    public void showBookDetail(int id, int type, int startIndex, String name, String companyIdentifier, String identifier,
                               int companyId, String coverUrl, boolean openDetail,
                               java.util.ArrayList<com.bravano.vvportal.entity.PeriodGoods> periodGoodsList, Object extra,
                               String shortName, String bookInfo) {
        android.content.Intent intent = new android.content.Intent(this, BookStoreActivity.class);
        // REORDER_TO_FRONT moves an existing BookStoreActivity of the task to the top instead of
        // starting a second one.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Only the id, the type and the open flag travel in the intent. For example, a series with
        // id 42 gives key_detail_item_id 42 and key_detail_item_type 2.
        intent.putExtra("key_detail_item_id", id);
        intent.putExtra("key_detail_item_type", type);
        intent.putExtra("key_detail_open", openDetail);
        startActivity(intent);
    }

    /** Opens the reader on the book. */
    public void openReader(BookItem book) {
        // Reads the id, company and identifiers from the BookItem and hands them to the
        // ViewerManager singleton.
        ViewerManager.getInstance().openViewer(this, book.id, true, book.companyId, book.companyIdentifier, book.identifier, book.type);
    }

    /** The buy dialog of a book (itemType 1) or series. */
    public void submitBuy(int id, int itemType, int type, String name, String companyIdentifier, String identifier, int companyId,
                          String cover, String extraInfo, Object unused, String author, String customInfo) {
        // The arguments are reordered for showPayDialog: companyId moves ahead of the identifiers,
        // and name and cover go last.
        showPayDialog(id, itemType, type, companyId, companyIdentifier, identifier, name, cover);
    }

    /** Keeps a category's loaded books across the category page's recreation. */
    public BookCache getBookCache() {
        return bookCache;
    }

    /** A shelf series opens in its popup, with the books to open. */
    public void openSeries(int seriesId, String identifier) {
        // The popup is tagged, so a second tap while it is open does nothing.
        if (getFragmentManager().findFragmentByTag("FRAG_BOOKSHELF_SERIES") == null) {
            BookshelfSeriesDialog.newInstance(seriesId, true).show(getFragmentManager(), "FRAG_BOOKSHELF_SERIES");
        }
    }

    /** The series detail's open button: a bought series shows its books in the series popup, otherwise its buy dialog. */
    public void openBook(int seriesId, boolean bought, String cover, double price, String author) {
        // An unbought series goes to the pay dialog as itemType 2, with type -1, companyId 0 and
        // empty identifiers and name. Only the id and the cover are known here.
        if (bought) openSeries(seriesId, null);
        else showPayDialog(seriesId, 2, -1, 0, "", "", "", cover);
    }

    /** The series detail's buy button. */
    public void openPayFragment(int id, int itemType, int type, String title, String author, String cover, double price,
                                String logo, String publisher, Object unused, String a, String b) {
        // This is the same pay dialog as submitBuy, but with companyId 0 and empty company and
        // book identifiers. Only the id, types, title and cover are passed on.
        showPayDialog(id, itemType, type, 0, "", "", title, cover);
    }

    /**
     * A plain holder: load gives back the very list passed to save, or null before the first save.
     * There is no locking and no copying.
     */
    public static class BookCache {
        private java.util.ArrayList<BookItem> books;

        public java.util.ArrayList<BookItem> load() {
            return books;
        }

        public void save(java.util.ArrayList<BookItem> books) {
            this.books = books;
        }
    }
}
