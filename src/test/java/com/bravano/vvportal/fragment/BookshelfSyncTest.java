/*
 * Runs the store activity under Robolectric against a local StubServer, records purchases on that
 * server, and then checks what the bookshelf tab, its series popup and the purchases page list.
 * Each test starts the server and points the application's API URL at it before it builds the
 * activity. It waits for the guest member that start-up signs in, and it destroys the activity
 * before it stops the server. The click, openTab and waitFor helpers come from PersonalPagesTest
 * and run the main looper, so every wait here also delivers the server's replies. In turn,
 * PersonalPagesTest uses signInAsReader1 from this class.
 */
package com.bravano.vvportal.fragment;

import static com.bravano.vvportal.fragment.PersonalPagesTest.click;
import static com.bravano.vvportal.fragment.PersonalPagesTest.openTab;
import static com.bravano.vvportal.fragment.PersonalPagesTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.DialogFragment;
import android.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.account.dialog.LoginDialog;
import com.bravano.vvportal.account.dialog.LoginFlowTest;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The bookshelf tab syncs with the replacement server: what the member bought shows once the tab
 * opens (a book the app never stored too), a series on it opens its page of books (a bought
 * series' paid books open), a sign-in shows the new member's purchases, and a sync while an order
 * waits stores each purchase once.
 */
@RunWith(RobolectricTestRunner.class)
public class BookshelfSyncTest {

    @Test
    public void shelfShowsWhatTheServerRecordsForTheSignedInMember() throws Exception {
        LoginFlowTest.resetClickGuard();
        StubServer server = StubServer.start();
        VVPApplication app = VVPApplication.instance;
        // The URL has to be set before setup(), so that the start-up's guest request and page
        // request reach this server and not the configured one.
        app.serverConfig.apiServerUrl = server.baseUrl();
        ActivityController<BookStoreActivity> controller = Robolectric.buildActivity(BookStoreActivity.class).setup();
        BookStoreActivity activity = controller.get();
        // The start's guest member, and the store page (with the books and series it names) stored.
        waitFor(() -> app.user != null && server.calls.contains("requestPageData"));
        // One purchase goes to the guest now on the device (book 201) and one to member 501,
        // reader1 (book 103). The shelf should show the guest's purchase first, and reader1's only
        // after the sign-in further down.
        server.recordPurchase(app.user.id, 201);
        server.recordPurchase(501, 103);

        openTab(activity, R.string.tab_bookshelf);
        RecyclerView shelf = activity.findViewById(R.id.rv_book_shelf);
        // The wait reads the second child, so for a single purchase the shelf lays out two rows,
        // and the purchase sits at index 1.
        waitFor(() -> shelf.getChildCount() == 2 && "Water Books".equals(name(shelf.getChildAt(1))));
        click(shelf.getChildAt(1));
        // seriesPage returns null until the popup and its view exist, so the wait checks for null
        // before it counts the rows.
        waitFor(() -> seriesPage(activity) != null && seriesPage(activity).getChildCount() == 2);
        assertEquals("River Songs", name(seriesPage(activity).getChildAt(1)));
        // The bought series opens its paid book.
        assertEquals(activity.getString(R.string.bookshelf_download),
                ((TextView) seriesPage(activity).getChildAt(1).findViewById(R.id.btn_bookshelf_item_action)).getText().toString());
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("FRAG_BOOKSHELF_SERIES")).dismiss();

        // The series popup is dismissed first, so the sign-in starts from the bare store page.
        signInAsReader1(activity);
        // The id check alone is not enough, because the shelf must also refill: the same
        // single-purchase layout, now naming reader1's book instead of the guest's.
        waitFor(() -> app.user.id == 501 && shelf.getChildCount() == 2 && "Mountain Tales".equals(name(shelf.getChildAt(1))));
        controller.pause().stop().destroy();
        server.stop();
    }

    /** Signs "reader1" in with the password, through the sign-in dialog the home shows. */
    public static void signInAsReader1(BaseActivity activity) throws Exception {
        activity.showLoginDialog();
        // showLoginDialog adds the dialog under FRAG_LOGIN, and its pages are child fragments, so
        // each step polls loginPage until the next page's view exists.
        waitFor(() -> loginPage(activity, "FRAG_MAIN_LOGIN") != null);
        // On the main sign-in page, btn_third_login_2 leads to the account-and-password page,
        // FRAG_VVP_LOGIN.
        click(loginPage(activity, "FRAG_MAIN_LOGIN").findViewById(R.id.btn_third_login_2));
        waitFor(() -> loginPage(activity, "FRAG_VVP_LOGIN") != null);
        View form = loginPage(activity, "FRAG_VVP_LOGIN");
        ((EditText) form.findViewById(R.id.et_login_account)).setText("reader1");
        ((EditText) form.findViewById(R.id.et_login_password)).setText("secret1");
        click(form.findViewById(R.id.btn_login_login));
        // The sign-in is done only when both hold: the dialog has closed, and the application's
        // user is member 501.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("FRAG_LOGIN") == null && VVPApplication.instance.user.id == 501);
    }

    /** A purchase of a book that no store page shows (so the app has never stored it) is fetched and listed. */
    @Test
    public void purchaseOfABookNoPageShowsIsOnTheShelf() throws Exception {
        StubServer server = StubServer.start();
        VVPApplication app = VVPApplication.instance;
        app.serverConfig.apiServerUrl = server.baseUrl();
        ActivityController<BookStoreActivity> controller = Robolectric.buildActivity(BookStoreActivity.class).setup();
        // Only the guest is needed before the purchase is recorded; this test does not wait for
        // the store page.
        waitFor(() -> app.user != null);
        // Book 110 is on no store page, so the shelf can only name it by fetching the book itself.
        server.recordPurchase(app.user.id, 110);

        openTab(controller.get(), R.string.tab_bookshelf);
        RecyclerView shelf = controller.get().findViewById(R.id.rv_book_shelf);
        waitFor(() -> shelf.getChildCount() == 2 && "Heron Notes".equals(name(shelf.getChildAt(1))));
        controller.pause().stop().destroy();
        server.stop();
    }

    /** A shelf sync while an order waits for its payment's confirmation stores, and the purchases page lists, each purchase once. */
    @Test
    public void shelfSyncWithAnOrderWaitingLeavesEachPurchaseOnce() throws Exception {
        StubServer server = StubServer.start();
        VVPApplication app = VVPApplication.instance;
        app.serverConfig.apiServerUrl = server.baseUrl();
        ActivityController<BookStoreActivity> controller = Robolectric.buildActivity(BookStoreActivity.class).setup();
        BookStoreActivity activity = controller.get();
        waitFor(() -> app.user != null && server.calls.contains("requestPageData"));
        // All five purchases are recorded for member 501 before the sign-in, so reader1's first
        // sync already sees them.
        for (int id : new int[]{101, 102, 104, 105, 106}) server.recordPurchase(501, id);
        signInAsReader1(activity);
        View window = activity.getWindow().getDecorView();
        // Opens the Mountain Tales detail from the store window and starts buying it through the
        // Buy button.
        BookDetailPageTest.tap(BookDetailPageTest.find(window, "Mountain Tales"));
        waitFor(() -> BookDetailPageTest.find(window, "Buy") != null);
        click(BookDetailPageTest.find(window, "Buy"));
        // What the payment service may answer: the payment is being confirmed, so the order waits.
        PayTask.answer = "resultStatus={8000};memo={};result={}";
        try {
            // The pay dialog is found by its price. The finally block puts PayTask.answer back to
            // UNPAID whether or not this step fails, so later tests get an unpaid answer.
            click(BookDetailPageTest.shownPayDialog(activity, "¥4.00").findViewById(R.id.tv_pay_login_member_buy));
            // The wait goes on until book 103's stored payment status reads 4, the state that the
            // waiting answer above leads to.
            waitFor(() -> BookDetailPageTest.payStatus(103) == 4);
        } finally {
            PayTask.answer = PayTask.UNPAID;
        }

        // The shelf's sync asks for the purchase records twice; the server holds both replies, then lets
        // them go while the app's main thread is busy, so that they reach the app together.
        int records = Collections.frequency(new ArrayList<>(server.calls), "getConsumptionRecord");
        // The count of earlier getConsumptionRecord calls was taken before the tab opens, so the
        // loop below can tell when both new requests have been answered. The hold is set before
        // the tab opens so that neither reply can arrive early.
        server.heldActions.add("getConsumptionRecord");
        openTab(activity, R.string.tab_bookshelf);
        // heldCalls counts the requests the server is holding; a count of 2 means both of the
        // sync's requests are waiting.
        waitFor(() -> server.heldCalls.get() == 2);
        // Clearing heldActions releases the held replies.
        server.heldActions.clear();
        while (Collections.frequency(new ArrayList<>(server.calls), "getConsumptionRecord") < records + 2) Thread.sleep(10);
        // The test sleeps without idling the main looper, so both replies queue up and are handled
        // in the same next wait.
        Thread.sleep(200);
        RecyclerView shelf = activity.findViewById(R.id.rv_book_shelf);
        // Six is the shelf's count when each of the five recorded purchases appears once; a
        // purchase stored twice would raise it.
        waitFor(() -> shelf.getAdapter().getItemCount() == 6);
        openTab(activity, R.string.tab_personal);
        click(activity.findViewById(R.id.btn_personal_purchase));
        waitFor(() -> activity.findViewById(R.id.ptr_purchase) != null);
        // The pull-refresh layout wraps the list, and getRefreshView returns the RecyclerView
        // inside it.
        RecyclerView list = (RecyclerView) ((PullRefreshRecyclerView) activity.findViewById(R.id.ptr_purchase)).getRefreshView();
        waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.tv_purchase_title) != null);
        // Five rows, one for each recorded purchase, show that the doubled replies stored nothing
        // twice.
        assertEquals(5, list.getAdapter().getItemCount());
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Returns null for a row that has no name view, so the waits' equals checks on it fail instead
     * of throwing.
     */
    private static String name(View cell) {
        TextView name = cell.findViewById(R.id.tv_bookshelf_item_name);
        return name == null ? null : name.getText().toString();
    }

    /** A page of the login dialog, once it is shown. */
    private static View loginPage(BaseActivity activity, String tag) {
        LoginDialog login = (LoginDialog) activity.getFragmentManager().findFragmentByTag("FRAG_LOGIN");
        // Each step yields null until the dialog, its child page and that page's view exist, so
        // waitFor can poll this without a null check.
        Fragment page = login == null ? null : login.getChildFragmentManager().findFragmentByTag(tag);
        return page == null ? null : page.getView();
    }

    /** The shown page of the shelf series popup. */
    private static RecyclerView seriesPage(BookStoreActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("FRAG_BOOKSHELF_SERIES");
        // The popup's view is null before it is laid out, so that case is also mapped to null for
        // polling.
        return dialog == null || dialog.getView() == null ? null : dialog.getView().findViewById(R.id.rv_book_shelf_series);
    }
}
