/*
 * Keeps the one-off start-up rows and the members' sign-in state in bookshelf.db. initData fills
 * only tables that are empty, so later start-ups leave the device and app rows with their first
 * timestamps and token. getMembers reads the members marked signed in and sorts them into two
 * slots by type. signOut clears that mark later on the executor, so a signed-out member stops
 * being returned once the write has run.
 */
package com.bravano.vvportal.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.entity.KickMemberData;

/**
 * The app's own start-up data in bookshelf.db: the device and app rows, and the stored members
 * (the signed-in member and the guest, member_type 2).
 */
public class CacheManager {

    private static CacheManager instance;

    private CacheManager() {
    }

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    /** Creates the device and app rows when they are missing, stamped with the time now; the app row holds the app token. */
    public void initData(DbConnection conn) {
        // One time in epoch seconds for both rows, so a first start stamps them equally.
        long now = System.currentTimeMillis() / 1000;
        if (isEmpty(conn, "device")) {
            ContentValues v = new ContentValues();
            v.put("device_create_time", now);
            conn.insert("device", null, v);
        }
        if (isEmpty(conn, "app")) {
            ContentValues v = new ContentValues();
            v.put("app_create_time", now);
            // The token the identity step obtained (AppPreferences.saveAppIdentity), read back by JsonResponseParser.
            v.put("app_token", VVPApplication.instance.appInfo.token);
            conn.insert("app", null, v);
        }
    }

    /** [0] the signed-in member, [1] the guest member; null where there is none. */
    public KickMemberData[] getMembers(DbConnection conn) {
        KickMemberData[] members = new KickMemberData[2];
        // Newest sign-in first, so the slot checks below keep the most recent member of each kind.
        Cursor c = conn.query("member", null, "member_login_status =?", new String[]{String.valueOf(1)},
                null, null, "member_login_time DESC");
        while (c != null && c.moveToNext()) {
            KickMemberData m = new KickMemberData();
            m.id = c.getInt(c.getColumnIndex("member_id"));
            m.type = c.getInt(c.getColumnIndex("member_type"));
            m.gender = c.getInt(c.getColumnIndex("member_gender"));
            // Stored in seconds, as the server keeps it; the pages take milliseconds.
            m.birthday = c.getLong(c.getColumnIndex("member_birthday")) * 1000;
            m.provinceId = c.getInt(c.getColumnIndex("member_province"));
            m.identifier = c.getString(c.getColumnIndex("member_identifier"));
            m.nickName = c.getString(c.getColumnIndex("member_nickname"));
            m.headUrl = c.getString(c.getColumnIndex("member_logo_url"));
            m.accountName = c.getString(c.getColumnIndex("member_account"));
            // member_type 2 fills slot 1 and any other type fills slot 0. With two non-guest
            // members signed in at 200 and 100, the one at 200 comes first and takes slot 0, and
            // the other is skipped.
            int slot = m.type == 2 ? 1 : 0;
            if (members[slot] == null) {
                members[slot] = m;
            }
        }
        conn.closeCursor(c);
        return members;
    }

    /** Stores the member (not the guest) as signed out, off the UI thread, so start-up takes the guest. */
    public void signOut(final KickMemberData member) {
        // Queued on the executor so the caller returns before the write; the session is closed in
        // finally even if the update throws.
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues v = new ContentValues();
                v.put("member_login_status", 0);
                DbConnection conn = DbSessionManager.getInstance().openDatabase();
                try {
                    // member_type != 2 leaves a guest row signed in even when its id matches.
                    conn.update("member", v, "member_id =? AND member_type !=?", new String[]{String.valueOf(member.id), "2"});
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Reads every column of every row just to count them. A null cursor also counts as empty, so
     * initData then inserts.
     */
    private static boolean isEmpty(DbConnection conn, String table) {
        Cursor c = conn.query(table, null, null, null, null, null, null);
        boolean empty = c == null || c.getCount() == 0;
        conn.closeCursor(c);
        return empty;
    }
}
