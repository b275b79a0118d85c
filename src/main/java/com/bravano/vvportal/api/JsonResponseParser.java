/*
 * Turns reply bodies into stored rows, preference values, fields of VVPApplication.instance and
 * entity objects; most methods read status first and apply the reply only on 1. Callers pass an
 * open DbConnection, which the methods here never close; initDeviceIds alone opens and closes its
 * own through DbSessionManager. Table writes go through saveRows, which works inside one
 * transaction and replaces or updates by a key column. The entity builders bookFromRow,
 * periodGoods and courseData are shared by the book, series and list parsers. Failures surface
 * three ways: a returned status, a null result, or a JSONException.
 */
package com.bravano.vvportal.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.SparseArray;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.database.helper.wrapper.DatabaseWrapper;
import com.bravano.vvportal.entity.BookInfo;
import com.bravano.vvportal.database.BookDao;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.DetailData;
import com.bravano.vvportal.entity.KickMemberData;
import com.bravano.vvportal.entity.OrderInfo;
import com.bravano.vvportal.entity.PeriodGoods;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.filecache.AppPreferences;
import com.bravano.vvportal.filecache.ThemePreferences;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.pay.PayHelper;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.CourseItem;
import com.bravano.vvportal.worker.LoginWorker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Reads the API server's replies into the app's state and databases. Every reply carries a
 * "status" (1 = ok); lists of rows use bookshelf.db's table and column names as keys, so a row is
 * copied as it comes (keys that are no column of the table are left out).
 */
public final class JsonResponseParser {

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private JsonResponseParser() {
    }

    /**
     * The reply's status; 1 = ok, 4012 = the book is no longer valid, 1215 = the member's session
     * has ended (signed in on another device): checked, the member is signed out to the guest and
     * the pages are told (been_kick), in one step, so of several such replies only the first does.
     */
    public static synchronized int checkStatus(DbConnection conn, JSONObject reply, boolean checkSession) {
        // A reply without a numeric status reads as 0.
        int status = reply.optInt("status");
        // The check compares object identity with the guest member, so it fires only while the
        // app's user is some other member object. With checkSession false the status is just
        // returned.
        if (checkSession && status == 1215 && VVPApplication.instance.user != VVPApplication.instance.guestMember) {
            LoginWorker.logout();
            BroadcastHelper.notifyKicked();
        }
        return status;
    }

