/*
 * Tests ContentAudioActivity and LessonAudioPlayService on course 112, using CourseReaders to open
 * the course and return the player's launch intent. openThePlayer gets the service, builds the
 * player from that intent and calls play(0). The tests then call play with millisecond amounts and
 * check positions and lesson changes against them. They cover moving to the next lesson, download
 * progress in the playlist, choosing a lesson, lyrics that follow and seek, and pausing, resuming
 * from a media button and stopping on noisy audio, with the place saved to the database.
 */
package com.bravano.vvportal.viewer.activity;

import static com.bravano.vvportal.fragment.PersonalPagesTest.waitFor;
import static com.bravano.vvportal.viewer.activity.CourseReaders.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.viewer.audio.LrcFragment;
import com.bravano.vvportal.viewer.course.LessonAudioPlayService;
import com.bravano.vvportal.viewer.course.model.CourseData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The course audio player on the server's audio course (112), its service, list and lyrics. */
@RunWith(RobolectricTestRunner.class)
public class ContentAudioActivityTest {

    private CourseReaders app;
    private ContentAudioActivity player;
    private LessonAudioPlayService service;

    @Before
    public void startTheApp() throws Exception {
        // Each test gets its own CourseReaders and, through it, its own server; close in the
        // @After method ends it.
        app = new CourseReaders();
    }

    /** The course tapped on the shelf and its player opened with the intent the loading screen gives. */
    private void openThePlayer() throws Exception {
        Intent intent = app.open(112, 2, "Morning Birds", ContentAudioActivity.class);
        service = CourseReaders.bindable(LessonAudioPlayService.class);
        player = Robolectric.buildActivity(ContentAudioActivity.class, intent).setup().get();
        play(0);
    }

