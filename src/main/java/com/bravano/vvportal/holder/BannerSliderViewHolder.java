/*
 * Renders a channel section made of a title bar over a horizontal RecyclerView of book cards. The
 * constructor wires the nested list once: a horizontal LinearLayoutManager, a BannerSliderAdapter
 * built with the shared sizes and book callback, a custom item animator and a divider decoration.
 * bind takes only the channel's first series and gives its books to the adapter, or clears the
 * adapter for mode-11 series or when there are no series; it then styles the title and root view.
 * The title bar's more click opens the current series through CategoryListener, using the title
 * and channel saved by bind.
 */
package com.bravano.vvportal.holder;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.vvportal.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.listener.CallbackHandler;
import com.bravano.vvportal.listener.CategoryListener;
import com.bravano.vvportal.recyclerview.BannerItemDecoration;
import com.bravano.vvportal.recyclerview.CustomItemAnimator;
import com.bravano.vvportal.adapter.BannerSliderAdapter;
import com.bravano.vvportal.filecache.BookTypes;
import com.bravano.vvportal.filecache.CourseMenuUtil;

public class BannerSliderViewHolder extends RecyclerView.ViewHolder implements ChannelTitleBar.OnChannelMoreClickListener{
    private BannerSliderAdapter adapter;
    private Channel data;
    private CategoryClickListener sizes;
    private CategoryListener actionListener;
    private final View rootView;
    private RecyclerView recyclerView;
    private ChannelTitleBar channelTitleBar;
    /**
     * currentItem is the first series from the last bind, or null when that channel had none.
     * title is updated only when a series exists, and onMoreClick reads it only in that case.
     */
    private Series currentItem;
    private String title;
    public BannerSliderViewHolder(View itemView, CategoryClickListener sizes, CallbackHandler callback, CategoryListener actionListener) {
        super(itemView);
        this.rootView = itemView;
        this.actionListener = actionListener;
        this.sizes = sizes;
        bindViews(itemView);
        setupBanner(callback);
    }

    private void bindViews(View parentView) {
        recyclerView     = (RecyclerView) parentView.findViewById(R.id.rv_banner_slider);
        channelTitleBar  = (ChannelTitleBar) parentView.findViewById(R.id.ctb_banner_slider);
    }

    private void setupBanner(CallbackHandler callback) {
        channelTitleBar.setChannelTitleMoreClickListener(this);

        // Declares that adapter changes never resize the RecyclerView itself, so item updates skip
        // a full relayout.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(VVPApplication.instance);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is created once per holder and reused across binds; bind only swaps its
        // data.
        adapter = new BannerSliderAdapter(VVPApplication.instance, sizes);
        adapter.setCallback(callback);

        recyclerView.setItemAnimator(new CustomItemAnimator());
        recyclerView.setAdapter(adapter);
        // The decoration is added once here. Adding it in bind would stack another divider on
        // every rebind.
        recyclerView.addItemDecoration(new BannerItemDecoration(
                VVPApplication.instance,
                LinearLayoutManager.HORIZONTAL,
                R.dimen.banner_slider_item_divider,
                0)
        );
    }

    /**
     * Only the first series is shown. With an empty series list, currentItem is cleared and the
     * adapter is emptied, while the title and style still update.
     */
    public void bind(Channel content) {
        data = content;
        int setSize = data.seriesList.size();
        if (setSize != 0) {
            currentItem = data.seriesList.get(0);
            title = content.name;
            // A mode-11 series shows no books in this slider, and onMoreClick ignores it as well.
            if (BookTypes.isMode11(currentItem.mode)) {
                adapter.clearData();
            } else {
                adapter.setData(currentItem.books);
            }
        } else {
            currentItem = null;
            adapter.clearData();
        }
        // Runs even when the series list is empty, so the title bar and channel style always
        // reflect the latest channel.
        CourseMenuUtil.setChannelTitle(data.titleStyle, data.name, data.id, channelTitleBar, true);
        CourseMenuUtil.applyChannelStyle(rootView, content);
    }

    @Override
    public void onMoreClick() {
        if (ClickUtil.isFastClick()) {
            return;
        }

        // Guards against a tap on a channel whose last bind found no series, or before any bind.
        if (currentItem == null) {
            return;
        }
        if (!BookTypes.isMode11(currentItem.mode)) {
            // The 0 argument and the saved title and channel are handed to CategoryListener
            // unchanged.
            actionListener.openSeries(currentItem.id, currentItem.identifier, 0, title, data);
        }
    }
}
