package com.bravano.vvportal.fragment;

import static com.bravano.vvportal.fragment.PersonalPagesTest.click;
import static com.bravano.vvportal.fragment.PersonalPagesTest.signIn;
import static com.bravano.vvportal.fragment.PersonalPagesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.listener.BookmarkListener;
import com.bravano.vvportal.stubserver.StubServer;
import com.bravano.vvportal.worker.FragmentNavigator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The store's own pages: the bookshelf tab, search, a category and a book's detail, against the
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

    /** The shelf lists the member's items; in edit mode an item is deleted from the stored shelf. */
    @Test
    public void shelfListsAndDeletesItems() throws Exception {
        DbConnection db = DbSessionManager.getInstance().openDatabase();
        try {
            insert(db, "book", "book_id", 101, "book_name", "The River Atlas", "book_charge", 3);
            insert(db, "book_shelf", "member_id", 501, "id", 101, "type", 1, "order_no", 1);
        } finally {
            DbSessionManager.getInstance().closeDatabase();
        }
        // The shelf is read when it opens, and again once its sync with the server is done.
        final int[] reads = {0};
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reads[0]++;
            }
        }, new IntentFilter("bs_return_data"));
        PersonalPagesTest.openTab(activity, R.string.tab_bookshelf);
        final RecyclerView list = activity.findViewById(R.id.rv_book_shelf);
        waitFor(() -> reads[0] >= 2 && list.getChildCount() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View cell = list.getChildAt(1);
        assertEquals("The River Atlas", ((TextView) cell.findViewById(R.id.tv_bookshelf_item_name)).getText().toString());

        cell.performLongClick();
        waitFor(() -> list.getChildAt(1).findViewById(R.id.btn_bookshelf_item_delete).getVisibility() == View.VISIBLE);
        click(list.getChildAt(1).findViewById(R.id.btn_bookshelf_item_delete));
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(0, count("SELECT COUNT(*) FROM book_shelf WHERE member_id = 501"));
    }

    /** A search shows the server's hits with their count, and the word is kept as a recent search. */
    @Test
    public void searchShowsResultsAndKeepsTheWord() throws Exception {
        FragmentNavigator.addSearchFragment(activity.getFragmentManager(), null, R.id.fl_store_page, book -> { });
        waitFor(() -> activity.findViewById(R.id.et_search_search) != null);
        ((EditText) activity.findViewById(R.id.et_search_search)).setText("river");
        waitFor(() -> "Search".contentEquals(((TextView) activity.findViewById(R.id.btn_search_search)).getText()));
        click(activity.findViewById(R.id.btn_search_search));

        waitFor(() -> activity.findViewById(R.id.tv_search_result_count) != null
                && "2 results".contentEquals(((TextView) activity.findViewById(R.id.tv_search_result_count)).getText()));
        waitFor(() -> count("SELECT COUNT(*) FROM search_record WHERE search_word = 'river'") == 1);
    }

    /** A category page shows the first page of its books from the server. */
    @Test
    public void categoryShowsItsBooks() throws Exception {
        Category travel = new Category();
        travel.id = 1;
        travel.name = "Travel";
        FragmentNavigator.addCategoryFragment(activity.getFragmentManager(), R.id.fl_store_page, travel,
                () -> activity.getFragmentManager().popBackStack(), new BookItemListener() { }, tag -> { }, null);
        waitFor(() -> activity.findViewById(R.id.rv_category_book) != null);
        final RecyclerView books = activity.findViewById(R.id.rv_category_book);
        waitFor(() -> books.getChildCount() == 2);
        assertEquals("The River Atlas", ((TextView) books.getChildAt(0).findViewById(R.id.tv_book_cell_name)).getText().toString());
        // The strip starts with the whole category, selected.
        assertTrue(((RecyclerView) activity.findViewById(R.id.rv_category_child)).getChildAt(0).isSelected());
    }

    /** A book's detail page shows what the server says of it. */
    @Test
    public void detailShowsTheBook() throws Exception {
        activity.openBookDetail(103, 1);
        waitFor(() -> activity.findViewById(R.id.tv_goods_detail_book_name) != null
                && "Mountain Tales".contentEquals(((TextView) activity.findViewById(R.id.tv_goods_detail_book_name)).getText()));
        assertEquals("Ana Moss", ((TextView) activity.findViewById(R.id.tv_goods_detail_book_author)).getText().toString().replace("Author: ", ""));
    }

    private static void insert(DbConnection db, String table, Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        db.insert(table, null, v);
    }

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
