package com.bravano.vvportal.worker;

import static com.bravano.vvportal.account.dialog.LoginFlowTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.entity.BookInfo;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.KickMemberData;
import com.bravano.vvportal.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The detail and shelf workers against the replacement server and the local database: a book's
 * detail for the pay screen (and the failure of an unknown book), adding to the shelf, and the
 * rule that decides which shelf books are locked.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailAndShelfWorkerTest {

    private StubServer server;
    private VVPApplication app;
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = (VVPApplication) RuntimeEnvironment.getApplication();
        app.serverConfig.apiServerUrl = server.baseUrl();
        app.user = new KickMemberData();
        app.user.id = 501;
        app.user.type = 1;
        IntentFilter filter = new IntentFilter();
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
        server.stop();
    }

    @Test
    public void bookDetailReachesThePayScreen() {
        requestBook(103);

        await(() -> !results.isEmpty());
        assertEquals("pay_frag_get_book_success", results.get(0).getAction());
        BookInfo info = (BookInfo) results.get(0).getSerializableExtra("key_worker_data");
        assertEquals("Mountain Tales", info.bookItem.name);
        assertEquals(3, info.bookItem.chargeType);
    }

    @Test
    public void unknownBookFailsWithTheServerStatus() {
        requestBook(999);

        await(() -> !results.isEmpty());
        assertEquals("pay_frag_get_info_fail", results.get(0).getAction());
        assertEquals(4012, results.get(0).getIntExtra("bundle_key_api_result", 0));
    }

    @Test
    public void itemIsAddedToTheShelfOnlyWithAllIds() {
        BookshelfWorker.addItemToShelf(5, 1, 103, 1, 0);
        await(() -> !results.isEmpty());
        assertEquals("bs_success", results.get(0).getAction());
        assertEquals(5, results.get(0).getIntExtra("key_worker_flag", -1));
        assertTrue((Integer) results.get(0).getSerializableExtra("key_worker_data") > 0);

        BookshelfWorker.addItemToShelf(6, 1, -1, 1, 0);
        await(() -> results.size() > 1);
        assertEquals("bs_fail", results.get(1).getAction());
        assertEquals(6, results.get(1).getIntExtra("key_worker_flag", -1));
    }

    @Test
    public void lockRuleFollowsChargeTypeAndMemberType() {
        BookItem paid = new BookItem();
        paid.chargeType = 3;
        assertFalse(BookshelfWorker.isLockedBookItem(paid));
        paid.locked = true;
        assertTrue(BookshelfWorker.isLockedBookItem(paid));

        BookItem membersOnly = new BookItem();
        membersOnly.chargeType = 2;
        assertTrue(BookshelfWorker.isLockedBookItem(membersOnly));
        app.user.type = 2;
        assertFalse(BookshelfWorker.isLockedBookItem(membersOnly));

        BookItem other = new BookItem();
        other.chargeType = 0;
        assertTrue(BookshelfWorker.isLockedBookItem(other));
    }

    private void requestBook(int bookId) {
        DetailWorker.requestDetailAsync(true, 7, "localpress", "b" + bookId, bookId, null, new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                DetailWorker.queryBookInfo(response, 501, true);
            }
        });
    }
}
