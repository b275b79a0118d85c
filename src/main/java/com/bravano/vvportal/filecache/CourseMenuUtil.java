/*
 * Collects static helpers that the store, detail, pay and course screens call directly. Layout
 * sizes are computed from the screen's density and width. Pure functions map item, payment and
 * period codes to small state numbers, and setters write text, images and visibility into views
 * the caller passes in. The state functions feed each other: computeGoodsType's result goes into
 * computeActionMode and setBookPrice, and getPurchaseState's result goes into getClickAction. No
 * state is kept between calls; the only shared inputs are VVPApplication.instance's theme and
 * current time.
 */
package com.bravano.vvportal.filecache;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.entity.BookInfo;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.PeriodGoods;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.imagecache.DeviceUtil;
import com.bravano.vvportal.viewer.course.model.CourseMenuItem;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * UI rules shared by the store, detail, pay and course screens: grid sizes and paging, the
 * purchase and lock states of books and courses, and filling the detail page's buttons, prices and
 * labels.
 */
public final class CourseMenuUtil {

    /**
     * Private, so the class is used only through its static methods.
     */
    private CourseMenuUtil() {
    }

    // ---------------------------------------------------------------- layout

    /**
     * Banner grid sizes in px: [0] item width, [1] item height, [2] cover width, [3] cover height,
     * [4] spacing, [5] side padding. Phones show 3 columns, tablets 4 (6 in landscape); covers are
     * 3:4 with room for a title line below.
     */
    public static int[] getSizes() {
        // Sizes are in px but come from dp values (12 dp padding, 10 dp spacing, 40 dp title room)
        // multiplied by the screen density.
        float density = ScreenUtil.getDisplayMetrics().density;
        int columns = ScreenUtil.isTablet() ? (ScreenUtil.isLandscape() ? 6 : 4) : 3;
        int padding = (int) (12 * density);
        int spacing = (int) (10 * density);
        // The columns share what is left after both side paddings and the gaps between columns;
        // e.g. a screen 1080 px wide at density 3 with 3 columns gives (1080 - 72 - 60) / 3 = 316
        // px per item.
        int width = (ScreenUtil.getScreenWidth() - 2 * padding - (columns - 1) * spacing) / columns;
        // Integer maths: 316 * 4 / 3 = 421, and adding 120 px of title room makes the item height
        // 541.
        int coverHeight = width * 4 / 3;
        int height = coverHeight + (int) (40 * density);
        // The item and its cover share the same width; only the heights differ.
        return new int[]{width, height, width, coverHeight, spacing, padding};
    }

    /** The items of one page: pageSize items from page * pageSize on (fewer on the last page). */
    public static ArrayList<BookItem> getPageList(int page, int pageSize, ArrayList<BookItem> items) {
        ArrayList<BookItem> result = new ArrayList<>();
        // A null list, a non-positive page size or a negative page gives an empty list rather than
        // an error.
        if (items == null || pageSize <= 0 || page < 0) return result;
        int from = page * pageSize;
        // A page that starts at or past the end leaves to no greater than from, so nothing is
        // added; e.g. page 2 of size 6 over 15 items copies indices 12 to 14.
        int to = Math.min(items.size(), from + pageSize);
        for (int i = from; i < to; i++) result.add(items.get(i));
        return result;
    }

    /** Search results: one column on phones, two on tablets, three on tablets in landscape. */
    public static GridLayoutManager createGridLayoutManager(Context context) {
        int columns = ScreenUtil.isTablet() ? (ScreenUtil.isLandscape() ? 3 : 2) : 1;
        return new GridLayoutManager(context, columns);
    }

    /** Cover height for a width: square for audio and video (square true), else 3:4. */
    public static float getCoverHeight(boolean square, int width) {
        // For a width of 300 this gives 300 when square and 400 otherwise.
        return square ? width : width * 4f / 3f;
    }

    /** Indents a course menu row by its level (1 = top): base + step per level below the top, at most max. */
    public static void applyIndent(CourseMenuItem item, int base, int step, int max, View row) {
        // Levels at or below 1 get only the base; e.g. level 3 with base 16, step 20 and max 30
        // gives 16 + min(30, 40) = 46.
        int indent = base + Math.min(max, step * Math.max(0, item.level - 1));
        // Only the left padding changes; the row's other paddings are kept.
        row.setPadding(indent, row.getPaddingTop(), row.getPaddingRight(), row.getPaddingBottom());
    }

