/*
 * Tests the EPUB reader on the server's book 111. setUp signs in on a fresh StubServer and opens
 * the book's detail page by a search, so every test starts on that page. openReader taps Read
 * free, runs the loading screen, and builds the reader from the intent it starts. shown and label
 * read the WebView's last loaded file name and the page label. readRecord reads the stored reading
 * record back from the extra database.
 */
package com.bravano.vvportal.viewer.activity;

import static com.bravano.vvportal.fragment.PersonalPagesTest.click;
import static com.bravano.vvportal.fragment.PersonalPagesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.fragment.BookDetailPageTest;
import com.bravano.vvportal.recyclerfragment.RecyclerListFragment;
import com.bravano.vvportal.stubserver.StubServer;
import com.bravano.vvportal.worker.ContentDialogs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EpubActivityTest {

    /**
     * Started fresh for each test and stopped in tearDown.
     */
    private StubServer server;
    private ActivityController<BookStoreActivity> store;

    /** The app from its launcher on the replacement server, with a member and mounted storage: the book's detail, found by a search. */
    @Before
    public void setUp() throws Exception {
        // Set before the activity starts, so the app finds external storage mounted from its first
        // check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = StubServer.start();
        VVPApplication app = VVPApplication.instance;
        // Set before the store is set up, so its start-up calls go to this server.
        app.serverConfig.apiServerUrl = server.baseUrl();
        store = Robolectric.buildActivity(BookStoreActivity.class).setup();
        // The file server: from the app info, or (within the hour of an earlier test's) the stored one.
        waitFor(() -> app.user != null && app.serverConfig.fileServerUrl.startsWith(server.baseUrl()));
        BookDetailPageTest.searchAndOpen(store.get(), "Hills to the Sea");
    }

    @After
    public void tearDown() {
        // The activity closes before the server it talks to stops.
        store.pause().stop().destroy();
        server.stop();
    }

    /** Opens the server's EPUB (book 111) with its detail's Read free: its loading screen fetches it and starts the reader. */
    private ActivityController<EpubActivity> openReader() throws Exception {
        click(BookDetailPageTest.find(store.get().getWindow().getDecorView(), "Read free"));
        ViewerLoadingActivity loading = Robolectric.buildActivity(ViewerLoadingActivity.class,
                shadowOf(store.get()).getNextStartedActivity()).setup().get();
        final Intent[] reader = new Intent[1];
        // The intent is assigned inside the wait condition, and the poll ends on the first
        // non-null one.
        waitFor(() -> (reader[0] = shadowOf(loading).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(EpubActivity.class, reader[0]).setup();
    }

    private static String shown(EpubActivity activity) {
        String url = shadowOf((WebView) activity.findViewById(R.id.wv_epub)).getLastLoadedUrl();
        // A URL ending in /chapter2.xhtml gives chapter2.xhtml; a URL with no slash comes back
        // whole. A null URL throws NullPointerException.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    private static String label(EpubActivity activity) {
        return ((TextView) activity.findViewById(R.id.pageNumber)).getText().toString();
    }

    @Test
    public void sectionsStepWithThePageLabelAndTheSeekBar() throws Exception {
        EpubActivity activity = openReader().get();

        assertTrue(activity.isPageReady());
        assertEquals(3, activity.viewerSettings.sectionList.size());
        assertEquals("Chapter One", activity.viewerSettings.sectionList.get(0).title);
        assertEquals("chapter1.xhtml", shown(activity));
        assertEquals("1/3", label(activity));

        click(activity.findViewById(R.id.btn_next_section));
        assertEquals("chapter2.xhtml", shown(activity));
        assertEquals("2/3", label(activity));

        // Dragging the seek bar names the section under it and shows that section when let go.
        SeekBar bar = (SeekBar) activity.findViewById(R.id.progress_seek_bar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        // Section indexes count from 0, so progress 2 is the third section, and its title shows
        // while the bar is held.
        bar.setProgress(2);
        assertEquals("Chapter Three", ((TextView) activity.findViewById(R.id.progress_text_info)).getText().toString());
        drag.onStopTrackingTouch(bar);
        assertEquals("chapter3.xhtml", shown(activity));
        assertEquals("3/3", label(activity));

        click(activity.findViewById(R.id.btn_next_section));
        // At the last section, next leaves the label at 3/3.
        assertEquals("3/3", label(activity));
        click(activity.findViewById(R.id.btn_prev_section));
        assertEquals("chapter2.xhtml", shown(activity));
    }

    @Test
    public void aBookmarkShowsInTheContentsAndOpensItsPlace() throws Exception {
        EpubActivity activity = openReader().get();
        View mark = activity.findViewById(R.id.btn_book_mark);
        click(activity.findViewById(R.id.btn_next_section));
        // Bookmarks the second section.
        click(mark);
        assertTrue(mark.isSelected());
        click(activity.findViewById(R.id.btn_prev_section));
        // The mark's selected state follows the current section: it is off on chapter one.
        assertFalse(mark.isSelected());

        click(activity.findViewById(R.id.btn_footer_menu));
        // Idles so the menu fragment's transaction is done before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup menu = (ViewGroup) activity.getFragmentManager().findFragmentByTag("tag_frag_epub_menu").getView();
        ListView list = (ListView) menu.getChildAt(1);
        // The contents list has two entries, and entry 1 is the bookmark.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Bookmark: Chapter Two", list.getAdapter().getItem(1));
        // Clicks position 1 with id 1 and a null view.
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("chapter2.xhtml", shown(activity));
        assertEquals("2/3", label(activity));
        assertTrue(mark.isSelected());

        // The button takes the bookmark of the place away again.
        click(mark);
        assertFalse(mark.isSelected());
        // After the second tap no bookmark is left.
        assertTrue(activity.getBookmarks().isEmpty());
    }

    @Test
    public void placeAndSettingsSavedOnCloseAreThereOnTheNextOpen() throws Exception {
        ActivityController<EpubActivity> reader = openReader();
        EpubActivity activity = reader.get();
        click(activity.findViewById(R.id.btn_next_section));
        click(activity.findViewById(R.id.btn_next_section));
        // One step up, which must come back as a font size of 26 on the next open.
        click(activity.findViewById(R.id.font_zoom_in));
        click(activity.findViewById(R.id.color_c));
        assertEquals(Color.parseColor("#f0e2cd"), shadowOf((WebView) activity.findViewById(R.id.wv_epub)).getBackgroundColor());
        SeekBar brightness = (SeekBar) activity.findViewById(R.id.brightness_seek_bar);
        brightness.setProgress(200);
        // The stop-tracking callback is called by hand, because setProgress alone does not reach
        // it.
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        click(activity.findViewById(R.id.btn_footer_night_mode));
        activity.finish();
        // The place and settings are saved as the reader closes.
        reader.pause().stop().destroy();
        // Polls until the record's first value is 2, the third section counted from 0, so a save
        // that ends after destroy is still waited for.
        waitFor(() -> Integer.valueOf(2).equals(readRecord()));

        activity = openReader().get();
        assertEquals("chapter3.xhtml", shown(activity));
        assertEquals("3/3", label(activity));
        assertEquals(26, activity.viewerSettings.fontSize);
        assertEquals("#f0e2cd", activity.viewerSettings.bgColor);
        assertEquals(200, activity.viewerSettings.brightness);
        // 200 / 255 ≈ 0.784 is the window brightness.
        assertEquals(200 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertTrue(activity.nightMode);
        // Night mode's text color must come back with the rest of the settings.
        assertEquals("#666666", activity.viewerSettings.textColor);
    }

    /** Share offers the book's name with its address: the app info's share address and the book's id. */
    @Test
    public void sharedTextCarriesTheBooksAddress() throws Exception {
        // The store page pulled down fetches the app info (with the share address) again.
        ((RecyclerListFragment) store.get().getFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_main + ":0")).onRefresh();
        // Waits until the fetched info has filled in the share domain.
        waitFor(() -> !ContentDialogs.shareDomain().isEmpty());
        click(openReader().get().findViewById(R.id.btn_share));
        // The shadow application records the chooser, and its EXTRA_INTENT holds the send intent.
        Intent send = shadowOf(VVPApplication.instance).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Hills to the Sea https://share.localpress.example/book/111", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static Object readRecord() {
        try {
            // Takes the record's first value. The finally closes the database even when the read
            // throws.
            return BookDao2.getInstance().getEpubReadRecord(ExtraDbSessionHolder.getInstance().openDatabase(),
                    111, VVPApplication.instance.user.id)[0];
        } finally {
            ExtraDbSessionHolder.getInstance().closeDatabase();
        }
    }
}
