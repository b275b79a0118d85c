/*
 * Builds and migrates the app's local SQLite schema through Android's SQLiteOpenHelper. The helper
 * calls onCreate when no database file exists and onUpgrade when the stored version is below
 * DB_VERSION. onCreate builds every table and index in its newest layout and then seeds
 * api_request. onUpgrade instead applies ALTER, CREATE and DROP steps one version at a time, from
 * the stored version up to the newest. Many create methods are shared by both paths, so any table
 * or index they build must not already exist when the upgrade path reaches them.
 */
package com.bravano.vvportal.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds no state of its own beyond what SQLiteOpenHelper keeps. The schema work happens on the
 * first getWritableDatabase or getReadableDatabase call, where the framework runs onCreate or
 * onUpgrade inside one transaction and stores the new version only if that transaction succeeds.
 */
public class BookshelfDbHelper extends SQLiteOpenHelper {

    /**
     * File name inside the app's database directory. Changing it makes the helper open a
     * different, empty file, so onCreate runs again and nothing from the old file is carried over.
     */
    private static final String DB_NAME = "bookshelf.db";
    
    /**
     * Raising this number makes every existing database run onUpgrade. A new version needs three
     * things: a case for the old value 7 in onUpgrade, the same change in the matching create
     * method, and both paths ending at one schema.
     */
    private static final int DB_VERSION = 7;

    public BookshelfDbHelper(Context context) {
        // The null factory selects the default cursor factory. The file is not opened here; that
        // happens on the first database request.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables must exist first because insertDefaultApiRequests writes into api_request.
        createAllTables(db);
        // No upgrade step inserts these rows, so only databases created through onCreate start
        // with them.
        insertDefaultApiRequests(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases fall through so that every later upgrade step runs as well.
        switch (oldVersion) {
            // Example: a database stored at version 4 enters at case 4 and runs upgradeToVersion4,
            // upgradeToVersion5 and addPeriodGoodsColumns. One stored at version 1 runs all six
            // steps in order.
            case 1:
                upgradeToVersion1(db);
            case 2:
                upgradeToVersion2(db);
            case 3:
                upgradeToVersion3(db);
            case 4:
                upgradeToVersion4(db);
            case 5:
                upgradeToVersion5(db);
            case 6:
                // A database stored at version 6 starts here. Lower versions reach this step by
                // falling through after upgradeToVersion5.
                addPeriodGoodsColumns(db);
                break;
            // Stored versions outside 1 to 6 change nothing. If any step above throws, the
            // framework's transaction rolls every step back and the stored version stays as it
            // was.
            default:
                break;
        }
    }

    // ================== 初始化 ==================

    private void createAllTables(SQLiteDatabase db) {
        // No table declares a foreign key, so the order of these calls does not matter. Each
        // helper creates its indexes right after its own table.
        createApiRequestTable(db);

        createDeviceTable(db);
        createAppTable(db);

        createChannelTable(db);
        createChannelCoverTable(db);

        createSeriesTable(db);

        createBookTable(db);

        createClientSettingTable(db);

        createMessageTable(db);

        createSearchRecordTable(db);
        createMemberTable(db);
        createBookShelfTable(db);
        createReadRecordTable(db);
        createSearchTable(db);
        createAlipayTable(db);
        createBuyRecordTable(db);
        createServiceTable(db);
        // The V2 helper gives web_url its full column set in one statement. The older
        // createWebUrlTable is used only by the version 4 upgrade step.
        createWebUrlTableV2(db);
        // The table has the same columns as the older createNewsPraiseTable; only the index name
        // differs.
        createNewsPraiseTableV2(db);
        createSeriesChannelApiTimeTable(db);
        createCategoryNewTable(db);
        createCategoryChildNewTable(db);
        createPeriodGoodsTable(db);
    }

    // api request, interval time and last local time per api

    private void createApiRequestTable(SQLiteDatabase db) {
        // api_id is declared INTEGER PRIMARY KEY, so SQLite uses it as the rowid alias and rejects
        // a second row with the same id.
        db.execSQL("CREATE TABLE api_request(" +
                "api_id INTEGER DEFAULT 0 PRIMARY KEY," +
                "api_interval_time INTEGER DEFAULT 0," +
                "local_time INTEGER DEFAULT 0)");
    }

    /**
     * Seeds one row for each api_id from 0 to 9, each with interval 3600000, and leaves local_time
     * at its default of 0. Insertion order has no effect because rows are keyed by api_id.
     */
    private void insertDefaultApiRequests(SQLiteDatabase db) {
        insertApiRequest(db, 8, 3600000);
        insertApiRequest(db, 0, 3600000);
        insertApiRequest(db, 1, 3600000);
        insertApiRequest(db, 2, 3600000);
        insertApiRequest(db, 3, 3600000);
        insertApiRequest(db, 4, 3600000);
        insertApiRequest(db, 5, 3600000);
        insertApiRequest(db, 6, 3600000);
        insertApiRequest(db, 7, 3600000);
        insertApiRequest(db, 9, 3600000);
    }

    /**
     * SQLiteDatabase.insert returns -1 instead of throwing when a row breaks the primary key. The
     * result is not checked, so a repeated apiId leaves the first row in place.
     */
    private void insertApiRequest(SQLiteDatabase db, int apiId, int intervalTime) {
        ContentValues values = new ContentValues();
        // ContentValues keys must match the column names in createApiRequestTable exactly.
        values.put("api_id", apiId);
        values.put("api_interval_time", intervalTime);
        db.insert("api_request", null, values);
    }

    // device

    private void createDeviceTable(SQLiteDatabase db) {
        // No key or index is declared, so the table accepts any number of rows, duplicates
        // included.
        db.execSQL("CREATE TABLE device(" +
                "device_token TEXT DEFAULT ''," +
                "device_create_time INTEGER DEFAULT 0," +
                "send_check INTEGER DEFAULT 0)");
    }

    // app

    private void createAppTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE app(" +
                "app_token TEXT DEFAULT ''," +
                "app_create_time INTEGER DEFAULT 0," +
                "send_check INTEGER DEFAULT 0)");
    }

