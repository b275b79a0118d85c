/*
 * Shows the home or a book set page as a pull-to-refresh list of channels, with a blurred cover
 * image behind it in single and series modes. Server data is fetched on the executor.
 * `refreshBookSets` requests page data when it is forced or the stored data has expired; on
 * failure it falls back to `fetchPageData`, which loads the consumption record, and in turn falls
 * back to `onPageDataFallback`. The list itself is only filled through local broadcasts: the
 * fragment sends "get_book_set_data", and on "return_book_set_data" it reads the channels from the
 * activity's data holder, rebuilds the adapter, preloads pages and loads the blur. The blur is
 * looked up from the activity's holder first, then the disk blur cache, then the original image in
 * memory, on disk and over the network.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravano.vvportal.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefresh;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.PeriodGoods;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.recyclerfragment.ScrollPositionFragment;
import com.bravano.vvportal.imagecache.DeviceUtil;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.listener.CategoryItemListener;
import com.bravano.vvportal.listener.ChannelActionListener;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.recyclerview.CustomItemAnimator;
import com.bravano.vvportal.adapter.BookSetAdapter;
import com.bravano.vvportal.recyclerview.holder.BookPackageCoverHolder;
import com.bravano.vvportal.filecache.AppInitHelper;
import com.bravano.vvportal.worker.DataFetchWorker;
import com.bravano.vvportal.worker.ViewerManager;
import com.bravano.vvportal.task.BlurBitmapDecodeTask;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.CacheUtil;

import java.util.ArrayList;

/**
 * Acts as the activity's event and data listener and as the adapter's click, pager and refresh
 * listener, so the host must be a `BookSetActivity`.
 */
