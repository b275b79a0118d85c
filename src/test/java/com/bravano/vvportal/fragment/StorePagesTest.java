/*
 * Tests the bookshelf and a book's category page, both reached from a book's detail page that is
 * opened by a tap on the store's rows. Setup starts a StubServer, points the app at it, launches
 * BookStoreActivity and signs in. There is no @Config, so the default screen applies. openDetail
 * gives each test the window's decor view, which the later finds search, and count checks the
 * shelf's stored rows in the local database.
 */
package com.bravano.vvportal.fragment;

import static com.bravano.vvportal.fragment.PersonalPagesTest.click;
import static com.bravano.vvportal.fragment.PersonalPagesTest.signIn;
import static com.bravano.vvportal.fragment.PersonalPagesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The store's own pages, reached by taps: the bookshelf tab and a book's category, against the
 * replacement server where they ask it.
 */
@RunWith(RobolectricTestRunner.class)
public class StorePagesTest {

    private StubServer server;
    private BookStoreActivity activity;
    private ActivityController<BookStoreActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        VVPApplication app = VVPApplication.instance;
        // The address is set before setup() so the launch's own requests reach the stub.
        app.serverConfig.apiServerUrl = server.baseUrl();
        controller = Robolectric.buildActivity(BookStoreActivity.class).setup();
        activity = controller.get();
        signIn(server, activity);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
    }

    /** A book added to the shelf from its detail is listed there; in edit mode it is deleted from the stored shelf. */
    @Test
    public void shelfListsAndDeletesItems() throws Exception {
        // The tap that opens the detail is shared through openDetail, which waits for the detail's
        // book name.
        View window = openDetail("The River Atlas");
        waitFor(() -> BookDetailPageTest.find(window, "Add to shelf") != null);
        click(BookDetailPageTest.find(window, "Add to shelf"));
        // "On the shelf" replacing "Add to shelf" shows the add was taken.
        waitFor(() -> BookDetailPageTest.find(window, "On the shelf") != null);
        activity.onBackPressed();
        // The shelf is read when it opens, again once the purchases are synced, and again once
        // its items' details from the server are stored.
        final int[] reads = {0};
        // The receiver is registered before the tab opens, so none of the three "bs_return_data"
        // broadcasts is missed.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reads[0]++;
            }
        }, new IntentFilter("bs_return_data"));
        PersonalPagesTest.openTab(activity, R.string.tab_bookshelf);
        final RecyclerView list = activity.findViewById(R.id.rv_book_shelf);
        // The wait ends only after all three reads have been broadcast and two cells are attached.
        waitFor(() -> reads[0] >= 3 && list.getChildCount() == 2);
        // Advancing the looper's clock by two seconds runs any posts delayed after the last read,
        // before the cell is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The added book is the cell at index 1.
        View cell = list.getChildAt(1);
        assertEquals("The River Atlas", ((TextView) cell.findViewById(R.id.tv_bookshelf_item_name)).getText().toString());

        // A long click puts the shelf into edit mode, which shows each cell's delete button.
        cell.performLongClick();
        waitFor(() -> list.getChildAt(1).findViewById(R.id.btn_bookshelf_item_delete).getVisibility() == View.VISIBLE);
        // The cell is fetched again from the list, as the edit mode may have rebound it.
        click(list.getChildAt(1).findViewById(R.id.btn_bookshelf_item_delete));
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The list keeps one item, but no shelf row is left for member 501 in the database.
        assertEquals(0, count("SELECT COUNT(*) FROM book_shelf WHERE member_id = 501"));
    }

    /** A book's category link opens the category's page with the first page of its books from the server. */
    @Test
    public void categoryShowsItsBooks() throws Exception {
        View window = openDetail("The River Atlas");
        waitFor(() -> BookDetailPageTest.find(window, "Category: Travel") != null);
        click(BookDetailPageTest.find(window, "Category: Travel"));
        waitFor(() -> activity.findViewById(R.id.rv_category_book) != null);
        final RecyclerView books = activity.findViewById(R.id.rv_category_book);
        // Two cells: the first page of the category's books.
        waitFor(() -> books.getChildCount() == 2);
        assertEquals("The River Atlas", ((TextView) books.getChildAt(0).findViewById(R.id.tv_book_cell_name)).getText().toString());
        // The strip starts with the whole category, selected.
        assertTrue(((RecyclerView) activity.findViewById(R.id.rv_category_child)).getChildAt(0).isSelected());
    }

    /** A tap on the book in the store's rows: the window, once its detail shows. */
    private View openDetail(String name) throws Exception {
        // The decor view covers the whole window, so find searches every page the activity shows.
        View window = activity.getWindow().getDecorView();
        waitFor(() -> BookDetailPageTest.find(window, name) != null);
        // BookDetailPageTest.tap is used here rather than click.
        BookDetailPageTest.tap(BookDetailPageTest.find(window, name));
        waitFor(() -> activity.findViewById(R.id.tv_goods_detail_book_name) != null
                && name.contentEquals(((TextView) activity.findViewById(R.id.tv_goods_detail_book_name)).getText()));
        return window;
    }

    /**
     * Same query helper as StoreBrowseTest: 0 for no rows, and the database is closed in finally.
     */
    private static int count(String sql) {
        DbConnection db = DbSessionManager.getInstance().openDatabase();
        try {
            Cursor c = db.rawQuery(sql, null);
            int n = c.moveToFirst() ? c.getInt(0) : 0;
            c.close();
            return n;
        } finally {
            DbSessionManager.getInstance().closeDatabase();
        }
    }
}
