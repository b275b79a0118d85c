/*
 * Feeds a banner slider from a list of BookItem, showing at most eight. It also works out one
 * `autoPlay` flag from the banner types, and each holder gets that flag at bind. Click handling
 * comes from a CallbackHandler that each holder receives when it is created.
 */
package com.bravano.vvportal.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;

import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.CallbackHandler;
import com.bravano.vvportal.holder.BannerSliderItemViewHolder;
import com.bravano.vvportal.filecache.BookTypes;

import java.util.ArrayList;

public class BannerSliderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private CallbackHandler callback;
    private LayoutInflater inflater;
    private ArrayList<BookItem> banners;
    private final CategoryClickListener sizes;
    private boolean autoPlay;

    public BannerSliderAdapter(Context context, CategoryClickListener sizes) {
        this.inflater = LayoutInflater.from(context);
        this.banners = new ArrayList<>();
        this.sizes = sizes;
        this.autoPlay = true;
    }

    // At most eight banners are shown.
    @Override
    public int getItemCount() {
        int count = banners.size();
        // With 10 banners this returns 8, and the remaining two are kept in the list but never
        // bound.
        return count >= 8 ? 8 : count;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding is skipped for any holder that is not a BannerSliderItemViewHolder.
        if (holder instanceof BannerSliderItemViewHolder) {
            BookItem book = banners.get(position);
            ((BannerSliderItemViewHolder) holder).bind(book, autoPlay);
        }
    }

    public void setData(ArrayList<BookItem> bis) {
        banners.clear();
        if (bis != null && !bis.isEmpty()) {
            banners.addAll(bis);
            this.autoPlay = true;
            // Auto play stays on only while every banner's type passes the check.
            for (BookItem book : bis) {
                if (!BookTypes.isTwoToFour(book.type)) {
                    this.autoPlay = false;
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setCallback(CallbackHandler callback) {
        // A null callback is ignored and the previous one is kept.
        if (callback != null) this.callback = callback;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.holder_banner_slider_item, parent, false);
        BannerSliderItemViewHolder holder = new BannerSliderItemViewHolder(v, sizes);
        // The callback is fixed at creation, so holders made before `setCallback` keep the older
        // one; set it before the first layout.
        holder.setListener(callback);
        return holder;
    }

    public void clearData() {
        banners.clear();
        // Resets the flag so the next empty state starts with auto play on.
        this.autoPlay = true;
        notifyDataSetChanged();
    }
}