public class BookSetPageFragment extends ScrollPositionFragment implements

        BookSetActivity.EventListener,
        BookSetActivity.DataListener,

        PullRefresh.OnRefreshListener,
        CategoryItemListener,
        BookItemListener,
        ChannelActionListener,
        BookPackageCoverHolder.PackageListener {

// view

    private PullRefreshRecyclerView pullRefreshView;

    /**
     * Holds the blurred cover; it is hidden whenever the channel list is empty.
     */
    private ImageView blurBackground;

    /**
     * Visible only in series and single modes, the same modes that load a blur.
     */
    private View blurMask;

    private RecyclerView recyclerView;

    // layout manager
    private LinearLayoutManager layoutManager;

    // adapter
    private BookSetAdapter adapter;

    // receiver
    private BookSetReceiver receiver;

// data

    // book set
    private ArrayList<Channel> bookSets;

    // pager
    private SparseIntArray pagerPositions;
    /**
     * Index of the shown book in the first series (single mode) or the last pager position
     * reported (series mode). It is reset to 0 when pager positions are cleared and clamped by
     * `getCurrentPage`.
     */
    private int pagerPosition;

    /**
     * Tag for app info requests; the receiver listens for the app info success action with this
     * tag appended, so only replies to this fragment's requests match.
     */
    private String volleyTag;

    /**
     * Chosen once in `onCreate` from the app type: 3 or 5 gives category mode, 4 series mode, 1
     * single mode, and any other value leaves all three false.
     */
    private boolean isCategoryMode;
    private boolean isSeriesMode;
    private boolean isSingleMode;

    /**
     * Set when a consumption record arrives, so that the next "has_got_purchase" broadcast is
     * consumed without requesting the book set again.
     */
    private boolean purchaseRefreshPending;

    // activity
    private BookSetActivity activity;

    @Override
    protected void onContextAttached(Context context) {
        // The cast fails with a ClassCastException for any other host activity; registering here
        // makes this fragment the activity's event and data listener.
        activity = (BookSetActivity) getActivity();
        activity.setEventListener((BookSetActivity.EventListener) this);
        activity.setDataListener((BookSetActivity.DataListener) this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isCategoryMode = (VVPApplication.instance.appInfo.type == 3) || (VVPApplication.instance.appInfo.type == 5);
        isSeriesMode = VVPApplication.instance.appInfo.type == 4;
        isSingleMode = VVPApplication.instance.appInfo.type == 1;

        // A fresh start builds a unique tag from the class name and current time; a recreated
        // fragment reuses the saved tag, so replies to requests sent under it still match.
        if (savedInstanceState == null) {
            volleyTag = getClass().getSimpleName() + System.currentTimeMillis();
        } else {
            volleyTag = savedInstanceState.getString("key_frag_volley_tag");
        }

        // Must come after the tag is set, because one registered action is built from `volleyTag`.
        registerReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_set_page, container, false);

        // Pager positions must be restored before `initRecyclerView`, which hands the same
        // `SparseIntArray` to the adapter.
        restoreState(savedInstanceState);
        bindViews(view);
        initRecyclerView();
        setListeners();
        // Runs after the adapter exists, since `refreshList` returns early without one. The first
        // call asks for stored data; the second refreshes from the server only if the data has
        // expired.
        sendGetBookSetBroadcast(true, false, false);
        refreshBookSets(true);

        // Returning true consumes every touch that reaches the root view, so such touches are not
        // passed on to views beneath this fragment.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return view;
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // A fresh start of the home (not of a set's content page) resets the shared prefetched
            // flag, so the first book-set load can preload again.
            pagerPosition = 0;
            if (VVPApplication.instance != null && activity.pageType == 0) {
                VVPApplication.instance.bookSetPrefetched = false;
            }
        }

        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt("bundle_key_single_pager_position", 0);
        }

        // The array is shared with the activity's data holder and the adapter;
        // `onPagerPositionChanged` writes into it, and `onSaveInstanceState` hands it back to the
        // holder.
        pagerPositions = activity.getBookSetData().getPagerPositions();
        if (pagerPositions == null) {
            pagerPositions = new SparseIntArray();
        }
    }

    private void bindViews(View v) {
        blurBackground = (ImageView) v.findViewById(R.id.iv_book_set_blur_bg);
        pullRefreshView = (PullRefreshRecyclerView) v.findViewById(R.id.ptr_rv_book_set_primary_page);
        recyclerView = (RecyclerView) pullRefreshView.getRefreshView();
        blurMask = v.findViewById(R.id.iv_book_set_blur_mask);
    }

    private void initRecyclerView() {
        // Style
        if (isSeriesMode || isSingleMode) {
            // Series and single modes show the mask over the blur, turn off pull-to-refresh and
            // drop the list padding to 0.
            blurMask.setVisibility(View.VISIBLE);
            pullRefreshView.disablePullRefresh();
            pullRefreshView.setRVPadding(0);
        } else {
            blurMask.setVisibility(View.GONE);
        }

        // Fixed size
        recyclerView.setHasFixedSize(true);

        // layout manager
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        // adapter
        adapter = new BookSetAdapter(
                activity,
                pullRefreshView,
                isSingleMode,
                isSeriesMode,
                isCategoryMode,
                pagerPositions,
                this,
                this,
                activity,
                this,
                this);

        // custom animator
        recyclerView.setItemAnimator(new CustomItemAnimator());

        recyclerView.setAdapter(adapter);
    }

    /**
     * Returns the book at `pagerPosition` in the first series, clamping the field itself when the
     * series has shrunk. For example, with 5 books and position 7 it becomes 4. Returns null when
     * there is no first series or it has no books.
     */
    private BookItem getCurrentPage() {
        BookItem bookItem = null;
        Series series = getFirstPage();
        if (series != null && !series.books.isEmpty()) {
            int lastIndex = series.books.size() - 1;
            if (pagerPosition > lastIndex) {
                pagerPosition = lastIndex;
            }
            bookItem = series.books.get(pagerPosition);
        }
        return bookItem;
    }

    /**
     * Returns the first series of the first channel, or null when the channel list is null or
     * empty or that channel has no series.
     */
    private Series getFirstPage() {
        Series series = null;
        if (bookSets != null && !bookSets.isEmpty()) {
            Channel channel = bookSets.get(0);
            if (!channel.seriesList.isEmpty()) {
                series = channel.seriesList.get(0);
            }
        }

        return series;
    }

    private void prefetchPageFiles() {
        if (isSingleMode && VVPApplication.instance != null && !VVPApplication.instance.bookSetPrefetched) {

            Series series = getFirstPage();
            if (series != null) {
                for (BookItem item : series.books) {
                    // Skips null entries, items of type 3 and items not marked autoDownload.
                    // Preloading only starts in single mode, and only while bookSetPrefetched is
                    // false: once, until the home starts afresh.
                    if (item == null || item.type == 3 || !item.autoDownload) {
                        continue;
                    }
                    ViewerManager.getInstance().loadPageAsync(item.id, item.type);
                }
                // Set only when a first series existed; otherwise the flag stays false and a later
                // load tries the preload again.
                VVPApplication.instance.bookSetPrefetched = true;
            }
        }
    }

    private void setListeners() {
        pullRefreshView.setOnRefreshListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (null != layoutManager) {
                    // Records the first visible row so that `refreshList` can scroll back to it.
                    setScrollPosition(layoutManager.findFirstVisibleItemPosition());
                }
            }
        });
    }

    private void registerReceiver() {
        receiver = new BookSetReceiver();
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("get_page_data_success");
        intentFilter.addAction("get_page_data_fail");

        intentFilter.addAction("get_buy_list_success");
        intentFilter.addAction("get_buy_list_fail");

        intentFilter.addAction("return_book_set_data");

        intentFilter.addAction("update_item_success");
        intentFilter.addAction("download_ok");

        intentFilter.addAction("logout_success");
        intentFilter.addAction("login_success");

        intentFilter.addAction("series_pay_success");
        intentFilter.addAction("book_pay_success");
        intentFilter.addAction("series_buy_success_for_book");

        intentFilter.addAction("has_got_purchase");

        intentFilter.addAction("quit_viewer");

        // The app info reply action carries this fragment's tag, so a plain string case cannot
        // match it; the receiver compares it first.
        intentFilter.addAction("app_get_app_info_success" + volleyTag);

        BroadcastHelper.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (adapter != null) {
            // The adapter's receivers and workers follow the fragment's visible lifetime: started
            // here, stopped in `onStop` and released in `onDestroy`.
            adapter.registerReceivers();
            adapter.startAll();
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
        if (adapter != null) {
            adapter.releaseAll();
        }
        // Pairs with the registration in `onCreate`.
        BroadcastHelper.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("bundle_key_single_pager_position", pagerPosition);
        // Pager positions per channel go to the activity's data holder, not the bundle;
        // `restoreState` reads them back from there.
        activity.getBookSetData().savePagerPositions(pagerPositions);
        // Saving the tag keeps the tagged app info action unchanged after recreation; `onCreate`
        // reads it back with `getString`.
        outState.putSerializable("key_frag_volley_tag", volleyTag);
    }

    private void fetchPageData() {

        // Needs both network and a logged-in user; otherwise, or on a request failure or
        // exception, `onPageDataFallback` ends loading with a request for stored data. The user's
        // id is captured before the background task runs.
        if (ServerApi.isNetworkAvailable() && VVPApplication.instance.user != null) {
            final int pageId = VVPApplication.instance.user.id;
            VVPApplication.instance.executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ServerApi.getConsumptionRecord(activity.requestTag, new ApiCallback() {
                            @Override
                            public void onFail() {
                                onPageDataFallback();
                            }

                            @Override
                            public void onSuccess(String response) {
                                // Marks the purchase refresh as handled by this path; the receiver
                                // clears it on the next "has_got_purchase".
                                purchaseRefreshPending = true;
                                DataFetchWorker.fetchBuyList(response, pageId);
                            }
                        });
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                        onPageDataFallback();
                    }
                }
            });
        } else {
            onPageDataFallback();
        }
    }

    /**
     * Tells the activity that page data loading is done and asks for the book set from stored
     * data, without clearing pager positions or scrolling.
     */
    private void onPageDataFallback() {
        activity.onPageDataFinished();
        sendGetBookSetBroadcast(true, false, false);
    }

    private void refreshBookSets(final boolean checkExpired) {
        if (ServerApi.isNetworkAvailable()) {
            VVPApplication.instance.executor.execute(new Runnable() {
                @Override
                public void run() {
                    DbConnection dbConnection = DbSessionManager.getInstance().openDatabase();
                    try {
                        // With `checkExpired` false, the request always goes out (pull refresh,
                        // login). With it true, nothing is requested and no fallback runs unless
                        // the stored data has expired.
                        if (!checkExpired || ServerApi.isExpired(dbConnection, 8)) {
                            ServerApi.requestPageData(activity.requestTag, 5, new ApiCallback() {
                                @Override
                                public void onFail() {
                                    fetchPageData();
                                }

                                @Override
                                public void onSuccess(String response) {
                                    DataFetchWorker.fetchPageData(response);
                                }
                            });
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                        fetchPageData();
                    } finally {
                        // The database is closed whether the request succeeds or throws, pairing
                        // with the open above.
                        DbSessionManager.getInstance().closeDatabase();
                    }
                }
            });
        } else {
            fetchPageData();
        }
    }

    private void stopRefreshing() {
        // Clears the app-wide refreshing flag set by `onRefresh`; the view may not exist yet when
        // data arrives, hence the null check.
        VVPApplication.instance.bookSetRefreshing = false;
        if (pullRefreshView != null) pullRefreshView.finishRefresh();
    }

    //reset book set recyclerView
    private void refreshList(boolean clearPagerPositionArray, boolean isScroll) {
        // The view is not built yet; onCreateView requests the data again once it is.
        if (adapter == null || blurBackground == null) {
            return;
        }

        // An empty adapter means this is the first fill, so no scroll is attempted even if one is
        // requested.
        if (adapter.getChannelCount() == 0) {
            isScroll = false;
        }

        // Clearing pager positions also puts the single or series pager back on the first item,
        // which `loadBlurFromCover` then uses.
        if (clearPagerPositionArray) {
            pagerPosition = 0;
        }

        adapter.setData(bookSets, clearPagerPositionArray);

        if (bookSets.isEmpty()) {
            blurBackground.setVisibility(View.GONE);
        } else {
            blurBackground.setVisibility(View.VISIBLE);
        }

        // `resetScrollPosition` comes from the parent fragment and forces a scroll to the saved
        // row even when the broadcast did not ask for one.
        if (isScroll || resetScrollPosition) {
            recyclerView.scrollToPosition(getScrollPosition());
        }
    }

    private void showBlurBitmap(final Bitmap bitmap) {
        if (blurBackground != null) {
            blurBackground.setImageBitmap(bitmap);
        }
    }

    /**
     * Callback target for the disk blur decode: a decoded blur is kept in the activity's holder
     * and shown; a null result means no blur is on disk, so one is built from the original image.
     */
    private void cacheAndShowBitmap(final Bitmap bitmap, final String imageUrl) {
        if (bitmap != null) {
            activity.getBookSetData().putBlurBitmap(bitmap, imageUrl);
            showBlurBitmap(bitmap);
        } else {
            loadBlurBackground(imageUrl);
        }
    }

    // blurs the original image from memory, or loads it from disk or network first
    private void loadBlurBackground(String imageUrl) {
        // The original image uses the plain cache key; the blurred copy uses the same key plus
        // ".blur".
        String cacheKey = CacheUtil.toCacheKey(imageUrl);
        Bitmap bitmap = VVPApplication.instance.memoryCache.get(cacheKey);
        if (bitmap != null) {
            new BlurBitmapTask(imageUrl).executeOnExecutor(VVPApplication.instance.executor, new Bitmap[]{bitmap});
        } else {
            new CacheBitmapTask(imageUrl).executeOnExecutor(VVPApplication.instance.executor, new Void[0]);
        }
    }

    /**
     * The three flags ride on the request intent: whether to read stored data, whether to clear
     * pager positions, and whether to scroll the list.
     */
    private void sendGetBookSetBroadcast(boolean getPageData, boolean clearPagerPositionArray, boolean isScroll) {
        Intent intent = new Intent("get_book_set_data");
        intent.putExtra("bundle_key_whether_get_db_data", getPageData);
        intent.putExtra("bundle_key_whether_clear_pager_position_array", clearPagerPositionArray);
        intent.putExtra("bundle_key_whether_scroll_rv", isScroll);

        LocalBroadcastManager.getInstance(VVPApplication.instance).sendBroadcast(intent);
    }

    private void refreshActivity() {
        activity.refreshPage();
    }

    private void forwardBookSetArgs(int position, int groupPosition, int cId,
                                    String cIdentifier, String cName, String cImgUrl,
                                    int seriesId, String seriesName, ArrayList<PeriodGoods> pgs,
                                    String accessUrl, String intro) {

        activity.openBookSet(position, groupPosition, cId, cIdentifier, cName, cImgUrl, seriesId, seriesName, pgs, accessUrl, intro);
    }

    @Override
    public void onChannelClick(int position, boolean hasChildData) {
    }

    @Override
    public void onHeaderUpdated() {
        adapter.notifyItemChanged(0);
    }

    @Override
    public void onCategoryClick(Channel channel, Category category) {
    }

    @Override
    public void onSeriesClick(Channel channel, Series series, boolean hasChildData) {
    }

    @Override
    public void onSeriesTitleClick(Channel channel, Series series, boolean hasChildData) {
    }

    @Override
    public void onOpenBookSet(int categoryId, int subCateId, int seriesId, String channelName, String categoryName, String categoryIdentifier, int itemCount, String cImgUrl, ArrayList<PeriodGoods> pgs, String accessUrl, String introUrl) {
        // Maps the adapter's arguments to the activity call: `categoryId` serves as both position
        // and id, `subCateId` as group position, and the channel name is passed in the series-name
        // slot.
        forwardBookSetArgs(categoryId, subCateId, categoryId, categoryIdentifier, categoryName, cImgUrl, seriesId, channelName, pgs, accessUrl, introUrl);
    }

    /** A book of the home (a single-book app's banner page) opens the set's content page; a book there opens its detail. */
    @Override
    public void onBookClick(BookItem item) {
        if (activity.pageType == 0) openShownBookSet();
        else activity.openBookDetail(item.id, item.type);
    }

    /** A package cover of the home (a series app) opens the set's content page. */
    @Override
    public void openSeriesDetail(int id, int itemType, int type, String name, String companyIdentifier, String identifier,
                                 int companyId, int seriesType, int chargeType, String extraInfo, String customInfo) {
        openShownBookSet();
    }

    /** The set the home shows (its row's first series) opens in its content page. */
    private void openShownBookSet() {
        // Requires a non-empty channel list whose first channel has a series; otherwise `get(0)`
        // throws. The channel id is passed as category, the sub-category is 0, and the access and
        // intro URLs are empty.
        Channel channel = bookSets.get(0);
        Series series = channel.seriesList.get(0);
        onOpenBookSet(channel.id, 0, series.id, channel.name, series.name, series.identifier, series.books.size(),
                series.coverUrl, series.periodGoodsList, "", "");
    }

    @Override
    public void onReloadData() {
        sendGetBookSetBroadcast(true, false, false);
        // Re-requests the book set and checks app info under this fragment's tag, so the reply
        // reaches `activity.onAppInfoLoaded` through the receiver.
        AppInitHelper.checkAppInfo(volleyTag, volleyTag);
    }

    @Override
    public void onSeriesMoreClick(Channel channel, Series series) {
        activity.openSeries(channel, series);
    }

    @Override
    public void onPagerPositionChanged(int position, int channelId) {
        // The position is stored per channel id. In single and series modes it also becomes the
        // current pager position, and the blur follows the newly shown cover.
        pagerPositions.put(channelId, position);

        if (isSingleMode || isSeriesMode) {
            pagerPosition = position;
            loadBlurFromCover();
        }
    }

    /** The package cover pager turned: the same as a pager position change. */
    @Override
    public void onPagerSelected(int position, int channelId) {
        onPagerPositionChanged(position, channelId);
    }

    @Override
    public void onHeaderChanged() {
        adapter.notifyItemChanged(0);
    }

    @Override
    public void onPullProgress(float scale) {
    }

    @Override
    public void onMenuClick() {
        activity.openMenu();
    }

    @Override
    public void onRefresh() {
        // Forces a server refresh whatever the expiry; the flag is cleared by `stopRefreshing`
        // once "return_book_set_data" arrives.
        VVPApplication.instance.bookSetRefreshing = true;
        refreshBookSets(false);
        AppInitHelper.requestAppInfo(volleyTag, volleyTag);
    }

    @Override
    public void onRefreshFinish() {
    }

    @Override
    public void onActivityRefresh() {
        refreshActivity();
    }

    public static BookSetPageFragment newInstance() {
        return new BookSetPageFragment();
    }

    class BookSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts that arrive after the activity is destroyed are ignored, since every
            // branch uses the activity.
            if (BroadcastHelper.isActivityDestroyed(activity)) {
                return;
            }

            String action = intent.getAction();

            if (action.equals("app_get_app_info_success" + volleyTag)) {
                activity.onAppInfoLoaded();
            } else {

                switch (action) {
                    case "quit_viewer":
                        reloadAll();
                        break;
                    // Placing `default` in the middle does not change matching, because Java
                    // switch selects by value; its break stops it from falling into the next
                    // cases.
                    default:
                        break;
                    case "get_page_data_success":
                    case "get_page_data_fail":
                        fetchPageData();
                        break;
                    case "get_buy_list_success":
                        // A new buy list clears the pager positions when the book set is reloaded;
                        // a failed one reloads without clearing them.
                        sendGetBookSetBroadcast(true, true, false);
                        break;
                    case "get_buy_list_fail":
                        sendGetBookSetBroadcast(true, false, false);
                        break;
                    case "has_got_purchase": {
                        // The first "has_got_purchase" after a consumption record arrives is
                        // consumed, clearing the mark; later ones reload the book set.
                        if (!purchaseRefreshPending) {
                            sendGetBookSetBroadcast(true, false, false);
                        } else {
                            purchaseRefreshPending = false;
                        }
                    }
                    break;
                    case "return_book_set_data":
                        handleIntentData(intent);
                        break;
                    case "series_pay_success":
                    case "book_pay_success":
                    case "series_buy_success_for_book":
                        sendGetBookSetBroadcast(true, false, false);
                        break;
                    case "login_success":
                        refreshBookSets(false);
                        break;
                    case "logout_success":
                        // Logout reloads stored data, clears pager positions and scrolls to the
                        // saved row.
                        sendGetBookSetBroadcast(true, true, true);
                        break;
                    case "download_ok":
                        sendGetBookSetBroadcast(true, false, false);
                        break;
                    case "update_item_success":
                        sendGetBookSetBroadcast(true, false, false);
                        break;
                }
            }
        }
    }

    /**
     * Run on "quit_viewer": reloads stored data at once and refreshes from the server if it has
     * expired.
     */
    private void reloadAll(){
        sendGetBookSetBroadcast(true, false, false);
        refreshBookSets(true);
    }

    private void handleIntentData(Intent intent) {
        // The intent carries only flags; the channels themselves are read from the activity's data
        // holder, which the data is expected to be in when this arrives.
        bookSets = activity.getBookSetData().getBookSets();
        stopRefreshing();
        boolean clearPagerPositionArray = intent.getBooleanExtra("bundle_key_whether_clear_pager_position_array", false);
        boolean isScrollRequested = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        // Must come before the preload and blur steps, because it may reset `pagerPosition` to 0,
        // which the cover lookup reads.
        refreshList(clearPagerPositionArray, isScrollRequested);
        prefetchPageFiles();
        loadBlurFromCover();
    }

    private void loadBlurFromCover() {

        // Only single and series modes show a blur. Single mode uses the current book's cover;
        // series mode uses the first series of the first channel.
        if (!isSingleMode && !isSeriesMode) {
            return;
        }

        String imageUrl = null;

        if (isSingleMode) {
            BookItem bookItem = getCurrentPage();
            imageUrl = bookItem != null ? DeviceUtil.getCoverUrl(bookItem.type,
                    bookItem.companyIdentifier,
                    bookItem.identifier,
                    bookItem.coverUrl,
                    true) : null;
        } else if (bookSets != null && !bookSets.isEmpty()) {
            Channel channel = bookSets.get(0);

            if (!channel.seriesList.isEmpty()) {
                Series series = channel.seriesList.get(0);
                imageUrl = DeviceUtil.getCoverUrl(channel.companyIdentifier,
                        series.identifier,
                        series.coverUrl);
            }
        }
        // Without a URL, the blur background keeps whatever it showed before.
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }

        // The activity's holder is checked first; on a miss, the blurred copy is decoded from disk
        // on the executor and passed to `cacheAndShowBitmap`.
        Bitmap blurBitmap = activity.getBookSetData().getBlurBitmap(imageUrl);

        if (null != blurBitmap) {
            showBlurBitmap(blurBitmap);
        } else {
            final String cacheKey = CacheUtil.toCacheKey(imageUrl) + ".blur";

            BlurBitmapDecodeTask blurBitmapDecodeTask = new BlurBitmapDecodeTask(imageUrl, cacheKey, new BlurBitmapDecodeTask.Callback() {
                @Override
                public void onDecoded(Bitmap bmp, String imageUrl, String actualKey) {
                    cacheAndShowBitmap(bmp, imageUrl);
                }
            });
            blurBitmapDecodeTask.executeOnExecutor(VVPApplication.instance.executor, new Void[0]);
        }
    }

    /**
     * Raw `AsyncTask` that blurs an original bitmap in the background, stores the result in the
     * activity's holder and the disk cache, and shows it on the main thread.
     */
    class BlurBitmapTask extends AsyncTask {

        private final String imageUrl;

        public BlurBitmapTask(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        protected Bitmap blurBitmap(Bitmap... params) {
            Bitmap bm = params[0];
            // A null result from the blur skips both caches and is not shown.
            bm = DeviceUtil.blur(bm, 40, 4);
            if (bm != null) {
                String cacheKey = CacheUtil.toCacheKey(imageUrl) + ".blur";

                activity.getBookSetData().putBlurBitmap(bm, imageUrl);
                VVPApplication.instance.fileCache.putBitmap(cacheKey, bm);
            }
            return bm;
        }

        protected void onBlurred(Bitmap result) {
            if (result != null) {
                showBlurBitmap(result);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The callers pass a `Bitmap[]` as the varargs array, so the cast of `params`
            // succeeds.
            return blurBitmap((Bitmap[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // `onPostExecute` runs on the main thread, where setting the image view is allowed.
            onBlurred((Bitmap) result);
        }
    }

    // reads the original image from the disk cache, downloading it when missing
    class CacheBitmapTask extends AsyncTask {

        private final String imageUrl;
        private final String cacheKey;

        public CacheBitmapTask(String imageUrl) {
            this.imageUrl = imageUrl;
            this.cacheKey = CacheUtil.toCacheKey(imageUrl);
        }

        protected Bitmap loadCachedBitmap(Void... params) {
            return VVPApplication.instance.fileCache.getBitmap(cacheKey);
        }

        /**
         * Runs on the main thread. A disk hit is put into the memory cache so the next
         * `loadBlurBackground` finds it there, then it is blurred; a miss downloads the image.
         */
        protected void onCachedBitmapLoaded(Bitmap result) {
            if (result != null) {
                VVPApplication.instance.memoryCache.put(cacheKey, result);
                new BlurBitmapTask(imageUrl).executeOnExecutor(VVPApplication.instance.executor, new Bitmap[]{result});
            } else {
                fetchBlurImage(imageUrl, cacheKey);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadCachedBitmap((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onCachedBitmapLoaded((Bitmap) result);
        }
    }

    /**
     * Downloads the original with Volley, scaled to the screen size with center crop; Volley
     * delivers the response on the main thread, which starts the blur task.
     */
    private void fetchBlurImage(final String imageUrl, final String cacheKey) {
        ImageRequest imageRequest = new ImageRequest(imageUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        // The downloaded original is stored in both memory and disk under the
                        // plain key, so later blurs skip the download.
                        VVPApplication.instance.memoryCache.put(cacheKey, response);
                        VVPApplication.instance.fileCache.putBitmap(cacheKey, response);
                        new BlurBitmapTask(imageUrl).executeOnExecutor(VVPApplication.instance.executor, new Bitmap[]{response});
                    }
                },
                ScreenUtil.getScreenWidth(),
                ScreenUtil.getScreenHeight(),
                ImageView.ScaleType.CENTER_CROP,
                Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // do nth
                    }
                });

        VVPApplication.instance.requestQueue.add(imageRequest);
    }
}
