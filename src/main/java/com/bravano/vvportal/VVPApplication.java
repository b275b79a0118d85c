/*
 * Builds the shared services once per process start and keeps the mutable state that activities,
 * fragments and workers read and write directly through the static instance. onCreate must run
 * before anything touches instance, requestQueue or the caches. It restores the market channel and
 * request sequence, starts the Volley queue over a disk cache in the app's cache folder, and
 * builds the image caches and loader. It then registers the foreground counter and the push-delete
 * receiver. The nested classes are plain holders, filled from server replies through the setters
 * here.
 */
package com.bravano.vvportal;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.entity.KickMemberData;
import com.bravano.vvportal.entity.PeriodGoods;
import com.bravano.vvportal.filecache.AppPreferences;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.imagecache.CombinedImageCache;
import com.bravano.vvportal.imagecache.FileImageCache;
import com.bravano.vvportal.imagecache.MemoryImageCache;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application object. It holds the state that the screens, workers and the viewer share: the
 * executor, the Volley queue and image loader, the image caches, the signed-in member, the app
 * info from the server, the theme and the hand-over flags between the store and the viewer.
 */
public class VVPApplication extends Application {

    /**
     * Set at the start of onCreate and never cleared, so it is null before the first onCreate and
     * every static caller depends on onCreate having run.
     */
    public static VVPApplication instance;

    /** Number of started activities; the app is in the foreground while it is above zero. */
    private static int startedActivities;

    /**
     * Static, so it outlives any one application object, and a later onCreate reuses the same
     * threads. A cached pool makes threads on demand and reuses idle ones, so submitted tasks do
     * not wait behind each other.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    /** Runs everything that must stay off the UI thread: database, network and file work. */
    public Executor executor;

    /**
     * Null until onCreate builds and starts it. addToRequestQueue needs it, while cancelRequests
     * tolerates its absence.
     */
    public RequestQueue requestQueue;
    /**
     * Fetches through requestQueue and looks images up in a CombinedImageCache, which is a
     * separate object from memoryCache and fileCache.
     */
    public ImageLoader imageLoader;
    /**
     * releaseResources replaces this object rather than clearing it, so code holding the old
     * reference keeps reading the old cache.
     */
    public MemoryImageCache memoryCache;
    public FileImageCache fileCache;

    /** The signed-in member (a guest member when nobody has signed in); null until start-up sets it. */
    public KickMemberData user;
    public KickMemberData guestMember;
    public ThirdUser thirdUser;
    public Bitmap thirdUserLogo;

    public final AppInfo appInfo = new AppInfo();
    public final ServerConfig serverConfig = new ServerConfig();
    public final Theme theme = new Theme();
    public final CompanyInfo companyInfo = new CompanyInfo();
    public final AccountInfo accountInfo = new AccountInfo();

    /** The market (distribution channel) the app was published to. */
    public String marketId = "";
    /** The request counter; each signed request increments it. */
    public int requestSeq;
    /** Server-adjusted current time in milliseconds. */
    public long currentTime = System.currentTimeMillis();
    /**
     * Half the display density, set in onCreate: a density of 2.0 gives 1.0 and 3.0 gives 1.5. It
     * stays 1 until then.
     */
    public float screenRate = 1f;

    /**
     * These flags and the ids below start as false and 0. Only isReading and readingBookId are
     * reset here, by onViewerClosed; the rest keep their value until a screen changes them.
     */
    public boolean pullRefreshing, bookSetRefreshing, bookSetPrefetched, needRefreshService;
    public boolean isReading, detailOpened, viewerStateChanged;
    public int readingBookId;
    public boolean payFromViewer, viewerPaySuccess, loginFromViewer, viewerLoginSuccess;
    public int viewerPayItemId, viewerBookId, currentBookId, pendingBookId;
    public PeriodGoods viewerPayGoods;

