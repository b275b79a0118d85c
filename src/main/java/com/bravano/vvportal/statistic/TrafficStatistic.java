/*
 * Builds one flow_download row from a book file's download and passes it to
 * StatisticHelper.record, under the signed-in user's id or 0 when nobody is signed in; the company
 * id always comes from the running app's info.
 */
package com.bravano.vvportal.statistic;

import android.content.ContentValues;

import com.bravano.vvportal.VVPApplication;

/**
 * Records the bytes downloaded for a book file (a flow_download row of statistic.db).
 */
public class TrafficStatistic {

    public static void recordTraffic(int bookId, int readType, int fileType, int mediaId, long bytes, int typeCode) {
        ContentValues values = new ContentValues();
        values.put("target_company_id", VVPApplication.instance.appInfo.companyId);
        values.put("book_id", bookId);
        values.put("book_file_type", fileType);
        values.put("book_file_size", bytes);
        values.put("book_media_id", mediaId);
        values.put("book_item_type", typeCode);
        values.put("flow_log_type", readType);
        StatisticHelper.record("flow_download", VVPApplication.instance.user != null ? VVPApplication.instance.user.id : 0, values);
    }
}
