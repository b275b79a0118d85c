/*
 * Shows the detail screen of one book: it requests the book's detail, then fills a header (name,
 * author, cover with a blurred background, prices), three action buttons and a pager holding an
 * info page and, for books in a paid mode with course data, a playlist page under tabs. Data
 * arrives asynchronously: requestDetailWithCache asks DetailWorker for the detail, and the result
 * comes back as a broadcast carrying this instance's volleyTag, which DetailReceiver routes to
 * onDetailLoaded and then bindDetailData. The receiver also listens for login, shelf, payment,
 * viewer and download broadcasts, and either patches detailData in place and refreshes the buttons
 * or requests the detail again. detailData, goodsType, actionMode and leftButtonState are shared
 * state: refreshBookState derives the last three and the click handlers branch on them. onCreate
 * must run initArguments before registerReceiver, because the tagged actions in the filter need
 * volleyTag.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.android.volley.toolbox.NetworkImageView;
import com.flyco.tablayout.SlidingTabLayout;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.adapter2.CoursePagerAdapter;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.customview.GoodsDetailNestedScrollLL;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.customview.commontitlebar.TitleBarListener;
import com.bravano.vvportal.entity.BookInfo;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.PeriodGoods;
import com.bravano.vvportal.imagecache.DeviceUtil;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.listener.BookClickListener;
import com.bravano.vvportal.callback.BookStoreCallback;
import com.bravano.vvportal.listener.BookmarkListener;
import com.bravano.vvportal.listener.CategoryListener;
import com.bravano.vvportal.listener.LessonListener;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.CacheUtil;
import com.bravano.vvportal.util.PagerFragmentHelper;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.filecache.BookTypes;
import com.bravano.vvportal.filecache.CourseMenuUtil;
import com.bravano.vvportal.pay.PayHelper;
import com.bravano.vvportal.viewer.audio.MultimediaPlaylistFragment;
import com.bravano.vvportal.viewer.course.model.CourseItem;
import com.bravano.vvportal.worker.ContentDialogs;
import com.bravano.vvportal.worker.DetailWorker;
import com.bravano.vvportal.worker.ViewerManager;

import java.util.ArrayList;

public class BookDetailFragment extends BaseFragment
        implements ViewPager.OnPageChangeListener, View.OnClickListener, GoodsDetailNestedScrollLL.OnScrollListener, LessonListener {
    /**
     * Source type used when the fragment has no arguments; it goes with bookId -1, which keeps
     * onCreateView from requesting anything.
     */
    private static final int FROM_INIT = -1;
    /**
     * Prefix of the success action; registerReceiver appends volleyTag, so only actions carrying
     * this instance's tag match, as with the equally tagged "detail_fail" action.
     */
    private static final String RECEIVER_KEY = "detail_success";

    /**
     * Argument keys written by newInstance and read back in initArguments.
     */
    private static final String EXTRA_BOOK_ID = "1";
    private static final String EXTRA_SOURCE_ID = "2";
    private static final String EXTRA_SOURCE_TYPE = "3";
    private static final String EXTRA_SOURCE_TAG = "4";
    private static final String EXTRA_CREATE_TIME = "5";

    /**
     * Keys for the bundle written in onSaveInstanceState and read in restoreState.
     */
    private static final String KEY_PENDING_LOAD = "7";
    private static final String KEY_DETAIL_DATA = "8";
    private static final String KEY_SELECTED_TAB = "9";

    /**
     * Routes each broadcast action to a handler. Tagged results use worker key 20 for replies to
     * the detail query sent in requestDetailWithCache, and 22 for replies to the shelf add sent in
     * addToShelf; a missing key reads as -1 and matches neither.
     */
    class DetailReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Drops every broadcast once the host activity is gone, so no handler touches its
            // views or resources.
            if (BroadcastHelper.isActivityDestroyed(hostActivity)) return;

            String action = intent.getAction();
            int workerKey = intent.getIntExtra("key_worker_flag", -1);
            if (action.equals(RECEIVER_KEY + volleyTag)) {
                if (workerKey == 20) {
                    onDetailLoaded(intent);
                } else if (workerKey == 22) {
                    hostActivity.showToast(R.string.sts_11018);

                    // State 1 is the in-shelf state that updateShelfButtons checks;
                    // setPurchaseStatus does nothing while detailData is still null.
                    setPurchaseStatus(getResources(), 1);

                }
            } else if (action.equals("detail_fail" + volleyTag)) {
                if (workerKey == 20) {
                    showNetworkError();
                } else if (workerKey == 22) {
                    hostActivity.showToast(R.string.sts_11019);

                    // A failed shelf add resets the state to 0, which makes the add buttons
                    // clickable again in updateShelfButtons after addToShelf disabled the add
                    // button.
                    setPurchaseStatus(getResources(), 0);
                }
            } else if (action.equals("login_success")) {
                // The detail is fetched again because the user id sent with the query may have
                // changed; after logout, requestDetailWithCache does nothing if the application
                // user is null.
                reloadBook();

            } else if (action.equals("logout_success")) {
                reloadBook();

            } else if (action.equals("book_detail_add_coll_success")) {
                // Collection broadcasts are global; only the one whose item id equals the shown
                // book changes the purchase state. They are ignored until detailData is loaded.
                if (detailData != null && intent.getIntExtra("key_detail_item_id", -1) == detailData.bookItem.id) {
                    setPurchaseStatus(getResources(), 1);

                }
            } else if (action.equals("book_detail_del_coll_success")) {
                if (detailData != null && intent.getIntExtra("key_detail_item_id", -1) == detailData.bookItem.id) {
                    setPurchaseStatus(getResources(), 0);

                }

            } else if (action.equals("series_buy_success_for_book")) {
                onSeriesBought(intent);

            } else if (action.equals("book_pay_success")) {
                onBookPaid(intent);

            } else if (action.equals("pay_frag_get_book_success")) {
                onPayFragmentBought(intent);

            } else if (action.equals("has_got_purchase")) {
                // Re-queries with useCache false, unlike reloadBook, which passes true.
                requestDetailWithCache(bookId, sourceId, sourceType, sourceTag, false);

            } else if (action.equals("quit_viewer")) {
                onQuitViewer();

            } else if (action.equals("download_start")) {
                // Wait, start and progress share one handler; stop and error share another.
                onDownloadProgress(intent);
            } else if (action.equals("download_wait")) {
                onDownloadProgress(intent);
            } else if (action.equals("download_update_progress")) {
                onDownloadProgress(intent);
            } else if (action.equals("download_stop")) {
                onDownloadStopped(intent);
            } else if (action.equals("download_ok")) {
                onDownloadFinished(intent);
            } else if (action.equals("download_error")) {
                onDownloadStopped(intent);
            }
        }
    }

    private View titleBgView;
    private GoodsDetailNestedScrollLL scrollLayout;
    private View networkErrView;
    private View shareBtn;
    private SuperTitleBar titleBar;
    private ViewPager viewPager;
    private View tabContainer;
    private TextView nameText;
    private TextView authorText;
    private TextView countText;
    private TextView curPriceText;
    private TextView oriPriceText;
    private TextView addShelfBtn;
    private TextView leftBtn;
    private TextView rightBtn;
    private NetworkImageView coverImage;
    private ImageView typeFlagImage;
    private ImageView blurImage;
    private View bottomHeadView;
    private SlidingTabLayout slidingTabs;

    /**
     * Pager page to show when the reader tab exists; it defaults to 1 and follows onPageSelected,
     * so it survives recreation.
     */
    private int selectedTab;

    /**
     * Identity of the requested book, read from the arguments; bookId -1 means none was given.
     */
    private int bookId;
    private String sourceId;
    private int sourceType;
    private String sourceTag;

    /**
     * Derived by refreshBookState from the item and discount type. Values 0, 1 and 2 pick the
     * right button's look and its click action; any other value leaves the buttons unstyled and
     * the right click ignored.
     */
    private int goodsType;
    /**
     * Derived from goodsType and periodType; onCoverClick calls downloadBook for 2, opens the
     * reader for 1 and starts the buy flow for anything else.
     */
    private int actionMode;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private DetailReceiver receiver;
    private boolean hasPendingLoad;
    /**
     * True when the book is in a paid mode and has course data; decides whether the pager gets the
     * playlist page and the tab strip.
     */
    private boolean hasReaderTab;
    /**
     * Last accepted detail reply; null until onDetailLoaded accepts one or restoreState brings one
     * back. Broadcast handlers change it in place, and it is saved whole in onSaveInstanceState.
     */
    private BookInfo detailData;
    /**
     * What the left button does on click: 1 starts a download, 2 calls downloadBook, 3 adds to
     * shelf. Set by updateAddShelfState and updateLeftButton.
     */
    private int leftButtonState;
    private CoursePagerAdapter pagerAdapter;

    private BaseActivity2 hostActivity;
    /**
     * Per-instance tag built from the class name and creation time; it names the network requests
     * cancelled in onDestroy and suffixes the result broadcast actions.
     */
    private String volleyTag;

    //handler
    private Handler uiHandler;

    /**
     * These four callbacks are set through setCallbacks and passed on to the pager adapter, the
     * info page and the title bar.
     */
    private BookClickListener purchaseListener;

    private BookmarkListener shelfListener;

    private CategoryListener downloadListener;

    private BookStoreCallback navListener;

    /**
     * Packs the book identity and a creation time into the arguments; createTime later becomes
     * part of volleyTag, so instances created in different milliseconds listen for different
     * result actions.
     */
    public static BookDetailFragment newInstance(int bookId, int sourceType, String sourceTag, String sourceId, long createTime) {
        BookDetailFragment detailFragment = new BookDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_BOOK_ID, bookId);
        bundle.putString(EXTRA_SOURCE_ID, sourceId);
        bundle.putInt(EXTRA_SOURCE_TYPE, sourceType);
        bundle.putString(EXTRA_SOURCE_TAG, sourceTag);
        bundle.putLong(EXTRA_CREATE_TIME, createTime);
        detailFragment.setArguments(bundle);
        return detailFragment;
    }

    /**
     * Must be called before the detail is bound, because bindDetailData hands these listeners to
     * the adapter and child pages, and the back button calls navListener.
     */
    public void setCallbacks(BookmarkListener shelfListener, BookClickListener purchaseListener,
                             CategoryListener downloadListener, BookStoreCallback navListener) {
        this.shelfListener = shelfListener;
        this.purchaseListener = purchaseListener;
        this.downloadListener = downloadListener;
        this.navListener = navListener;
    }

    /**
     * Default detail request, letting DetailWorker use its cache.
     */
    private void requestDetail(int bookId, String sourceId, int sourceType, String sourceTag) {
        requestDetailWithCache(bookId, sourceId, sourceType, sourceTag, true);
    }

    /**
     * Does nothing while no user is logged in, since the query needs the user id. Otherwise it
     * disables the action buttons for the duration of the request; showNetworkError or
     * bindDetailData enables them again. The raw response goes back to DetailWorker with worker
     * key 20, and the parsed result returns through DetailReceiver rather than this callback.
     */
    private void requestDetailWithCache(int bookId, String sourceId, int sourceType, String sourceTag, final boolean useCache) {
        if (VVPApplication.instance.user != null) {
            // Captured before the request, so the reply is processed with the id of the user who
            // asked.
            final int userId = VVPApplication.instance.user.id;
            if (ServerApi.isNetworkAvailable()) {
                setButtonsClickable(false);
                DetailWorker.requestDetailAsync(false, sourceType, sourceTag, sourceId, bookId, volleyTag,
                        new ApiCallback() {
                            @Override
                            public void onFail() {
                                showNetworkError();
                            }

                            @Override
                            public void onSuccess(String response) {
                                DetailWorker.queryBookDetail(volleyTag, 20, response, userId, useCache);
                            }
                        });
            } else {
                showNetworkError();
            }
        }
    }

    /**
     * Ignores broadcasts with no id (-1) or for other books. Status 3 is then shown as the
     * finished label by showDownloadStatus and makes startDownload return early.
     */
    private void onDownloadFinished(Intent intent) {
        int downloadId = intent.getIntExtra("key_download_id", -1);
        if (downloadId != -1) {
            if (detailData != null && detailData.bookItem != null) {
                if (downloadId == detailData.bookItem.id) {
                    detailData.bookItem.downloadStatus = 3;
                    showDownloadStatus();
                }
            }
        }
    }

    /**
     * Needs detailData and its bookItem to be non-null. Example: goodsType 1 with periodType 0
     * gives the green right button, leftButtonState 3 and a hidden add-shelf button;
     * updateShelfButtons then adjusts both buttons by purchaseState.
     */
    private void refreshBookState(Resources resources) {
        // update action buttons
        goodsType = CourseMenuUtil.computeGoodsType(detailData.bookItem.itemType, detailData.bookItem.discountType);
        actionMode = CourseMenuUtil.computeActionMode(goodsType, detailData.bookItem.periodType);
         // Only the goodsType 0 branch uses this value.
         boolean hasBoughtForUI = BookTypes.hasPaidMode(detailData.bookItem);
        // Both buttons are made visible on every refresh, even for a goodsType outside 0 to 2.
        rightBtn.setVisibility(View.VISIBLE);
        leftBtn.setVisibility(View.VISIBLE);
        if (goodsType == 0) {
            setRightButtonPrice(resources);
            updateAddShelfState(hasBoughtForUI, resources);

        } else if (goodsType == 1) {
            styleRightButtonGreen(resources);
            updateLeftButton(resources);
        } else if (goodsType == 2) {
            styleRightButtonOrange(resources);
            updateLeftButton(resources);
        }

        // update book shelf related state
        updateShelfButtons(resources);
    }

    /**
     * Ignored while detailData is null, so a shelf broadcast before the first load changes
     * nothing.
     */
    private void setPurchaseStatus(Resources resources, int purchaseStatus) {
        if (detailData != null) {
            detailData.purchaseState = purchaseStatus;
            refreshBookState(resources);
        }
    }

    /**
     * Without saved state, selectedTab defaults to 1, the second pager page, which setupTabs
     * applies only when the reader tab exists.
     */
    private void restoreState(Bundle bundle) {
        if (bundle != null) {
            hasPendingLoad = bundle.getBoolean(KEY_PENDING_LOAD);
            detailData = (BookInfo) bundle.getSerializable(KEY_DETAIL_DATA);

            selectedTab = bundle.getInt(KEY_SELECTED_TAB);
        } else {
            hasPendingLoad = false;
            detailData = null;

            selectedTab = 1;

        }
    }

    /**
     * Must run before bindEvents and any data binding, which use these views.
     */
    private void bindViews(View view) {
        titleBgView = view.findViewById(R.id.view_goods_detail_book_title_bg);
        scrollLayout = (GoodsDetailNestedScrollLL) view.findViewById(R.id.ns_layout_goods_detail_book);
        networkErrView = view.findViewById(R.id.layout_goods_detail_network_err);
        shareBtn = view.findViewById(R.id.btn_goods_detail_book_share);
        titleBar = (SuperTitleBar) view.findViewById(R.id.stb_goods_detail_book);
        viewPager = (ViewPager) view.findViewById(R.id.pager_goods_detail_book_main);
        tabContainer = view.findViewById(R.id.tab_goods_detail_book);
        nameText = (TextView) view.findViewById(R.id.tv_goods_detail_book_name);
        authorText = (TextView) view.findViewById(R.id.tv_goods_detail_book_author);
        countText = (TextView) view.findViewById(R.id.tv_goods_detail_book_count_text);
        curPriceText = (TextView) view.findViewById(R.id.tv_goods_detail_book_cur_price);
        oriPriceText = (TextView) view.findViewById(R.id.tv_goods_detail_book_ori_price);
        addShelfBtn = (TextView) view.findViewById(R.id.btn_goods_detail_book_action_add_shelf);
        leftBtn = (TextView) view.findViewById(R.id.btn_goods_detail_book_action_left);
        rightBtn = (TextView) view.findViewById(R.id.btn_goods_detail_book_action_right);
        coverImage = (NetworkImageView) view.findViewById(R.id.niv_goods_detail_book_cover);
        typeFlagImage = (ImageView) view.findViewById(R.id.iv_goods_detail_book_type_flag);
        blurImage = (ImageView) view.findViewById(R.id.iv_goods_detail_book_blur);
        bottomHeadView = view.findViewById(R.id.bot_view_goods_detail_head);
        // The header strip takes the application's theme colour.
        bottomHeadView.setBackgroundColor(VVPApplication.instance.appInfo.themeColor);

        slidingTabs = (SlidingTabLayout) view.findViewById(R.id.stl_goods_detail_book);
    }

    /**
     * Marks the item paid locally through PayHelper instead of re-querying, then refreshes the
     * buttons and the playlist page. hasReaderTab is not recomputed here, so the playlist is
     * updated only if the pager already had it.
     */
    private void onPeriodBought(PeriodGoods periodGoods) {
        PayHelper.markItemPaid(detailData.bookItem, periodGoods);
        detailData.purchaseState = 1;
        refreshBookState(getResources());
        bindViewerFragment();
    }

    /**
     * Uses a cached blurred bitmap when one exists. Otherwise it posts a LoadBlurTask to the main
     * handler, so the task starts after the current binding pass and reads detailData.bookItem at
     * that later time; onDestroy removes posts still pending.
     */
    private void loadBlurBackground(String coverUrl) {
        String cacheKey = CacheUtil.toCacheKey(coverUrl + ".detailBlur");
        Bitmap bitmap = VVPApplication.instance.memoryCache.get(cacheKey);
        if (bitmap == null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    new LoadBlurTask().executeOnExecutor(VVPApplication.instance.executor, detailData.bookItem);
                }
            });
        } else {
            blurImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Toggles every interactive view together, including the error view that retries, so taps are
     * ignored while a request is in flight.
     */
    private void setButtonsClickable(boolean clickable) {
        addShelfBtn.setClickable(clickable);
        leftBtn.setClickable(clickable);
        rightBtn.setClickable(clickable);
        shareBtn.setClickable(clickable);
        networkErrView.setClickable(clickable);
        coverImage.setClickable(clickable);
    }

    /**
     * Used for goodsType 0. A bought book shows the add-shelf button and turns the left button
     * into the download control (state 1); otherwise the left button becomes the shelf action
     * (state 3) and the separate add button is hidden.
     */
    private void updateAddShelfState(boolean hasBought, Resources resources) {
        if (hasBought) {
            addShelfBtn.setVisibility(View.VISIBLE);
            leftButtonState = 1;
            showDownloadStatus();
        } else {
            addShelfBtn.setVisibility(View.INVISIBLE);
            leftButtonState = 3;
            ViewTextHelper.setTextOrEmpty(leftBtn, getString(R.string.sts_11011));
        }
    }

    /**
     * Used for both stop and error; status 2 lets startDownload run again on the next left-button
     * click.
     */
    private void onDownloadStopped(Intent intent) {
        int downloadId = intent.getIntExtra("key_download_id", -1);
        if (downloadId != -1) {
            if (detailData != null && detailData.bookItem != null) {
                if (downloadId == detailData.bookItem.id) {
                    detailData.bookItem.downloadStatus = 2;
                    showDownloadStatus();
                }
            }
        }
    }

    private void updateShelfButtons(Resources resources) {
        // the book is in the shelf
        if (detailData.purchaseState == 1) {
            addShelfBtn.setClickable(false);
            addShelfBtn.setTextColor(resources.getColor(R.color.book_detail_has_add_bookshelf_text));
            ViewTextHelper.setTextOrEmpty(addShelfBtn, resources.getString(R.string.sts_11025));

            // When the left button is the shelf action (state 3), it is disabled and given the
            // same label as the add button; in other states it stays active for download.
            if (leftButtonState == 3) {
                leftBtn.setClickable(false);
                ViewTextHelper.setTextOrEmpty(leftBtn, resources.getString(R.string.sts_11025));
            } else {
                leftBtn.setClickable(true);
            }

        } else { // the book is not in the shelf
            addShelfBtn.setClickable(true);
            addShelfBtn.setTextColor(resources.getColor(R.color.white));
            ViewTextHelper.setTextOrEmpty(addShelfBtn, resources.getString(R.string.sts_11011));

            // Only the shelf-action label is restored; a download label set in another state is
            // kept.
            if (leftButtonState == 3) {
                ViewTextHelper.setTextOrEmpty(leftBtn, resources.getString(R.string.sts_11011));
            }
            leftBtn.setClickable(true);
        }
    }

    /**
     * Must run before registerReceiver and any request. On recreation the tag is taken from saved
     * state, so the receiver keeps matching the same actions and onDestroy cancels requests under
     * the same tag.
     */
    private void initArguments(Bundle savedInstanceState) {
        long createTime;

        Bundle bundle = getArguments();
        if (bundle != null) {
            bookId = bundle.getInt(EXTRA_BOOK_ID);
            sourceId = bundle.getString(EXTRA_SOURCE_ID);
            sourceType = bundle.getInt(EXTRA_SOURCE_TYPE);
            sourceTag = bundle.getString(EXTRA_SOURCE_TAG);
            createTime = bundle.getLong(EXTRA_CREATE_TIME);
        } else {
            bookId = -1;
            sourceType = FROM_INIT;
            sourceTag = "";
            sourceId = "";
            createTime = System.currentTimeMillis();
        }

        if (savedInstanceState == null) {
            // For example, a createTime of 42 yields the simple class name followed by 42.
            volleyTag = this.getClass().getSimpleName() + createTime;
        } else {
            volleyTag = savedInstanceState.getString("key_frag_volley_tag");
        }

        // Created in onCreate, so its posts run on the main thread's looper.
        uiHandler = new Handler();
    }

    /**
     * Opens the viewer at the given lesson for the loaded book; does nothing before detailData is
     * loaded.
     */
    private void requestPurchase(int lessonId) {
        if (detailData != null && detailData.bookItem != null) {
            ViewerManager.getInstance().openViewerWithLesson(hostActivity, detailData.bookItem.id,
                    true, detailData.bookItem.companyId, detailData.bookItem.companyIdentifier, detailData.bookItem.identifier,
                    detailData.bookItem.type, lessonId, false);
        }
    }

    /**
     * Start, wait and progress all set status 1, which shows the downloading label and makes
     * startDownload return early. A downloadMode of 0 is switched to 3 on the first such event;
     * other modes are kept.
     */
    private void onDownloadProgress(Intent intent) {
        int downloadId = intent.getIntExtra("key_download_id", -1);
        if (downloadId != -1) {
            if (detailData != null && detailData.bookItem != null) {
                if (downloadId == detailData.bookItem.id) {
                    if (detailData.bookItem.downloadMode == 0) {
                        detailData.bookItem.downloadMode = 3;
                    }
                    detailData.bookItem.downloadStatus = 1;
                    showDownloadStatus();
                }
            }
        }
    }

    /**
     * Used for goodsType 1 and 2. A non-zero periodType makes the left button the download action
     * (state 2), with text from CourseMenuUtil; periodType 0 makes it the shelf action (state 3).
     */
    private void updateLeftButton(Resources resources) {
        if (detailData.bookItem.periodType != 0) {
            addShelfBtn.setVisibility(View.VISIBLE);
            leftButtonState = 2;
            CourseMenuUtil.setLeftButtonText(leftBtn, detailData, resources);
        } else {
            addShelfBtn.setVisibility(View.INVISIBLE);
            leftButtonState = 3;
            ViewTextHelper.setTextOrEmpty(leftBtn, getString(R.string.sts_11011));
        }
    }

    /**
     * Only the first two actions carry volleyTag; all others are shared by every listener, so the
     * shelf, payment, series and download handlers compare item ids before acting.
     */
    private void registerReceiver() {
        receiver = new DetailReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(RECEIVER_KEY + volleyTag);
        filter.addAction("detail_fail" + volleyTag);
        filter.addAction("login_success");
        filter.addAction("logout_success");
        filter.addAction("book_detail_add_coll_success");
        filter.addAction("book_detail_del_coll_success");
        filter.addAction("book_pay_success");
        filter.addAction("series_buy_success_for_book");
        filter.addAction("pay_frag_get_book_success");
        filter.addAction("has_got_purchase");
        filter.addAction("quit_viewer");
        filter.addAction("download_wait");
        filter.addAction("download_start");
        filter.addAction("download_stop");
        filter.addAction("download_update_progress");
        filter.addAction("download_ok");
        filter.addAction("download_error");
        BroadcastHelper.registerReceiver(receiver, filter);
    }

    /**
     * Matches on the argument bookId rather than detailData, so it can act before the first load;
     * it reloads only when the second extra reports the book as obtained.
     */
    private void onPayFragmentBought(Intent intent) {
        BookInfo info = (BookInfo) intent.getSerializableExtra("key_worker_data");
        if (info != null && info.bookItem.id == bookId) {
            boolean hasBought = intent.getBooleanExtra("key_worker_data_2", false);
            if (hasBought) {
                reloadBook();
            }
        }
    }

    /**
     * Look for goodsType 2, whose right-button click goes to buyBook.
     */
    private void styleRightButtonOrange(Resources resources) {
        ViewTextHelper.setTextOrEmpty(rightBtn, getString(R.string.sts_12058));
        rightBtn.setBackground(resources.getDrawable(R.drawable.bg_corner_goods_detail_btn_right_orange));
    }

    /**
     * Does nothing before load; the share id is the numeric item id as a string.
     */
    private void shareBook() {
        if (detailData != null && detailData.bookItem != null) {
            String coverUrl = DeviceUtil.getCoverUrl(detailData.bookItem.type, detailData.bookItem.companyIdentifier,
                    detailData.bookItem.identifier, detailData.bookItem.coverUrl, false);

            ContentDialogs.showShareDialog(coverUrl, detailData.bookItem.id, detailData.bookItem.name,
                    getFragmentManager(), detailData.bookItem.companyId, detailData.bookItem.type,
                    ContentDialogs.shareDomain(), String.valueOf(detailData.bookItem.id));
        }
    }

    /**
     * Ignored until detailData is loaded.
     */
    private void onBookPaid(Intent intent) {
        // This local shadows the bookId field; it holds the id carried by the broadcast.
        int bookId = intent.getIntExtra("key_detail_item_id", -1);
        PeriodGoods periodGoods = (PeriodGoods) intent.getSerializableExtra("key_detail_period_goods");
        if (detailData != null && bookId == detailData.bookItem.id) {
            onPeriodBought(periodGoods);
        }
    }

    /**
     * Look for goodsType 1, whose right-button click opens the reader.
     */
    private void styleRightButtonGreen(Resources resources) {
        ViewTextHelper.setTextOrEmpty(rightBtn, getString(R.string.sts_12006));
        rightBtn.setBackground(resources.getDrawable(R.drawable.bg_corner_goods_detail_btn_right_green));
    }

    /**
     * Uses the same goodsType values as refreshBookState; any other value ignores the click.
     */
    private void onRightButtonClick() {
        if (goodsType == 1) {
            openViewer();

        } else if (goodsType == 0) {
            downloadBook();

        } else if (goodsType == 2) {
            buyBook();
        }
    }

    /**
     * The series list carries ids as strings, so the item id is converted before the lookup; a
     * matching book is fetched again rather than patched.
     */
    private void onSeriesBought(Intent intent) {
        ArrayList<String> serialList = (ArrayList<String>) intent.getSerializableExtra("KEY_SERIES_BOOK_ID_LIST");
        if (!serialList.isEmpty()) {
            if (detailData != null && detailData.bookItem != null) {
                if (serialList.contains(String.valueOf(detailData.bookItem.id))) {
                    reloadBook();
                }
            }
        }
    }

    /**
     * Look for goodsType 0, whose right-button click goes to downloadBook.
     */
    private void setRightButtonPrice(Resources resources) {
        CourseMenuUtil.setPriceButton(rightBtn, detailData.bookItem.type, resources);
        rightBtn.setBackground(resources.getDrawable(R.drawable.bg_corner_goods_detail_btn_right_green));
    }

    /**
     * Any state other than 1 to 3 ignores the click.
     */
    private void onLeftButtonClick() {
        switch (leftButtonState) {
            case 1:
                startDownload();
                break;
            case 2:
                downloadBook();
                break;
            case 3:
                addToShelf();
                break;
        }
    }

    /**
     * Only a result code of 1 replaces the data. Any other code leaves the previous data in
     * place and shows the error view with retry.
     */
    private void onDetailLoaded(Intent intent) {
        BookInfo info = (BookInfo) intent.getSerializableExtra("key_worker_data");
        if (info.status == 1) {
            detailData = info;
            // The member's shelf rows of the book (adding is local, the server does not know of it).
            if (!((ArrayList<?>) info.bookmarkInfo).isEmpty()) detailData.purchaseState = 1;
            // The info page receives the new data before bindDetailData replaces the pager
            // adapter.
            GoodsDetailBookInfoFragment infoFragment = getInfoFragment();
            if (infoFragment != null) {
                infoFragment.updateGoodsDetail(detailData);
            }
            BroadcastHelper.notifyBookDetailLoaded();

            bindDetailData();
        } else {
            showNetworkError();
        }
    }

    /**
     * The URL returned by the cover loader also keys the blurred bitmap in the memory cache.
     */
    private void updateCover(Resources resources) {
        String coverUrl = CourseMenuUtil.loadCoverUrl(detailData, coverImage, resources);
        CourseMenuUtil.setTypeFlag(typeFlagImage, detailData.bookItem.typeFlag);
        loadBlurBackground(coverUrl);
    }

    /**
     * Skips books already downloading (1) or finished (3); stopped or never-started books ask
     * ViewerManager to reset their PDF state.
     */
    private void startDownload() {
        if (detailData != null && detailData.bookItem != null) {
            if (detailData.bookItem.downloadStatus == 1
                    || detailData.bookItem.downloadStatus == 3) return;
            ViewerManager.getInstance().resetPdfStateAsync(detailData.bookItem.id, detailData.bookItem.type);
        }
    }

    /**
     * Example: the default actionMode 0, before any refresh, falls through to buyBook, which
     * returns when nothing is loaded.
     */
    private void onCoverClick() {
        if (actionMode == 2) {
            downloadBook();
        } else if (actionMode == 1) {
            openViewer();
        } else {
            buyBook();
        }
    }

    /**
     * Hands the loaded item to the host activity's reader.
     */
    private void openViewer() {
    	hostActivity.openReader(detailData.bookItem);
    }

    /**
     * Checks the network first; without it the host's login dialog is shown. Quantity 1 and a null
     * argument are passed as fixed values alongside the item's fields and customInfo.
     */
    private void buyBook() {
        if (ServerApi.isNetworkAvailable()) {
            if (detailData == null || detailData.bookItem == null) return;
            hostActivity.submitBuy(detailData.bookItem.id, 1, detailData.bookItem.type,
                    detailData.bookItem.name, detailData.bookItem.companyIdentifier, detailData.bookItem.identifier,
                    detailData.bookItem.companyId, detailData.bookItem.coverUrl, detailData.bookItem.extraInfo, null, detailData.bookItem.author, detailData.customInfo);
        } else {
            hostActivity.showLoginDialog();
        }
    }

    /**
     * Passes the loaded item to ViewerManager.openViewer; does nothing before load.
     */
    private void downloadBook() {
        if (detailData != null && detailData.bookItem != null) {
            ViewerManager.getInstance().openViewer(hostActivity, detailData.bookItem.id,
                    true, detailData.bookItem.companyId, detailData.bookItem.companyIdentifier, detailData.bookItem.identifier, detailData.bookItem.type);
        }
    }

    /**
     * Hides the error view before requesting; a failed request shows it again through
     * showNetworkError.
     */
    private void onNetworkRetry() {
        if (ServerApi.isNetworkAvailable()) {
            hostActivity.showToast(R.string.sts_14036);
            networkErrView.setVisibility(View.GONE);
            requestDetail(bookId, sourceId, sourceType, sourceTag);
        } else {
            hostActivity.showLoginDialog();
        }
    }

    /**
     * Does nothing without a user or loaded data. The add button stays disabled until the reply
     * with worker key 22 arrives; success or failure then rebuilds its state through
     * setPurchaseStatus. The request uses the argument bookId.
     */
    private void addToShelf() {
        if (VVPApplication.instance.user != null && detailData != null && detailData.bookItem != null) {
            addShelfBtn.setClickable(false);
            DetailWorker.addBookmark(volleyTag, 22, VVPApplication.instance.user.id, bookId,
                    1, detailData.bookItem.companyId, detailData.bookItem.companyIdentifier, detailData.bookItem.identifier);
        }
    }

    /**
     * Runs after the new adapter is set, since it looks up page 0 through the pager.
     */
    private void setupChildListeners() {
        GoodsDetailBookInfoFragment infoFragment = getInfoFragment();
        if (infoFragment != null) {
            infoFragment.setListeners(purchaseListener, shelfListener, downloadListener);
        }
    }

    /**
     * Page 1 exists only with the reader tab; a null lookup, for example before the page is
     * created, is skipped.
     */
    private void bindViewerFragment() {
        if (hasReaderTab) {
            MultimediaPlaylistFragment fragment = getViewerFragment();
            if (fragment != null) {
                fragment.setListener(this);
                fragment.updateData(detailData.bookItem, detailData.courseData);
            }
        }
    }

    /**
     * Relies on the adapter putting the playlist at index 1 and the info page at index 0.
     */
    private MultimediaPlaylistFragment getViewerFragment() {
        return (MultimediaPlaylistFragment) PagerFragmentHelper.getFragment(getChildFragmentManager(), viewPager, 1);
    }

    private GoodsDetailBookInfoFragment getInfoFragment() {
        return (GoodsDetailBookInfoFragment) PagerFragmentHelper.getFragment(getChildFragmentManager(), viewPager, 0);
    }

    /**
     * Registers this fragment for every click and for scroll and page events, then enables the
     * buttons.
     */
    private void bindEvents() {
        titleBar.setTitleClickListener(new TitleBarListener() {
            @Override
            public void onBackClick() {
                navListener.onClose();
            }
        });

        scrollLayout.setListener(this);
        viewPager.addOnPageChangeListener(this);

        addShelfBtn.setOnClickListener(this);
        leftBtn.setOnClickListener(this);
        rightBtn.setOnClickListener(this);
        shareBtn.setOnClickListener(this);
        networkErrView.setOnClickListener(this);
        coverImage.setOnClickListener(this);

        setButtonsClickable(true);
    }

    @Override
    protected void onContextAttached(Context context) {
        // The host must be a BaseActivity2; the cast fails otherwise.
        hostActivity = (BaseActivity2) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initArguments sets volleyTag, which registerReceiver needs for its tagged actions.
        initArguments(savedInstanceState);
        registerReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_good_detail_book, container, false);
        // Restores the saved detail before the views are bound, so the saved branch below can
        // rebind without a request.
        restoreState(savedInstanceState);
        bindViews(view);
        bindEvents();

        // With no book id, the screen stays empty and no request is sent.
        if (bookId != -1) {
            if (savedInstanceState == null) {
                requestDetail(bookId, sourceId, sourceType, sourceTag);
            } else {
                // Rebinds from the restored detailData; if that is null, bindDetailData shows the
                // error view.
                bindDetailData();
            }
        }

        // consume touches so they do not reach the views below this fragment
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels requests tagged by this instance, drops pending blur posts, then stops receiving
        // broadcasts.
        VVPApplication.instance.cancelRequests(volleyTag);
        uiHandler.removeCallbacksAndMessages(null);
        BroadcastHelper.unregisterReceiver(receiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SELECTED_TAB, selectedTab);
        outState.putBoolean(KEY_PENDING_LOAD, hasPendingLoad);
        // The whole detail is serialised, so a recreated fragment can rebind without a request.
        outState.putSerializable(KEY_DETAIL_DATA, detailData);
        // Read back under the same literal key in initArguments.
        outState.putString("key_frag_volley_tag", volleyTag);
    }

    // shows the download state on the left button of a paid book that can be bought
    private void showDownloadStatus() {
        // Example: status 2 (stopped) falls to the default label, as does any status other than 1
        // or 3.
        if (goodsType == 0 && detailData != null && detailData.bookItem != null
                && BookTypes.hasPaidMode(detailData.bookItem)) {
            if (detailData.bookItem.downloadStatus == 1) {
                ViewTextHelper.setTextOrEmpty(leftBtn, getString(R.string.sts_18008));
            } else if (detailData.bookItem.downloadStatus == 3) {
                ViewTextHelper.setTextOrEmpty(leftBtn, getString(R.string.sts_18010));
            } else {
                ViewTextHelper.setTextOrEmpty(leftBtn, getString(R.string.sts_18006));
            }
        }
    }

    private void onQuitViewer() {
        reloadBook();
    }

    /**
     * Full re-query with the cache allowed; used when login, payment or the viewer may have
     * changed the book's state.
     */
    private void reloadBook() {
        requestDetail(bookId, sourceId, sourceType, sourceTag);
    }

    /**
     * Re-enables the buttons so the error view can be tapped to retry.
     */
    private void showNetworkError() {
        networkErrView.setVisibility(View.VISIBLE);
        setButtonsClickable(true);
    }

    /**
     * Rebuilds the whole screen from detailData, with a new pager adapter on each call, so
     * repeated loads replace the pages.
     */
    private void bindDetailData() {
        if (detailData == null) {
            showNetworkError();

        } else {
            setButtonsClickable(true);
            networkErrView.setVisibility(View.GONE);
            // Every condition must hold; a null bookItem or missing course data leaves the pager
            // with the info page only.
            hasReaderTab = detailData.bookItem != null && BookTypes.hasPaidMode(detailData.bookItem)
                    && detailData.courseData != null ? true : false;
            pagerAdapter = new CoursePagerAdapter(getChildFragmentManager(), hasReaderTab, detailData, detailData.courseData,
                    detailData.bookItem, this, purchaseListener, shelfListener, downloadListener);
            viewPager.setAdapter(pagerAdapter);
            setupTabs();
            setupChildListeners();
            bindViewerFragment();

            ViewTextHelper.setTextOrEmpty(nameText, detailData.bookItem.name);
            ViewTextHelper.setTextOrEmpty(authorText, detailData.bookItem.author);
            Resources resources = getResources();
            updateCover(resources);
            // Must run before setBookPrice, which reads the goodsType computed here.
            refreshBookState(resources);
            CourseMenuUtil.applyShareStyle(shareBtn);

            CourseMenuUtil.setBookPrice(detailData, goodsType, resources, countText);

            updatePriceStyle();
            CourseMenuUtil.setPriceText(detailData.bookItem, resources, oriPriceText, curPriceText);
        }
    }

    /**
     * itemType 4 keeps the current style; 1 and 2 share one style, and every other type gets
     * another.
     */
    private void updatePriceStyle() {
        if (detailData.bookItem.itemType != 4) {
            if (detailData.bookItem.itemType == 1
                    || detailData.bookItem.itemType == 2) {
                curPriceText.setTextAppearance(hostActivity, R.style.tv_goods_detail_book_cur_price_text_style);
            } else {
                curPriceText.setTextAppearance(hostActivity, R.style.tv_goods_detail_book_cur_price);
            }

        }
    }

    /**
     * The tab strip is attached only for the two-page pager; with one page the container is hidden
     * and selectedTab is not applied.
     */
    private void setupTabs() {
        if (hasReaderTab) {
            slidingTabs.setViewPager(viewPager, new String[]{ getString(R.string.sts_11034), getString(R.string.sts_10009) });
            // Switched without animation, so a restored tab appears directly.
            viewPager.setCurrentItem(selectedTab, false);
            tabContainer.setVisibility(View.VISIBLE);
        } else {
            tabContainer.setVisibility(View.GONE);
        }
    }

    /*
     * ===============================================================
     * interface callback
     * ===============================================================
     */
    @Override
    public void setTitleAlpha(float alpha) {
        // Called by the scroll layout registered in bindEvents, which supplies the alpha.
        titleBgView.setAlpha(alpha);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // Kept so onSaveInstanceState can restore the same page.
        selectedTab = position;
    }

    /**
     * Builds the blurred header background from the cover bitmap already in the memory cache. If
     * the cover is not cached yet, it returns null and the background stays as it is; nothing
     * retries. A blurred bitmap is cached under the cover URL plus the blur suffix.
     */
    private class LoadBlurTask extends AsyncTask<BookItem, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(BookItem... param) {
            BookItem bookItem = param[0];
            Bitmap blurBitmap = null;

            if (bookItem != null) {
                String coverUrl = DeviceUtil.getCoverUrl(bookItem.type, bookItem.companyIdentifier,
                        bookItem.identifier, bookItem.coverUrl, false);
                String cacheKey = CacheUtil.toCacheKey(coverUrl);

                Bitmap coverBitmap = VVPApplication.instance.memoryCache.get(cacheKey);
                if (coverBitmap != null) {
                    blurBitmap = DeviceUtil.blur(coverBitmap, 30, 2);

                    if (blurBitmap != null) {
                        VVPApplication.instance.memoryCache.put(CacheUtil.toCacheKey(coverUrl + ".detailBlur"), blurBitmap);
                    }
                }
            }

            return blurBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // A null result leaves the current image.
            if (result != null) {
                blurImage.setImageBitmap(result);
            }
        }
    }

	/*
	 * ===============================================================
	 * transfer method from other fragment
	 * ===============================================================
	 */

    @Override
    public void onLessonClick() {
        // A lesson tap on the playlist page opens the reader for the whole book.
        openViewer();
    }

    @Override
    public void onPreviewLessonClick(BookItem bookItem, CourseItem courseItem) {
        // A preview tap opens the viewer at that lesson.
        requestPurchase(courseItem.lessonId);
    }

    @Override
    public void onRestrictedClick() {
        // A restricted tap starts the buy flow.
        buyBook();
    }

    /**
     * The lesson download and switch callbacks do nothing on this screen.
     */
    @Override
    public void onDownloadPauseClick(CourseItem courseItem) {

    }

    @Override
    public void onDownloadStartClick(CourseItem courseItem) {

    }

    @Override
    public void onLessonSwitch(CourseItem courseItem) {

    }

    @Override
    public void onLockedClick() {
    }

    @Override
    public void onClick(View v) {
        // Each case handles a view registered in bindEvents; clicks fire only while
        // setButtonsClickable has them enabled.
        switch (v.getId()) {
            case R.id.btn_goods_detail_book_share:
                shareBook();
                break;

            case R.id.btn_goods_detail_book_action_add_shelf:
                addToShelf();
                break;

            case R.id.btn_goods_detail_book_action_left:
                onLeftButtonClick();
                break;

            case R.id.btn_goods_detail_book_action_right:
                onRightButtonClick();
                break;

            case R.id.niv_goods_detail_book_cover:
                onCoverClick();
                break;

            case R.id.layout_goods_detail_network_err:
                onNetworkRetry();
                break;
        }
    }


}
