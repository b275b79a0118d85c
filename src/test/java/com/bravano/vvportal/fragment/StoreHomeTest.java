/*
 * Checks the store home by launching BookStoreActivity in each test against a StubServer started
 * before it. The Recommend page's RecyclerView is reached by its pager tag, and the checks cover
 * its row order, a pull-to-refresh, a series page opened through openSeries, and what survives
 * recreate(). This class has its own waitFor and settle, which poll the main looper with short
 * sleeps. waitFor stops on a condition, while settle just waits a fixed time for the start's
 * remaining work. StoreBrowseTest reuses pull for its own pull-to-refresh on the Discover page.
 */
package com.bravano.vvportal.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The store's home, launched from BookStoreActivity against the replacement server: the Recommend
 * tab's rows, pull to refresh, a series shown as a channel page, and the list position and row
 * pages kept across recreation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp-mdpi")
public class StoreHomeTest {

    /**
     * The controller stays null until a test calls launch(), and teardown checks for that.
     */
    private StubServer server;
    private ActivityController<BookStoreActivity> controller;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        VVPApplication.instance.serverConfig.apiServerUrl = server.baseUrl();
    }

    /** The store ends before the next test, and its background work with it. */
    @After
    public void stopServer() throws InterruptedException {
        // Destroys the activity only if a test launched one. Then settle lets posted work run
        // before the server stops.
        if (controller != null) controller.pause().stop().destroy();
        settle();
        server.stop();
    }

    private BookStoreActivity launch() {
        controller = Robolectric.buildActivity(BookStoreActivity.class).setup();
        return controller.get();
    }

    @Test
    public void recommendTabListsTheServerRowsInOrder() throws Exception {
        BookStoreActivity activity = launch();
        RecyclerView list = listOf(activity, "android:switcher:" + R.id.vp_main + ":0");
        // The four rows fit on the 2400dp-tall screen, so all of them are laid out, and rowTitles
        // can read every title from the attached children.
        waitFor(() -> list.getAdapter().getItemCount() == 4);

        // The rows of page 1 in stubs/server-data/channels.json, by view type and title.
        List<Integer> types = new ArrayList<>();
        // View types are read through the adapter by position, so rows that are not attached are
        // counted too.
        for (int i = 0; i < 4; i++) types.add(list.getAdapter().getItemViewType(i));
        assertEquals(Arrays.asList(1, 2, 4, 11), types);
        assertEquals(Arrays.asList("New this week", "Series", "Picks", "Collections"), rowTitles(list));
    }

    @Test
    public void pullToRefreshAsksTheServerAgain() throws Exception {
        BookStoreActivity activity = launch();
        RecyclerView list = listOf(activity, "android:switcher:" + R.id.vp_main + ":0");
        // The start is over: rows shown and a member set.
        waitFor(() -> list.getAdapter().getItemCount() == 4 && VVPApplication.instance.user != null);
        settle();
        // Baseline taken after settle, so requests still left from the start are not counted as
        // the pull's.
        int before = pageRequests();

        PullRefreshRecyclerView pull = (PullRefreshRecyclerView) list.getParent();
        pull(pull);

        waitFor(() -> pageRequests() > before && !pull.isRefreshing());
        // The refresh brings the same four rows back, not a second copy of them.
        assertEquals(4, list.getAdapter().getItemCount());
        // The pull also asks for the app info: the title bar shows its title and subtitle (app.json).
        View titleBar = ((View) pull.getParent()).findViewById(R.id.stb_rec);
        waitFor(() -> texts(titleBar).containsAll(Arrays.asList("Local Press Books", "Read anywhere")));
    }

    @Test
    public void seriesChannelPageListsItsBooks() throws Exception {
        BookStoreActivity activity = launch();
        RecyclerView home = listOf(activity, "android:switcher:" + R.id.vp_main + ":0");
        waitFor(() -> home.getAdapter().getItemCount() == 4);
        // Second channel of getChannels(1), the row that the order test shows titled "Series".
        Channel seriesRow = Channel.getCache().getChannels(1).get(1);

        activity.openSeries(201, "s201", 0, "Water Books", seriesRow);
        // openSeries puts a SeriesChannelFragment into fl_store_page, and the wait holds until the
        // fragment manager has committed it.
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.fl_store_page) instanceof SeriesChannelFragment);
        Fragment page = activity.getFragmentManager().findFragmentById(R.id.fl_store_page);
        RecyclerView list = (RecyclerView) ((PullRefreshRecyclerView) page.getView().findViewById(R.id.ptr_series_channel)).getRefreshView();
        waitFor(() -> texts(list).containsAll(Arrays.asList("The River Atlas", "River Songs")));
    }

    @Test
    @Config(qualifiers = "w360dp-h480dp-mdpi")
    public void scrollPositionAndRowPagesAreKeptAcrossRecreation() throws Exception {
        RecyclerView list = listOf(launch(), "android:switcher:" + R.id.vp_main + ":0");
        // After the start: a fresh load from the server puts the list back to its top.
        waitFor(() -> list.getAdapter().getItemCount() == 4 && VVPApplication.instance.user != null);
        settle();
        // The first row's pager is moved to page 2 at once, without animation, so recreation has a
        // page number to restore.
        first(list.getChildAt(0), ViewPager.class).setCurrentItem(2, false);
        // 700px brings a later row to the top, which the top > 0 check confirms.
        list.scrollBy(0, 700);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        int top = layout.findFirstVisibleItemPosition();
        assertTrue(top > 0);

        // recreate() builds a new activity and new fragments, so the list is looked up again
        // through controller.get().
        controller.recreate();
        RecyclerView again = listOf(controller.get(), "android:switcher:" + R.id.vp_main + ":0");
        LinearLayoutManager layoutAgain = (LinearLayoutManager) again.getLayoutManager();
        // The row that was on top is shown again (the list no longer starts at the first row).
        waitFor(() -> again.getAdapter().getItemCount() == 4 && layoutAgain.findFirstVisibleItemPosition() > 0
                && layoutAgain.findLastVisibleItemPosition() >= top);
        // Scrolling back makes the first row bind again, so the page read next comes from the
        // restored state.
        again.scrollToPosition(0);
        waitFor(() -> layoutAgain.findFirstVisibleItemPosition() == 0);
        assertEquals(2, first(again.getChildAt(0), ViewPager.class).getCurrentItem());
    }

    /**
     * Copies the list under its monitor, so iterating the copy later needs no lock.
     */
    private List<String> calls() {
        synchronized (server.calls) {
            return new ArrayList<>(server.calls);
        }
    }

    private int pageRequests() {
        int n = 0;
        for (String call : calls()) if (call.equals("requestPageData")) n++;
        return n;
    }

    /**
     * The view is read right after the fragment is found, and the RecyclerView is unwrapped from
     * its pull-refresh layout.
     */
    private static RecyclerView listOf(BookStoreActivity activity, String tag) throws InterruptedException {
        waitFor(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        View view = activity.getFragmentManager().findFragmentByTag(tag).getView();
        PullRefreshRecyclerView pull = (PullRefreshRecyclerView) view.findViewById(R.id.ptr_recommend);
        return (RecyclerView) pull.getRefreshView();
    }

    /** Drags down on the list by twice the trigger distance and lets go. */
    static void pull(View view) {
        // The finger starts 10px from the top at the horizontal centre, and every event time
        // counts from this one reading.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Ten moves at y = 40, 80 … 400, with times advancing the same way. That is a 390px drag
        // down over 400ms.
        for (int y = 40; y <= 400; y += 40) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // Lifted at 500ms at the last position. Letting go is what starts the refresh.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 400, 0));
    }

    /**
     * Only attached children are read. A row with no ChannelTitleBar adds nothing, and a title is
     * the text of the bar's first child.
     */
    private static List<String> rowTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ChannelTitleBar bar = first(list.getChildAt(i), ChannelTitleBar.class);
            if (bar != null) titles.add(((TextView) bar.getChildAt(0)).getText().toString());
        }
        return titles;
    }

    /**
     * Collects texts in pre-order: a view's own text before its children's.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /**
     * Pre-order search that also checks the view itself. It returns null when nothing under the
     * view has the type.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets the start's other requests (the Discover tab's rows) finish. */
    private static void settle() throws InterruptedException {
        // A fixed 25 rounds of idling with 20ms sleeps, about half a second, with no condition to
        // end early.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the condition holds: the data comes from worker threads and the server. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 20ms, about 20s, before giving up. The condition is checked
        // before each round.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle, then the assert, so a condition that never holds fails the test rather
        // than letting it pass.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}
