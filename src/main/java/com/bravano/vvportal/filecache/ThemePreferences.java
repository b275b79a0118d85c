/*
 * Stores the theme background colour and login cover URL in their own preferences file and mirrors
 * them into VVPApplication.instance. saveTheme writes both and pushes the given values, while
 * syncThemeToApp reads them back and pushes those. It also keeps one page name per page type.
 */
package com.bravano.vvportal.filecache;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.R;

import com.bravano.vvportal.VVPApplication;

public final class ThemePreferences {

    private static SharedPreferences prefs = VVPApplication.instance.getSharedPreferences("com.bravano.vvportal.theme", Context.MODE_PRIVATE);


    public static void syncThemeToApp() {
        int bgColor = getBgColor();
        String loginCoverUrl = getLoginCoverUrl();
        VVPApplication.instance.setThemeInfo(bgColor, loginCoverUrl);
    }


    public static void saveTheme(int bgColor, String loginCoverUrl) {
        //写
        saveBgColor(bgColor);
        saveLoginCoverUrl(loginCoverUrl);
        //写入应用
        VVPApplication.instance.setThemeInfo(bgColor, loginCoverUrl);
    }


    private static String getLoginCoverUrl() {
        return prefs.getString("login_cover_url", "");
    }


    private static int getBgColor() {
        // With no stored colour, the default is the bg_main colour resource.
        return prefs.getInt("bg_color", VVPApplication.instance.getResources().getColor(R.color.bg_main));
    }


    private static void saveLoginCoverUrl(String loginCoverUrl) {
        prefs.edit().putString("login_cover_url", loginCoverUrl).commit();
    }


    private static void saveBgColor(int bgColor) {
        prefs.edit().putInt("bg_color", bgColor).commit();
    }

    public static String getPageName(int pageType) {
        // One key per type: type 3 is stored under "page_name3", and a missing name reads as "".
        return prefs.getString("page_name" + pageType, "");
    }

    public static void setPageName(String pageName, int pageType) {
        prefs.edit().putString("page_name" + pageType, pageName).commit();
    }
}
