/*
 * Shows one book category as a horizontal strip of its subcategories above a paged grid of books,
 * and loads the books for whichever strip entry is selected. Position 0 of the strip stands for
 * the whole category, so newInstance puts an entry with id -1 at the head of the children list,
 * and loadPage then queries by category.id instead. Requests run on the application executor. Raw
 * results go to MoreWorker under requestTag and come back as broadcasts, which ActionReceiver
 * turns into adapter updates, page counting and changes to the loadingMore and noMoreData flags.
 * Scrolling down to the last item loads the next page, while choosing another strip entry or a
 * login or logout broadcast restarts from page 0.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bravano.vvportal.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.customview.commontitlebar.TitleBarListener;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.CategoryChild;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.listener.BookmarkListener;
import com.bravano.vvportal.callback.BookStoreCallback;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.recyclerview.CustomItemAnimator;
import com.bravano.vvportal.adapter.BookListAdapter2;
import com.bravano.vvportal.adapter.CategoryAdapter;
import com.bravano.vvportal.recycler.holder.CategoryHolder;
import com.bravano.vvportal.task.StatTask;
import com.bravano.vvportal.worker.MoreWorker;

import java.util.ArrayList;

public class CategoryFragment extends BaseFragment implements CategoryHolder.CategorySelectListener {
    private BaseActivity2 activity;
    private SuperTitleBar titleBar;
    private View rootView;
    private RecyclerView categoryList;
    private RecyclerView bookList;
    /**
     * Ties this fragment's requests to its broadcast action names, so it must hold the same value
     * when registerReceiver builds the filter and when requests are sent; that is why it is
     * restored from saved state rather than rebuilt.
     */
    private String requestTag;
    private Category category;
    private CategoryAdapter categoryAdapter;
    private BookListAdapter2 bookAdapter;
    private int spanCount;
    private GridLayoutManager gridLayoutManager;
    private CategoryClickListener config;
    private BookStoreCallback callback;
    private BookmarkListener titleListener;
    private BookItemListener itemListener;
    private ArrayList<BookItem> books;
    /**
     * Index into category.children, where 0 means the whole category and larger values mean a
     * subcategory.
     */
    private int categoryPosition;
    /**
     * Y of the previous touch event, used only to work out scrollDown.
     */
    private float lastTouchY;
    /**
     * Next page to request, starting at 0; page 0 replaces the adapter's books while later pages
     * append to them.
     */
    private int morePage;
    /**
     * Set once a page comes back empty, and blocks further scroll-triggered loads until
     * resetAndLoad clears it.
     */
    private boolean noMoreData;
    /**
     * Blocks a second scroll-triggered request while one is still pending.
     */
    private boolean loadingMore;
    private boolean scrollDown;
    private Handler handler;
    private Toast toast;
    private ActionReceiver receiver;
    private Channel channel;

    public static CategoryFragment newInstance(Category category, long tag, Channel channel) {
        Bundle bundle = new Bundle();
        bundle.putLong("tag", tag);
        bundle.putSerializable("data", category);
        bundle.putSerializable("channel", channel);

        if (category != null) {
            int channelType = channel == null ? 0 : channel.type;

            // Make sure the first child is the entry with id -1
            if (!category.children.isEmpty()) {
                // Only the head is checked, so a list that already starts with the -1 entry, as
                // when the same Category is passed again, does not get a second one.
                if (category.children.get(0).id != -1) {
                    category.children.add(0, new CategoryChild(-1, -1, VVPApplication.instance.getResources().getString(R.string.sts_20003), -1, -1, -1, channelType));
                }
            } else {
                // An empty list still gets the entry, so position 0 always exists.
                category.children.add(0, new CategoryChild(-1, -1, VVPApplication.instance.getResources().getString(R.string.sts_20003), -1, -1, -1, channelType));
            }
        }

        CategoryFragment fragment = new CategoryFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Chooses the id for the selected strip position: position 0 uses the parent category's id,
     * never the -1 child stored at index 0, and an out-of-range position sends no request.
     */
    private void loadPage(final int ipage) {
        if(ServerApi.isNetworkAvailable()) {
            if (categoryPosition == 0) {
                requestBooks(ipage, category.id, false);
            } else {
                CategoryChild subCategory = null;
                if (categoryPosition >= 0 && categoryPosition < category.children.size()) {
                    subCategory = category.children.get(categoryPosition);
                }

                if (subCategory != null) {
                    requestBooks(ipage, subCategory.id, false);
                }
            }
        } else {
            activity.showNetworkError();
        }
    }

    /**
     * The response is not parsed here: MoreWorker.fetchMoreData receives it together with
     * requestTag, and the outcome reaches ActionReceiver as a broadcast, while a failure or a
     * thrown exception clears loadingMore and shows the network error directly.
     */
    private void requestBooks(final int ipage, final int categoryId, final boolean isBookStore) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerApi.getCategoryBook(channel == null ? 0 : channel.type, categoryId, ipage, isBookStore, requestTag, new ApiCallback() {
                        @Override
                        public void onSuccess(String result) {
                            MoreWorker.fetchMoreData(requestTag, result);
                        }

                        @Override
                        public void onFail() {
                            finishLoading();
                            activity.showNetworkError();
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    finishLoading();
                    activity.showNetworkError();
                }
            }
        });
    }

    private void readArguments(Bundle savedInstanceState) {
        // Used when there are no arguments, so the tag is then the current time in milliseconds.
        long tag = System.currentTimeMillis();

        Bundle args = getArguments();
        if (args != null) {
            category = (Category) args.getSerializable("data");
            channel = (Channel) args.getSerializable("channel");
            tag = args.getLong("tag");
        }

        initRequestTag(savedInstanceState, tag);
    }

    /**
     * On a fresh start the tag is the class name plus the numeric tag, e.g. CategoryFragment42;
     * after recreation the saved tag is reused, so broadcasts keyed to the earlier tag still
     * match.
     */
    private void initRequestTag(Bundle savedInstanceState, long tag) {
        if (savedInstanceState == null) {
            requestTag = getClass().getSimpleName() + tag;
        } else {
            requestTag = savedInstanceState.getString("key_frag_volley_tag");
        }
    }

    @Override
    protected void onContextAttached(Context context) {
        this.activity = (BaseActivity2) getActivity();
    }

    public void setCallbacks(BookItemListener itemListener, BookStoreCallback callback, BookmarkListener titleListener) {
        this.itemListener = itemListener;
        this.callback = callback;
        this.titleListener = titleListener;
    }

    private void bindViews(View view) {
        titleBar = (SuperTitleBar) view.findViewById(R.id.stb_category);
        categoryList = (RecyclerView) view.findViewById(R.id.rv_category_child);
        bookList = (RecyclerView) view.findViewById(R.id.rv_category_book);
    }

    /**
     * Starts a StatTask with the total book count, the selected id and the load mode, and skips it
     * when getCurrentId finds no valid selection.
     */
    private void loadCounts(int size) {
        int loadMode = getLoadMode();
        int currentId = getCurrentId();
        if (currentId != -1) {
            new StatTask().executeOnExecutor(VVPApplication.instance.executor, size, currentId, loadMode);
        }
    }

    /**
     * Returns the parent category's id for position 0, the child's id for positions 1 to size-1,
     * and -1 otherwise; e.g. with four children, position 4 yields -1.
     */
    public int getCurrentId() {
        int currentId = -1;

        Object selectedItem = null;
        if (categoryPosition == 0) {
            selectedItem = category;
        } else if (categoryPosition > 0 && categoryPosition < category.children.size()) {
            selectedItem = category.children.get(categoryPosition);
        }

        if (selectedItem != null) {
            currentId = selectedItem instanceof Category ? ((Category) selectedItem).id : ((CategoryChild) selectedItem).id;
        }

        return currentId;
    }

    /**
     * Books always come from the activity's cache, but the paging fields are restored only when
     * there is saved state; otherwise they keep their defaults of 0 and false.
     */
    private void restoreState(Bundle savedState) {
        books = activity.getBookCache().load();
        if (savedState != null) {
            morePage = savedState.getInt("KEY_MORE_PAGE", 0);
            noMoreData = savedState.getBoolean("KEY_MORE_DO_NOT_NEED", false);
            categoryPosition = savedState.getInt("KEY_CATEGORY_POSITION", 0);
        }
    }

    /**
     * Does nothing when the arguments carried no category, which leaves both lists without
     * adapters. Otherwise it requests morePage, so after recreation loading resumes from the saved
     * page rather than page 0.
     */
    private void setupContent() {
        if (category != null) {
            rootView.setBackgroundColor(VVPApplication.instance.theme.backgroundColor);
            titleBar.setTitle(category.name);
            syncCategorySelection();
            setupCategoryList();
            setupBookList();
            loadPage(morePage);
        }
    }

    /**
     * Clamps an out-of-range position back to 0, e.g. a saved position 5 with three children, then
     * sets selected on that one child and clears it on every other.
     */
    private void syncCategorySelection() {
        int position = categoryPosition;
        if (position < 0 || position >= category.children.size()) {
            position = 0;
            categoryPosition = position;
        }

        int categorySize = category.children.size();
        for (int i = 0; i < categorySize; i++) {
            CategoryChild categoryItem = category.children.get(i);
            categoryItem.selected = i == position;
        }
    }

    /**
     * The span count from CategoryClickListener goes both to the grid and to the adapter, so the
     * two agree on the number of columns.
     */
    private void setupBookList() {
        bookList.setHasFixedSize(true);
        gridLayoutManager = new GridLayoutManager(VVPApplication.instance, spanCount);
        bookList.setLayoutManager(gridLayoutManager);
        bookAdapter = new BookListAdapter2(activity, books, config, spanCount, itemListener);
        bookList.setItemAnimator(new CustomItemAnimator());
        bookList.setAdapter(bookAdapter);
    }

    private void setupListeners() {
        titleBar.setTitleClickListener(new TitleBarListener() {
            @Override
            public void onBackClick() {
                callback.onClose();
            }

            @Override
            public void onRightClick() {
                titleListener.onBookmarkClick(null);
            }
        });

        // Track whether the finger is moving upwards, i.e. the list scrolls down
        bookList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        lastTouchY = event.getY();
                    }
                    break;
                    case MotionEvent.ACTION_MOVE: {
                        float currentY = event.getY();
                        // A negative change means the finger moved up; e.g. moving from y 300 to
                        // 280 gives -20, so scrollDown becomes true.
                        scrollDown = (currentY - lastTouchY) < 0;
                        lastTouchY = currentY;
                    }
                    break;
                    case MotionEvent.ACTION_CANCEL: {
                        lastTouchY = 0;
                    }
                    break;
                    default:
                        break;
                }
                // Returning false leaves the event to RecyclerView, so scrolling itself still
                // works.
                return false;
            }
        });

        bookList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Load the next page once the last item is reached while scrolling down
                if (gridLayoutManager.findLastVisibleItemPosition() == gridLayoutManager.getItemCount() - 1) {
                    // With 20 items loaded, a load starts only when position 19 is the last
                    // visible one and the most recent move was upward.
                    if (scrollDown) {
                        // noMoreData stops requests past the end of the data, and loadingMore
                        // stops duplicate requests while a page is pending.
                        if (!noMoreData && !loadingMore) {
                            if (ServerApi.isNetworkAvailable()) {
                                activity.showToast(R.string.sts_14036);
                                // startLoading runs before loadPage, so a further scroll-state
                                // change during the request is ignored.
                                startLoading();
                                loadPage(morePage);
                            } else {
                                activity.showNetworkError();
                            }
                        }
                    }
                }
            }
        });
    }

    private void setupCategoryList() {
        categoryList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        categoryList.setLayoutManager(layoutManager);
        categoryAdapter = new CategoryAdapter(activity, category, this);
        categoryList.setItemAnimator(new CustomItemAnimator());
        categoryList.setAdapter(categoryAdapter);
    }

    private void finishLoading() {
        loadingMore = false;
    }

    private void startLoading() {
        loadingMore = true;
    }

    private void cancelToast() {
        if (toast != null) {
            toast.cancel();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // readArguments must run before registerReceiver, because the broadcast action names
        // include requestTag.
        readArguments(savedInstanceState);
        handler = new Handler();
        config = new CategoryClickListener(getResources());
        spanCount = config.spanCount;
        registerReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_category, container, false);
        // restoreState fills books before setupContent hands them to the adapter, and bindViews
        // must run before setupContent and setupListeners because both use the bound views.
        restoreState(savedInstanceState);
        bindViews(rootView);
        setupContent();
        setupListeners();
        // Consume touches so they don't reach the views underneath
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return rootView;
    }

    /**
     * The success and fail actions carry requestTag, so only broadcasts for this instance's
     * requests match, while the login and logout actions are shared by all receivers.
     */
    private void registerReceiver() {
        receiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("more_success" + requestTag);
        filter.addAction("more_fail" + requestTag);
        filter.addAction("login_success");
        filter.addAction("logout_success");
        BroadcastHelper.registerReceiver(receiver, filter);
    }

    private void reloadData() {
        resetAndLoad();
    }

    /**
     * Cancels pending requests under requestTag before resetting, then clears the paging flags and
     * the list and loads page 0, which ActionReceiver treats as a replacement rather than an
     * append.
     */
    private void resetAndLoad() {
        VVPApplication.instance.cancelRequests(requestTag);
        morePage = 0;
        loadingMore = false;
        noMoreData = false;
        bookAdapter.clearBooks();
        loadPage(morePage);
    }

    /**
     * Returns 2 when the whole category at position 0 is selected and 1 for a subcategory.
     */
    public int getLoadMode() {
        int loadMode = 2;
        if (categoryPosition == 0) {
            loadMode = 2;
        } else {
            loadMode = 1;
        }
        return loadMode;
    }

    /**
     * Undoes what onCreate set up: pending requests, queued handler work and the receiver
     * registration.
     */
    @Override
    public void onDestroy() {
        VVPApplication.instance.cancelRequests(requestTag);
        handler.removeCallbacksAndMessages(null);
        BroadcastHelper.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onCategoryClick(int position, boolean sub, CategoryChild subCategory) {
        if (categoryPosition != position) {
            category.children.get(categoryPosition).selected = false;
            categoryAdapter.refreshItem(categoryPosition);
            categoryPosition = position;
            category.children.get(categoryPosition).selected = true;
            categoryAdapter.refreshItem(categoryPosition);
            resetAndLoad();
        }
    }

    class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after the activity is gone are dropped.
            if (BroadcastHelper.isActivityDestroyed(activity)) {
                return;
            }

            String action = intent.getAction();
            if (action.equals("more_success" + requestTag)) {
                ArrayList<BookItem> showBooks = (ArrayList<BookItem>) intent.getSerializableExtra("key_worker_data");
                int size = showBooks.size();
                // An empty page marks the end of the data, but morePage still advances below.
                if (size == 0) {
                    noMoreData = true;
                }

                // Page 0 replaces the list, and later pages are appended with a scroll to the
                // first new book; e.g. with 20 books held and 20 more arriving, insertIndex is 20.
                if (morePage == 0) {
                    bookAdapter.setBooks(showBooks);
                } else {
                    final int insertIndex = bookAdapter.getCount();
                    bookAdapter.appendBooks(showBooks);
                    // Posted so the scroll runs after the adapter change has been applied.
                    bookList.post(new Runnable() {
                        @Override
                        public void run() {
                            bookList.scrollToPosition(insertIndex);
                        }
                    });
                }
                morePage++;

                // Once the end is reached, the final book count is reported through loadCounts.
                if (noMoreData) {
                    int loadMode = getLoadMode();
                    if (loadMode == 1 || loadMode == 2) {
                        loadCounts(bookAdapter.getCount());
                    }
                }
                finishLoading();
                cancelToast();
            } else if (action.equals("more_fail" + requestTag)) {
                // A failure clears loadingMore, so a further scroll can retry the same page.
                finishLoading();
                cancelToast();
                activity.showNetworkError();
            } else if (action.equals("login_success")) {
                reloadData();
            } else if (action.equals("logout_success")) {
                reloadData();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves requestTag and the paging state for initRequestTag and restoreState, and stores
        // the current books in the activity's cache, where restoreState reads them back.
        super.onSaveInstanceState(outState);
        outState.putString("key_frag_volley_tag", requestTag);
        outState.putInt("KEY_MORE_PAGE", morePage);
        outState.putBoolean("KEY_MORE_DO_NOT_NEED", noMoreData);
        outState.putInt("KEY_CATEGORY_POSITION", categoryPosition);
        activity.getBookCache().save(bookAdapter.getBooks());
    }
}
