/*
 * Supports QR scanning: it sizes and centres the scan box, parses a scanned string into a
 * BuyParam, and resolves that to local book or series data. The path runs parseQrCode, then
 * handleQrEntity, which either sends the code for server verification or calls loadQrData.
 * loadQrData checks bookmarks on the executor and then either tests the network or calls
 * loadQrContent. Results go out as qr_worker_success or qr_worker_fail broadcasts. Local failures
 * carry a null entity and Integer.MIN_VALUE as the error.
 */
package com.bravano.vvportal.filecache;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.bravano.vvportal.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.database.BookDao;
import com.bravano.vvportal.database.MediaStore;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.BuyParam;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.worker.DetailWorker;
import com.bravano.vvportal.worker.MessageRequests;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.pay.PayHelper;

import java.io.Serializable;
import java.sql.SQLException;

public final class QrCodeHelper {

    /**
     * If the screen can't fit the box, bottom bar, title bar and three hint margins, the box is
     * scaled from the screen height instead. For example, 800 px on a phone gives 304.
     */
    public static int getScanHeight(int screenHeight) {
        Resources res = VVPApplication.instance.getResources();
        int hScanBox = res.getDimensionPixelSize(R.dimen.scan_h);
        int hScanBottom = res.getDimensionPixelSize(R.dimen.scan_bot_h);
        int mHint = res.getDimensionPixelSize(R.dimen.scan_hint_margin);
        int hTitleBar = res.getDimensionPixelSize(R.dimen.title_bar_height);

        // 屏幕过小则按固定比例设置扫描框
        if (screenHeight < (hScanBox + hScanBottom + hTitleBar + 3 * mHint)) {
            // Half the screen height on a pad, 38 % of it on a phone.
            return (int) ((float) screenHeight * (res.getBoolean(R.bool.is_pad) ? 0.5f : 0.38f));
        } else {
            return hScanBox;
        }
    }

    /**
     * Integer division truncates: (1081 - 500) / 2 = 290. The result is negative when len exceeds
     * parentLen.
     */
    public static int getCenterOffset(int parentLen, int len) {
        return (parentLen - len) / 2;
    }

    /**
     * Centres within the space left between the margins. For example, parent 1000, len 400, bottom
     * 100 and top 200 give (1000 - 400 - 100 - 200) / 2 + 200 = 350.
     */
    public static int getCenterOffsetWithMargin(int parentLen, int len, int bottomMargin, int topMargin) {
        return (parentLen - len - bottomMargin - topMargin) / 2 + topMargin;
    }