    /**
     * App info: app settings (AppPreferences), theme, tab names, client_setting and the server
     * addresses it carries. Returns the status.
     */
    public static int parseAppInfo(DbConnection conn, String body) throws JSONException {
        JSONObject reply = new JSONObject(body);
        int status = reply.optInt("status");
        // Any status other than 1 returns before anything is stored, so a failed reply leaves the
        // old settings.
        if (status != 1) return status;
        // With status 1 the reply must have an app object; without one, getJSONObject throws
        // JSONException and nothing further is saved.
        JSONObject app = reply.getJSONObject("app");
        // Keys missing from app fall back to the defaults written here: 3 for app_type, 1 for the
        // scan, message and search states, and 0 or an empty string for the rest.
        AppPreferences.saveAppInfo(app.optInt("app_type", 3), app.optInt("scan_show_state", 1),
                app.optInt("msg_show_state", 1), app.optInt("login_page_state"), app.optInt("category_type"),
                app.optString("force_update_version"), app.optString("suggest_update_version"),
                app.optInt("update_flag"), app.optString("update_url"), app.optInt("search_status", 1),
                app.optString("search_text"), app.optInt("open_web_status"));
        // The raw value is kept whatever JSON type it has, or null when the key is absent.
        VVPApplication.instance.appInfo.appCode = app.opt("app_code");
        if (app.has("theme_color")) {
            // The value is read as a long and cast, keeping only its low 32 bits: 4294901760
            // becomes -65536, so numbers above Integer.MAX_VALUE still fit an int.
            ThemePreferences.saveTheme((int) app.getLong("theme_color"), app.optString("login_cover_url"));
        }
        // The store's title and subtitle, shown on the Recommend tab's title bar.
        AppPreferences.saveStoreTitle(app.optString("title"), app.optString("subtitle"));
        JSONArray tabs = app.optJSONArray("page_names");
        // The tab names are taken only when exactly four are sent, in tab order; any other count
        // leaves the stored names as they were.
        if (tabs != null && tabs.length() == 4) {
            AppPreferences.setPageRecName(tabs.getString(0));
            AppPreferences.setPageDisName(tabs.getString(1));
            AppPreferences.setPageBsName(tabs.getString(2));
            AppPreferences.setPagePerName(tabs.getString(3));
        }
        JSONObject setting = reply.optJSONObject("client_setting");
        if (setting != null) {
            // The table is emptied first, so it holds just the one row of this reply.
            conn.delete("client_setting", null, null);
            conn.insert("client_setting", null, row(conn, "client_setting", setting));
            // A company id or identifier missing from client_setting becomes 0 or an empty string
            // in the app info.
            VVPApplication.instance.appInfo.companyId = setting.optInt("company_id");
            VVPApplication.instance.appInfo.companyIdentifier = setting.optString("company_identifier");
        }
        JSONObject server = reply.optJSONObject("server");
        if (server != null) {
            VVPApplication.ServerConfig config = VVPApplication.instance.serverConfig;
            // A key missing from server keeps the address currently in use.
            AppPreferences.saveServerConfig(server.optString("api_server_url", config.apiServerUrl),
                    server.optString("file_server_url", config.fileServerUrl));
        }
        // Stored in seconds, not milliseconds.
        AppPreferences.setAppInfoTime(System.currentTimeMillis() / 1000);
        return status;
    }

    /**
     * Device registration: stores the device token the server gives, and the identity with it.
     * Returns the status.
     */
    public static int parseAppConfig(DbConnection conn, HashMap<String, String> requestParams, String body,
                                     String appIdentity, String deviceIdentity, String socialAuthId) throws JSONException {
        JSONObject reply = new JSONObject(body);
        int status = reply.optInt("status");
        if (status == 1) {
            // With status 1, a reply without token throws JSONException before anything is stored.
            String token = reply.getString("token");
            ContentValues v = new ContentValues();
            v.put("device_token", token);
            // There is no where clause, so every row of the device table gets the token.
            conn.update("device", v, null, null);
            AppPreferences.saveAppIdentity(appIdentity, token);
            VVPApplication.instance.appInfo.deviceToken = token;
        }
        return status;
    }

    /** Fills the app's device and app tokens and versions from bookshelf.db and the app build. */
    public static void initDeviceIds() {
        DbConnection conn = DbSessionManager.getInstance().openDatabase();
        try {
            VVPApplication.AppInfo info = VVPApplication.instance.appInfo;
            // Each value comes from the first row of its table, or an empty string when the table
            // is empty.
            info.deviceToken = firstString(conn, "device", "device_token");
            info.token = firstString(conn, "app", "app_token");
            info.appVersion = DemoTool.socialETeemo();
            info.deviceVersion = android.os.Build.VERSION.RELEASE;
        } finally {
            // Closed in finally, pairing the openDatabase above even when a read throws.
            DbSessionManager.getInstance().closeDatabase();
        }
    }

    /** The guest member: stored as the signed-in guest (member_type 2); null when the reply has none. */
    public static KickMemberData parseLoginUser(DbConnection conn, String body) throws JSONException {
        JSONObject reply = new JSONObject(body);
        // Returns null rather than throwing when the status is not 1 or the member is missing, so
        // the caller must check for null.
        if (reply.optInt("status") != 1 || !reply.has("member")) return null;
        return saveMember(conn, reply.getJSONObject("member"));
    }

