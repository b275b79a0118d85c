/*
 * Static null-tolerant helpers; only normalize changes a value, the rest clear images, bitmaps and
 * lists.
 */
package com.bravano.vvportal.viewer.pdf.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Collection;

/**
 * Small clean-up helpers of the pdf viewer: the search keyword, page images and lists.
 */
public class TextNormalizer {

    /**
     * Trims the keyword and turns full-width characters (U+FF01..U+FF5E and the ideographic space)
     * into their half-width forms, so a keyword typed either way matches the page text.
     */
    public static String normalize(String keyword) {
        if (keyword == null) return null;
        char[] chars = keyword.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\u3000') {
                chars[i] = ' ';
            } else if (chars[i] >= '\uFF01' && chars[i] <= '\uFF5E') {
                // Subtracting 0xFEE0 maps each full-width character onto its ASCII twin, e.g.
                // U+FF21 'Ａ' to U+0041 'A' and U+FF11 '１' to '1'.
                chars[i] = (char) (chars[i] - 0xFEE0);
            }
        }
        // Trimming after the conversion also removes ideographic spaces at the ends, which trim
        // alone would keep because they are above U+0020.
        return new String(chars).trim();
    }

    /** Takes the image off the view; a null view is ignored. */
    public static void clearImage(ImageView imageView) {
        if (imageView != null) imageView.setImageDrawable(null);
    }

    /** Frees a bitmap that is no longer drawn; null and recycled bitmaps are ignored. */
    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }

    /** Empties a list; null is ignored. */
    public static void clear(Collection<?> collection) {
        if (collection != null) collection.clear();
    }
}