    public static Point getScreenSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        return screenSize;
    }

    public static BuyParam parseQrCode(String result, int source) {
        String[] results = result.split("//");
        BuyParam entity = null;
        if (results.length == 2) {
            entity = new BuyParam(source);
            String[] paras = results[1].split("\\?");
            for (String para : paras) {
                parseQrParam(entity, para);
            }
        }
        return entity;
    }

    /**
     * Returns everything after the first "=", so any later "=" stays in the value.
     */
    private static String getParamValue(String para) {
        return para.substring(para.indexOf("=") + 1);
    }

    /**
     * Only itemType 1 looks up a book; the success broadcast carries that book, or null. When
     * verification is needed, an open record is saved using series or book fields, defaulting to
     * -1 and "". A java.sql.SQLException sends the local failure.
     */
    public static void loadQrContent(DbConnection dbConn, DatabaseHelper dbHelper, BuyParam entity) {
        try {
            BookItem book = null;
            if (entity.itemType == 1) {
                book = BookDao.getInstance().getBookItem(dbConn, dbHelper, entity.itemId);
            }

            if (entity.needVerify) {

                int bookType = -1;
                String bookName = "";
                String bookIdentifier = "";
                String bookImageUrl = "";

                if (entity.itemType == 2) {

                    Series series = BookDao.getInstance().getSeries(dbConn, dbHelper, entity.itemId, true, true, null, false, 0);

                    bookName = series != null ? series.name : "";
                    bookImageUrl = series != null ? series.coverUrl : "";

                } else {
                    bookType = book != null ? book.type : -1;
                    bookName = book != null ? book.name : "";
                    bookIdentifier = book != null ? book.identifier : "";
                    bookImageUrl = book != null ? book.coverUrl : "";
                }

                MediaStore.getInstance().saveOpenRecord(dbConn, entity, bookType, bookIdentifier, bookName, bookImageUrl, "");

                // Requires a non-null user, because its id is read here.
                PayHelper.syncOrder(VVPApplication.instance.user.id);
            }

            // 发送成功广播
            sendQrSuccess(entity, book);

        } catch (SQLException e) {
            ErrorLogger.log(e);

            // 发送错误广播
            sendQrFailure(null, Integer.MIN_VALUE);
        }
    }
    
    /**
     * TextUtils.isEmpty is true for both null and "". Without a user or a code, the data is loaded
     * locally with needVerify false.
     */
    public static void handleQrEntity(BuyParam entity) {
        if (VVPApplication.instance.user != null && !TextUtils.isEmpty(entity.code)) {
            MessageRequests.verifyQrCode(entity.code, VVPApplication.instance.user.id, entity.itemId, entity.itemType, entity.companyId, entity.companyIdentifier, entity.itemIdentifier, entity);
        } else {
            loadQrData(entity, false);
        }
    }

    public static void sendQrFailure(BuyParam entity, int error) {
        // 广播二维码结果
        Intent i = new Intent("qr_worker_fail");

        // 二维码内容封装到entity中
        i.putExtra("bundle_key_qr_entity", entity);
        // 错误码
        i.putExtra("bundle_key_qr_data", error);
        BroadcastHelper.sendBroadcast(i);
    }

    private static void sendQrSuccess(BuyParam entity, Serializable data) {
        // 广播二维码结果
        Intent i = new Intent("qr_worker_success");

        // 二维码内容封装到entity中
        i.putExtra("bundle_key_qr_entity", entity);
        // 二维码查出的书籍
        i.putExtra("bundle_key_qr_data", data);
        BroadcastHelper.sendBroadcast(i);
    }

    /**
     * A parse error is logged and leaves that field unchanged, and the remaining parameters still
     * apply. When a key repeats, the last value wins. The prefixes include "=", so
     * "itemidentifier=" never matches "itemid=".
     */
    private static void parseQrParam(BuyParam entity, String para) {
        try {
            if (para.startsWith("itemid=")) {
                entity.itemId = Integer.parseInt(getParamValue(para));
            } else if (para.startsWith("itemtype=")) {
                int itemType = Integer.parseInt(getParamValue(para));
                entity.itemType = mapItemType(itemType);
            } else if (para.startsWith("itemidentifier=")) {
                entity.itemIdentifier = getParamValue(para);
            } else if (para.startsWith("compyid=")) {
                entity.companyId = Integer.parseInt(getParamValue(para));
            } else if (para.startsWith("compyidentifier=")) {
                entity.companyIdentifier = getParamValue(para);
            } else if (para.startsWith("opentype=")) {
                entity.openType = Integer.parseInt(getParamValue(para));
            } else if (para.startsWith("code=")) {
                entity.code = getParamValue(para);
            } else if (para.startsWith("lessonid=")) {
                entity.lessonId = Integer.parseInt(getParamValue(para));
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * needVerify is stored on the entity before the task is queued, because loadQrContent reads
     * it. Open types 3 and 4 skip the purchase check.
     */
    public static void loadQrData(final BuyParam entity, boolean needVerify) {
        entity.needVerify = needVerify;

        final boolean checkBuy = entity.openType != 3 && entity.openType != 4;

        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection dbConn = DbSessionManager.getInstance().openDatabase();
                DatabaseHelper dbHelper = ExtraDbSessionHolder.getInstance().openDatabase();

                try {
                    boolean notHidBook = DetailWorker.checkBookmarkAndNotify(dbConn, entity.itemId, entity.itemType, entity.companyId, entity.companyIdentifier, entity.itemIdentifier, entity, true);

                    // When online, this branch sends no broadcast itself.
                    if (checkBuy && !notHidBook) {

                        failIfNoNetwork();

                    } else {

                        loadQrContent(dbConn, dbHelper, entity);
                    }
                } catch (android.database.SQLException e) {
                    sendQrFailure(null, Integer.MIN_VALUE);
                } finally {
                    // 无论最终结果如何，关闭连接
                    DbSessionManager.getInstance().closeDatabase();
                    ExtraDbSessionHolder.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Types 6, 7 and 8 collapse to 1; any other value, such as 2, is returned unchanged.
     */
    private static int mapItemType(int itemType) {
        if (itemType == 7 || itemType == 6 || itemType == 8) {
            itemType = 1;
        }
        return itemType;
    }


    private static void failIfNoNetwork() {
        if (!ServerApi.isNetworkAvailable()) {
            // 发送错误广播
            sendQrFailure(null, Integer.MIN_VALUE);
        }
    }
}