    /**
     * A row's title bar: the channel's name, and the "More" link when more is shown. titleStyle 0
     * has no title line; the id names the channel the bar belongs to.
     */
    public static void setChannelTitle(int titleStyle, String name, int id, ChannelTitleBar bar, boolean showMore) {
        // A row without a title bar is left alone.
        if (bar == null) return;
        bar.setTitle(name);
        bar.setMoreVisible(showMore);
    }

    /** Dots under a paged row: one page per pageSize books, shown only when there are two or more pages (or always, unless hideSingle). */
    public static void setupIndicator(ArrayList<BookItem> books, CirclePageIndicator indicator, int pageSize, boolean hideSingle) {
        if (indicator == null) return;
        // Ceiling division: 7 books at 3 per page make (7 + 2) / 3 = 3 pages, and no books make 0.
        int pages = books == null ? 0 : (books.size() + pageSize - 1) / pageSize;
        // With hideSingle false the dots always show, even for zero or one page.
        indicator.setVisibility(pages > 1 || !hideSingle ? View.VISIBLE : View.GONE);
        indicator.invalidate();
    }

    /** A channel row takes the theme's background colour. */
    public static void applyChannelStyle(View row, Channel channel) {
        // The channel only decides whether the call acts; none of its fields are read, so every
        // row gets the same theme colour.
        if (row != null && channel != null) row.setBackgroundColor(VVPApplication.instance.theme.backgroundColor);
    }

    // ---------------------------------------------------------------- states

    /**
     * The detail page's goods type: 1 open (itemType 1 or 2 owned), 0 download (free, discountType
     * 1), 2 buy.
     */
    public static int computeGoodsType(int itemType, int discountType) {
        // Ownership is checked first, so an owned free item opens (1) instead of downloading (0).
        if (itemType == 1 || itemType == 2) return 1;
        if (discountType == 1) return 0;
        return 2;
    }

    /**
     * What a tap on the detail cover does, from the goods type: 1 open, 2 download (a free item, or
     * one with a period to try), 0 buy.
     */
    public static int computeActionMode(int goodsType, int periodType) {
        if (goodsType == 1) return 1;
        // A goods type of 2 with a period type other than 0 also downloads; e.g. (2, 1) gives 2,
        // while (2, 0) falls through to 0.
        if (goodsType == 0 || periodType != 0) return 2;
        return 0;
    }

    /**
     * A bought item of the purchase list: 2 readable (permanent, or expireTime in epoch seconds not
     * yet passed), 1 expired members-only item (chargeType 2: buy again), 0 expired (show its detail).
     */
    public static int getBookState(int chargeType, long expireTime, int periodType) {
        // currentTime is divided by 1000 so it can be compared with expireTime in seconds.
        long nowSeconds = VVPApplication.instance.currentTime / 1000L;
        // Any one of these conditions makes the item readable; e.g. periodType 1 with expireTime
        // ten seconds ago fails all three, and chargeType 2 then gives 1.
        if (periodType == 0 || expireTime == PeriodGoods.NEVER || expireTime > nowSeconds) return 2;
        if (chargeType == 2) return 1;
        return 0;
    }

    /**
     * The lock state of a course or playlist: 0 open (free, chargeType 0, or bought, payStatus 2),
     * 2 members only (chargeType 2), 1 must be bought.
     */
    public static int getPurchaseState(int chargeType, int payStatus) {
        // Payment wins over charge type: chargeType 2 with payStatus 2 is open (0), and an unpaid
        // chargeType other than 0 or 2 gives 1.
        if (payStatus == 2 || chargeType == 0) return 0;
        return chargeType == 2 ? 2 : 1;
    }

    /**
     * A tap on a package book: open books and books with trial items open (2); otherwise a book to
     * buy opens its package's detail (0) and a members-only book reports a locked tap (1).
     */
    public static int getClickAction(int purchaseState, int trialCount) {
        // Trial items unlock the tap even for a locked book; e.g. purchaseState 2 gives 2 with
        // trialCount 3 and 1 with trialCount 0.
        if (purchaseState == 0 || trialCount > 0) return 2;
        return purchaseState == 1 ? 0 : 1;
    }

    // ---------------------------------------------------------------- detail page

    /** The left button of a period item: download. */
    public static void setLeftButtonText(TextView button, BookInfo info, Resources res) {
        button.setText(res.getString(R.string.detail_download));
    }

