/*
 * Runs the pay-order flow and checks whether a book's period goods count as purchased.
 * submitPayOrder shows a progress dialog and requests an order from ServerApi on the application
 * executor. fetchOrderInfo then parses the reply, stores the order locally and reports the result
 * as PAY_BC_* broadcasts rather than return values. The purchase checks compare period goods
 * against their purchase status and their start and expiration times in epoch seconds, loading
 * missing times from MediaStore. checkAndSyncPurchases and syncOrder pull server consumption
 * records into the local database, and every background task pairs openDatabase with closeDatabase
 * in a finally block.
 */
package com.bravano.vvportal.pay;

import android.app.FragmentManager;
import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.account.dialog.PayProgressFragment;
import com.bravano.vvportal.api.JsonResponseParser;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.database.BookDetailDao;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.database.MediaStore;
import com.bravano.vvportal.entity.BookItem2;
import com.bravano.vvportal.entity.OrderInfo;
import com.bravano.vvportal.entity.PeriodGoods;
import com.bravano.vvportal.filecache.BookTypes;
import com.bravano.vvportal.logs.ErrorLogger;

import java.sql.SQLException;
import java.util.ArrayList;

public class PayHelper {
    /**
     * Adds num days as seconds (86400 per day), so num=2 adds 172800. The product is computed in
     * int, so it only stays correct while num is at most 24855.
     */
    public static long addDays(long currentMills, int num) {
        return (num * 24 * 60 * 60) + currentMills;
    }