    // channel

    private void createChannelTable(SQLiteDatabase db) {
        // This is the final layout. Upgraded databases get channel_page_line_count, the split
        // columns and the view columns from upgradeToVersion1, 3 and 5, appended in the same order
        // as listed here.
        db.execSQL("CREATE TABLE channel(" +
                "channel_id INTEGER DEFAULT 0," +
                "channel_name TEXT DEFAULT ''," +
                "channel_show_type INTEGER DEFAULT 0," +
                "channel_show_in_client INTEGER DEFAULT 0," +
                "channel_type INTEGER DEFAULT 0," +
                "channel_order INTEGER DEFAULT 0," +
                "channel_series_id TEXT DEFAULT ''," +
                "channel_location INTEGER DEFAULT 0," +
                "channel_identifier TEXT DEFAULT ''," +
                "channel_page_line_count INTEGER DEFAULT 0," +
                "channel_second_name TEXT DEFAULT ''," +
                "channel_inside_split INTEGER DEFAULT 0," +
                "channel_top_split_phone INTEGER DEFAULT 0," +
                "channel_top_split_pad INTEGER DEFAULT 0," +
                "channel_top_split_pad_land INTEGER DEFAULT 0," +
                "channel_inside_split_phone INTEGER DEFAULT 0," +
                "channel_inside_split_pad INTEGER DEFAULT 0," +
                "channel_inside_split_pad_land INTEGER DEFAULT 0," +
                "view_count INTEGER DEFAULT 0," +
                "view_count_status INTEGER DEFAULT 0," +
                "channel_show_style INTEGER DEFAULT 0)");

        // The index leads with channel_location, then channel_order, so a query that filters on
        // location and sorts by order can use it. A query on channel_id alone cannot.
        db.execSQL("CREATE INDEX tbl_channel_l_o_ci ON channel(channel_location,channel_order,channel_id)");
    }

