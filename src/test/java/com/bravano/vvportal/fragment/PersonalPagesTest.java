/*
 * Runs the store activity under Robolectric against a local StubServer, with reader1 signed in and
 * the personal tab open, and then works through the pages that tab opens. setUp and tearDown frame
 * each test with a fresh server and activity. The static helpers click, waitFor, openTab, signIn
 * and awaitStartUp are shared with BookshelfSyncTest. Nothing moves unless the main looper runs,
 * so the helpers idle it in fixed steps and also sleep in real time, which lets replies from the
 * server's threads be posted. The checks read views, toasts or the local message table.
 */
package com.bravano.vvportal.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.account.dialog.LoginDialog;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.entity.KickMemberData;
import com.bravano.vvportal.filecache.AppPreferences;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The personal tab of the store and the pages it opens: messages and services from the
 * replacement server, purchases (an expired one asks to buy, its book stored or not), settings
 * (clear cache), about us, the agreement and the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalPagesTest {

    /**
     * Each test gets a fresh server, controller and activity from setUp. The sign-elsewhere test
     * swaps in a restarted controller and activity, and tearDown destroys whichever one is current
     * at the end.
     */
    private StubServer server;
    private BookStoreActivity activity;
    private ActivityController<BookStoreActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The device's storage is mounted, as on a phone (the host's default is none).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The API URL is set before the activity is built, so the start-up's own requests go to
        // this server.
        server = StubServer.start();
        VVPApplication app = VVPApplication.instance;
        app.serverConfig.apiServerUrl = server.baseUrl();
        controller = Robolectric.buildActivity(BookStoreActivity.class).setup();
        activity = controller.get();
        // The sign-in happens before the tab opens, so the personal tab is first drawn for
        // reader1.
        signIn(server, activity);
        openTab(activity, R.string.tab_personal);
    }

    @After
    public void tearDown() {
        // The activity is stopped first, and the server after it.
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Start-up signs a guest in and asks for the store's page (unless a stored one is fresh); once
     * it is done the member "reader1" signs in through the store's sign-in dialog.
     */
    public static void signIn(StubServer server, BookStoreActivity activity) throws Exception {
        // The start-up's requests are let through first, so the sign-in dialog opens after the
        // guest and page replies have been handled.
        awaitStartUp(server);
        BookshelfSyncTest.signInAsReader1(activity);
    }

    /** Waits for the start-up's requests (the guest, then the store's page) and lets their replies arrive. */
    public static void awaitStartUp(StubServer server) throws Exception {
        // Up to 100 rounds, each with 20 ms of looper time and 20 ms of real sleep, waiting for
        // the page request. If that request never comes, the loop simply ends and does not fail.
        for (int i = 0; i < 100 && !server.calls.contains("requestPageData"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Ten more rounds then add one second of looper time, so the replies to those requests are
        // delivered.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }

    /**
     * Shows a main tab of the store, as a tap on it does. The tabs show the names of the app info
     * stored when the store started, or the bundled names before there is one.
     */
    public static void openTab(BookStoreActivity activity, int titleRes) {
        ViewGroup tabs = activity.findViewById(R.id.ll_tabs);
        // The stored names cover the recommend, discover and bookshelf tabs. Any other resource
        // id, the personal tab included, is matched against the stored personal name.
        String stored = titleRes == R.string.tab_recommend ? AppPreferences.getPageRecName()
                : titleRes == R.string.tab_discover ? AppPreferences.getPageDisName()
                : titleRes == R.string.tab_bookshelf ? AppPreferences.getPageBsName() : AppPreferences.getPagePerName();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            CharSequence name = ((TextView) tabs.getChildAt(i)).getText();
            // A tab matches on either its stored name or its bundled name. The loop does not stop
            // at a match, so every tab that matches is tapped.
            if (stored.contentEquals(name) || activity.getString(titleRes).contentEquals(name)) {
                click(tabs.getChildAt(i));
            }
        }
        // One second of looper time lets the chosen tab's page be shown and its first requests go
        // out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void messagesAreFetchedListedAndReadOnTap() throws Exception {
        click(activity.findViewById(R.id.btn_personal_message));
        final RecyclerView list = list(R.id.ptr_message);
        // The server's two messages must both be in the adapter and laid out before the rows are
        // read.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);

        TextView title = list.getChildAt(0).findViewById(R.id.tv_message_title);
        assertEquals("New books", title.getText().toString());
        // The tapped first row is message 2: its read status turns to 1, while message 1 stays at
        // 0.
        click(list.getChildAt(0));
        waitFor(() -> readStatus(2) == 1);
        assertEquals(0, readStatus(1));
    }

    /** With the server gone, pulling the messages to refresh ends in a network error. */
    @Test
    public void messageRefreshWithoutTheServerShowsANetworkError() throws Exception {
        // The server stops only after setUp has signed in and opened the tab, so the message
        // refresh is the request that finds it gone.
        server.stop();
        click(activity.findViewById(R.id.btn_personal_message));
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("FRAG_MESSAGE") != null);
        ((MessageFragment) activity.getFragmentManager().findFragmentByTag("FRAG_MESSAGE")).onRefresh();
        // The failure shows up only as the latest toast, so the wait compares that toast with the
        // network error text.
        waitFor(() -> activity.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void servicesFollowTheReadJoinSwitch() throws Exception {
        click(activity.findViewById(R.id.btn_personal_service));
        final RecyclerView list = list(R.id.ptr_service);
        // The switch row and the empty row of the read list; the server's one service is to join.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2
                && list.getChildAt(1).findViewById(R.id.tv_service_title) == null);

        // Joining from the switch row moves the server's service into the read list, so the second
        // row gains a title.
        click(list.getChildAt(0).findViewById(R.id.tv_service_join));
        waitFor(() -> list.getChildCount() == 2 && list.getChildAt(1).findViewById(R.id.tv_service_title) != null);
        assertEquals("Reading club", ((TextView) list.getChildAt(1).findViewById(R.id.tv_service_title)).getText().toString());
    }

    /** A purchase the server knows of is stored and listed. */
    @Test
    public void purchasesListWhatTheServerRecorded() throws Exception {
        // The purchase is recorded after the sign-in; the purchases page fetches the records as it
        // opens, so book 104 is listed.
        server.recordPurchase(501, 104);
        click(activity.findViewById(R.id.btn_personal_purchase));
        final RecyclerView list = list(R.id.ptr_purchase);
        waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.tv_purchase_title) != null);
        assertEquals("Small Gardens", ((TextView) list.getChildAt(0).findViewById(R.id.tv_purchase_title)).getText().toString());
    }

    /** A purchase whose period has ended opens the book's detail, which offers to buy it again. */
    @Test
    public void expiredPurchaseAsksToBuy() throws Exception {
        // Book 102's recorded period has ended, so a tap on its row leads to a detail page whose
        // right action reads Buy and not a read or download action.
        server.recordPurchase(501, 102);
        click(activity.findViewById(R.id.btn_personal_purchase));
        final RecyclerView list = list(R.id.ptr_purchase);
        waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.tv_purchase_title) != null);
        click(list.getChildAt(0));
        waitFor(() -> "River Songs".equals(text(R.id.tv_goods_detail_book_name)) && "Buy".equals(text(R.id.btn_goods_detail_book_action_right)));
    }

    /** So does one of a book no store page shows, which the app never stored: its purchase record gives the period. */
    @Test
    public void expiredPurchaseOfABookNeverShownAsksToBuy() throws Exception {
        // Book 106 is on no store page, so the detail's name, and the period that decides the Buy
        // action, come from the purchase record.
        server.recordPurchase(501, 106);
        click(activity.findViewById(R.id.btn_personal_purchase));
        final RecyclerView list = list(R.id.ptr_purchase);
        waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.tv_purchase_title) != null);
        click(list.getChildAt(0));
        waitFor(() -> "Tide Tables".equals(text(R.id.tv_goods_detail_book_name)) && "Buy".equals(text(R.id.btn_goods_detail_book_action_right)));
    }

    @Test
    public void settingsClearTheCacheAndAboutUsShowsTheCompany() throws Exception {
        click(activity.findViewById(R.id.btn_personal_setting));
        waitFor(() -> activity.findViewById(R.id.rl_setting_cache) != null);
        // The page shows the cache size as it opens.
        waitFor(() -> text(R.id.tv_setting_cache_size).matches("\\d+\\.\\d\\dM"));
        // The wait on the size pattern comes first, so the later 0.00M really reflects the
        // clearing and not a page that has not yet measured.
        click(activity.findViewById(R.id.rl_setting_cache));
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("FRAG_CLEAR_CACHE") != null);
        DialogFragment confirm = (DialogFragment) activity.getFragmentManager().findFragmentByTag("FRAG_CLEAR_CACHE");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The size reaching 0.00M after the positive button shows that the cache was cleared and
        // measured again.
        waitFor(() -> "0.00M".equals(text(R.id.tv_setting_cache_size)));

        click(activity.findViewById(R.id.rl_setting_about));
        // The wait goes on until something follows the mail line's "E-mail: " prefix, that is,
        // until the page has filled in its company details.
        waitFor(() -> text(R.id.iv_about_us_company_mail).length() > "E-mail: ".length());
        assertEquals("Version 2.22.0", text(R.id.iv_about_us_company_version));

        // Back leaves About Us for the settings page, where the agreement row is looked up again.
        activity.onBackPressed();
        waitFor(() -> activity.findViewById(R.id.rl_setting_agreement) != null);
        click(activity.findViewById(R.id.rl_setting_agreement));
        waitFor(() -> activity.findViewById(R.id.webview_agreement) != null);
        // The shadow WebView reports the last URL loaded, here a page bundled in the app's assets.
        assertEquals("file:///android_asset/about/agreement.html",
                shadowOf((WebView) activity.findViewById(R.id.webview_agreement)).getLastLoadedUrl());
    }

    /** Back closes the settings page, and the Settings button opens it again. */
    @Test
    public void settingsOpenAgainAfterBackClosedThem() throws Exception {
        click(activity.findViewById(R.id.btn_personal_setting));
        waitFor(() -> activity.findViewById(R.id.rl_setting_cache) != null);
        activity.onBackPressed();
        // The page counts as closed only when its cache row has left the view tree.
        waitFor(() -> activity.findViewById(R.id.rl_setting_cache) == null);

        click(activity.findViewById(R.id.btn_personal_setting));
        waitFor(() -> activity.findViewById(R.id.rl_setting_cache) != null);
    }

    @Test
    public void profileShowsTheAccount() throws Exception {
        click(activity.findViewById(R.id.iv_personal_user_head));
        waitFor(() -> activity.findViewById(R.id.tv_edit_info_account) != null);
        // The personal tab's account text is still in the view tree beneath the profile page, so
        // both can be read by id.
        assertEquals("reader1", text(R.id.tv_personal_account));
        assertEquals("reader1", text(R.id.tv_edit_info_account));
        assertEquals("Male", text(R.id.tv_edit_info_gender));
    }

    /**
     * Signing out in the settings brings back the guest member of the start: the app asks for a
     * sign-in, and once that is closed the header offers it again.
     */
    @Test
    public void signOutReturnsToTheGuest() throws Exception {
        // The start-up guest object is kept before sign-out, so the later assertSame can show that
        // this same object is restored.
        KickMemberData guest = VVPApplication.instance.guestMember;
        assertEquals(2, guest.type);
        click(activity.findViewById(R.id.btn_personal_setting));
        waitFor(() -> activity.findViewById(R.id.btn_setting_logout) != null);
        click(activity.findViewById(R.id.btn_setting_logout));

        // The header's account text turns to sts_12013 once the guest is back.
        waitFor(() -> activity.getString(R.string.sts_12013).equals(text(R.id.tv_personal_account)));
        assertSame(guest, VVPApplication.instance.user);
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("FRAG_LOGIN") != null);
        LoginDialog dialog = (LoginDialog) activity.getFragmentManager().findFragmentByTag("FRAG_LOGIN");
        // The second child of the main sign-in page's title bar is the one tapped to close the
        // dialog, as the wait after the tap confirms.
        ViewGroup title = dialog.getChildFragmentManager().findFragmentByTag("FRAG_MAIN_LOGIN").getView().findViewById(R.id.pft_main_login);
        click(title.getChildAt(1));
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("FRAG_LOGIN") == null);
        // Tapping the header's account text opens the sign-in dialog again.
        click(activity.findViewById(R.id.tv_personal_account));
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("FRAG_LOGIN") != null);
    }

    /**
     * The member, restored at a restart, signs in again on another device: the next reply here that
     * checks the session (the search page's hot words) returns the store to the guest, with the
     * message, though the personal tab has not been opened since the start.
     */
    @Test
    public void memberSignedInElsewhereIsReturnedToTheGuest() throws Exception {
        // The signed-in member object is kept to tell when the restarted activity has set a
        // different one.
        KickMemberData signedIn = VVPApplication.instance.user;
        controller.pause().stop().destroy();
        // The application, its stored sign-in and the server all carry over, so this second
        // setup() is a restart of the store.
        controller = Robolectric.buildActivity(BookStoreActivity.class).setup();
        activity = controller.get();
        // The wait compares references, so it ends once start-up has set any new user object in
        // place of the one that was kept.
        waitFor(() -> VVPApplication.instance.user != signedIn);
        // The server now treats member 501 as signed in on another device, so its next session
        // check turns this device away.
        server.signInElsewhere(501);
        openTab(activity, R.string.tab_recommend);
        // The search entry is found by its title text inside stb_rec and tapped to open the search
        // page.
        click(BookDetailPageTest.find(activity.findViewById(R.id.stb_rec), activity.getString(R.string.title_search)));
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.screens_kicked_out)));
        // The application's user is the very guest object again, and not a copy of it.
        assertSame(VVPApplication.instance.guestMember, VVPApplication.instance.user);
        openTab(activity, R.string.tab_personal);
        waitFor(() -> activity.getString(R.string.sts_12013).equals(text(R.id.tv_personal_account)));
    }

    /** The replacement server refuses every activation code; the page says the code is not valid. */
    @Test
    public void activationShowsTheInvalidCodeRefusal() throws Exception {
        click(activity.findViewById(R.id.btn_personal_activate));
        waitFor(() -> activity.findViewById(R.id.et_activate) != null);
        ((EditText) activity.findViewById(R.id.et_activate)).setText("ABCD-1234");
        // The alert text must equal sts_16008 exactly; the code's text itself does not matter,
        // since every code is refused.
        click(activity.findViewById(R.id.btn_activate_commit));
        waitFor(() -> activity.getString(R.string.sts_16008).equals(text(R.id.tv_activate_alert)));
    }

    private RecyclerView list(int pullRefreshId) throws Exception {
        // Waits for the pull-refresh layout to appear and then returns the list inside it; if the
        // page never opens, waitFor fails here.
        waitFor(() -> activity.findViewById(pullRefreshId) != null);
        return (RecyclerView) ((PullRefreshRecyclerView) activity.findViewById(pullRefreshId)).getRefreshView();
    }

    private String text(int id) {
        View v = activity.findViewById(id);
        // A missing view yields an empty string instead of null, so the pattern match and length
        // checks can call methods on the result.
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    private int readStatus(int messageId) {
        // The connection comes from the session manager and is handed back in finally, even if the
        // query throws.
        DbConnection db = DbSessionManager.getInstance().openDatabase();
        try {
            Cursor c = db.rawQuery("SELECT message_read_status FROM message WHERE message_id =? AND member_id =?",
                    new String[]{String.valueOf(messageId), "501"});
            // A missing row for this message and member 501 yields -1, so it can never pass as the
            // unread value 0.
            int status = c.moveToFirst() ? c.getInt(0) : -1;
            c.close();
            return status;
        } finally {
            DbSessionManager.getInstance().closeDatabase();
        }
    }

    /**
     * Taps the view after a pause: the pages drop a tap that follows the last one too fast, and
     * the last one may have been in an earlier test (whose clock ran further).
     */
    public static void click(View view) {
        while (ClickUtil.isFastClick()) ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // One second of looper time runs any pending work before the tap itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
    }

    /** Runs the main looper (where replies and broadcasts arrive) until the condition holds, at most 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 rounds of 20 ms of looper time add up to a 10 s limit. The real 20 ms sleeps let the
        // server's threads post their replies between checks.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        // A last check runs after the loop, so a condition that became true during the final sleep
        // still passes; otherwise the test fails with this message.
        assertTrue("condition not met in time", condition.call());
    }
}
