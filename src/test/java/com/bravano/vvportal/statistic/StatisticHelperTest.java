/*
 * Checks StatisticHelper's statistics path. A recorded view goes into the browse_detail table of
 * its own database. An export writes the pending rows to a viewDetail .sta file holding a JSON
 * array and empties the table. On the app's next start the export is zipped and uploaded to the
 * stub server. The first test calls the helper directly. The second gets there as a user does, by
 * tapping a book cell in the store's recommend list and then building BookStoreActivity again. The
 * helpers scan zipped uploads, search a view tree for text and count table rows.
 */
package com.bravano.vvportal.statistic;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.stubserver.StubServer;

import com.bravano.vvportal.database.helper.wrapper.DatabaseWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static com.bravano.vvportal.fragment.PersonalPagesTest.click;
import static com.bravano.vvportal.fragment.PersonalPagesTest.waitFor;

@RunWith(RobolectricTestRunner.class)
public class StatisticHelperTest {

    /** A detail view is recorded in statistic.db, exported to a .sta file and then leaves the table. */
    @Test
    public void recordedViewIsExportedOnce() throws Exception {
        // statistic.db stays open across the tests of this sandbox: start from an empty table.
        StatisticHelper.openDatabase().delete("browse_detail", null, null);
        StatisticHelper.recordView(12, 5, 2);
        // The row may appear after recordView returns, so it is polled up to 100 times at 20 ms,
        // about two seconds, before the count is asserted.
        for (int i = 0; i < 100 && rows("browse_detail") == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, rows("browse_detail"));

        File dir = StatisticHelper.exportStatistics();

        // Filtered by name, so the assertion is that exactly one viewDetail .sta file was written,
        // whatever else the directory holds.
        File[] files = dir.listFiles((d, name) -> name.startsWith("viewDetail") && name.endsWith(".sta"));
        assertNotNull(files);
        assertEquals(1, files.length);
        // recordView(12, 5, 2) gives TI 12, UI 5 and TT 2: the first, second and third arguments
        // in that order.
        JSONObject record = new JSONArray(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8)).getJSONObject(0);
        assertEquals(12, record.getInt("TI"));
        assertEquals(2, record.getInt("TT"));
        assertEquals(5, record.getInt("UI"));
        // The export removed the row, so a second export would not write this view again.
        assertEquals(0, rows("browse_detail"));
    }

    /**
     * A book's detail opened from the store is recorded; the app's next start exports it and
     * uploads it, zipped, to the replacement server's file address. The record carries the market
     * id, the app code (app info) and the app token (identity step).
     */
    @Test
    public void detailOpenedFromTheStoreIsUploadedAtTheNextStart() throws Exception {
        StubServer server = StubServer.start();
        VVPApplication app = VVPApplication.instance;
        app.serverConfig.apiServerUrl = server.baseUrl();
        StatisticHelper.openDatabase().delete("browse_detail", null, null);
        ActivityController<BookStoreActivity> controller = Robolectric.buildActivity(BookStoreActivity.class).setup();
        try {
            View home = controller.get().findViewById(R.id.ptr_recommend);
            // Waits for sign-in, for app info with an appCode, and for the recommend list to
            // render the book; the tap and the record's AC and DT fields depend on all three.
            waitFor(() -> app.user != null && app.appInfo.appCode != null && find(home, "The River Atlas") != null);
            View cell = find(home, "The River Atlas");
            while (!cell.isClickable()) cell = (View) cell.getParent();
            click(cell);
            waitFor(() -> rows("browse_detail") == 1);

            // The first activity is destroyed and a second one built; the upload is expected from
            // that second start.
            controller.pause().stop().destroy();
            controller = Robolectric.buildActivity(BookStoreActivity.class).setup();
            waitFor(() -> uploaded(server, "viewDetail") != null);
            JSONObject record = new JSONArray(uploaded(server, "viewDetail")).getJSONObject(0);
            assertEquals(101, record.getInt("TI"));
            assertEquals("local", record.getString("MK"));
            assertEquals("LPB01", record.getString("AC"));
            assertEquals("local-device-identity", record.getString("DT"));
            assertEquals(0, rows("browse_detail"));
        } finally {
            // By now controller holds the second activity, so that is the one torn down here.
            controller.pause().stop().destroy();
            server.stop();
        }
    }

    /** The text of the first file whose name starts with the prefix, in the zips uploaded to the server; null when none. */
    private static String uploaded(StubServer server, String prefix) throws Exception {
        // Each upload is a whole zip held in memory, and its entries are scanned in order;
        // readAllBytes on a ZipInputStream reads only to the end of the current entry.
        for (byte[] zip : server.uploads.values()) {
            ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (entry.getName().startsWith(prefix)) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static TextView find(View view, String text) {
        // Depth-first, checking each node before its children, so the first match in layout order
        // wins; contentEquals accepts any CharSequence, including styled text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Counts by querying every row; only the cursor is released through the wrapper, and the
     * database is never closed here.
     */
    private static int rows(String table) {
        DatabaseWrapper db = StatisticHelper.openDatabase();
        Cursor c = db.query(table, null, null, null, null, null, null);
        int n = c.getCount();
        db.closeCursor(c);
        return n;
    }
}
