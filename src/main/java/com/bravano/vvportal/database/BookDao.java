/*
 * Reads and writes the store's book and series rows through a DbConnection, and the book's reader
 * info through a DatabaseHelper. The caller passes both in, so no method here opens or closes a
 * database, though each cursor it queries is closed before the method returns. Writes are
 * update-then-insert on the item id, so each save either replaces the stored row or adds one. A
 * series keeps its books as a comma-joined id string that saveSeries writes and splitIds reads
 * back. The viewer-side methods at the end hand their arguments unchanged to BookDao2.
 */
package com.bravano.vvportal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.PeriodGoods;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.filecache.CourseMenuUtil;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.CourseItem;
import com.bravano.vvportal.viewer.pdf.info.BgmItem;
import com.bravano.vvportal.viewer.pdf.info.LinkItem;
import com.bravano.vvportal.viewer.pdf.info.MediaItem;
import com.bravano.vvportal.viewer.pdf.info.PdfPageInfo;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.LinkDetailItem;
import com.bravano.vvportal.viewer.pdf.outline.MenuItem;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Books and series of the store as kept on the device: the book and series rows of bookshelf.db,
 * joined with the book's reader info in viewer.db. The viewer-side writes are those of BookDao2.
 */
public class BookDao {

    /**
     * Created on the first getInstance call; the class keeps no other state between calls.
     */
    private static BookDao instance;

    private BookDao() {
    }

    /**
     * synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized BookDao getInstance() {
        if (instance == null) {
            instance = new BookDao();
        }
        return instance;
    }

    /**
     * The book row, with its read type and whether the member may use it from bookshelf.db and its
     * layout and files folder from viewer.db; null when the book is not stored.
     */
    public BookItem getBookItem(DbConnection conn, DatabaseHelper dh, int bookId) {
        BookItem item = null;
        // A null projection returns every column, which readBook needs because it looks each one
        // up by name.
        Cursor c = conn.query("book", null, "book_id =?", new String[]{String.valueOf(bookId)}, null, null, null);
        if (c != null && c.moveToFirst()) {
            item = readBook(c);
        }
        conn.closeCursor(c);
        if (item != null) {
            // Open to the member (locked) while their latest purchase of it is valid, as on the shelf.
            Cursor buy = conn.query("buy_record", new String[]{"valid_period", "expiration_time"}, "member_id =? AND id =? AND type =?",
                    new String[]{String.valueOf(VVPApplication.instance.user != null ? VVPApplication.instance.user.id : 0), String.valueOf(bookId), "1"},
                    null, null, "time DESC");
            // With nobody signed in, the lookup uses member id 0, and type 1 limits it to book
            // purchases. moveToFirst picks the newest row because of the time DESC order. With no
            // cursor or no purchase row, locked stays false; only a getBookState result of 2 sets
            // it.
            item.locked = buy != null && buy.moveToFirst() && CourseMenuUtil.getBookState(item.chargeType, buy.getLong(1), buy.getInt(0)) == 2;
            conn.closeCursor(buy);
        }
        // With dh null, or with no book_info row, layoutFlag and basePath keep whatever values a
        // new BookItem starts with.
        if (item != null && dh != null) {
            Cursor info = dh.query("book_info", new String[]{"book_type_setting", "book_file_url"},
                    "book_id =?", new String[]{String.valueOf(bookId)}, null, null, null);
            if (info != null && info.moveToFirst()) {
                item.layoutFlag = info.getInt(0);
                item.basePath = info.getString(1);
            }
            dh.closeCursor(info);
        }
        return item;
    }

    /**
     * Maps the cursor's current row to a BookItem without moving the cursor. The cursor must hold
     * every column named here, as the null projection in getBookItem provides. locked and the
     * viewer fields are left for getBookItem to fill.
     */
    private BookItem readBook(Cursor c) {
        BookItem item = new BookItem();
        item.id = c.getInt(c.getColumnIndex("book_id"));
        item.identifier = c.getString(c.getColumnIndex("book_identifier"));
        item.companyId = c.getInt(c.getColumnIndex("book_company_id"));
        item.companyIdentifier = c.getString(c.getColumnIndex("book_company_identifier"));
        item.name = c.getString(c.getColumnIndex("book_name"));
        item.author = c.getString(c.getColumnIndex("book_author"));
        item.chargeType = c.getInt(c.getColumnIndex("book_charge"));
        item.price = c.getDouble(c.getColumnIndex("book_current_price"));
        item.coverUrl = c.getString(c.getColumnIndex("book_cover"));
        item.discountStart = c.getLong(c.getColumnIndex("discount_start"));
        item.discountEnd = c.getLong(c.getColumnIndex("discount_end"));
        item.discountPrice = c.getDouble(c.getColumnIndex("discount_price"));
        item.trialCount = c.getInt(c.getColumnIndex("book_trial_page"));
        item.type = c.getInt(c.getColumnIndex("book_type"));
        item.expireTime = c.getLong(c.getColumnIndex("book_valid_period"));
        item.readType = c.getInt(c.getColumnIndex("book_view_type"));
        return item;
    }

