/*
 * Runs one-off data migrations after the app is updated, through a lazily created singleton.
 * upgradeFrom compares the previous version with fixed thresholds and queues each migration that
 * applies onto the application executor. The order in which they actually run depends on that
 * executor. Each migration opens the database sessions it needs, logs any exception, and closes
 * those sessions in finally.
 */
package com.bravano.vvportal.filecache;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.database.MediaStore;
import com.bravano.vvportal.entity.Version;
import com.bravano.vvportal.logs.ErrorLogger;

import java.util.ArrayList;

/**
 * 应用版本升级器
 */
public final class VersionUpgrader {



    // ==========
    // 单例初始化
    // ==========

    private VersionUpgrader() {
    }

    /**
     * The holder class is initialised on the first call, which gives a lazy, thread-safe single
     * instance.
     */
    public static VersionUpgrader getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final VersionUpgrader INSTANCE = new VersionUpgrader();
    }



    // ===============
    // 数据库空间迁移方法
    // ===============

    private void migrateRemovedItems() {

        // For books of type 0, only the update time is reset; files are left alone.
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper dbHelper = ExtraDbSessionHolder.getInstance().openDatabase();

                try {
                    ArrayList<Integer> bookIdList = BookDao2.getInstance().getBookIdsByType(dbHelper, 0);
                    BookDao2.getInstance().resetBookUpdateTime(dbHelper, bookIdList);

                } catch (Exception e) {

                    ErrorLogger.log(e);
                } finally {

                    ExtraDbSessionHolder.getInstance().closeDatabase();
                }
            }
        });
    }

    private void migrateUpdatedItems() {

        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper dbHelper = ExtraDbSessionHolder.getInstance().openDatabase();
                // Both sessions are opened before try, and finally closes both of them.
                DbConnection dbConn = DbSessionManager.getInstance().openDatabase();

                try {
                    // Runs before the book-list migration, using the same task and connection.
                    MediaStore.getInstance().upgrade(dbConn);

                    ArrayList<Integer> bookIdList = BookDao2.getInstance().getBookIdsByType(dbHelper, 0);

                    BookDao2.getInstance().markBooksNeedUpdate(dbHelper, bookIdList);
                    for (Integer id : bookIdList) {
                        // Each book gets download status 13 and has its cached files removed, one
                        // id at a time.
                        BookDao2.getInstance().resetFileDownloadStatus(dbHelper, id, 13);
                        BookFileDelete.deleteBookCache(id);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                    ExtraDbSessionHolder.getInstance().closeDatabase();
                }
            }
        });
    }

    private void migrateDownloads() {

        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper dbHelper = ExtraDbSessionHolder.getInstance().openDatabase();

                try {
                    // For books of type 1, both the stored data and the files on disk are deleted.
                    ArrayList<Integer> bookIdList = BookDao2.getInstance().getBookIdsByType(dbHelper, 1);

                    for (Integer bookId : bookIdList) {
                        BookDao2.getInstance().deleteBookData(dbHelper, bookId);
                        BookFileDelete.deleteBookFiles(bookId);
                    }

                } catch (Exception e) {

                    ErrorLogger.log(e);
                } finally {

                    ExtraDbSessionHolder.getInstance().closeDatabase();
                }
            }
        });

    }



    // ============
    // 顶级升级方法
    // ============

    public void upgradeFrom(String previousVersionName) {

        // Thresholds are checked independently. For example, "2.18.0" skips downloads but runs the
        // 2.19 and 2.22 steps, while "2.16.5" runs all three.
        Version previousVersion = new Version(previousVersionName);
        Version version_2_17_0 = new Version("2.17.0");
        Version version_2_19_0 = new Version("2.19.0");
        Version version_2_22_0 = new Version("2.22.0");

        if (previousVersion.isOlderThan(version_2_17_0)) migrateDownloads();
        if (previousVersion.isOlderThan(version_2_19_0)) {
            // The preference is written synchronously, before the queued migration starts.
            AppPreferences.setVersion219Stuff(1);
            migrateUpdatedItems();
        }
        if (previousVersion.isOlderThan(version_2_22_0)) migrateRemovedItems();
    }
}
