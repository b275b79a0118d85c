/*
 * Shows one category as a tile with a network-loaded cover, its name and its item count, and
 * reports taps on the cover. The constructor finds the views and sizes the cover once. bind then
 * fills the views for each category and keeps the category and its channel, which onClick passes
 * to the item listener.
 */
package com.bravano.vvportal.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.imagecache.DeviceUtil;
import com.bravano.vvportal.listener.CategoryItemListener;
import com.bravano.vvportal.interaction.CategoryClickListener;

public class CategoryImageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final CategoryItemListener itemListener;
    private final CategoryClickListener sizes;

    public CategoryImageHolder(View itemView, CategoryClickListener sizes, CategoryItemListener listener) {
        super(itemView);
        this.sizes = sizes;
        this.itemListener = listener;
        // Views must be found before setupLayout runs, because it reads the cover's layout params
        // and attaches the click listener to the cover.
        bindViews(itemView);
        setupLayout();
    }

    private void bindViews(View itemView) {
        coverView = (NetworkImageView) itemView.findViewById(R.id.iv_category_img);
        nameView = (TextView) itemView.findViewById(R.id.tv_category_img_name);
        countView = (TextView) itemView.findViewById(R.id.tv_category_img_count);
    }

    /**
     * The cover is sized in place from sizes. Every tile of this holder
     * therefore gets the same fixed width and height, whatever the image is.
     */
    private void setupLayout() {
        coverView.setOnClickListener(this);
        ViewGroup.LayoutParams params = coverView.getLayoutParams();
        params.width = sizes.categoryImageWidth;
        params.height = sizes.categoryImageHeight;
    }

    private NetworkImageView coverView;
    private TextView nameView;
    private TextView countView;
    /**
     * bind sets these and onClick reads them, so a tap always reports the item most recently bound
     * to this recycled holder.
     */
    private Category category;
    private Channel channel;

    public void bind(final int position, Category category, Channel channel) {
        this.category = category;
        this.channel = channel;
        // The URL combines the app-wide resource host and company id with this category's image
        // name and id.
        String imgPath = DeviceUtil.buildCategoryImageUrl(VVPApplication.instance.appInfo.resourceHost,
                VVPApplication.instance.appInfo.companyId, category.imageName, category.id);

        DeviceUtil.loadImage(coverView, imgPath, -1);
        nameView.setText(category.name);
        countView.setText(String.valueOf(category.count));
    }

    @Override
    public void onClick(View v) {
        // With no listener, a tap is dropped silently.
        if (itemListener != null) {
            itemListener.onCategoryClick(channel, category);
        }
    }
}
