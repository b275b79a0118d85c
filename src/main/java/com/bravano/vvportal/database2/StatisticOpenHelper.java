/*
 * Creates and migrates a SQLite database of event records, with one table per kind of user action
 * and one row per recorded event. onCreate creates every table and then runs the same two step
 * methods that onUpgrade uses, so a fresh install and an upgraded one end with the same columns.
 * onUpgrade picks its starting step from the stored version and falls through the later cases in
 * order. Every table has a (user_id, action_time) index and no primary key.
 */
package com.bravano.vvportal.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StatisticOpenHelper extends SQLiteOpenHelper {

    public StatisticOpenHelper(Context context) {
        // SQLiteOpenHelper compares the version 3 passed here with the one stored in statistic.db.
        // It calls onCreate when the file has no schema and onUpgrade when the stored version is
        // lower, so raising this number needs a matching case in onUpgrade.
        super(context, "statistic.db", null, 3);
    }

    private void createTables(SQLiteDatabase db) {
        createFirstWakeSleepAppTable(db);
        createWakeSleepAppTable(db);
        createAddToShelfTable(db);
        createBrowseDetailTable(db);
        createOpenCloseBookTable(db);
        createViewPageTable(db);
        createClickLinkTable(db);
        createClickAudioTable(db);
        createClickVideoTable(db);
        createShareTable(db);
        createBookmarkTable(db);

        // These two steps must follow the table creation above, because the ALTERs need
        // click_video and click_audio to exist. Running them here, instead of listing
        // book_item_type in the CREATE statements, keeps one definition of the version 2 and 3
        // changes for both onCreate and onUpgrade.
        addBookItemTypeColumns(db);
        upgradeFlowDownloadTable(db);
    }

    private void addBookItemTypeColumns(SQLiteDatabase db) {
        // ALTER TABLE ADD fills rows already present with the default, so events recorded before
        // the upgrade read back book_item_type 0. Running this twice on the same database fails,
        // because the column would already exist.
        db.execSQL("ALTER TABLE click_video ADD book_item_type INTEGER DEFAULT 0");

        db.execSQL("ALTER TABLE click_audio ADD book_item_type INTEGER DEFAULT 0");
    }

    private void upgradeFlowDownloadTable(SQLiteDatabase db) {
        // flow_download is created only through this step. Unlike the click tables, it gets
        // book_item_type in its CREATE column list rather than from an ALTER.
        createFlowDownloadTable(db);
    }

    /**
     * 点击收藏数据
     */
    private void createBookmarkTable(SQLiteDatabase db) {
        // Rows carry no key, so the same event logged twice is stored as two rows. Any column an
        // insert leaves out takes its default of 0 or the empty string.
        db.execSQL("CREATE TABLE bookmark(open_app_id TEXT DEFAULT '',user_id INTEGER DEFAULT 0,action_time INTEGER DEFAULT 0,target_company_id INTEGER DEFAULT 0,book_id INTEGER DEFAULT 0,book_view_serial_no INTEGER DEFAULT 0,aciont_page_no INTEGER DEFAULT 0,action_status INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_bookmark_ui_at ON bookmark(user_id,action_time)");
    }

    /**
     * 点击分享数据
     */
    private void createShareTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE share(open_app_id TEXT DEFAULT '',user_id INTEGER DEFAULT 0,action_time INTEGER DEFAULT 0,target_company_id INTEGER DEFAULT 0,book_id INTEGER DEFAULT 0,book_view_serial_no INTEGER DEFAULT 0,aciont_page_no INTEGER DEFAULT 0,share_id INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_share_ui_at ON share(user_id,action_time)");
    }

    /**
     * 点击视频数据
     */
    private void createClickVideoTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE click_video(open_app_id TEXT DEFAULT '',user_id INTEGER DEFAULT 0,action_time INTEGER DEFAULT 0,target_company_id INTEGER DEFAULT 0,book_id INTEGER DEFAULT 0,book_view_serial_no INTEGER DEFAULT 0,aciont_page_no INTEGER DEFAULT 0,action_mp3_mov_id INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_click_video_ui_at ON click_video(user_id,action_time)");
    }

    /**
     * 点击音频数据
     */
    private void createClickAudioTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE click_audio(open_app_id TEXT DEFAULT '',user_id INTEGER DEFAULT 0,action_time INTEGER DEFAULT 0,target_company_id INTEGER DEFAULT 0,book_id INTEGER DEFAULT 0,book_view_serial_no INTEGER DEFAULT 0,aciont_page_no INTEGER DEFAULT 0,action_mp3_mov_id INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_click_audio_ui_at ON click_audio(user_id,action_time)");
    }

    /**
     * 点击链接数据
     */
    private void createClickLinkTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE click_link(open_app_id TEXT DEFAULT '',user_id INTEGER DEFAULT 0,action_time INTEGER DEFAULT 0,target_company_id INTEGER DEFAULT 0,book_id INTEGER DEFAULT 0,book_view_serial_no INTEGER DEFAULT 0,aciont_page_no INTEGER DEFAULT 0,action_link_id INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_click_link_ui_at ON click_link(user_id,action_time)");
    }

    /**
     * 浏览页面数据
     */
    private void createViewPageTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE view_page(open_app_id TEXT DEFAULT '',user_id INTEGER DEFAULT 0,action_time INTEGER DEFAULT 0,target_company_id INTEGER DEFAULT 0,book_id INTEGER DEFAULT 0,book_view_serial_no INTEGER DEFAULT 0,is_purchase INTEGER DEFAULT 0,page_no INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_view_page_ui_at ON view_page(user_id,action_time)");
    }

    /**
     * 开关书数据
     */
    private void createOpenCloseBookTable(SQLiteDatabase db) {
        // Here aciont_page_no comes before book_view_serial_no, the reverse of the other book
        // tables, so code that reads this table by column position must follow this order.
        db.execSQL("CREATE TABLE open_close_book(open_app_id TEXT DEFAULT '',user_id INTEGER DEFAULT 0,action_time INTEGER DEFAULT 0,target_company_id INTEGER DEFAULT 0,book_id INTEGER DEFAULT 0,aciont_page_no INTEGER DEFAULT 0,book_view_serial_no INTEGER DEFAULT 0,is_purchase INTEGER DEFAULT 0,open_or_close INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_open_close_book_ui_at ON open_close_book(user_id,action_time)");
    }

    /**
     * 流量下载数据
     */
    private void createFlowDownloadTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE flow_download(open_app_id TEXT DEFAULT '',user_id INTEGER DEFAULT 0,action_time INTEGER DEFAULT 0,target_company_id INTEGER DEFAULT 0,book_id INTEGER DEFAULT 0,book_file_type INTEGER DEFAULT 0,book_file_size INTEGER DEFAULT 0,book_media_id INTEGER DEFAULT 0,book_item_type INTEGER DEFAULT 0,flow_log_type INTEGER DEFAULT 0,zip_flog INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_flow_download_ui_at ON flow_download(user_id,action_time)");
    }

    /**
     * 浏览详情数据
     */
    private void createBrowseDetailTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE browse_detail(open_app_id TEXT DEFAULT '',user_id INTEGER DEFAULT 0,action_time INTEGER DEFAULT 0,target_company_id INTEGER DEFAULT 0,target_id INTEGER DEFAULT 0,target_type_id INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_browse_detail_ui_at ON browse_detail(user_id,action_time)");
    }

    /**
     * 点击我的书架增加书籍数据
     */
    private void createAddToShelfTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE add_to_shelf(open_app_id TEXT DEFAULT '',user_id INTEGER DEFAULT 0,action_time INTEGER DEFAULT 0,target_company_id INTEGER DEFAULT 0,target_id INTEGER DEFAULT 0,target_type_id INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_add_to_shelf_ui_at ON add_to_shelf(user_id,action_time)");
    }

    /**
     * 开关App数据
     */
    private void createWakeSleepAppTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE wake_sleep_app(open_app_id TEXT DEFAULT '',user_id INTEGER DEFAULT 0,action_time INTEGER DEFAULT 0,open_or_close INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_wake_sleep_app_ui_at ON wake_sleep_app(user_id,action_time)");
    }

    private void createFirstWakeSleepAppTable(SQLiteDatabase db) {
        // This table has the same columns as wake_sleep_app plus old_version, a TEXT column that
        // defaults to the empty string.
        db.execSQL("CREATE TABLE first_wake_sleep_app(open_app_id TEXT DEFAULT '',user_id INTEGER DEFAULT 0,action_time INTEGER DEFAULT 0,open_or_close INTEGER DEFAULT 0,old_version TEXT DEFAULT '')");
        db.execSQL("CREATE INDEX tbl_first_wake_sleep_app_ui_at ON first_wake_sleep_app(user_id,action_time)");
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createTables(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The cases have no break, so each starting version runs its own step and every later one.
        // From version 1, both book_item_type columns are added and then flow_download is created.
        // From version 2, only flow_download is created.
        switch (oldVersion) {
            case 1:
                addBookItemTypeColumns(sqLiteDatabase);
            case 2:
                upgradeFlowDownloadTable(sqLiteDatabase);
            // A stored version of 3, or any value not listed, runs no step. newVersion is not
            // read, and the listed steps lead to the version 3 schema.
            default:
                break;
        }
    }
}
