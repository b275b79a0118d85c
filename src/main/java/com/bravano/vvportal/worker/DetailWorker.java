/*
 * Loads and stores book and series detail data. It parses server JSON into BookInfo or DetailData,
 * checks purchases, attaches bookmarks, saves to the local database and reports through
 * broadcasts. Network requests are queued on VVPApplication.instance.executor, and their onSuccess
 * handlers queue a further task. That task opens the DbSessionManager and ExtraDbSessionHolder
 * sessions and closes both in finally. Detail queries broadcast on action names with the caller's
 * dataId appended, so a receiver filtering on one dataId sees only that request's results; pay
 * queries use fixed "pay_frag_*" actions. checkBookmarkAndNotify handles items not stored locally:
 * it starts a background book or series fetch that ends with an "update_not_exist_item_success"
 * broadcast.
 */
package com.bravano.vvportal.worker;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.JsonResponseParser;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.database.BookDetailDao;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.database.BookDao;
import com.bravano.vvportal.database.BookmarkDao;
import com.bravano.vvportal.entity.BookInfo;
import com.bravano.vvportal.entity.BuyParam;
import com.bravano.vvportal.entity.DetailData;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.pay.PayHelper;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.filecache.QrCodeHelper;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;

public class DetailWorker {

    /**
     * Fetches a series detail by itemId and identifier. An onFail, a parse status other than 1, or
     * an exception all end silently with no broadcast. On success it saves the series, processes
     * buyParam if one is given, then broadcasts the original itemId and itemType.
     */
    public static void fetchDetailThenSave(final int itemId, final String identifier, final int itemType, final BuyParam buyParam) {
        // Passes null for the file URL argument.
        DetailWorker.requestDetailCallbackAsync(false, itemId, identifier, null, new ApiCallback() {
            @Override
            public void onFail() {
            }

            @Override
            public void onSuccess(final String result) {
                VVPApplication.instance.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final DbConnection conn = DbSessionManager.getInstance().openDatabase();
                        final DatabaseHelper extraDb = ExtraDbSessionHolder.getInstance().openDatabase();
                        try {
                            DetailData detailData = JsonResponseParser.parseSeriesDetail(conn, extraDb, result, true);
                            if (detailData.status == 1) {
                                BookDao.getInstance().saveSeries(conn, detailData.item, true);
                                // Runs only after the save has returned and before the broadcast,
                                // so a throwing QR step also suppresses the broadcast.
                                if (buyParam != null)
                                    handleQrContent(conn, extraDb, buyParam);

                                sendUpdateNotExistSuccess(itemId, itemType);
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        } finally {
                            DbSessionManager.getInstance().closeDatabase();
                            ExtraDbSessionHolder.getInstance().closeDatabase();
                        }
                    }
                });
            }
        });
    }

    //更新不存在的书籍
    private static void updateNotExistItem(final int bookId, final int bookType, final int bookCode, final String bookIndentifier, final String columnIdentifier, final BuyParam buyParam) {
        // Both identifiers must be non-empty, since TextUtils.isEmpty treats null and "" alike.
        // Otherwise no request is made and nothing is broadcast.
        if (!TextUtils.isEmpty(bookIndentifier) && !TextUtils.isEmpty(columnIdentifier)) {
            // bookCode is sent as the request's code and bookId as its item id; the article
            // identifier is null.
            DetailWorker.requestDetailAsync(false, bookCode, bookIndentifier, columnIdentifier, bookId, null, new ApiCallback() {
                @Override
                public void onFail() {
                }

                @Override
                public void onSuccess(final String result) {
                    VVPApplication.instance.executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            final DbConnection conn = DbSessionManager.getInstance().openDatabase();
                            final DatabaseHelper extraDb = ExtraDbSessionHolder.getInstance().openDatabase();
                            try {
                                BookInfo bookInfo = JsonResponseParser.parseBookDetail(conn, extraDb, result, true);
                                if (bookInfo.status == 1) {
                                    BookDao.getInstance().saveBook(conn, extraDb, bookInfo.bookItem);
                                    if (buyParam != null)
                                        handleQrContent(conn, extraDb, buyParam);

                                    // Sends bookId and bookType exactly as this method received
                                    // them; see handleDetailResult for what those values are.
                                    sendUpdateNotExistSuccess(bookId, bookType);
                                }
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            } finally {
                                DbSessionManager.getInstance().closeDatabase();
                                ExtraDbSessionHolder.getInstance().closeDatabase();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Sends the two parameter maps and, on success, hands the response to parseParamsResult with
     * both database sessions. onFail is ignored, and no broadcast is sent on any path.
     */
    public static void uploadParams(final HashMap<String, String> params_1, final HashMap<String, String> params_2) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerApi.sendParams(params_1, params_2, null, new ApiCallback() {
                        @Override
                        public void onFail() {
                        }

                        @Override
                        public void onSuccess(final String result) {
                            // Parsing is queued as a separate task, so the database sessions are
                            // opened only once a response exists.
                            VVPApplication.instance.executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    final DbConnection conn = DbSessionManager.getInstance().openDatabase();
                                    final DatabaseHelper extraDb = ExtraDbSessionHolder.getInstance().openDatabase();
                                    try {
                                        JsonResponseParser.parseParamsResult(conn, extraDb, result);
                                    } catch (Exception e) {
                                        ErrorLogger.log(e);
                                    } finally {
                                        DbSessionManager.getInstance().closeDatabase();
                                        ExtraDbSessionHolder.getInstance().closeDatabase();
                                    }
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Same flow as uploadParams, but it uses sendSyncParams for the request and
     * parseSyncParamsResult for the response.
     */
    public static void uploadParamsAndSync(final HashMap<String, String> params_1, final HashMap<String, String> params_2) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerApi.sendSyncParams(params_1, params_2, null, new ApiCallback() {
                        @Override
                        public void onFail() {
                        }

                        @Override
                        public void onSuccess(final String result) {
                            VVPApplication.instance.executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    final DbConnection conn = DbSessionManager.getInstance().openDatabase();
                                    final DatabaseHelper extraDb = ExtraDbSessionHolder.getInstance().openDatabase();
                                    try {
                                        JsonResponseParser.parseSyncParamsResult(conn, extraDb, result);
                                    } catch (Exception e) {
                                        ErrorLogger.log(e);
                                    } finally {
                                        DbSessionManager.getInstance().closeDatabase();
                                        ExtraDbSessionHolder.getInstance().closeDatabase();
                                    }
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Parses the given JSON without a network call, with updateIap true, so a status-1 book is
     * also saved locally. detail_success carries the BookInfo whatever its status, so receivers
     * must check status themselves. Only a thrown exception yields detail_fail with code 0.
     */
    public static void queryBookDetail(final String dataId, final int bookId, final String json, final int bookCode, final boolean isPageYear) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                final DatabaseHelper extraDb = ExtraDbSessionHolder.getInstance().openDatabase();
                final DbConnection conn = DbSessionManager.getInstance().openDatabase();
                try {
                    BookInfo bookInfo = fetchBookInfo(conn, extraDb, json, bookCode, true, isPageYear);
                    sendDetailSuccessBroadcast(bookId, dataId, bookInfo);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendDetailFailBroadcast(0, dataId, bookId);
                } finally {
                    ExtraDbSessionHolder.getInstance().closeDatabase();
                    DbSessionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Series counterpart of queryBookDetail. It updates local data but passes false as the
     * updateIap argument, and that false becomes the flag saveDetailData passes to
     * saveSeriesDetail. It broadcasts success whatever the parsed status.
     */
    public static void queryPayBook(final String dataId, final int columnId, final String json, final int columnType, final boolean isPageYear) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                final DbConnection conn = DbSessionManager.getInstance().openDatabase();
                final DatabaseHelper extraDb = ExtraDbSessionHolder.getInstance().openDatabase();
                try {
                    DetailData rst = fetchDetailData(conn, extraDb, json, columnType, true, false, isPageYear);
                    sendDetailSuccessBroadcast(columnId, dataId, rst);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendDetailFailBroadcast(0, dataId, columnId);
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                    ExtraDbSessionHolder.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Success needs parse status 1 and sends pay_frag_get_series_success. Any other status is
     * forwarded as the fail code, and an exception sends code 0.
     */
    public static void queryPayInfo(final String json, final int columnType, final boolean updateIapList) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                final DbConnection conn = DbSessionManager.getInstance().openDatabase();
                final DatabaseHelper extraDb = ExtraDbSessionHolder.getInstance().openDatabase();
                try {
                    // updateIapList controls both the local update during parsing and whether the
                    // series is saved. The save flag and isPageYear are fixed at true here.
                    DetailData rst = fetchDetailData(conn, extraDb, json, columnType, updateIapList, true, true);
                    if (rst.status == 1) {
                        sendPaySeriesSuccess(rst, updateIapList);
                    } else {
                        sendPayInfoFail(rst.status);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendPayInfoFail(0);
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                    ExtraDbSessionHolder.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Book counterpart of queryPayInfo: status 1 sends pay_frag_get_book_success, anything else
     * goes to sendPayInfoFail, and isPageYear is always true.
     */
    public static void queryBookInfo(final String json, final int columnType, final boolean updateIapList) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                final DbConnection conn = DbSessionManager.getInstance().openDatabase();
                final DatabaseHelper extraDb = ExtraDbSessionHolder.getInstance().openDatabase();
                try {
                    BookInfo bookInfo = fetchBookInfo(conn, extraDb, json, columnType, updateIapList, true);
                    if (bookInfo.status == 1) {
                        sendPayBookSuccess(bookInfo, updateIapList);
                    } else {
                        sendPayInfoFail(bookInfo.status);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendPayInfoFail(0);
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                    ExtraDbSessionHolder.getInstance().closeDatabase();
                }
            }
        });
    }

    //书签列表
    public static boolean bindBookmarkViews(BookInfo bookInfo, final Context context, final ViewGroup llBookmarkContainer, final View root_book_mark, final View v_book_mark_line, final View.OnClickListener listener) {
        // Returns true when the bookmark section is hidden. A value that is null, empty or the
        // literal text "null" hides it. This method touches views, so it must run on the main
        // thread.
        boolean hideBookmark = false;
        if (TextUtils.isEmpty(bookInfo.bookMarks) || bookInfo.bookMarks.equals("null")) {
            //没有书签
            root_book_mark.setVisibility(View.GONE);
            v_book_mark_line.setVisibility(View.GONE);
            hideBookmark = true;
        } else {
            root_book_mark.setVisibility(View.VISIBLE);
            v_book_mark_line.setVisibility(View.VISIBLE);
            // Cleared first so that binding again does not duplicate entries.
            llBookmarkContainer.removeAllViews();
            // String.split drops trailing empty strings: "a,b," gives two entries, while "a,,b"
            // gives three, one of them empty.
            String[] bookMarks = bookInfo.bookMarks.split(",");
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            for (String bookMark : bookMarks) {
                // Inflated with attachToRoot false, so the explicit addView below is what attaches
                // it.
                TextView item = (TextView) layoutInflater.inflate(R.layout.item_book_detail_book_mark, llBookmarkContainer, false);
                ViewTextHelper.setTextOrEmpty(item, bookMark);
                item.setOnClickListener(listener);
                llBookmarkContainer.addView(item);
            }
        }
        return hideBookmark;
    }

    /**
     * 加载书籍数据
     *
     * @return 书籍实体
     */
    private static BookInfo fetchBookInfo(DbConnection conn, DatabaseHelper extraDb, String json, int bookCode, boolean updateIap, boolean isPageYear) throws JSONException {
        //获取书籍信息
        BookInfo bookInfo = JsonResponseParser.parseBookDetail(conn, extraDb, json, updateIap);
        // Only status 1 triggers the purchase check and bookmark lookup, both with item type 1 and
        // bookCode, and the save when updateIap is true. Any other status returns the parsed
        // object untouched.
        if (bookInfo.status == 1) {
            PayHelper.checkPurchaseConsistency(conn, 1, bookCode, bookInfo.bookItem.id, bookInfo.bookItem.periodGoodsList, isPageYear);
            bookInfo.bookmarkInfo = BookmarkDao.getInstance().queryBookmarks(conn, bookInfo.bookItem.id, 1, bookCode);
            //保存单本
            if (updateIap)
                saveDetailData(conn, extraDb, 1, bookInfo);
        }
        return bookInfo;
    }

    //加载期刊数据
    private static DetailData fetchDetailData(DbConnection conn, DatabaseHelper extraDb, String json, int bookCode, boolean updateLocal, boolean updateIap, boolean isPageYear) throws JSONException {
        //获取期刊信息
        DetailData detailData = JsonResponseParser.parseSeriesDetail(conn, extraDb, json, updateLocal);
        // Series counterpart of fetchBookInfo: item type 2, and the save happens only when
        // updateLocal is true, passing updateIap as the save flag.
        if (detailData.status == 1) {
            PayHelper.checkPurchaseConsistency(conn, 2, bookCode, detailData.item.id, detailData.item.periodGoodsList, isPageYear);
            detailData.bookmarkInfo = BookmarkDao.getInstance().queryBookmarks(conn, detailData.item.id, 2, bookCode);
            //保存期刊
            if (updateLocal)
                saveDetailData(conn, extraDb, 2, detailData, updateIap);
        }
        return detailData;
    }

    /**
     * Book-path overload; it passes false as the save flag, which the book branch ignores.
     */
    private static void saveDetailData(DbConnection conn, DatabaseHelper extraDb, int page_type, Object o) {
        saveDetailData(conn, extraDb, page_type, o, false);
    }

    /**
     * page_type 1 casts o to BookInfo; any other value casts it to DetailData. A wrong type or a
     * failing save is caught and logged here, so callers never see it, and notifyItemUpdated is
     * then skipped.
     */
    private static void saveDetailData(DbConnection conn, DatabaseHelper extraDb, int page_type, Object o, boolean isPageYear) {
        try {
            int columnId;
            if (page_type == 1) {
                BookDao.getInstance().saveBook(conn, extraDb, ((BookInfo) o).bookItem);

                columnId = ((BookInfo) o).bookItem.id;
            } else {
                BookDao.getInstance().saveSeriesDetail(conn, ((DetailData) o).item, isPageYear, true);

                columnId = ((DetailData) o).item.id;
            }
            BroadcastHelper.notifyItemUpdated(page_type, columnId);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //获取详情失败广播
    private static void sendDetailFailBroadcast(int apiResult, String dataId, int columnId) {
        // The action is built by string concatenation, so a null dataId gives "detail_failnull".
        Intent intent = new Intent("detail_fail" + dataId);
        intent.putExtra("key_worker_error_code", apiResult);
        intent.putExtra("key_worker_flag", columnId);
        BroadcastHelper.sendBroadcast(intent);
    }

    //获取详情成功广播
    private static void sendDetailSuccessBroadcast(int columnId, String dataId, Serializable o) {
        // key_worker_flag holds the column or book id here, not an action code.
        Intent intent = new Intent("detail_success" + dataId);
        intent.putExtra("key_worker_flag", columnId);
        intent.putExtra("key_worker_data", o);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * Inserts through BookDetailDao with null and true as the last two arguments. An id of -1
     * means failure; otherwise the new id, boxed as a Long, is the success broadcast's data.
     */
    public static void addBookmark(final String dataId, final int columnId, final int itemId, final int pageIndex, final int startOffset, final int endOffset, final String pId, final String content) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                final DbConnection conn = DbSessionManager.getInstance().openDatabase();
                try {
                    long id = BookDetailDao.insertBookmark(conn, itemId, pageIndex, startOffset, endOffset, pId, content, null, true);
                    // The shelf and detail notifications go out only after the success broadcast,
                    // and only when the insert succeeded.
                    if (id != -1) {
                        sendDetailSuccessBroadcast(columnId, dataId, id);
                        BroadcastHelper.notifyAddCollToBookshelf();
                        // Every open detail page of the item (pageIndex, of type startOffset) flips its shelf button.
                        if (startOffset == 1) BroadcastHelper.notifyBookDetailCollected(pageIndex);
                        else BroadcastHelper.notifySeriesDetailCollAdded(pageIndex);
                    } else {
                        sendDetailFailBroadcast(0, dataId, columnId);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendDetailFailBroadcast(0, dataId, columnId);
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * apiResult is either a parse status other than 1 or 0 for an exception.
     */
    private static void sendPayInfoFail(int apiResult) {
        Intent intent = new Intent("pay_frag_get_info_fail");
        intent.putExtra("bundle_key_api_result", apiResult);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * Item id and type go under separate keys; callers pass the values they received.
     */
    private static void sendUpdateNotExistSuccess(int bookId, int bookType) {
        Intent intent = new Intent("update_not_exist_item_success");
        intent.putExtra("bundle_key_item_id", bookId);
        intent.putExtra("bundle_key_item_key", bookType);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * A one-line wrapper kept so both fetch paths share the QR step.
     */
    private static void handleQrContent(DbConnection conn, DatabaseHelper extraDb, BuyParam buyParam) {
        QrCodeHelper.loadQrContent(conn, extraDb, buyParam);
    }

    private static void sendPayBookSuccess(BookInfo bookInfo, boolean updateIap) {
        Intent intent = new Intent("pay_frag_get_book_success");
        intent.putExtra("key_worker_data", bookInfo);
        intent.putExtra("key_worker_data_2", updateIap);
        BroadcastHelper.sendBroadcast(intent);
    }

    private static void sendPaySeriesSuccess(DetailData detailData, boolean updateIap) {
        Intent intent = new Intent("pay_frag_get_series_success");
        intent.putExtra("key_worker_data", detailData);
        intent.putExtra("key_worker_data_2", updateIap);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * 检查该书或期刊是否存在
     *
     * @return 是否存在
     */
    public static boolean checkBookmarkAndNotify(DbConnection conn, int bookId, int type, int bookType, String bookIndentifier, String columnIndentifier, BuyParam buyParam, boolean alwaysContinue) {
        // Returns true when the item exists locally. A missing item returns false, and if
        // alwaysContinue is true a fetch is also started. That fetch is asynchronous, so false
        // comes back before any data is saved.
        boolean shouldGoOn = true;
        // The id is passed as a String; type selects whether a book or a series is looked up.
        boolean isExisted = BookDao.getInstance().isItemExists(conn, type, String.valueOf(bookId), true);
        if (!isExisted) {
            // 书籍不存在
            if (alwaysContinue) {
                handleDetailResult(bookId, type, bookType, bookIndentifier, columnIndentifier, buyParam);
            }
            shouldGoOn = false;
        }
        return shouldGoOn;
    }

    private static void handleDetailResult(int bookId, int type, int bookType, String bookIndentifier, String columnIndentifier, BuyParam buyParam) {
        try {
            // With no network nothing is fetched and nothing is broadcast, so the item stays
            // missing until the next check.
            if (ServerApi.isNetworkAvailable()) {
                if (type == 1) {
                    // Note the argument order: type becomes updateNotExistItem's bookType, which
                    // is broadcast back, and bookType becomes its bookCode, which is sent with the
                    // request. Any other type takes the series path, keyed by columnIndentifier.
                    updateNotExistItem(bookId, type, bookType, bookIndentifier, columnIndentifier, buyParam);
                } else {
                    fetchDetailThenSave(bookId, columnIndentifier, type, buyParam);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Queues the book-detail request. An exception thrown while starting it is logged, and the
     * callback is not invoked.
     */
    public static void requestDetailAsync(final boolean isFirstDataPage, final int bookCode, final String bookIndentifier, final String columnIndentifier, final int itemId, final String articleIndentifier, final ApiCallback callback) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerApi.requestBookDetail(isFirstDataPage, bookCode, bookIndentifier, columnIndentifier, itemId, articleIndentifier, callback);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Series counterpart of requestDetailAsync. It also logs start-up exceptions without calling
     * the callback.
     */
    public static void requestDetailCallbackAsync(final boolean isFirstDataPage, final int itemId, final String articleIndentifier, final String fileUrl, final ApiCallback callback) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerApi.requestSeriesDetail(isFirstDataPage, itemId, articleIndentifier, fileUrl, callback);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }
}
