/*
 * Computes every size once in the constructor from the display metrics and leaves the results in
 * public fields that the holders read directly. Book sizes come from the column count; category
 * sizes use one column more.
 */
package com.bravano.vvportal.interaction;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The cell sizes of the store lists (not a listener, despite its name): the column count, the cover,
 * card and category image sizes in px and the spacing between rows, worked out from the screen
 * width, for phones and pads (smallest width of 600dp or more).
 */
public class CategoryClickListener {

    /** Covers are 3 wide by 4 high. */
    private static final float COVER_RATIO = 4f / 3f;

    public int spanCount;
    public int itemMargin;
    public int cardWidth;
    public int cardHeight;
    public int coverWidth;
    public int coverHeight;
    public int categoryImageWidth;
    public int categoryImageHeight;

    public CategoryClickListener(Resources res) {
        this(res, false, false);
    }

    /**
     * @param compact     the concise layout, which fits one more column
     * @param bookSetMode a book set page, whose covers are one column wider
     */
    public CategoryClickListener(Resources res, boolean compact, boolean bookSetMode) {
        DisplayMetrics dm = res.getDisplayMetrics();
        boolean pad = res.getConfiguration().smallestScreenWidthDp >= 600;
        int screenWidth = dm.widthPixels;

        spanCount = pad ? 5 : 3;
        if (compact) spanCount++;
        // Book set mode takes one column away but never goes below two.
        if (bookSetMode) spanCount = Math.max(2, spanCount - 1);

        itemMargin = dp(dm, compact ? 6 : 10);
        // Example on a 1080 px phone at density 3: margin 30, card (1080 - 120) / 3 = 320, cover
        // 320 - 24 = 296 wide and 395 high, card height 551. Category images are (1080 - 150) / 4
        // = 232 by 116. Math.max keeps every size at least 1 on very narrow screens.
        cardWidth = Math.max(1, (screenWidth - itemMargin * (spanCount + 1)) / spanCount);
        coverWidth = Math.max(1, cardWidth - 2 * dp(dm, 4));
        coverHeight = Math.round(coverWidth * COVER_RATIO);
        // Below the cover: the name and the price line.
        cardHeight = coverHeight + dp(dm, 52);

        // Category images: one column more than the books, twice as wide as high.
        int categoryColumns = spanCount + 1;
        categoryImageWidth = Math.max(1, (screenWidth - itemMargin * (categoryColumns + 1)) / categoryColumns);
        categoryImageHeight = categoryImageWidth / 2;
    }

    private static int dp(DisplayMetrics dm, int value) {
        return Math.round(value * dm.density);
    }
}