    /** Stores the book row (replacing the stored one); book_open stays the server's fetch-ahead mark. */
    public void saveBook(DbConnection conn, DatabaseHelper dh, BookItem item) {
        ContentValues v = new ContentValues();
        v.put("book_id", item.id);
        v.put("book_identifier", item.identifier);
        v.put("book_company_id", item.companyId);
        v.put("book_company_identifier", item.companyIdentifier);
        v.put("book_name", item.name);
        v.put("book_author", item.author);
        v.put("book_charge", item.chargeType);
        v.put("book_current_price", item.price);
        v.put("book_cover", item.coverUrl);
        // Every save restamps update_time with the current time in milliseconds, whether or not
        // any other value changed.
        v.put("update_time", System.currentTimeMillis());
        v.put("discount_start", item.discountStart);
        v.put("discount_end", item.discountEnd);
        v.put("discount_price", item.discountPrice);
        v.put("book_trial_page", item.trialCount);
        v.put("book_type", item.type);
        v.put("book_valid_period", item.expireTime);
        v.put("book_view_type", item.readType);
        String[] args = {String.valueOf(item.id)};
        // update returns the number of rows changed. 0 means no row with this id exists yet, so
        // the same values, book_id included, are inserted; an existing row is overwritten in
        // place.
        if (conn.update("book", v, "book_id =?", args) == 0) {
            conn.insert("book", null, v);
        }
    }

    /** Marks the book (or course) as having an update to fetch. */
    public void updateBookItem(DatabaseHelper dh, BookItem item) {
        // Forwards to BookDao2.setItemUpdateStatus with the same helper and item; nothing is
        // written through a DbConnection here.
        BookDao2.getInstance().setItemUpdateStatus(dh, item);
    }

    /**
     * Whether a book (type 1) or series (other types) with this id is stored; with visibleOnly
     * set, a book must also be open in the store.
     */
    public boolean isItemExists(DbConnection conn, int type, String id, boolean visibleOnly) {
        Cursor c;
        if (type == 1) {
            c = conn.query("book", new String[]{"book_id"}, visibleOnly ? "book_id =? AND book_open =?" : "book_id =?",
                    visibleOnly ? new String[]{id, String.valueOf(1)} : new String[]{id}, null, null, null);
        } else {
            c = conn.query("series", new String[]{"series_id"}, "series_id =?", new String[]{id}, null, null, null);
        }
        // A row count above zero is enough, so the cursor is never moved.
        boolean exists = c != null && c.getCount() > 0;
        conn.closeCursor(c);
        return exists;
    }

    /**
     * The stored series; null when it is not stored. With withBooks set, its stored books are
     * loaded too, at most limit of them (-1: all). The two first flags and the object are not read.
     */
    public Series getSeries(DbConnection conn, DatabaseHelper dh, int id, boolean flag1, boolean flag2,
                            Object unused, boolean withBooks, int limit) {
        Series series = null;
        Cursor c = conn.query("series", null, "series_id =?", new String[]{String.valueOf(id)}, null, null, null);
        if (c != null && c.moveToFirst()) {
            series = new Series();
            // The id is taken from the argument rather than from the row; the WHERE clause makes
            // the two equal.
            series.id = id;
            series.identifier = c.getString(c.getColumnIndex("series_identifier"));
            series.companyId = c.getInt(c.getColumnIndex("series_company_id"));
            series.companyIdentifier = c.getString(c.getColumnIndex("series_company_identifier"));
            series.name = c.getString(c.getColumnIndex("series_name"));
            series.type = c.getInt(c.getColumnIndex("series_type"));
            series.price = c.getDouble(c.getColumnIndex("series_current_price"));
            series.originalPrice = c.getDouble(c.getColumnIndex("series_original_price"));
            series.coverUrl = c.getString(c.getColumnIndex("series_cover"));
            series.logo = c.getString(c.getColumnIndex("series_thumb"));
            // An empty or missing series_book_id gives an empty list, so the book loop below then
            // does nothing.
            series.bookIds = splitIds(c.getString(c.getColumnIndex("series_book_id")));
        }
        conn.closeCursor(c);
        if (series != null && withBooks) {
            for (String bookId : series.bookIds) {
                // limit counts books actually loaded, not ids tried. With limit 2 and ids 5, 8, 9,
                // where 8 has no book row, books 5 and 9 are loaded. limit 0 loads none, and any
                // negative value loads all.
                if (limit >= 0 && series.books.size() >= limit) {
                    break;
                }
                // Each book goes through getBookItem, so it also gets its locked flag and, when dh
                // is given, its viewer info. The stored ids must be decimal numbers for parseInt.
                BookItem book = getBookItem(conn, dh, Integer.parseInt(bookId));
                if (book != null) {
                    series.books.add(book);
                }
            }
        }
        return series;
    }

