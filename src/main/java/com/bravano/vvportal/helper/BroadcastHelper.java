/*
 * Turns app events into in-process broadcasts: each notify method builds an Intent with a fixed
 * action string and extras and hands it to sendBroadcast, which uses the LocalBroadcastManager of
 * VVPApplication.instance, where screens subscribe via registerReceiver and leave via
 * unregisterReceiver. The payment and login notices also read and reset flags on
 * VVPApplication.instance (payFromViewer, loginFromViewer) to choose between a viewer action and a
 * general one, and record the outcome in viewerPaySuccess or viewerLoginSuccess. A series payment
 * also looks up the series' book ids on the application's executor and broadcasts them from that
 * thread. VVPApplication.instance must exist before any send.
 */
package com.bravano.vvportal.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.database.BookDao;
import com.bravano.vvportal.entity.PeriodGoods;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.worker.ViewerManager;
import com.bravano.vvportal.viewer.pdf.info.DownloadInfo;

import java.util.ArrayList;

public final class BroadcastHelper {
    /** Posts to the main thread (postQuitViewer), whichever thread first uses this class. */
    public static Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * 有设备被挤下线了，本机被踢: the pages hear of it (been_kick), and the notice is shown once,
     * whichever screens are open.
     */
    public static synchronized void notifyKicked() {
        BroadcastHelper.sendBroadcast(new Intent("been_kick"));
        // The toast goes through uiHandler so it is made on the main thread even when notifyKicked
        // runs on a worker thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VVPApplication.instance, R.string.screens_kicked_out, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 加入收藏--来自详情页
     */
    public static void notifyBookDetailCollected(int itemId) {
        Intent intent = new Intent();
        intent.setAction("book_detail_add_coll_success");
        intent.putExtra("key_detail_item_id", itemId);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * 更新item
     */
    public static void notifyItemUpdated(int itemKey, int itemId) {
        Intent intent = new Intent();
        intent.setAction("update_item_success");
        intent.putExtra("bundle_key_item_key", itemKey);
        intent.putExtra("bundle_key_item_id", itemId);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * 发送支付结果
     */
    private static void sendPayResult(int itemId, int itemType, Intent intent, PeriodGoods pmGoodsInfo) {
        // Viewer and non-viewer pay actions carry the same three keys, so a receiver reads item
        // id, item type and the PeriodGoods the same way whichever action it gets.
        intent.putExtra("key_detail_item_id", itemId);
        intent.putExtra("key_detail_item_type", itemType);
        intent.putExtra("key_detail_period_goods", pmGoodsInfo);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * 支付成功---来自详情页
     */
    public static void notifyPaySuccess(int itemId, int itemType, PeriodGoods pmGoodsInfo) {
        // payFromViewer is a one-shot flag: both branches clear it, so a later payment takes the
        // general branch unless something sets it again. In the viewer branch the item id and
        // goods are also kept on the application, and only viewer_book_pay_success is sent,
        // without the alipay_success_to_purchase broadcast.
        if (VVPApplication.instance.payFromViewer) {
            VVPApplication.instance.payFromViewer = false;
            VVPApplication.instance.viewerPaySuccess = true;

            VVPApplication.instance.viewerPayItemId = itemId;
            VVPApplication.instance.viewerPayGoods = pmGoodsInfo;
            Intent intent = new Intent("viewer_book_pay_success");
            sendPayResult(itemId, itemType, intent, pmGoodsInfo);
        } else {
            VVPApplication.instance.payFromViewer = false;
            VVPApplication.instance.viewerPaySuccess = false;
            Intent intent = new Intent();
            // Only itemType 1 counts as a single book; any other value, for example 2, sends
            // series_pay_success and starts the lookup of that series' book ids.
            if (itemType == 1) {
                intent.setAction("book_pay_success");
            } else {
                intent.setAction("series_pay_success");
                //查询所有的书籍
                queryAndSendSeriesBooks(itemId);
            }
            sendPayResult(itemId, itemType, intent, pmGoodsInfo);
            BroadcastHelper.notifyAlipaySuccess();
        }

    }

    /**
     * Receivers registered here get only Intents sent through this same LocalBroadcastManager,
     * never system broadcasts; each registration should be undone with unregisterReceiver using
     * the same receiver object.
     */
    public static void registerReceiver(BroadcastReceiver mReceiver,
                                        IntentFilter filter) {
        LocalBroadcastManager
                .getInstance(VVPApplication.instance).registerReceiver(mReceiver, filter);
    }

    public static void unregisterReceiver(BroadcastReceiver mReceiver) {
        LocalBroadcastManager
                .getInstance(VVPApplication.instance).unregisterReceiver(mReceiver);
    }

    /** The download of the book failed: download_error with key_download_id. */
    public static void notifyDownloadFailed(int bookId) {
        Intent intent = new Intent("download_error");
        intent.putExtra("key_download_id", bookId);
        sendBroadcast(intent);
    }

    /**
     * Every notify method ends here; LocalBroadcastManager queues the Intent and delivers it to
     * matching receivers on the main thread, not inside this call.
     */
    public static void sendBroadcast(Intent intent) {
        LocalBroadcastManager
                .getInstance(VVPApplication.instance).sendBroadcast(intent);
    }

    /**
     * 停止加载已打开的书
     *
     * @param isBookFinish 书是否加载完成
     */
    public static void notifyStopLoadOpenBookWithInfo(DownloadInfo info, boolean isBookFinish) {
        Intent intent = new Intent("action_stop_load_open_book");
        intent.putExtra("KEY_DOWNLOAD_INFO", info);
        intent.putExtra("KEY_BOOK_FINISH", isBookFinish);
        sendBroadcast(intent);
    }

    /**
     * 从我的页去到购买列表
     */
    public static void notifyPersonalSwitchToPurchase(boolean isIndependentBook) {
        Intent intent = new Intent("personal_switch_to_purchase");
        intent.putExtra("KEY_INDEPENDENT", isIndependentBook);
        sendBroadcast(intent);
    }

    /**
     * Needs API level 17 or later, where Activity.isDestroyed was added.
     */
    public static boolean isActivityDestroyed(Activity act) {
        return act.isDestroyed();
    }

    public static void notifyAddCollToBookshelf() {
        Intent intent = new Intent("add_coll_to_bs");
        sendBroadcast(intent);
    }

    /**
     * 取消收藏--来自详情页
     */
    public static void notifyBookDetailCollDeleted(int itemId) {
        Intent intent = new Intent();
        intent.setAction("book_detail_del_coll_success");
        intent.putExtra("key_detail_item_id", itemId);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * 告知没有wifi
     *
     * @param forceShowAlert 是否强制显示提示
     */
    public static void notifyNoWifiAlert(boolean forceShowAlert) {
        Intent intent = new Intent("action_net_connection_no_wifi");
        intent.putExtra("FORCE_SHOW_NO_WIFI_ALERT", forceShowAlert);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * 登录成功后的通知
     */
    public static void notifyLoginSuccess() {
        Intent intent = new Intent();
        // When the viewer has a book id above zero, that book's data is removed from ViewerManager
        // before either login action is sent.
        if (VVPApplication.instance != null && VVPApplication.instance.viewerBookId > 0) {
            ViewerManager.getInstance().removeBookData(VVPApplication.instance.viewerBookId);
        }
        // Same one-shot pattern as payFromViewer: the flag is cleared on both paths, and
        // viewerLoginSuccess records whether this login came from the viewer.
        if (VVPApplication.instance.loginFromViewer) {
            intent.setAction("viewer_login_success");
            VVPApplication.instance.viewerLoginSuccess = true;
            VVPApplication.instance.loginFromViewer = false;
        } else {
            intent.setAction("login_success");
            VVPApplication.instance.viewerLoginSuccess = false;
            VVPApplication.instance.loginFromViewer = false;
        }
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * 加入收藏--来自详情页
     */
    public static void notifySeriesDetailCollAdded(int itemId) {
        Intent intent = new Intent();
        intent.setAction("series_detail_add_coll_success");
        intent.putExtra("key_detail_item_id", itemId);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * 通知刷新数据
     */
    public static void notifyRecRefreshData() {
        Intent intent = new Intent();
        intent.setAction("rec_refresh_data_to_bs");
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * 取消收藏--来自详情页
     */
    public static void notifySeriesDetailCollDeleted(int itemId) {
        Intent intent = new Intent();
        intent.setAction("series_detail_del_coll_success");
        intent.putExtra("key_detail_item_id", itemId);
        BroadcastHelper.sendBroadcast(intent);
    }

    public static void notifyHasGotPurchase() {
        sendBroadcast(new Intent("has_got_purchase"));
    }

    public static void notifyStopLoadNotOpenBook(int bookId) {
        Intent intent = new Intent("action_stop_load_not_open_book");
        intent.putExtra("KEY_BOOK_ID", bookId);
        sendBroadcast(intent);
    }

    public static void notifyStopLoadOpenBookSecond() {
        Intent intent = new Intent("action_stop_load_open_book_2");
        sendBroadcast(intent);
    }

    public static void notifyStopLoadWhenNotOpenBook(int bookId) {
        Intent intent = new Intent("action_stop_load_when_not_open_book");
        intent.putExtra("KEY_BOOK_ID", bookId);
        sendBroadcast(intent);
    }

    public static void notifyCloseSeriesDialog() {
        Intent intent = new Intent();
        intent.setAction("close_series_dialog");
        sendBroadcast(intent);
    }

    /**
     * 发送更新item数据的广播
     */
    public static void notifyPageDataUpdated(int selectedPageId) {
        // update_item_list_success is shared by three methods; receivers tell them apart by
        // extras: bundle_key_page_data_id here, the not-refresh boolean in
        // notifyItemListUpdatedNoRefresh, or no extra at all in notifyItemListUpdated.
        Intent intent = new Intent("update_item_list_success");
        intent.putExtra("bundle_key_page_data_id", selectedPageId);
        sendBroadcast(intent);
    }

    public static void notifyItemListUpdated() {
        sendBroadcast(new Intent("update_item_list_success"));
    }


    /**
     * Runs on the application's executor: it opens a database session, sends the series' book ids
     * as series_buy_success_for_book, and closes the session in finally even when the query or
     * send throws. A failure is only logged, and then no broadcast goes out.
     */
    private static void queryAndSendSeriesBooks(final int itemId) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection db = DbSessionManager.getInstance().openDatabase();
                try {
                    ArrayList<String> idList = BookDao.getInstance().getSeriesBookIdList(db, String.valueOf(itemId));
                    // The series' book ids go out so the screens mark those books bought too.
                    Intent buySuccessIntent = new Intent("series_buy_success_for_book");
                    buySuccessIntent.putExtra("KEY_SERIES_BOOK_ID_LIST", idList);
                    sendBroadcast(buySuccessIntent);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    public static void notifyItemListUpdatedNoRefresh() {
        Intent intent = new Intent("update_item_list_success");
        intent.putExtra("update_item_list_success_not_refresh_view", true);
        sendBroadcast(intent);
    }

    public static void notifyNoWifiDenyClick() {

        sendBroadcast(new Intent("action_no_wifi_deny_click"));
    }

    public static void postQuitViewer() {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Two hops: the executor task only schedules the send, and the 500 ms delay starts
                // when that task runs, so quit_viewer goes out on the main thread at least half a
                // second after postQuitViewer, later if the executor is busy.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("quit_viewer");
                        sendBroadcast(intent);
                    }
                }, 500);
            }

        });

    }

    public static void notifyBookDetailLoaded() {
        sendBroadcast(new Intent("has_get_book_detail"));
    }

    public static void notifyMultimediaPlayEnable() {
        sendBroadcast(new Intent("multimedia_play_btn_enable"));
    }

    public static void notifyCancelDataFragTask() {
        sendBroadcast(new Intent("cancel_data_frag_task"));
    }

    /**
     * Sent only from the general branch of notifyPaySuccess, after the pay result broadcast.
     */
    private static void notifyAlipaySuccess () {
        sendBroadcast(new Intent("alipay_success_to_purchase"));
    }
}
