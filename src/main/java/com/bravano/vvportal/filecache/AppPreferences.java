/*
 * Keeps the app's persisted settings in one private SharedPreferences file, as static getters and
 * setters that each tie a pair to one key string, so renaming a key loses the values stored under
 * the old one. Several groups are mirrored into VVPApplication.instance. The save methods for app
 * info, identity, store title and server config write the preferences and then push the same
 * values into the application object. The sync methods read the stored values back, with defaults
 * when nothing was stored, and push those, which is how the application object is refilled from
 * disk. Some writes use commit, which writes to disk before returning; the rest use apply, which
 * updates memory at once and writes in the background.
 */
package com.bravano.vvportal.filecache;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.bravano.vvportal.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.logs.ErrorLogger;

/**
 * 封装对应用配置文件的读取与写入方法
 */

public final class AppPreferences {

    /**
     * One preferences file is opened in class init, so VVPApplication.instance must already be
     * set.
     */
    private static SharedPreferences prefs = VVPApplication.instance.getSharedPreferences("com.bravano.vvportal", Context.MODE_PRIVATE);

    public static boolean isNotVersion22() {
        // False when the flag was never written.
        return prefs.getBoolean("is_not_version_2_2", false);
    }

    public static void setNotVersion22(boolean flag) {
        prefs.edit().putBoolean("is_not_version_2_2", flag).apply();
    }

    public static boolean isAppEnabled() {
        return prefs.getBoolean("app_enable", false);
    }

    /**
     * commit rather than apply, so the flag is on disk before this returns; no method in this
     * class writes false back.
     */
    public static void enableApp() {
        prefs.edit().putBoolean("app_enable", true).commit();
    }


    public static void setCurVersion(String curVersion) {
        prefs.edit().putString("cur_version", curVersion).apply();
    }


    public static String getCurVersion() {
        // Null, not an empty string, when no version was stored.
        return prefs.getString("cur_version", null);
    }


    public static void setOldVersion(String oldVersion) {
        prefs.edit().putString("old_version", oldVersion).apply();
    }


    public static String getOldVersion() {
        // When no old version was stored, falls back to the running app's version from appInfo, or
        // to "" if that is null.
        return prefs.getString("old_version", VVPApplication.instance.appInfo.appVersion==null?"":VVPApplication.instance.appInfo.appVersion);
    }

    public static boolean isOldDbDeleted() {
        return prefs.getBoolean("old_db_deleted", false);
    }

    public static void markOldDbDeleted() {
        prefs.edit().putBoolean("old_db_deleted", true).apply();
    }


    public static String getShownUpdateDialogVersion() {
        // Returns "" rather than null when nothing was stored.
        return prefs.getString("shown_update_dialog_version", "");
    }

    public static void setShownUpdateDialogVersion(String version) {
        prefs.edit().putString("shown_update_dialog_version", version).apply();
    }

    public static String getShownUpdateDialogLocalVersion() {
        return prefs.getString("shown_update_dialog_local_version", "");
    }

    public static void setShownUpdateDialogLocalVersion(String localVersion) {
        prefs.edit().putString("shown_update_dialog_local_version", localVersion).apply();
    }

    public static void setAppInfoTime(long appInfoTime) {
        prefs.edit().putLong("get_app_info_time", appInfoTime).apply();
    }


    public static long getAppInfoTime() {
        // 0 when never set.
        return prefs.getLong("get_app_info_time", 0);
    }


    public static void setCompanyTime(long companyTime) {
        prefs.edit().putLong("company_time", companyTime).apply();
    }


    public static long getCompanyTime() {
        return prefs.getLong("company_time", 0);
    }


    public static void setMsgTime(int type, long msgTime) {
        // One key per type: type 2 is stored under "msg_time2", and types share no value.
        prefs.edit().putLong("msg_time" + type, msgTime).apply();
    }


    public static long getMsgTime(int type) {
        return prefs.getLong("msg_time" + type, 0);
    }


