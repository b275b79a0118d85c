package com.bravano.vvportal.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;

/**
 * The launcher: the store with its main tabs (Recommend, Discover, Bookshelf, Personal) in a pager
 * and the tab bar below.
 */
public class BookStoreActivity extends BaseActivity2 implements BaseFragment.FragmentListener {

    private ViewPager mainPager;
    private ViewGroup tabBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_store);
        mainPager = findViewById(R.id.vp_main);
        tabBar = findViewById(R.id.ll_tabs);
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            final int page = i;
            tabBar.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(page);
                }
            });
        }
        selectTab(0);
    }

    private void selectTab(int page) {
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            tabBar.getChildAt(i).setSelected(i == page);
        }
        if (mainPager.getAdapter() != null) mainPager.setCurrentItem(page, false);
    }

    @Override
    public void onFragmentCreated(Fragment fragment) {
    }
}