    /**
     * Parallel lists: the title at index i belongs to the content at index i. This holds because
     * addPushMessage appends to both and PushDeleteReceiver clears both.
     */
    public final ArrayList<String> pushTitles = new ArrayList<>();
    public final ArrayList<String> pushContents = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Only one application object lives in a process; a host that makes another (the tests
        // do, one a test) gets the threads of the one before back.
        if (instance != null && instance.requestQueue != null) instance.requestQueue.stop();
        instance = this;
        // The number is passed to FileCacheHelper as it stands. The result replaces the field's
        // default before any screen starts.
        marketId = FileCacheHelper.getMarketChannel(1481513426);
        // Continues from the value AppPreferences holds instead of the field's default of 0.
        requestSeq = AppPreferences.getSeq();
        // The server addresses the last app info gave (it is asked for at most once an hour).
        AppPreferences.syncServerConfig();
        executor = POOL;
        // The disk cache lives in a "volley" folder under the app's cache dir, which the system
        // may empty when storage runs low. HurlStack performs HTTP through HttpURLConnection.
        requestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        // Launches the cache and network dispatcher threads; without it, queued requests are never
        // dispatched.
        requestQueue.start();
        memoryCache = new MemoryImageCache();
        fileCache = new FileImageCache();
        imageLoader = new ImageLoader(requestQueue, new CombinedImageCache());
        screenRate = getResources().getDisplayMetrics().density / 2f;
        // Feeds startedActivities, which isForeground reads.
        registerActivityLifecycleCallbacks(new ForegroundTracker());
        // A push notification swiped away (its delete intent) ends the count of new messages.
        IntentFilter pushDeleted = new IntentFilter("com.bravano.vvportal.notification.del");
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps broadcasts from other apps away from
        // the receiver. Older releases take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(new PushDeleteReceiver(), pushDeleted, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(new PushDeleteReceiver(), pushDeleted);
        }
    }

    /**
     * True while at least one activity is between onStart and onStop. When one activity opens
     * another, the new one starts before the old one stops, so the count goes 1, 2, 1 and does not
     * pass through 0.
     */
    public static boolean isForeground() {
        return startedActivities > 0;
    }

    /** Shows the count on the notification, which launchers that support badges display. */
    public static void setBadgeCount(int count, Notification notification) {
        notification.number = count;
    }

    public void addToRequestQueue(Request<?> request) {
        // requestQueue is null until onCreate has run, so calling this earlier throws.
        requestQueue.add(request);
    }

    /** Cancels the queued Volley requests that carry the tag. */
    public void cancelRequests(final String tag) {
        // Volley's cancelAll rejects a null tag with IllegalArgumentException, hence the check. A
        // cancelled request has no response delivered, which is why the fragments call this from
        // onDestroy.
        if (requestQueue != null && tag != null) requestQueue.cancelAll(tag);
    }

    public void setThemeInfo(int bgColor, String loginCoverUrl) {
        theme.backgroundColor = bgColor;
        theme.loginCoverUrl = loginCoverUrl;
    }

    public void setAppIdentity(String appIs, String appTs) {
        appInfo.appIdentifier = appIs;
        appInfo.token = appTs;
    }

    /**
     * Changes only the type and leaves the other app info fields as they were; setAppInfo
     * overwrites all twelve at once.
     */
    public void setAppType(int appType) {
        appInfo.type = appType;
    }

    public void setAppInfo(int appType, int scanShowState, int msgShowState, int loginPageState, int categoryType,
                           String forceUpdateVersion, String suggestUpdateVersion, int updateFlag, String updateUrl,
                           int searchStatus, String searchText, int openWebStatus) {
        appInfo.type = appType;
        appInfo.scanShowState = scanShowState;
        appInfo.msgShowState = msgShowState;
        appInfo.loginPageState = loginPageState;
        appInfo.categoryType = categoryType;
        appInfo.forceUpdateVersion = forceUpdateVersion;
        appInfo.suggestUpdateVersion = suggestUpdateVersion;
        appInfo.updateFlag = updateFlag;
        appInfo.updateUrl = updateUrl;
        appInfo.searchStatus = searchStatus;
        appInfo.searchText = searchText;
        appInfo.openWebStatus = openWebStatus;
    }

    public void addPushMessage(String title, String content) {
        pushTitles.add(title);
        pushContents.add(content);
    }

    /**
     * Points the intent at the app's home, bringing a running one to the front: the book set home
     * for the single-book and series app types (1, 4), the store otherwise.
     */
    public void setupLaunchIntent(Intent intent) {
        // Worked cases: type 1 or 4 opens BookSetActivity; type 3, type 5 or the default 0 (before
        // app info arrives) opens BookStoreActivity.
        intent.setClass(this, appInfo.type == 1 || appInfo.type == 4 ? BookSetActivity.class : BookStoreActivity.class);
        // NEW_TASK allows starting from a non-activity context such as the application. CLEAR_TOP
        // finishes the activities above an existing instance instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /** Drops the cached bitmaps that the viewer filled, when it closes. */
    public void releaseResources() {
        memoryCache = new MemoryImageCache();
    }

    public void onViewerClosed() {
        // Resets the reading state set elsewhere; the book id goes back to its default of 0.
        isReading = false;
        readingBookId = 0;
    }

    /** App info from the server, with the app's type (1 single book, 3/5 category shop, 4 series shop). */
    public static class AppInfo {
        /**
         * osEdition and appRelease take the device model and Android release when the holder is
         * made. title and subtitle start as empty strings rather than null.
         */
        public String token, appKey, appIdentifier, companyIdentifier, osEdition = android.os.Build.MODEL,
                appRelease = android.os.Build.VERSION.RELEASE, deviceToken, deviceVersion, appVersion,
                resourceHost, baseUrl, title = "", subtitle = "";
        /**
         * categoryStyle starts at 1; the other ints stay 0 until a reply fills them.
         */
        public int type, companyId, appId, categoryType, categoryStyle = 1, themeColor;
        public Object appCode;
        public int scanShowState, msgShowState, loginPageState, updateFlag, searchStatus, openWebStatus;
        public String forceUpdateVersion, suggestUpdateVersion, updateUrl, searchText;
    }

    /** Addresses of the servers the app talks to. */
    public static class ServerConfig {
        /** The API server; each call posts to apiServerUrl + "/index.php/manager/data/" + action. */
        public String apiServerUrl = "https://api.vendor.example";
        /** The file server, with no trailing slash; the app info reply sets it. */
        public String fileServerUrl = "https://files.vendor.example";
    }

    public static class Theme {
        /**
         * Opaque white in ARGB until setThemeInfo replaces it.
         */
        public int backgroundColor = 0xFFFFFFFF;
        public String loginCoverUrl;
    }

    public static class CompanyInfo {
        public String code;
    }

    public static class AccountInfo {
        public String authCode;
    }

    /** A third-party (social) sign-in waiting to be bound to an account. */
    public static class ThirdUser {
        public String token, nickname;
        public int userType, province, attribute;
    }

    private class PushDeleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clears both lists together so titles and contents stay aligned.
            pushTitles.clear();
            pushContents.clear();
        }
    }

    private static class ForegroundTracker implements ActivityLifecycleCallbacks {
        /**
         * Lifecycle callbacks arrive on the main thread, so the counter is changed on one thread
         * only.
         */
        public void onActivityStarted(Activity activity) { startedActivities++; }
        public void onActivityStopped(Activity activity) { startedActivities--; }
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        public void onActivityResumed(Activity activity) { }
        public void onActivityPaused(Activity activity) { }
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        public void onActivityDestroyed(Activity activity) { }
    }
}
