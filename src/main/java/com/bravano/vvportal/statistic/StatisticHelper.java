/*
 * Queues usage records onto one writer thread that inserts them into a table per action, and on
 * demand reads every table back into Statistic objects to export and upload. record stamps each
 * row with the session id, the user and the time on the caller's thread, and the insert runs later
 * on WRITER, so rows go in in call order. openDatabase lazily creates the single
 * StatisticOpenHelper that the writer thread and the export path share. exportStatistics reads all
 * twelve tables oldest first through readRows and fill and hands the lists to AppFileUtil;
 * uploadStatistics exports, zips the new .sta files and sends every zip in the folder.
 */
package com.bravano.vvportal.statistic;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.helper.wrapper.DatabaseWrapper;
import com.bravano.vvportal.database2.StatisticOpenHelper;
import com.bravano.vvportal.filecache.AppFileUtil;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.statistic.entity.AddToShelfStatistic;
import com.bravano.vvportal.statistic.entity.BookmarkStatistic;
import com.bravano.vvportal.statistic.entity.ClickLinkStatistic;
import com.bravano.vvportal.statistic.entity.FirstWakeSleepAppStatistic;
import com.bravano.vvportal.statistic.entity.MediaMovStatistic;
import com.bravano.vvportal.statistic.entity.MediaMp3Statistic;
import com.bravano.vvportal.statistic.entity.OpenCloseBookStatistic;
import com.bravano.vvportal.statistic.entity.ShareStatistic;
import com.bravano.vvportal.statistic.entity.Statistic;
import com.bravano.vvportal.statistic.entity.UsedBandStatistic;
import com.bravano.vvportal.statistic.entity.ViewDetailStatistic;
import com.bravano.vvportal.statistic.entity.ViewPageStatistic;
import com.bravano.vvportal.statistic.entity.WakeSleepAppStatistic;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records usage statistics into statistic.db, one row per action, and exports the recorded rows
 * to .sta files (through AppFileUtil, which then lets StatisticDao drop the exported rows), which
 * go up to the file server at the app's start.
 * Recording runs on one background thread, in the order the actions happened.
 */
public class StatisticHelper {

    /** The app-open session every record of this process belongs to. */
    static final String OPEN_APP_ID = String.valueOf(System.currentTimeMillis());

    /**
     * One thread only, so inserts run in the order record was called.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor();
    /**
     * Created on first use by openDatabase and kept for the life of the process.
     */
    private static StatisticOpenHelper openHelper;

    /** The detail page of a book (type 1) or a series (type 2) was shown. */
    public static void recordView(int itemId, int userId, int type) {
        ContentValues values = new ContentValues();
        // The company id comes from the app's own info, not from the viewed item.
        values.put("target_company_id", VVPApplication.instance.appInfo.companyId);
        values.put("target_id", itemId);
        values.put("target_type_id", type);
        // Goes to browse_detail, which exportStatistics reads back as ViewDetailStatistic.
        record("browse_detail", userId, values);
    }

    /** Adds one row to the action's table, stamped with the session, the user and the time now. */
    static void record(final String table, int userId, final ContentValues values) {
        // These keys go into the caller's ContentValues and overwrite any values already set under
        // them.
        values.put("open_app_id", OPEN_APP_ID);
        values.put("user_id", userId);
        // Taken now rather than at insert time, so a row waiting in the queue keeps the time of
        // the action.
        values.put("action_time", System.currentTimeMillis());
        // The background insert reads the same values object later, so a caller must not reuse or
        // change it after this call.
        WRITER.execute(new Runnable() {
            @Override
            public void run() {
                // The insert's return value is not read.
                openDatabase().insert(table, null, values);
            }
        });
    }

    /**
     * Synchronized so the writer thread and an export caller cannot each create a helper at the
     * same time.
     */
    static synchronized DatabaseWrapper openDatabase() {
        if (openHelper == null) {
            openHelper = new StatisticOpenHelper(VVPApplication.instance);
        }
        // A new wrapper on each call, always over the one helper's writable database.
        return new DatabaseWrapper(openHelper.getWritableDatabase());
    }

