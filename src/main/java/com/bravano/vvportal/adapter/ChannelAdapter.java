/*
 * Drives one of two lists chosen once at construction. In category mode it shows Category rows
 * using the app-wide category style. Otherwise it shows Series rows as banners, each with a
 * matching title from a parallel list. Only the lists for the chosen mode are set; the others stay
 * null, and the counting and binding code check for null before using them. Holder type is chosen
 * in `onCreateViewHolder` from the view type and the mode. Binding then goes by the holder's
 * class, so each holder only gets data from its own list.
 */
package com.bravano.vvportal.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.listener.CategoryItemListener;
import com.bravano.vvportal.listener.CategoryListener;
import com.bravano.vvportal.holder.BannerHolder;
import com.bravano.vvportal.holder.CategoryImageHolder;
import com.bravano.vvportal.holder.DiscoverCategoryHolder;
import com.bravano.vvportal.holder.EmptyHolder;

import java.util.ArrayList;

public class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final CategoryClickListener sizes;
    /**
     * Fixed for the adapter's lifetime and decides which lists are used and which holders are
     * built.
     */
    private final boolean isCategoryMode;
    private final LayoutInflater inflater;
    private final BookItemListener bookListener;
    private final CategoryItemListener clickHandler;
    private final CategoryListener itemHandler;
    private final boolean showTitle;
    private final String bookTitle;
    private Channel channel;
    private ArrayList<Series> seriesList;
    private ArrayList<String> titles;
    private ArrayList<Category> categories;

    public ChannelAdapter(Context context, Channel channel, ArrayList<Series> seriesList, ArrayList<String> titles, ArrayList<Category> categories, String bookTitle, BookItemListener bookListener, CategoryItemListener clickHandler, CategoryListener itemHandler, boolean showTitle, boolean isCategoryMode, CategoryClickListener sizes) {
        this.channel = channel;
        this.bookTitle = bookTitle;
        this.sizes = sizes;
        this.bookListener = bookListener;
        this.clickHandler = clickHandler;
        this.itemHandler = itemHandler;
        this.showTitle = showTitle;
        this.isCategoryMode = isCategoryMode;
        this.inflater = LayoutInflater.from(context);
        // In category mode `seriesList` and `titles` stay null; in the other mode `categories`
        // stays null.
        if (isCategoryMode) {
            if (categories == null) {
                this.categories = new ArrayList<>();
            } else {
                this.categories = categories;
            }
        } else {
            if (seriesList == null) {
                this.seriesList = new ArrayList<>();
            } else {
                this.seriesList = seriesList;
            }
            if (titles == null) {
                this.titles = new ArrayList<>();
            } else {
                this.titles = titles;
            }
        }
    }

    @Override
    public int getItemCount() {
        int size;
        // Counts only the list for the current mode, so with 4 categories in category mode there
        // are 4 rows whatever the series list holds.
        if (isCategoryMode) size = categories != null ? categories.size() : 0;
        else size = seriesList != null ? seriesList.size() : 0;
        return size;
    }

    // Category rows take the app-wide category style: 2 image, 1 list, anything else empty.
    @Override
    public int getItemViewType(int position) {
        // Outside category mode, or with no categories, this returns -1. Category mode with no
        // categories has no rows, and outside category mode the type is not read.
        return this.isCategoryMode && categories != null && !categories.isEmpty() ? VVPApplication.instance.appInfo.categoryStyle : -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // The mode, not the view type alone, decides the holder, so -1 outside category mode still
        // builds a banner.
        if (this.isCategoryMode) {
            if (viewType == 2) {
                View v = inflater.inflate(R.layout.holder_category_img, parent, false);
                holder = new CategoryImageHolder(v, sizes, clickHandler);
            } else if (viewType == 1) {
                View v = inflater.inflate(R.layout.holder_category_list, parent, false);
                holder = new DiscoverCategoryHolder(v, inflater, itemHandler);
            } else {
                // Any style other than 1 or 2 gets an EmptyHolder, which no branch below binds.
                View v = inflater.inflate(R.layout.holder_channel_none, parent, false);
                holder = new EmptyHolder(v);
            }
        } else {
            View v = inflater.inflate(R.layout.item_normal_banner, parent, false);
            // The book title and showTitle flag are set once per holder, while the series and
            // title come at bind.
            holder = new BannerHolder(v, bookTitle, showTitle, bookListener, this.sizes);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BannerHolder) {
            // Titles must be at least as long as seriesList, or get throws at the same position.
            if (seriesList != null && titles != null) {
                Series si = seriesList.get(position);
                String st = titles.get(position);
                ((BannerHolder) holder).bind(position, channel, si, st);
            }

        } else if (holder instanceof CategoryImageHolder) {
            // The null check matters only if this holder type appears outside category mode, where
            // `categories` is null.
            if (categories != null) {
                Category ct = categories.get(position);
                ((CategoryImageHolder) holder).bind(position, ct, channel);
            }
        } else if (holder instanceof DiscoverCategoryHolder) {
            if (categories != null) {
                // The list holder gets the category and channel but not the position, unlike the
                // image holder.
                final Category ct = categories.get(position);
                ((DiscoverCategoryHolder) holder).bind(ct, channel);
            }
        }
    }
}
