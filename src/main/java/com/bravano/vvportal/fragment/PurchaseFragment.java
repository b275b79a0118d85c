/*
 * Shows the signed-in user's purchase list in a pull-to-refresh grid and keeps it in step with
 * app-wide local broadcasts. The list is not fetched here: sendGetPurchaseBroadcast asks for it,
 * and PurchaseReceiver passes the list carried by any per_return_purchase intent to the adapter
 * through handlePurchaseIntent. loadData runs on a worker thread and only decides whether to pull
 * consumption records from the server; a successful reply is forwarded through MessageRequests.
 * List, download, update and viewer broadcasts then either request the list again or update single
 * rows. Item clicks lead to the viewer, a buy dialog, a detail page or a store page, depending on
 * the item's type and book state.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.callback.BookStoreCallback;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefresh;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.database.BookDetailDao;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.filecache.CourseMenuUtil;
import com.bravano.vvportal.worker.MessageRequests;
import com.bravano.vvportal.worker.ViewerManager;
import com.bravano.vvportal.recyclerfragment.ScrollPositionFragment;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.model.BuyItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.recyclerview.CustomItemAnimator;
import com.bravano.vvportal.recyclerview.adapter.PurchaseAdapter;
import com.bravano.vvportal.holder.PurchaseApi;
import com.bravano.vvportal.recyclerview.holder.PurchaseHolder;

import java.util.ArrayList;

/**
 * Row clicks come back through onItemClick and onItemButtonClick, because the adapter is given
 * this fragment for both of its listener arguments.
 */
public class PurchaseFragment extends ScrollPositionFragment implements PullRefresh.OnRefreshListener, PurchaseApi.PurchaseCallback, PurchaseHolder.ItemActionListener {

    private BaseActivity activity;

    private RecyclerView recyclerView;
    private PopupFragmentTitle titleBar;
    private PullRefreshRecyclerView ptrRecyclerView;
    private View parentView;

    private GridLayoutManager layoutManager;
    private PurchaseAdapter adapter;
    /**
     * The adapter is given this handler; a message with what 0 carrying an Integer purchase id
     * refreshes that one row.
     */
    private Handler handler;
    private PurchaseReceiver receiver;

    /**
     * Grid column count, which is also the span of full-width rows.
     */
    private int spanCount;
    /**
     * One-shot flag taken from the arguments: the first loadData after creation skips the
     * cache-expiry check, then loadData clears it.
     */
    private boolean forceGetData;
    private String tag;

    /**
     * Kept for getContentHeight; it is null until onCreateView runs.
     */
    private View rootView;

    /**
     * May stay null, in which case the title bar's back button does nothing.
     */
    private BookStoreCallback listener;

    /**
     * The flag travels in the arguments Bundle, so onCreate reads it again whenever the framework
     * recreates the fragment, which forces another server pull at that point.
     */
    public static PurchaseFragment newInstance(boolean _forceGetData) {
        PurchaseFragment pFragment = new PurchaseFragment();
        Bundle b = new Bundle();
        b.putBoolean("forceGetData", _forceGetData);
        pFragment.setArguments(b);

        return pFragment;
    }