    private void createChannelCoverTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE channel_cover(" +
                "channel_id INTEGER DEFAULT 0," +
                "series_channel_cover TEXT DEFAULT ''," +
                "cover_order INTEGER DEFAULT 0)");
        // No uniqueness is enforced, so one channel_id can have several cover rows, distinguished
        // by cover_order.
        db.execSQL("CREATE INDEX tbl_channel_cover_channel_id ON channel_cover(channel_id)");
    }

    // series

    private void createSeriesTable(SQLiteDatabase db) {
        // Upgraded databases get series_valid_period from upgradeToVersion2, and series_intro and
        // series_page_id from upgradeToVersion3.
        db.execSQL("CREATE TABLE series(series_id INTEGER DEFAULT 0," +
                "series_identifier TEXT DEFAULT ''," +
                "series_company_id INTEGER DEFAULT 0," +
                "series_company_identifier TEXT DEFAULT ''," +
                "series_name TEXT DEFAULT ''," +
                "series_type INTEGER DEFAULT 0," +
                "series_cover TEXT DEFAULT ''," +
                "series_book_id TEXT DEFAULT ''," +
                "series_sell_status INTEGER DEFAULT 0," +
                "series_current_price REAL DEFAULT 0," +
                "series_original_price REAL DEFAULT 0," +
                "series_url TEXT DEFAULT ''," +
                "series_channel_cover TEXT DEFAULT ''," +
                "series_thumb TEXT DEFAULT ''," +
                "update_time INTEGER DEFAULT 0," +
                "series_valid_period INTEGER DEFAULT 0," +
                "series_intro TEXT DEFAULT ''," +
                "series_page_id INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_series_si ON series(series_id)");
        // The page index has its own method because addPeriodGoodsColumns also builds it for
        // upgraded databases. CREATE INDEX without IF NOT EXISTS throws when the name exists, so
        // each path must create it once.
        createSeriesPageIndex(db);
    }

    /**
     * Needs the series_page_id column. On upgraded databases that column is added in
     * upgradeToVersion3, which comes before addPeriodGoodsColumns in the fall-through.
     */
    private void createSeriesPageIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX tbl_series_pi ON series(series_page_id)");
    }

    // book

    private void createBookTable(SQLiteDatabase db) {
        // Upgraded databases get book_trial_page, book_type, book_valid_period and book_view_type
        // through upgradeToVersion1, 2 and 3, appended in this same order.
        db.execSQL("CREATE TABLE book(book_id INTEGER DEFAULT 0," +
                "book_identifier TEXT DEFAULT ''," +
                "book_company_id INTEGER DEFAULT 0," +
                "book_company_identifier TEXT DEFAULT ''," +
                "book_page INTEGER DEFAULT 0," +
                "book_name TEXT DEFAULT ''," +
                "book_author TEXT DEFAULT ''," +
                "book_copyright TEXT DEFAULT ''," +
                "book_open INTEGER DEFAULT 0," +
                "book_charge INTEGER DEFAULT 0," +
                "book_current_price REAL DEFAULT 0," +
                "book_original_price REAL DEFAULT 0," +
                "book_cover TEXT DEFAULT ''," +
                "book_intro TEXT DEFAULT ''," +
                "update_time INTEGER DEFAULT 0," +
                "discount_start INTEGER DEFAULT 0," +
                "discount_end INTEGER DEFAULT 0," +
                "discount_price REAL DEFAULT 0," +
                "book_trial_page INTEGER DEFAULT 0," +
                "book_type INTEGER DEFAULT 0," +
                "book_valid_period INTEGER DEFAULT 0," +
                "book_view_type INTEGER DEFAULT 0)");
        // This index leads with book_open. The separate tbl_book_book_id from createBookIndex
        // serves lookups by book_id alone.
        db.execSQL("CREATE INDEX tbl_book_bo_bi ON book(book_open,book_id)");
        // The same call is made in upgradeToVersion5, so upgraded databases end up with this index
        // too.
        createBookIndex(db);
    }

    // client setting

    private void createClientSettingTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE client_setting(" +
                "app_type INTEGER DEFAULT 0," +
                "app_identifier TEXT DEFAULT ''," +
                "company_id INTEGER DEFAULT 0," +
                "company_identifier TEXT DEFAULT ''," +
                "coin_name TEXT DEFAULT ''," +
                "speed_url TEXT DEFAULT ''," +
                "share_url TEXT DEFAULT '')");
    }

    // message

    private void createMessageTable(SQLiteDatabase db) {
        // message_period_goods_id reaches upgraded databases through addPeriodGoodsColumns.
        db.execSQL("CREATE TABLE message(" +
                "member_id INTEGER DEFAULT 0," +
                "member_type INTEGER DEFAULT 0," +
                "message_read_status INTEGER DEFAULT 0," +
                "message_content TEXT DEFAULT ''," +
                "message_title TEXT DEFAULT ''," +
                "message_id INTEGER DEFAULT 0," +
                "message_time INTEGER DEFAULT 0," +
                "accessory_type INTEGER DEFAULT 0," +
                "message_period_goods_id INTEGER DEFAULT 0," +
                "accessory_content TEXT DEFAULT ''," +
                "accessory_accessory TEXT DEFAULT '')");
        // The index leads with message_id, then read status, then member_id, so a filter on
        // member_id alone cannot use it.
        db.execSQL("CREATE INDEX tbl_msg_mem_id_msg_status_msg_id " +
                "ON message(message_id,message_read_status,member_id)");
    }

    // member

    private void createMemberTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE member(" +
                "member_id INTEGER DEFAULT 0," +
                "member_type INTEGER DEFAULT 0," +
                "member_gender INTEGER DEFAULT 0," +
                "member_birthday INTEGER DEFAULT 0," +
                "member_yue REAL DEFAULT 0," +
                "member_identifier TEXT DEFAULT ''," +
                "member_login_token TEXT DEFAULT ''," +
                "member_nickname TEXT DEFAULT ''," +
                "member_account TEXT DEFAULT ''," +
                "member_mobile TEXT DEFAULT ''," +
                "member_mail TEXT DEFAULT ''," +
                "member_logo_url TEXT DEFAULT ''," +
                "member_province INTEGER DEFAULT 0," +
                "member_login_status INTEGER DEFAULT 0," +
                "member_login_time INTEGER DEFAULT 0)");
        // Columns are ordered type, login status, id, so queries must constrain member_type first
        // to use this index.
        db.execSQL("CREATE INDEX tbl_member_t_ls_mi ON member(member_type,member_login_status,member_id)");
    }

    // book shelf

    private void createBookShelfTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE book_shelf(" +
                "member_id INTEGER DEFAULT 0," +
                "id INTEGER DEFAULT 0," +
                "type INTEGER DEFAULT 0," +
                "item_add_book_count INTEGER DEFAULT 0," +
                "add_time INTEGER DEFAULT 0," +
                "order_no INTEGER DEFAULT 0)");
        // The index covers id, member_id and add_time in that order; type is not part of it.
        db.execSQL("CREATE INDEX tbl_bs_id_mem_id_type_add_time " +
                "ON book_shelf(id,member_id,add_time)");
    }

    // read record table

    private void createReadRecordTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE read_record(" +
                "member_id INTEGER DEFAULT 0," +
                "book_id INTEGER DEFAULT 0," +
                "last_page_no INTEGER DEFAULT 0," +
                "last_read_time INTEGER DEFAULT 0)");
        // The index leads with book_id, so finding a member's record for one book can use the
        // whole prefix.
        db.execSQL("CREATE INDEX tbl_read_rec_id_mem_id_time " +
                "ON read_record(book_id,member_id,last_read_time)");
    }

    // all categories
    private void createCategoryNewTable(SQLiteDatabase db) {
        // Upgraded databases get this table from upgradeToVersion5, which drops the old category
        // table and calls this same method.
        db.execSQL("CREATE TABLE category_new(" +
                "category_id INTEGER DEFAULT 0," +
                "category_channel_id INTEGER DEFAULT 0," +
                "category_name TEXT DEFAULT ''," +
                "category_book_count INTEGER DEFAULT 0," +
                "category_open_book_count INTEGER DEFAULT 0," +
                "category_order INTEGER DEFAULT 0," +
                "category_cover_url TEXT DEFAULT '')");
        db.execSQL("CREATE INDEX tbl_category_new_id_ci_or " +
                "ON category_new(category_id,category_channel_id,category_order)");
    }

    // all child categories
    private void createCategoryChildNewTable(SQLiteDatabase db) {
        // category_parent_id is a plain integer column; nothing in the schema ties it to
        // category_new.
        db.execSQL("CREATE TABLE category_child_new(" +
                "category_child_id INTEGER DEFAULT 0," +
                "category_channel_id INTEGER DEFAULT 0," +
                "category_parent_id INTEGER DEFAULT 0," +
                "category_name TEXT DEFAULT ''," +
                "category_book_count INTEGER DEFAULT 0," +
                "category_open_book_count INTEGER DEFAULT 0," +
                "category_order INTEGER DEFAULT 0," +
                "category_cover_url TEXT DEFAULT '')");
        db.execSQL("CREATE INDEX tbl_category_child_new_id_ci_pi_or " +
                "ON category_child_new(category_child_id,category_channel_id," +
                "category_parent_id,category_order)");
    }

    // search key word history

    private void createSearchRecordTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE search_record(" +
                "member_id INTEGER DEFAULT 0," +
                "search_word TEXT DEFAULT ''," +
                "search_time INTEGER DEFAULT 0)");
        // The index leads with member_id, then search_time, which supports listing one member's
        // history in time order.
        db.execSQL("CREATE INDEX tbl_search_record_mem_id_search_time " +
                "ON search_record(member_id,search_time)");
    }

    // search

    private void createSearchTable(SQLiteDatabase db) {
        // A single column with no key, so the same keyword can be stored more than once.
        db.execSQL("CREATE TABLE search(" +
                "search_keyword TEXT DEFAULT '')");
    }

    // alipay

    private void createAlipayTable(SQLiteDatabase db) {
        // pay_order_period_goods_id and pay_method reach upgraded databases through
        // addPeriodGoodsColumns.
        db.execSQL("CREATE TABLE alipay(" +
                "id INTEGER DEFAULT 0," +
                "type INTEGER DEFAULT 0," +
                "company_id INTEGER DEFAULT 0," +
                "company_identifier TEXT DEFAULT ''," +
                "identifier TEXT DEFAULT ''," +
                "member_id INTEGER DEFAULT 0," +
                "pay_status INTEGER DEFAULT 0," +
                "price REAL DEFAULT 0," +
                "order_no TEXT DEFAULT ''," +
                "time INTEGER DEFAULT 0," +
                "pay_order_period_goods_id INTEGER DEFAULT 0," +
                "pay_method INTEGER DEFAULT 0," +
                "name TEXT DEFAULT '')");
        // The index leads with pay_status, then order_no, so looking up an order number without a
        // status cannot use it.
        db.execSQL("CREATE INDEX tbl_alipay_status_order_type_mem_id " +
                "ON alipay(pay_status,order_no,type,member_id)");
    }

    // buy record

    private void createBuyRecordTable(SQLiteDatabase db) {
        // Upgraded databases append goods_type, valid_period, expiration_time,
        // buy_record_period_goods_id and start_time in that order. This layout places time between
        // buy_record_period_goods_id and expiration_time, so column positions differ between paths
        // and cursor reads must look columns up by name.
        db.execSQL("CREATE TABLE buy_record(" +
                "id INTEGER DEFAULT 0," +
                "type INTEGER DEFAULT 0," +
                "company_id INTEGER DEFAULT 0," +
                "company_identifier TEXT DEFAULT ''," +
                "identifier TEXT DEFAULT ''," +
                "member_id INTEGER DEFAULT 0," +
                "price REAL DEFAULT 0," +
                "name TEXT DEFAULT ''," +
                "author TEXT DEFAULT ''," +
                "cover TEXT DEFAULT ''," +
                "category_name TEXT DEFAULT ''," +
                "buy_company_id INTEGER DEFAULT 0," +
                "goods_type INTEGER DEFAULT 0," +
                "valid_period INTEGER DEFAULT 0," +
                "buy_record_period_goods_id INTEGER DEFAULT 0," +
                "time INTEGER DEFAULT 0," +
                "expiration_time INTEGER DEFAULT 0," +
                "start_time INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_buy_record_i_t_mi_bci " +
                "ON buy_record(id,type,member_id,buy_company_id)");
    }

    private void createServiceTable(SQLiteDatabase db) {
        // Upgraded databases get service_type from upgradeToVersion1.
        db.execSQL("CREATE TABLE service(" +
                "service_id INTEGER DEFAULT 0," +
                "service_member_id INTEGER DEFAULT 0," +
                "service_title TEXT DEFAULT ''," +
                "service_date INTEGER DEFAULT 0," +
                "service_content TEXT DEFAULT ''," +
                "service_url TEXT DEFAULT ''," +
                "service_read_type INTEGER DEFAULT 0," +
                "service_type INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_service_id_mi " +
                "ON service(service_id,service_member_id)");
    }

    /**
     * Older web_url layout with the index name tbl_web_url, used only by upgradeToVersion4.
     * upgradeToVersion5 then appends the twelve columns that match createWebUrlTableV2 and
     * replaces this index.
     */
    private void createWebUrlTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE web_url(" +
                "id INTEGER DEFAULT 0," +
                "series_id INTEGER DEFAULT 0," +
                "title TEXT DEFAULT ''," +
                "summary TEXT DEFAULT ''," +
                "web_order INTEGER DEFAULT 0," +
                "service_type INTEGER DEFAULT 0," +
                "service_id INTEGER DEFAULT 0," +
                "type INTEGER DEFAULT 0," +
                "item_type INTEGER DEFAULT 0," +
                "extend INTEGER DEFAULT 0," +
                "up_count INTEGER DEFAULT 0," +
                "url TEXT DEFAULT ''," +
                "web_from TEXT DEFAULT ''," +
                "image_url TEXT DEFAULT '')");
        // upgradeToVersion5 drops this index by this exact name. Renaming it here would make that
        // DROP INDEX throw and roll back the upgrade.
        db.execSQL("CREATE INDEX tbl_web_url " +
                "ON web_url(id,web_order,series_id,service_id,service_type)");
    }

    /**
     * The columns after image_position are the same twelve, in the same order, that
     * upgradeToVersion5 appends. Fresh and upgraded web_url tables therefore share one column
     * order.
     */
    private void createWebUrlTableV2(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE web_url(" +
                "id INTEGER DEFAULT 0," +
                "series_id INTEGER DEFAULT 0," +
                "title TEXT DEFAULT ''," +
                "summary TEXT DEFAULT ''," +
                "web_order INTEGER DEFAULT 0," +
                "service_type INTEGER DEFAULT 0," +
                "service_id INTEGER DEFAULT 0," +
                "type INTEGER DEFAULT 0," +
                "item_type INTEGER DEFAULT 0," +
                "extend INTEGER DEFAULT 0," +
                "up_count INTEGER DEFAULT 0," +
                "url TEXT DEFAULT ''," +
                "web_from TEXT DEFAULT ''," +
                "image_url TEXT DEFAULT ''," +
                "start_time INTEGER DEFAULT 0," +
                "start_time_str TEXT DEFAULT ''," +
                "end_time INTEGER DEFAULT 0," +
                "end_time_str TEXT DEFAULT ''," +
                "show_title INTEGER DEFAULT 0," +
                "show_praise INTEGER DEFAULT 0," +
                "show_comment INTEGER DEFAULT 0," +
                "show_share INTEGER DEFAULT 0," +
                "image_position INTEGER DEFAULT 0," +
                "comment_count INTEGER DEFAULT 0," +
                "share_count INTEGER DEFAULT 0," +
                "journal_img_url TEXT DEFAULT '')");
        // Shared with upgradeToVersion5, so fresh and upgraded databases end with the same index
        // name.
        createWebUrlIndex(db);
    }

    private void createWebUrlIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX tbl_web_url_id_ty_or_st_si " +
                "ON web_url(id,web_order,series_id,service_id,service_type)");
    }

    private void createNewsPraiseTableV2(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE news_praise(" +
                "user_id INTEGER DEFAULT 0," +
                "service_id INTEGER DEFAULT 0," +
                "service_type INTEGER DEFAULT 0)");
        createNewsPraiseIndex(db);
    }

    /**
     * Used only by upgradeToVersion4. Its index name tbl_news_praise is the one upgradeToVersion5
     * later drops.
     */
    private void createNewsPraiseTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE news_praise(" +
                "user_id INTEGER DEFAULT 0," +
                "service_id INTEGER DEFAULT 0," +
                "service_type INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_news_praise " +
                "ON news_praise(service_id,service_type,user_id)");
    }

    private void createNewsPraiseIndex(SQLiteDatabase db) {
        // It covers the same columns as the old tbl_news_praise. Only the name changes, and the
        // name is what the drop in upgradeToVersion5 depends on.
        db.execSQL("CREATE INDEX tbl_news_praise_si_st_ui " +
                "ON news_praise(service_id,service_type,user_id)");
    }

    /**
     * page_id is INTEGER PRIMARY KEY, so each page_id holds at most one time value. Upgraded
     * databases get this table in upgradeToVersion5.
     */
    private void createSeriesChannelApiTimeTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE series_channel_api_time(" +
                "page_id INTEGER DEFAULT 0 PRIMARY KEY," +
                "time INTEGER DEFAULT 0)");
    }

    /**
     * Built by onCreate for new databases and by addPeriodGoodsColumns for upgraded ones. Because
     * CREATE TABLE has no IF NOT EXISTS, the table must not already exist on either path.
     */
    private void createPeriodGoodsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE period_goods(" +
                "period_goods_id INTEGER DEFAULT 0," +
                "period_goods_item_id INTEGER DEFAULT 0," +
                "period_goods_item_type INTEGER DEFAULT 0," +
                "period_goods_status INTEGER DEFAULT 0," +
                "period_goods_days INTEGER DEFAULT 0," +
                "period_goods_start INTEGER DEFAULT 0," +
                "period_goods_end INTEGER DEFAULT 0," +
                "period_goods_is_active INTEGER DEFAULT 0," +
                "period_goods_enable INTEGER DEFAULT 0," +
                "period_goods_discount_start INTEGER DEFAULT 0," +
                "period_goods_discount_end INTEGER DEFAULT 0," +
                "period_goods_discount_price REAL DEFAULT 0," +
                "period_goods_cur_price REAL DEFAULT 0," +
                "period_goods_ori_price REAL DEFAULT 0)");
        // The index leads with period_goods_id, then period_goods_is_active, so a lookup by goods
        // id plus active flag uses its whole prefix.
        db.execSQL("CREATE INDEX tbl_period_goods_gi_ii_it " +
                "ON period_goods(period_goods_id,period_goods_is_active," +
                "period_goods_item_id,period_goods_item_type)");
    }

    // ================== Upgrade ==================

    private void upgradeToVersion1(SQLiteDatabase db) {
        // ALTER TABLE ADD appends each column at the end and fills existing rows with the default.
        // Every column added here also appears in the matching create method, so both paths end
        // with the same columns.
        db.execSQL("ALTER TABLE book ADD book_trial_page INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE book ADD book_type INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE channel ADD channel_page_line_count INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE buy_record ADD goods_type INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE service ADD service_type INTEGER DEFAULT 0");
    }

    /**
     * After this step, existing book, series and buy_record rows read 0 for the new validity and
     * expiration columns.
     */
    private void upgradeToVersion2(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE book ADD book_valid_period INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE series ADD series_valid_period INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE buy_record ADD valid_period INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE buy_record ADD expiration_time INTEGER DEFAULT 0");
    }

    /**
     * The category table altered here is never created by this helper. upgradeToVersion5, which
     * follows in the fall-through, drops it and creates category_new instead.
     */
    private void upgradeToVersion3(SQLiteDatabase db) {
        // channel
        db.execSQL("ALTER TABLE channel ADD channel_second_name TEXT DEFAULT ''");
        db.execSQL("ALTER TABLE channel ADD channel_inside_split INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE channel ADD channel_top_split_phone INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE channel ADD channel_top_split_pad INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE channel ADD channel_top_split_pad_land INTEGER DEFAULT 0");
        // book
        db.execSQL("ALTER TABLE book ADD book_view_type INTEGER DEFAULT 0");
        // series
        db.execSQL("ALTER TABLE series ADD series_intro TEXT DEFAULT ''");
        db.execSQL("ALTER TABLE series ADD series_page_id INTEGER DEFAULT 0");
        // category
        db.execSQL("ALTER TABLE category ADD category_cover_url TEXT DEFAULT ''");
    }

    /**
     * Creates web_url and news_praise in their older layouts with the old index names.
     * upgradeToVersion5 runs next and expects exactly those columns to extend and those names to
     * drop.
     */
    private void upgradeToVersion4(SQLiteDatabase db) {
        createWebUrlTable(db);
        createNewsPraiseTable(db);
    }

    /**
     * Must follow upgradeToVersion4 on any database stored below version 5, because it alters
     * web_url and drops indexes that step creates. None of the DROP statements has IF EXISTS, so
     * each dropped object must exist or the upgrade transaction rolls back.
     */
    private void upgradeToVersion5(SQLiteDatabase db) {
        // web url
        db.execSQL("ALTER TABLE web_url ADD start_time INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE web_url ADD start_time_str TEXT DEFAULT ''");
        db.execSQL("ALTER TABLE web_url ADD end_time INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE web_url ADD end_time_str TEXT DEFAULT ''");
        db.execSQL("ALTER TABLE web_url ADD show_title INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE web_url ADD show_praise INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE web_url ADD show_comment INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE web_url ADD show_share INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE web_url ADD image_position INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE web_url ADD comment_count INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE web_url ADD share_count INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE web_url ADD journal_img_url TEXT DEFAULT ''");
        // channel
        db.execSQL("ALTER TABLE channel ADD channel_inside_split_phone INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE channel ADD channel_inside_split_pad INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE channel ADD channel_inside_split_pad_land INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE channel ADD view_count INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE channel ADD view_count_status INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE channel ADD channel_show_style INTEGER DEFAULT 0");
        // series
        createSeriesChannelApiTimeTable(db);
        // category
        db.execSQL(" DROP TABLE category");
        // Rows in both old category tables are discarded. category_new and category_child_new
        // start empty.
        db.execSQL(" DROP TABLE category_child");
        createCategoryNewTable(db);
        createCategoryChildNewTable(db);
        // web_url
        db.execSQL(" DROP INDEX tbl_web_url");
        // The new index covers the same columns as the dropped one under the name used by fresh
        // installs.
        createWebUrlIndex(db);
        // news_praise
        db.execSQL(" DROP INDEX tbl_news_praise");
        // The index is rebuilt under the name that createNewsPraiseTableV2 uses on fresh installs.
        createNewsPraiseIndex(db);
        // book
        createBookIndex(db);
    }

    /**
     * Called by createBookTable for new databases and by upgradeToVersion5 for upgraded ones.
     * Because upgraded databases never pass through createBookTable, the index is built once on
     * each path.
     */
    private void createBookIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX tbl_book_book_id ON book(book_id)");
    }

    /**
     * Final upgrade step. It creates period_goods and the series page index, then appends
     * period-goods columns to alipay, buy_record and message, each matching its create method.
     */
    private void addPeriodGoodsColumns(SQLiteDatabase db) {
        createPeriodGoodsTable(db);
        createSeriesPageIndex(db);
        // Existing alipay rows read 0 for the new columns until they are rewritten.
        db.execSQL("ALTER TABLE alipay ADD pay_order_period_goods_id INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE alipay ADD pay_method INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE buy_record ADD buy_record_period_goods_id INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE buy_record ADD start_time INTEGER DEFAULT 0");
        // Existing messages read 0 for message_period_goods_id.
        db.execSQL("ALTER TABLE message ADD message_period_goods_id INTEGER DEFAULT 0");
    }
}