    /** The ids of the books of a series, in the stored order; empty when the series is not stored. */
    public ArrayList<String> getSeriesBookIdList(DbConnection conn, String seriesId) {
        ArrayList<String> ids = new ArrayList<>();
        // Reads only the id column and builds no Series, unlike getSeries.
        Cursor c = conn.query("series", new String[]{"series_book_id"}, "series_id =?", new String[]{seriesId}, null, null, null);
        if (c != null && c.moveToFirst()) {
            ids = splitIds(c.getString(0));
        }
        conn.closeCursor(c);
        return ids;
    }

    /** The stored buyable periods of a book (itemType 1) or series (2), as page data and detail replies saved them. */
    public ArrayList<PeriodGoods> getPeriodGoods(DbConnection conn, int itemId, int itemType) {
        ArrayList<PeriodGoods> list = new ArrayList<>();
        Cursor c = conn.query("period_goods", null, "period_goods_item_id =? AND period_goods_item_type =?",
                new String[]{String.valueOf(itemId), String.valueOf(itemType)}, null, null, null);
        // The null check sits in the loop condition, so a missing cursor gives an empty list.
        // itemId and itemType are filled from the arguments the WHERE clause matched.
        while (c != null && c.moveToNext()) {
            PeriodGoods g = new PeriodGoods();
            g.id = c.getInt(c.getColumnIndex("period_goods_id"));
            g.itemId = itemId;
            g.itemType = itemType;
            g.status = c.getInt(c.getColumnIndex("period_goods_status"));
            // Only the value 1 counts as active; 0 or any other number gives false.
            g.active = c.getInt(c.getColumnIndex("period_goods_is_active")) == 1;
            g.startTime = c.getLong(c.getColumnIndex("period_goods_start"));
            g.expirationTime = c.getLong(c.getColumnIndex("period_goods_end"));
            list.add(g);
        }
        conn.closeCursor(c);
        return list;
    }

    /** Stores the series row (replacing the stored one); with withBooks set, its books too. */
    public void saveSeries(DbConnection conn, Series series, boolean withBooks) {
        ContentValues v = new ContentValues();
        v.put("series_id", series.id);
        v.put("series_identifier", series.identifier);
        v.put("series_company_id", series.companyId);
        v.put("series_company_identifier", series.companyIdentifier);
        v.put("series_name", series.name);
        v.put("series_type", series.type);
        v.put("series_cover", series.coverUrl);
        // Book ids are stored as one comma-joined string: [5, 8, 9] becomes "5,8,9", which
        // splitIds turns back into the same list. An empty list stores an empty string.
        v.put("series_book_id", TextUtils.join(",", series.bookIds));
        v.put("series_current_price", series.price);
        v.put("series_original_price", series.originalPrice);
        v.put("series_thumb", series.logo);
        v.put("update_time", System.currentTimeMillis());
        String[] args = {String.valueOf(series.id)};
        // Same update-then-insert as saveBook, keyed on series_id.
        if (conn.update("series", v, "series_id =?", args) == 0) {
            conn.insert("series", null, v);
        }
        if (withBooks) {
            for (BookItem book : series.books) {
                // Books are saved with no DatabaseHelper; saveBook writes only the book table, so
                // the books' viewer info is left untouched.
                saveBook(conn, null, book);
            }
        }
    }

    /** Stores a series shown on a detail page, and (when withBooks) its books. */
    public void saveSeriesDetail(DbConnection conn, Series series, boolean isPageYear, boolean withBooks) {
        // Writes exactly what saveSeries writes; isPageYear changes nothing in what is stored.
        saveSeries(conn, series, withBooks);
    }