    public static void setAppStartTime(long appStartTime) {
        prefs.edit().putLong("app_start_time", appStartTime).apply();
    }


    public static long getAppStartTime() {
        // When unset, the default is the current time in seconds, not milliseconds, so a missing
        // start time reads as the current moment.
        return prefs.getLong("app_start_time", System.currentTimeMillis() / 1000L);
    }


    public static void setAppStopTime(long appStopTime) {
        prefs.edit().putLong("app_stop_time", appStopTime).apply();
    }


    public static long getAppStopTime() {
        // Same seconds-based default as getAppStartTime.
        return prefs.getLong("app_stop_time", System.currentTimeMillis() / 1000L);
    }


    public static void setLastSrcVersion(String lastSrcVersion) {
        prefs.edit().putString("last_src_version", lastSrcVersion).apply();
    }


    public static String getLastSrcVersion() {
        return prefs.getString("last_src_version", "");
    }


    public static void setSeq(int sequence) {
        prefs.edit().putInt("seq", sequence).apply();
    }


    public static int getSeq() {
        // 0 until setSeq is first called.
        return prefs.getInt("seq", 0);
    }


    public static void setStatisticSendTime(long sendTime) {
        prefs.edit().putLong("statistic_send_time", sendTime).apply();
    }


    public static long getStatisticSendTime() {
        // Defaults to the current time in seconds, so an unset send time reads as the current
        // moment.
        return prefs.getLong("statistic_send_time", System.currentTimeMillis() / 1000L);
    }


    public static void setStatisticSendCount(int sendCount) {
        prefs.edit().putInt("statistic_send_count", sendCount).apply();
    }


    public static int getStatisticSendCount() {
        return prefs.getInt("statistic_send_count", 0);
    }


    public static void setLastClickTime(long clickTime) {
        prefs.edit().putLong("last_click_time", clickTime).apply();
    }


    public static long getLastClickTime() {
        return prefs.getLong("last_click_time", 0);
    }


    public static void setViewerMenuPage(int page) {
        prefs.edit().putInt("viewer_menu_page", page).apply();
    }


    public static int getViewerMenuPage(int defaultPage) {
        // The caller supplies the fallback page used until setViewerMenuPage has stored one.
        return prefs.getInt("viewer_menu_page", defaultPage);
    }

    //获得ePub viewer界面当前页面
    public static int getViewerEpubMenuPage() {
        // Qualified with the class name, but it is the same prefs field the other methods use.
        return AppPreferences.prefs.getInt("viewer_epub_menu_page", 0);
    }

    //设置ePub viewer界面当前页面
    public static void setViewerEpubMenuPage(int page) {
        AppPreferences.prefs.edit().putInt("viewer_epub_menu_page", page).apply();
    }


    public static void setPackagePage(int page) {
        prefs.edit().putInt("package_page", page).apply();
    }


    public static int getPackagePage() {
        return prefs.getInt("package_page", 0);
    }


    public static void setDeviceDefaultOrientation(int orientation) {
        prefs.edit().putInt("device_default_orientation", orientation).apply();
    }


    public static int getDeviceDefaultOrientation() {
        // ORIENTATION_UNDEFINED until a default orientation has been stored.
        return prefs.getInt("device_default_orientation", Configuration.ORIENTATION_UNDEFINED);
    }


    public static void setServerTime(long serverTime) {
        prefs.edit().putLong("server_time", serverTime).apply();
    }


    public static long getServerTime() {
        // An unset server time falls back to the device clock, in seconds.
        return prefs.getLong("server_time", System.currentTimeMillis() / 1000L);
    }


    public static void setMarketFlag(String marketFlag) {
        prefs.edit().putString("market_flag", marketFlag).apply();
    }


    public static String getMarketFlag() {
        // Null when no market flag was stored.
        return prefs.getString("market_flag", null);
    }


    public static void setMobileNetworkState(int networkState) {
        // Written with commit, so the state is on disk before this returns.
        prefs.edit().putInt("mobile_network_state", networkState).commit();
    }