    /** A sign-in reply: on status 1 the member is stored and becomes the app's user. Returns the status. */
    public static int parseSignedStatus(DbConnection conn, HashMap<String, String> params, String body) throws JSONException {
        return parseUserAccount(conn, body);
    }

    public static int parseUserAccount(DbConnection conn, String body) throws JSONException {
        JSONObject reply = new JSONObject(body);
        int status = reply.optInt("status");
        if (status == 1) {
            // The app's user is replaced only on status 1. A status 1 reply without member throws
            // JSONException and leaves the user as it was.
            VVPApplication.instance.user = saveMember(conn, reply.getJSONObject("member"));
        }
        return status;
    }

    private static KickMemberData saveMember(DbConnection conn, JSONObject member) {
        // The stored row takes the member's keys that are columns of member, plus the sign-in flag
        // and the sign-in time in seconds.
        ContentValues v = row(conn, "member", member);
        v.put("member_login_status", 1);
        v.put("member_login_time", System.currentTimeMillis() / 1000);
        String id = String.valueOf(member.optInt("member_id"));
        // Deleting by member_id before the insert keeps one row per member, so signing in again
        // replaces the old row.
        conn.delete("member", "member_id =?", new String[]{id});
        conn.insert("member", null, v);
        KickMemberData m = new KickMemberData();
        m.id = member.optInt("member_id");
        m.type = member.optInt("member_type");
        m.identifier = member.optString("member_identifier");
        m.nickName = member.optString("member_nickname");
        m.accountName = member.optString("member_account");
        m.headUrl = member.optString("member_logo_url");
        m.gender = member.optInt("member_gender");
        m.provinceId = member.optInt("member_province");
        // The reply gives seconds and the object keeps milliseconds: 86400 becomes 86400000.
        m.birthday = member.optLong("member_birthday") * 1000;
        return m;
    }

    /** {name, logoUrl, tel, email}, also saved with its time; null when the reply has no company. */
    public static String[] parseCompanyInfo(DbConnection conn, String body) {
        try {
            // A body that is not JSON, or has no company object, throws here and ends in null;
            // missing fields inside company become empty strings.
            JSONObject company = new JSONObject(body).getJSONObject("company");
            String[] info = {company.optString("name"), company.optString("logo"), company.optString("tel"),
                    company.optString("email")};
            AppPreferences.saveCompanyInfo(info[0], info[1], info[2], info[3]);
            AppPreferences.setCompanyTime(System.currentTimeMillis() / 1000);
            return info;
        } catch (JSONException e) {
            return null;
        }
    }

    /** The id of the first book in the reply's list of changed books, 0 when none changed. */
    public static int parseFirstBookId(DbConnection conn, String body) throws JSONException {
        JSONArray list = new JSONObject(body).optJSONArray("list");
        // No list, or an empty one, gives 0; otherwise only the first entry is read, from its
        // bookId key.
        return list == null || list.length() == 0 ? 0 : list.getJSONObject(0).optInt("bookId");
    }

    /** The book of a getBookInfoById reply, over the stored row (whose store fields the reply lacks) if any. */
    public static BookItem parseBook(DbConnection conn, JSONObject book) {
        // Starting from the stored item keeps every field the reply does not set, and only the
        // fields below are overwritten. A book never stored starts from a new BookItem.
        BookItem stored = BookDao.getInstance().getBookItem(conn, null, book.optInt("book_id"));
        BookItem item = stored != null ? stored : new BookItem();
        item.id = book.optInt("book_id");
        item.type = book.optInt("book_type");
        item.name = book.optString("book_name");
        item.author = book.optString("book_author");
        item.identifier = book.optString("book_identifier");
        item.companyIdentifier = book.optString("company_identifier");
        item.coverUrl = book.optString("book_cover_url");
        // The base path is the file server address in use at parse time.
        item.basePath = VVPApplication.instance.serverConfig.fileServerUrl;
        return item;
    }

