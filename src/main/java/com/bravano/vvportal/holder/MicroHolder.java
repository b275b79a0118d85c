/*
 * Shows one series as a small square tile and opens the series detail on a tap. bind both sizes
 * the views and loads content, so the size follows whatever CategoryClickListener is passed at
 * that bind. The series it keeps is what onClick sends.
 */
package com.bravano.vvportal.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.imagecache.DeviceUtil;
import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.BookItemListener;

/**
 * A small series tile: a square cover and the series' title. A tap opens the series.
 */
public class MicroHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final BookItemListener listener;
    private final NetworkImageView image;
    private final TextView title;
    private Series series;

    public MicroHolder(View itemView, BookItemListener listener) {
        super(itemView);
        this.listener = listener;
        image = (NetworkImageView) itemView.findViewById(R.id.iv_micro_item);
        title = (TextView) itemView.findViewById(R.id.tv_micro_item);
        itemView.setOnClickListener(this);
    }

    public void bind(int position, Channel channel, Series series, String seriesTitle, CategoryClickListener sizes) {
        this.series = series;
        image.getLayoutParams().width = sizes.categoryImageWidth;
        // The same width is used for both sides, giving a square image rather than the two-to-one
        // category shape.
        image.getLayoutParams().height = sizes.categoryImageWidth;
        // The title is held to the image width so a long title wraps instead of widening the tile.
        title.getLayoutParams().width = sizes.categoryImageWidth;
        DeviceUtil.loadImage(image, DeviceUtil.getCoverUrl(series.companyIdentifier, series.identifier, series.coverUrl), 0);
        ViewTextHelper.setTextOrEmpty(title, seriesTitle);
    }

    @Override
    public void onClick(View v) {
        if (ClickUtil.isFastClick() || series == null || listener == null) return;
        // Same call as in BannerHolder, but with empty strings in place of the book title.
        listener.openSeriesDetail(series.id, 2, -1, series.name, series.companyIdentifier, series.identifier,
                series.companyId, series.type, series.chargeType, "", "");
    }
}