    @After
    public void close() {
        app.close();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void nextMovesToTheSecondLesson() throws Exception {
        openThePlayer();
        View screen = player.getWindow().getDecorView();
        // Right after opening, lesson 1 plays, and the track fields show lesson 1's title as
        // current and lesson 2's as next.
        assertTrue(service.isPlaying());
        assertEquals("Tom Reed", text(screen, R.id.tv_audio_author));
        assertEquals("The first call", text(screen, R.id.tv_audio_cur_track));
        assertEquals("The answer", text(screen, R.id.tv_audio_next_track));

        player.findViewById(R.id.btn_content_audio_next).performClick();
        play(500);
        assertEquals(2, service.getCourse().currentLessonNo);
        assertTrue(service.isPlaying());
        assertEquals("The answer", text(screen, R.id.tv_audio_cur_track));
        // Lesson 2 is the last of the course's two lessons, so no next title is shown, and the
        // time starts again at 00:00.
        assertEquals("", text(screen, R.id.tv_audio_next_track));
        assertEquals("00:00", text(screen, R.id.tv_content_audio_cur_time));
        // Lesson 2 has no lyrics: the info page alone.
        assertEquals(1, ((ViewPager) player.findViewById(R.id.vp_content_audio)).getAdapter().getCount());
        assertNull(findLyrics());
    }

    @Test
    public void listShowsALessonDownloadedOnceItsDownloadEnds() throws Exception {
        // Holding back l2.mp3 on the server keeps lesson 2's download unfinished while the list is
        // first shown.
        app.server.heldFiles.add("l2.mp3");
        openThePlayer();
        player.findViewById(R.id.btn_content_audio_playlist).performClick();
        play(0);
        RecyclerView list = player.getFragmentManager().findFragmentByTag("tag_frag_audio_playlist").getView().findViewById(R.id.rv_audio_playlist);
        // Waiting for its file: the row shows its download's progress.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.pb_audio_playlist).getVisibility());
        // Its file comes (while lesson 1 still plays): the row shows it downloaded.
        File file = FileCacheHelper.getHashedBookFile(112, "files/localpress/audio/b112/l2.mp3");
        // Releasing the file lets the download finish; the wait is for the file on disk, not for
        // the row.
        app.server.heldFiles.clear();
        waitFor(file::exists);
        play(0);
        // Still lesson 1: a finished download does not change lessons.
        assertEquals(1, service.getCourse().currentLessonNo);
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.pb_audio_playlist).getVisibility());
    }

    @Test
    public void chosenLessonPlaysAndIsMarkedInTheList() throws Exception {
        openThePlayer();
        player.findViewById(R.id.btn_content_audio_playlist).performClick();
        play(0);
        View sheet = player.getFragmentManager().findFragmentByTag("tag_frag_audio_playlist").getView();
        // The title count reads two, the number of lessons in the course.
        assertEquals("(2)", text(sheet, R.id.tv_audio_playlist_title_count));
        RecyclerView list = sheet.findViewById(R.id.rv_audio_playlist);
        View first = list.getChildAt(0), second = list.getChildAt(1);
        // Before any choice, the playing mark is on row 0, lesson 1.
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_audio_playlist_playing).getVisibility());

        second.performClick();
        play(500);
        assertEquals(2, service.getCourse().currentLessonNo);
        assertTrue(service.isPlaying());
        // The playing mark moves to the chosen row and off the first.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.iv_audio_playlist_playing).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.iv_audio_playlist_playing).getVisibility());
    }

    @Test
    public void lyricsCurrentLineFollowsThePlaceAndATapSeeksThere() throws Exception {
        openThePlayer();
        // At 1.2 s the second line, index 1, is current and drawn in blue, while the first is
        // drawn in another colour.
        play(1200);
        LrcFragment lyrics = (LrcFragment) findLyrics();
        RecyclerView lines = lyrics.getView().findViewById(R.id.rv_lrc);
        assertEquals(3, lines.getAdapter().getItemCount());
        assertEquals("A robin answers from the hedge", ((TextView) lines.getChildAt(1)).getText().toString());
        int blue = player.getResources().getColor(R.color.blue);
        assertEquals(blue, ((TextView) lines.getChildAt(1)).getCurrentTextColor());
        assertFalse(blue == ((TextView) lines.getChildAt(0)).getCurrentTextColor());

        lines.getChildAt(2).performClick();
        // The next 200 ms progress tick reports the new place.
        play(300);
        assertTrue(service.getPosition() >= 2000);
        assertEquals(blue, ((TextView) lines.getChildAt(2)).getCurrentTextColor());
    }

    @Test
    public void serviceMovesOnAtALessonsEndAndSavesThePlace() throws Exception {
        openThePlayer();
        play(1500);
        // The play button pauses here; the place at that moment, at least 1500 ms in, is the one
        // saved for lesson 1.
        player.findViewById(R.id.btn_content_audio_play).performClick();
        play(300);
        assertFalse(service.isPlaying());
        int place = service.getCourse().items.get(0).position;
        assertTrue(place >= 1500);
        assertEquals(place, saved().items.get(0).position);

        // A media button (through AudioRemoteControlReceiver) plays on from the saved place.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // Sent as an ordered broadcast, as media button broadcasts are; play/pause resumes from
        // the saved place, so the position moves past it.
        VVPApplication.instance.sendOrderedBroadcast(button, null);
        play(1000);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() > place);

        // Another second ends lesson 1, and the service starts lesson 2 on its own.
        play(1000);
        assertEquals(2, service.getCourse().currentLessonNo);
        assertTrue(service.isPlaying());
        play(500);
        // Headphones pulled: playback stops and lesson 2's place is kept.
        VVPApplication.instance.sendBroadcast(new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        play(100);
        assertFalse(service.isPlaying());
        CourseData saved = saved();
        assertEquals(2, saved.currentLessonNo);
        // Lesson 2's place, item index 1, is saved above zero because it had played 500 ms when
        // playback stopped.
        assertTrue(saved.items.get(1).position > 0);
    }

    /**
     * The lyrics page is found by type among the player's fragments; null when the lesson has no
     * lyrics.
     */
    private android.app.Fragment findLyrics() {
        for (android.app.Fragment f : player.getFragmentManager().getFragments()) {
            if (f instanceof LrcFragment) return f;
        }
        return null;
    }

    /**
     * Reads the saved CourseData for course 112 in its own session, which is closed even if the
     * read throws.
     */
    private static CourseData saved() {
        try {
            return BookDao2.getInstance().getCourseData(ExtraDbSessionHolder.getInstance().openDatabase(), 112);
        } finally {
            ExtraDbSessionHolder.getInstance().closeDatabase();
        }
    }
}