    /**
     * The files of a media book: its book_info row and its media list (book.media[]), the file
     * URLs under pathRoot.
     */
    public static void parseBookFiles(DbConnection conn, DatabaseHelper dh, int bookId, int typeCode, boolean replace,
                                      JSONObject book, long bookSize, int trial, String pathRoot) throws JSONException {
        // Without replace the rows are only added, so calling twice for a book leaves its
        // book_info and media rows twice.
        if (replace) {
            dh.delete("book_info", "book_id =?", new String[]{String.valueOf(bookId)});
            dh.delete("media_list", "media_book_id =?", new String[]{String.valueOf(bookId)});
        }
        ContentValues info = new ContentValues();
        info.put("book_id", bookId);
        info.put("book_size", bookSize);
        info.put("book_free_page", trial);
        info.put("book_file_url", pathRoot);
        info.put("book_type", book.optInt("book_type"));
        info.put("book_update_time", book.optLong("update_time"));
        dh.insert("book_info", null, info);
        JSONArray media = book.optJSONArray("media");
        for (int i = 0; media != null && i < media.length(); i++) {
            JSONObject m = media.getJSONObject(i);
            ContentValues v = new ContentValues();
            v.put("media_id", m.optInt("media_id"));
            v.put("media_type", m.optInt("media_type"));
            // Each file URL is pathRoot, a slash, then the file name: root and a.mp3 give
            // root/a.mp3.
            v.put("media_url", pathRoot + "/" + m.optString("media_file"));
            v.put("media_file_size", m.optLong("media_size"));
            v.put("media_book_id", bookId);
            String subtitle = m.optString("media_subtitle_file");
            // An empty subtitle name stays empty rather than becoming root/, so a file without
            // subtitles has no subtitle URL.
            v.put("media_subtitle_url", subtitle.isEmpty() ? subtitle : pathRoot + "/" + subtitle);
            dh.insert("media_list", null, v);
        }
    }

    /**
     * One store page: its channels (replacing the page's old ones), channel covers, series, books,
     * web links and period goods. lastVersion is the api_request id and target the page id marked
     * as fetched. Returns the status. One page is applied at a time: two fetches of a page at once
     * would otherwise interleave their delete and inserts and store its channels twice.
     */
    public static synchronized int applyPageInfo(DbConnection conn, DatabaseHelper dh, String body, int lastVersion, int target) throws JSONException {
        JSONObject reply = new JSONObject(body);
        int status = reply.optInt("status");
        // A failed reply returns before the delete, so the page's stored channels stay.
        if (status != 1) return status;
        String page = String.valueOf(target);
        // Only the channels of this page are removed and those of other pages stay. The inserts
        // below carry no key column, so each channel is a plain insert.
        conn.delete("channel", "channel_location =?", new String[]{page});
        saveRows(conn, "channel", reply.optJSONArray("channel"), null);
        saveRows(conn, "channel_cover", reply.optJSONArray("channel_cover"), "channel_id");
        JSONArray series = reply.optJSONArray("series");
        saveRows(conn, "series", series, "series_id");
        for (int i = 0; series != null && i < series.length(); i++) {
            // A series' own page is titled with its name.
            ThemePreferences.setPageName(series.getJSONObject(i).optString("series_name"), series.getJSONObject(i).optInt("series_id"));
        }
        // Books, web links and series are replaced row by row by their key, so a stored row absent
        // from this reply keeps its values.
        saveRows(conn, "book", reply.optJSONArray("book"), "book_id");
        saveRows(conn, "web_url", reply.optJSONArray("web_url"), "id");
        // The categories of the page's category rows, and their children, keeping the counts StatTask recorded.
        saveRows(conn, "category_new", reply.optJSONArray("category_new"), "category_id", true);
        // With keep true, a known key is updated in place and an unknown key is inserted.
        saveRows(conn, "category_child_new", reply.optJSONArray("category_child_new"), "category_child_id", true);
        saveRows(conn, "period_goods", reply.optJSONArray("period_goods"), "period_goods_id");
        // The request and the page are marked as fetched only after every table above was written;
        // a JSONException earlier leaves both unmarked.
        ServerApi.markFetched(conn, lastVersion);
        ServerApi.markPageFetched(conn, target);
        return status;
    }

