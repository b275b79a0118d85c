/*
 * Renders one book card inside the horizontal banner slider. bind stores the BookItem, resizes the
 * cover and card from pixel sizes held by the shared CategoryClickListener, loads the cover image,
 * and fills the name, prices and type flag. A click anywhere on the item view is passed to the
 * CallbackHandler as onBookClick with the bound book. The click is dropped when ClickUtil reports
 * a fast click or before setListener has supplied a handler.
 */
package com.bravano.vvportal.holder;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.imagecache.DeviceUtil;
import com.bravano.vvportal.listener.CallbackHandler;
import com.bravano.vvportal.filecache.BookTypes;
import com.bravano.vvportal.filecache.CourseMenuUtil;

public class BannerSliderItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final NetworkImageView coverImage;
    private final View cardView;
    private final TextView nameView;
    private final TextView oriPriceView, curPriceView;
    private final ImageView typeFlagView;
    private BookItem data;
    private CallbackHandler listener;
    /**
     * Used only as a source of cover and card dimensions (coverWidth, coverHeight, cardWidth,
     * cardHeight), shared by every card in the slider.
     */
    private final CategoryClickListener sizeConfig;

    public BannerSliderItemViewHolder(View itemView, CategoryClickListener sizeConfig) {
        super(itemView);
        itemView.setOnClickListener(this);
        this.sizeConfig = sizeConfig;
        coverImage   = (NetworkImageView) itemView.findViewById(R.id.iv_banner_slider_cover);
        cardView     = itemView.findViewById(R.id.rl_banner_slider_card);
        nameView     = (TextView) itemView.findViewById(R.id.tv_banner_slider_name);
        oriPriceView = (TextView) itemView.findViewById(R.id.tv_banner_slider_ori_price);
        curPriceView = (TextView) itemView.findViewById(R.id.tv_banner_slider_cur_price);
        typeFlagView = (ImageView) itemView.findViewById(R.id.iv_book_type_flag);
    }

    private void setPrices(BookItem bookItem, Resources resources) {
        CourseMenuUtil.setPriceText(bookItem, resources, oriPriceView, curPriceView);
    }

    /**
     * Writes straight into the existing layout params. Example: with coverWidth 200 and
     * coverHeight 280, a two-to-four book gets a 200x200 cover and any other book gets 200x280.
     * When isSquareCategory is true, the card height likewise becomes the card width.
     */
    private void resizeViews(boolean isTwoToFour, boolean isSquareCategory) {
        int image_width = sizeConfig.coverWidth;
        int image_height_0 = sizeConfig.coverHeight;
        int card_width = sizeConfig.cardWidth;
        int card_height_0 = sizeConfig.cardHeight;
        int image_height = isTwoToFour ? image_width : image_height_0;
        int card_height = isSquareCategory ? card_width : card_height_0;
        ViewGroup.LayoutParams image_lp = coverImage.getLayoutParams();
        image_lp.width = image_width;
        image_lp.height = image_height;
        ViewGroup.LayoutParams card_lp = cardView.getLayoutParams();
        card_lp.width = card_width;
        card_lp.height = card_height;
    }

    /**
     * A null callback is ignored, so an earlier listener stays in place.
     */
    public void setListener(CallbackHandler callback) {
        if (callback != null) {
            listener = callback;
        }
    }

    /**
     * shortCategoryName is passed through as isSquareCategory, so it makes the card square. data
     * must be set here before any click, because onClick passes it on.
     */
    public void bind(BookItem content, boolean shortCategoryName) {
        data = content;

        boolean isTwoToFour = BookTypes.isTwoToFour(content.type);
        resizeViews(isTwoToFour, shortCategoryName);

        // The cover URL is built from the book's type, company identifier and identifier together
        // with its stored coverUrl, then loaded with the type so DeviceUtil can handle it per
        // type.
        String radioUrl = DeviceUtil.getCoverUrl(content.type, content.companyIdentifier, content.identifier, content.coverUrl, false);
        DeviceUtil.loadImage(coverImage, radioUrl, content.type);
        ViewTextHelper.setTextOrEmpty(nameView, content.name);
        setPrices(content, VVPApplication.instance.getResources());
        CourseMenuUtil.setTypeFlag(typeFlagView, content.typeFlag);
    }

    @Override
    public void onClick(View v) {
        // A second tap within ClickUtil's fast-click window is swallowed before the listener is
        // reached.
        if (ClickUtil.isFastClick()) {
            return;
        }

        if (listener != null) {
            listener.onBookClick(data);
        }
    }
}
