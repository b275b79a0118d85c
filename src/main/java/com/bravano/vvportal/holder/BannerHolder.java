/*
 * Binds one series to a banner cell and forwards taps on the image to the book listener. The
 * constructor sets title visibility and the book title once. bind swaps in the series to show, and
 * onClick reads that same series, so a tap before the first bind does nothing.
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
 * A series banner: the series' cover image, with its title under it when titles are shown. A tap
 * opens the series.
 */
public class BannerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final BookItemListener listener;
    private final NetworkImageView image;
    private final TextView title;
    private final String bookTitle;
    private Series series;

    public BannerHolder(View itemView, String bookTitle, boolean showTitle, BookItemListener listener,
                        CategoryClickListener sizes) {
        super(itemView);
        this.bookTitle = bookTitle;
        this.listener = listener;
        image = (NetworkImageView) itemView.findViewById(R.id.iv_normal_banner);
        title = (TextView) itemView.findViewById(R.id.tv_normal_banner);
        // GONE rather than INVISIBLE, so a hidden title takes no room below the image.
        title.setVisibility(showTitle ? View.VISIBLE : View.GONE);
        image.setOnClickListener(this);
    }

    public void bind(int position, Channel channel, Series series, String seriesTitle) {
        this.series = series;
        // Type 0 selects the book placeholder while the cover loads or when it fails.
        DeviceUtil.loadImage(image, DeviceUtil.getCoverUrl(series.companyIdentifier, series.identifier, series.coverUrl), 0);
        ViewTextHelper.setTextOrEmpty(title, seriesTitle);
    }

    @Override
    public void onClick(View v) {
        if (ClickUtil.isFastClick() || series == null || listener == null) return;
        // The bookTitle given at construction goes along as the tenth argument; the other
        // constants are passed as they stand.
        listener.openSeriesDetail(series.id, 2, -1, series.name, series.companyIdentifier, series.identifier,
                series.companyId, series.type, series.chargeType, bookTitle, "");
    }
}
