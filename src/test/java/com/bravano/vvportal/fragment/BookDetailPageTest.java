/*
 * Drives BookStoreActivity against a local stub server to test the book detail page. setUp starts
 * the server, points the app at it, starts the activity and signs in. Pages open asynchronously,
 * so every step polls with waitFor. Views are found by their shown text, taps go to the nearest
 * clickable ancestor, and top() is the fragment in the store container. The static helpers (find,
 * tap, searchAndOpen, addToShelf, payStatus, shownPayDialog) are public or package-visible for use
 * by other page tests.
 */
package com.bravano.vvportal.fragment;

import static com.bravano.vvportal.fragment.PersonalPagesTest.click;
import static com.bravano.vvportal.fragment.PersonalPagesTest.openTab;
import static com.bravano.vvportal.fragment.PersonalPagesTest.signIn;
import static com.bravano.vvportal.fragment.PersonalPagesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.account.dialog.PayDialogFragment;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.recyclerfragment.RecyclerListFragment;
import com.bravano.vvportal.stubserver.StubServer;
import com.bravano.vvportal.viewer.activity.ViewerLoadingActivity;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.worker.ContentDialogs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Locale;

/**
 * A book's detail page, reached by a tap on the book in the store, against the replacement
 * server: what it offers for a free, a bought and a paid book, the buy dialog, related books and
 * tags, a course's lessons, its shelf state, and a free course collected there on the shelf.
 */
@RunWith(RobolectricTestRunner.class)
public class BookDetailPageTest {

