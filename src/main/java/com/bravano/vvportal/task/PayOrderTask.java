/*
 * Runs one background pass over an OrderInfo and returns that same object to the main thread. When
 * the order carries PeriodGoods, the goods are changed in place: purchaseStatus is set to 2, and
 * the start and expiration times are read from the database through MediaStore with the order's
 * item type, item id, member id and goods id. The two flags given at construction play no part in
 * the background work; they only reach the callback together with the order.
 */
package com.bravano.vvportal.task;

import android.os.AsyncTask;

import com.bravano.vvportal.database.MediaStore;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.entity.OrderInfo;
import com.bravano.vvportal.entity.PeriodGoods;

/**
 * Finishes a payment that succeeded (or that the server already had as paid) off the main thread:
 * the goods it bought are marked as bought and get the period recorded for the purchase, then the
 * callback hears of it on the main thread, so receivers of the pay-success broadcast see the
 * bought period. The
 * callback may be swapped or cleared while the task runs, as the pay dialog is recreated.
 */
public class PayOrderTask extends AsyncTask<Void, Void, OrderInfo> {

    public interface PayOrderCallback {
        void onPayFinished(boolean isDuplicate, boolean hasPayEntity, OrderInfo payEntity);
    }

    private final boolean isDuplicate;
    private final boolean hasPayEntity;
    private final OrderInfo payEntity;
    /**
     * Not final and set after construction. It is read only in onPostExecute, so a callback
     * cleared by then means the result is dropped.
     */
    private PayOrderCallback callback;

    public PayOrderTask(boolean isDuplicate, boolean hasPayEntity, OrderInfo payEntity) {
        this.isDuplicate = isDuplicate;
        this.hasPayEntity = hasPayEntity;
        this.payEntity = payEntity;
    }

    public void setCallback(PayOrderCallback callback) {
        this.callback = callback;
    }

    @Override
    protected OrderInfo doInBackground(Void... params) {
        // Without an order or its period goods nothing is read, and the order, possibly null, goes
        // straight to the callback.
        if (payEntity != null && payEntity.periodGoods != null) {
            PeriodGoods goods = payEntity.periodGoods;
            goods.purchaseStatus = 2;
            DbConnection conn = DbSessionManager.getInstance().openDatabase();
            try {
                MediaStore store = MediaStore.getInstance();
                goods.startTime = store.getPurchaseTime(conn, payEntity.itemType, payEntity.itemId, payEntity.memberId, goods.id, "start_time");
                goods.expirationTime = store.getPurchaseTime(conn, payEntity.itemType, payEntity.itemId, payEntity.memberId, goods.id, "expiration_time");
            } finally {
                // Released in finally, so a read that throws still closes the database session
                // opened above.
                DbSessionManager.getInstance().closeDatabase();
            }
        }
        return payEntity;
    }

    @Override
    protected void onPostExecute(OrderInfo entity) {
        if (callback != null) callback.onPayFinished(isDuplicate, hasPayEntity, entity);
    }
}
