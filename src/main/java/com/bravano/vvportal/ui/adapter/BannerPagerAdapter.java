/*
 * Builds each banner page in code rather than from a layout: a FrameLayout holding a
 * NetworkImageView that fills it and, when titles are shown, a TextView anchored to the bottom.
 * The adapter keeps its own copy of the book list, which only setBooks replaces. Each page view is
 * both added to the container and returned as the page's key, and isViewFromObject and destroyItem
 * depend on that.
 */
package com.bravano.vvportal.ui.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.imagecache.DeviceUtil;
import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.BookItemListener;

import java.util.ArrayList;

/**
 * Pages of a banner row, one book a page: the book's large cover, with its name over the bottom
 * unless titles are hidden. A tap opens the book's detail.
 */
public class BannerPagerAdapter extends PagerAdapter {

    private final Activity activity;
    private final boolean titleHidden;
    private final BookItemListener bookListener;
    /**
     * Holds copies of the elements. Later changes to the list given to setBooks don't reach the
     * pager until setBooks is called again.
     */
    private final ArrayList<BookItem> books = new ArrayList<>();

    public BannerPagerAdapter(Activity activity, boolean titleHidden, boolean autoTitle, CategoryClickListener sizes,
                              Object extra, BookItemListener bookListener) {
        this.activity = activity;
        this.titleHidden = titleHidden;
        this.bookListener = bookListener;
    }

    public void setBooks(ArrayList<BookItem> list) {
        books.clear();
        // A null list empties the banner instead of throwing.
        if (list != null) books.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final BookItem book = books.get(position);
        FrameLayout page = new FrameLayout(activity);
        NetworkImageView cover = new NetworkImageView(activity);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackgroundResource(R.drawable.bg_store_cover);
        page.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The bg_store_cover background shows behind the view until the cover image is drawn.
        DeviceUtil.loadImage(cover, DeviceUtil.getCoverUrl(book.type, book.companyIdentifier, book.identifier, book.coverUrl, true), book.type);
        if (!titleHidden) {
            TextView name = new TextView(activity);
            name.setText(book.name);
            name.setTextColor(0xFFFFFFFF);
            // A half-transparent black (alpha 0x99) behind the white text keeps the name readable
            // over any cover.
            name.setBackgroundColor(0x99000000);
            // The padding values are raw pixels, not dp.
            name.setPadding(16, 8, 16, 8);
            page.addView(name, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ClickUtil.isFastClick filters out quick repeated taps, and a null listener makes
                // taps do nothing.
                if (ClickUtil.isFastClick() || bookListener == null) return;
                bookListener.onBookClick(book);
            }
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the FrameLayout that instantiateItem added, so removing it from the
        // container is the whole cleanup.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // True only for the page's own FrameLayout, the same object instantiateItem returned.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged rebuild every page, so a setBooks call also
        // redraws pages that already exist.
        return POSITION_NONE;
    }
}
