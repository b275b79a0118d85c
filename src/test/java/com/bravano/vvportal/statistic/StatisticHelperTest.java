package com.bravano.vvportal.statistic;

import android.database.Cursor;

import com.bravano.vvportal.database.helper.wrapper.DatabaseWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StatisticHelperTest {

    /** A detail view is recorded in statistic.db, exported to a .sta file and then leaves the table. */
    @Test
    public void recordedViewIsExportedOnce() throws Exception {
        // statistic.db stays open across the tests of this sandbox: start from an empty table.
        StatisticHelper.openDatabase().delete("browse_detail", null, null);
        StatisticHelper.recordView(12, 5, 2);
        for (int i = 0; i < 100 && rows("browse_detail") == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, rows("browse_detail"));

        File dir = StatisticHelper.exportStatistics();

        File[] files = dir.listFiles((d, name) -> name.startsWith("viewDetail") && name.endsWith(".sta"));
        assertNotNull(files);
        assertEquals(1, files.length);
        JSONObject record = new JSONArray(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8)).getJSONObject(0);
        assertEquals(12, record.getInt("TI"));
        assertEquals(2, record.getInt("TT"));
        assertEquals(5, record.getInt("UI"));
        assertEquals(0, rows("browse_detail"));
    }

    private static int rows(String table) {
        DatabaseWrapper db = StatisticHelper.openDatabase();
        Cursor c = db.query(table, null, null, null, null, null, null);
        int n = c.getCount();
        db.closeCursor(c);
        return n;
    }
}