    /** The right button of a free item, worded by book type (2 audio, 3 video). */
    public static void setPriceButton(TextView button, int type, Resources res) {
        int text;
        // Types 0 and 1 share the reading wording; a type outside 0 to 3 gets the generic free
        // wording.
        if (type == 0 || type == 1) text = R.string.detail_read_free;
        else if (type == 2) text = R.string.detail_listen_free;
        else if (type == 3) text = R.string.detail_watch_free;
        else text = R.string.detail_get_free;
        button.setText(res.getString(text));
    }

    /** The price line under the title: the price to pay (goods type 2), "Owned" (1) or "Free" (0). */
    public static void setBookPrice(BookInfo info, int goodsType, Resources res, TextView view) {
        if (goodsType == 2) {
            // Only goods type 2 shows an amount, formatted into sts_13006 from ViewTextHelper's
            // display price of the book.
            view.setText(res.getString(R.string.sts_13006, ViewTextHelper.getDisplayPrice(info.bookItem)));
        } else {
            // Every goods type other than 1 and 2 falls to the free wording.
            view.setText(res.getString(goodsType == 1 ? R.string.detail_owned : R.string.detail_free));
        }
    }

    /** The current price, and the list price struck through while a discount runs. */
    public static void setPriceText(BookItem item, Resources res, TextView oriPrice, TextView curPrice) {
        // The display price is computed once and used both as the current price and, together with
        // item.price, for the list-price line.
        double current = ViewTextHelper.getDisplayPrice(item);
        ViewTextHelper.setPriceText(res, curPrice, current);
        ViewTextHelper.setDiscountPriceText(res, oriPrice, item.price, current, false);
    }

    /** Loads the book's cover into the view and returns its address. */
    public static String loadCoverUrl(BookInfo info, NetworkImageView view, Resources res) {
        BookItem book = info.bookItem;
        // The address is built from the book's type, identifiers and cover URL, and the same
        // string is loaded and returned, so the caller gets exactly what was requested.
        String url = DeviceUtil.getCoverUrl(book.type, book.companyIdentifier, book.identifier, book.coverUrl, false);
        DeviceUtil.loadImage(view, url, book.type);
        return url;
    }

    /** The mark on a cover: 1 new, 2 hot, 3 free; 0 or another value shows none. */
    public static void setTypeFlag(ImageView view, int typeFlag) {
        int image;
        if (typeFlag == 1) image = R.drawable.ic_flag_new;
        else if (typeFlag == 2) image = R.drawable.ic_flag_hot;
        else if (typeFlag == 3) image = R.drawable.ic_flag_free;
        else {
            // The view is hidden rather than cleared, and shown again below, so a view that hid
            // its mark earlier gets it back once a valid flag arrives.
            view.setVisibility(View.GONE);
            return;
        }
        view.setImageResource(image);
        view.setVisibility(View.VISIBLE);
    }

    /** Shows a share button, giving it the share image or word when the layout gave none. */
    public static void applyShareStyle(View button) {
        if (button == null) return;
        // An image or text already set in the layout is kept; only an empty ImageView or TextView
        // gets the default.
        if (button instanceof ImageView && ((ImageView) button).getDrawable() == null) {
            ((ImageView) button).setImageResource(R.drawable.ic_share);
        } else if (button instanceof TextView && ((TextView) button).length() == 0) {
            ((TextView) button).setText(R.string.share);
        }
        // The button is shown in every case, even when neither default applied.
        button.setVisibility(View.VISIBLE);
    }

    /** The heading of the details block, by book type. */
    public static void setMoreDetail(TextView view, BookInfo info, Resources res) {
        // A detail with no book item uses -1, which falls to the media heading.
        int type = info.bookItem == null ? -1 : info.bookItem.type;
        int text;
        if (type == 0 || type == 1) text = R.string.detail_more_book;
        else if (type == 2) text = R.string.detail_more_audio;
        else if (type == 3) text = R.string.detail_more_video;
        else text = R.string.detail_more_media;
        view.setText(res.getString(text));
    }

