/*
 * Fills the header of a series detail page: intro text, a cover banner with an optional blurred
 * backdrop, and a price block. bind stores the DetailData and loads the cover from the memory
 * cache, a CoverTask, or as a last resort a Volley request. Every async result is applied only if
 * the view's tag still holds the same URL, so a recycled holder skips images meant for an earlier
 * bind. Blurred copies are cached under a separate key built from the URL plus ".blur". The cover
 * height is fixed once, in the constructor.
 */
package com.bravano.vvportal.holder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.entity.DetailData;
import com.bravano.vvportal.filecache.CourseMenuUtil;
import com.bravano.vvportal.filecache.BookTypes;
import com.bravano.vvportal.imagecache.DeviceUtil;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.task.BlurTask;
import com.bravano.vvportal.task.CoverTask;
import com.bravano.vvportal.helper.CacheUtil;
import com.bravano.vvportal.helper.ViewTextHelper;

public class SeriesDetailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, BlurTask.BlurListener, CoverTask.CoverListener {

    /**
     * Set by bind; loadCover, bindPrice, hidePrice and bindText all read it, so none of them may
     * run before bind.
     */
    private DetailData detail;

    private View coverLayout;
    private View headLayout;

    private TextView introText;

    private View priceLayout;
    private TextView oriPriceText;
    private TextView curPriceText;

    private ImageView bannerImage;
    private View maskView;
    private ImageView blurImage;

    private SeriesDetailListener listener;

    public SeriesDetailHolder(View itemView) {
        super(itemView);
        initViews(itemView);
        setupExtras();
        // Runs after initViews because it resizes coverLayout.
        setCoverHeight();
    }

    public interface SeriesDetailListener {

    }

