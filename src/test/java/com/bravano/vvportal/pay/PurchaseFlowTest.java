/*
 * Drives the purchase path against StubServer. setUp signs a user in through a real
 * BookStoreActivity and registers a local broadcast receiver that collects every order-info
 * success intent into results. One test shows PayDialogFragment and reads its price and title. One
 * submits an order through PayHelper and checks that the order, with status 1, leaves the goods
 * unpurchased. The last checks PayHelper's validity rules on start and expiration times in epoch
 * seconds. tearDown destroys the activity and stops the server, so the next test starts both anew.
 */
package com.bravano.vvportal.pay;

import static com.bravano.vvportal.account.dialog.LoginFlowTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.account.dialog.LoginFlowTest;
import com.bravano.vvportal.account.dialog.PayDialogFragment;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.database.MediaStore;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.entity.OrderInfo;
import com.bravano.vvportal.entity.PeriodGoods;
import com.bravano.vvportal.fragment.PersonalPagesTest;
import com.bravano.vvportal.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Buying a book against the replacement server, up to the payment service: the pay dialog shows
 * the book's terms, the server makes an order that stays unpaid, and an unpaid order unlocks
 * nothing. Then the rules that decide whether bought periods are still valid.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {

    private StubServer server;
    private VVPApplication app;
    private ActivityController<BookStoreActivity> controller;
    private BookStoreActivity activity;
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        LoginFlowTest.resetClickGuard();
        server = StubServer.start();
        app = (VVPApplication) RuntimeEnvironment.getApplication();
        // Set before the activity is built, so every request it makes, including the sign-in
        // below, goes to the stub server.
        app.serverConfig.apiServerUrl = server.baseUrl();
        controller = Robolectric.buildActivity(BookStoreActivity.class).setup();
        activity = controller.get();
        PersonalPagesTest.signIn(server, activity);
        // Registered after sign-in, so results only ever holds intents caused by the test itself;
        // unpaidOrderUnlocksNothing waits for the first one.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("PAY_BC_GET_ORDER_INFO_SUCCESS"));
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void payDialogShowsTheBookItSells() {
        PayDialogFragment dialog = PayDialogFragment.newInstance(103, 1, 1, 7, "localpress", "b103", "Mountain Tales", "",
                false, null, goods(31, 0, 1), "Ana Moss", "Tales");
        final List<String> closed = new ArrayList<>();
        dialog.setListener(new PayDialogFragment.PayDialogListener() {
            public void onPayDismiss() {
                closed.add("dismiss");
            }

            public void onPaySuccessDismiss() {
                closed.add("paid");
            }

            public void onPayErrorDismiss() {
                closed.add("error");
            }

            public void onMemberBuy(boolean fullScreen) {
                closed.add("member");
            }
        });
        // Shown on the activity's framework FragmentManager; the dialog's view and its price text
        // appear later, hence the awaits below.
        dialog.show(activity.getFragmentManager(), "FRAG_PAY");

        await(() -> dialog.getView() != null && dialog.getView().getVisibility() == View.VISIBLE);
        TextView price = dialog.getView().findViewById(R.id.tv_pay_item_price);
        await(() -> price.getText().length() > 0);
        // The expected text is built from the same string resource formatted with 4.0, so the
        // check holds whatever the resource's wording is.
        assertEquals(app.getString(R.string.sts_13006, 4.0), price.getText().toString());
        assertEquals("Mountain Tales", ((TextView) dialog.getView().findViewById(R.id.tv_pay_item_name)).getText().toString());
        assertTrue(closed.isEmpty());
        PersonalPagesTest.click(dialog.getView().findViewById(R.id.btn_pay_dismiss_dialog));
        // Idling the main looper runs the dismissal callback before the listener's list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("dismiss", closed.get(0));
    }

    @Test
    public void unpaidOrderUnlocksNothing() {
        PeriodGoods goods = goods(31, 0, 1);
        PayHelper.submitPayOrder(activity.getFragmentManager(), "t", 0, 103, "b103", 1, 7, "localpress", 501, goods,
                "Mountain Tales", "Ana Moss", "Tales", "", 1);

        await(() -> !results.isEmpty());
        OrderInfo order = (OrderInfo) results.get(0).getSerializableExtra("KEY_PAY_ENTITY");
        assertNotNull(order);
        // Status 1 is the unpaid order the stub server returns; the purchase state of 1 and the
        // false validity below both follow from it.
        assertEquals(1, order.status);
        assertTrue(server.calls.contains("getPayOrderInfo"));
        // Each openDatabase is paired with closeDatabase in finally, so a failing assertion does
        // not leave the session open for the next test.
        DbConnection db = DbSessionManager.getInstance().openDatabase();
        try {
            assertEquals(1, MediaStore.getInstance().getPurchaseState(db, goods.id));
            ArrayList<PeriodGoods> list = new ArrayList<>();
            list.add(goods);
            assertFalse(PayHelper.isPurchaseValid(db, 103, false, null, list));
        } finally {
            DbSessionManager.getInstance().closeDatabase();
        }
    }

    @Test
    public void boughtPeriodsAreValidOnlyWithinTheirTime() {
        // Seconds, the unit startTime and expirationTime are compared in here.
        long now = System.currentTimeMillis() / 1000;
        DbConnection db = DbSessionManager.getInstance().openDatabase();
        try {
            // Status 0 and purchaseStatus 2 with no times set count as valid when the check can
            // read the database.
            assertTrue(PayHelper.hasValidPurchase(db, listOf(goods(1, 0, 2))));
            PeriodGoods expired = goods(2, 1, 2);
            // Expired one minute ago, so hasValidPurchase must reject it even though it is bought.
            expired.expirationTime = now - 60;
            assertFalse(PayHelper.hasValidPurchase(db, listOf(expired)));
            PeriodGoods window = goods(3, 2, 2);
            // A window from one to two hours ahead: not started yet, so invalid; moving startTime
            // to 60 s ago puts now inside it and makes it valid.
            window.startTime = now + 3600;
            window.expirationTime = now + 7200;
            assertFalse(PayHelper.hasValidPurchase(db, listOf(window)));
            window.startTime = now - 60;
            assertTrue(PayHelper.hasValidPurchase(db, listOf(window)));
        } finally {
            DbSessionManager.getInstance().closeDatabase();
        }
        // Times not loaded yet (-1) count as expired here, where nothing is read from the database.
        assertFalse(PayHelper.isItemValid(goods(4, 1, 2)));
        assertFalse(PayHelper.isItemValid(goods(5, 0, 1)));
    }

    /**
     * Goods for item 103, itemType 1 and active, differing only in id and the two status fields
     * the tests vary; the times keep whatever PeriodGoods starts with.
     */
    private static PeriodGoods goods(int id, int status, int purchaseStatus) {
        PeriodGoods goods = new PeriodGoods();
        goods.id = id;
        goods.itemId = 103;
        goods.itemType = 1;
        goods.status = status;
        goods.active = true;
        goods.purchaseStatus = purchaseStatus;
        return goods;
    }

    private static ArrayList<PeriodGoods> listOf(PeriodGoods goods) {
        ArrayList<PeriodGoods> list = new ArrayList<>();
        list.add(goods);
        return list;
    }
}
