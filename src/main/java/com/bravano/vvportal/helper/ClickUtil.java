/*
 * Static helpers shared by the list holders and the player screens. isFastClick keeps a single
 * time stamp for the whole process, so a tap on any holder blocks taps on every other holder for
 * the next half second. The keyboard helpers find a window token and ask the input method service
 * to close the keyboard. The remaining methods set system UI flags or the requested orientation on
 * the given activity.
 */
package com.bravano.vvportal.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

/**
 * Click and input helpers: the double-click guard, hiding the soft keyboard, and the window
 * modes of the players.
 */
public final class ClickUtil {
    /** Clicks closer together than this count as one. */
    static final long MIN_CLICK_INTERVAL = 500;

    /**
     * Starting one interval in the past lets the very first call through: elapsed realtime is
     * never negative, so now - (-500) is at least 500.
     */
    private static long lastClickTime = -MIN_CLICK_INTERVAL;

    private ClickUtil() {
    }

    /**
     * True when called again within {@link #MIN_CLICK_INTERVAL} ms of the last click that got
     * through; the caller then ignores the click. A click that gets through starts a new interval.
     */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        // A blocked click leaves lastClickTime alone, so the interval runs from the last accepted
        // click. For example, a click at 1000 is accepted, one at 1300 is blocked and one at 1600
        // is accepted again.
        if (now - lastClickTime < MIN_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public static void hideSoftInput(Activity activity) {
        if (activity != null) hideSoftInput(activity, activity.getWindow());
    }

    public static void hideSoftInput(Dialog dialog) {
        if (dialog != null) hideSoftInput(dialog.getContext(), dialog.getWindow());
    }

    private static void hideSoftInput(Context context, Window window) {
        if (window == null) return;
        View focus = window.getCurrentFocus();
        // With no focused view, the decor view still supplies the window's token, so the keyboard
        // can be closed either way.
        View view = focus != null ? focus : window.getDecorView();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Hides the status and navigation bars over the reader until the user swipes them in. */
    public static void hideOverlay(Activity activity) {
        if (activity == null) return;
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /** The video goes full screen by turning the activity to landscape. */
    public static void enterFullscreen(Activity activity) {
        // Unlike hideOverlay there is no null check here, so the activity must not be null. The
        // sensor variant lets either landscape direction be used.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /** Leaving full screen turns the activity back to portrait. */
    public static void exitFullscreen(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
}
