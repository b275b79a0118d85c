/*
 * Renders one book cover inside a book package. bind sizes the cover, records the book's purchase
 * state, and loads its cover image and name. Tapping the cover asks CourseMenuUtil.getClickAction
 * for an action based on that state and the book's trial count: 0 opens the series detail for the
 * series given at construction, 1 reports a locked item, and any other value opens the tapped book
 * in the viewer through ViewerManager. bind must run before a click, because onClick reads data
 * and type.
 */
package com.bravano.vvportal.holder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.imagecache.DeviceUtil;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.filecache.BookTypes;
import com.bravano.vvportal.filecache.CourseMenuUtil;
import com.bravano.vvportal.worker.ViewerManager;

public class BookPackageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private Activity activity;
    private NetworkImageView coverImage;
    private TextView contentView;
    private BookItem data;
    private int type;
    private final float coverWidth;
    private final float coverHeight;
    private final Series series;
    private BookItemListener clickListener;

    /**
     * coverHeight comes before coverWidth in this parameter list, the reverse of the field order,
     * so callers must pass them in this order.
     */
    public BookPackageViewHolder(View view, Activity activity, float coverHeight, float coverWidth, Series series, BookItemListener bookItemListener) {
        super(view);
        this.activity = activity;
        this.coverWidth = coverWidth;
        this.coverHeight = coverHeight;
        this.series = series;
        this.clickListener = bookItemListener;
        bindViews(view);
        registerClickListener();
    }


    private void bindViews(View parentView) {
        coverImage    = (NetworkImageView) parentView.findViewById(R.id.iv_package_content);
        contentView    = (TextView) parentView.findViewById(R.id.tv_book_package_content);
    }

    /**
     * The float sizes are truncated, not rounded; for example, 120.7 becomes 120. A two-to-four
     * book gets a square cover whose sides both equal the width.
     */
    private void applyCoverSize(boolean isTwoToFour) {
        ViewGroup.LayoutParams lp = coverImage.getLayoutParams();
        lp.width = (int) coverWidth;
        if (isTwoToFour) {
            lp.height = (int) coverWidth;
        } else {
            lp.height = (int) coverHeight;
        }
    }

    private void registerClickListener() {
        // Only the cover image responds to taps; the name text does not.
        coverImage.setOnClickListener(this);
    }

    public void bind(int position, BookItem content) {
        data = content;
        boolean isTwoToFour = BookTypes.isTwoToFour(content.type);

        applyCoverSize(isTwoToFour);

        // Stored for onClick, which combines it with the book's trial count to pick the action.
        type = CourseMenuUtil.getPurchaseState(content.chargeType, content.payStatus);
        String radioUrl = DeviceUtil.getCoverUrl(content.type, content.companyIdentifier, content.identifier, content.coverUrl, false);
        DeviceUtil.loadImage(coverImage, radioUrl, content.type);
        ViewTextHelper.setTextOrEmpty(contentView, content.name);
    }

    @Override
    public void onClick(View v) {
        // Values other than 0 and 1 all take the viewer branch.
        int jump = CourseMenuUtil.getClickAction(type, data.trialCount);

        if (jump == 0) {
            // Opens the package's series passed to the constructor, not the tapped book; the
            // numeric and empty-string arguments are fixed.
            clickListener.openSeriesDetail(
                    series.id,
                    2,
                    -1,
                    series.name,
                    series.companyIdentifier,
                    series.identifier,
                    series.companyId,
                    series.type,
                    series.chargeType,
                    "",
                    "");
        } else if (jump == 1) {
            clickListener.onLockedClick();
        } else {
            // Opens the tapped book itself, using its own id, company and type.
            ViewerManager.getInstance().openViewer(activity, data.id, false, data.companyId, data.companyIdentifier, data.identifier, data.type);
        }
    }
}
