/*
 * Starts StubServer, points the application's API URL at it and opens BookStoreActivity, then
 * waits for the start-up sign-in and store data before every test. DetailWorker and
 * BookshelfWorker report through local broadcasts: setUp registers one receiver for the four
 * result actions that appends every intent to results in arrival order. The tests wait with await
 * until enough results have arrived, then read their action and extras by index.
 */
package com.bravano.vvportal.worker;

import static com.bravano.vvportal.account.dialog.LoginFlowTest.await;
import static com.bravano.vvportal.fragment.BookshelfSyncTest.signInAsReader1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.account.dialog.BookshelfSeriesDialog;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.entity.BookInfo;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.BookshelfItem;
import com.bravano.vvportal.fragment.PersonalPagesTest;
import com.bravano.vvportal.recyclerview.holder.BookshelfItemHolder;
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
 * The detail and shelf workers against the replacement server and the local database: a book's
 * detail for the pay screen (and the failure of an unknown book), adding to the shelf, the rule
 * that decides what a shelf book offers, and the shelf's series popup.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailAndShelfWorkerTest {

    private StubServer server;
    private VVPApplication app;
    private ActivityController<BookStoreActivity> controller;
    /**
     * Filled by the receiver and read by the tests; each test gets a new instance, so it starts
     * empty and a test's first result is always results.get(0).
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = (VVPApplication) RuntimeEnvironment.getApplication();
        // Set before the activity is built, since the start-up that awaitStartUp waits for already
        // talks to this server.
        app.serverConfig.apiServerUrl = server.baseUrl();
        controller = Robolectric.buildActivity(BookStoreActivity.class).setup();
        // The start-up signs a guest in and stores the store page's books and series.
        PersonalPagesTest.awaitStartUp(server);
        IntentFilter filter = new IntentFilter();
        // Only these four actions reach results; any other broadcast during a test is ignored.
        for (String action : new String[]{"pay_frag_get_book_success", "pay_frag_get_info_fail", "bs_success", "bs_fail"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Tears the activity down before stopping the server; setUp builds both afresh for each
        // test.
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void bookDetailReachesThePayScreen() throws Exception {
        signInAsReader1(controller.get());
        // Book 103 is one the server knows; the reply handed to queryBookInfo in the callback
        // leads to a pay_frag_get_book_success broadcast carrying a BookInfo under
        // key_worker_data.
        requestBook(103);

        await(() -> !results.isEmpty());
        assertEquals("pay_frag_get_book_success", results.get(0).getAction());
        BookInfo info = (BookInfo) results.get(0).getSerializableExtra("key_worker_data");
        assertEquals("Mountain Tales", info.bookItem.name);
        assertEquals(4.0, info.bookItem.price, 0.001);
    }

    @Test
    public void unknownBookFailsWithTheServerStatus() throws Exception {
        signInAsReader1(controller.get());
        requestBook(999);

        await(() -> !results.isEmpty());
        assertEquals("pay_frag_get_info_fail", results.get(0).getAction());
        // The server's status for the unknown book 999 is passed on unchanged in
        // bundle_key_api_result; the 0 default would show the extra was missing.
        assertEquals(4012, results.get(0).getIntExtra("bundle_key_api_result", 0));
    }

    @Test
    public void itemIsAddedToTheShelfOnlyWithAllIds() throws Exception {
        signInAsReader1(controller.get());
        // The first argument comes back as key_worker_flag, letting a caller match each result to
        // its request, 5 here and 6 below; on success key_worker_data holds an Integer above zero.
        BookshelfWorker.addItemToShelf(5, 1, 103, 1, 0);
        await(() -> !results.isEmpty());
        assertEquals("bs_success", results.get(0).getAction());
        assertEquals(5, results.get(0).getIntExtra("key_worker_flag", -1));
        assertTrue((Integer) results.get(0).getSerializableExtra("key_worker_data") > 0);

        // The same call with -1 where 103 stood fails with bs_fail, still tagged with its flag 6.
        BookshelfWorker.addItemToShelf(6, 1, -1, 1, 0);
        await(() -> results.size() > 1);
        assertEquals("bs_fail", results.get(1).getAction());
        assertEquals(6, results.get(1).getIntExtra("key_worker_flag", -1));
    }

    /**
     * The access rule as the shelf reads it: a free book downloads, a sign-in book asks a guest to
     * log in, and a paid book is bought unless it is open to the member (locked).
     */
    @Test
    public void shelfActionFollowsChargeTypeMemberTypeAndPurchase() throws Exception {
        BookshelfItem free = shelfBook(0);
        assertEquals(BookshelfItemHolder.ACTION_DOWNLOAD, BookshelfItemHolder.getAction(free));

        BookshelfItem membersOnly = shelfBook(2);
        // Before signInAsReader1 the start-up's guest is the user, with type 2; for that user a
        // charge type 2 book asks for login, and after signing in the same book downloads.
        assertEquals(2, app.user.type);
        assertEquals(BookshelfItemHolder.ACTION_LOGIN, BookshelfItemHolder.getAction(membersOnly));
        signInAsReader1(controller.get());
        assertEquals(BookshelfItemHolder.ACTION_DOWNLOAD, BookshelfItemHolder.getAction(membersOnly));

        BookshelfItem paid = shelfBook(3);
        // Charge type 3 must be bought while locked is false; setting locked on the same book
        // makes it downloadable.
        assertEquals(BookshelfItemHolder.ACTION_BUY, BookshelfItemHolder.getAction(paid));
        paid.item.locked = true;
        assertEquals(BookshelfItemHolder.ACTION_DOWNLOAD, BookshelfItemHolder.getAction(paid));
    }

    /**
     * A shelf entry of item type 1 wrapping a bare BookItem with only its charge type set, which
     * is all getAction has to decide from in these checks.
     */
    private static BookshelfItem shelfBook(int chargeType) {
        BookshelfItem item = new BookshelfItem();
        item.itemType = 1;
        item.item = new BookItem();
        item.item.chargeType = chargeType;
        return item;
    }

    /** The start-up stored the store page's series Water Books with its books. */
    @Test
    public void seriesPopupShowsTheStoredSeries() {
        BookshelfSeriesDialog dialog = BookshelfSeriesDialog.newInstance(201, true);
        dialog.show(controller.get().getFragmentManager(), "FRAG_SERIES");

        // The dialog fills its view after it is shown, so the test waits until the view exists and
        // shows the series name before checking that the blank tip is hidden.
        await(() -> dialog.getView() != null
                && "Water Books".equals(((TextView) dialog.getView().findViewById(R.id.series_dialog_name)).getText().toString()));
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.bs_series_blank_tips).getVisibility());
    }

    /**
     * Requests the detail of book b plus bookId and, on success, passes the response to
     * queryBookInfo, from which the broadcast the tests wait for follows; only onSuccess is
     * overridden.
     */
    private void requestBook(int bookId) {
        DetailWorker.requestDetailAsync(true, 7, "localpress", "b" + bookId, bookId, null, new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                DetailWorker.queryBookInfo(response, 501, true);
            }
        });
    }
}
