/*
 * Shows a package channel's first series as a large cover with its name. Each bind reports the
 * shown channel to a package listener, and a tap on the cover opens the series' detail.
 */
package com.bravano.vvportal.recyclerview.holder;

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
 * The cover page of a book package: the cover and name of the channel's first series. A tap opens
 * the series.
 */
public class BookPackageCoverHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /** Told which package cover is shown, so the page can follow it (its blurred background). */
    public interface PackageListener {
        void onPagerSelected(int position, int channelId);
    }

    private final BookItemListener bookListener;
    private final PackageListener packageListener;
    private final NetworkImageView cover;
    private final TextView name;
    private Series series;

    public BookPackageCoverHolder(View itemView, BookItemListener bookListener, CategoryClickListener sizes,
                                  PackageListener packageListener) {
        super(itemView);
        this.bookListener = bookListener;
        this.packageListener = packageListener;
        cover = (NetworkImageView) itemView.findViewById(R.id.iv_package_cover);
        name = (TextView) itemView.findViewById(R.id.tv_package_cover_name);
        // The cover is one and a half times the shared cover size, using integer math: a 121 by
        // 160 px cover becomes 181 by 240.
        cover.getLayoutParams().width = sizes.coverWidth * 3 / 2;
        cover.getLayoutParams().height = sizes.coverHeight * 3 / 2;
        // Only the cover takes taps, not the whole cell.
        cover.setOnClickListener(this);
    }

    public void bind(Channel channel) {
        series = channel.seriesList.isEmpty() ? null : channel.seriesList.get(0);
        // With no series, nothing is loaded or reported, and a tap does nothing.
        if (series == null) return;
        DeviceUtil.loadImage(cover, DeviceUtil.getCoverUrl(series.companyIdentifier, series.identifier, series.coverUrl), 0);
        ViewTextHelper.setTextOrEmpty(name, series.name);
        // Each bind reports position 0 with the channel's id.
        if (packageListener != null) packageListener.onPagerSelected(0, channel.id);
    }

    @Override
    public void onClick(View v) {
        // Fast repeated taps are ignored.
        if (ClickUtil.isFastClick() || series == null || bookListener == null) return;
        // Item type 2 and book type -1 are the series values of openSeriesDetail; both info
        // strings are passed empty.
        bookListener.openSeriesDetail(series.id, 2, -1, series.name, series.companyIdentifier, series.identifier,
                series.companyId, series.type, series.chargeType, "", "");
    }
}
