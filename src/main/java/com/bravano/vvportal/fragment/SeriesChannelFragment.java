/*
 * Shows one series' page inside the pull-to-refresh recycler list supplied by
 * RecyclerListFragment. The series and channel arrive serialized in the arguments. With a series
 * present, onCreate sets the page parameters from its id, and onCreateView runs the base-class
 * set-up steps and loads data; without one, it returns only the themed layout. Callbacks are
 * injected through setDependencies and handed to the adapter built in createAdapter. A title home
 * click goes to the more listener, and onSearch reports onDataReady.
 */
package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.adapter.PullRefreshBookAdapter;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefresh;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.filecache.ThemePreferences;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.callback.BookStoreCallback;
import com.bravano.vvportal.listener.CallbackHandler;
import com.bravano.vvportal.listener.CategoryItemListener;
import com.bravano.vvportal.listener.CategoryListener;
import com.bravano.vvportal.listener.ChannelActionListener;
import com.bravano.vvportal.listener.ClickHandler;
import com.bravano.vvportal.recyclerfragment.RecyclerListFragment;

public class SeriesChannelFragment extends RecyclerListFragment
        implements PullRefresh.OnRefreshListener, ChannelActionListener {
    /**
     * Supplied by setDependencies; onSearch calls it.
     */
    private SeriesChannelListener listener;

    private Series series;
    private Channel channel;

    private BookItemListener itemListener;
    private CategoryListener categoryListener;
    private CategoryItemListener categoryItemListener;
    private CallbackHandler callbackHandler;
    private BookStoreCallback moreListener;
    /**
     * All of these are handed to the adapter in createAdapter, so setDependencies must run before
     * the adapter is built for the adapter to receive non-null values.
     */
    private ClickHandler clickHandler;

    public static SeriesChannelFragment newInstance(Channel channel, Series series, long tag) {
        Bundle args = new Bundle();
        args.putLong("tag", tag);
        args.putSerializable("series", series);
        args.putSerializable("channel", channel);
        SeriesChannelFragment fragment = new SeriesChannelFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstance) {
        super.onCreate(savedInstance);
        Bundle bundle = getArguments();
        if (bundle != null) {
            series = (Series) bundle.getSerializable("series");
            channel = (Channel) bundle.getSerializable("channel");
        }

        // Page parameters are set only when a series is present; the same id later selects the
        // page name in loadInitialData.
        if (series != null) {
            setPageParams(series.id, -2);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_series_channel, container, false);
        // With a null series, none of the list set-up runs, and only the layout with the theme
        // background is returned.
        if (series != null) {
            // Order matters here: loadInitialData writes to titleBar, so it runs after the view
            // binding and the recycler set-up.
            loadPagerPositions();
            bindViews(v, R.id.ptr_series_channel, R.id.stb_series_channel);
            initRecyclerView();
            setupListeners(v);
            loadInitialData(savedInstanceState);
            sendRecDataBroadcast(true, false, false);
            loadPageData(true);
        }
        // The theme background is applied whether or not a series is present.
        v.setBackgroundColor(VVPApplication.instance.theme.backgroundColor);
        return v;
    }

    @Override
    protected void loadInitialData(@Nullable Bundle savedInstanceState) {
        // The only shown call is inside the series != null branch of onCreateView, so series is
        // non-null here. The title is cleared first, then set from ThemePreferences.
        titleBar.setTitle("");
        String titleName = ThemePreferences.getPageName(series.id);
        titleBar.setTitle(titleName);
    }

    @Override
    protected PullRefreshBookAdapter createAdapter(int pagerIndex) {
        return new PullRefreshBookAdapter(pagerIndex, bookStoreActivity, refreshView,
                isTypeOne, isTypeFour, isTypeThreeOrFive, pagerPositions,
                this, itemListener, categoryListener, clickHandler, categoryItemListener, callbackHandler);
    }

    @Override
    protected void onTitleHomeClick() {
        // A title home click is forwarded to the more listener, which must have been set through
        // setDependencies.
        moreListener.onMoreClick();
    }

    /**
     * Title menu clicks do nothing on this page.
     */
    @Override
    protected void onTitleMenuClick() {
    }

    /**
     * Loaded app info causes no action here.
     */
    @Override
    protected void onAppInfoLoaded() {
    }

    @Override
    protected void onSearch(String keyword) {
        // The keyword is ignored; only the listener is told that data is ready.
        listener.onDataReady();
    }

    public void setDependencies(BookStoreCallback moreListener,
                                BookItemListener itemListener,
                                CategoryListener categoryListener,
                                CallbackHandler callbackHandler,
                                SeriesChannelListener listener,
                                ClickHandler clickHandler,
                                CategoryItemListener categoryItemListener) {

        this.categoryItemListener = categoryItemListener;
        this.clickHandler = clickHandler;
        this.listener = listener;
        this.moreListener = moreListener;
        this.itemListener = itemListener;
        this.categoryListener = categoryListener;
        this.callbackHandler = callbackHandler;
    }

    @Override
    public void onDestroy() {
        // Adds nothing beyond the base-class teardown.
        super.onDestroy();
    }

    /**
     * Implemented by the host to learn when onSearch fires.
     */
    public interface SeriesChannelListener {
        void onDataReady();
    }
}
