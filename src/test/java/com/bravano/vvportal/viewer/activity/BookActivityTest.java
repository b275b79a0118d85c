/*
 * Tests the PDF reader on book 110 from the stub server, opened the way a user reaches it. setUp
 * waits for sign-in and the file server address, then searches for the book and taps Read free. It
 * runs ViewerLoadingActivity with the intent the store started, then builds BookActivity with the
 * intent the loading screen started, and waits until questionMap is set. The tests then drive the
 * reader through page turns made of synthetic taps, the bookmark menu, text search, fill-in and
 * choice questions, and page links for web, video and audio. The helpers read the page fragment's
 * children by position: child 1 is the rendered page image and child 2 holds the link views.
 */
package com.bravano.vvportal.viewer.activity;

import static com.bravano.vvportal.fragment.PersonalPagesTest.click;
import static com.bravano.vvportal.fragment.PersonalPagesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.fragment.BookDetailPageTest;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.stubserver.StubServer;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.PDFMediaService;
import com.bravano.vvportal.viewer.questionbank.data.dao.CheckStatusDao;
import com.bravano.vvportal.viewer.questionbank.data.dao.QuestionDao;
import com.bravano.vvportal.viewer.questionbank.section.QuestionSection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowGradientDrawable;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * The pdf reader on the replacement server's PDF (book 110, five pages), opened as a user opens
 * it: found by a search, its detail's Read free; the loading screen fetches the book and starts
 * the reader with its intent.
 */
@RunWith(RobolectricTestRunner.class)
public class BookActivityTest {

    private StubServer server;
    private BookActivity activity;

