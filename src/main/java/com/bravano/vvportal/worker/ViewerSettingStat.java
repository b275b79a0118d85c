/*
 * Keeps the reader's settings in one private SharedPreferences file of the application, one key
 * per setting. Each getter returns its default until a value has been saved under that key. Each
 * save commits with apply(), so the write to disk happens in the background while later reads in
 * the same process already see the new value.
 */
package com.bravano.vvportal.worker;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.VVPApplication;

/**
 * The reader settings kept between sessions: night mode, and the epub font size (18..30), paper
 * colour and brightness (0..255).
 */
public class ViewerSettingStat {

    private static final String PREFS = "viewer_settings";

    /**
     * Looked up on every call rather than cached, so VVPApplication.instance must already be set
     * before any getter or save runs.
     */
    private static SharedPreferences prefs() {
        return VVPApplication.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isNightMode() {
        return prefs().getBoolean("night_mode", false);
    }

    public static void saveNightMode(boolean night) {
        prefs().edit().putBoolean("night_mode", night).apply();
    }

    public static int getFontSize() {
        return prefs().getInt("font_size", 24);
    }

    public static void saveFontSize(int size) {
        prefs().edit().putInt("font_size", size).apply();
    }

    public static String getBgColor() {
        return prefs().getString("bg_color", "#f6f5f1");
    }

    public static void saveBgColor(String color) {
        prefs().edit().putString("bg_color", color).apply();
    }

    public static int getBrightness() {
        return prefs().getInt("brightness", 128);
    }

    public static void saveBrightness(int brightness) {
        prefs().edit().putInt("brightness", brightness).apply();
    }
}