    public void setListener(SeriesDetailListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {

    }

    private void setCoverHeight() {
        // The dimension value is passed to getCoverHeight as the width argument; the float result
        // is truncated when stored as the layout height.
        int w = VVPApplication.instance.getResources().getDimensionPixelSize(R.dimen.global_margin_h);
        float h = CourseMenuUtil.getCoverHeight(false, w);
        coverLayout.getLayoutParams().height = (int) h;
    }

    private void initViews(View itemView) {
        coverLayout = itemView.findViewById(R.id.rl_series_detail_series_cover);
        headLayout = itemView.findViewById(R.id.bl_series_detail_head);
        introText = (TextView) itemView.findViewById(R.id.series_detail_series_intro);

        priceLayout = itemView.findViewById(R.id.rl_series_detail_price);
        oriPriceText = (TextView) itemView.findViewById(R.id.tv_series_ori_price);
        curPriceText = (TextView) itemView.findViewById(R.id.tv_series_cur_price);

        // These three views are looked up inside coverLayout, not the whole item view.
        bannerImage = (ImageView) coverLayout.findViewById(R.id.iv_big_banner);
        maskView = coverLayout.findViewById(R.id.mask_big_banner);
        blurImage = (ImageView) coverLayout.findViewById(R.id.iv_big_banner_blur);
    }

    private void setupExtras() {

    }

    public void bind(DetailData detail) {
        this.detail = detail;

        Resources res = VVPApplication.instance.getResources();
        ViewTextHelper.setTextOrEmpty(introText, this.detail.intro);

        loadCover();

        bindPrice(res);
    }

    private void loadCover() {
        String coverUrl = DeviceUtil.getCoverUrl(detail.item.companyIdentifier, detail.item.identifier, detail.item.coverUrl);

        // The URL tag is the guard that every async callback compares against before touching the
        // view.
        bannerImage.setTag(R.id.book_set_goods_channel_cover, coverUrl);
        bannerImage.setTag(R.id.book_set_goods_obj, detail);
        // blurImage may be absent from the layout, and every use of it checks for null.
        if (blurImage != null) {
            blurImage.setTag(R.id.book_set_goods_channel_cover, coverUrl);
        }
        loadBanner(coverUrl);
    }

    private void loadBanner(final String url) {
        // On a memory-cache hit the banner and blur are applied at once; on a miss a CoverTask on
        // the shared executor reports back through onBannerLoaded.
        String key = CacheUtil.toCacheKey(url);

        Bitmap bitmap = VVPApplication.instance.memoryCache.get(key);
        if (bitmap != null) {
            bannerImage.setImageBitmap(bitmap);
            showBlur(bitmap, url);
        } else {
            CoverTask bannerTask = new CoverTask(url, key, this);
            bannerTask.executeOnExecutor(VVPApplication.instance.executor);
        }
    }

    /**
     * Called only from onBannerLoaded, with bannerImage, when the CoverTask returned no bitmap.
     */
    private void loadBlurImage(final ImageView imageView, final String url, final String cacheKey) {
        ImageRequest ir = new ImageRequest(url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        // Both caches are filled before the tag check, so even a result for a
                        // stale URL is kept for later binds.
                        VVPApplication.instance.memoryCache.put(cacheKey, bitmap);
                        VVPApplication.instance.fileCache.putBitmap(cacheKey, bitmap);
                        String tag = (String) imageView.getTag(R.id.book_set_goods_channel_cover);
                        if (!TextUtils.isEmpty(tag) && tag.equals(url)) {
                            imageView.setImageBitmap(bitmap);
                            showBlur(bitmap, url);
                        }
                    }
                }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String tag = (String) imageView.getTag(R.id.book_set_goods_channel_cover);
                        if (!TextUtils.isEmpty(tag) && tag.equals(url)) {
                            // On failure the banner gets the default colour, and showBlur with a
                            // null bitmap falls back to a cached blur or the same colour.
                            imageView.setImageResource(R.color.bg_series_def);
                            showBlur(null, url);
                        }
                    }
                });
        VVPApplication.instance.requestQueue.add(ir);
    }

    private void showBlur(Bitmap bitmap, final String url) {
        // With blur disabled, the mask and blur views are hidden and the banner's margins are
        // zeroed.
        if (ScreenUtil.isBlurEnabled()) {
            if (maskView != null && blurImage != null) {
                maskView.setVisibility(View.VISIBLE);
                blurImage.setVisibility(View.VISIBLE);

                // 模糊图的缓存键
                final String blurKey = CacheUtil.toCacheKey(url + ".blur");

                // A cached blur is used directly; otherwise the blur can only be made from a real
                // source bitmap.
                Bitmap blurBm = VVPApplication.instance.memoryCache.get(blurKey);
                if (blurBm == null) {
                    if (bitmap == null) {
                        blurImage.setImageResource(R.color.bg_series_def);
                    } else {
                        BlurTask blurTask = new BlurTask(0, url, blurKey, this);
                        // The finished blur returns through onBlurLoaded, which repeats the tag
                        // check before applying it.
                        blurTask.executeOnExecutor(VVPApplication.instance.executor, 30, 4, bitmap);
                    }
                } else {
                    blurImage.setImageBitmap(blurBm);
                }
            }
        } else {
            if (maskView != null && blurImage != null) {
                maskView.setVisibility(View.GONE);
                blurImage.setVisibility(View.GONE);
            }
            ((RelativeLayout.LayoutParams) bannerImage.getLayoutParams()).setMargins(0, 0, 0, 0);
        }
    }

    private void bindPrice(Resources res) {
        // Prices show only when both BookTypes checks pass; any other type or charge type hides the
        // price block.
        if (BookTypes.isSpecialMode(detail.item.type)) {
            // When both checks pass, the order is price mode, then discount or free styling, then
            // the two price texts.
            if (BookTypes.isTwoOrThree(detail.item.chargeType)) {
                applyPriceMode(res);

                if (detail.item.hasDiscount) {
                    applyDiscount(res);
                } else {
                    applyFree(res);
                }
                bindText(res);
            } else {
                hidePrice();
            }
        } else {
            hidePrice();
        }
    }

    private void hidePrice() {
        // With an empty intro, the intro line is hidden as well as the price block.
        if (TextUtils.isEmpty(detail.intro)) {
            introText.setVisibility(View.GONE);
            priceLayout.setVisibility(View.GONE);
        } else {
            priceLayout.setVisibility(View.GONE);
        }
    }

    private void applyPriceMode(Resources res) {
        // priceMode 1 takes its own styling path; every other value uses the default one.
        if (detail.priceMode == 1) {
            applyPriceModeOne(res);
        } else {
            applyPriceModeDefault(res);
        }
    }

    private void applyPriceModeOne(Resources res) {

    }

    private void applyPriceModeDefault(Resources res) {

    }

    private void applyDiscount(Resources res) {

    }

    private void applyFree(Resources res) {

    }


    private void bindText(Resources res) {
        // The original price is drawn with the current price passed alongside it, so ViewTextHelper can
        // render it as a discount.
        ViewTextHelper.setDiscountPriceText(res, oriPriceText, detail.item.originalPrice, detail.item.price, false);
        // The current price is drawn with setPriceText, separately from the original-price text
        // above.
        ViewTextHelper.setPriceText(res, curPriceText, detail.item.price);
    }

    @Override
    public void onBlurLoaded(int position, String url, String key, Bitmap bitmap) {
        // The blur is applied and cached only when the bitmap is non-null, the URL non-empty and
        // equal to the tag; every other case sets the default colour.
        if (blurImage != null) {
            String tag = (String) blurImage.getTag(R.id.book_set_goods_channel_cover);
            if (bitmap != null) {
                if (!TextUtils.isEmpty(url)) {
                    if (url.equals(tag)) {
                        blurImage.setImageBitmap(bitmap);
                        VVPApplication.instance.memoryCache.put(key, bitmap);
                        return;
                    }
                }
            }

            blurImage.setImageResource(R.color.bg_series_def);
        }
    }

    @Override
    public void onBannerLoaded(Bitmap bitmap, final String url, final String key) {
        // A null bitmap from CoverTask triggers the Volley fallback; a real one is cached
        // regardless of whether the view still wants it.
        if (bitmap != null) {
            VVPApplication.instance.memoryCache.put(key, bitmap);

            if (bannerImage != null) {
                String tag = (String) bannerImage.getTag(R.id.book_set_goods_channel_cover);
                if (!TextUtils.isEmpty(tag)) {
                    if (tag.equals(url)) {
                        bannerImage.setImageBitmap(bitmap);
                    }
                }
            }

            if (blurImage != null) {
                String tag = (String) blurImage.getTag(R.id.book_set_goods_channel_cover);
                if (!TextUtils.isEmpty(tag)) {
                    if (tag.equals(url)) {
                        // tag equals url at this point, so the blur key derived inside showBlur
                        // matches the one loadBanner would use.
                        showBlur(bitmap, tag);
                    }
                }
            }

        } else {
            loadBlurImage(bannerImage, url, key);
        }
    }
}
