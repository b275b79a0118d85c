/*
 * Shows the user's bookshelf as a grid with a full-width header whose background is a blurred copy
 * of the first book's cover, and keeps it current by reacting to local broadcasts. Shelf data is
 * never returned by a direct call: requestBookshelfData sends "bs_get_data", and the lists arrive
 * later as "bs_return_data", which onBsReturnData pushes into the adapter and then passes to
 * loadCoverBitmap. onBookshelfChanged starts syncBookshelf on the application executor, which can
 * sync series selection and then calls fetchBookshelf, whose paths end by requesting the data
 * again. lastRecordId and needRefreshCover decide when the cover must be blurred again; they
 * survive recreation through the saved Bundle, while the blurred bitmap is kept in the activity's
 * bitmap holder.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.adapter.BookshelfAdapter;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.BookshelfItem;
import com.bravano.vvportal.entity.PeriodGoods;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.imagecache.DeviceUtil;
import com.bravano.vvportal.listener.BookshelfListener;
import com.bravano.vvportal.recyclerview.CustomItemAnimator;
import com.bravano.vvportal.recyclerview.holder.BookshelfHeaderHolder;
import com.bravano.vvportal.recyclerview.holder.BookshelfItemHolder;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.CacheUtil;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.pay.PayHelper;
import com.bravano.vvportal.worker.BookshelfWorker;
import com.bravano.vvportal.worker.ViewerManager;

import java.util.ArrayList;

public class BookshelfFragment extends BaseFragment implements View.OnTouchListener, BookshelfListener, BookshelfItemHolder.OnItemListener, BookshelfHeaderHolder.OnHeaderListener {

    /**
     * Registered in onCreate and unregistered in onDestroy, so broadcasts are handled for the
     * fragment's whole life, including while its view is gone.
     */
    private BookshelfReceiver receiver;

    private Handler adapterHandler;

    private int spanCount;
    private BookStoreActivity activity;
    private RecyclerView recyclerView;
    private BookshelfAdapter adapter;

    private String volleyTag;

    /**
     * Id of the book whose cover is blurred into the header; -1 means none, so the next non-empty
     * list loads a cover.
     */
    private int lastRecordId;

    /**
     * Carries the delayed cover work; cancelRequests and onDestroy clear it so a queued cover load
     * does not run afterwards.
     */
    private Handler mainHandler;

    /**
     * Written by CoverLoadTask on a background thread and read in onSaveInstanceState to hand the
     * bitmap to the activity's holder.
     */
    private Bitmap blurBitmap;

    /**
     * Accepts what-0 messages whose obj is a boxed book id and has the adapter redraw just that
     * item.
     */
    private Handler refreshHandler;
    /**
     * Set by the first onBookshelfChanged; after that, later changes no longer force
     * needRefreshCover.
     */
    private boolean syncStarted;
    /**
     * When true, the next loadCoverBitmap blurs the first cover again even if its id equals
     * lastRecordId.
     */
    private boolean needRefreshCover;

    public static BookshelfFragment newInstance() {
        return new BookshelfFragment();
    }

    @Override
    protected void onContextAttached(Context context) {
        // The host must be a BookStoreActivity; the cast throws ClassCastException for any other
        // activity.
        activity = (BookStoreActivity) getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets the activity call onBookshelfChanged on this fragment.
        activity.setBookshelfListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tag is the class's simple name followed by the current millis; a recreated fragment
        // reuses the saved tag, so cancelRequests still reaches requests queued under it.
        if (savedInstanceState == null) {
            this.volleyTag = this.getClass().getSimpleName() + System.currentTimeMillis();
        } else {
            this.volleyTag = savedInstanceState.getString("key_frag_volley_tag");
        }

        // Reset first; restoreState then overwrites it with the saved value when a Bundle exists.
        this.lastRecordId = -1;
        initReceiver();
        restoreState(savedInstanceState);

        adapterHandler = new Handler();

        mainHandler = new Handler();

        refreshHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Messages that arrive before onCreateView has built the adapter are dropped.
                if (adapter == null) {
                    return false;
                }

                switch (msg.what) {
                    case 0:
                        // obj must be an Integer; any other type throws ClassCastException.
                        int bookId = ((Integer)msg.obj).intValue();
                        adapter.refreshItem(bookId);
                        break;
                }
                // Returning false lets the Handler's own handleMessage run too, which does nothing
                // for a plain Handler.
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookshelf, container, false);
        initViews(view);
        initRecyclerView();
        // On recreation the blurred cover comes from the bitmap holder and no data request is sent
        // here; only a fresh creation requests the shelf.
        if (savedInstanceState != null) {
            restoreCoverBitmap();
        }
        // Set even after a restore, so the first data that arrives blurs the cover again.
        needRefreshCover = true;
        if (savedInstanceState == null) {
            requestBookshelfData(false);
        }
        // The root view consumes every touch so touches do not reach views beneath the fragment.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back by onCreate (volley tag) and restoreState (last record).
        outState.putInt("KEY_LAST_RECORD", this.lastRecordId);
        outState.putString("key_frag_volley_tag", this.volleyTag);

        // The bitmap is not put in the Bundle; the activity's holder keeps it until
        // restoreCoverBitmap takes it and clears the holder.
        if (this.blurBitmap != null) activity.getBitmapHolder().setBitmap(this.blurBitmap);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.lastRecordId = savedInstanceState.getInt("KEY_LAST_RECORD");
        }
    }

    private void initRecyclerView() {
        recyclerView.setHasFixedSize(true);

        recyclerView.setItemAnimator(new CustomItemAnimator());

        // The fragment serves as both the item listener and the header listener, and the adapter
        // gets both handlers.
        adapter = new BookshelfAdapter(activity, adapterHandler, refreshHandler, this, this);

        RecyclerView.LayoutManager mLayoutManager;

        // Phones use 3 columns; tablets use 4 in portrait and 6 in landscape, so on a landscape
        // tablet a full-width row takes 6 spans and each book takes 1.
        spanCount = 3;

        if (ScreenUtil.isTablet()) {
            spanCount = ScreenUtil.isLandscape() ? 6 : 4;
        }

        mLayoutManager = new GridLayoutManager(activity, spanCount);

        ((GridLayoutManager)mLayoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int itemViewType = adapter.getItemCategory(position);

                // category 0 items take the whole row
                return itemViewType == 0 ? spanCount : 1;
            }
        });

        recyclerView.setLayoutManager(mLayoutManager);

        recyclerView.setAdapter(adapter);

        // Any touch on the list asks the adapter to leave edit mode.
        recyclerView.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // True, which consumes the event, only when the adapter reports it left edit mode, so that
        // touch is not also handled by the list itself.
        return adapter != null && adapter.exitEditMode();
    }

    private void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_book_shelf);
    }

    private void onDownloadWait(Intent data) {
        // -1 is the default for a missing id; such broadcasts are ignored, as in the other
        // download handlers.
        int bookId = data.getIntExtra("key_download_id", -1);

        if (bookId != -1) {
            adapter.onDownloadWait(bookId);
        }
    }

    private void syncBookshelf() {
        // Runs on the application executor; with a network the adapter's current items are synced
        // first and fetchBookshelf runs from the worker's callback, and offline it goes straight
        // to fetchBookshelf.
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ServerApi.isNetworkAvailable()) {
                    BookshelfWorker.syncSeriesSelection(volleyTag, new BookshelfWorker.Callback() {
                        @Override
                        public void call() {
                            fetchBookshelf();
                        }
                    }, adapter.getItems());
                } else {
                    fetchBookshelf();
                }
            }
        });
    }

    private void onDownloadStart(Intent data) {
        int bookId = data.getIntExtra("key_download_id", -1);

        if (bookId != -1) {
            adapter.onDownloadStart(bookId);
        }
    }

    private void onQuitViewer() {
        // Forces the cover to be blurred again on the next data, even when the first book's id has
        // not changed.
        this.needRefreshCover = true;
        requestBookshelfData(false);
    }

    private void onBsReturnData(Intent data) {
        ArrayList<BookshelfItem> bsData = (ArrayList<BookshelfItem>) data.getSerializableExtra("key_data_frag_data");
        ArrayList<BookItem> booksData = (ArrayList<BookItem>) data.getSerializableExtra("key_data_frag_data_2");
        boolean needUpdate = data.getBooleanExtra("key_bs_update_flag", false);

        // Both lists are read from the same broadcast; loadCoverBitmap treats a null or empty book
        // list as having no cover.
        adapter.setData(bsData, booksData);

        loadCoverBitmap(booksData);

        adapter.exitEditMode();
    }

    private void onBsSuccess(Intent data, int flag) {
        // Flag 73 refetches, 71 changes nothing, and 72 is the flag onItemDelete passes to the
        // delete worker.
        if (flag == 73) {
            fetchBookshelf();
        } else if (flag == 71) {
            // nothing to update for this flag
        } else if (flag == 72) {
            activity.showToast(R.string.sts_19027);

            int bsItemId = data.getIntExtra("key_bookshelf_item_id", -1);
            int bsItemType = data.getIntExtra("key_bookshelf_type", -1);
            if (bsItemId != -1 && bsItemType != -1) {
                // removeItem returns the new book list or null; the cover is reloaded because
                // removing the first book changes which cover heads the shelf.
                ArrayList<BookItem> booksData = adapter.removeItem(bsItemId, bsItemType);

                if (booksData != null) loadCoverBitmap(booksData);
            }
        }
    }

    private void onDownloadOk(Intent data) {
        int bookId = data.getIntExtra("key_download_id", -1);

        if (bookId != -1) {
            adapter.onDownloadOk(bookId);
        }
    }

    private void loadCoverBitmap(final ArrayList<BookItem> booksData) {
        // Runs 500 ms later on the main thread. Example: with lastRecordId 12 and needRefreshCover
        // false, a first book with id 12 does nothing, while id 15 starts a new load, or clears
        // the header if 15 has no cover URL.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (booksData != null && !booksData.isEmpty()) {
                    BookItem bookItem = booksData.get(0);
                    if (BookshelfFragment.this.needRefreshCover || BookshelfFragment.this.lastRecordId != bookItem.id) {
                        if (!TextUtils.isEmpty(bookItem.coverUrl)) {
                            // Updated before the task starts, so a second call with the same first
                            // book does not start another load while the first is running.
                            BookshelfFragment.this.needRefreshCover = false;
                            BookshelfFragment.this.lastRecordId = bookItem.id;
                            BookshelfFragment.CoverLoadTask coverLoadTask = new BookshelfFragment.CoverLoadTask();
                            coverLoadTask.executeOnExecutor(VVPApplication.instance.executor, new BookItem[]{bookItem});
                        } else {
                            BookshelfFragment.this.clearCover(false);
                        }
                    }
                } else {
                    // An empty or missing list clears the header and asks the adapter to update; a
                    // book without a cover URL clears without that update.
                    BookshelfFragment.this.clearCover(true);
                }
            }
        }, 500L);
    }

    private void clearCover(boolean needUpdate) {
        // Resetting to -1 with needRefreshCover true makes the next non-empty list load a cover
        // again.
        lastRecordId = -1;
        needRefreshCover = true;
        blurBitmap = null;
        adapter.setHeaderBitmap(null, needUpdate);
    }

    private void onDownloadStop(Intent data) {
        int bookId = data.getIntExtra("key_download_id", -1);

        if (bookId != -1) {
            adapter.onDownloadStop(bookId);
        }
    }

    private void restoreCoverBitmap() {
        // The holder is filled in onSaveInstanceState.
        final Bitmap restoredBitmap = activity.getBitmapHolder().getBitmap();
        if (restoredBitmap != null) {
            this.blurBitmap = restoredBitmap;
            // initRecyclerView already built the adapter; posting sets the header once the current
            // view creation has finished.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.setHeaderBitmap(restoredBitmap, false);
                }
            });
            // Cleared so a later recreation that saved no bitmap does not restore this one again.
            activity.getBitmapHolder().clearBitmap();
        }
    }

    private void onLogin() {
        // Login and logout do the same steps: drop the cover and items, then ask for fresh data.
        clearCover(true);

        adapter.clearData();

        requestBookshelfData(false);
    }

    private void onLogout() {
        clearCover(true);

        adapter.clearData();

        requestBookshelfData(false);
    }

    private void initReceiver() {
        receiver = new BookshelfReceiver();

        IntentFilter intentFilter = new IntentFilter();
        // Each action here needs a case in BookshelfReceiver; an action without one is received
        // and ignored.
        intentFilter.addAction("quit_viewer");
        intentFilter.addAction("bs_success");
        intentFilter.addAction("bs_fail");
        intentFilter.addAction("bs_return_data");
        intentFilter.addAction("download_wait");
        intentFilter.addAction("download_start");
        intentFilter.addAction("download_stop");
        intentFilter.addAction("download_update_progress");
        intentFilter.addAction("download_ok");
        intentFilter.addAction("download_error");
        intentFilter.addAction("login_success");
        intentFilter.addAction("logout_success");
        intentFilter.addAction("has_got_purchase");
        intentFilter.addAction("add_coll_to_bs");
        intentFilter.addAction("rec_refresh_data_to_bs");
        intentFilter.addAction("update_not_exist_item_success");
        intentFilter.addAction("update_item_success");
        intentFilter.addAction("clear_cache_success");
        intentFilter.addAction("book_pay_success");
        intentFilter.addAction("series_pay_success");
        BroadcastHelper.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onHeaderAction(BookItem bookItem, int mode) {
        // Mode 1 asks for login, 2 opens the purchase dialog, and any other mode opens the viewer.
        if (mode == 1) {
            activity.showLoginDialog();
        } else if (mode == 2) {
            activity.showPurchaseDialog(bookItem.id, 1, bookItem.type, bookItem.name, bookItem.companyIdentifier, bookItem.identifier, bookItem.companyId,
                    bookItem.coverUrl, bookItem.price, null, bookItem.payParam, "");
        } else {
            openDetail(bookItem.id, bookItem.companyId, bookItem.companyIdentifier, bookItem.identifier, bookItem.type);
        }
    }

    /**
     * The arguments go to openViewer in the order given; callers pass id, company id, company
     * identifier, identifier and type.
     */
    private void openDetail(int bookId, int bookType, String bookName, String bookImgUrl,
                            int seriesId) {
        ViewerManager viewerManager = ViewerManager.getInstance();

        viewerManager.openViewer(activity, bookId, false, bookType, bookName, bookImgUrl, seriesId);
    }

    private void onBsFail(int flag) {
        // Flag 73 falls back to fetchBookshelf, 71 asks for data with the update flag set, and 72
        // shows a message.
        if (flag == 73) {
            fetchBookshelf();
        } else if (flag == 71) {
            requestBookshelfData(true);
        } else if (flag == 72) {
            activity.showToast(R.string.sts_19028);
        }
    }

    private void onPeriodGoodsPaid(int bookId, int bookType, PeriodGoods pGoods) {
        adapter.updatePeriodGoods(bookId, bookType, pGoods);
    }

    @Override
    public void onItemDelete(View v, int position, BookshelfItem data) {
        // Nothing happens when no user is logged in; 72 is the flag onBsSuccess and onBsFail check
        // for a deletion.
        if (VVPApplication.instance.user != null) {
            BookshelfWorker.deleteItemFromShelf(72,
                    position, data.item.id, data.itemType, VVPApplication.instance.user.id);
        }
    }

    @Override
    public void onItemClick(View v, int position, BookshelfItem data) {
        int bookId = data.item.id;

        // Type 2 items are cast to Series and open the series; any other type is cast to BookItem
        // and opens the viewer.
        if (data.itemType == 2) {
            activity.openSeries(bookId, data.item.identifier);
            // The new mark is cleared only when the series has a nonzero new count.
            if (((Series)data.item).newCount != 0) {
                adapter.clearNewMark(bookId);
            }
        } else {
            openDetail(bookId, data.item.companyId, data.item.companyIdentifier, data.item.identifier, ((BookItem)data.item).type);
        }
    }

    @Override
    public void onItemAction(View v, int position, BookshelfItem data, int action) {
        // Action 3 opens the purchase dialog, 2 asks for login, 4 uploads the item state, and any
        // other value starts a download.
        if (action == 3) {
            openItem(data);
        } else if (action == 2) {
            activity.showLoginDialog();
        } else if (action == 4) {
            ViewerManager viewerManager = ViewerManager.getInstance();
            viewerManager.uploadItemState(data);
        } else {
            ViewerManager viewerManager = ViewerManager.getInstance();
            viewerManager.downloadItem(data);
        }
    }

    private void openItem(BookshelfItem data) {
        if (ServerApi.isNetworkAvailable()) {
            // Type 1 items are read as BookItem and pass their type as the third argument; any
            // other type is cast to Series and passes -1 there.
            String imgUrl = data.itemType == 1 ?
                    ((BookItem)data.item).coverUrl : ((Series)data.item).coverUrl;
            int seriesId = data.itemType == 1
                    ? ((BookItem)data.item).type : -1;
            activity.showPurchaseDialog(data.item.id, data.itemType, seriesId, data.item.name,
                    data.item.companyIdentifier, data.item.identifier, data.item.companyId, imgUrl,
                    data.item.price, null, "", "");
        } else {
            activity.showNetworkError();
        }
    }

    private void requestBookshelfData(boolean needUpdate) {
        // Sent through LocalBroadcastManager so it stays in this process; the reply is expected as
        // "bs_return_data", handled by onBsReturnData.
        Intent intent = new Intent("bs_get_data");
        intent.putExtra("key_bs_update_flag", needUpdate);
        android.support.v4.content.LocalBroadcastManager.getInstance(VVPApplication.instance)
                .sendBroadcast(intent);
    }

    /**
     * Blurs the first book's cover from the file cache off the main thread, then sets it as the
     * header; nothing is downloaded here.
     */
    class CoverLoadTask extends AsyncTask<BookItem, Integer, Bitmap> {

        @Override
        protected Bitmap doInBackground(BookItem... params) {
            Bitmap result = null;
            BookItem book = params[0];
            // A null book yields a null result, which clears the header bitmap.
            if (book == null) {
                return result;
            }
            String path = DeviceUtil.getCoverUrl(book.type, book.companyIdentifier, book.identifier, book.coverUrl, false);
            Bitmap cover = VVPApplication.instance.fileCache.getBitmap(CacheUtil.toCacheKey(path));
            // When the cover is not in the file cache the result is null and blurBitmap keeps its
            // previous value.
            if (cover != null) {
                BookshelfFragment.this.blurBitmap = DeviceUtil.blur(cover, 30, 4);
                result = BookshelfFragment.this.blurBitmap;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Runs on the main thread; the adapter already exists because loadCoverBitmap only
            // runs after the view is built.
            BookshelfFragment.this.adapter.setHeaderBitmap(bitmap, false);
        }
    }

    class BookshelfReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after the host activity is destroyed are ignored.
            if (BroadcastHelper.isActivityDestroyed(activity)) {
                return;
            }

            String action = intent.getAction();
            // Read for every action, though only bs_success and bs_fail use it.
            int flag = intent.getIntExtra("key_worker_flag", -1);

            if (action == null) {
                return;
            }
            switch (action) {
                case "quit_viewer":
                    BookshelfFragment.this.onQuitViewer();
                    break;
                case "bs_success":
                    BookshelfFragment.this.onBsSuccess(intent, flag);
                    break;
                case "bs_fail":
                    BookshelfFragment.this.onBsFail(flag);
                    break;
                case "bs_return_data":
                    BookshelfFragment.this.onBsReturnData(intent);
                    break;
                case "download_start":
                    BookshelfFragment.this.onDownloadStart(intent);
                    break;
                case "download_wait":
                    BookshelfFragment.this.onDownloadWait(intent);
                    break;
                case "download_stop":
                    BookshelfFragment.this.onDownloadStop(intent);
                    break;
                case "download_update_progress":
                    BookshelfFragment.this.updateDownloadProgress(intent);
                    break;
                case "download_ok":
                    BookshelfFragment.this.onDownloadOk(intent);
                    break;
                case "download_error":
                    // An error is shown as a stopped download plus a network error message.
                    BookshelfFragment.this.onDownloadStop(intent);
                    activity.showNetworkError();
                    break;
                case "login_success":
                    BookshelfFragment.this.onLogin();
                    break;
                case "logout_success":
                    BookshelfFragment.this.onLogout();
                    break;
                case "has_got_purchase":
                    requestBookshelfData(false);
                    break;
                case "rec_refresh_data_to_bs":
                    requestBookshelfData(false);
                    break;
                case "add_coll_to_bs":
                    requestBookshelfData(false);
                    break;
                case "update_not_exist_item_success":
                case "update_item_success":
                    requestBookshelfData(false);
                    break;
                case "clear_cache_success":
                    // Unlike the refresh actions above, clearing the cache requests data with the
                    // update flag set.
                    requestBookshelfData(true);
                    break;
                case "book_pay_success":
                case "series_pay_success":
                    // Both pay actions need the id and type to be present; the PeriodGoods extra
                    // may be null.
                    int bookId = intent.getIntExtra("key_detail_item_id", -1);
                    int bookType = intent.getIntExtra("key_detail_item_type", -1);
                    PeriodGoods periodGoods = (PeriodGoods) intent.getSerializableExtra("key_detail_period_goods");
                    if (bookId != -1 && bookType != -1) {
                        BookshelfFragment.this.onPeriodGoodsPaid(bookId, bookType, periodGoods);
                    }
                    break;
            }
        }
    }

    private void fetchBookshelf() {
        // Can run on the executor thread when called from syncBookshelf. Online, purchases are
        // checked and book info is requested, and its callback shows a network error and requests
        // data; offline, data is requested at once.
        if (ServerApi.isNetworkAvailable()) {
            PayHelper.checkAndSyncPurchases();
            BookshelfWorker.requestBookInfo(volleyTag, new BookshelfWorker.Callback() {
                @Override
                public void call() {
                    activity.showNetworkError();
                    requestBookshelfData(true);
                }
            });
        } else {
            requestBookshelfData(true);
        }
    }

    private void updateDownloadProgress(Intent data) {
        int bookId = data.getIntExtra("key_download_id", -1);
        // A missing progress extra counts as 0.
        int bookProgress = data.getIntExtra("key_download_progress", 0);
        if (bookId != -1) {
            adapter.updateDownloadProgress(bookId, bookProgress);
        }
    }

    @Override
    public void cancelRequests() {
        // Only tagged network requests and pending cover posts are cancelled; the adapter and
        // refresh handlers keep their messages.
        VVPApplication.instance.cancelRequests(this.volleyTag);
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        // Requests, the receiver and every handler queue are released before super.onDestroy so no
        // callback reaches a destroyed fragment.
        VVPApplication.instance.cancelRequests(this.volleyTag);
        BroadcastHelper.unregisterReceiver(receiver);
        adapterHandler.removeCallbacksAndMessages(null);
        mainHandler.removeCallbacksAndMessages(null);
        refreshHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onBookshelfChanged(boolean force, int bookId, boolean complete) {
        // Only the first call forces a cover refresh; later calls rely on lastRecordId.
        if (!this.syncStarted) {
            this.needRefreshCover = true;
            this.syncStarted = true;
        }

        // The activity is told about the item only for a forced change with a real book id; the
        // sync runs on every call.
        if (force && bookId != -1) {
            activity.onBookshelfItemChanged(bookId, complete);
        }
        syncBookshelf();
    }
}