    /**
     * Splits on commas, trims each piece and drops blank ones: " 5, ,8" gives ["5", "8"]. Null or
     * empty input gives an empty list, and every call returns a new list that callers may change.
     */
    private static ArrayList<String> splitIds(String joined) {
        ArrayList<String> ids = new ArrayList<>();
        if (!TextUtils.isEmpty(joined)) {
            for (String id : Arrays.asList(joined.split(","))) {
                if (!TextUtils.isEmpty(id.trim())) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    // ---- The book's reader info in viewer.db (see BookDao2) ----

    /** {main auth path, trial auth path} of the stored book; an empty array when there is none. */
    public String[] getBookAuthPaths(DatabaseHelper dh, int bookId) {
        // Callers must check the length before indexing: it is 0 when no book_info row exists and
        // 2 otherwise.
        String[] paths = new String[0];
        Cursor c = dh.query("book_info", new String[]{"book_big_auth_url", "book_first_pdf_url"},
                "book_id =?", new String[]{String.valueOf(bookId)}, null, null, null);
        if (c != null && c.moveToFirst()) {
            paths = new String[]{c.getString(0), c.getString(1)};
        }
        dh.closeCursor(c);
        return paths;
    }

    /** The files folder of the stored book; empty when there is no book_info row. */
    public String getBookMainPath(DatabaseHelper dh, int bookId) {
        // The initial value is what a missing row returns; a found row returns its column as read.
        String path = "";
        Cursor c = dh.query("book_info", new String[]{"book_file_url"}, "book_id =?",
                new String[]{String.valueOf(bookId)}, null, null, null);
        if (c != null && c.moveToFirst()) {
            path = c.getString(0);
        }
        dh.closeCursor(c);
        return path;
    }

    /**
     * From here on, each method passes its arguments unchanged to the BookDao2 method it calls and
     * adds nothing of its own.
     */
    public PdfPageInfo getBookInfo(DatabaseHelper dh, int bookId) {
        return BookDao2.getInstance().getBookInfo(dh, bookId);
    }

    public void updateBookInfo(DatabaseHelper dh, PdfPageInfo info) {
        BookDao2.getInstance().updateBookInfo(dh, info);
    }

    public void insertBookInfo(DatabaseHelper dh, PdfPageInfo info) {
        // insertBookInfo maps to replaceBookInfo rather than to an insert call.
        BookDao2.getInstance().replaceBookInfo(dh, info);
    }

    public void saveCourseData(DatabaseHelper dh, CourseData courseData) {
        BookDao2.getInstance().updateCourseInfo(dh, courseData);
    }

    /**
     * Each clear/save pair keys its clear on the book or course id and its save on the item list,
     * matching the BookDao2 delete and insert methods it forwards to.
     */
    public void clearLessons(DatabaseHelper dh, int courseId) {
        BookDao2.getInstance().deleteLessonList(dh, courseId);
    }

    public void saveLessons(DatabaseHelper dh, ArrayList<CourseItem> lessons) {
        BookDao2.getInstance().insertLessons(dh, lessons);
    }

    public void clearLinks(DatabaseHelper dh, int bookId) {
        BookDao2.getInstance().deleteLinkSettings(dh, bookId);
    }

    public void saveLinks(DatabaseHelper dh, ArrayList<LinkDetailItem> settings) {
        BookDao2.getInstance().insertLinkSettings(dh, settings);
    }

    public void clearBgms(DatabaseHelper dh, int bookId) {
        BookDao2.getInstance().deleteBgmEntries(dh, bookId);
    }

    public void saveBgms(DatabaseHelper dh, ArrayList<BgmItem> bgms) {
        BookDao2.getInstance().insertBgms(dh, bgms);
    }

    public void clearMenus(DatabaseHelper dh, int bookId) {
        BookDao2.getInstance().deleteBookMenus(dh, bookId);
    }

    public void saveMenus(DatabaseHelper dh, ArrayList<MenuItem> menus) {
        BookDao2.getInstance().insertBookmenus(dh, menus);
    }

    public void clearLinkGroups(DatabaseHelper dh, int bookId) {
        BookDao2.getInstance().deleteBookLinks(dh, bookId);
    }

    public void saveLinkItems(DatabaseHelper dh, ArrayList<LinkItem> links) {
        BookDao2.getInstance().insertLinks(dh, links);
    }

    public void clearMediaItems(DatabaseHelper dh, int bookId) {
        BookDao2.getInstance().deleteMediaList(dh, bookId);
    }

    public void saveMediaItems(DatabaseHelper dh, ArrayList<MediaItem> items) {
        BookDao2.getInstance().insertMediaList(dh, items);
    }
}
