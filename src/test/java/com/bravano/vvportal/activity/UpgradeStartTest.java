/*
 * Checks that a start which finds an older saved version upgrades the viewer database and the
 * saved versions. The test saves 2.16.0 as the current version and seeds the viewer database with
 * two books. It then starts the store activity and polls that database until the books show each
 * upgrade step's effect.
 */
package com.bravano.vvportal.activity;

import static com.bravano.vvportal.fragment.PersonalPagesTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.filecache.AppPreferences;
import com.bravano.vvportal.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A start after an older saved version runs the upgrade steps from it (VersionUpgrader): the books
 * of the viewer database are reset as each step does, and the versions are saved.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeStartTest {

    @Test
    public void startAfterAnOlderVersionMigratesTheBooks() throws Exception {
        // The stub server answers the calls the store makes when it starts, so the activity can
        // start without a network.
        StubServer server = StubServer.start();
        VVPApplication.instance.serverConfig.apiServerUrl = server.baseUrl();
        // 2.16.0 is older than every step checked below, so all of them run.
        AppPreferences.setCurVersion("2.16.0");
        DatabaseHelper dh = ExtraDbSessionHolder.getInstance().openDatabase();
        try {
            // Book 7 has type 0 and book 8 has type 1, and both have update time 99, so the effect
            // of each step can be told apart.
            dh.getDatabase().execSQL("INSERT INTO book_info(book_id, book_type, book_update_time) VALUES (7, 0, 99), (8, 1, 99)");
        } finally {
            // Closing in finally keeps every openDatabase paired with a closeDatabase on the
            // session holder.
            ExtraDbSessionHolder.getInstance().closeDatabase();
        }
        // setup() drives the activity through create, start and resume, which is where the upgrade
        // runs.
        Robolectric.buildActivity(BookStoreActivity.class).setup();

        // Before 2.17 the downloaded books (type 1) go; before 2.19 and 2.22 the others are reset.
        waitFor(() -> "0".equals(bookInfo("SELECT COUNT(*) FROM book_info WHERE book_type = 1"))
                && "0/1".equals(bookInfo("SELECT book_update_time || '/' || book_update_status FROM book_info WHERE book_id = 7")));
        // The version that was saved before the start becomes the old version, and the current
        // version becomes 2.22.0.
        assertEquals("2.16.0", AppPreferences.getOldVersion());
        assertEquals("2.22.0", AppPreferences.getCurVersion());
        assertEquals(1, AppPreferences.getVersion219Stuff());
        server.stop();
    }

    private static String bookInfo(String sql) {
        DatabaseHelper dh = ExtraDbSessionHolder.getInstance().openDatabase();
        try {
            Cursor c = dh.rawQuery(sql, null);
            // The result is null when the query returns no row.
            String value = c.moveToFirst() ? c.getString(0) : null;
            dh.closeCursor(c);
            return value;
        } finally {
            ExtraDbSessionHolder.getInstance().closeDatabase();
        }
    }
}
