/*
 * Splits a list of BookItems into BookDetailPagerFragment pages of pageSize items each, with the
 * last page taking whatever remains. Each fragment the pager instantiates, new or restored, gets
 * the click callback in instantiateItem.
 */
package com.bravano.vvportal.adapter2;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.fragment.BookDetailPagerFragment;
import com.bravano.vvportal.listener.BookClickListener;

import java.util.ArrayList;

public class PackagePagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<BookItem> items;
    private final int pageSize;
    private final BookClickListener callback;

    public PackagePagerAdapter(FragmentManager fm, ArrayList<BookItem> items, int pageSize, BookClickListener bookClickListener) {
        super(fm);
        if (items != null) {
            this.items = items;
        } else {
            this.items = new ArrayList<>();
        }
        this.pageSize = pageSize;
        this.callback = bookClickListener;
    }

    @Override
    public Fragment getItem(int position) {
        int size = getCount();
        ArrayList<BookItem> list = new ArrayList<>();
        if (size == 1) {
            // With a single page, the fragment gets the adapter's own list rather than a copy.
            list = items;
        } else {
            int pos = 0;
            // With 10 items and pageSize 4 there are 3 pages: pages 0 and 1 take exactly 4 items
            // each, and the last page runs from index 8 to the end, taking 2.
            if (position == size - 1) {
                pos = position * pageSize;
                for (int i = pos; i < items.size(); i++) {
                    list.add(items.get(i));
                }
            } else {
                pos = position * pageSize;
                for (int i = pos; i < pageSize + pos; i++) {
                    list.add(items.get(i));
                }
            }
        }
        return BookDetailPagerFragment.newInstance(list);
    }

    @Override
    public int getCount() {
        if (items.isEmpty()) return 0;
        int size = items.size();
        // pageSize must be above zero; an empty list returns 0 before the division.
        return size % pageSize == 0 ? size / pageSize : size / pageSize + 1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns either a newly created fragment or one the FragmentManager already holds,
        // so setting the listener here covers both cases.
        BookDetailPagerFragment bdf = (BookDetailPagerFragment) super.instantiateItem(container, position);
        bdf.setListener(callback);
        return bdf;
    }
}
