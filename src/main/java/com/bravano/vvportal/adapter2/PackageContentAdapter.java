/*
 * Splits a flat list of BookItems into ViewPager pages of pageSize items, each an inflated layout
 * holding a grid RecyclerView with the given column count. instantiateItem takes the slice for its
 * position from CourseMenuUtil.getPageList. It hands that slice, the sizing ratios, the current
 * Series and the click callback to the list adapter of the same simple name in the adapter
 * package. setData replaces the list in place together with the Series. Because getItemPosition
 * reports POSITION_NONE, the pager then rebuilds every page.
 */
package com.bravano.vvportal.adapter2;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.filecache.CourseMenuUtil;
import com.bravano.vvportal.listener.BookItemListener;

import java.util.ArrayList;

public class PackageContentAdapter extends PagerAdapter {

    private final ArrayList<BookItem> items;
    private final Activity activity;
    private final float ratioWidth;
    private final float ratioHeight;
    private final int columns;
    private final LayoutInflater inflater;
    private final BookItemListener callback;
    private final int pageSize;
    /**
     * Null until the first setData call; bindPage passes it to every page built after that.
     */
    private Series info;

    public PackageContentAdapter(Activity activity, int pageSize, int columns, ArrayList<BookItem> items, float ratioW, float ratioH, BookItemListener bookItemOnClick) {
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
        ratioWidth = ratioW;
        ratioHeight = ratioH;
        this.columns = columns;
        this.pageSize = pageSize;
        this.callback = bookItemOnClick;

        // A null list becomes an empty one, so getCount and setData can use items without null
        // checks; otherwise the caller's list itself is kept, and setData clears and refills it.
        if (items == null) {
            this.items = new ArrayList<>();
        } else {
            this.items = items;
        }
    }

    private void bindPage(View view, ArrayList<BookItem> list) {
        RecyclerView rvPackageContent = (RecyclerView) view.findViewById(R.id.rv_package_content);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(VVPApplication.instance, columns);
        // Fully qualified because this class shares its simple name with that list adapter.
        com.bravano.vvportal.adapter.PackageContentAdapter contentItemAdapter = new com.bravano.vvportal.adapter.PackageContentAdapter(activity, list, ratioWidth, ratioHeight, info, callback);
        rvPackageContent.setHasFixedSize(true);
        rvPackageContent.setLayoutManager(gridLayoutManager);
        rvPackageContent.setAdapter(contentItemAdapter);
        rvPackageContent.setFocusable(false);
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public int getCount() {
        int size = items.size();
        // Ceiling division: 13 items with pageSize 6 give 2 + 1 = 3 pages, and 0 items give 0
        // pages. pageSize must be above zero or this divides by zero.
        return size % pageSize == 0 ? size / pageSize : size / pageSize + 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.layout_package_content_page, container, false);
        bindPage(view, CourseMenuUtil.getPageList(position, pageSize, items));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void setData(Series info) {
        // Copied before clear(), so the books survive even when info.books is the very list held
        // in items; info itself must not be null.
        ArrayList<BookItem> books = info.books == null ? null : new ArrayList<>(info.books);
        items.clear();
        this.info = info;
        if (books != null && !books.isEmpty()) {
            items.addAll(books);
        }
        notifyDataSetChanged();
    }
}
