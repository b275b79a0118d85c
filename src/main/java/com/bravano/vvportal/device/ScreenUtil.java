/*
 * Answers layout questions from the system-wide Resources: pixel sizes come from its display
 * metrics and size classes from its configuration. Both are read on each call, and nothing is
 * cached here.
 */
package com.bravano.vvportal.device;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The screen's size and class (phone or tablet, orientation). It reads the system resources, so
 * it needs no Context and works in static initialisers.
 */
public final class ScreenUtil {

    private ScreenUtil() {
    }

    private static Configuration config() {
        return Resources.getSystem().getConfiguration();
    }

    public static DisplayMetrics getDisplayMetrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    /** The screen height less the status bar. */
    public static int getContentHeight() {
        Resources res = Resources.getSystem();
        // getIdentifier returns 0 when the platform has no such dimen, and then nothing is
        // subtracted.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        int statusBar = id > 0 ? res.getDimensionPixelSize(id) : 0;
        return getScreenHeight() - statusBar;
    }

    /** The screen diagonal in inches. */
    public static float getScreenSize() {
        DisplayMetrics dm = getDisplayMetrics();
        // Pixels divided by the physical dpi of each axis give inches; for example 1080 x 1920 at
        // 480 dpi each way gives 2.25 and 4 in, and a diagonal of about 4.59 in.
        double w = dm.widthPixels / (double) dm.xdpi;
        double h = dm.heightPixels / (double) dm.ydpi;
        return (float) Math.sqrt(w * w + h * h);
    }

    /** A tablet: the shorter side is at least 600 dp. */
    public static boolean isTablet() {
        // smallestScreenWidthDp is the shorter side and does not change with rotation, so the
        // answer is the same in both orientations.
        return config().smallestScreenWidthDp >= 600;
    }

    /** A large tablet: the shorter side is at least 720 dp. */
    public static boolean isLargeTablet() {
        return config().smallestScreenWidthDp >= 720;
    }

    /** The screen size class is large or x-large. */
    public static boolean isLargeScreen() {
        // The mask keeps only the size-class bits of screenLayout, and the size constants grow
        // from small to x-large, so >= LARGE takes both large and x-large.
        int size = config().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The current width is at least 720 dp, room for six cells in a row. */
    public static boolean isWideScreen() {
        // screenWidthDp is the width in the current orientation, so a device can be wide in
        // landscape but not in portrait.
        return config().screenWidthDp >= 720;
    }

    public static boolean isLandscape() {
        return config().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Two pages side by side: a tablet held in landscape. */
    public static boolean isDoublePage() {
        return isTablet() && isLandscape();
    }

    /** A tall "full screen" display, 18:9 or longer. */
    public static boolean isFullScreen() {
        DisplayMetrics dm = getDisplayMetrics();
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        // The shortSide check avoids dividing by zero; for example 1080 x 2160 gives 2.0, which is
        // true, and 1080 x 1920 gives about 1.78, which is false.
        return shortSide > 0 && longSide / (float) shortSide >= 1.85f;
    }

    /**
     * Blurred cover backgrounds are drawn on tablets and larger phones only; on small screens the
     * cover fills the area instead.
     */
    public static boolean isBlurEnabled() {
        // Uses the shorter side in dp, so the choice does not flip with rotation.
        return config().smallestScreenWidthDp >= 360;
    }
}
