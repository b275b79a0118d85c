package com.bravano.vvportal.worker;

import static com.bravano.vvportal.account.dialog.LoginFlowTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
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
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.entity.BookInfo;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.BookshelfItem;
import com.bravano.vvportal.entity.KickMemberData;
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
        assertEquals(4.0, info.bookItem.price, 0.001);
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

    /**
     * The access rule as the shelf reads it: a free book downloads, a sign-in book asks a guest to
     * log in, and a paid book is bought unless it is open to the member (locked).
     */
    @Test
    public void shelfActionFollowsChargeTypeMemberTypeAndPurchase() {
        BookshelfItem free = shelfBook(0);
        assertEquals(BookshelfItemHolder.ACTION_DOWNLOAD, BookshelfItemHolder.getAction(free));

        BookshelfItem membersOnly = shelfBook(2);
        assertEquals(BookshelfItemHolder.ACTION_DOWNLOAD, BookshelfItemHolder.getAction(membersOnly));
        app.user.type = 2;
        assertEquals(BookshelfItemHolder.ACTION_LOGIN, BookshelfItemHolder.getAction(membersOnly));
        app.user.type = 1;

        BookshelfItem paid = shelfBook(3);
        assertEquals(BookshelfItemHolder.ACTION_BUY, BookshelfItemHolder.getAction(paid));
        paid.item.locked = true;
        assertEquals(BookshelfItemHolder.ACTION_DOWNLOAD, BookshelfItemHolder.getAction(paid));
    }

    private static BookshelfItem shelfBook(int chargeType) {
        BookshelfItem item = new BookshelfItem();
        item.itemType = 1;
        item.item = new BookItem();
        item.item.chargeType = chargeType;
        return item;
    }

    @Test
    public void seriesPopupShowsTheStoredSeries() {
        DbConnection db = DbSessionManager.getInstance().openDatabase();
        try {
            ContentValues series = new ContentValues();
            series.put("series_id", 10);
            series.put("series_name", "River Set");
            series.put("series_book_id", "102");
            db.insert("series", null, series);
            ContentValues book = new ContentValues();
            book.put("book_id", 102);
            book.put("book_name", "River Songs");
            db.insert("book", null, book);
        } finally {
            DbSessionManager.getInstance().closeDatabase();
        }
        ActivityController<BookStoreActivity> controller = Robolectric.buildActivity(BookStoreActivity.class).setup();
        BookshelfSeriesDialog dialog = BookshelfSeriesDialog.newInstance(10, true);
        dialog.show(controller.get().getFragmentManager(), "FRAG_SERIES");

        await(() -> dialog.getView() != null
                && "River Set".equals(((TextView) dialog.getView().findViewById(R.id.series_dialog_name)).getText().toString()));
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.bs_series_blank_tips).getVisibility());
        controller.destroy();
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
