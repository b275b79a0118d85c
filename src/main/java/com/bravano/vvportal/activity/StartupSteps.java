/*
 * Runs the launcher's start-up work on the app executor and then waits for its outcome as
 * broadcasts. start registers this receiver first and only then queues the work, so the member
 * step's reply cannot arrive before anyone is listening. The queued task holds one main-database
 * session across every step and closes it in a finally. Any exception is logged and skips the
 * steps after it. Only the member-success action runs onReady; the other tagged actions are
 * logged. stop must be called to unregister the receiver.
 */
package com.bravano.vvportal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.entity.Version;
import com.bravano.vvportal.filecache.AppInitHelper;
import com.bravano.vvportal.filecache.AppPreferences;
import com.bravano.vvportal.filecache.VersionUpgrader;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.pay.PayHelper;
import com.bravano.vvportal.statistic.StatisticHelper;

/**
 * The launcher's start-up steps, run through AppInitHelper on the executor: the identity, then the
 * member (the stored one, or a guest from the server when nobody is signed in), then the upload
 * of the recorded statistics once an app info has named the file server. Their broadcasts
 * are tagged TASK; onReady runs on the main thread when a guest member came from the server. The
 * app info step (at most once an hour; it also sets the server settings) is run by the launcher's
 * Recommend tab as it is created, which shows the app's title from it; a second request here
 * would make the tab's own check skip it.
 */
class StartupSteps extends BroadcastReceiver {

    /**
     * Appended to each start-up action and passed to the sync calls, so these replies differ from
     * the same actions sent for other callers.
     */
    static final String TASK = "_launcher";

    /**
     * May be null; then a successful member step only ends the wait.
     */
    private final Runnable onReady;

    StartupSteps(Runnable onReady) {
        this.onReady = onReady;
    }

    void start() {
        IntentFilter filter = new IntentFilter();
        // Exactly these three outcomes are listened for; each is registered with the TASK suffix,
        // e.g. app_init_member_success_launcher.
        for (String action : new String[]{"app_init_member_success", "app_init_server_fail", "app_init_net_fail"}) {
            filter.addAction(action + TASK);
        }
        BroadcastHelper.registerReceiver(this, filter);
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection conn = DbSessionManager.getInstance().openDatabase();
                try {
                    // A start after an upgrade migrates the stored books from the saved version.
                    String saved = AppPreferences.getCurVersion(), current = DemoTool.socialETeemo();
                    // On a first install nothing is saved, so no migration runs and only the
                    // current version is stored.
                    if (saved != null && new Version(saved).isOlderThan(new Version(current))) {
                        AppPreferences.setOldVersion(saved);
                        VersionUpgrader.getInstance().upgradeFrom(saved);
                    }
                    // Written after any migration, so a migration that throws leaves the old
                    // version saved and runs again on the next start.
                    AppPreferences.setCurVersion(current);
                    AppInitHelper.syncSocialToken(conn, null, 0, 0, TASK);
                    // The device kind is sent as 2 on a tablet and 1 otherwise.
                    AppInitHelper.syncMemberInfo(conn, VVPApplication.instance.appInfo.appIdentifier,
                            ScreenUtil.isTablet() ? 2 : 1, TASK);
                    // A stored member's order left being confirmed (status 4) is checked with the server again.
                    PayHelper.checkAndSyncPurchases();
                    // Downloads that were running when the app was killed are stopped: they offer Download again.
                    DatabaseHelper extra = ExtraDbSessionHolder.getInstance().openDatabase();
                    // The inner finally releases the second database even when a reset throws; the
                    // outer catch still logs that failure.
                    try {
                        BookDao2.getInstance().pausePdfDownloads(extra);
                        BookDao2.getInstance().resetLessonFileStatus(extra);
                    } finally {
                        ExtraDbSessionHolder.getInstance().closeDatabase();
                    }
                    // The statistics go to the file server that the stored app info names.
                    if (AppPreferences.getAppInfoTime() != 0) StatisticHelper.uploadStatistics();
                } catch (Exception e) {
                    // Failures are logged and not rethrown, so start-up broadcasts only what the
                    // sync calls sent before the failure.
                    ErrorLogger.log(e);
                } finally {
                    // Runs on every path, so the session opened at the start of run is always
                    // released.
                    DbSessionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    void stop() {
        BroadcastHelper.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // String.valueOf turns a missing action into the text null, which takes the logging branch
        // instead of throwing.
        String action = String.valueOf(intent.getAction());
        if (action.equals("app_init_member_success" + TASK)) {
            if (onReady != null) onReady.run();
        } else {
            // No member: the store stays signed out.
            ErrorLogger.log(new IllegalStateException("start-up: " + action));
        }
    }
}
