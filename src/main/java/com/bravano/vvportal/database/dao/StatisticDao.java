/*
 * Deletes the usage rows that an export has already written, one delete per exported record, from
 * the table named by the action. The singleton keeps no state and works on whatever database
 * handle it is given.
 */
package com.bravano.vvportal.database.dao;

import com.bravano.vvportal.database.helper.wrapper.DatabaseWrapper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The usage records of statistic.db. Each action has a table of the same name
 * (first_wake_sleep_app, view_page, flow_download, ...).
 */
public class StatisticDao {

    private static StatisticDao instance;

    private StatisticDao() {
    }

    public static synchronized StatisticDao getInstance() {
        if (instance == null) {
            instance = new StatisticDao();
        }
        return instance;
    }

    /**
     * Commits an exported batch: the rows just written to a .sta file (matched on session, user
     * and action time, the OI, UI and AT of each record) leave the action's table, so they are
     * exported only once. A null action changes nothing.
     */
    public void saveStatistic(DatabaseWrapper db, String action, JSONArray rows) {
        // A null row list also returns at once.
        if (action == null || rows == null) {
            return;
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null) {
                // Each record's OI, UI and AT become the match values; for example {OI: "a", UI:
                // 5, AT: 1000} deletes rows with open_app_id a, user_id 5 and action_time 1000. A
                // missing key matches on "" or 0 instead, and entries that are not objects are
                // skipped.
                db.delete(action, "open_app_id =? AND user_id =? AND action_time =?",
                        new String[]{row.optString("OI"), String.valueOf(row.optInt("UI")), String.valueOf(row.optLong("AT"))});
            }
        }
    }
}