    @Before
    public void openTheServersPdf() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = StubServer.start();
        VVPApplication app = VVPApplication.instance;
        app.serverConfig.apiServerUrl = server.baseUrl();
        BookStoreActivity launcher = Robolectric.buildActivity(BookStoreActivity.class).setup().get();
        // The file server: from the app info, or (within the hour of an earlier test's) the stored one.
        waitFor(() -> app.user != null && app.serverConfig.fileServerUrl.startsWith(server.baseUrl()));
        BookDetailPageTest.searchAndOpen(launcher, "Heron Notes");
        click(BookDetailPageTest.find(launcher.getWindow().getDecorView(), "Read free"));
        // Robolectric launches nothing on its own, so the loading screen is built from the intent
        // the store activity recorded as started.
        ViewerLoadingActivity loading = Robolectric.buildActivity(ViewerLoadingActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        final Intent[] reader = new Intent[1];
        // Polls until the loading screen starts the reader and keeps its intent; the one-element
        // array lets the lambda assign it.
        waitFor(() -> (reader[0] = shadowOf(loading).getNextStartedActivity()) != null);
        activity = Robolectric.buildActivity(BookActivity.class, reader[0]).setup().get();
        // The question and link tests need questionMap, so setUp does not return until it is set.
        waitFor(() -> activity.questionMap != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String pageNumber() {
        return ((TextView) activity.findViewById(R.id.pageNumber)).getText().toString();
    }

    private ViewGroup page() {
        return (ViewGroup) activity.getFragmentManager().findFragmentByTag("tag_frag_pdf_page").getView();
    }

    /** The rendered page over the thumbnails, once the renderer has drawn it. */
    private Bitmap drawnPage() throws Exception {
        // Child 1 of the page fragment's view; its drawable stays null until rendering finishes,
        // hence the wait.
        final ImageView tile = (ImageView) page().getChildAt(1);
        waitFor(() -> tile.getDrawable() != null);
        return ((BitmapDrawable) tile.getDrawable()).getBitmap();
    }

    private static boolean hasText(Bitmap page) {
        // Samples every second pixel in both directions and treats a low byte (blue) under 100 as
        // ink. White 0xFFFFFFFF has 255 and does not count; black 0xFF000000 has 0 and does. A
        // blank page therefore gives false.
        for (int x = 0; x < page.getWidth(); x += 2) {
            for (int y = 0; y < page.getHeight(); y += 2) if ((page.getPixel(x, y) & 0xff) < 100) return true;
        }
        return false;
    }

    /** A tap near the right edge of the page, as a finger makes it. */
    private void tapRight() {
        View view = page();
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, 5 px inside the right edge and 100 px from
        // the top; the tests expect each call to turn forward one page.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() - 5, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, view.getWidth() - 5, 100, 0));
    }

    /** The link views on the page shown, in the book's link order. */
    private View link(int index) {
        return ((ViewGroup) page().getChildAt(2)).getChildAt(index);
    }

    private Fragment shown(String tag) throws Exception {
        final Fragment[] fragment = new Fragment[1];
        // Waits for both the fragment and its view, since a fragment can be found by tag before
        // its view exists.
        waitFor(() -> (fragment[0] = activity.getFragmentManager().findFragmentByTag(tag)) != null && fragment[0].getView() != null);
        return fragment[0];
    }

    private static <T> T inDb(Callable<T> read) throws Exception {
        try {
            return read.call();
        } finally {
            // Runs in finally, so every openDatabase made inside the Callable is closed even when
            // the read throws.
            ExtraDbSessionHolder.getInstance().closeDatabase();
        }
    }

    @Test
    public void firstPageIsDrawnAndATapTurnsToTheSecondWithItsMusic() throws Exception {
        // The counter reads current page over total page count.
        assertEquals("1/5", pageNumber());
        Bitmap first = drawnPage();
        assertTrue("page 1 has its text drawn", hasText(first));
        // Page 1 has no music of its own: the book's plays.
        Intent music = shadowOf(activity).getNextStartedService();
        assertEquals(PDFMediaService.class.getName(), music.getComponent().getClassName());
        // The book's own music is addressed by the book id as its link id; page 2's music below
        // uses 51.
        assertEquals(110, music.getIntExtra("KEY_AUDIO_PARAM_LINK_ID", 0));

        tapRight();
        assertEquals("2/5", pageNumber());
        Bitmap second = drawnPage();
        // A different Bitmap object from page 1's, so page 2 was rendered anew rather than the old
        // tile being kept.
        assertTrue(second != first && hasText(second));
        // Page 2 has music of its own; the switch turns it off and keeps it off.
        music = shadowOf(activity).getNextStartedService();
        assertEquals(51, music.getIntExtra("KEY_AUDIO_PARAM_LINK_ID", 0));
        click(activity.findViewById(R.id.btn_page_music));
        // Turning the music off stops PDFMediaService, and the stored bgmPlayState of 1 for book
        // 110 records the choice.
        assertEquals(PDFMediaService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, (int) inDb(() -> BookDao2.getInstance().getBookInfo(ExtraDbSessionHolder.getInstance().openDatabase(), 110).bgmPlayState));
    }

    @Test
    public void bookmarkIsSavedAndListedInTheMenuThatOpensOnTheTabLastUsed() throws Exception {
        // Two taps from page 1 reach page 3, the page that gets bookmarked.
        tapRight();
        tapRight();
        click(activity.findViewById(R.id.btn_book_mark));
        assertTrue(activity.findViewById(R.id.btn_book_mark).isSelected());
        final int member = VVPApplication.instance.user.id;
        // The bookmark for this member is stored later than the click, so the stored page list is
        // polled until it contains 3.
        waitFor(() -> inDb(() -> BookDao2.getInstance().getBookmarkPages(ExtraDbSessionHolder.getInstance().openDatabase(), 110, member)).contains(3));

        // Moved on to page 4, so the later jump from the bookmark list visibly changes the page.
        tapRight();
        click(activity.findViewById(R.id.btn_footer_menu));
        ViewPager menu = (ViewPager) shown("tag_frag_pdf_menu").getView();
        ListView contents = (ListView) menu.getChildAt(0);
        ListView bookmarks = (ListView) menu.getChildAt(1);
        // Child 0 of the menu's pager is the contents list and child 1 the bookmark list; their
        // items at index 2 and 1 belong to page 3.
        assertEquals("The heron", contents.getAdapter().getItem(2));
        assertEquals("Page 3", bookmarks.getAdapter().getItem(1));
        menu.setCurrentItem(1);
        // Choosing that bookmark jumps back to page 3, whose bookmark button shows as selected
        // again.
        bookmarks.performItemClick(null, 1, 0);
        assertEquals("3/5", pageNumber());
        assertTrue(activity.findViewById(R.id.btn_book_mark).isSelected());

        // Opened again, the menu (a panel on the left) shows the bookmarks.
        click(activity.findViewById(R.id.btn_footer_menu));
        DialogFragment again = (DialogFragment) shown("tag_frag_pdf_menu");
        // Reopened, the menu starts on page 1 of its pager, the bookmarks tab used last.
        assertEquals(1, ((ViewPager) again.getView()).getCurrentItem());
        assertEquals(Gravity.LEFT, again.getDialog().getWindow().getAttributes().gravity);
    }

    @Test
    public void searchForAWordOnPageThreeListsItAndATapGoesThere() throws Exception {
        click(activity.findViewById(R.id.btn_search));
        shown("tag_frag_pdf_search");
        EditText field = activity.findViewById(R.id.search_text_field);
        TextView count = activity.findViewById(R.id.viewer_tv_search_count);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Enter with an empty field starts no search, and the count stays empty.
        assertEquals("", count.getText().toString());

        // The download indexes each page's text as it converts the page; the search reads those indexes.
        File indexes = new File(FileCacheHelper.getBookDir(), "110/searchXml");
        // Five index files, one per page, must exist before a search can find text on any page.
        waitFor(() -> indexes.list() != null && indexes.list().length == 5);
        // A phrase across two of the page's lines.
        field.setText("Heron waits at");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> count.getText().toString().equals("1 results"));
        ListView results = activity.findViewById(R.id.search_list_view);
        // Each result row shows the matched text, the outline title of its page and the page
        // label.
        View row = results.getAdapter().getView(0, null, results);
        assertTrue(((TextView) row.findViewById(R.id.result)).getText().toString().contains("heron"));
        assertEquals("The heron", ((TextView) row.findViewById(R.id.outline)).getText().toString());
        assertEquals("3/5", ((TextView) row.findViewById(R.id.pageNo)).getText().toString());

        // Tapping the row jumps the reader to page 3 and keeps that hit as the current search
        // result.
        results.performItemClick(row, 0, 0);
        assertEquals("3/5", pageNumber());
        assertEquals(3, activity.getDataFragment().getCurrentSearchResult().getIndex());
        assertTrue(hasText(drawnPage()));
    }

    @Test
    public void aRightAndAWrongAnswerAreJudgedAndSaved() throws Exception {
        // Three taps reach page 4, which holds two questions: link 0 is a fill-in with its text
        // field, button and result, and link 1 a choice question with checkboxes, a button at
        // child 3 and a result at child 4.
        for (int i = 0; i < 3; i++) tapRight();
        assertEquals("4/5", pageNumber());
        ViewGroup fillIn = (ViewGroup) link(0);
        ViewGroup choice = (ViewGroup) link(1);
        // Unanswered, each question takes a tap and shows no result yet.
        assertTrue(fillIn.getChildAt(1).isEnabled() && choice.getChildAt(3).isEnabled());
        assertEquals("", ((TextView) choice.getChildAt(4)).getText().toString());
        ((EditText) fillIn.getChildAt(0)).setText(" HERON");
        // The answer typed above, with a leading space and in capitals, is judged Right, and its
        // button is disabled so it cannot be answered again.
        click(fillIn.getChildAt(1));
        assertFalse(fillIn.getChildAt(1).isEnabled());
        assertEquals("Right", ((TextView) fillIn.getChildAt(2)).getText().toString());
        ((CheckBox) choice.getChildAt(0)).setChecked(true);
        ((CheckBox) choice.getChildAt(1)).setChecked(true);
        // Two boxes are checked, so two answers are stored for this question; it is judged Wrong
        // and its button is disabled.
        click(choice.getChildAt(3));
        assertEquals("Wrong", ((TextView) choice.getChildAt(4)).getText().toString());
        assertFalse(choice.getChildAt(3).isEnabled());

        // Saved for the member with the page checked; read back, each is judged again.
        final int member = VVPApplication.instance.user.id;
        // Both are written after the clicks, so the page 4 check status and the two answers of
        // question 42 are polled before anything is read back.
        waitFor(() -> inDb(() -> CheckStatusDao.getInstance().queryCheckStatus(ExtraDbSessionHolder.getInstance().openDatabase(), 110, member)).get(4) != null);
        waitFor(() -> inDb(() -> QuestionDao.getInstance().queryQuestions(ExtraDbSessionHolder.getInstance().openDatabase(), 110)).get("42").owner.answers.size() == 2);
        HashMap<String, QuestionSection> saved = inDb(() -> QuestionDao.getInstance().queryQuestions(ExtraDbSessionHolder.getInstance().openDatabase(), 110));
        // Question 41 is stored with one answer marked correct, and 42 as not correct.
        assertTrue(saved.get("41").owner.answers.size() == 1 && saved.get("41").owner.correct);
        assertFalse(saved.get("42").owner.correct);
    }

    @Test
    public void pageLinksOpenAWebPageAndAVideoAndPlayAnAudioThatTheDialogSeeks() throws Exception {
        // The web link is drawn as the book's setting for web links gives: #CC6600, filled at 20%, its border at 80%.
        ShadowGradientDrawable drawn = shadowOf((GradientDrawable) link(0).getBackground());
        // 0x33 is 51, about 20% of 255, as the fill's alpha, and 0xCC is 204, 80%, for the border;
        // the colour part CC6600 is the same in both.
        assertEquals(0x33CC6600, drawn.getLastSetColor());
        assertEquals(0xCCCC6600, drawn.getStrokeColor());
        click(link(0));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.com/heron", web.getDataString());

        // Two taps reach page 3, where link 1 is the video.
        tapRight();
        tapRight();
        click(link(1));
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(PDFVideoActivity.class.getName(), video.getComponent().getClassName());
        // The video is not fetched with the book: it plays from the file server.
        assertEquals(server.baseUrl() + "/files/files/localpress/pdf/b110/media/heron.mp4", video.getStringExtra("KEY_VIDEO_PATH"));

        // The audio file is fetched with the book; the player is the platform's (2 s of sound here).
        waitFor(() -> FileCacheHelper.getHashedBookFile(110, "files/localpress/pdf/b110/media/heron.mp3").length() == 8482);
        // Every data source reports 2000 ms of length and no preparation delay, so the audio is
        // prepared at once with a known duration.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // On page 3 link 0 is the audio link.
        click(link(0));
        // The last service started (page 2's music came before it).
        Intent play = null;
        // getNextStartedService removes each intent it returns, so the loop ends with the queue
        // empty and play holding the newest.
        for (Intent started; (started = shadowOf(activity).getNextStartedService()) != null; ) play = started;
        // Robolectric does not run a started service on its own, so it is built from that intent
        // and given one start command.
        Robolectric.buildService(PDFMediaService.class, play).create().startCommand(0, 1);
        Fragment dialog = shown("tag_frag_audio_progress");
        assertTrue(Integer.parseInt(activity.getAudioProgressParams()[1]) < 1000);

        SeekBar bar = dialog.getView().findViewById(R.id.sb_audio_progress);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // Replays a user's drag in order: tracking starts, the progress moves to 600 as if by the
        // user, and tracking stops.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(600);
        drag.onProgressChanged(bar, 600, true);
        drag.onStopTrackingTouch(bar);
        // The seek request reaches the player and its report comes back, with no time passing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Integer.parseInt(activity.getAudioProgressParams()[1]) >= 1200);
        assertEquals("31", activity.getAudioProgressParams()[4]);
    }
}
