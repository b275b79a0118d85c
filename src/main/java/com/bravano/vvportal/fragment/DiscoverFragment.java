/*
 * Builds the discover screen on top of BookStoreListFragment, supplying its own layout and view
 * ids and leaving loading and list handling to the base class. onCreateView calls the base setup
 * steps in a fixed order, ends with loadInitialData, and then applies the theme background.
 * refreshContent sends a broadcast and then reloads the page data.
 */
package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.recyclerfragment.BookStoreListFragment;
import com.bravano.vvportal.listener.DiscoverCallback;

public class DiscoverFragment extends BookStoreListFragment implements DiscoverCallback {
    public static DiscoverFragment newInstance() {
        return new DiscoverFragment();
    }

    @Override
    protected void loadInitialData(Bundle savedInstanceState) {
        super.loadInitialData(savedInstanceState);
    }

    @Override
    public void refreshContent() {
        sendRecDataBroadcast(true, false, false);
        loadPageData(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reports this fragment to fragmentListener once the activity has been created.
        fragmentListener.onFragmentCreated(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the page parameters are in place before onCreateView starts loading.
        setPageParams(3, 1);
    }

    @Override
    protected void onAppInfoLoaded() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover, container, false);

        loadPagerPositions();

        bindViews(view, R.id.ptr_discover, R.id.stb_dis);

        initRecyclerView();

        setupListeners(view);

        // Called last, after the views, recycler view and listeners it relies on have been set up.
        loadInitialData(savedInstanceState);

        view.setBackgroundColor(VVPApplication.instance.theme.backgroundColor);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
