/*
 * Shows the books of one series in a three-column grid and mirrors download progress and payments
 * into its adapter from local broadcasts. The book list comes from the arguments set by
 * newInstance; without arguments a toast is shown and no receiver is registered. Taps open the
 * viewer or hand downloads and state uploads to ViewerManager, and opening, buying or logging in
 * also broadcast a request to close the series dialog. clickPosition links a purchase started from
 * a grid item to the later "book_pay_success" broadcast, so the adapter updates that position.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.adapter.SeriesAdapter;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.BookshelfItem;
import com.bravano.vvportal.entity.PeriodGoods;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.recyclerview.CustomItemAnimator;
import com.bravano.vvportal.recyclerview.holder.BookshelfItemHolder;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.worker.ViewerManager;

import java.util.ArrayList;

public class BookshelfSeriesFragment extends BaseFragment implements View.OnTouchListener, BookshelfItemHolder.OnItemListener {

    private BookshelfSeriesReceiver receiver;
    /**
     * Taken from the arguments in onCreate and passed to the adapter in initRecyclerView.
     */
    private ArrayList<BookItem> books;
    private BaseActivity activity;
    private RecyclerView recyclerView;
    private SeriesAdapter adapter;

    private String volleyTag;
    /**
     * Passed to the adapter and cleared in onDestroy.
     */
    private Handler handler;

    // -1 means no item is waiting for a payment result
    private int clickPosition = -1;

    /**
     * The list is stored under "data"; position is used only to build the volley tag.
     */
    public static BookshelfSeriesFragment newInstance(ArrayList<BookItem> series, int position) {
        BookshelfSeriesFragment fragment = new BookshelfSeriesFragment();

        Bundle args = new Bundle();
        args.putSerializable("data", series);
        args.putInt("position", position);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = (BaseActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        handler = new Handler();

        if (arguments != null) {
            books = (ArrayList<BookItem>) arguments.getSerializable("data");
            int position = arguments.getInt("position");

            // Appending position keeps tags distinct for fragments created in the same
            // millisecond; a recreated fragment reuses its saved tag.
            if (savedInstanceState == null) this.volleyTag = this.getClass().getSimpleName() + System.currentTimeMillis() + position;
            else this.volleyTag = savedInstanceState.getString("key_frag_volley_tag");
            initReceiver();
        } else {
            // Without arguments books stays null and the receiver is never registered.
            activity.showToast(R.string.sts_14022);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bookshelf_series, container, false);
        initViews(v);
        initRecyclerView();
        // The root view consumes every touch so touches do not reach views beneath the fragment.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("key_frag_volley_tag", this.volleyTag);

    }

    private void initRecyclerView() {
        recyclerView.setHasFixedSize(true);
        adapter = new SeriesAdapter(activity, handler, books, this);

        recyclerView.setItemAnimator(new CustomItemAnimator());
        // A fixed 3-column grid with no span lookup, since this list has no full-width rows.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // True, which consumes the event, only when the adapter reports it left edit mode.
        return adapter != null && adapter.exitEditMode();
    }

    private void onDownloadStart(Intent data) {
        // The download id is passed as a series id; -1, the default for a missing extra, is
        // ignored here and in the handlers below.
        int seriesId = data.getIntExtra("key_download_id", -1);

        if (seriesId != -1) adapter.onDownloadStart(seriesId);
    }

    private void onDownloadStop(Intent data) {
        int seriesId = data.getIntExtra("key_download_id", -1);

        if (seriesId != -1) adapter.onDownloadStop(seriesId);
    }

    private void onDownloadOk(Intent data) {
        int seriesId = data.getIntExtra("key_download_id", -1);

        if (seriesId != -1) adapter.onDownloadOk(seriesId);
    }

    private void onDownloadWait(Intent data) {
        int seriesId = data.getIntExtra("key_download_id", -1);

        if (seriesId != -1) adapter.onDownloadWait(seriesId);
    }

    private void updateDownloadProgress(Intent data) {
        int seriesId = data.getIntExtra("key_download_id", -1);
        int seriesProgress = data.getIntExtra("key_download_progress", 0);

        if (seriesId != -1) adapter.updateDownloadProgress(seriesId, seriesProgress);
    }

    private void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_book_shelf_series);
    }

    /**
     * Only "book_pay_success" is watched for payments; series payments are not handled here.
     */
    private void initReceiver() {
        receiver = new BookshelfSeriesReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("download_start");
        intentFilter.addAction("download_stop");
        intentFilter.addAction("download_error");
        intentFilter.addAction("download_update_progress");
        intentFilter.addAction("download_ok");
        intentFilter.addAction("download_wait");
        intentFilter.addAction("book_pay_success");
        BroadcastHelper.registerReceiver(receiver, intentFilter);
    }

    private void openItem(BookshelfItem data) {
        if (ServerApi.isNetworkAvailable()) {

            // Type 1 items read the base item's coverUrl; any other type is cast to Series.
            String imgUrl = data.itemType == 1 ? data.item.coverUrl : ((Series)data.item).coverUrl;

            int seriesId = data.itemType == 1 ? ((BookItem)data.item).type : -1;

            activity.showPurchaseDialog(data.item.id, data.itemType, seriesId, data.item.name, data.item.companyIdentifier, data.item.identifier, data.item.companyId, imgUrl, data.item.price, null, "", "");
        } else {
            activity.showNetworkError();
        }
    }

    /**
     * Deletion is not offered from this view, so the callback does nothing.
     */
    @Override
    public void onItemDelete(View v, int position, BookshelfItem data) {
    }

    @Override
    public void onItemClick(View v, int position, BookshelfItem data) {
        // The series dialog is asked to close before the viewer opens; the item is cast to
        // BookItem.
        BroadcastHelper.notifyCloseSeriesDialog();

        ViewerManager viewerManager = ViewerManager.getInstance();

        viewerManager.openViewer(activity, data.item.id, false, data.item.companyId, data.item.companyIdentifier, data.item.identifier, ((BookItem)data.item).type);
    }

    @Override
    public void onItemAction(View v, int position, BookshelfItem data, int action) {
        if (action == 3) {
            // The position is recorded before the purchase dialog opens so the later payment
            // broadcast can update that item.
            clickPosition = position;
            openItem(data);
            // Buying and logging in close the dialog; uploads and downloads keep it open.
            BroadcastHelper.notifyCloseSeriesDialog();
        } else if (action == 2) {
            activity.showLoginDialog();
            BroadcastHelper.notifyCloseSeriesDialog();
        } else if (action == 4) {
            ViewerManager viewerManager = ViewerManager.getInstance();
            viewerManager.uploadItemState(data);
        } else {
            ViewerManager viewerManager = ViewerManager.getInstance();
            viewerManager.downloadItem(data);
        }
    }

    private void onPeriodGoodsPaid(PeriodGoods pGoods) {
        // The position is reset to -1 after use, so a later payment broadcast with no purchase
        // started here is ignored.
        if (clickPosition != -1) {
            adapter.updatePeriodGoods(clickPosition, pGoods);
            clickPosition = -1;
        }
    }

    class BookshelfSeriesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after the host activity is destroyed are ignored.
            if (BroadcastHelper.isActivityDestroyed(activity)) return;

            String action = intent.getAction();

            switch (action) {
                case "download_start":
                    onDownloadStart(intent);
                    break;
                case "download_stop":
                case "download_error":
                    onDownloadStop(intent);
                    break;
                case "download_update_progress":
                    updateDownloadProgress(intent);
                    break;
                case "download_ok":
                    onDownloadOk(intent);
                    break;
                case "download_wait":
                    onDownloadWait(intent);
                    break;
                case "book_pay_success":
                    // The id is checked only for presence; the item updated is chosen by
                    // clickPosition.
                    int bookId = intent.getIntExtra("key_detail_item_id", -1);
                    PeriodGoods periodGoods = (PeriodGoods) intent.getSerializableExtra("key_detail_period_goods");
                    if (bookId != -1) onPeriodGoodsPaid(periodGoods);
                    break;
            }

        }
    }

    @Override
    public void onDestroy() {
        // Requests are cancelled, the receiver removed and the handler cleared before
        // super.onDestroy.
        VVPApplication.instance.cancelRequests(this.volleyTag);

        BroadcastHelper.unregisterReceiver(receiver);

        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
