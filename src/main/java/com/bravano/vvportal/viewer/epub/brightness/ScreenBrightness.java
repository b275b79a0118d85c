/*
 * Applies a brightness level to one window only, by turning a 0..255 value into that window's
 * screenBrightness fraction.
 */
package com.bravano.vvportal.viewer.epub.brightness;

import android.view.Window;
import android.view.WindowManager;

/**
 * Sets the reader window's own screen brightness.
 */
public class ScreenBrightness {

    /** brightness 0..255; values outside are clamped. */
    public static void setBrightness(Window window, int brightness) {
        // Clamping first keeps the fraction within 0..1: 300 becomes 255 and gives 1.0, and 128
        // gives about 0.502.
        int value = Math.max(0, Math.min(255, brightness));
        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = value / 255f;
        window.setAttributes(params);
    }
}