    public static int getMobileNetworkState() {
        // Defaults to 2 when never stored.
        return prefs.getInt("mobile_network_state", 2);
    }

    public static void setOpenTypeShowForce(boolean isFile) {
        prefs.edit().putBoolean("open_type_show_force", isFile).apply();
    }

    public static boolean isOpenTypeShowForce() {
        return prefs.getBoolean("open_type_show_force", false);
    }

    public static String getPageRecName() {
        // Falls back to a string resource when no name was stored; the same pattern holds for the
        // other page name getters.
        return prefs.getString("page_rec_name", VVPApplication.instance.getString(R.string.sts_19012));
    }

    public static void setPageRecName(String pageRecName) {
        prefs.edit().putString("page_rec_name", pageRecName).commit();
    }

    /** Stores the store's title and subtitle (the Recommend tab's title bar) and puts them in the app object. */
    public static void saveStoreTitle(String title, String subtitle) {
        prefs.edit().putString("store_title", title).putString("store_subtitle", subtitle).apply();
        // apply has already updated the in-memory values, so the sync reads back the new title and
        // subtitle at once.
        syncStoreTitle();
    }

    /** Copies the stored title and subtitle into the app object. */
    public static void syncStoreTitle() {
        // Missing values become empty strings, which overwrite whatever title and subtitle appInfo
        // held.
        VVPApplication.instance.appInfo.title = prefs.getString("store_title", "");
        VVPApplication.instance.appInfo.subtitle = prefs.getString("store_subtitle", "");
    }

    /** Stores the server addresses the app info gives and puts them in the app object. */
    public static void saveServerConfig(String apiServerUrl, String fileServerUrl) {
        prefs.edit().putString("api_server_url", apiServerUrl).putString("file_server_url", fileServerUrl).apply();
        // As in saveStoreTitle, apply's in-memory update means syncServerConfig sees the new
        // addresses immediately.
        syncServerConfig();
    }

    /** Copies the stored server addresses (the built-in ones until an app info gave them) into the app object. */
    public static void syncServerConfig() {
        VVPApplication.ServerConfig config = VVPApplication.instance.serverConfig;
        // The current config value is the default, so with nothing stored the field keeps its
        // value; once an address is saved, the stored value wins on every later sync.
        config.apiServerUrl = prefs.getString("api_server_url", config.apiServerUrl);
        config.fileServerUrl = prefs.getString("file_server_url", config.fileServerUrl);
    }

    public static String getPageDisName() {
        return prefs.getString("page_dis_name", VVPApplication.instance.getString(R.string.sts_19023));
    }

    public static void setPageDisName(String pageDisName) {
        prefs.edit().putString("page_dis_name", pageDisName).commit();
    }

    public static String getPageBsName() {
        return prefs.getString("page_bs_name", VVPApplication.instance.getString(R.string.sts_19007));
    }

    public static void setPageBsName(String pageBsName) {
        prefs.edit().putString("page_bs_name", pageBsName).commit();
    }

    public static String getPagePerName() {
        return prefs.getString("page_per_name", VVPApplication.instance.getString(R.string.sts_15023));
    }

    public static void setPagePerName(String pagePerName) {
        prefs.edit().putString("page_per_name", pagePerName).commit();
    }

    public static void saveCompanyInfo(String name, String logo, String tel, String mail) {
        // A single apply for all four fields, so they are stored together.
        prefs.edit().putString("company_name", name)
                .putString("company_logo", logo)
                .putString("company_tel", tel)
                .putString("company_mail", mail).apply();
    }

    public static String[] getCompanyInfo() {
        // The order is name, logo, tel and mail, matching saveCompanyInfo's parameters; each
        // missing field is "".
        return new String[]{prefs.getString("company_name", ""), prefs.getString("company_logo", ""),
                prefs.getString("company_tel", ""), prefs.getString("company_mail", "")};
    }

    public static void syncAppIdentity() {
        // Both values are empty strings when no identity was saved.
        String appIs = getAppIs();
        String appTs = getAppTs();
        VVPApplication.instance.setAppIdentity(appIs, appTs);
    }