    private StubServer server;
    private BookStoreActivity activity;
    /**
     * Tests that simulate a restart replace the controller, and tearDown destroys whichever
     * controller is current.
     */
    private ActivityController<BookStoreActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        VVPApplication.instance.serverConfig.apiServerUrl = server.baseUrl();
        // setup() takes the activity through create, start and resume, so its views exist when the
        // next line runs.
        controller = Robolectric.buildActivity(BookStoreActivity.class).setup();
        activity = controller.get();
        // The signed-in member is 501, the member whose purchases and orders the stub and
        // payStatus use.
        signIn(server, activity);
    }

    @After
    public void tearDown() {
        // The activity is destroyed before the server stops.
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * A free book is downloaded from its detail and added to the shelf; its related books and tags
     * are listed, and a related book that the server holds as bought opens.
     */
    @Test
    public void freeBookDownloadsAndBoughtBookOpens() throws Exception {
        openDetail("The River Atlas");
        // Book 101 is free, so the price line reads "Free" and the right button reads "Read free".
        assertEquals("Free", text(R.id.tv_goods_detail_book_count_text));
        assertEquals("Read free", text(R.id.btn_goods_detail_book_action_right));
        click(view(R.id.btn_goods_detail_book_action_right));
        // Tapping "Read free" starts the viewer loading screen for book 101 instead of opening a
        // dialog.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewerLoadingActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(101, viewer.getIntExtra("KEY_BOOK_ID", -1));
        assertEquals("Add to shelf", text(R.id.btn_goods_detail_book_action_left));
        click(view(R.id.btn_goods_detail_book_action_left));
        // Adding to the shelf is asynchronous, so the test waits for the label to change.
        waitFor(() -> "On the shelf".equals(text(R.id.btn_goods_detail_book_action_left)));

        // The purchase is recorded at this point, after the detail page has opened, so book 103
        // shows as owned when its detail page is opened next.
        server.recordPurchase(501, 103);
        waitFor(() -> find(top().getView(), "Mountain Tales") != null && find(top().getView(), "water") != null);
        assertTrue(find(top().getView(), "River Songs") != null && find(top().getView(), "maps") != null);
        tap(find(top().getView(), "Mountain Tales"));
        waitForDetail("Mountain Tales");
        assertEquals("Owned", text(R.id.tv_goods_detail_book_count_text));
        click(view(R.id.btn_goods_detail_book_action_right));
        // For an owned book, the right button opens the reader for book 103 directly.
        assertEquals(103, shadowOf(activity).getNextStartedActivity().getIntExtra("KEY_BOOK_ID", -1));
    }

    /** Buy opens the dialog with the book's price; the order the server makes stays unpaid and the book locked. */
    @Test
    public void paidBookBuyEndsUnpaid() throws Exception {
        openDetail("Mountain Tales");
        assertEquals("¥4.00", text(R.id.tv_goods_detail_book_count_text));
        assertEquals("Buy", text(R.id.btn_goods_detail_book_action_right));
        click(view(R.id.btn_goods_detail_book_action_right));

        // The buy dialog counts as shown only when it is visible and shows this book's price.
        View pay = shownPayDialog(activity, "¥4.00");
        assertEquals("Mountain Tales", ((TextView) pay.findViewById(R.id.tv_pay_item_name)).getText().toString());
        click(pay.findViewById(R.id.tv_pay_login_member_buy));
        waitFor(() -> server.calls.contains("getPayOrderInfo"));
        // The payment service has no app to pay with: the order ends failed, nothing is bought.
        waitFor(() -> payStatus(103) == 3);
        // The book is still not owned, so the button still offers Buy.
        assertEquals("Buy", text(R.id.btn_goods_detail_book_action_right));
    }

    /**
     * An order that the payment service left being confirmed (status 4) is checked with the server
     * again at the next start, which finds it paid.
     */
    @Test
    public void orderBeingConfirmedIsCheckedAgainAtTheNextStart() throws Exception {
        openDetail("Mountain Tales");
        click(view(R.id.btn_goods_detail_book_action_right));
        // What the payment service may answer: the payment is being confirmed, so the order waits.
        PayTask.answer = "resultStatus={8000};memo={};result={}";
        try {
            click(shownPayDialog(activity, "¥4.00").findViewById(R.id.tv_pay_login_member_buy));
            // Status 4 marks the order as waiting for confirmation.
            waitFor(() -> payStatus(103) == 4);
        } finally {
            PayTask.answer = PayTask.UNPAID;
        }
        // The server has it paid.
        server.recordPurchase(501, 103);

        // Destroying the activity and building a new one stands in for the next start of the app.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(BookStoreActivity.class).setup();
        waitFor(() -> {
            DbConnection conn = DbSessionManager.getInstance().openDatabase();
            // A buy_record row for member 501 and item 103 shows that the start re-checked the
            // waiting order and recorded the purchase.
            try (Cursor c = conn.rawQuery("SELECT id FROM buy_record WHERE member_id = 501 AND id = 103", null)) {
                return c.moveToFirst();
            } finally {
                DbSessionManager.getInstance().closeDatabase();
            }
        });
    }

    /** With a book, a related book and the book again open, adding the book to the shelf flips its lower page too. */
    @Test
    public void addingABookToTheShelfFlipsItsLowerPage() throws Exception {
        openDetail("The River Atlas");
        // This keeps the first detail page for The River Atlas so that it can be checked after
        // another page covers it.
        Fragment lower = top();
        waitFor(() -> find(top().getView(), "Mountain Tales") != null);
        tap(find(top().getView(), "Mountain Tales"));
        waitForDetail("Mountain Tales");
        waitFor(() -> find(top().getView(), "The River Atlas") != null);
        tap(find(top().getView(), "The River Atlas"));
        waitForDetail("The River Atlas");
        // Opening the book again creates a new detail page rather than returning to the lower one.
        assertTrue(top() != lower);

        click(view(R.id.btn_goods_detail_book_action_left));
        waitFor(() -> "On the shelf".equals(text(R.id.btn_goods_detail_book_action_left)));
        // The covered page's view must also show the new shelf state, although it is not on top.
        waitFor(() -> "On the shelf".contentEquals(((TextView) lower.getView().findViewById(R.id.btn_goods_detail_book_action_left)).getText()));
    }

    /** A tag of the book opens a search for it, which finds the books tagged so. */
    @Test
    public void tagOpensItsSearch() throws Exception {
        openDetail("The River Atlas");
        waitFor(() -> find(top().getView(), "water") != null);
        click(find(top().getView(), "water"));
        // The tag opens the search page with the tag already in its field.
        waitFor(() -> top() instanceof SearchFragment && top().getView() != null
                && "water".contentEquals(((TextView) top().getView().findViewById(R.id.et_search_search)).getText()));
        // The stub has two books tagged "water".
        waitFor(() -> activity.findViewById(R.id.tv_search_result_count) != null
                && "2 results".contentEquals(((TextView) activity.findViewById(R.id.tv_search_result_count)).getText()));
    }

    /**
     * A book the server no longer knows (opened as a message or a link opens one, by its id): the
     * page offers a retry, and a tap on the cover there does nothing.
     */
    @Test
    public void unknownBookOffersRetryAndItsCoverDoesNothing() throws Exception {
        // Book 999 is unknown to the stub, so the page shows its network error layout.
        activity.openBookDetail(999, 0);
        waitFor(() -> top() instanceof BookDetailFragment && top().getView() != null
                && view(R.id.layout_goods_detail_network_err).getVisibility() == View.VISIBLE);
        click(view(R.id.niv_goods_detail_book_cover));
        // No pay dialog is added under the FRAG_PAY tag.
        assertNull(activity.getFragmentManager().findFragmentByTag("FRAG_PAY"));
        assertEquals(View.VISIBLE, view(R.id.layout_goods_detail_network_err).getVisibility());
    }

    /** Share offers the book's name with its address: the app info's share address and the book's id. */
    @Test
    public void sharedBookTextCarriesItsAddress() throws Exception {
        // The store page pulled down fetches the app info (with the share address) again.
        ((RecyclerListFragment) activity.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_main + ":0")).onRefresh();
        // The share address arrives with the refreshed app info. Before that it is empty and the
        // shared text would lack it.
        waitFor(() -> !ContentDialogs.shareDomain().isEmpty());
        openDetail("The River Atlas");
        click(view(R.id.btn_goods_detail_book_share));
        // Share starts a chooser, which carries the actual send intent in EXTRA_INTENT.
        Intent send = shadowOf(VVPApplication.instance).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The text is the book name, a space, then the share address followed by the book id 101.
        assertEquals("The River Atlas https://share.localpress.example/book/101", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A course (on the second page of related books) has a lessons tab; a lesson tapped there opens the reader at it. */
    @Test
    public void courseTabListsItsLessons() throws Exception {
        openRelatedCourse();

        // Only a course shows this tab.
        assertEquals(View.VISIBLE, view(R.id.tab_goods_detail_book).getVisibility());
        waitFor(() -> find(top().getView(), "The test card") != null && find(top().getView(), "The colour bars") != null);
        tap(find(top().getView(), "The colour bars"));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(113, viewer.getIntExtra("KEY_BOOK_ID", -1));
        // 1132 is the lesson that was tapped, which belongs to course 113.
        assertEquals(1132, viewer.getIntExtra("KEY_BOOK_LESSON_ID", -1));
        // The loading screen starts the video player at that lesson, the course's second.
        ViewerLoadingActivity loading = Robolectric.buildActivity(ViewerLoadingActivity.class, viewer).setup().get();
        // The loading screen starts the player asynchronously, so the test waits for it and only
        // peeks without consuming the intent.
        waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
        // Lesson 1132 opens as currentLessonNo 2, the course's second lesson.
        assertEquals(2, ((CourseData) shadowOf(loading).getNextStartedActivity().getSerializableExtra("KEY_COURSE_DATA")).currentLessonNo);
    }

    /** A book added to the shelf still shows so when its detail opens again (the server does not know of it). */
    @Test
    public void bookOnTheShelfShowsSoWhenItsDetailOpensAgain() throws Exception {
        openDetail("The River Atlas");
        click(view(R.id.btn_goods_detail_book_action_left));
        waitFor(() -> "On the shelf".equals(text(R.id.btn_goods_detail_book_action_left)));
        // Going back closes the detail page so the next openDetail taps the book in the store
        // again.
        activity.onBackPressed();

        openDetail("The River Atlas");
        // The shelf state comes from local data, because the stub does not report this book as
        // shelved.
        assertEquals("On the shelf", text(R.id.btn_goods_detail_book_action_left));
    }

    /** A free course added to the shelf from its detail offers Download on the shelf, which fetches its lessons. */
    @Test
    public void freeCourseOnTheShelfDownloads() throws Exception {
        downloadFromTheShelf();
        // 4135 bytes is the length of the first lesson's video as the stub serves it.
        assertEquals(4135, FileCacheHelper.getHashedBookFile(113, "files/localpress/video/b113/l1.mp4").length());
    }

    /** A downloaded book removed from the shelf takes its files with it. */
    @Test
    public void removedDownloadedBookLeavesNoFiles() throws Exception {
        RecyclerView shelf = downloadFromTheShelf();
        // A long press on the course, the second child of the shelf, switches the item into its
        // delete mode.
        shelf.getChildAt(1).performLongClick();
        waitFor(() -> shelf.getChildAt(1).findViewById(R.id.btn_bookshelf_item_delete).getVisibility() == View.VISIBLE);
        click(shelf.getChildAt(1).findViewById(R.id.btn_bookshelf_item_delete));
        // Only the first shelf entry remains.
        waitFor(() -> shelf.getAdapter().getItemCount() == 1);
        // The course's folder under the book directory is removed together with its files.
        assertFalse(new File(FileCacheHelper.getBookDir(), "113").exists());
    }

    /** The course Tiny Films, added to the shelf from its detail and downloaded with the shelf's Download there: the shelf. */
    private RecyclerView downloadFromTheShelf() throws Exception {
        // The device's storage is mounted, as on a phone (the host's default is none).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Downloads go to the file server url that the app info sets, so the test waits until it
        // points at the stub.
        waitFor(() -> VVPApplication.instance.serverConfig.fileServerUrl.startsWith(server.baseUrl()));
        openRelatedCourse();
        click(view(R.id.btn_goods_detail_book_action_add_shelf));
        waitFor(() -> "On the shelf".equals(text(R.id.btn_goods_detail_book_action_add_shelf)));
        activity.onBackPressed();
        // Two back presses close the course page and the page of The River Atlas under it.
        activity.onBackPressed();
        openTab(activity, R.string.tab_bookshelf);
        RecyclerView shelf = activity.findViewById(R.id.rv_book_shelf);
        // The shelf must have two items, and the course's item must offer Download.
        waitFor(() -> shelf.getChildCount() == 2 && "Download".contentEquals(shelfAction(shelf).getText()));
        click(shelfAction(shelf));
        // The lessons' files arrive in order; the second lesson's video is the last.
        waitFor(() -> FileCacheHelper.getHashedBookFile(113, "files/localpress/video/b113/l2.mp4").length() == 2394);
        // The shelf is returned still showing, for tests that act on it afterwards.
        return shelf;
    }

    private static TextView shelfAction(RecyclerView shelf) {
        // Index 1 is the course's item in the two-item shelf.
        return shelf.getChildAt(1).findViewById(R.id.btn_bookshelf_item_action);
    }

    /** The course on the second page of The River Atlas's related books, opened by a tap. */
    private void openRelatedCourse() throws Exception {
        openDetail("The River Atlas");
        waitFor(() -> find(top().getView(), "Mountain Tales") != null);
        ((ViewPager) view(R.id.pager_goods_detail_book_relative)).setCurrentItem(1);
        // The course appears only after the related books pager has moved to its second page.
        waitFor(() -> find(top().getView(), "Tiny Films") != null);
        tap(find(top().getView(), "Tiny Films"));
        waitForDetail("Tiny Films");
    }

    /** The pay status of the signed-in member's order for the item, 0 when there is none. */
    static int payStatus(int itemId) {
        DbConnection db = DbSessionManager.getInstance().openDatabase();
        try {
            // pay_status belongs to the order row of member 501 for this item.
            Cursor c = db.rawQuery("SELECT pay_status FROM alipay WHERE member_id = 501 AND id = ?", new String[]{String.valueOf(itemId)});
            // The result is 0 when no order row exists.
            int status = c.moveToFirst() ? c.getInt(0) : 0;
            c.close();
            return status;
        } finally {
            DbSessionManager.getInstance().closeDatabase();
        }
    }

    /** The buy dialog's view, once it shows with this price. */
    static View shownPayDialog(Activity activity, String price) throws Exception {
        waitFor(() -> {
            PayDialogFragment dialog = (PayDialogFragment) activity.getFragmentManager().findFragmentByTag("FRAG_PAY");
            return dialog != null && dialog.getView() != null && dialog.getView().getVisibility() == View.VISIBLE
                    && price.contentEquals(((TextView) dialog.getView().findViewById(R.id.tv_pay_item_price)).getText());
        });
        // This runs only after the wait above has seen the dialog, so the fragment and its view
        // are present.
        return activity.getFragmentManager().findFragmentByTag("FRAG_PAY").getView();
    }

    /** A tap on the book in the store's rows. */
    private void openDetail(String name) throws Exception {
        // The store loads its rows asynchronously, so the test waits until a shown view carries
        // the name.
        waitFor(() -> find(activity.getWindow().getDecorView(), name) != null);
        tap(find(activity.getWindow().getDecorView(), name));
        waitForDetail(name);
    }

    private void waitForDetail(String name) throws Exception {
        // A non-empty price line means the book's data has been loaded, not merely that the
        // fragment exists.
        waitFor(() -> top() instanceof BookDetailFragment && top().getView() != null
                && name.contentEquals(((TextView) top().getView().findViewById(R.id.tv_goods_detail_book_name)).getText())
                && ((TextView) top().getView().findViewById(R.id.tv_goods_detail_book_count_text)).length() > 0);
    }

    /**
     * Searches the store for the book (by its name in lower case, which the search field then
     * shows, not the name) and taps it in the results: its detail page.
     */
    public static void searchAndOpen(BookStoreActivity activity, String name) throws Exception {
        View window = activity.getWindow().getDecorView();
        // The search entry is the view in stb_rec whose text is the search title string.
        click(find(activity.findViewById(R.id.stb_rec), activity.getString(R.string.title_search)));
        waitFor(() -> activity.findViewById(R.id.et_search_search) != null);
        ((EditText) activity.findViewById(R.id.et_search_search)).setText(name.toLowerCase(Locale.ROOT));
        click(activity.findViewById(R.id.btn_search_search));
        waitFor(() -> find(window, name) != null);
        tap(find(window, name));
        // "Add to shelf" only shows once the detail page of the tapped book has loaded.
        waitFor(() -> find(window, "Add to shelf") != null);
    }

    /** The book found by a search and added to the shelf from its detail page; back on the home page. */
    public static void addToShelf(BookStoreActivity activity, String name) throws Exception {
        View window = activity.getWindow().getDecorView();
        searchAndOpen(activity, name);
        click(find(window, "Add to shelf"));
        waitFor(() -> find(window, "On the shelf") != null);
        activity.onBackPressed();
        // The first back press closes the detail page and the second closes the search page.
        activity.onBackPressed();
    }

    /** A tap on the view, taken by the first of it and its parents that handles taps. */
    public static void tap(View view) {
        while (!view.isClickable()) view = (View) view.getParent();
        // The view here handles taps itself, because the loop above has walked up to the first
        // clickable one.
        click(view);
    }

    private Fragment top() {
        // fl_store_page holds the store's stack of pages, and the fragment shown in it is the one
        // on top.
        return activity.getFragmentManager().findFragmentById(R.id.fl_store_page);
    }

    private View view(int id) {
        // This finds the view only within the page on top, so views of covered pages are not
        // matched.
        return top().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The shown view with this text. */
    public static View find(View view, String text) {
        // The search is depth-first in child order and returns the first shown TextView whose text
        // equals the given text. Hidden views are never returned.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