    /** The member's purchase records replace the stored ones. Returns the status. */
    public static int applyRecordList(DbConnection conn, String body, int memberId) throws JSONException {
        JSONObject reply = new JSONObject(body);
        int status = reply.optInt("status");
        if (status == 1) {
            // One transaction, so that another replacement or a reader never comes between the delete and the inserts.
            conn.getDatabase().beginTransaction();
            try {
                // Every stored record of this member is removed, so records missing from the reply
                // disappear.
                conn.delete("buy_record", "member_id =?", new String[]{String.valueOf(memberId)});
                JSONArray rows = reply.optJSONArray("buy_record");
                for (int i = 0; rows != null && i < rows.length(); i++) {
                    ContentValues v = row(conn, "buy_record", rows.getJSONObject(i));
                    // The member id comes from the argument, overriding any member_id in the reply
                    // row.
                    v.put("member_id", memberId);
                    conn.insert("buy_record", null, v);
                }
                conn.getDatabase().setTransactionSuccessful();
            } finally {
                // If any insert throws, the transaction ends without success and the delete is
                // undone with it.
                conn.getDatabase().endTransaction();
            }
            // Reached only after the transaction committed; an exception skips both the mark and
            // the broadcast.
            ServerApi.markFetched(conn, 5);
            // The pages showing what the member owns read it again.
            com.bravano.vvportal.helper.BroadcastHelper.notifyHasGotPurchase();
        }
        return status;
    }

    /** A book's detail; with save the book row is stored. */
    public static BookInfo parseBookDetail(DbConnection conn, DatabaseHelper dh, String body, boolean save) throws JSONException {
        JSONObject reply = new JSONObject(body);
        BookInfo info = new BookInfo();
        // The status is always set, so a failed reply still returns a BookInfo, with none of the
        // fields below filled.
        info.status = reply.optInt("status");
        JSONObject book = reply.optJSONObject("book");
        if (info.status == 1 && book != null) {
            info.bookItem = bookFromRow(book);
            info.description = book.optString("book_intro");
            info.pageCount = book.optInt("book_page");
            info.categoryId = book.optInt("category_id");
            info.categoryName = book.optString("category_name");
            info.bookMarks = reply.optString("bookmarks");
            info.purchaseState = reply.optInt("purchase_state");
            // The goods list is read from the reply, not from the book, and feeds the ownership
            // check below.
            info.bookItem.periodGoodsList = periodGoods(reply);
            // Owned while one of its bought periods is valid; an owned book opens (goods type 1).
            info.bookItem.purchased = PayHelper.hasValidPurchase(conn, info.bookItem.periodGoodsList);
            // Locked is set equal to purchased, and payStatus is 2 for an owned book and 1
            // otherwise.
            info.bookItem.locked = info.bookItem.purchased;
            if (info.bookItem.purchased) info.bookItem.itemType = 2;
            info.bookItem.payStatus = info.bookItem.purchased ? 2 : 1;
            JSONArray related = reply.optJSONArray("related_book");
            for (int i = 0; related != null && i < related.length(); i++) {
                info.relatedBooks.add(bookFromRow(related.getJSONObject(i)));
            }
            // Null unless the book carries a lesson array.
            info.courseData = courseData(info.bookItem, book);
            if (save) {
                // The single book object is wrapped in an array so saveRows can replace its row by
                // book_id.
                saveRows(conn, "book", new JSONArray().put(book), "book_id");
                saveRows(conn, "period_goods", reply.optJSONArray("period_goods"), "period_goods_id");
            }
        }
        return info;
    }