    public static void syncAppType(int appType) {
        // Saves first and then updates the app, so both hold the same type.
        saveAppType(appType);
        VVPApplication.instance.setAppType(appType);
    }

    public static void syncCategoryType(int categoryType) {
        saveCategoryType(categoryType);
        VVPApplication.instance.appInfo.categoryType = categoryType;
    }

    public static void syncAppInfoToApp() {
        // Each value comes back with its getter's default if saveAppInfo never ran, for example
        // app type 3 and search status 1. All values are then passed to setAppInfo in the same
        // order saveAppInfo uses.
        int appType = getAppType();

        int scanShowState = getScanShowState();

        int msgShowState = getMsgShowState();

        int loginPageState = getLoginPageState();

        int categoryType = getCategoryType();

        String forceUpdateVersion = getForceUpdateVersion();

        String suggestUpdateVersion = getSuggestUpdateVersion();

        int updateFlag = getUpdateFlag();

        String updateUrl = getUpdateUrl();

        int searchStatus = getSearchStatus();

        String searchText = getSearchText();

        int open_web_status = getWebOpenStatus();
        VVPApplication.instance.setAppInfo(appType, scanShowState, msgShowState, loginPageState, categoryType,
                forceUpdateVersion, suggestUpdateVersion, updateFlag, updateUrl, searchStatus, searchText, open_web_status);
    }

    public static int[] getBookBackground() {
        // Stored as "red_green_blue"; for example, "255_128_0" gives {255, 128, 0}.
        String s = prefs.getString("book_background_str", "");
        String[] numArr = s.split("_");
        int[] colors = null;
        try {
            // Anything that does not split into exactly three parts, including an empty stored
            // value, returns null.
            if (numArr.length == 3) {
                colors = new int[3];
                for (int i = 0; i < numArr.length; i++) {
                    colors[i] = Integer.parseInt(numArr[i]);
                }
            }
        } catch (NumberFormatException e) {
            // A part that is not a number is logged, and the partly filled array is still
            // returned: "10_x_5" gives {10, 0, 0}.
            ErrorLogger.log(e);
        }
        return colors;
    }

    public static void saveBookBackground(int red, int green, int blue) {
        String s = red + "_" + green + "_" + blue;
        prefs.edit().putString("book_background_str", s).commit();
    }

    /**
     * Persists each field under the key its private getter reads, then pushes the same arguments
     * to the app without reading them back.
     */
    public static void saveAppInfo(int appType, int scanShowState, int msgShowState, int loginPageState, int categoryType, String forceUpdateVersion,
                                   String suggestUpdateVersion, int updateFlag, String updateUrl, int searchStatus, String searchText, int open_web_status) {
        //写
        saveAppType(appType);

        saveScanShowState(scanShowState);

        saveMsgShowState(msgShowState);

        saveLoginPageState(loginPageState);

        saveCategoryType(categoryType);

        saveVersionInfo(forceUpdateVersion, suggestUpdateVersion);

        saveUpdateFlag(updateFlag);

        saveUpdateUrl(updateUrl);

        saveSearch(searchStatus, searchText);

        saveWebOpenStatus(open_web_status);

        //写入应用
        VVPApplication.instance.setAppInfo(appType, scanShowState, msgShowState, loginPageState, categoryType, forceUpdateVersion,
                suggestUpdateVersion, updateFlag, updateUrl, searchStatus, searchText, open_web_status);
    }

    private static void saveSearch(int searchStatus, String searchText) {
        // Two separate edits, each applied on its own.
        prefs.edit().putInt("search_status", searchStatus).apply();
        prefs.edit().putString("search_text", searchText).apply();
    }

    private static int getSearchStatus() {
        // Defaults to 1 when none was saved.
        return prefs.getInt("search_status", 1);
    }

    private static String getSearchText() {
        return prefs.getString("search_text", "");
    }


