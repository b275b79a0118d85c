/*
 * Loads page content two ways: fetchPage runs a request whose answer JsonResponseParser stores in
 * the databases, and loadPage rebuilds a page from the stored rows into Channel.getCache(). Both
 * run on the application executor and end with a broadcast whose action carries a caller suffix.
 * The read helpers walk the tables downward, from a page's channel rows to their series, books,
 * news and categories, each opening and closing its own cursors on a connection the caller opened.
 * readSeries and readBook are public and can also be used alone.
 */
package com.bravano.vvportal.worker;

import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.api.JsonResponseParser;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.CategoryChild;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.NewsItem;
import com.bravano.vvportal.entity.Series;

import java.util.ArrayList;

public class PageDataWorker {

    /**
     * Private constructor: the only instance is the one in InstanceHolder.
     */
    private PageDataWorker() {
    }

    public static PageDataWorker getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * makes that creation happen once even across threads.
     */
    private static class InstanceHolder {
        private static final PageDataWorker instance = new PageDataWorker();
    }

    public void fetchPage(final String customUrl, final int lastVersion, final int target, final String funcAction) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection dbConnection = DbSessionManager.getInstance().openDatabase();
                DatabaseHelper dbHelper = ExtraDbSessionHolder.getInstance().openDatabase();
                try {
                    // lastVersion and target are passed through unchanged; only a state of 1 is
                    // success, and target also goes to the page-update notification.
                    int state = JsonResponseParser.applyPageInfo(dbConnection, dbHelper, customUrl, lastVersion, target);
                    if (state == 1) {
                        broadcastPageSuccess(funcAction);
                        // Issued after the success broadcast, and only on success.
                        BroadcastHelper.notifyPageDataUpdated(target);
                    } else {
                        broadcastPageFail(0, funcAction);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    // Every fail broadcast from this class carries error code 0.
                    broadcastPageFail(0, funcAction);
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                    ExtraDbSessionHolder.getInstance().closeDatabase();
                }
            }
        });
    }

    private void broadcastPageSuccess(String funcAction) {
        Intent intent;
        // A null or empty funcAction gives the bare action; otherwise it is appended, e.g. "Home"
        // gives "page_data_successHome". broadcastPageFail builds its action the same way.
        if (!TextUtils.isEmpty(funcAction)) {
            intent = new Intent("page_data_success" + funcAction);
        } else {
            intent = new Intent("page_data_success");
        }
        BroadcastHelper.sendBroadcast(intent);
    }

    private void broadcastPageFail(int status, String funcAction) {
        Intent intent;
        if (!TextUtils.isEmpty(funcAction)) {
            intent = new Intent("page_data_fail" + funcAction);
        } else {
            intent = new Intent("page_data_fail");
        }
        intent.putExtra("key_worker_error_code", status);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * Answers a page's get_rec_data: reads the page's stored rows into Channel.getCache() off the UI
     * thread (only when readStored is set; otherwise the cached rows are sent again) and sends
     * return_page_data plus the page's tag, with the page's flags passed back.
     */
    public void loadPage(final int pageId, final String tag, final boolean readStored,
                         final boolean clearPagerPositions, final boolean scroll) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Reads from the database when readStored is set, and also when the cache holds
                // nothing for the page yet, so a page with no cached rows is always read before
                // the reply.
                if (readStored || Channel.getCache().getChannels(pageId) == null) {
                    DbConnection db = DbSessionManager.getInstance().openDatabase();
                    try {
                        // If the read throws, putChannels is not reached and the cache keeps
                        // whatever it held before for this page.
                        Channel.getCache().putChannels(pageId, readChannels(db, pageId));
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    } finally {
                        DbSessionManager.getInstance().closeDatabase();
                    }
                }
                // Sent after the read attempt whether or not it succeeded; the intent carries only
                // the flags and the page id, and receivers take the rows from Channel.getCache().
                Intent intent = new Intent("return_page_data" + tag);
                intent.putExtra("bundle_key_whether_clear_pager_position_array", clearPagerPositions);
                intent.putExtra("bundle_key_whether_scroll_rv", scroll);
                intent.putExtra("bundle_key_page_data_id", pageId);
                BroadcastHelper.sendBroadcast(intent);
            }
        });
    }

    /** The rows of a page in their order, each with its series, their books and news, and its categories. */
    private static ArrayList<Channel> readChannels(DbConnection db, int pageId) {
        ArrayList<Channel> channels = new ArrayList<>();
        // Ties in channel_order are broken by channel_id, giving a fixed order; the page id is
        // bound as a string argument.
        Cursor c = db.rawQuery("SELECT channel_id, channel_name, channel_type, channel_show_type, channel_show_style,"
                + " channel_identifier, channel_series_id FROM channel WHERE channel_location = ?"
                + " ORDER BY channel_order, channel_id", new String[]{String.valueOf(pageId)});
        try {
            while (c.moveToNext()) {
                Channel channel = new Channel();
                channel.id = c.getInt(0);
                channel.name = c.getString(1);
                channel.type = c.getInt(2);
                channel.displayMode = c.getInt(3);
                channel.titleStyle = c.getInt(4);
                channel.companyIdentifier = c.getString(5);
                // Each series is read with its books and news while this cursor is still open; ids
                // with no stored series are dropped.
                for (String id : splitIds(c.getString(6))) {
                    Series series = readSeries(db, id);
                    if (series != null) channel.seriesList.add(series);
                }
                channels.add(channel);
            }
        } finally {
            db.closeCursor(c);
        }
        // Categories are read after the channel cursor is closed, one query per channel.
        for (Channel channel : channels) channel.categories = readCategories(db, channel);
        return channels;
    }

    /** The stored categories of a category row in their order, each with its children. */
    private static ArrayList<Category> readCategories(DbConnection db, Channel channel) {
        ArrayList<Category> categories = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT category_id, category_name, category_book_count, category_cover_url FROM category_new"
                + " WHERE category_channel_id = ? ORDER BY category_order, category_id", new String[]{String.valueOf(channel.id)});
        try {
            while (c.moveToNext()) {
                Category category = new Category();
                category.id = c.getInt(0);
                category.name = c.getString(1);
                category.count = c.getInt(2);
                category.imageName = c.getString(3);
                categories.add(category);
            }
        } finally {
            db.closeCursor(c);
        }
        // Each category's children come from a separate query run after the category cursor is
        // closed.
        for (Category category : categories) {
            Cursor k = db.rawQuery("SELECT category_child_id, category_name, category_book_count, category_order"
                    + " FROM category_child_new WHERE category_parent_id = ? ORDER BY category_order, category_child_id",
                    new String[]{String.valueOf(category.id)});
            try {
                while (k.moveToNext()) {
                    // Each child gets its parent's id, the fixed value 1 in the fifth position,
                    // and the channel's type as the last argument.
                    category.children.add(new CategoryChild(k.getInt(0), category.id, k.getString(1), k.getInt(2), 1,
                            k.getInt(3), channel.type));
                }
            } finally {
                db.closeCursor(k);
            }
        }
        return categories;
    }

    /** A stored series with its books (series_book_id holds their ids, comma separated) and news. */
    public static Series readSeries(DbConnection db, String seriesId) {
        Series series = null;
        // bookIds keeps the comma list from the row so that the book reads can happen after the
        // series cursor is closed.
        String bookIds = null;
        Cursor c = db.rawQuery("SELECT series_id, series_identifier, series_company_id, series_company_identifier,"
                + " series_name, series_type, series_cover, series_book_id, series_current_price, series_original_price"
                + " FROM series WHERE series_id = ?", new String[]{seriesId});
        try {
            if (c.moveToFirst()) {
                series = new Series();
                series.id = c.getInt(0);
                series.identifier = c.getString(1);
                series.companyId = c.getInt(2);
                series.companyIdentifier = c.getString(3);
                series.name = c.getString(4);
                series.type = c.getInt(5);
                series.coverUrl = c.getString(6);
                bookIds = c.getString(7);
                series.price = c.getDouble(8);
                series.originalPrice = c.getDouble(9);
            }
        } finally {
            db.closeCursor(c);
        }
        // No row for the id gives null, which readChannels skips.
        if (series == null) return null;
        for (String id : splitIds(bookIds)) {
            // Every listed id goes into bookIds, but only ids with a stored book row go into
            // books, so books can be shorter; e.g. "4,9" with only book 4 stored gives bookIds [4,
            // 9] and one book.
            series.bookIds.add(id);
            BookItem book = readBook(db, id);
            if (book != null) series.books.add(book);
        }
        series.newsList = readNews(db, series.id);
        return series;
    }

    /** A stored book row, or null when the book is not stored. */
    public static BookItem readBook(DbConnection db, String bookId) {
        Cursor c = db.rawQuery("SELECT book_id, book_identifier, book_company_id, book_company_identifier, book_name,"
                + " book_author, book_cover, book_type, book_charge, book_current_price, book_intro, book_open"
                + " FROM book WHERE book_id = ?", new String[]{bookId});
        try {
            // Returning inside try still runs finally, so the cursor is closed on the null path
            // too.
            if (!c.moveToFirst()) return null;
            BookItem book = new BookItem();
            book.id = c.getInt(0);
            book.identifier = c.getString(1);
            book.companyId = c.getInt(2);
            book.companyIdentifier = c.getString(3);
            book.name = c.getString(4);
            book.author = c.getString(5);
            book.coverUrl = c.getString(6);
            book.type = c.getInt(7);
            book.chargeType = c.getInt(8);
            book.price = c.getDouble(9);
            book.intro = c.getString(10);
            // The server opens the book ahead: a book set fetches it when its page is shown.
            book.autoDownload = c.getInt(11) == 1;
            return book;
        } finally {
            db.closeCursor(c);
        }
    }

    private static ArrayList<NewsItem> readNews(DbConnection db, int seriesId) {
        ArrayList<NewsItem> news = new ArrayList<>();
        // Ordered by web_order, with ties broken by id.
        Cursor c = db.rawQuery("SELECT id, title, url, image_url, start_time_str FROM web_url WHERE series_id = ?"
                + " ORDER BY web_order, id", new String[]{String.valueOf(seriesId)});
        try {
            while (c.moveToNext()) {
                NewsItem item = new NewsItem();
                item.id = c.getInt(0);
                item.title = c.getString(1);
                item.url = c.getString(2);
                item.imageUrl = c.getString(3);
                item.time = c.getString(4);
                news.add(item);
            }
        } finally {
            db.closeCursor(c);
        }
        return news;
    }

    /** The ids of a comma list, in their order, without blanks. */
    private static ArrayList<String> splitIds(String list) {
        ArrayList<String> ids = new ArrayList<>();
        // TextUtils.isEmpty is true for null as well as "", so both give an empty list.
        if (TextUtils.isEmpty(list)) return ids;
        // Each piece is trimmed and blanks are dropped, e.g. " 3, ,5," gives ["3", "5"]; split
        // also drops trailing empty strings.
        for (String id : list.split(",")) {
            if (!id.trim().isEmpty()) ids.add(id.trim());
        }
        return ids;
    }
}
