/*
 * Tests the book set home by starting the app twice against a StubServer whose app.json has
 * app_type rewritten. startHome's first start saves the app info; launch then builds the launcher
 * activity, which finishes and hands off to BookSetActivity. Activities started by other
 * activities are not brought up automatically: next takes the started intent from the shadow,
 * builds that activity and records it in screens for tearDown. choose opens the menu with a real
 * touch, settle lets late requests happen, and fetchedAhead and kickNotices count what the server
 * and the toasts saw.
 */
package com.bravano.vvportal.activity;

import static com.bravano.vvportal.fragment.BookDetailPageTest.find;
import static com.bravano.vvportal.fragment.BookDetailPageTest.tap;
import static com.bravano.vvportal.fragment.BookshelfSyncTest.signInAsReader1;
import static com.bravano.vvportal.fragment.PersonalPagesTest.click;
import static com.bravano.vvportal.fragment.PersonalPagesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.account.dialog.StoreSignInTest;
import com.bravano.vvportal.filecache.AppPreferences;
import com.bravano.vvportal.stubserver.StubServer;
import com.bravano.vvportal.viewer.activity.ViewerLoadingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The book set home of the single-book and series app types, against the replacement server
 * whose app info gives the type: the first start saves it and the next opens the home. A tap on
 * the set opens its content page, a book there its detail, whose tag shows its search; the side
 * menu switches to the personal page and back, where a bought series opens its detail.
 */
@RunWith(RobolectricTestRunner.class)
public class BookSetActivityTest {

