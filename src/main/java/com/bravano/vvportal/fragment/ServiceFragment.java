/*
 * Shows a pull-to-refresh list of service entries, with a toggle between a read list and a join
 * list. Loading takes two steps: loadServiceData fetches from the server through MessageRequests
 * and hands the reply to parseServiceData. When "get_service_success" arrives, requestServiceData
 * broadcasts "get_service_data", and the data returned in "return_service_data" goes to the
 * adapter. The app-wide needRefreshService flag decides whether the first load shows a dialog and
 * whether closing a viewer triggers a reload. readJoinPage selects the list the adapter shows and
 * is kept across recreation.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.browser.BrowserLauncher;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefresh;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.entity.ServiceDataItem;
import com.bravano.vvportal.recyclerfragment.ScrollPositionFragment;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.worker.MessageRequests;
import com.bravano.vvportal.callback.BookStoreCallback;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.recyclerview.CustomItemAnimator;
import com.bravano.vvportal.adapter.ServiceAdapter;
import com.bravano.vvportal.holder.PurchaseApi;
import com.bravano.vvportal.holder.ReadJoinHolder;
import com.bravano.vvportal.holder.ServiceHolder;
import com.bravano.vvportal.helper.BroadcastHelper;

import java.util.ArrayList;

public class ServiceFragment extends ScrollPositionFragment implements PopupFragmentTitle.OnBackClickListener, PullRefresh.OnRefreshListener, PurchaseApi.PurchaseCallback, ServiceHolder.ServiceListener, ReadJoinHolder.ReadJoinListener {
    private BaseActivity activity;
    private BookStoreCallback backListener;

    private View rootView;
    private PopupFragmentTitle titleBar;
    private PullRefreshRecyclerView refreshRecyclerView;
    private RecyclerView recyclerView;
    private ServiceAdapter adapter;
    private LinearLayoutManager layoutManager;
    private ServiceReceiver receiver;

    private ArrayList<ArrayList<ServiceDataItem>> dataList;
    private String tag;
    private int readJoinPage;

    public static ServiceFragment newInstance() {
        return new ServiceFragment();
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = (BaseActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unique per instance and not restored, so a recreated fragment uses a new tag; it is used
        // to cancel this fragment's requests in onDestroy.
        tag = this.getClass().getSimpleName() + System.currentTimeMillis();
        registerReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_service, container, false);

        restoreState(savedInstanceState);
        bindViews(rootView);

        setupRecyclerView();

        // Asks for the data already held elsewhere, so the list can fill in before the server
        // reply arrives.
        requestServiceData(false);

        // A dialog is shown only when no refresh is pending: with needRefreshService true,
        // showDialog is false. The flag is cleared because this load handles it.
        loadServiceData(!VVPApplication.instance.needRefreshService, false);
        VVPApplication.instance.needRefreshService = false;
        // Consumes every touch on the root so that touches do not reach views underneath.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        VVPApplication.instance.cancelRequests(tag);
        // Runs after cancelling the requests, so no late reply is delivered to this fragment.
        BroadcastHelper.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves which list is selected; restoreState reads it back.
        outState.putInt("bundle_key_service_read_join_page", readJoinPage);
    }

    class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastHelper.isActivityDestroyed(activity)) {
                return;
            }
            switch (intent.getAction()) {
                case "get_service_fail":
                    finishRefresh(true);
                    break;
                case "get_service_success":
                    requestServiceData(false);
                    break;
                case "return_service_data":
                    handleServiceData(intent);
                    break;
                // Closing a viewer and closing the service activity are handled the same way.
                case "quit_viewer":
                case "quit_service_activity":
                    reloadIfQuit();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reloads only when something has set needRefreshService. The reload shows no dialog and no
     * network error, and the flag is cleared afterwards.
     */
    private void reloadIfQuit() {
        if (VVPApplication.instance.needRefreshService) {
            loadServiceData(false, false);
            VVPApplication.instance.needRefreshService = false;
        }
    }

    @Override
    public int getContentHeight() {
        return rootView.getHeight();
    }

    @Override
    public void onPullProgress(float v) {

    }

    // 点击事件
    @Override
    public void onBackClick() {
        if (backListener != null) {
            backListener.onClose();
        }
    }

    @Override
    public void onRefresh() {
        // Passes isRefresh as true, so a failed pull-to-refresh shows a network error.
        loadServiceData(false, true);
    }

    @Override
    public void onLoadMore() {}

    public void setBackListener(BookStoreCallback backListener) {
        this.backListener = backListener;
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // -1 selects the read list and 1 the join list; -1 is also the default when no state
            // was saved.
            readJoinPage = savedInstanceState.getInt("bundle_key_service_read_join_page", -1);
        } else {
            readJoinPage = -1;
        }
    }

    private void bindViews(View rootView) {
        refreshRecyclerView = (PullRefreshRecyclerView) rootView.findViewById(R.id.ptr_service);
        // The list is the view inside the pull-to-refresh container, not a separate view in the
        // layout.
        recyclerView = (RecyclerView) refreshRecyclerView.getRefreshView();
        titleBar = (PopupFragmentTitle) rootView.findViewById(R.id.pft_service);
    }

    private void registerReceiver() {
        receiver = new ServiceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("get_service_success");
        filter.addAction("get_service_fail");
        filter.addAction("quit_viewer");
        filter.addAction("quit_service_activity");
        filter.addAction("return_service_data");
        BroadcastHelper.registerReceiver(receiver, filter);
    }

    private void setupRecyclerView() {
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        // The fragment acts as the purchase, service and read/join listener for the adapter.
        adapter = new ServiceAdapter(activity, this, this, this);
        CustomItemAnimator itemAnimator = new CustomItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);

        recyclerView.setAdapter(adapter);

        refreshRecyclerView.setOnRefreshListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (layoutManager != null) {
                    // Records the first visible row so it can be restored when data arrives.
                    setScrollPosition(layoutManager.findFirstVisibleItemPosition());
                }
            }
        });
        titleBar.setPTFLis(this);
    }


    @Override
    public void onStart() {
        super.onStart();
        if (adapter != null) {
            // Redraws the rows each time the fragment becomes visible again.
            adapter.notifyDataSetChanged();
        }
    }

    private void handleServiceData(Intent intent) {
        // Ends any pull-to-refresh spinner before the new data is applied.
        stopRefreshing();
        dataList = (ArrayList<ArrayList<ServiceDataItem>>) intent.getSerializableExtra("key_data_frag_data");
        boolean whetherScroll = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        adapter.setData(dataList, readJoinPage);

        // Jumps back to the saved row only when the broadcast asks for it or resetScrollPosition
        // is set.
        if (whetherScroll || resetScrollPosition) {
            recyclerView.scrollToPosition(getScrollPosition());
        }
    }

    private void requestServiceData(boolean whetherScroll) {
        Intent intent = new Intent("get_service_data");
        intent.putExtra("bundle_key_whether_scroll_rv", whetherScroll);
        LocalBroadcastManager.getInstance(VVPApplication.instance).sendBroadcast(intent);
    }

    /**
     * Each failure path ends the refresh spinner: no user, no network, or a failed request. Only a
     * pull-to-refresh failure also shows the network error.
     */
    private void loadServiceData(boolean showDialog, final boolean isRefresh) {
        if (VVPApplication.instance.user != null) {
            final int userId = VVPApplication.instance.user.id;
            if (ServerApi.isNetworkAvailable()) {
                MessageRequests.getServiceData(showDialog, userId, tag, new ApiCallback() {
                    @Override
                    public void onSuccess(String msg) {
                        MessageRequests.parseServiceData(msg, userId);
                    }

                    @Override
                    public void onFail() {
                        finishRefresh(isRefresh);
                    }
                });
            } else {
                finishRefresh(isRefresh);
            }
        } else {
            finishRefresh(isRefresh);
        }
    }

    @Override
    public void onServiceClick(ServiceDataItem item) {
        BrowserLauncher.launch(activity, item.url, item.id, item.title, null);
    }

    @Override
    public void onReadClick() {
        // Switches to the read list and redraws with the data already held; no request is made.
        readJoinPage = -1;
        adapter.setData(dataList, readJoinPage);
    }

    @Override
    public void onJoinClick() {
        // Switches to the join list the same way, using the held data.
        readJoinPage = 1;
        adapter.setData(dataList, readJoinPage);
    }

    private void finishRefresh(final boolean isRefresh) {
        // Posts to the UI thread, so the method can be called from the request callback as well as
        // from the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopRefreshing();
                if (isRefresh) {
                    activity.showNetworkError();
                }
            }
        });
    }


    private void stopRefreshing() {
        // Does nothing if the pull-to-refresh view was never bound.
        if (refreshRecyclerView != null) refreshRecyclerView.finishRefresh();
    }
}
