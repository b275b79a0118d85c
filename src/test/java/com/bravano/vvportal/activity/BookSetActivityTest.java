package com.bravano.vvportal.activity;

import static com.bravano.vvportal.fragment.PersonalPagesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.entity.KickMemberData;
import com.bravano.vvportal.filecache.AppPreferences;
import com.bravano.vvportal.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The book set home of a series shop: its page from the replacement server, and the side menu's
 * switch to the personal page and back; the launch of a book set app type.
 */
@RunWith(RobolectricTestRunner.class)
public class BookSetActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        VVPApplication app = VVPApplication.instance;
        app.serverConfig.apiServerUrl = server.baseUrl();
        app.appInfo.type = 4;
        app.user = new KickMemberData();
        app.user.id = 501;
        app.user.type = 1;
        app.user.identifier = "u501";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void bookSetPageShowsItsPackagesAndTheMenuSwitchesPages() throws Exception {
        final BookSetActivity activity = Robolectric.buildActivity(BookSetActivity.class).setup().get();
        waitFor(() -> !activity.getBookSetData().getBookSets().isEmpty());
        assertEquals("Book set", activity.getBookSetData().getBookSets().get(0).name);
        assertEquals(View.GONE, activity.findViewById(R.id.pb_book_set_loading).getVisibility());

        activity.onPersonalSelected();
        waitFor(() -> activity.findViewById(R.id.btn_personal_message) != null);
        assertEquals(View.GONE, activity.findViewById(R.id.fl_book_set_page).getVisibility());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_book_set_page).getVisibility());
    }

    /**
     * A single-book app (the type an app info saved): the launcher goes on to the book set home,
     * which lists the set's books and fetches ahead the one the server marks so (book_open).
     */
    @Test
    public void bookSetAppTypeStartsAtItsHome() throws Exception {
        AppPreferences.syncAppType(1);
        VVPApplication app = VVPApplication.instance;
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).create().get();
        Intent home = shadowOf(launcher).getNextStartedActivity();
        assertEquals(BookSetActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        final BookSetActivity activity = Robolectric.buildActivity(BookSetActivity.class, home).setup().get();
        waitFor(() -> activity.findViewById(R.id.vp_book_set_big_cover) != null
                && ((ViewPager) activity.findViewById(R.id.vp_book_set_big_cover)).getAdapter().getCount() == 2);
        waitFor(() -> server.calls.contains("getBookInfoById"));
    }
}