    @Override
    protected void onContextAttached(Context context) {
        // The host must be a BaseActivity; any other activity makes this cast throw
        // ClassCastException.
        activity = (BaseActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The class name plus the creation time in milliseconds; loadData's getConsumptionRecord
        // call and onDestroy's cancelRequests both use this value.
        tag = getClass().getSimpleName() + System.currentTimeMillis();
        Bundle b = getArguments();
        // Without arguments, forceGetData keeps its default of false.
        if (b != null) forceGetData = b.getBoolean("forceGetData", false);

        // The receiver is registered here, before the adapter exists, and unregistered in
        // onDestroy, so it lives for the whole fragment and not only while the view exists.
        registerReceiver();

        // The handler is created on the main thread, so the messages the adapter posts are handled
        // there.
        handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {

                // Messages that arrive before onCreateView has built the adapter are dropped.
                if (adapter == null) {
                    return false;
                }

                switch (msg.what) {

                    case 0:

                        // obj must be a boxed Integer; the cast unboxes it.
                        int purchaseId = (int) msg.obj;
                        adapter.refreshItemState(purchaseId);

                        break;

                    default:
                        break;
                }

                // Returning false lets Handler.handleMessage run as well, and for a plain Handler
                // that does nothing.
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_purchase, container, false);

        restoreState(savedInstanceState);

        bindViews(rootView);

        initRecyclerView();

        // Asks for the current list at once, while loadData separately decides whether the server
        // copy must be pulled; because _scroll is false, an offline start ends quietly without the
        // no-network dialog.
        sendGetPurchaseBroadcast(false);

        loadData(true, false);

        // Consumes every touch that reaches the root, so touches cannot pass through to views
        // stacked beneath this fragment.
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return rootView;
    }

    private void restoreState(Bundle savedInstanceState) {


    }

    @Override
    public void onDestroy() {
        // Cancels the server calls made under this instance's tag, then stops broadcasts and
        // queued handler work from reaching a destroyed fragment.
        VVPApplication.instance.cancelRequests(tag);

        BroadcastHelper.unregisterReceiver(receiver);

        // A null token removes every queued callback and message, including pending row refreshes.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-reads each row's download state whenever the fragment becomes visible again; before
        // onCreateView there is no adapter to update.
        if (adapter != null) {
            adapter.refreshDownloadState();
        }
    }

    private void bindViews(View view) {

        ptrRecyclerView = (PullRefreshRecyclerView) view.findViewById(R.id.ptr_purchase);
        parentView = view.findViewById(R.id.ptr_parent);
        // The RecyclerView is the pull-to-refresh view's inner scroll view, not a separate child
        // of the layout.
        recyclerView = (RecyclerView) ptrRecyclerView.getRefreshView();
        titleBar = (PopupFragmentTitle) view.findViewById(R.id.pft_purchase);
    }

    private void loadData(final boolean _checkCache, final boolean _scroll) {

        // When offline or signed out, loading just stops the spinner; the dialog appears only when
        // _scroll is true, as it is for a user-started refresh.
        if (!ServerApi.isNetworkAvailable() || VVPApplication.instance.user == null) {

            finishLoading(_scroll);
            return;
        }

        // The id is read on the calling thread, so the worker uses the user who was signed in when
        // loading began.
        final int userId = VVPApplication.instance.user.id;

        // Example: with newInstance(true), onCreateView's loadData(true, false) gives checkCache
        // false and always pulls. The flag is then cleared, so a later loadData(true, …) consults
        // the cache. onRefresh passes false and so always pulls.
        final boolean checkCache = !forceGetData && _checkCache;
        forceGetData = false;
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {

                // Each open is paired with closeDatabase in the finally block, even if the expiry
                // check or the request setup throws.
                DbConnection dbConnection = DbSessionManager.getInstance().openDatabase();
                try {

                    // Pull from the server unless the cached purchase data is still valid
                    boolean pullData = false;
                    if (!checkCache) pullData = true;
                    else if (ServerApi.isExpired(dbConnection, 5))
                        pullData = true;

                    if (pullData) {
                        ServerApi.getConsumptionRecord(tag, new ApiCallback() {
                            @Override
                            public void onFail() {
                                // This reuses _scroll, so a failed user pull still reaches
                                // showNoNetworkDialog in finishLoading.
                                finishLoading(_scroll);
                            }

                            @Override
                            public void onSuccess(String message) {
                                // The spinner is not stopped here. The 82 request is expected to
                                // lead to a broadcast such as "personal_buy_list_fail".
                                MessageRequests.sendMessageRequest(82, userId, message);
                            }
                        });
                    }
                } catch (Exception e) {
                    // The error is logged and then reported on the UI thread, because
                    // finishLoading touches views; passing true shows the no-network dialog even
                    // during the initial load.
                    ErrorLogger.log(e);

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            finishLoading(true);
                        }
                    });

                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Sends the same request as a fresh view does, with the scroll flag false.
     */
    private void reloadData() {

        sendGetPurchaseBroadcast(false);
    }

    private void finishLoading(boolean _scroll) {
        // This works before bindViews because stopRefresh skips a null view; the dialog appears
        // only when _scroll is true, for example after a pull-to-refresh failure or the receiver's
        // fail action.
        stopRefresh();

        if (_scroll) {
            activity.showNoNetworkDialog();
        }
    }

    private void initRecyclerView() {
        // The back arrow closes through the BookStoreCallback set with setListener.
        titleBar.setPTFLis(new PopupFragmentTitle.OnBackClickListener() {

            @Override
            public void onBackClick() {

                if (listener != null) {
                    listener.onClose();
                }
            }
        });

        // Example: a large tablet gets 3 columns, other tablets get 2, and phones get 1.
        spanCount = 1;
        if (ScreenUtil.isTablet()) {

            if (ScreenUtil.isLargeTablet()) {

                spanCount = 3;
            } else {

                spanCount = 2;
            }
        }

        // The adapter gets the handler for row-refresh messages and this fragment for both
        // callback arguments.
        adapter = new PurchaseAdapter(activity, handler, this, this);
        recyclerView.setItemAnimator(new CustomItemAnimator());
        layoutManager = new GridLayoutManager(activity, spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // View type 0 spans the whole row and every other type takes one cell; with 3
                // columns, a type-0 row fills all three and other items sit three to a row.
                return adapter.getItemViewType(position) == 0 ? spanCount : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Pulling down calls onRefresh.
        ptrRecyclerView.setOnRefreshListener(this);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (layoutManager != null) {
                    // Stores the first visible row after every scroll, so handlePurchaseIntent can
                    // return to it when the list is replaced.
                    PurchaseFragment.this.setScrollPosition(layoutManager.findFirstVisibleItemPosition());
                }
            }
        });
    }

    @Override
    public void onItemButtonClick(View itemView, final BuyItem buyItem, int position) {

        // The user check is needed because the access record below uses the signed-in user's id.
        if (!ServerApi.isNetworkAvailable() || VVPApplication.instance.user == null) {
            activity.showNoNetworkDialog();
            return;
        }

        // Starts loading the item's media in the background; this method opens no screen itself.
        ViewerManager.getInstance().loadMediaItemsAsync(buyItem.id, buyItem.type, buyItem.categoryId);

        BookDetailDao.recordBookAccess(VVPApplication.instance.user.id, buyItem.id, buyItem.type, buyItem.companyId, buyItem.companyIdentifier, buyItem.identifier, null);
    }

    @Override
    public void onItemClick(View itemView, BuyItem item, int position) {

        // Type 1 items go through the book checks below; every other type opens a store page or
        // plain page by id and title.
        if (item.type == 1) {
            // Without detail data, the viewer opens directly with no state check.
            if (item.detail == null) {
                ViewerManager.getInstance().openViewer(activity, item.id, true, item.companyId, item.companyIdentifier, item.identifier, item.categoryId);
            } else {


                BookItem book = (BookItem) item.detail;
                // The state comes from the book's charge type, expiry time and period type: 2
                // opens the viewer, 1 shows the buy dialog, and any other value opens the detail
                // page when online.
                int state = CourseMenuUtil.getBookState(book.chargeType, book.expireTime, book.periodType);

                if (state == 2) {
                    ViewerManager.getInstance().openViewer(activity, item.id, true, item.companyId, item.companyIdentifier, item.identifier, item.categoryId);
                } else if (state == 1) {
                    activity.showBuyDialog();
                } else {
                    if (!ServerApi.isNetworkAvailable()) {
                        activity.showNoNetworkDialog();
                    } else {
                        if (item.detail != null) {
                            String pageTitle;
                            // kind 1 takes the page title from BookItem; any other kind takes it
                            // from Series.
                            if (item.detail.kind == 1) {
                                pageTitle = ((BookItem) item.detail).name;
                            } else {
                                pageTitle = ((Series) item.detail).name;
                            }
                            // The detail page gets the detail's own id, type and company fields,
                            // but the category id of the list item.
                            activity.openBookDetail(item.detail.id, item.detail.type, item.categoryId, item.detail.companyId, item.detail.companyIdentifier, item.detail.identifier, item.detail.coverUrl, pageTitle, item.detail.displayStyle, null, "", "");
                        }
                    }
                }
            }
        } else {
            // Inside BookStoreActivity, the store's own opener is used with the item's
            // identifiers; other hosts get openPage with only the id and title.
            if (activity instanceof BookStoreActivity) {
                ((BookStoreActivity) activity).openBookFromStore(item.id, item.title, item.identifier, item.companyId, item.companyIdentifier);
            } else {

                activity.openPage(item.id, item.title);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Skips the cache check so the server is always asked; the spinner stops in finishLoading
        // or when a list or fail broadcast arrives.
        loadData(false, true);
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onPullProgress(float progress) {

    }

    private void sendGetPurchaseBroadcast(boolean scroll) {
        // Every caller in this class passes false for scroll; handlePurchaseIntent reads the same
        // extra key to decide whether to scroll.
        Intent intent = new Intent("per_get_purchase");
        intent.putExtra("bundle_key_whether_scroll_rv", scroll);
        // The broadcast goes through the application-wide LocalBroadcastManager, so it stays
        // within this process.
        LocalBroadcastManager.getInstance(VVPApplication.instance).sendBroadcast(intent);
    }

    private void stopRefresh() {
        // ptrRecyclerView is null before onCreateView, so an early failure only skips this step.
        if (ptrRecyclerView != null) ptrRecyclerView.finishRefresh();
    }

    private void registerReceiver() {
        receiver = new PurchaseReceiver();
        // Any action added to this filter also needs a case in PurchaseReceiver, or it is received
        // and ignored.
        IntentFilter iF = new IntentFilter();

        iF.addAction("personal_buy_list_success");
        iF.addAction("personal_buy_list_fail");
        iF.addAction("per_return_purchase");
        iF.addAction("alipay_success_to_purchase");
        iF.addAction("download_start");
        iF.addAction("download_stop");
        iF.addAction("download_error");
        iF.addAction("download_ok");
        iF.addAction("has_got_purchase");
        iF.addAction("quit_viewer");
        iF.addAction("update_item_success");
        iF.addAction("update_item_list_success");

        BroadcastHelper.registerReceiver(receiver, iF);
    }

    @Override
    public int getContentHeight() {

        // Must be called after onCreateView; it returns 0 until the view has been laid out.
        return rootView.getHeight();
    }

    public void setListener(BookStoreCallback _listener) {
        listener = _listener;
    }

    class PurchaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts that arrive after the host activity is gone are ignored.
            if (BroadcastHelper.isActivityDestroyed(activity)) return;

            String action = intent.getAction();
            // Only the download actions use this id; it is -1 when the extra is absent.
            int downloadId = intent.getIntExtra("key_download_id", -1);

            // An action with no case below leaves type at -1, which the second switch ignores.
            int type = -1;

            // Each action name is mapped to a small code, and the second switch handles the codes.
            switch (action) {
                case "quit_viewer":
                    type = 0;
                    break;
                case "update_item_success":
                    type = 1;
                    break;
                case "update_item_list_success":
                    type = 2;
                    break;
                case "per_return_purchase":
                    type = 3;
                    break;
                case "has_got_purchase":
                    type = 4;
                    break;
                case "personal_buy_list_success":
                    type = 5;
                    break;
                case "personal_buy_list_fail":
                    type = 6;
                    break;
                case "alipay_success_to_purchase":
                    type = 7;
                    break;
                case "download_start":
                    type = 8;
                    break;
                case "download_ok":
                    type = 9;
                    break;
                case "download_stop":
                    type = 10;
                    break;
                case "download_error":
                    type = 11;
                    break;
            }

            switch (type) {
                case 0:
                    // quit_viewer asks for the list again.
                    reloadData();
                    break;

                // Codes 1, 2, 4, 5 and 7 all request the list again, with the scroll flag false.
                case 1:
                case 2:
                    sendGetPurchaseBroadcast(false);
                    break;

                case 4:
                case 5:
                case 7:
                    sendGetPurchaseBroadcast(false);
                    break;

                case 3:

                    // per_return_purchase carries the list itself.
                    handlePurchaseIntent(intent);
                    break;

                case 6:

                    // personal_buy_list_fail stops the spinner and always shows the no-network
                    // dialog.
                    finishLoading(true);
                    break;

                case 8:
                    // Download events update only the row for downloadId; both stop (10) and error
                    // (11) are shown through onDownloadStop.
                    adapter.onDownloadStart(downloadId);
                    break;

                case 9:
                    adapter.onDownloadOk(downloadId);
                    break;

                case 10:
                    adapter.onDownloadStop(downloadId);
                    break;

                case 11:
                    adapter.onDownloadStop(downloadId);
                    break;
            }
        }
    }

    private void handlePurchaseIntent(Intent intent) {

        // The spinner stops first, whichever request produced this list.
        stopRefresh();

        // The list is read as a Serializable extra with an unchecked cast; a missing extra yields
        // null, which is passed to setData as it is.
        ArrayList<BuyItem> list = (ArrayList<BuyItem>) intent.getSerializableExtra("key_data_frag_data");
        boolean w = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);

        adapter.setData(list);

        // Example: after scrolling to row 12, a list arriving with the flag false leaves the view
        // where it is, unless the inherited resetScrollPosition is set, in which case it jumps
        // back to row 12.
        if (w || resetScrollPosition) {
            recyclerView.scrollToPosition(getScrollPosition());
        }
    }
}
