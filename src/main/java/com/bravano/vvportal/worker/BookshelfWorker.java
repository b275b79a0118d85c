/*
 * Runs bookshelf work on the application's shared executor: adding and removing shelf entries,
 * syncing series book ids and applying the server's shelf records to the local database. Each
 * background task opens a DbConnection from DbSessionManager and closes it in a finally block, so
 * the session is released on every path, including thrown exceptions. Results go out as local
 * broadcasts, "bs_success" or "bs_fail", each tagged under "key_worker_flag" with the caller's
 * action code. The two network syncs report early exits and failures through the optional Callback
 * instead. Two pure checks decide whether an item is locked, from its chargeType and the logged-in
 * user.
 */
package com.bravano.vvportal.worker;

import android.content.Intent;
import android.util.SparseArray;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.JsonResponseParser;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.database.BookshelfDao;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.BookshelfItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.helper.BroadcastHelper;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookshelfWorker {
    /**
     * Queues the insert and returns at once; the outcome arrives only as a broadcast. If any of
     * columnId, itemId or itemType is -1, it is treated as missing and bs_fail with code 0 is sent
     * without writing anything.
     */
    public static void addItemToShelf(final int action, final int bookType, final int itemId, final int itemType, final int columnId) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                final DbConnection conn = DbSessionManager.getInstance().openDatabase();
                try {
                    if (columnId != -1 && itemId != -1 && itemType != -1) {
                        // A return of -1 counts as failure. Any other value is the new row id,
                        // which is boxed to an Integer and sent as the broadcast's data together
                        // with the item id and type.
                        int id = BookshelfDao.getInstance().addShelfItem(conn, columnId, itemId, itemType);
                        if (id != -1) {
                            sendSuccessBroadcast(action, id, itemId, itemType);
                        } else {
                            sendFailBroadcast(0, action);
                        }
                    } else {
                        sendFailBroadcast(0, action);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendFailBroadcast(0, action);
                } finally {
                    // Runs on the validation-failure path too, because the session was opened
                    // before the checks.
                    DbSessionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Contacts the server only when ServerApi.isExpired(conn, 7) reports true; otherwise the
     * callback runs right away. On the success path the callback is never called: completion is
     * signalled by a bs_success or bs_fail broadcast carrying action 73, sent from
     * updateSeriesInfo.
     */
    public static void syncSeriesSelection(final String token, final Callback callback, final ArrayList<BookshelfItem> list) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                final DbConnection conn = DbSessionManager.getInstance().openDatabase();
                try {
                    boolean isExpired = ServerApi.isExpired(conn, 7);
                    if (isExpired) {
                        // Maps each series id to its Series object and is handed, with the
                        // response, to parseSeriesBookIds. A duplicate id replaces the earlier
                        // entry here, while jsonArray keeps both.
                        final SparseArray<Series> seriesArray = new SparseArray<>();
                        JSONArray jsonArray = new JSONArray();
                        for (BookshelfItem book : list) {
                            // Only type-2 entries are cast to Series and sent. A list with no
                            // series still sends an empty JSON array.
                            if (book.itemType == 2) {
                                JSONObject jo = new JSONObject();
                                jo.put("seriesId", book.item.id);
                                jo.put("seriesIdentifier", book.item.identifier);
                                jsonArray.put(jo);
                                seriesArray.put(book.item.id, (Series) book.item);
                            }
                        }
                        ServerApi.getBookIdBySeries(token, new ApiCallback() {
                            @Override
                            public void onFail() {
                                invokeCallback(callback);
                            }

                            @Override
                            public void onSuccess(String result) {
                                // Queues a new task that opens its own connection rather than
                                // using conn from the enclosing task, which that task's finally
                                // block closes.
                                updateSeriesInfo(73, result, seriesArray);
                            }
                        }, jsonArray.toString());
                    } else {
                        invokeCallback(callback);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    invokeCallback(callback);
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * The response is written to the database rather than returned, so the success broadcast
     * carries -1 for the data, the item id and the type.
     */
    private static void updateSeriesInfo(final int action, final String result, final SparseArray<Series> seriesArray) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                final DbConnection conn = DbSessionManager.getInstance().openDatabase();
                try {
                    JsonResponseParser.parseSeriesBookIds(conn, result, seriesArray);
                    sendSuccessBroadcast(action, -1, -1, -1);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendFailBroadcast(0, action);
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * With no logged-in user, the callback runs synchronously on the caller's thread. Otherwise
     * the login id is read now, before the task runs, so the records are applied for the user who
     * was logged in when the request was made.
     */
    public static void requestBookInfo(final String token, final Callback callback) {
        if (VVPApplication.instance.user != null) {
            final int loginId = VVPApplication.instance.user.id;
            VVPApplication.instance.executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ServerApi.requestShelfRecords(token, new ApiCallback() {
                            @Override
                            public void onFail() {
                                invokeCallback(callback);
                            }

                            @Override
                            public void onSuccess(String result) {
                                // Action 71 tags the broadcast that deleteShelfItem eventually
                                // sends.
                                deleteShelfItem(71, loginId, result);
                            }
                        });
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                        invokeCallback(callback);
                    }
                }
            });
        } else {
            invokeCallback(callback);
        }
    }

    /**
     * Applies the server's record-list JSON for loginId. Only a parser result of 1 counts as
     * success; any other value, or an exception, gives bs_fail with code 0.
     */
    public static void deleteShelfItem(final int action, final int loginId, final String result) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                final DbConnection conn = DbSessionManager.getInstance().openDatabase();
                try {
                    int apiResult = JsonResponseParser.applyRecordList(conn, result, loginId);
                    if (apiResult == 1) {
                        // A bought item the app has not stored is fetched; the shelf reloads once it is saved.
                        JSONArray records = new JSONObject(result).optJSONArray("buy_record");
                        // Putting the null check in the loop condition makes a missing
                        // "buy_record" array skip the loop. Absent numeric fields read as 0
                        // through optInt.
                        for (int i = 0; records != null && i < records.length(); i++) {
                            JSONObject r = records.getJSONObject(i);
                            DetailWorker.checkBookmarkAndNotify(conn, r.optInt("id"), r.optInt("type"), r.optInt("company_id"),
                                    r.optString("company_identifier"), r.optString("identifier"), null, true);
                        }
                        // Sent once the fetches for missing items have been queued, not once they
                        // have finished.
                        sendSuccessBroadcast(action, -1, -1, -1);
                    } else {
                        sendFailBroadcast(0, action);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendFailBroadcast(0, action);
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Access rule, true when the member may use the item: chargeType 3 follows the item's own
     * locked flag (bought or granted). chargeType 2 is open if flagged, or if a user is logged in
     * whose type is not 2 (a guest). Any other chargeType is always open.
     */
    public static boolean isLockedBookItem(BookItem item) {
        if (item.chargeType == 3) {
            return item.locked;
        } else {
            if (item.chargeType == 2) {
                if (item.locked) {
                    return true;
                } else {
                    // With no logged-in user this returns false, so an unflagged chargeType 2 item
                    // is closed to anonymous use.
                    return VVPApplication.instance.user != null && VVPApplication.instance.user.type != 2;
                }
            } else {
                return true;
            }
        }
    }

    /**
     * Uses the same rule as isLockedBookItem, applied to a shelf entry. Books (itemType 1) use the
     * book's own chargeType. Every other itemType is handled as chargeType 3, so the result is
     * just the item's locked flag; for example, a series with locked false returns false.
     */
    public static boolean isLockedShelfItem(BookshelfItem item) {
        int itemType;
        if (item.itemType == 1) {
            itemType = ((BookItem) item.item).chargeType;
        } else {
            itemType = 3;
        }

        if (itemType == 3) {
            return item.item.locked;
        } else {
            if (itemType == 2) {
                if (item.item.locked) {
                    return true;
                } else {
                    // Same user test as in isLockedBookItem: false when nobody is logged in.
                    return VVPApplication.instance.user != null && VVPApplication.instance.user.type != 2;
                }
            } else {
                return true;
            }
        }
    }

    /**
     * Removes an item (type 1 book, 2 series) from the member's shelf with its books' files and
     * records, then broadcasts bs_success with the item, or bs_fail when no row was removed.
     * position is the cell that asked.
     */
    public static void deleteItemFromShelf(final int action, final int position, final int itemId, final int itemType, final int memberId) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Two sessions are opened, the main one and the extra one; the finally block
                // closes both.
                DbConnection conn = DbSessionManager.getInstance().openDatabase();
                DatabaseHelper extraDb = ExtraDbSessionHolder.getInstance().openDatabase();
                try {
                    // The filter matches member, id and type together, so the same id stored under
                    // another type or another member is left alone. A result of 0 means nothing
                    // matched.
                    int rows = conn.delete("book_shelf", "member_id =? AND id =? AND type =?",
                            new String[]{String.valueOf(memberId), String.valueOf(itemId), String.valueOf(itemType)});
                    if (rows > 0) {
                        BookshelfItem item = new BookshelfItem();
                        item.itemType = itemType;
                        // The book or series row is read after the shelf row is gone; itemType 1
                        // reads a book, any other type reads a series. If the read returns null,
                        // file and record cleanup are skipped, but success is still broadcast.
                        item.item = itemType == 1 ? PageDataWorker.readBook(conn, String.valueOf(itemId)) : PageDataWorker.readSeries(conn, String.valueOf(itemId));
                        if (item.item != null) {
                            // Files are cleared first, then the item's records are removed from
                            // the extra database.
                            ViewerManager.getInstance().clearItemFiles(item, true);
                            ViewerManager.getInstance().removeItemRecords(extraDb, item);
                        }
                        // The position goes out as the broadcast data. The type-specific detail
                        // notification follows: 1 means book, anything else means series.
                        sendSuccessBroadcast(action, position, itemId, itemType);
                        if (itemType == 1) BroadcastHelper.notifyBookDetailCollDeleted(itemId);
                        else BroadcastHelper.notifySeriesDetailCollDeleted(itemId);
                    } else {
                        sendFailBroadcast(0, action);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendFailBroadcast(0, action);
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                    ExtraDbSessionHolder.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * A null callback is allowed and is simply skipped.
     */
    private static void invokeCallback(Callback callback) {
        if (callback != null)
            callback.call();
    }

    /**
     * apiResult is carried as the error code; every caller in this class passes 0.
     */
    private static void sendFailBroadcast(int apiResult, int action) {
        Intent intent = new Intent("bs_fail");
        intent.putExtra("key_worker_error_code", apiResult);
        intent.putExtra("key_worker_flag", action);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * o must be Serializable or null, or the cast throws ClassCastException. Callers pass int
     * values, which are boxed to Integer.
     */
    private static void sendSuccessBroadcast(int action, Object o, int itemId, int itemType) {
        Intent intent = new Intent("bs_success");
        intent.putExtra("key_worker_flag", action);
        intent.putExtra("key_worker_data", (Serializable) o);
        intent.putExtra("key_bookshelf_item_id", itemId);
        intent.putExtra("key_bookshelf_type", itemType);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * Called only on the early-exit and failure paths of syncSeriesSelection and requestBookInfo.
     */
    public interface Callback {
        void call();
    }
}
