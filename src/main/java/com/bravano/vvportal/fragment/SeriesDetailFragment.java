/*
 * Shows one series' details in a grid, with a bottom button bar, and keeps that view in step with
 * request results and app-wide broadcasts. onCreate reads the arguments, builds a per-instance
 * volleyTag and registers a receiver whose detail actions end with that tag, so only replies to
 * this fragment's own requests reach it. loadDetail asks DetailWorker for the detail and, on
 * success, passes the raw result to queryPayBook with flag 21. The answer comes back as a
 * tag-suffixed broadcast, is stored in detailData, and refreshDetail pushes it to the adapter and
 * restyles the buttons. detailData and volleyTag are saved with the instance state and restored on
 * recreation.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.customview.commontitlebar.TitleBarListener;
import com.bravano.vvportal.entity.DetailData;
import com.bravano.vvportal.entity.PeriodGoods;
import com.bravano.vvportal.filecache.BookTypes;
import com.bravano.vvportal.worker.DetailWorker;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.listener.BookClickListener;
import com.bravano.vvportal.callback.BookStoreCallback;
import com.bravano.vvportal.listener.BookmarkListener;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.pay.PayHelper;
import com.bravano.vvportal.recyclerview.CustomItemAnimator;
import com.bravano.vvportal.adapter.SeriesAdapter2;
import com.bravano.vvportal.holder.SeriesDetailHolder;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.helper.ViewTextHelper;

import java.util.ArrayList;

public class SeriesDetailFragment extends BaseFragment implements View.OnClickListener, SeriesDetailHolder.SeriesDetailListener {
    /**
     * Set to -1 when the fragment has no arguments, and onCreateView then skips loading entirely.
     */
    private int seriesId;
    private String identifier;
    private String title;

    private int spanCount;

    /**
     * Built from the class's simple name plus the time argument, e.g. time 1000 gives
     * "SeriesDetailFragment1000". It is used both to cancel this fragment's requests in onDestroy
     * and as the suffix of its detail broadcast actions.
     */
    private String volleyTag;

    /**
     * Stays null until the first successful detail result or a restore. Many helpers below read
     * detailData.item without checking, so they must only run once it is set.
     */
    private DetailData detailData;

    // purchase btn state
    private int rightButtonState;

    private SuperTitleBar titleBar;
    private RecyclerView recyclerView;
    private SeriesAdapter2 adapter;
    private View loadingView;

    private View buttonGroup;
    private TextView rightButton;
    private TextView leftButton;
    private View seriesContainer;

    /**
     * Holds the left button while its add-to-shelf request is in flight, so it can be made
     * clickable again if the request fails.
     */
    private View clickedView;
    private DetailReceiver receiver;

    private BaseActivity2 activity;
    private BookClickListener purchaseListener;
    private BookmarkListener collectListener;
    private BookStoreCallback backListener;

    /**
     * Set when a paid-series broadcast arrives before the data is all ready; the reload is then
     * deferred until a "quit_viewer" broadcast.
     */
    private boolean pendingReload;

    /**
     * The time value is stored under "tag" and becomes part of volleyTag, so instances created
     * with different times listen on different detail actions.
     */
    public static SeriesDetailFragment newInstance(int id, String identifier, String title, long time) {
        SeriesDetailFragment fragment = new SeriesDetailFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("identifier", identifier);
        args.putString("title", title);
        args.putLong("tag", time);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onContextAttached(Context context) {
        // The hosting activity must be a BaseActivity2; any other host fails this cast.
        activity = (BaseActivity2) getActivity();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long t;
        Bundle args = getArguments();
        if (args != null) {
            seriesId = args.getInt("id");
            identifier = args.getString("identifier");
            title = args.getString("title");
            t = args.getLong("tag");
        } else {
            seriesId = -1;
            identifier = "";
            title = "";
            t = System.currentTimeMillis();
        }
        //生成volleyTag
        if (savedInstanceState == null) {
            // A new tag is built only on first creation. After recreation the saved tag is reused,
            // so the fragment keeps listening on the same action names.
            volleyTag = this.getClass().getSimpleName() + t;
        } else {
            volleyTag = savedInstanceState.getString("key_frag_volley_tag");
        }
        // Must run after volleyTag is set, because the detail action names are built from it.
        registerReceiver();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_series_detail, container, false);

        // Restores detailData before the views exist; refreshDetail below then shows it without a
        // new request.
        restoreState(savedInstanceState);
        // Views must be bound before initRecyclerView and bindListeners, which both use them.
        bindViews(parentView);
        initRecyclerView();
        bindListeners();


        if (seriesId != -1) {
            // A first creation fetches from the server, while a recreation redraws the restored
            // data; if none was saved, refreshDetail shows the retry view instead.
            if (savedInstanceState == null) {
                loadDetail(true);
            } else {
                refreshDetail();
            }
        }

        //屏蔽点击事件避免穿透
        parentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return parentView;
    }

    /**
     * Sets the title from the arguments and picks the column count: 3 on a landscape tablet, 2 on
     * a portrait tablet and 1 on a phone.
     */
    private void initRecyclerView() {
        updateTitle();

        //书籍显示布局
        GridLayoutManager manager = null;
        if (ScreenUtil.isTablet()) {
            spanCount = ScreenUtil.isLandscape() ? 3 : 2;
        } else {
            spanCount = 1;
        }
        // With 3 columns, a view type 0 row fills all 3 spans and every other item takes 1, so
        // three items share a row.
        manager = new GridLayoutManager(activity, spanCount);

        // view type 0 spans the whole row
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int i) {
                // Reads the adapter lazily; it is assigned further down, before the list is ever
                // laid out.
                return adapter.getItemViewType(i) == 0 ?
                        spanCount : 1;
            }
        });

        // purchaseListener is passed by value here, so setListeners has to be called before the
        // view is created for the adapter to get it.
        adapter = new SeriesAdapter2(activity, null, purchaseListener, this);

        CustomItemAnimator itemAnimator = new CustomItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Changes the shelf state and redraws. It assumes detailData is loaded.
     */
    private void setDetailState(int collected) {
        detailData.state = collected;
        refreshDetail();
    }

    /**
     * Takes the DetailData that the worker put into the flag-21 success broadcast.
     */
    private void handleDetailResult(Intent intent) {
        DetailData d = (DetailData) intent.getSerializableExtra("key_worker_data");
        // Only a result with resultCode 1 replaces the shown data. Any other code leaves the
        // previous detailData and shows the retry view.
        if (d.status == 1) {
            detailData = d;
            // The member's shelf rows of the series (adding is local, the server does not know of it).
            if (!((ArrayList<?>) d.bookmarkInfo).isEmpty()) detailData.state = 1;
            refreshDetail();
        } else {
            showLoading();
        }
    }

    /**
     * Both buttons and the series container are shown only for a book whose mode is a magazine.
     * The right button turns green with state 0 if the item is purchased, otherwise orange with
     * state 2. Any other item hides the button group.
     */
    private void refreshButtons(Resources resource) {
        if (BookTypes.isBook(detailData.item.type)) {
            if (BookTypes.isMagazine(detailData.item.mode)) {
                //是杂志
                rightButton.setVisibility(View.VISIBLE);
                leftButton.setVisibility(View.VISIBLE);
                seriesContainer.setVisibility(View.VISIBLE);
                updateAddShelfButton(resource);

                if (detailData.item.purchased) {
                    setRightButtonGreen(resource);
                } else {
                    setRightButtonOrange(resource);
                }

            } else {
                //不是杂志
                hideButtonGroup();
            }
        } else {
            //不是书籍
            hideButtonGroup();
        }
    }

    /**
     * Handles a paid-series broadcast for this item: PayHelper records the payment on the item,
     * the shelf state becomes 1, and the title switches to the item's name before the redraw.
     */
    private void onPeriodGoodsPaid(PeriodGoods periodGoods) {
        // 设置付费信息
        PayHelper.markItemPaid(detailData.item, periodGoods);

        detailData.state = 1;
        title = detailData.item.name;
        updateTitle();
        refreshDetail();
    }

    private void loadDetail(final boolean reloadRelated) {
        // A request is made only with a network connection and a logged-in user; otherwise the
        // retry view is shown.
        if (ServerApi.isNetworkAvailable() && VVPApplication.instance.user != null) {
            // The user id is captured before the asynchronous call, so the purchase query runs for
            // the user who made the request.
            final int userId = VVPApplication.instance.user.id;
            DetailWorker.requestDetailCallbackAsync(false, seriesId, identifier, volleyTag, new ApiCallback() {
                @Override
                public void onFail() {
                    showLoading();
                }

                @Override
                public void onSuccess(String result) {
                    // Flag 21 marks this reply as the detail query in DetailReceiver.
                    // reloadRelated is passed through unchanged and is false only for the
                    // "has_got_purchase" reload.
                    DetailWorker.queryPayBook(volleyTag, 21, result, userId, reloadRelated);
                }
            });
        } else {
            //提示重新加载
            showLoading();
        }
    }

    private void bindListeners() {
        // The loading view also serves as the retry button; see the rl_book_detail_cry case in
        // onClick.
        loadingView.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);

        titleBar.setTitleClickListener(new TitleBarListener() {
            @Override
            public void onBackClick() {
                // The listeners are read at click time, so they come from the latest setListeners
                // call.
                backListener.onClose();
            }
            @Override
            public void onRightClick() {
                collectListener.onBookmarkClick(null);
            }
        });
    }

    /**
     * 更新书架添加按钮样式
     *
     * @param resources 资源
     */
    private void updateAddShelfButton(Resources resources) {
        // State 1 shows the added look and makes the button unclickable; any other value shows the
        // clickable add look.
        if (detailData.state == 1) {
            setAddedToShelfButton(resources);
        } else {
            setAddToShelfButton(resources);
        }
    }

    private void bindViews(View parentView) {
        recyclerView = (RecyclerView) parentView.findViewById(R.id.rv_series_detail);
        loadingView = parentView.findViewById(R.id.rl_book_detail_cry);
        titleBar = (SuperTitleBar) parentView.findViewById(R.id.stb_series_detail);

        buttonGroup = parentView.findViewById(R.id.rl_series_detail_btn_group);
        rightButton = (TextView) parentView.findViewById(R.id.btn_series_detail_right);
        leftButton = (TextView) parentView.findViewById(R.id.btn_series_detail_left);

        seriesContainer = parentView.findViewById(R.id.bl_goods_detail_series);
    }

    private void updateTitle() {
        titleBar.setTitle(title);
    }

    /**
     * 设置添加到书架文本框
     */
    private void setAddToShelfButton(Resources resources) {
        leftButton.setClickable(true);
        ViewTextHelper.setTextOrEmpty(leftButton, resources.getString(R.string.sts_11011));
        leftButton.setTextColor(resources.getColor(R.color.book_detail_add_bookshelf_text));
    }

    /**
     * With no data, only the retry view is shown. With data, the retry view is hidden and both the
     * list and the buttons are redrawn.
     */
    private void refreshDetail() {
        if (detailData == null) {
            showLoading();
        } else {
            loadingView.setVisibility(View.GONE);

            adapter.setDetailData(detailData);
            refreshButtons(getResources());
        }
    }

    /**
     * 设置已添加到书架文本框
     */
    private void setAddedToShelfButton(Resources resources) {
        leftButton.setClickable(false);
        ViewTextHelper.setTextOrEmpty(leftButton, resources.getString(R.string.sts_11025));
        leftButton.setTextColor(resources.getColor(R.color.book_detail_has_add_bookshelf_text));
    }

    private void setRightButtonGreen(Resources resources) {
        rightButton.setBackground(resources.getDrawable(R.drawable.bg_corner_goods_detail_btn_right_green));
        ViewTextHelper.setTextOrEmpty(rightButton, resources.getString(R.string.sts_11036));
        rightButtonState = 0;
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    private void setRightButtonOrange(Resources resources) {
        // Subscription-mode items get their own label; every other item gets the default purchase
        // label.
        if (detailData != null && BookTypes.isSubscriptionMode(detailData.item.mode)) {
            ViewTextHelper.setTextOrEmpty(rightButton, resources.getString(R.string.sts_13047));
        } else {
            ViewTextHelper.setTextOrEmpty(rightButton, resources.getString(R.string.sts_13011));
        }
        rightButton.setBackground(resources.getDrawable(R.drawable.bg_corner_goods_detail_btn_right_orange));
        rightButtonState = 2;
    }


    private void hideButtonGroup() {
        // Reads detailData.hint, so it also needs the detail to be loaded.
        if (TextUtils.isEmpty(detailData.hint)) {
            if (ScreenUtil.isTablet()) {
                buttonGroup.setVisibility(View.GONE);
            } else {
                buttonGroup.setVisibility(View.GONE);
            }
        } else {
            buttonGroup.setVisibility(View.GONE);
        }
    }

    /**
     * The first two actions include volleyTag and so belong to this instance only. The rest are
     * shared, and the handlers for several of them check an item id before acting.
     */
    private void registerReceiver() {
        receiver = new DetailReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("detail_success" + volleyTag);
        filter.addAction("detail_fail" + volleyTag);
        filter.addAction("login_success");
        filter.addAction("logout_success");
        filter.addAction("series_detail_del_coll_success");
        filter.addAction("series_detail_add_coll_success");
        filter.addAction("pay_frag_get_series_success");
        filter.addAction("series_pay_success");
        filter.addAction("has_got_purchase");
        filter.addAction("quit_viewer");

        BroadcastHelper.registerReceiver(receiver, filter);
    }

    /**
     * Always reloads the related data as well.
     */
    private void reloadDetail() {
        loadDetail(true);
    }

    /**
     * Sends an add-to-shelf request with flag 22 and disables the button until the reply. On
     * success, setDetailState(1) redraws the button as unclickable; on failure, DetailReceiver
     * re-enables clickedView. Nothing happens when no user is logged in.
     */
    public void onBuyClick(View v) {
        if (VVPApplication.instance.user != null) {
            clickedView = v;

            v.setClickable(false);

            DetailWorker.addBookmark(volleyTag, 22, VVPApplication.instance.user.id, seriesId, 2, detailData.item.companyId, detailData.item.companyIdentifier, detailData.item.identifier);
        }
    }

    private void startPurchase() {
        // Opens the pay fragment for the current item. Without a network, only the network error
        // is shown.
        if (ServerApi.isNetworkAvailable()) {
            //设置支付信息
            activity.openPayFragment(detailData.item.id, 2, -1,
                    detailData.item.name
                    , detailData.item.author
                    , detailData.item.coverUrl
                    , detailData.item.price
                    , detailData.item.logo
                    , detailData.item.publisher, null, "", "");
        } else {
            activity.showNetworkError();
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // interface
    ///////////////////////////////////////////////////////////////////////////

    public void onRightButtonClick(View v, DetailData detailData, int rightButtonState) {
        // Branches on the state passed in, but reads the book fields from the field detailData,
        // which the parameter of the same name hides.
        if (rightButtonState == 2) {
            startPurchase();
        } else {
            activity.openBook(this.detailData.item.id, this.detailData.item.purchased,
                    this.detailData.item.coverUrl, this.detailData.item.price, this.detailData.item.author);
        }
    }

    public void setListeners(BookClickListener purchaseListener, BookmarkListener collectListener, BookStoreCallback backListener) {
        // Stores the callbacks used by the adapter, the title bar's bookmark action and the back
        // action.
        this.purchaseListener = purchaseListener;
        this.collectListener = collectListener;
        this.backListener = backListener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Drops a click that follows another too quickly, so a double tap does not send two
        // requests or open two screens.
        if (ClickUtil.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.rl_book_detail_cry:
                if (ServerApi.isNetworkAvailable()) {
                    // The retry view hides itself and requests the detail again; without a
                    // network, it stays visible and an error is shown.
                    activity.showToast(R.string.sts_14036);
                    loadingView.setVisibility(View.GONE);
                    loadDetail(true);
                } else {
                    activity.showNetworkError();
                }
                break;
            case R.id.btn_series_detail_right:
                onRightButtonClick(v, detailData, rightButtonState);
                break;
            case R.id.btn_series_detail_left:
                onBuyClick(v);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Cancels pending requests and unregisters the receiver, so no late result reaches a
        // destroyed fragment.
        VVPApplication.instance.cancelRequests(volleyTag);
        BroadcastHelper.unregisterReceiver(receiver);
        clickedView = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the detail and the tag; onCreate reads the tag back and restoreState reads the
        // detail.
        outState.putSerializable("KEY_DETAIL_OBJ", detailData);
        outState.putString("key_frag_volley_tag", volleyTag);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            detailData = (DetailData) savedInstanceState.getSerializable("KEY_DETAIL_OBJ");
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // receiver
    ///////////////////////////////////////////////////////////////////////////

    class DetailReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts once the host activity is destroyed, because the handlers touch
            // its views and methods.
            if (BroadcastHelper.isActivityDestroyed(activity)) {
                return;
            }
            String action = intent.getAction();
            // The flag tells apart the two request kinds that share the tag: 21 is the detail
            // query and 22 is the add-to-shelf request. It defaults to -1, which matches neither.
            int workerFlag = intent.getIntExtra("key_worker_flag", -1);

            if (action.equals("detail_success" + volleyTag)) {
                if (workerFlag == 21) {
                    handleDetailResult(intent);
                } else if (workerFlag == 22) {
                    activity.showToast(R.string.sts_11018);
                    setDetailState(1);
                }
            } else if (action.equals("detail_fail" + volleyTag)) {
                if (workerFlag == 21) {
                    showLoading();
                } else if (workerFlag == 22) {
                    activity.showToast(R.string.sts_11019);
                    if (clickedView != null) {
                        clickedView.setClickable(true);
                    }
                }
            } else if (action.equals("login_success")) {
                // Login and logout both reload, because the detail is fetched for the current
                // user.
                reloadDetail();
            } else if (action.equals("logout_success")) {
                reloadDetail();
            } else if (action.equals("series_detail_del_coll_success")) {
                int clickedId = intent.getIntExtra("key_detail_item_id", -1);
                // These shared actions carry an item id and are applied only when it matches the
                // item shown here. They are ignored until detailData is loaded.
                if (detailData != null && clickedId == detailData.item.id) {
                    setDetailState(0);
                }
            } else if (action.equals("series_detail_add_coll_success")) {
                int clickedId = intent.getIntExtra("key_detail_item_id", -1);
                if (detailData != null && clickedId == detailData.item.id) {
                    setDetailState(1);
                }
            } else if (action.equals("series_pay_success")) {
                int clickedId = intent.getIntExtra("key_detail_item_id", -1);
                PeriodGoods periodGoods = (PeriodGoods) intent.getSerializableExtra("key_detail_period_goods");
                if (detailData != null && clickedId == detailData.item.id) {
                    onPeriodGoodsPaid(periodGoods);
                }
            } else if (action.equals("pay_frag_get_series_success")) {
                //刷新
                DetailData d = (DetailData) intent.getSerializableExtra("key_worker_data");
                // This matches on seriesId rather than detailData, so it works even before the
                // detail has loaded.
                if (d != null) {
                    int id = d.item.id;
                    if (id == seriesId) {
                        boolean allReady = intent.getBooleanExtra("key_worker_data_2", false);
                        // If the data is all ready, the fragment reloads now; otherwise it sets
                        // pendingReload and waits for the viewer to close.
                        if (allReady) {
                            reloadDetail();
                        } else {
                            pendingReload = true;
                        }
                    }
                }

            } else if (action.equals("has_got_purchase")) {
                // Refetches the detail without reloading the related data.
                loadDetail(false);
            } else if (action.equals("quit_viewer")) {
                // Runs a deferred reload at most once, then clears the flag.
                if (pendingReload) {
                    reloadDetail();
                    pendingReload = false;
                }
            }
        }
    }
}