    /**
     * Writes every recorded row to .sta files in the statistic folder and returns that folder.
     * Exported rows are removed from statistic.db.
     */
    public static File exportStatistics() throws IOException, JSONException {
        // Runs on the caller's thread, not on WRITER, so a record still queued when this reads is
        // not in this export.
        DatabaseWrapper db = openDatabase();
        ArrayList<FirstWakeSleepAppStatistic> firstWake = new ArrayList<>();
        ArrayList<WakeSleepAppStatistic> wake = new ArrayList<>();
        ArrayList<AddToShelfStatistic> addToShelf = new ArrayList<>();
        ArrayList<ViewDetailStatistic> viewDetail = new ArrayList<>();
        ArrayList<OpenCloseBookStatistic> openClose = new ArrayList<>();
        ArrayList<ViewPageStatistic> viewPage = new ArrayList<>();
        ArrayList<ClickLinkStatistic> clickLink = new ArrayList<>();
        ArrayList<MediaMp3Statistic> mp3 = new ArrayList<>();
        ArrayList<MediaMovStatistic> mov = new ArrayList<>();
        ArrayList<ShareStatistic> share = new ArrayList<>();
        ArrayList<BookmarkStatistic> bookmark = new ArrayList<>();
        ArrayList<UsedBandStatistic> usedBand = new ArrayList<>();
        // Table names must match the ones record writes to; recordView's browse_detail is read
        // below into viewDetail.
        readRows(db, "first_wake_sleep_app", firstWake, FirstWakeSleepAppStatistic.class);
        readRows(db, "wake_sleep_app", wake, WakeSleepAppStatistic.class);
        readRows(db, "add_to_shelf", addToShelf, AddToShelfStatistic.class);
        readRows(db, "browse_detail", viewDetail, ViewDetailStatistic.class);
        readRows(db, "open_close_book", openClose, OpenCloseBookStatistic.class);
        readRows(db, "view_page", viewPage, ViewPageStatistic.class);
        readRows(db, "click_link", clickLink, ClickLinkStatistic.class);
        readRows(db, "click_audio", mp3, MediaMp3Statistic.class);
        readRows(db, "click_video", mov, MediaMovStatistic.class);
        readRows(db, "share", share, ShareStatistic.class);
        readRows(db, "bookmark", bookmark, BookmarkStatistic.class);
        // flow_download rows go to a list of their own and are exported apart from the other
        // eleven.
        readRows(db, "flow_download", usedBand, UsedBandStatistic.class);
        AppFileUtil.exportUsedBandFile(db, usedBand);
        // This call's return value is the folder the .sta files were written to.
        return AppFileUtil.exportAllStatistics(db, firstWake, wake, addToShelf, viewDetail, openClose,
                viewPage, clickLink, mp3, mov, share, bookmark);
    }

    /**
     * Exports the recorded rows and sends them to the file server: the exported files are zipped
     * from an upload folder of their own, and a zip whose upload fails stays for the next time.
     */
    public static void uploadStatistics() throws Exception {
        File dir = exportStatistics();
        File upload = FileCacheHelper.createUploadTempDir();
        // Only .sta files move; zips left in the folder stay where they are.
        for (File f : dir.listFiles()) {
            if (f.getName().endsWith(".sta")) f.renameTo(new File(upload, f.getName()));
        }
        // The zip is named after the upload folder and placed in the statistic folder, so an
        // upload folder named tmp1 becomes tmp1.zip there.
        AppFileUtil.zipAndClearDir(upload, new File(dir, upload.getName() + ".zip"), null);
        HashMap<String, File> zips = new HashMap<>();
        // Collects every zip in the folder, including ones not sent earlier; keying by file name
        // gives one entry per name.
        for (File f : dir.listFiles()) {
            if (f.getName().endsWith(".zip")) zips.put(f.getName(), f);
        }
        // A trailing slash is added to the file server url; the name map and the file list are
        // both passed.
        AppFileUtil.syncFiles(VVPApplication.instance.serverConfig.fileServerUrl + "/", zips, new ArrayList<>(zips.values()));
    }