    /** A series' detail with its books; with save the rows are stored. */
    public static DetailData parseSeriesDetail(DbConnection conn, DatabaseHelper dh, String body, boolean save) throws JSONException {
        JSONObject reply = new JSONObject(body);
        DetailData data = new DetailData();
        data.status = reply.optInt("status");
        JSONObject row = reply.optJSONObject("series");
        // As with book details, a non-1 status or a missing series returns data with only the
        // status set.
        if (data.status == 1 && row != null) {
            Series series = new Series();
            series.id = row.optInt("series_id");
            series.identifier = row.optString("series_identifier");
            series.name = row.optString("series_name");
            series.companyId = row.optInt("series_company_id");
            series.companyIdentifier = row.optString("series_company_identifier");
            series.coverUrl = row.optString("series_cover");
            series.price = row.optDouble("series_current_price", 0);
            series.type = row.optInt("series_type");
            series.chargeType = row.optInt("series_charge");
            series.mode = row.optInt("series_mode");
            JSONArray books = reply.optJSONArray("book");
            for (int i = 0; books != null && i < books.length(); i++) {
                BookItem b = bookFromRow(books.getJSONObject(i));
                series.books.add(b);
                // bookIds is kept in step with books, holding each id as a string.
                series.bookIds.add(String.valueOf(b.id));
            }
            series.periodGoodsList = periodGoods(reply);
            // Ownership and lock come from the reply's period goods, the same way as for a single
            // book.
            series.purchased = PayHelper.hasValidPurchase(conn, series.periodGoodsList);
            series.locked = series.purchased;
            data.item = series;
            data.intro = row.optString("series_intro");
            data.state = reply.optInt("purchase_state");
            data.priceMode = row.optInt("series_sell_status");
            if (save) {
                saveRows(conn, "series", new JSONArray().put(row), "series_id");
                // The books are saved from the raw rows, so every column they carry is stored, not
                // only what bookFromRow reads.
                saveRows(conn, "book", books, "book_id");
                saveRows(conn, "period_goods", reply.optJSONArray("period_goods"), "period_goods_id");
            }
        }
        return data;
    }

