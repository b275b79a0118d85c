/*
 * Serves the store screens' local data requests: each request broadcast is answered by a reply
 * broadcast with its own action. onReceive fixes the member id at the moment the request arrives,
 * then queues the work on the app executor. There, answer picks a reader by action; each reader
 * runs SQL through one shared DbConnection and closes every cursor in a finally. The shelf reader
 * also opens the second database to attach download states. A reply goes out only when a reader
 * returned one without throwing, and only after the main session has been closed.
 */
package com.bravano.vvportal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.BookItem2;
import com.bravano.vvportal.entity.BookshelfItem;
import com.bravano.vvportal.entity.ListItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ServiceDataItem;
import com.bravano.vvportal.filecache.CourseMenuUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.worker.PageDataWorker;
import com.bravano.vvportal.model.BuyItem;
import com.bravano.vvportal.viewer.pdf.info.DownloadInfo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Answers the store screens' data requests from the local database (bookshelf.db), off the UI
 * thread: bs_get_data (the signed-in member's shelf), bs_series_get_data (one series with its
 * books, null when it is not stored), per_get_msg (messages), per_get_purchase
 * (bought items), get_service_data (services, the read list then the join list),
 * search_get_keyword (hot keywords) and search_get_record (the member's recent searches). Each
 * reply carries the list as key_data_frag_data and passes the request's scroll flag back. The
 * host registers it while it lives.
 */
public class StoreDataResponder extends BroadcastReceiver {

    /**
     * Also the full set of actions that register subscribes to; answer returns null for any other
     * action.
     */
    public static final String[] REQUESTS = {"bs_get_data", "bs_series_get_data", "per_get_msg", "per_get_purchase", "get_service_data",
            "search_get_keyword", "search_get_record"};

    /**
     * Extra that every reply made through reply copies from its request, false when the request
     * lacks it.
     */
    private static final String SCROLL = "bundle_key_whether_scroll_rv";

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        for (String action : REQUESTS) filter.addAction(action);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, final Intent request) {
        final String action = request.getAction();
        if (action == null) return;
        // Read before the work is queued, so the query uses the member signed in when the request
        // came, or 0 with nobody signed in.
        final int memberId = VVPApplication.instance.user == null ? 0 : VVPApplication.instance.user.id;
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays null when the action is unknown or a reader throws; then no reply is
                // broadcast at all.
                Intent reply = null;
                DbConnection db = DbSessionManager.getInstance().openDatabase();
                try {
                    reply = answer(db, action, memberId, request);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                }
                // Sent after the session is closed, so receivers never wait on this database.
                if (reply != null) LocalBroadcastManager.getInstance(VVPApplication.instance).sendBroadcast(reply);
            }
        });
    }

    /**
     * Package-visible and static, so a caller can run a request directly on a DbConnection it
     * already holds.
     */
    static Intent answer(DbConnection db, String action, int memberId, Intent request) {
        switch (action) {
            case "bs_get_data": {
                ArrayList<BookItem> books = new ArrayList<>();
                Intent reply = new Intent("bs_return_data");
                // readShelf fills books as it builds the items, so the items extra is evaluated
                // before books is put.
                reply.putExtra("key_data_frag_data", readShelf(db, memberId, books));
                reply.putExtra("key_data_frag_data_2", books);
                // The shelf reply echoes key_bs_update_flag and not the scroll flag that the other
                // replies echo.
                reply.putExtra("key_bs_update_flag", request.getBooleanExtra("key_bs_update_flag", false));
                return reply;
            }
            case "bs_series_get_data": {
                Intent reply = new Intent("bs_series_return_data");
                // Without the extra the id is -1, which is looked up as the string -1.
                int seriesId = request.getIntExtra("key_bookshelf_series_id", -1);
                Series series = PageDataWorker.readSeries(db, String.valueOf(seriesId));
                // A series on the shelf comes as the shelf reads it, with its books open while the member's purchase of it is valid.
                for (BookshelfItem item : readShelf(db, memberId, new ArrayList<BookItem>())) {
                    // The shelf copy replaces the stored one, so its locked and newCount values
                    // are the ones the screen sees.
                    if (item.item instanceof Series && item.item.id == seriesId) series = (Series) item.item;
                }
                reply.putExtra("key_data_frag_data", series);
                return reply;
            }
            case "per_get_msg":
                return reply("per_return_msg", readMessages(db, memberId), request);
            case "per_get_purchase":
                return reply("per_return_purchase", readPurchases(db, memberId), request);
            case "get_service_data":
                return reply("return_service_data", readServices(db, memberId), request);
            case "search_get_keyword":
                // Keywords are shared and not filtered by member.
                return reply("search_return_keyword", readStrings(db, "SELECT search_keyword FROM search", new String[0]), request);
            case "search_get_record":
                return reply("search_return_record", readStrings(db,
                        "SELECT search_word FROM search_record WHERE member_id =? ORDER BY search_time DESC",
                        new String[]{String.valueOf(memberId)}), request);
            default:
                return null;
        }
    }

    /**
     * Builds a reply carrying data under key_data_frag_data and the request's scroll flag, default
     * false.
     */
    private static Intent reply(String action, Serializable data, Intent request) {
        Intent reply = new Intent(action);
        reply.putExtra("key_data_frag_data", data);
        reply.putExtra(SCROLL, request.getBooleanExtra(SCROLL, false));
        return reply;
    }

    /**
     * The shelf: what the member owns (the purchase records), then what they collected, each newest
     * first and each item once; books collects every book on it, series' books included. An owned
     * item, and an owned series' books, are open to the member (locked) while its period is valid.
     * Each book carries the member's download state of it (download_info).
     */
    static ArrayList<BookshelfItem> readShelf(DbConnection db, int memberId, ArrayList<BookItem> books) {
        // Purchases are added before the shelf rows, so an item both bought and collected keeps
        // the purchase row's lock and a new count of 0.
        ArrayList<BookshelfItem> items = new ArrayList<>();
        String[] member = {String.valueOf(memberId)};
        // Columns 2 and 3 are constants: bought rows carry no new count and are marked owned (1).
        addShelfItems(db, db.rawQuery("SELECT id, type, 0, 1, valid_period, expiration_time FROM buy_record WHERE member_id =? ORDER BY time DESC",
                member), items, books);
        // Collected rows are marked not owned (0), so they are never locked.
        addShelfItems(db, db.rawQuery("SELECT id, type, item_add_book_count, 0, 0, 0 FROM book_shelf WHERE member_id =? ORDER BY order_no DESC, add_time DESC",
                member), items, books);
        DatabaseHelper dh = ExtraDbSessionHolder.getInstance().openDatabase();
        try {
            // Every collected book, series books included, is looked up for this member; without a
            // download row its status stays as read.
            for (BookItem book : books) {
                DownloadInfo download = BookDao2.getInstance().getDownloadInfo(dh, book.id, memberId);
                if (download != null) book.downloadStatus = download.downloadState;
            }
        } finally {
            ExtraDbSessionHolder.getInstance().closeDatabase();
        }
        return items;
    }

    /** Adds the stored items of the rows (id, type, new book count, owned, period type, expiry) that are not listed yet. */
    private static void addShelfItems(DbConnection db, Cursor c, ArrayList<BookshelfItem> items, ArrayList<BookItem> books) {
        // Row layout (id, type, new count, owned, period type, expiry) comes from the two queries
        // in readShelf; a third caller must keep that order.
        try {
            while (c.moveToNext()) {
                boolean listed = false;
                // Compares every listed item for every row, so duplicates across both queries are
                // dropped, and the first row read wins.
                for (BookshelfItem i : items) listed |= i.itemType == c.getInt(1) && i.item.id == c.getInt(0);
                if (listed) continue;
                BookshelfItem item = new BookshelfItem();
                item.itemType = c.getInt(1);
                item.item = readItem(db, item.itemType, c.getString(0));
                // A row whose book or series is not in the database is skipped and adds no books.
                if (item.item == null) continue;
                // Locked only for an owned row whose getBookState result for its charge type,
                // expiry and period type is 2; e.g. a bought row with state 1 is unlocked.
                item.item.locked = c.getInt(3) == 1 && CourseMenuUtil.getBookState(item.item.chargeType, c.getLong(5), c.getInt(4)) == 2;
                if (item.item instanceof Series) {
                    ((Series) item.item).newCount = c.getInt(2);
                    // Series books take the series lock, since an owned series opens all of them.
                    for (BookItem book : ((Series) item.item).books) book.locked = item.item.locked;
                    books.addAll(((Series) item.item).books);
                } else {
                    books.add((BookItem) item.item);
                }
                items.add(item);
            }
        } finally {
            db.closeCursor(c);
        }
    }

    /** A book (type 1) or a series (any other type), or null when it is not stored. */
    private static BookItem2 readItem(DbConnection db, int type, String id) {
        // Any type other than 1 is read as a series, so an unknown type still gives a Series
        // lookup.
        return type == 1 ? PageDataWorker.readBook(db, id) : PageDataWorker.readSeries(db, id);
    }

    /**
     * Messages, newest first. A message row is unread while message_read_status is 0; its
     * accessory is a book (accessory_type 1) or series (2) whose id is accessory_content, or else
     * a link (accessory_content) with parameters (accessory_accessory).
     */
    static ArrayList<ListItem> readMessages(DbConnection db, int memberId) {
        ArrayList<ListItem> list = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT message_id, message_read_status, message_title, message_content, message_time,"
                        + " accessory_type, accessory_content, accessory_accessory FROM message WHERE member_id =? ORDER BY message_time DESC",
                new String[]{String.valueOf(memberId)});
        try {
            while (c.moveToNext()) {
                ListItem item = new ListItem();
                item.id = c.getInt(0);
                // Inverts the stored flag: a row read status of 1 gives status 0, and any other
                // value, 0 included, gives 1.
                item.status = c.getInt(1) == 1 ? 0 : 1;
                item.title = c.getString(2);
                item.content = c.getString(3);
                item.time = c.getLong(4);
                item.type = c.getInt(5);
                // Column 6 is an id here; with any other type it is kept as a link, and item stays
                // unset.
                if (item.type == 1 || item.type == 2) {
                    item.item = readItem(db, item.type, c.getString(6));
                } else {
                    item.link = c.getString(6);
                }
                // Parameters are always copied, whatever the accessory type.
                item.params = c.getString(7);
                list.add(item);
            }
        } finally {
            db.closeCursor(c);
        }
        return list;
    }

    /**
     * Bought items, newest first; a book's type stands in categoryId, where the callers read it, and
     * a book, stored or not, carries its bought period's type and expiry.
     */
    static ArrayList<BuyItem> readPurchases(DbConnection db, int memberId) {
        ArrayList<BuyItem> list = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT id, type, company_id, company_identifier, identifier, name, valid_period, expiration_time FROM buy_record"
                + " WHERE member_id =? ORDER BY time DESC", new String[]{String.valueOf(memberId)});
        try {
            while (c.moveToNext()) {
                BuyItem item = new BuyItem();
                item.id = c.getInt(0);
                item.type = c.getInt(1);
                item.companyId = c.getInt(2);
                item.companyIdentifier = c.getString(3);
                item.identifier = c.getString(4);
                item.title = c.getString(5);
                // Uses the buy record's id, so the book or series must be stored under the same id
                // to be found.
                item.detail = readItem(db, item.type, c.getString(0));
                // A bought series that is not stored gets no stub, so its detail and categoryId
                // stay unset, but the row is still listed.
                if (item.detail == null && item.type == 1) {
                    // A book not stored is known by its buy record.
                    BookItem book = new BookItem();
                    book.id = item.id;
                    book.name = item.title;
                    book.companyId = item.companyId;
                    book.companyIdentifier = item.companyIdentifier;
                    book.identifier = item.identifier;
                    item.detail = book;
                }
                // For a stub book this is the default type of a new BookItem.
                if (item.detail != null) item.categoryId = item.detail.type;
                // Period type and expiry come from the buy row for any BookItem detail, stored or
                // stub.
                if (item.detail instanceof BookItem) {
                    ((BookItem) item.detail).periodType = c.getInt(6);
                    ((BookItem) item.detail).expireTime = c.getLong(7);
                }
                list.add(item);
            }
        } finally {
            db.closeCursor(c);
        }
        return list;
    }

    /** Two lists: the services to read (service_type other than 1), then those to join (1). */
    static ArrayList<ArrayList<ServiceDataItem>> readServices(DbConnection db, int memberId) {
        // Index 0 holds the read list and index 1 the join list; both exist even when no row
        // matches.
        ArrayList<ArrayList<ServiceDataItem>> lists = new ArrayList<>();
        lists.add(new ArrayList<ServiceDataItem>());
        lists.add(new ArrayList<ServiceDataItem>());
        Cursor c = db.rawQuery("SELECT service_id, service_title, service_date, service_content, service_url, service_type"
                + " FROM service WHERE service_member_id =? ORDER BY service_date DESC", new String[]{String.valueOf(memberId)});
        try {
            while (c.moveToNext()) {
                ServiceDataItem item = new ServiceDataItem();
                item.id = c.getInt(0);
                item.title = c.getString(1);
                item.date = c.getLong(2);
                item.content = c.getString(3);
                item.url = c.getString(4);
                // Only service_type 1 goes to the join list; e.g. type 0 or 3 goes to index 0.
                // Newest-first order holds in each list.
                lists.get(c.getInt(5) == 1 ? 1 : 0).add(item);
            }
        } finally {
            db.closeCursor(c);
        }
        return lists;
    }

    /**
     * Collects column 0 of every row in query order; no rows give an empty list.
     */
    private static ArrayList<String> readStrings(DbConnection db, String sql, String[] args) {
        ArrayList<String> list = new ArrayList<>();
        Cursor c = db.rawQuery(sql, args);
        try {
            while (c.moveToNext()) list.add(c.getString(0));
        } finally {
            db.closeCursor(c);
        }
        return list;
    }
}
