/*
 * Checks the schema that the session holders produce when they open their databases. A fresh
 * bookshelf database gets its seeded api_request rows. A viewer.db created by hand at version 1 is
 * brought up to the current tables by the helper's upgrade path, and the book row it already holds
 * is migrated.
 */
package com.bravano.vvportal.database2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    @Test
    public void newBookshelfDbIsSeededWithHourlyApiRequests() {
        // Opening the bookshelf database creates it, and creation seeds api_request.
        DbConnection conn = DbSessionManager.getInstance().openDatabase();
        try {
            Cursor c = conn.query("api_request", new String[]{"api_id"}, "api_interval_time =?",
                    new String[]{"3600000"}, null, null, "api_id");
            // 3600000 ms is one hour, and exactly ten request rows are seeded with that interval.
            assertEquals(10, c.getCount());
            conn.closeCursor(c);
        } finally {
            DbSessionManager.getInstance().closeDatabase();
        }
    }

    /** A version 1 viewer.db (before epub, course and question tables) upgrades to version 11. */
    @Test
    public void viewerDbUpgradesFromVersion1() {
        // The old file is written directly at the path the helper opens, before the helper opens
        // it. This way the helper sees an existing database rather than creating a new one.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(VVPApplication.instance.getDatabasePath("viewer.db"), null);
        old.execSQL("CREATE TABLE book_info(book_id INTEGER DEFAULT 0 PRIMARY KEY,book_page INTEGER DEFAULT 0,book_free_page INTEGER DEFAULT 0,book_size INTEGER DEFAULT 0,book_width INTEGER DEFAULT 0,book_height INTEGER DEFAULT 0,book_bgm INTEGER DEFAULT 0,book_bgm_start TEXT DEFAULT '',book_bgm_end TEXT DEFAULT '',book_bgm_loop INTEGER DEFAULT 0,book_page_bgm_loop INTEGER DEFAULT 0,book_display INTEGER DEFAULT 0,book_menu_visible INTEGER DEFAULT 0,book_font_url TEXT DEFAULT '',book_file_url TEXT DEFAULT '',book_type INTEGER DEFAULT 0,book_update_time INTEGER DEFAULT 0,book_big_zip_url TEXT DEFAULT '',book_big_pdf_url TEXT DEFAULT '',book_first_pdf_url TEXT DEFAULT '',book_big_pdf_map_url TEXT DEFAULT '',book_big_auth_url TEXT DEFAULT '',book_big_auth_map_url TEXT DEFAULT '')");
        old.execSQL("CREATE TABLE media_list(media_id INTEGER DEFAULT 0 PRIMARY KEY,media_type INTEGER DEFAULT 0,media_url TEXT DEFAULT '',media_file_size INTEGER DEFAULT 0,media_book_id INTEGER DEFAULT 0)");
        old.execSQL("CREATE TABLE book_link(link_id INTEGER DEFAULT 0,link_book_id INTEGER DEFAULT 0,link_page INTEGER DEFAULT 0)");
        // Book 7 has update time 99, so the upgrade's reset to 0 is visible.
        old.execSQL("INSERT INTO book_info(book_id, book_type, book_update_time) VALUES (7, 0, 99)");
        // Version 1 makes the helper upgrade through every step from 1.
        old.setVersion(1);
        // The file must be closed before ExtraDbSessionHolder opens the same database.
        old.close();

        DatabaseHelper dh = ExtraDbSessionHolder.getInstance().openDatabase();
        try {
            assertTrue(columns(dh, "lesson_info").containsAll(Arrays.asList("lesson_height", "lesson_width")));
            assertTrue(columns(dh, "course_info").contains("course_update_status"));
            assertTrue(columns(dh, "book_info").contains("question_text_size"));
            assertTrue(columns(dh, "member_answer").contains("answer_check"));
            Cursor c = dh.query("book_info", new String[]{"book_update_time", "book_big_auth_url"}, "book_id =?",
                    new String[]{"7"}, null, null, null);
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getLong(0));
            // The big auth url column started empty in the version 1 table, and after the upgrade
            // the book row holds "getAuthKey".
            assertEquals("getAuthKey", c.getString(1));
            dh.closeCursor(c);
        } finally {
            ExtraDbSessionHolder.getInstance().closeDatabase();
        }
    }

    private static List<String> columns(DatabaseHelper dh, String table) {
        // A query over all columns exposes the table's column names even when the table has no
        // rows.
        Cursor c = dh.query(table, null, null, null, null, null, null);
        List<String> names = Arrays.asList(c.getColumnNames());
        dh.closeCursor(c);
        return names;
    }
}
