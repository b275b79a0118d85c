/*
 * Shared base for paged channel lists shown in the book store activity. It wires a pull-to-refresh
 * recycler view, a title bar and an adapter, and talks to the data side through local broadcasts
 * keyed by a per-instance volleyTag. A refresh checks expiry in the database on the app executor
 * and may ask the server. ActionReceiver turns tagged success, failure and returned-data
 * broadcasts into adapter updates, journal flags and scroll restores. Subclasses must call
 * bindViews before setupListeners and initRecyclerView, since both use the bound views. They must
 * also call setPageParams and loadPagerPositions before initRecyclerView.
 */
package com.bravano.vvportal.recyclerfragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.customview.commontitlebar.TitleBarListener;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefresh;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.filecache.AppInitHelper;
import com.bravano.vvportal.worker.PageDataWorker;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.listener.ChannelActionListener;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.recyclerview.CustomItemAnimator;
import com.bravano.vvportal.adapter.PullRefreshBookAdapter;
import com.bravano.vvportal.helper.BroadcastHelper;

import java.util.ArrayList;

public abstract class RecyclerListFragment extends ScrollPositionFragment implements PullRefresh.OnRefreshListener, ChannelActionListener {

    /**
     * Set by updateJournalFlags from the first channel and saved across recreation; journal also
     * decides whether pull-to-refresh intercepts recycler touches.
     */
    public boolean journalWithSeries;
    public boolean journal;

    /**
     * Last-page state reported through onLoadStateChanged, only in modes 1 and 3, and saved across
     * recreation.
     */
    public boolean journalLastPage;

    /**
     * Derived from the app info type in onCreate (1, 4, and 3 or 5) and handed to the adapter by
     * subclasses.
     */
    protected boolean isTypeOne;
    protected boolean isTypeThreeOrFive;
    protected boolean isTypeFour;
    /**
     * Set from pageId in setPageParams; modes 1 and 3 report journal paging and skip the follow-up
     * loadInitialData call after returned data.
     */
    private boolean isModeThree;
    private boolean isModeOne;

    /**
     * Per-instance tag: the class's simple name followed by the creation time in milliseconds. It
     * is restored after recreation, so tagged broadcast actions and saved pager positions keep
     * matching. It is also used to cancel this fragment's requests in onDestroy.
     */
    protected String volleyTag;

    protected BookStoreActivity bookStoreActivity;

    protected LinearLayoutManager layoutManager;

    protected PullRefreshRecyclerView refreshView;
    protected RecyclerView recyclerView;
    protected SuperTitleBar titleBar;

    protected PullRefreshBookAdapter adapter;
    /**
     * Pager index to position map, stored in the channel cache under volleyTag across recreation.
     */
    protected SparseIntArray pagerPositions;

    private ActionReceiver actionReceiver;

    /**
     * pageId selects which page is requested and cached; dataType picks the expiry check, with -2
     * using the per-page check.
     */
    private int pageId;
    private int dataType;

    protected abstract PullRefreshBookAdapter createAdapter(int pageId);

    protected abstract void loadInitialData(Bundle savedInstanceState);

    protected abstract void onSearch(String s);

    protected abstract void onTitleMenuClick();

    protected abstract void onTitleHomeClick();

    protected abstract void onAppInfoLoaded();

