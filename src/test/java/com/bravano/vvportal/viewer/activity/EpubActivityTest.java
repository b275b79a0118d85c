package com.bravano.vvportal.viewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.entity.KickMemberData;
import com.bravano.vvportal.helper.ClickUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EpubActivityTest {

    /** The server's EPUB (book 111) as the downloader merges it: its head in front of its body. */
    private static ActivityController<EpubActivity> openReader() throws Exception {
        if (VVPApplication.instance.user == null) {
            VVPApplication.instance.user = new KickMemberData();
            VVPApplication.instance.user.id = 5;
        }
        File dir = new File("stubs/server-data/files/files/localpress/epub/b111");
        File epub = File.createTempFile("b111", ".epub");
        try (FileOutputStream out = new FileOutputStream(epub)) {
            out.write(Files.readAllBytes(new File(dir, "b111.head").toPath()));
            out.write(Files.readAllBytes(new File(dir, "b111.body").toPath()));
        }
        Intent intent = new Intent(VVPApplication.instance, EpubActivity.class).putExtra("KEY_BOOK_ID", 111)
                .putExtra("KEY_BOOK_TYPE", 1).putExtra("KEY_EPUB_PATH", epub.getAbsolutePath());
        return Robolectric.buildActivity(EpubActivity.class, intent).setup();
    }

    private static void tap(View view) {
        while (ClickUtil.isFastClick()) ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shown(EpubActivity activity) {
        String url = shadowOf((WebView) activity.findViewById(R.id.wv_epub)).getLastLoadedUrl();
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

        tap(activity.findViewById(R.id.btn_next_section));
        assertEquals("chapter2.xhtml", shown(activity));
        assertEquals("2/3", label(activity));

        // Dragging the seek bar names the section under it and shows that section when let go.
        SeekBar bar = (SeekBar) activity.findViewById(R.id.progress_seek_bar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(2);
        assertEquals("Chapter Three", ((TextView) activity.findViewById(R.id.progress_text_info)).getText().toString());
        drag.onStopTrackingTouch(bar);
        assertEquals("chapter3.xhtml", shown(activity));
        assertEquals("3/3", label(activity));

        tap(activity.findViewById(R.id.btn_next_section));
        assertEquals("3/3", label(activity));
        tap(activity.findViewById(R.id.btn_prev_section));
        assertEquals("chapter2.xhtml", shown(activity));
    }

    @Test
    public void aBookmarkShowsInTheContentsAndOpensItsPlace() throws Exception {
        EpubActivity activity = openReader().get();
        View mark = activity.findViewById(R.id.btn_book_mark);
        tap(activity.findViewById(R.id.btn_next_section));
        tap(mark);
        assertTrue(mark.isSelected());
        tap(activity.findViewById(R.id.btn_prev_section));
        assertFalse(mark.isSelected());

        tap(activity.findViewById(R.id.btn_footer_menu));
        ListView list = (ListView) activity.getFragmentManager().findFragmentByTag("tag_frag_epub_menu").getView();
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Bookmark: Chapter Two", list.getAdapter().getItem(3));
        list.performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("chapter2.xhtml", shown(activity));
        assertEquals("2/3", label(activity));
        assertTrue(mark.isSelected());

        // The button takes the bookmark of the place away again.
        tap(mark);
        assertFalse(mark.isSelected());
        assertTrue(activity.getBookmarks().isEmpty());
    }

    @Test
    public void placeAndSettingsSavedOnCloseAreThereOnTheNextOpen() throws Exception {
        ActivityController<EpubActivity> reader = openReader();
        EpubActivity activity = reader.get();
        tap(activity.findViewById(R.id.btn_next_section));
        tap(activity.findViewById(R.id.btn_next_section));
        tap(activity.findViewById(R.id.font_zoom_in));
        tap(activity.findViewById(R.id.color_c));
        assertEquals(Color.parseColor("#f0e2cd"), shadowOf((WebView) activity.findViewById(R.id.wv_epub)).getBackgroundColor());
        SeekBar brightness = (SeekBar) activity.findViewById(R.id.brightness_seek_bar);
        brightness.setProgress(200);
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        tap(activity.findViewById(R.id.btn_footer_night_mode));
        activity.finish();
        reader.pause().stop().destroy();
        for (int i = 0; i < 100 && !Integer.valueOf(2).equals(readRecord()); i++) Thread.sleep(20);

        activity = openReader().get();
        assertEquals("chapter3.xhtml", shown(activity));
        assertEquals("3/3", label(activity));
        assertEquals(26, activity.viewerSettings.fontSize);
        assertEquals("#f0e2cd", activity.viewerSettings.bgColor);
        assertEquals(200, activity.viewerSettings.brightness);
        assertEquals(200 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertTrue(activity.nightMode);
        assertEquals("#666666", activity.viewerSettings.textColor);
    }

    private static Object readRecord() {
        try {
            return BookDao2.getInstance().getEpubReadRecord(ExtraDbSessionHolder.getInstance().openDatabase(),
                    111, VVPApplication.instance.user.id)[0];
        } finally {
            ExtraDbSessionHolder.getInstance().closeDatabase();
        }
    }
}
