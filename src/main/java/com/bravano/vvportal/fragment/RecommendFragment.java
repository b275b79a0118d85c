/*
 * Shows the recommend page of the book store using the shared BookStoreListFragment list logic,
 * and adds a title bar filled from the app info plus a message-count badge.
 */
package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.callback.MessageCountCallback;
import com.bravano.vvportal.filecache.AppInitHelper;
import com.bravano.vvportal.recyclerfragment.BookStoreListFragment;

public class RecommendFragment extends BookStoreListFragment implements MessageCountCallback {

    public static RecommendFragment newInstance() {
        return new RecommendFragment();
    }


    /**
     * Clears the title bar and refills it from the application's app info; it runs after the
     * initial load and again when the app info arrives.
     */
    private void reloadOnUiThread() {
        titleBar.reset();
        titleBar.setTitle(VVPApplication.instance.appInfo.title, VVPApplication.instance.appInfo.subtitle);
    }

    @Override
    protected void loadInitialData(Bundle b) {
        super.loadInitialData(b);

        reloadOnUiThread();
    }

    public void setMessageCount(int count) {
        // titleBar is bound in onCreateView, so counts sent before then are dropped.
        if (titleBar != null) titleBar.setTVMsgCount(count);
    }

    @Override
    protected void onAppInfoLoaded() {
        reloadOnUiThread();
        bookStoreActivity.checkForceLogin();
    }

    @Override
    public void refreshContent() {

        // A refresh resends the recommend-data request, reloads the page, re-checks the app info
        // under this fragment's request tag and asks the activity to refresh the whole store.
        sendRecDataBroadcast(true, false, false);
        loadPageData(true);

        AppInitHelper.checkAppInfo(volleyTag, volleyTag);
        bookStoreActivity.refreshBookStore();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here so the activity can push unread counts into setMessageCount.
        bookStoreActivity.setMessageCountCallback(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageParams(1, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recommend, container, false);

        loadPagerPositions();

        // Views are bound before loadInitialData, because its reloadOnUiThread call writes to
        // titleBar.
        bindViews(view, R.id.ptr_recommend, R.id.stb_rec);

        initRecyclerView();

        setupListeners(view);

        loadInitialData(savedInstanceState);

        view.setBackgroundColor(VVPApplication.instance.theme.backgroundColor);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