    @Override
    protected void onContextAttached(Context context) {
        // The hosting activity must be a BookStoreActivity, or this cast throws
        // ClassCastException.
        bookStoreActivity = (BookStoreActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isTypeOne = VVPApplication.instance.appInfo.type == 1;
        isTypeFour = VVPApplication.instance.appInfo.type == 4;
        isTypeThreeOrFive = VVPApplication.instance.appInfo.type == 3 || VVPApplication.instance.appInfo.type == 5;

        // Must run before registerReceiver, because several filter actions are built from
        // volleyTag.
        restoreState(savedInstanceState);

        registerReceiver();
    }

    private void registerReceiver() {

        actionReceiver = new ActionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Page-data and app-info actions carry volleyTag, so each instance hears only its own
        // results; the other actions are shared events.
        intentFilter.addAction("return_page_data" + volleyTag);
        intentFilter.addAction("page_data_success" + volleyTag);
        intentFilter.addAction("page_data_fail" + volleyTag);
        intentFilter.addAction("has_get_book_detail");
        intentFilter.addAction("login_success");
        intentFilter.addAction("logout_success");
        intentFilter.addAction("quit_viewer");
        intentFilter.addAction("update_item_success");
        intentFilter.addAction("update_item_list_success");
        intentFilter.addAction("quit_service_activity");
        intentFilter.addAction("app_get_app_info_success" + volleyTag);
        BroadcastHelper.registerReceiver(actionReceiver, intentFilter);
    }

    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            volleyTag = savedInstanceState.getString("key_frag_volley_tag");
            journalWithSeries = savedInstanceState.getBoolean("KEY_JOURNAL_WITH_SERIES", false);
            journal = savedInstanceState.getBoolean("KEY_JOURNAL", false);
            journalLastPage = savedInstanceState.getBoolean("KEY_JOURNAL_LAST_PAGE", false);
        } else {
            // For example, a class named ListA created at time t gets the tag ListA followed by
            // the digits of t.
            volleyTag = this.getClass().getSimpleName() + System.currentTimeMillis();
        }
    }

    protected void initRecyclerView() {
        // Reads pageId at construction, so setPageParams must already have run.
        adapter = createAdapter(pageId);

        recyclerView.setItemAnimator(new CustomItemAnimator());
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(bookStoreActivity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    protected void bindViews(View v, int recyclerViewId, int titleBarId) {
        refreshView = (PullRefreshRecyclerView) v.findViewById(recyclerViewId);
        // The recycler view is the inner view held by the pull-to-refresh wrapper, not a separate
        // view in the layout.
        recyclerView = (RecyclerView) refreshView.getRefreshView();
        titleBar = (SuperTitleBar) v.findViewById(titleBarId);
    }

    protected void setupListeners(View v) {
        refreshView.setOnRefreshListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The placeholder row shown before the channels arrive is no position to keep: its
                // layout would overwrite the position restored after recreation.
                if (layoutManager != null && adapter.getChannelCount() > 0) {
                    setScrollPosition(layoutManager.findFirstVisibleItemPosition());
                }
            }
        });
        titleBar.setTitleClickListener(new TitleBarListener() {

            @Override
            public void onMenuClick() {
                onTitleMenuClick();
            }

            @Override
            public void onHomeClick() {
                onTitleHomeClick();
            }

            @Override
            public void onSearchClick() {
                onSearch(null);
            }

            @Override
            public void onBackClick() {
                bookStoreActivity.handleTitleBack();
            }
        });
        // Swallow touch events on the root view
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes each event, so taps do not reach views beneath this
                // fragment's root.
                return true;
            }
        });
    }

    protected void loadPagerPositions() {
        // Null when nothing was stored under this tag, as on first creation.
        pagerPositions = Channel.getCache().getPagerPositions(volleyTag);
        if (pagerPositions == null) pagerPositions = new SparseIntArray();
    }

    protected void setPageParams(int pageId, int dataType) {
        this.pageId = pageId;
        this.dataType = dataType;
        // Only pageId 1 and 3 set the mode flags; every other id leaves both false.
        isModeOne = pageId == 1;
        isModeThree = pageId == 3;
    }

    @Override
    public void onRefresh() {
        // Global flag, cleared by stopRefreshing when data returns or a request fails.
        VVPApplication.instance.pullRefreshing = true;
        // Passing false skips the expiry checks and always asks the server when the network is up.
        loadPageData(false);
        // Requested alongside page data; the receiver calls onAppInfoLoaded on the app-info
        // success action tagged with volleyTag.
        AppInitHelper.requestAppInfo(volleyTag, volleyTag);
    }

    @Override
    public void onLoadMore() {
    }

    protected void loadPageData(final boolean isGetDbData) {
        // Without a network, the loading indicator and pull refresh are stopped at once.
        boolean hasNetWork = ServerApi.isNetworkAvailable();
        if (hasNetWork) {

            VVPApplication.instance.executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Opened on the worker thread and closed in finally, even when an expiry check
                    // throws.
                    DbConnection dbWrapper = DbSessionManager.getInstance().openDatabase();
                    boolean shouldRefresh = false;

                    try {
                        // With isGetDbData true, the server is asked only when the stored data has
                        // expired. dataType -2 checks expiry per pageId; other types check per
                        // dataType. For example, isGetDbData false with any dataType sets
                        // shouldRefresh to true right away.
                        if (dataType == -2) {
                            if (!isGetDbData || ServerApi.isDataExpired(dbWrapper, dataType, pageId)) {
                                shouldRefresh = true;
                            }
                        } else if (!isGetDbData || ServerApi.isExpired(dbWrapper, dataType)) {
                            shouldRefresh = true;
                        }

                        if (shouldRefresh) {
                            ServerApi.requestPageData(volleyTag, pageId, new ApiCallback() {

                                @Override
                                public void onFail() {
                                    // A failed request ends like a missing network: the loading
                                    // indicator is hidden and the pull refresh finishes.
                                    reloadOnUiThread();
                                }

                                @Override
                                public void onSuccess(String arrayData) {
                                    // Passes the raw response, with dataType, pageId and
                                    // volleyTag, to the worker; this callback does not touch any
                                    // views.
                                    PageDataWorker.getInstance().fetchPage(arrayData, dataType, pageId, volleyTag);
                                }
                            });
                        }
                    } catch (Exception e) {
                        reloadOnUiThread();
                        ErrorLogger.log(e);
                    } finally {
                        DbSessionManager.getInstance().closeDatabase();
                    }
                }
            });
        } else {
            reloadOnUiThread();
        }
    }

    private void reloadOnUiThread() {
        // Callbacks arrive on worker or network threads, so view work is posted to the UI thread.
        bookStoreActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bookStoreActivity.dismissLoading();
                stopRefreshing();
            }
        });
    }

    private void stopRefreshing() {
        VVPApplication.instance.pullRefreshing = false;
        // refreshView is null until bindViews has run.
        if (refreshView != null) {
            refreshView.finishRefresh();
        }
    }

    protected void updatePtrIntercept() {
        // Journal pages turn off the pull-to-refresh interception of recycler touches; other pages
        // turn it on.
        if (journal) {
            refreshView.setPTRRecyclerViewIntercept(false);
        } else {
            refreshView.setPTRRecyclerViewIntercept(true);
        }
    }

    /**
     * journal needs the first channel to have type 15. journalWithSeries also needs type 14 on its
     * last series, or on its first series when there are two or more. For example, series types
     * [14, 2]: the last is 2, the size is 2, the first is 14, so both flags are true. An empty
     * channel list leaves both false.
     */
    public void updateJournalFlags(ArrayList<Channel> channelList) {
        journalWithSeries = false;
        journal = false;
        if (!channelList.isEmpty()) {
            Channel firstChannel = channelList.get(0);
            if (firstChannel.type == 15) {
                journal = true;
                if (!firstChannel.seriesList.isEmpty()) {

                    Series lastSeries = firstChannel.seriesList.get(firstChannel.seriesList.size() - 1);
                    if (lastSeries != null && lastSeries.type == 14) {
                        journalWithSeries = true;
                    } else {
                        if (firstChannel.seriesList.size() > 1) {
                            Series firstSeries = firstChannel.seriesList.get(0);
                            if (firstSeries != null && firstSeries.type == 14) {
                                journalWithSeries = true;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPullProgress(float progress) {
    }

    @Override
    public void onPagerPositionChanged(int position, int index) {
        // Records the pager position under its index; a later call for the same index replaces it.
        pagerPositions.put(index, position);
    }

    @Override
    public void onLoadStateChanged(int type, boolean lastPage) {
        // Only modes 1 and 3 pass last-page state on to the activity.
        if (isModeOne || isModeThree) {
            journalLastPage = lastPage;
            bookStoreActivity.updateJournalState(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("key_frag_volley_tag", volleyTag);
        outState.putBoolean("KEY_JOURNAL_WITH_SERIES", journalWithSeries);
        outState.putBoolean("KEY_JOURNAL_LAST_PAGE", journalLastPage);
        outState.putBoolean("KEY_JOURNAL", journal);
        // Pager positions go to the channel cache rather than the Bundle, keyed by the tag saved
        // just above.
        Channel.getCache().putPagerPositions(volleyTag, pagerPositions);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (adapter != null) {
            // Resumes adapter work and rebinds every row, since data may have changed while
            // stopped.
            adapter.startAll();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null) {
            adapter.stopAll();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering and cancelling the tagged requests keeps late results from reaching a
        // destroyed fragment.
        BroadcastHelper.unregisterReceiver(actionReceiver);
        VVPApplication.instance.cancelRequests(volleyTag);
        if (adapter != null) {
            adapter.releaseAll();
        }
    }

    class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts that arrive after the activity is destroyed are ignored.
            if (!BroadcastHelper.isActivityDestroyed(bookStoreActivity)) {
                String action = intent.getAction();

                // && binds tighter than ||, so the page id check applies only to
                // update_item_list_success. A list update from another page, or one with no id
                // (-1), triggers a reload; one for this page does not.
                if (action.equals("quit_viewer") || action.equals("has_get_book_detail") ||
                        action.equals("update_item_success") ||
                        action.equals("update_item_list_success") && intent.getIntExtra("bundle_key_page_data_id", -1) != pageId ||
                        action.equals("quit_service_activity")) {
                    // Reloads from the database without clearing pager positions or scrolling.
                    sendRecDataBroadcast(true, false, false);

                } else if (action.equals("page_data_success" + volleyTag)) {
                    // Fresh server data: keep the top position, ask for data with pager positions
                    // cleared and a scroll, and tell other lists to refresh.
                    setScrollPosition(0);
                    sendRecDataBroadcast(true, true, true);
                    BroadcastHelper.notifyRecRefreshData();

                } else if (action.equals("page_data_fail" + volleyTag)) {
                    reloadOnUiThread();
                } else if (action.equals("return_page_data" + volleyTag)) {
                    handleReturnPageData(intent);
                } else if (action.equals("login_success") || action.equals("logout_success")) {
                    // A login state change reloads as after fresh data, from the top.
                    requestFirstPage();
                } else if (action.contentEquals("app_get_app_info_success" + volleyTag)) {
                    onAppInfoLoaded();
                }
            }
        }
    }

    private void requestFirstPage() {
        setScrollPosition(0);
        sendRecDataBroadcast(true, true, true);
    }

    private void handleReturnPageData(Intent intent) {

        boolean clearPagerArray = intent.getBooleanExtra("bundle_key_whether_clear_pager_position_array", false);

        boolean scrollRv = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        // Channels come from the shared cache by pageId; null becomes an empty list, so the
        // adapter is cleared rather than left stale.
        ArrayList<Channel> channelList = Channel.getCache().getChannels(pageId);
        if (channelList == null) channelList = new ArrayList<>();
        stopRefreshing();
        // When no channels were shown before this update, a requested scroll is dropped; a pending
        // restore from recreation still applies below.
        if (adapter.getChannelCount() == 0) scrollRv = false;
        // The journal flags and the touch intercept are recomputed from the new list before the
        // adapter receives it.
        updateJournalFlags(channelList);
        updatePtrIntercept();
        adapter.setData(channelList, clearPagerArray);

        // resetScrollPosition is true after recreation; getScrollPosition clears it, so the
        // restored position is applied only once.
        if (scrollRv || resetScrollPosition) {
            int scrollPosition = getScrollPosition();
            recyclerView.scrollToPosition(scrollPosition);
        }

        if (!isModeOne && !isModeThree) {
            // In BookStoreListFragment, passing null here sends another database-backed data
            // request after each returned page.
            loadInitialData(null);
        }
    }

    /**
     * The extras carry the three flags plus volleyTag and pageId; the tagged replies are what
     * ActionReceiver listens for.
     */
    protected void sendRecDataBroadcast(boolean isGetDbData, boolean resetPagerDataArrayInRecFragment, boolean resetRecScrollDataPosition) {
        Intent intent = new Intent("get_rec_data");
        intent.putExtra("bundle_key_whether_get_db_data", isGetDbData);
        intent.putExtra("bundle_key_whether_clear_pager_position_array", resetPagerDataArrayInRecFragment);
        intent.putExtra("bundle_key_whether_scroll_rv", resetRecScrollDataPosition);
        intent.putExtra("bundle_key_page_data_page_volley_tag", volleyTag);
        intent.putExtra("bundle_key_page_data_id", pageId);
        LocalBroadcastManager.getInstance(VVPApplication.instance).sendBroadcast(intent);
    }
}