    /**
     * Linear search that returns the first goods whose id matches. It returns null for a null
     * item, a null list or no match.
     */
    public static PeriodGoods findItemById(BookItem2 item, int id) {
        if (item != null && item.periodGoodsList != null) {
            for (PeriodGoods goods : item.periodGoodsList) {
                if (goods.id == id) {
                    return goods;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first goods with status 0 and active set, or null for a null list or no such
     * entry.
     */
    public static PeriodGoods findActiveItem(ArrayList<PeriodGoods> items) {
        if (items == null) return null;
        for (PeriodGoods goods : items) {
            if (goods.status == 0 && goods.active) {
                return goods;
            }
        }

        return null;
    }

    /**
     * The progress dialog is shown before the user check, so the no-user path also leaves it open
     * while it broadcasts failure code 0. When BookTypes.mapType gives -1 for the periodId,
     * payType is sent as the book type instead.
     */
    public static void submitPayOrder(final FragmentManager fragmentManager, final String token, final int app_id, final int period_no, final String id_card, final int payType, final int continuousPay, final String disName, final int exchangeLessonId, final PeriodGoods cgo, final String customerName, final String email, final String remark, final String vvCode, final int periodId) {
        showProgress(fragmentManager);
        if (VVPApplication.instance.user != null) {
            int auth = BookTypes.mapType(periodId);
            if (auth == -1) {
                auth = payType;
            }

            requestOrderInfo(token, app_id, auth, period_no, id_card, payType, continuousPay, disName, exchangeLessonId, cgo, customerName, email, remark, vvCode, periodId);
        } else {
            sendOrderInfoFailBroadcast(0);
        }
    }

    /**
     * The network call runs on the shared executor. cgo must be non-null, because cgo.id is read
     * inside the try, and any exception there becomes a failure broadcast.
     */
    private static void requestOrderInfo(final String token, final int app_id, final int bookType, final int period_no, final String id_card, final int payType, final int continuousPay, final String disName, final int exchangeLessonId, final PeriodGoods cgo, final String customerName, final String email, final String remark, final String vvCode, final int periodId) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerApi.getPayOrderInfo(token, app_id, period_no, bookType, cgo.id, new ApiCallback() {
                        @Override
                        public void onFail() {
                            sendOrderInfoFailBroadcast(0);
                        }

                        @Override
                        public void onSuccess(String res) {
                            // Parsing is handed to another executor task rather than done inside
                            // the callback.
                            fetchOrderInfo(res, period_no, id_card, payType, continuousPay, disName, exchangeLessonId, cgo, customerName, email, remark, vvCode, periodId);
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendOrderInfoFailBroadcast(0);
                }
            }
        });
    }

    /**
     * The outcome is stored and reported in one of three ways. A parsed order with status 2 is
     * completed at once as a paid purchase, and any other parsed order is saved as pending. A null
     * parse result or any exception records a failed order for exchangeLessonId, period_no and
     * cgo.id.
     */
    private static void fetchOrderInfo(final String res, final int period_no, final String id_card, final int payType, final int continuousPay, final String disName, final int exchangeLessonId, final PeriodGoods cgo, final String customerName, final String email, final String remark, final String vvCode, final int periodId) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection dbConnection = DbSessionManager.getInstance().openDatabase();
                try {
                    OrderInfo orderInfo = JsonResponseParser.parseOrderInfo(dbConnection, res, period_no, id_card, payType, continuousPay, disName, exchangeLessonId, cgo, customerName,email,remark,vvCode, periodId);
                    if (orderInfo != null) {
                        if (orderInfo.status == 2) {
                            //订单已支付, 按重复购买处理
                            processPayEntity(dbConnection, orderInfo);
                            // Both flags are true, so the broadcast carries KEY_IS_DUPLICATE and
                            // KEY_HAS_PAY_ENTITY as true.
                            sendPaySuccessBroadcast(orderInfo, true, true);
                        } else {
                            MediaStore.getInstance().insertOrder(dbConnection, orderInfo);
                            sendOrderInfoSuccessBroadcast(orderInfo);
                        }
                    } else {
                        //记录出错, 没有创建订单成功
                        MediaStore.getInstance().insertFailedOrder(dbConnection, exchangeLessonId, period_no, cgo.id, payType);
                        sendOrderInfoFailBroadcast(0);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    // insertFailedOrder can throw SQLException, so it has its own try to make sure
                    // the failure broadcast still goes out.
                    try {
                        MediaStore.getInstance().insertFailedOrder(dbConnection, exchangeLessonId, period_no, cgo.id, payType);
                    } catch (SQLException e1) {
                        ErrorLogger.log(e1);
                    }
                    sendOrderInfoFailBroadcast(0);
                } finally {
                    // Closing in finally keeps each openDatabase paired with one closeDatabase,
                    // even when parsing throws.
                    DbSessionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Returns true without any database access when the book may be opened by auth or its id, as a
     * string, is in openedBook. Otherwise it defers to hasValidPurchase.
     */
    public static boolean isPurchaseValid(DbConnection dbConnection, int bookId, boolean mIsBookCanOpenAuth, ArrayList<String> openedBook, ArrayList<PeriodGoods> cgoods) {
        if (mIsBookCanOpenAuth || (openedBook != null && !openedBook.isEmpty() && openedBook.contains(String.valueOf(bookId)))) {
            return true;
        } else {
            return hasValidPurchase(dbConnection, cgoods);
        }
    }

    /**
     * Only goods with purchaseStatus 2 can make the result true, and the loop stops at the first
     * valid one. Free goods always qualify. Type-one goods need now <= expiration, and type-two
     * goods need start <= now <= expiration, all in seconds. For example, with now=1000, start=900
     * and expiration=1200, a type-two good is valid.
     */
    public static boolean hasValidPurchase(DbConnection dbConnection, ArrayList<PeriodGoods> periodGoodsArrayList) {
        boolean valid = false;

        if (periodGoodsArrayList != null && !periodGoodsArrayList.isEmpty()) {
            long now = System.currentTimeMillis() / 1000L;
            for (PeriodGoods pg : periodGoodsArrayList) {
                if (pg.purchaseStatus == 2) {
                    if (BookTypes.isFree(pg)) {
                        valid = true;
                    } else if (BookTypes.isTypeOne(pg)) {
                        // A time of -1 means it has not been loaded yet. The value read from
                        // MediaStore is written back onto pg, so later checks reuse it, and
                        // VVPApplication.instance.user must be non-null here.
                        if (-1 == pg.expirationTime) {
                            pg.expirationTime = MediaStore.getInstance().getPurchaseTime(dbConnection, pg.itemType, pg.itemId, VVPApplication.instance.user.id, pg.id, "expiration_time");
                        }
                        if (now <= pg.expirationTime) {
                            valid = true;
                        }
                    } else if (BookTypes.isTypeTwo(pg)) {
                        if (-1 == pg.startTime) {
                            pg.startTime = MediaStore.getInstance().getPurchaseTime(dbConnection, pg.itemType, pg.itemId, VVPApplication.instance.user.id, pg.id, "start_time");
                        }
                        if (-1 == pg.expirationTime) {
                            pg.expirationTime = MediaStore.getInstance().getPurchaseTime(dbConnection, pg.itemType, pg.itemId, VVPApplication.instance.user.id, pg.id, "expiration_time");
                        }
                        if (now >= pg.startTime && now <= pg.expirationTime) {
                            valid = true;
                        }
                    }
                }

                if (valid) break;
            }
        }

        return valid;
    }

    /**
     * Same rule as hasValidPurchase, but it never loads times from the database, so unloaded times
     * of -1 fail the checks. For example, a type-one good with expirationTime -1 is invalid
     * because now <= -1 is false.
     */
    public static boolean isItemValid(PeriodGoods pg) {
        long now = System.currentTimeMillis() / 1000L;
        return pg != null && pg.purchaseStatus == 2 && (BookTypes.isFree(pg) ||
                (BookTypes.isTypeOne(pg) ? now <= pg.expirationTime
                        : BookTypes.isTypeTwo(pg) && now >= pg.startTime && now <= pg.expirationTime));
    }

    public static void checkAndSyncPurchases() {
        if (VVPApplication.instance.user != null) {
            // The user id is read before the task is queued, so the check uses the user logged in
            // at call time.
            final int targetId = VVPApplication.instance.user.id;

            VVPApplication.instance.executor.execute(new Runnable() {
                @Override
                public void run() {
                    DbConnection dbConnection = DbSessionManager.getInstance().openDatabase();
                    try {
                        boolean needSync = false;

                        // A SQLException here is logged and leaves needSync false, so no sync
                        // happens.
                        try {
                            needSync = MediaStore.getInstance().hasUnsyncedOrder(dbConnection, targetId);
                        } catch (SQLException e) {
                            ErrorLogger.log(e);
                        }

                        // A sync is requested only when unsynced orders exist and the network is
                        // available.
                        if (needSync && ServerApi.isNetworkAvailable()) {
                            syncOrder(targetId);
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    } finally {
                        DbSessionManager.getInstance().closeDatabase();
                    }
                }
            });
        }
    }

    /**
     * Nested executor tasks fetch the consumption records and then apply them for targetId under
     * their own database connection. A failed request is silently ignored.
     */
    public static void syncOrder(final int targetId) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerApi.getConsumptionRecord(null, new ApiCallback() {
                        @Override
                        public void onFail() {

                        }

                        @Override
                        public void onSuccess(final String res) {
                            VVPApplication.instance.executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    DbConnection connection = DbSessionManager.getInstance().openDatabase();
                                    try {
                                        JsonResponseParser.applyRecordList(connection, res, targetId);
                                    } catch (Exception e) {
                                        ErrorLogger.log(e);
                                    } finally {
                                        DbSessionManager.getInstance().closeDatabase();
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

    private static void showProgress(FragmentManager fragmentManager) {
        PayProgressFragment payProgressFragment = PayProgressFragment.newInstance();
        // The tag must match the one dismissProgress looks up.
        payProgressFragment.show(fragmentManager, "FRAG_PAY_PROGRESS");
    }

    public static void dismissProgress(FragmentManager fragmentManager) {
        PayProgressFragment payProgressFragment = (PayProgressFragment) fragmentManager.findFragmentByTag("FRAG_PAY_PROGRESS");
        if (payProgressFragment != null) {
            // dismissAllowingStateLoss lets the dialog close even after the host's state has been
            // saved.
            payProgressFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Marks the matching goods as purchased (status 2) in memory, then recomputes the item's
     * purchased flag. The flag is only recomputed while it is false, so this never sets it back to
     * false, and the database is opened on the calling thread.
     */
    public static void markItemPaid(BookItem2 currentItem, PeriodGoods pg) {
        if (currentItem != null && currentItem.periodGoodsList != null && !currentItem.periodGoodsList.isEmpty()) {
            if (pg != null) {
                PeriodGoods item = PayHelper.findItemById(currentItem, pg.id);
                if (item != null) {
                    item.purchaseStatus = 2;
                }
            }

            if (!currentItem.purchased) {
                DbConnection dbConnection = DbSessionManager.getInstance().openDatabase();
                try {
                    currentItem.purchased = hasValidPurchase(dbConnection, currentItem.periodGoodsList);
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                }
            }
        }
    }

    private static void sendOrderInfoFailBroadcast(int errorCode) {
        Intent intent = new Intent();
        intent.setAction("PAY_BC_GET_ORDER_INFO_FAIL");
        // Every caller shown passes 0.
        intent.putExtra("key_worker_error_code", errorCode);
        BroadcastHelper.sendBroadcast(intent);
    }

    private static void sendOrderInfoSuccessBroadcast(OrderInfo orderInfo) {
        Intent intent = new Intent();
        intent.setAction("PAY_BC_GET_ORDER_INFO_SUCCESS");
        intent.putExtra("KEY_PAY_ENTITY", orderInfo);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * The value of navToShelf is stored under KEY_IS_DUPLICATE and showDialog under
     * KEY_HAS_PAY_ENTITY. The entity extra is added only for a non-null order.
     */
    public static void sendPaySuccessBroadcast(OrderInfo orderInfo, boolean navToShelf, boolean showDialog) {
        Intent intent = new Intent();
        intent.setAction("PAY_BC_PAY_SUCCESS");
        if (orderInfo != null) {
            intent.putExtra("KEY_PAY_ENTITY", orderInfo);
        }
        intent.putExtra("KEY_IS_DUPLICATE", navToShelf);
        intent.putExtra("KEY_HAS_PAY_ENTITY", showDialog);
        BroadcastHelper.sendBroadcast(intent);
    }

    public static void sendPayFailBroadcast() {
        Intent intent = new Intent();
        intent.setAction("PAY_BC_PAY_FAIL");
        BroadcastHelper.sendBroadcast(intent);
    }

    public static void sendPayConfirmBroadcast() {
        Intent intent = new Intent();
        intent.setAction("PAY_BC_PAY_CONFIRM");
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * Does nothing unless justWindow is true, and cGoods must then be non-null. For each goods it
     * compares the server status with the local state from MediaStore.
     */
    public static void checkPurchaseConsistency(DbConnection dbConnection, int bookId, int periodNo, int ignoreCompare, ArrayList<PeriodGoods> cGoods, boolean justWindow) {
        if (justWindow) {
            boolean asynOrder = false;
            for (PeriodGoods itemInfo : cGoods) {
                int localState = MediaStore.getInstance().getPurchaseState(dbConnection, itemInfo.id);
                // Server status 1 with local state 2 is only logged.
                if (itemInfo.purchaseStatus == 1) {
                    if (localState == 2) {
                        ErrorLogger.log(new IllegalArgumentException("server purchase false, local purchase true"));
                    }
                } else if (itemInfo.purchaseStatus == 2 && localState == 1) {
                    asynOrder = true;
                }
            }

            // Any goods with server status 2 and local state 1 triggers one sync after the loop,
            // called with periodNo as its id.
            if (asynOrder) {
                syncOrder(periodNo);
            }
        }
    }

    /**
     * Updates the stored order, inserts its purchase record and marks the book as purchased, in
     * that order, all on the caller's connection. The caller is responsible for opening and
     * closing that connection.
     */
    public static void processPayEntity(DbConnection dbConnection, OrderInfo orderInfo) {
        MediaStore.getInstance().updateOrder(dbConnection ,orderInfo);
        MediaStore.getInstance().insertPurchaseRecord(dbConnection, orderInfo);
        BookDetailDao.updateBookPurchase(dbConnection, orderInfo.memberId, orderInfo.itemId, orderInfo.companyId, orderInfo.companyIdentifier, orderInfo.itemIdentifier, orderInfo.itemType, null, true);
    }
}