    /**
     * Set by startHome, so each test must call startHome before tearDown stops it.
     */
    private StubServer server;
    /** The screens the test brought up: destroyed after it, so that none hears the next test's broadcasts. */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Empty preferences make the saved app info time zero, so startHome's wait is met only by
        // this test's first start.
        StoreSignInTest.useFreshPreferences();
    }

    @After
    public void tearDown() {
        // Only destroy is called, not pause and stop, since screens may hold controllers that were
        // only created.
        for (ActivityController<?> screen : screens) screen.destroy();
        server.stop();
    }

    /** The series app's package cover, then the first book of the set's content page: the page showing its detail. */
    private BookSetActivity openFirstBookOfTheSet(BookSetActivity home) throws Exception {
        // The home fills in after its data arrives, so the cover may not exist right after start.
        waitFor(() -> home.findViewById(R.id.iv_package_cover) != null);
        click(home.findViewById(R.id.iv_package_cover));
        BookSetActivity set = next(home, BookSetActivity.class);
        // Two children means both of the set's books from the server data are laid out, so
        // getChildAt(0) below is a real row.
        waitFor(() -> set.findViewById(R.id.rv_package_content) != null
                && ((RecyclerView) set.findViewById(R.id.rv_package_content)).getChildCount() == 2);
        // The first row's detail opens inside the same set activity, which is why that activity is
        // returned.
        click(((RecyclerView) set.findViewById(R.id.rv_package_content)).getChildAt(0));
        return set;
    }

    /** A series app: the package cover opens the set's content page, which lists its books; a free one opens and reads. */
    @Test
    public void seriesAppHomeOpensTheSetsBooks() throws Exception {
        // App type 4 is the series app; startHome waits until the home is up.
        BookSetActivity home = startHome(4);
        BookSetActivity set = openFirstBookOfTheSet(home);
        waitFor(() -> "The River Atlas".contentEquals(((TextView) set.findViewById(R.id.tv_goods_detail_book_name)).getText()));
        click(set.findViewById(R.id.btn_goods_detail_book_action_right));
        // The right action button of a free book starts the viewer with KEY_BOOK_ID; the -1
        // default makes a missing extra fail the check.
        assertEquals(101, next(set, ViewerLoadingActivity.class).getIntent().getIntExtra("KEY_BOOK_ID", -1));
    }

    /** The single-book app's banner, once the home fetched ahead the set's marked book, then a banner page: the set's content page. */
    private BookSetActivity openTheSetsPage(BookSetActivity home) throws Exception {
        // The adapter count is checked here, while on the set's page below the laid-out child
        // count is checked, because the caller clicks getChildAt(1) there.
        waitFor(() -> home.findViewById(R.id.vp_book_set_big_cover) != null
                && ((ViewPager) home.findViewById(R.id.vp_book_set_big_cover)).getAdapter().getCount() == 2);
        // Waiting for the fetch ahead means later counts of getBookInfoById already include it.
        waitFor(() -> server.calls.contains("getBookInfoById"));
        click(((ViewPager) home.findViewById(R.id.vp_book_set_big_cover)).getChildAt(0));
        BookSetActivity set = next(home, BookSetActivity.class);
        // Both banner pages must be laid out as children, not just known to the adapter, for the
        // clicks on getChildAt(0) and getChildAt(1) to reach a page.
        waitFor(() -> set.findViewById(R.id.vp_book_set_big_cover) != null
                && ((ViewPager) set.findViewById(R.id.vp_book_set_big_cover)).getChildCount() == 2);
        return set;
    }

    /**
     * A single-book app: the home's banner lists the set's books and fetches ahead the one the
     * server marks so (book_open); a banner page opens the set's content page, whose books open.
     */
    @Test
    public void singleBookAppHomeOpensTheSetsBooks() throws Exception {
        BookSetActivity set = openTheSetsPage(startHome(1));
        click(((ViewPager) set.findViewById(R.id.vp_book_set_big_cover)).getChildAt(0));
        waitFor(() -> set.findViewById(R.id.tv_goods_detail_book_name) != null
                && ((TextView) set.findViewById(R.id.tv_goods_detail_book_name)).length() > 0);
    }

    /**
     * The set's book the server marks (101) is fetched ahead once: not again as the set's page opens,
     * nor is 102 once its detail was seen there; the app started again fetches 101 once more, and
     * still not 102.
     */
    @Test
    public void setsMarkedBookIsFetchedAheadOnceAStart() throws Exception {
        BookSetActivity set = openTheSetsPage(startHome(1));
        // The second page is book 102, whose detail shows River Songs.
        click(((ViewPager) set.findViewById(R.id.vp_book_set_big_cover)).getChildAt(1));
        waitFor(() -> set.findViewById(R.id.tv_goods_detail_book_name) != null
                && "River Songs".contentEquals(((TextView) set.findViewById(R.id.tv_goods_detail_book_name)).getText()));
        // Without settling, a second fetch still in flight could arrive after the count and be
        // missed.
        settle();
        assertEquals(1, fetchedAhead());
        // With the app type already saved, a launcher start goes straight to the home, which
        // fetches 101 ahead again.
        launch();
        // Waiting for at least 2, settling, then asserting exactly 2 shows there was no third
        // fetch, so 102 was not fetched.
        waitFor(() -> fetchedAhead() >= 2);
        settle();
        assertEquals(2, fetchedAhead());
    }

    /**
     * A session ended elsewhere while the home and the set's page are open (the member signed in
     * there, then searched a tag of a book's detail): one notice and one sign-out.
     */
    @Test
    public void sessionEndedElsewhereIsToldOnceWithTheSetsPageOpen() throws Exception {
        BookSetActivity set = openTheSetsPage(startHome(1));
        // signIn leaves the personal page showing, so the menu's primary choice brings the set's
        // page back before its banner is clicked.
        signIn(set);
        choose(set, R.id.btn_book_set_menu_primary);
        click(((ViewPager) set.findViewById(R.id.vp_book_set_big_cover)).getChildAt(0));
        waitFor(() -> find(set.getWindow().getDecorView(), "water") != null);
        // A one-element array lets the anonymous receiver increment the count.
        int[] signOuts = {0};
        BroadcastReceiver counter = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                signOuts[0]++;
            }
        };
        LocalBroadcastManager.getInstance(set).registerReceiver(counter, new IntentFilter("logout_success"));
        // The server ends member 501's session, so the next request made as that member is
        // refused.
        server.signInElsewhere(501);
        // Searching the tag is the request that meets the ended session.
        click(find(set.getWindow().getDecorView(), "water"));
        waitFor(() -> kickNotices() > 0);
        // Settling gives the home and the set's page time to show a second notice or sign out
        // twice, which the exact counts below would catch.
        settle();
        LocalBroadcastManager.getInstance(set).unregisterReceiver(counter);
        // After the sign-out the current member is the same guest object the app kept, not a copy.
        assertSame(VVPApplication.instance.guestMember, VVPApplication.instance.user);
        assertEquals(1, kickNotices());
        assertEquals(1, signOuts[0]);
    }

    /**
     * In a series app a tag of a book's detail shows the search results, and a series the member
     * bought, in Menu, Personal, Purchases, opens its detail.
     */
    @Test
    public void tagSearchAndBoughtSeriesOpenInTheHome() throws Exception {
        BookSetActivity home = startHome(4);
        BookSetActivity set = openFirstBookOfTheSet(home);
        waitFor(() -> find(set.getWindow().getDecorView(), "water") != null);
        click(find(set.getWindow().getDecorView(), "water"));
        waitFor(() -> set.findViewById(R.id.tv_search_result_count) != null
                && "2 results".contentEquals(((TextView) set.findViewById(R.id.tv_search_result_count)).getText()));

        // The purchase of series 201 by member 501 is recorded before sign-in, so the purchase
        // list fetched afterwards includes it.
        server.recordPurchase(501, 201);
        signIn(home);
        // signIn leaves the home on the personal page, where the purchases button is.
        click(home.findViewById(R.id.btn_personal_purchase));
        waitFor(() -> home.findViewById(R.id.ptr_purchase) != null && find(home.findViewById(R.id.ptr_purchase), "Water Books") != null);
        tap(find(home.findViewById(R.id.ptr_purchase), "Water Books"));
        waitFor(() -> home.findViewById(R.id.stb_series_detail) != null
                && find(home.findViewById(R.id.stb_series_detail), "Water Books") != null);
    }

    /** Menu, Personal shows the personal page; the Menu button, over it, then takes the user back to the set. */
    @Test
    public void menuSwitchesToThePersonalPageAndBack() throws Exception {
        BookSetActivity home = startHome(4);
        choose(home, R.id.btn_book_set_menu_personal);
        waitFor(() -> home.findViewById(R.id.btn_personal_message) != null);
        // The personal page hides the set's page container rather than removing it.
        assertEquals(View.GONE, home.findViewById(R.id.fl_book_set_page).getVisibility());
        choose(home, R.id.btn_book_set_menu_primary);
        assertEquals(View.VISIBLE, home.findViewById(R.id.fl_book_set_page).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.fl_book_set_personal).getVisibility());
    }

    /** Menu, Personal, the account: the sign-in dialog, where reader1 signs in. */
    private static void signIn(BookSetActivity screen) throws Exception {
        choose(screen, R.id.btn_book_set_menu_personal);
        waitFor(() -> screen.findViewById(R.id.tv_personal_account) != null);
        click(screen.findViewById(R.id.tv_personal_account));
        waitFor(() -> screen.getFragmentManager().findFragmentByTag("FRAG_LOGIN") != null);
        signInAsReader1(screen);
    }

    /** The main looper and the app's threads run on for 3 s, so that requests the app would still make are made. */
    private static void settle() throws Exception {
        // 100 rounds of 30 ms make 3 s: idleFor moves the looper's clock and runs due tasks, and
        // the sleep gives background threads real time.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            Thread.sleep(30);
        }
    }

    /** How many times the notice of a session ended elsewhere has been shown. */
    private static long kickNotices() {
        // A toast's text is read from its shadow's text field by reflection, then compared with
        // the kicked-out string.
        String notice = VVPApplication.instance.getString(R.string.screens_kicked_out);
        return shadowOf(VVPApplication.instance).getShownToasts().stream()
                .filter(toast -> notice.equals(ReflectionHelpers.getField(shadowOf(toast), "text"))).count();
    }

    /** How many books the app has fetched ahead (the reader's getBookInfoById). */
    private int fetchedAhead() {
        // The server's threads add to calls while the test reads it, so it is counted under the
        // list's own lock.
        synchronized (server.calls) {
            return Collections.frequency(server.calls, "getBookInfoById");
        }
    }

    /** The app started twice against a server whose app info gives the type: the second start goes on to the home. */
    private BookSetActivity startHome(int appType) throws Exception {
        // Rewrites app_type 3 in app.json; 1 gives the single-book app and 4 the series app.
        server = StoreSignInTest.startWithAppInfo("\"app_type\": 3", "\"app_type\": " + appType);
        VVPApplication app = VVPApplication.instance;
        app.serverConfig.apiServerUrl = server.baseUrl();
        // The first start goes through the store activity, which fetches and saves the app info.
        screens.add(Robolectric.buildActivity(BookStoreActivity.class).setup());
        // Both the saved app info time and a member must be set before the second start can go on
        // to the home.
        waitFor(() -> AppPreferences.getAppInfoTime() != 0 && app.user != null);
        return launch();
    }

    /** The app started from the launcher: the home the app's type gives. */
    private BookSetActivity launch() throws Exception {
        VVPApplication app = VVPApplication.instance;
        // The launch intent names the manifest's launcher activity, which is loaded by name and
        // built with that intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> start = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).create();
        screens.add(start);
        Activity launcher = start.get();
        assertTrue(launcher.isFinishing());
        return next(launcher, BookSetActivity.class);
    }

    /** The activity that the given one started, brought up. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes and removes the next started intent from the shadow's queue; with none, the lookup
        // below throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the new activity through create, start and resume, as the platform would.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** A finger's tap on the Menu button, given to the screen (so the view on top there takes it), then on a choice of the menu. */
    private static void choose(BookSetActivity home, int choice) throws Exception {
        View menu = home.findViewById(R.id.btn_book_set_menu);
        int[] at = new int[2];
        menu.getLocationInWindow(at);
        // The centre of the Menu button in window coordinates, where both touch events land.
        float x = at[0] + menu.getWidth() / 2f, y = at[1] + menu.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View screen = home.getWindow().getDecorView();
        // Down and up at the same point, 50 ms apart, sent through the decor view, whose touch
        // dispatch picks the receiving view.
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The menu counts as open only once its fragment exists and has created its view.
        waitFor(() -> home.getFragmentManager().findFragmentByTag("FRAG_BOOK_SET_MENU") != null
                && ((DialogFragment) home.getFragmentManager().findFragmentByTag("FRAG_BOOK_SET_MENU")).getView() != null);
        click(((DialogFragment) home.getFragmentManager().findFragmentByTag("FRAG_BOOK_SET_MENU")).getView().findViewById(choice));
        // Waiting for the menu to close keeps later lookups from finding views under it.
        waitFor(() -> home.getFragmentManager().findFragmentByTag("FRAG_BOOK_SET_MENU") == null);
    }
}
