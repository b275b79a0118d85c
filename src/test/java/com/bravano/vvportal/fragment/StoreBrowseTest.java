/*
 * Drives BookStoreActivity under Robolectric against a StubServer that each test starts, with the
 * app's API address pointed at it and a member signed in before the test body runs. Each test taps
 * views found by their text, then polls the main looper through PersonalPagesTest.waitFor until a
 * view, a request count or a local database value reaches what it expects. The checks fall on the
 * views, on the WebView's shadow, or on single-value SQL queries. The helpers at the end serve
 * every test: list reaches the RecyclerView of a pager page by its fragment tag, find walks the
 * view tree, drag scrolls a list, and count reads the database.
 */
package com.bravano.vvportal.fragment;

import static com.bravano.vvportal.fragment.PersonalPagesTest.click;
import static com.bravano.vvportal.fragment.PersonalPagesTest.signIn;
import static com.bravano.vvportal.fragment.PersonalPagesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Store jobs reached from the launcher by taps, against the replacement server: a category from
 * the Discover tab, a news row's web page, a series' detail from a Recommend row, and the search's
 * recent words.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp-mdpi")
public class StoreBrowseTest {

    /**
     * A fresh stub per test, so its recorded calls and held actions start empty each time.
     */
    private StubServer server;
    private BookStoreActivity activity;
    private ActivityController<BookStoreActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        VVPApplication.instance.serverConfig.apiServerUrl = server.baseUrl();
        controller = Robolectric.buildActivity(BookStoreActivity.class).setup();
        activity = controller.get();
        // Signing in comes after setup, so the sign-in runs against an activity that is already
        // created and resumed.
        signIn(server, activity);
    }

    @After
    public void tearDown() {
        // The activity is taken through its lifecycle in order and destroyed before the server
        // stops.
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * The Discover tab shows its category, news and journal rows. The category row opens Travel: its strip (the whole category, then Deltas)
     * and its first page; scrolling on loads the second page, and the empty third one records the
     * count shown, which a pull on the Discover tab keeps.
     */
    @Test
    public void categoryFromDiscoverLoadsPageAfterPage() throws Exception {
        PersonalPagesTest.openTab(activity, R.string.tab_discover);
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so
        // position 1 of vp_main is the Discover page and position 0 is Recommend.
        RecyclerView discover = list("android:switcher:" + R.id.vp_main + ":1", R.id.ptr_discover);
        // Waits for the server's category row to be bound before the other rows of the same page
        // are checked.
        waitFor(() -> find(discover, R.id.tv_discover_category_title, "Travel") != null);
        assertNotNull(find(discover, R.id.tv_discover_category_child_name, "Deltas"));
        // The page's news and journal rows show the server's web links.
        assertNotNull(find(discover, 0, "Readings at the library"));
        assertNotNull(find(discover, 0, "Quarterly, spring issue"));
        click(find(discover, R.id.tv_discover_category_title, "Travel"));

        // The category page is a new view, so it is looked up through the activity once the click
        // has opened it.
        waitFor(() -> activity.findViewById(R.id.rv_category_book) != null);
        RecyclerView books = activity.findViewById(R.id.rv_category_book);
        // Two attached cells: the first page of the category's books.
        waitFor(() -> books.getChildCount() == 2);
        assertNotNull(find(activity.findViewById(R.id.rv_category_child), R.id.tv_category_child_name, "Deltas"));

        // A drag near the list's end asks for the next page, so the adapter goes from 2 to 4
        // items.
        drag(books);
        waitFor(() -> books.getAdapter().getItemCount() == 4);
        assertNotNull(find(books, R.id.tv_book_cell_name, "Delta Walks"));
        // This third request gets an empty page, and only then does the count of 4 appear in
        // category_new for category 1.
        drag(books);
        waitFor(() -> count("SELECT category_open_book_count FROM category_new WHERE category_id = 1") == 4);

        // Back on Discover, a pull fetches its page again: the count recorded stays.
        activity.onBackPressed();
        // The request count is taken before the pull, so a larger value later proves that the pull
        // made a new request.
        int asked = pageRequests();
        // The Discover list sits inside its PullRefreshRecyclerView, which is the view that
        // receives the pull gesture.
        PullRefreshRecyclerView pull = (PullRefreshRecyclerView) discover.getParent();
        StoreHomeTest.pull(pull);
        // Waiting for the refresh to end as well as for the request means the new page's data has
        // been handled before the count is read again.
        waitFor(() -> pageRequests() > asked && !pull.isRefreshing());
        assertEquals(4, count("SELECT category_open_book_count FROM category_new WHERE category_id = 1"));
    }

    /** The app info says web pages open in the app: a news row, not the first, opens its own address there. */
    @Test
    public void newsRowOpensItsAddressInTheApp() throws Exception {
        PersonalPagesTest.openTab(activity, R.string.tab_discover);
        RecyclerView discover = list("android:switcher:" + R.id.vp_main + ":1", R.id.ptr_discover);
        waitFor(() -> find(discover, R.id.tv_news_item_title, "Readings at the library") != null);
        // The tap goes to the title's parent, the row that holds the title.
        click((View) find(discover, R.id.tv_news_item_title, "Readings at the library").getParent());

        waitFor(() -> activity.findViewById(R.id.wv_web_url) != null);
        // The WebView's shadow records the last address it was asked to load, so this shows the
        // row's own link reached the in-app page.
        assertEquals("https://news.localpress.example/readings",
                shadowOf((WebView) activity.findViewById(R.id.wv_web_url)).getLastLoadedUrl());
        assertNotNull(find(activity.findViewById(R.id.pft_web_url), 0, "Readings at the library"));
        // No activity was started, so the address was not handed to another app.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Counts "requestPageData" entries while holding the list's monitor, the same lock that
     * StoreHomeTest.calls takes on this list.
     */
    private int pageRequests() {
        synchronized (server.calls) {
            return java.util.Collections.frequency(server.calls, "requestPageData");
        }
    }

    /** A series cell of the Collections row opens the series' detail; its Buy ends with nothing paid. */
    @Test
    public void seriesDetailShowsItsBuyButtonAndBuyingEndsUnpaid() throws Exception {
        // Position 0 of the pager is the Recommend page.
        RecyclerView home = list("android:switcher:" + R.id.vp_main + ":0", R.id.ptr_recommend);
        waitFor(() -> find(home, R.id.tv_micro_item, "Water Books") != null);
        click((View) find(home, R.id.tv_micro_item, "Water Books").getParent());

        // The buttons show once the detail is there: the series is a magazine, bought by nobody.
        waitFor(() -> activity.findViewById(R.id.btn_series_detail_right) != null
                && activity.getString(R.string.sts_13011).contentEquals(((TextView) activity.findViewById(R.id.btn_series_detail_right)).getText()));
        // The series detail's title bar carries the series name.
        assertNotNull(find(activity.findViewById(R.id.stb_series_detail), 0, "Water Books"));
        TextView buy = activity.findViewById(R.id.btn_series_detail_right);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_series_detail_btn_group).getVisibility());
        assertEquals(activity.getString(R.string.sts_11011),
                ((TextView) activity.findViewById(R.id.btn_series_detail_left)).getText().toString());

        // Buy opens the dialog with the periodical's active period; the order the server makes stays unpaid.
        click(buy);
        // shownPayDialog returns the pay dialog once it shows the given price.
        View pay = BookDetailPageTest.shownPayDialog(activity, "¥6.00");
        assertEquals("Water Books", ((TextView) pay.findViewById(R.id.tv_pay_item_name)).getText().toString());
        click(pay.findViewById(R.id.tv_pay_login_member_buy));
        // The order for item 201 is followed until BookDetailPageTest.payStatus reports 3. The
        // button text and the empty buy_record that follow both show nothing was bought.
        waitFor(() -> BookDetailPageTest.payStatus(201) == 3);
        assertEquals(activity.getString(R.string.sts_13011), buy.getText().toString());
        // No purchase row was stored for 201.
        assertEquals(0, count("SELECT COUNT(*) FROM buy_record WHERE id = 201"));
    }

    /**
     * A series collected on another screen while its detail page still waits for the server: the
     * page takes the news, and shows the detail once it arrives.
     */
    @Test
    public void seriesCollectedElsewhereWhileItsDetailLoadsStillShows() throws Exception {
        // The stub holds every requestSeriesDetail call until this action is removed, so the
        // detail page stays waiting for its data.
        server.heldActions.add("requestSeriesDetail");
        RecyclerView home = list("android:switcher:" + R.id.vp_main + ":0", R.id.ptr_recommend);
        waitFor(() -> find(home, R.id.tv_micro_item, "Water Books") != null);
        click((View) find(home, R.id.tv_micro_item, "Water Books").getParent());
        // Both conditions together mean the detail page is built and its request is being held by
        // the server.
        waitFor(() -> activity.findViewById(R.id.btn_series_detail_right) != null && server.heldCalls.get() > 0);

        // The collection broadcast for series 201 is sent while the detail request is still held.
        BroadcastHelper.notifySeriesDetailCollAdded(201);
        // Idling the main looper delivers the broadcast before the server is allowed to answer.
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the held actions lets the stub answer the held request, so the detail data
        // arrives after the broadcast.
        server.heldActions.clear();
        waitFor(() -> activity.getString(R.string.sts_13011).contentEquals(((TextView) activity.findViewById(R.id.btn_series_detail_right)).getText()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_series_detail_btn_group).getVisibility());
    }

    /** A word searched is listed as recent once the search is back on its first page; Clear empties the list. */
    @Test
    public void searchIsListedAsRecentThenCleared() throws Exception {
        // The search entry in the Recommend title bar is found by the search title's text.
        click(find(activity.findViewById(R.id.stb_rec), 0, activity.getString(R.string.title_search)));
        waitFor(() -> activity.findViewById(R.id.et_search_search) != null);
        ((EditText) activity.findViewById(R.id.et_search_search)).setText("river");
        click(activity.findViewById(R.id.btn_search_search));
        // "2 results" is the count the stub's search returns for "river".
        waitFor(() -> activity.findViewById(R.id.tv_search_result_count) != null
                && "2 results".contentEquals(((TextView) activity.findViewById(R.id.tv_search_result_count)).getText()));
        // The search is stored once for member 501. The == 1 check would fail if the word were
        // recorded twice.
        waitFor(() -> count("SELECT COUNT(*) FROM search_record WHERE member_id = 501 AND search_word = 'river'") == 1);

        // Delete takes the search back to its first page, which lists the recent words.
        click(activity.findViewById(R.id.btn_search_delete));
        ViewGroup recent = activity.findViewById(R.id.ll_search_primary_last_search);
        waitFor(() -> find(recent, R.id.tv_search_record, "river") != null);

        click(activity.findViewById(R.id.tv_search_clear));
        // Clear empties both the shown list and the stored rows for the member.
        waitFor(() -> recent.getChildCount() == 0 && count("SELECT COUNT(*) FROM search_record WHERE member_id = 501") == 0);
    }

    /**
     * Pager pages can exist before their views do, so the wait requires both the fragment and its
     * view.
     */
    private RecyclerView list(String tag, int pullRefreshId) throws Exception {
        waitFor(() -> activity.getFragmentManager().findFragmentByTag(tag) != null
                && activity.getFragmentManager().findFragmentByTag(tag).getView() != null);
        View page = activity.getFragmentManager().findFragmentByTag(tag).getView();
        // getRefreshView unwraps the RecyclerView that the pull-refresh layout holds.
        return (RecyclerView) ((PullRefreshRecyclerView) page.findViewById(pullRefreshId)).getRefreshView();
    }

    /** A finger drawn up over the list's empty lower part, as a user scrolls on to its end. */
    private static void drag(View list) {
        // All event times count from one uptime reading, so the gesture's timing stays the same
        // from run to run.
        long t = SystemClock.uptimeMillis();
        // The finger starts 20px above the list's bottom edge, at its horizontal centre.
        float x = list.getWidth() / 2f, y = list.getHeight() - 20;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, each 40px higher and 10ms later: 400px up over 100ms.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
        }
        // The finger is lifted at 200ms, at the last move's position of 400px above the start.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y - 400, 0));
    }

    /** The text view under root with the id (any id for 0) and the text, or null. */
    private static TextView find(View root, int id, String text) {
        // A view matches when it is a TextView, has the id (or the id is 0), and shows exactly the
        // text. contentEquals compares the CharSequence without needing a String.
        if (root instanceof TextView && (id == 0 || root.getId() == id) && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        // The search goes depth-first through the children in order, and the first match wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), id, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Returns the first column of the first row, or 0 when the query gives no rows.
     */
    private static int count(String sql) {
        DbConnection db = DbSessionManager.getInstance().openDatabase();
        try {
            Cursor c = db.rawQuery(sql, null);
            int n = c.moveToFirst() ? c.getInt(0) : 0;
            c.close();
            return n;
        } finally {
            // Every openDatabase is paired with a closeDatabase, even when the query throws.
            DbSessionManager.getInstance().closeDatabase();
        }
    }
}