    private static <T extends Statistic> void readRows(DatabaseWrapper db, String table, ArrayList<T> list, Class<T> type) {
        // Ordered by action_time ascending, so each list is oldest first.
        Cursor c = db.query(table, null, null, null, null, null, "action_time");
        try {
            // A null cursor leaves the list empty.
            while (c != null && c.moveToNext()) {
                // Each Statistic subclass needs a no-argument constructor reachable by reflection.
                T s = type.getDeclaredConstructor().newInstance();
                // The three columns that record writes for every table.
                s.operationId = c.getString(c.getColumnIndex("open_app_id"));
                s.userId = c.getInt(c.getColumnIndex("user_id"));
                s.actionTime = c.getLong(c.getColumnIndex("action_time"));
                fill(s, c);
                list.add(s);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            // Runs on every path, so the cursor is closed even when the reflection throws.
            db.closeCursor(c);
        }
    }

    /** Copies the action's own columns into the record. */
    private static void fill(Statistic s, Cursor c) {
        // Exactly one branch runs for each record; a class not listed here gets only the common
        // fields.
        if (s instanceof FirstWakeSleepAppStatistic) {
            ((FirstWakeSleepAppStatistic) s).osCode = getInt(c, "open_or_close");
            ((FirstWakeSleepAppStatistic) s).osVersion = c.getString(c.getColumnIndex("old_version"));
        } else if (s instanceof WakeSleepAppStatistic) {
            ((WakeSleepAppStatistic) s).openOrClose = getInt(c, "open_or_close");
        } else if (s instanceof AddToShelfStatistic) {
            AddToShelfStatistic a = (AddToShelfStatistic) s;
            a.targetCompanyId = getInt(c, "target_company_id");
            a.targetId = getInt(c, "target_id");
            a.targetType = getInt(c, "target_type_id");
        } else if (s instanceof ViewDetailStatistic) {
            ViewDetailStatistic v = (ViewDetailStatistic) s;
            v.targetCompanyId = getInt(c, "target_company_id");
            v.targetId = getInt(c, "target_id");
            v.targetType = getInt(c, "target_type_id");
        } else if (s instanceof OpenCloseBookStatistic) {
            OpenCloseBookStatistic o = (OpenCloseBookStatistic) s;
            o.targetCompanyId = getInt(c, "target_company_id");
            o.bookId = getInt(c, "book_id");
            o.actionPage = getInt(c, "aciont_page_no");
            o.bookVersion = getInt(c, "book_view_serial_no");
            o.isPreview = getInt(c, "is_purchase");
            o.openOrClose = getInt(c, "open_or_close");
        } else if (s instanceof ViewPageStatistic) {
            ViewPageStatistic v = (ViewPageStatistic) s;
            v.targetCompanyId = getInt(c, "target_company_id");
            v.bookId = getInt(c, "book_id");
            v.bookVersion = getInt(c, "book_view_serial_no");
            v.isPreview = getInt(c, "is_purchase");
            v.pageNumber = getInt(c, "page_no");
        } else if (s instanceof ClickLinkStatistic) {
            ClickLinkStatistic l = (ClickLinkStatistic) s;
            l.targetCompanyId = getInt(c, "target_company_id");
            l.bookId = getInt(c, "book_id");
            l.bookVersion = getInt(c, "book_view_serial_no");
            l.actionPage = getInt(c, "aciont_page_no");
            l.actionLink = getInt(c, "action_link_id");
        } else if (s instanceof MediaMp3Statistic) {
            MediaMp3Statistic m = (MediaMp3Statistic) s;
            m.targetCompanyId = getInt(c, "target_company_id");
            m.bookId = getInt(c, "book_id");
            m.bookVersion = getInt(c, "book_view_serial_no");
            m.actionPage = getInt(c, "aciont_page_no");
            m.mediaId = getInt(c, "action_mp3_mov_id");
            // The start time is set to the row's action time.
            m.startTime = s.actionTime;
        } else if (s instanceof MediaMovStatistic) {
            MediaMovStatistic m = (MediaMovStatistic) s;
            m.targetCompanyId = getInt(c, "target_company_id");
            m.bookId = getInt(c, "book_id");
            m.bookVersion = getInt(c, "book_view_serial_no");
            m.actionPage = getInt(c, "aciont_page_no");
            m.mediaId = getInt(c, "action_mp3_mov_id");
            m.startTime = s.actionTime;
        } else if (s instanceof ShareStatistic) {
            ShareStatistic h = (ShareStatistic) s;
            h.targetCompanyId = getInt(c, "target_company_id");
            h.bookId = getInt(c, "book_id");
            h.bookVersion = getInt(c, "book_view_serial_no");
            h.actionPage = getInt(c, "aciont_page_no");
            h.shareId = getInt(c, "share_id");
        } else if (s instanceof BookmarkStatistic) {
            BookmarkStatistic b = (BookmarkStatistic) s;
            b.targetCompanyId = getInt(c, "target_company_id");
            b.bookId = getInt(c, "book_id");
            b.bookVersion = getInt(c, "book_view_serial_no");
            b.actionPage = getInt(c, "aciont_page_no");
            b.actionStatus = getInt(c, "action_status");
        } else if (s instanceof UsedBandStatistic) {
            UsedBandStatistic u = (UsedBandStatistic) s;
            u.targetCompanyId = getInt(c, "target_company_id");
            u.bookId = getInt(c, "book_id");
            // Start and end are both set to the row's action time.
            u.startTime = s.actionTime;
            u.endTime = s.actionTime;
            // Read as a long, unlike the int columns around it.
            u.size = c.getLong(c.getColumnIndex("book_file_size"));
        }
    }

    /**
     * Looks the column up by name on each call.
     */
    private static int getInt(Cursor c, String column) {
        return c.getInt(c.getColumnIndex(column));
    }
}