    /** The books of a category page (a search reply has the same shape). */
    public static ArrayList<BookItem> parseServiceSigned(DbConnection conn, DatabaseHelper dh, String body) throws JSONException {
        JSONObject reply = new JSONObject(body);
        // A failed status is turned into a JSONException, so callers handle it on the same path as
        // a malformed body.
        if (reply.optInt("status") != 1) throw new JSONException("status " + reply.optInt("status"));
        ArrayList<BookItem> books = new ArrayList<>();
        // A reply without a book array gives an empty list.
        JSONArray rows = reply.optJSONArray("book");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            books.add(bookFromRow(rows.getJSONObject(i)));
        }
        return books;
    }

    /** Fills each listed series' book ids from the reply {"series":[{"seriesId":n,"bookIds":[..]}]}. */
    public static void parseSeriesBookIds(DbConnection conn, String body, SparseArray<Series> seriesById) throws JSONException {
        // The series array is required: a reply without it throws and nothing is marked fetched.
        JSONArray list = new JSONObject(body).getJSONArray("series");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Series s = seriesById.get(o.optInt("seriesId"));
            JSONArray ids = o.optJSONArray("bookIds");
            // Entries for series not in the map, or without bookIds, are skipped and leave that
            // series unchanged.
            if (s == null || ids == null) continue;
            // The ids are replaced, not merged.
            s.bookIds.clear();
            for (int j = 0; j < ids.length(); j++) s.bookIds.add(ids.getString(j));
        }
        ServerApi.markFetched(conn, 7);
    }

    /**
     * A pay order: status 1 a new unpaid order, 2 already paid; null when no order was made.
     */
    public static OrderInfo parseOrderInfo(DbConnection conn, String body, int itemId, String idCard, int payType,
                                           int continuousPay, String name, int lessonId, PeriodGoods goods,
                                           String customerName, String email, String remark, String code, int periodId) throws JSONException {
        JSONObject reply = new JSONObject(body);
        int status = reply.optInt("status");
        // Only statuses 1 and 2 yield an order; anything else, including a missing status, gives
        // null.
        if (status != 1 && status != 2) return null;
        JSONObject order = reply.optJSONObject("order");
        OrderInfo info = new OrderInfo();
        info.status = status;
        // PayHelper hands the item type (1 book, 2 series) in this slot; the pay method comes back in the order.
        info.itemType = payType;
        info.itemId = itemId;
        info.periodGoods = goods;
        // Member 0 when no user is set.
        info.memberId = VVPApplication.instance.user == null ? 0 : VVPApplication.instance.user.id;
        // Without an order object the fields below keep their defaults, while status, item, goods
        // and member are still filled.
        if (order != null) {
            info.payType = order.optInt("pay_type");
            info.companyId = order.optInt("company_id");
            info.companyIdentifier = order.optString("company_identifier");
            info.itemIdentifier = order.optString("identifier");
            info.orderString = order.optString("order_no");
            info.sign = order.optString("sign");
            info.timeStamp = order.optLong("time");
        }
        return info;
    }

    /** The reply to the uploaded book parameters; only its status is checked. */
    public static void parseParamsResult(DbConnection conn, DatabaseHelper dh, String body) throws JSONException {
        int status = new JSONObject(body).optInt("status");
        // A failure is reported by throwing, as in parseServiceSigned, rather than by a return
        // value.
        if (status != 1) throw new JSONException("status " + status);
    }

    public static void parseSyncParamsResult(DbConnection conn, DatabaseHelper dh, String body) throws JSONException {
        // The sync reply gets the same status check.
        parseParamsResult(conn, dh, body);
    }

    /** The reply's buyable periods; bought when the reply's purchase_state is 1. */
    private static ArrayList<PeriodGoods> periodGoods(JSONObject reply) throws JSONException {
        ArrayList<PeriodGoods> list = new ArrayList<>();
        JSONArray rows = reply.optJSONArray("period_goods");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject o = rows.getJSONObject(i);
            PeriodGoods g = new PeriodGoods();
            g.id = o.optInt("period_goods_id");
            g.itemId = o.optInt("period_goods_item_id");
            g.itemType = o.optInt("period_goods_item_type");
            g.status = o.optInt("period_goods_status");
            // Active only when the flag is exactly 1.
            g.active = o.optInt("period_goods_is_active") == 1;
            // purchase_state belongs to the whole reply, so every period gets the same
            // purchaseStatus: 2 when it is 1, else 1.
            g.purchaseStatus = reply.optInt("purchase_state") == 1 ? 2 : 1;
            g.startTime = o.optLong("period_goods_start");
            // A period without an end time is given PeriodGoods.NEVER.
            g.expirationTime = o.optLong("period_goods_end", PeriodGoods.NEVER);
            list.add(g);
        }
        return list;
    }

    /** A course's lessons (book.lesson[], read as the book loader reads them); null when the book has none. */
    private static CourseData courseData(BookItem item, JSONObject book) throws JSONException {
        JSONArray lessons = book.optJSONArray("lesson");
        if (lessons == null) return null;
        ArrayList<CourseItem> items = new ArrayList<>();
        for (int i = 0; i < lessons.length(); i++) {
            JSONObject l = lessons.getJSONObject(i);
            // Play time comes in seconds and is stored in milliseconds: 90 becomes 90000.
            items.add(new CourseItem(l.optInt("lesson_id"), item.id, item.type, l.optInt("lesson_order"), l.optString("lesson_name"),
                    "", "", l.optInt("lesson_has_subtitle"), l.optInt("lesson_play_time") * 1000, l.optLong("lesson_size"),
                    0, 0, 0, 0, l.optInt("lesson_width"), l.optInt("lesson_height")));
        }
        // The lesson count is the number of lessons read, and the course takes the book's id,
        // type, name, author, cover and trial count.
        return new CourseData(item.id, item.type, item.name, item.author, item.coverUrl, "", 0, item.trialCount, items.size(),
                book.optLong("update_time"), items, null, 1);
    }

    /**
     * Package-private, so other classes of the api package can build list items the same way.
     */
    static BookItem bookFromRow(JSONObject book) {
        BookItem item = new BookItem();
        item.id = book.optInt("book_id");
        item.identifier = book.optString("book_identifier");
        item.companyId = book.optInt("book_company_id");
        item.companyIdentifier = book.optString("book_company_identifier");
        item.name = book.optString("book_name");
        item.author = book.optString("book_author");
        item.coverUrl = book.optString("book_cover");
        item.type = book.optInt("book_type");
        item.chargeType = book.optInt("book_charge");
        // A missing price reads as 0.
        item.price = book.optDouble("book_current_price", 0);
        // A free book (charge 0) is downloaded from its detail (goods type 0).
        item.discountType = item.chargeType == 0 ? 1 : 0;
        return item;
    }

    /**
     * Stores the rows; with a key column, the stored row with the same key is replaced first.
     */
    static void saveRows(DatabaseWrapper db, String table, JSONArray rows, String keyColumn) throws JSONException {
        saveRows(db, table, rows, keyColumn, false);
    }

    /** As above; with keep, a stored row with the same key is updated, keeping the columns the rows lack. */
    static void saveRows(DatabaseWrapper db, String table, JSONArray rows, String keyColumn, boolean keep) throws JSONException {
        // One transaction, so that a reader on another thread never sees a row between its delete and insert.
        db.getDatabase().beginTransaction();
        try {
            // A null rows array stores nothing but still opens and commits an empty transaction.
            for (int i = 0; rows != null && i < rows.length(); i++) {
                ContentValues v = row(db, table, rows.getJSONObject(i));
                // A row without the key column, or a call without a key column, is a plain insert.
                if (keyColumn != null && v.containsKey(keyColumn)) {
                    String[] key = {v.getAsString(keyColumn)};
                    // With keep, an update that matched a stored row ends this row's work; only
                    // when none matched does it fall through to the insert.
                    if (keep && db.update(table, v, keyColumn + " =?", key) > 0) continue;
                    // Without keep the old row is deleted and a fresh one inserted, so stored
                    // columns the reply lacks go back to their defaults.
                    db.delete(table, keyColumn + " =?", key);
                }
                db.insert(table, null, v);
            }
            db.getDatabase().setTransactionSuccessful();
        } finally {
            // Ending without setTransactionSuccessful, when a row throws, rolls back every row of
            // this call, not just the failing one.
            db.getDatabase().endTransaction();
        }
    }

    /** The object's values under the keys that are columns of the table. */
    public static ContentValues row(DatabaseWrapper db, String table, JSONObject o) {
        HashSet<String> columns = new HashSet<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) columns.add(c.getString(1));
        db.closeCursor(c);
        ContentValues v = new ContentValues();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!columns.contains(key)) continue;
            Object value = o.opt(key);
            // Integers and longs are stored as long, other numbers as double, and everything else
            // as its text. So a boolean becomes true or false, a nested object or array becomes
            // its JSON text, and JSON null becomes the text null.
            if (value instanceof Integer || value instanceof Long) v.put(key, ((Number) value).longValue());
            else if (value instanceof Number) v.put(key, ((Number) value).doubleValue());
            else v.put(key, String.valueOf(value));
        }
        return v;
    }

    private static String firstString(DbConnection conn, String table, String column) {
        Cursor c = conn.query(table, new String[]{column}, null, null, null, null, null);
        try {
            // Returns an empty string when the cursor is null or the table has no rows; a NULL
            // value in the first row comes back as null.
            return c != null && c.moveToFirst() ? c.getString(0) : "";
        } finally {
            // Closed in finally, even when a read throws.
            conn.closeCursor(c);
        }
    }
}
