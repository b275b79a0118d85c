/*
 * Persists multimedia playback settings in their own preferences file: the audio repeat mode,
 * which defaults to 1, and whether subtitles show. The two subtitle getters read the same key with
 * the same default, and both setters write that key, so either pair can be used.
 */
package com.bravano.vvportal.filecache;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.VVPApplication;

public final class MultimediaPreferences {
    private static SharedPreferences prefs = VVPApplication.instance.getSharedPreferences("com.bravano.vvportal.multimedia", Context.MODE_PRIVATE);

    public static int getAudioRepeatMode() {
        return prefs.getInt("audio_repeat_mode", 1);
    }

    public static void setAudioRepeatMode(int repeatMode) {
        prefs.edit().putInt("audio_repeat_mode", repeatMode).apply();
    }

    public static boolean isSubtitleShown() {
        return prefs.getBoolean("subtitle_enable", true);
    }

    public static void saveSubtitleEnabled(boolean subtitleEnabled) {
        prefs.edit().putBoolean("subtitle_enable", subtitleEnabled).apply();
    }

    public static boolean isSubtitleEnabled() {
        return prefs.getBoolean("subtitle_enable", true);
    }

    public static void setSubtitleEnabled(boolean enabled) {
        prefs.edit().putBoolean("subtitle_enable", enabled).apply();
    }
}
