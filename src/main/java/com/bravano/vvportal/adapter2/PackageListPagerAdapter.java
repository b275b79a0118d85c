/*
 * Splits a Series' books into fragment pages of six, each a BookshelfSeriesFragment made from that
 * page's items and its position. getItemPosition returns POSITION_NONE, so setData and its
 * notifyDataSetChanged make the pager recreate all pages.
 */
package com.bravano.vvportal.adapter2;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.fragment.BookshelfSeriesFragment;

import java.util.ArrayList;

public class PackageListPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<BookItem> items;

    public PackageListPagerAdapter(FragmentManager fm, Series series) {
        super(fm);
        if (series == null) {
            items = new ArrayList<>();
        } else {
            // Keeps the series' own list, so setData's clear and refill change that list too.
            items = series.books;
        }
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public int getCount() {
        int size = items.size();
        return size == 0 ? 0 : size % 6 == 0 ? size / 6 : size / 6 + 1;
    }

    @Override
    public Fragment getItem(int position) {
        // Page p starts at item p*6; with 14 items, page 2 takes items 12 and 13 and stops at the
        // end of the list.
        int pos = position * 6;
        ArrayList<BookItem> list = new ArrayList<>();
        int size = items.size();
        int addSize = size < 6 ? size : 6;
        for (int i = 0; i < addSize; i++) {
            if (pos + i <= size - 1) list.add(items.get(pos + i));
            else break;
        }
        return BookshelfSeriesFragment.newInstance(list, position);
    }

    public boolean setData(Series info) {
        ArrayList<BookItem> books = info.books == null ? null : new ArrayList<>(info.books);
        items.clear();
        boolean isEmpty = true;
        if (books != null && !books.isEmpty()) {
            isEmpty = false;
            items.addAll(books);
        }
        notifyDataSetChanged();
        // True when the new series has no books; the pager has already been told to refresh by
        // then.
        return isEmpty;
    }
}