    public static void saveAppIdentity(String appIs, String appTs) {
        // Both identity writes use commit, so they are on disk before the app object is updated.
        saveAppIs(appIs);
        saveAppTs(appTs);
        //写入应用
        VVPApplication.instance.setAppIdentity(appIs, appTs);
    }

    private static String getAppIs() {
        return prefs.getString("app_is", "");
    }

    private static String getAppTs() {
        return prefs.getString("app_ts", "");
    }

    private static int getAppType() {
        // App type 3 when none was saved.
        return prefs.getInt("app_type", 3);
    }

    private static int getScanShowState() {
        return prefs.getInt("scan_show_state", 1);
    }

    private static int getMsgShowState() {
        return prefs.getInt("msg_show_state", 1);
    }


    private static int getLoginPageState() {
        return prefs.getInt("login_page_state", 1);
    }


    private static int getCategoryType() {
        return prefs.getInt("category_type", 1);
    }


    private static String getForceUpdateVersion() {
        // Both update version getters default to the string "-1" when nothing was saved.
        return prefs.getString("force_update_version", "-1");
    }


    private static String getSuggestUpdateVersion() {
        return prefs.getString("suggest_update_version", "-1");
    }


    private static int getUpdateFlag() {
        return prefs.getInt("update_flag", 0);
    }


    private static String getUpdateUrl() {
        return prefs.getString("update_url", "");
    }


    private static int getWebOpenStatus() {
        return prefs.getInt("web_open_status", 1);
    }

    private static void saveWebOpenStatus(int open_web_status) {
        prefs.edit().putInt("web_open_status", open_web_status).apply();
    }


    private static void saveAppIs(String appIs) {
        prefs.edit().putString("app_is", appIs).commit();
    }


    private static void saveAppTs(String appTs) {
        prefs.edit().putString("app_ts", appTs).commit();
    }

    private static void saveAppType(int appType) {
        prefs.edit().putInt("app_type", appType).commit();
    }

    private static void saveScanShowState(int scanShowState) {
        prefs.edit().putInt("scan_show_state", scanShowState).commit();
    }


    private static void saveMsgShowState(int msgShowState) {
        prefs.edit().putInt("msg_show_state", msgShowState).commit();
    }


    private static void saveLoginPageState(int loginPageState) {
        prefs.edit().putInt("login_page_state", loginPageState).commit();
    }


    private static void saveCategoryType(int categoryType) {
        prefs.edit().putInt("category_type", categoryType).commit();
    }


    private static void saveVersionInfo(String forceUpdateVersion, String suggestUpdateVersion) {
        // Two separate commits, each blocking until its value is on disk.
        prefs.edit().putString("force_update_version", forceUpdateVersion).commit();
        prefs.edit().putString("suggest_update_version", suggestUpdateVersion).commit();
    }


    private static void saveUpdateFlag(int updateFlag) {
        prefs.edit().putInt("update_flag", updateFlag).commit();
    }


    private static void saveUpdateUrl(String updateUrl) {
        prefs.edit().putString("update_url", updateUrl).commit();
    }


    public static boolean isBookMenuInfo() {
        return prefs.getBoolean("book_menu_info", false);
    }


    public static void markBookMenuInfo() {
        prefs.edit().putBoolean("book_menu_info", true).commit();
    }

    public static boolean isRequestSsl() {
        // True until disableRequestSsl runs, and no method in this class sets it back to true.
        return prefs.getBoolean("request_ssl", true);
    }

    public static void disableRequestSsl() {
        prefs.edit().putBoolean("request_ssl", false).apply();
    }

    public static int getPayMethodIndex() {
        return prefs.getInt("pay_method_index", 0);
    }

    public static void setPayMethodIndex(int index) {
        prefs.edit().putInt("pay_method_index", index).apply();
    }

    public static int getVersion219Stuff() {
        // 0 until setVersion219Stuff stores a value.
        return prefs.getInt("version_2_19_stuff", 0);
    }

    public static void setVersion219Stuff(int newStuff) {
        prefs.edit().putInt("version_2_19_stuff", newStuff).commit();
    }
}
