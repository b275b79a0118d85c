/*
 * Ties the list to the hosting store activity: the activity fills several listener slots of the
 * adapter, and search, menu and home actions go straight to it.
 */
package com.bravano.vvportal.recyclerfragment;

import android.os.Bundle;

import com.bravano.vvportal.adapter.PullRefreshBookAdapter;

public abstract class BookStoreListFragment extends RecyclerListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected PullRefreshBookAdapter createAdapter(int pageId) {
        return new PullRefreshBookAdapter(pageId, bookStoreActivity, refreshView, isTypeOne, isTypeFour, isTypeThreeOrFive, pagerPositions,
                this, bookStoreActivity, bookStoreActivity, bookStoreActivity, bookStoreActivity, bookStoreActivity);
    }

    @Override
    protected void loadInitialData(Bundle savedInstanceState) {
        // A restored fragment skips this request. Otherwise it asks for database-backed data
        // without clearing pager positions or scrolling.
        if (savedInstanceState == null) {
            sendRecDataBroadcast(true, false, false);
        }
    }

    protected void onSearch(String cateId) {
        bookStoreActivity.showSearch(cateId);
    }

    @Override
    protected void onTitleMenuClick() {
        bookStoreActivity.showMenu();
    }

    @Override
    protected void onTitleHomeClick() {
        bookStoreActivity.goHome();
    }
}