    /** Fills the details block; a line with no value is hidden. */
    public static void setBookDetails(TextView page, TextView num, TextView size, TextView publisherRight, TextView category,
                                      TextView validPeriod, BookInfo info, Resources res) {
        // Each line is built only when its value is present; a null text makes showOrHide hide the
        // view.
        showOrHide(page, info.pageCount > 0 ? res.getString(R.string.detail_pages, info.pageCount) : null);
        int lessons = info.courseData == null ? 0 : info.courseData.lessonCount;
        showOrHide(num, lessons > 0 ? res.getString(R.string.detail_lessons, lessons) : null);
        // fileSize is divided by 1048576.0 to give a fractional size; e.g. 5242880 gives 5.0.
        showOrHide(size, info.fileSize > 0 ? res.getString(R.string.detail_size, info.fileSize / 1048576.0) : null);
        // isBlank also treats the text "null" as blank, so a literal "null" in the data hides the
        // line.
        showOrHide(publisherRight, isBlank(info.publisher) ? null : res.getString(R.string.detail_publisher, info.publisher));
        showOrHide(category, isBlank(info.categoryName) ? null : res.getString(R.string.detail_category, info.categoryName));
        String valid = null;
        // Only period items with a positive expireTime get a validity line; NEVER reads as valid
        // forever, and any other time reads as an end date.
        if (info.bookItem != null && info.bookItem.periodType != 0 && info.bookItem.expireTime > 0) {
            valid = info.bookItem.expireTime == PeriodGoods.NEVER ? res.getString(R.string.detail_valid_forever)
                    : res.getString(R.string.detail_valid_until, formatDate(info.bookItem.expireTime));
        }
        showOrHide(validPeriod, valid);
    }

    // ---------------------------------------------------------------- pay dialog

    /** The pay dialog's terms line when no period is chosen: guests are asked to log in. */
    public static void setTipsText(boolean isGuest, TextView view, Resources res) {
        // The same guest and member texts also open the period version of this line below.
        view.setText(res.getString(isGuest ? R.string.pay_tips_guest : R.string.pay_tips_member));
    }

    /**
     * The pay dialog's terms line for a period: how long the book (itemType 1) or series (2) stays
     * valid, after the guest or member note.
     */
    public static void setTipsText(boolean isGuest, TextView view, PeriodGoods goods, Resources res, int itemType) {
        String validity;
        // Status 0 or an expiration of NEVER reads as valid forever before any dates are checked.
        if (goods.status == 0 || goods.expirationTime == PeriodGoods.NEVER) {
            validity = res.getString(R.string.detail_valid_forever);
        } else if (goods.status == 2 && goods.startTime > 0) {
            validity = res.getString(R.string.detail_valid_from_to, formatDate(goods.startTime), formatDate(goods.expirationTime));
        } else {
            validity = res.getString(R.string.detail_valid_until, formatDate(goods.expirationTime));
        }
        // Any itemType other than 2 gets the book wording.
        String period = res.getString(itemType == 2 ? R.string.pay_tips_series : R.string.pay_tips_book, validity);
        // The guest or member note comes first, joined to the period sentence by a single space.
        view.setText(res.getString(isGuest ? R.string.pay_tips_guest : R.string.pay_tips_member) + " " + period);
    }

    // ---------------------------------------------------------------- personal panel

    /** Shows the host's container of the personal sub-pages. */
    public static void showPanel(BaseActivity host) {
        setPanelVisibility(host, View.VISIBLE);
    }

    /** Hides the host's container of the personal sub-pages. */
    public static void hidePanel(BaseActivity host) {
        setPanelVisibility(host, View.GONE);
    }

    /**
     * A null host, or a host whose layout lacks the container view, is ignored, so both calls can
     * be made before the layout is set.
     */
    private static void setPanelVisibility(BaseActivity host, int visibility) {
        if (host == null) return;
        View panel = host.findViewById(host.containerId);
        if (panel != null) panel.setVisibility(visibility);
    }

    // ---------------------------------------------------------------- helpers

    private static void showOrHide(TextView view, String text) {
        // Null views are skipped, so callers can pass views their layout doesn't have.
        if (view == null) return;
        if (text == null) {
            view.setVisibility(View.GONE);
        } else {
            // The text is set before the view is shown; a hidden line keeps its old text.
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    private static boolean isBlank(String s) {
        // Whitespace-only text and the literal text "null" count as blank, along with null.
        return s == null || s.trim().isEmpty() || s.equals("null");
    }

    private static String formatDate(long epochSeconds) {
        // A new formatter is made on every call, so no SimpleDateFormat instance is shared between
        // threads; epoch seconds become milliseconds and are formatted in the default locale and
        // time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(epochSeconds * 1000L));
    }
}
