/*
 * Opens the server's multimedia course (114) and video course (113) through CourseReaders, then
 * checks what the screens show and play. The multimedia tests bind MultimediaService with
 * CourseReaders.bindable before the course opens, so the screen uses that instance; they follow
 * its media player's data source and state. The clock moves only through play, and every lesson
 * file plays as 3000 ms unless a test changes the media info. The video-player tests call the
 * VideoView's listeners by hand with a prepared MediaPlayer, because Robolectric never prepares or
 * completes a video. Every test starts with a fresh app and server and tears them down afterwards.
 */
package com.bravano.vvportal.viewer.activity;

import static com.bravano.vvportal.fragment.PersonalPagesTest.click;
import static com.bravano.vvportal.fragment.PersonalPagesTest.waitFor;
import static com.bravano.vvportal.viewer.activity.CourseReaders.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.viewer.multimedia.MultimediaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** The multimedia course screen on the server's multimedia course (114) and the video players on its video course (113). */
@RunWith(RobolectricTestRunner.class)
public class CourseVideoPlayersTest {

    /**
     * A fresh instance for each test, which means a fresh StubServer too.
     */
    private CourseReaders app;
    /**
     * Set only by the tests that open the multimedia screen through multimediaScreen or directly,
     * so close can end it.
     */
    private ActivityController<MultimediaActivity> multimedia;

    @Before
    public void startTheApp() throws Exception {
        app = new CourseReaders();
    }

    @After
    public void close() {
        // The null check is needed because the video-player tests never set this field.
        if (multimedia != null) multimedia.pause().stop().destroy();
        app.close();
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * For example, lesson(2) gives "files/localpress/video/b113/l2.mp4". fileUrl turns it into the
     * streamed address, and getHashedBookFile into the local copy.
     */
    private static String lesson(int lessonNo) {
        return "files/localpress/video/b113/l" + lessonNo + ".mp4";
    }

    /** The multimedia course (a video, then an audio lesson with lyrics and one without) tapped on the shelf, as the loading screen opens it. */
    private MultimediaActivity multimediaScreen(MultimediaService service) throws Exception {
        // Type 4 with MultimediaActivity: open fails unless the loading screen starts that reader.
        Intent intent = app.open(114, 4, "Card and Call", MultimediaActivity.class);
        multimedia = Robolectric.buildActivity(MultimediaActivity.class, intent).setup();
        MultimediaActivity screen = multimedia.get();
        // Lesson 1's file is fetched first, then it plays.
        waitFor(service::isPlaying);
        return screen;
    }

    @Test
    public void nextPlaysTheAudioLessonFromItsDecodedFileWithItsControlsAndLyrics() throws Exception {
        // Registered before the screen opens, so the screen's bindService returns this instance.
        MultimediaService service = CourseReaders.bindable(MultimediaService.class);
        MultimediaActivity screen = multimediaScreen(service);
        View root = screen.getWindow().getDecorView();
        assertEquals("The card", text(root, R.id.tv_multimedia_video_fullscreen_title));

        // The host can play only the decoded copy of the audio lesson's file.
        String stored = FileCacheHelper.getHashedBookFile(114, "files/localpress/audio/b112/l1.mp3").getName();
        // The decoded copy has the same stored name as the book file, but it lives in the book's
        // media cache directory.
        DataSource decoded = DataSource.toDataSource(new File(FileCacheHelper.getMediaCacheDir(114), stored).getAbsolutePath());
        // Every other source gets no media info, so the wait below can pass only once the service
        // plays the decoded copy.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(decoded) ? new ShadowMediaPlayer.MediaInfo(3000, 0) : null);
        click(root.findViewById(R.id.btn_multimedia_video_next));
        waitFor(() -> service.isPlaying() && decoded.equals(shadowOf(service.getMediaPlayer()).getDataSource()));
        assertEquals(2, screen.getCurrentCourseItem().lessonNo);
        // Three 200 ms ticks, so the lyrics list and the audio controls catch up with lesson 2.
        play(600);
        assertEquals(View.GONE, screen.findViewById(R.id.frag_container_multimedia_video).getVisibility());
        RecyclerView lyrics = screen.findViewById(R.id.rv_multimedia_lrc);
        // Lesson 2 has three lyric lines, and the second row is checked by its text.
        assertEquals(3, lyrics.getAdapter().getItemCount());
        assertEquals("A robin answers from the hedge", ((TextView) lyrics.getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sb_multimedia_audio).getVisibility());
        assertEquals("Pause", text(root, R.id.btn_multimedia_audio_play));
        // A single tap on Pause stops playback at once, with no looper idle needed before the
        // check.
        click(root.findViewById(R.id.btn_multimedia_audio_play));
        assertFalse(service.isPlaying());
        assertEquals("Play", text(root, R.id.btn_multimedia_audio_play));
    }

    @Test
    public void nextToAnAudioLessonWithoutLyricsShowsNoneOfTheLastLessonsLines() throws Exception {
        MultimediaActivity screen = multimediaScreen(CourseReaders.bindable(MultimediaService.class));
        click(screen.findViewById(R.id.btn_multimedia_video_next));
        play(0);
        RecyclerView lyrics = screen.findViewById(R.id.rv_multimedia_lrc);
        // Waits for lesson 2's three lines first, so the 0 checked later shows they were cleared
        // and not that they had not loaded yet.
        waitFor(() -> lyrics.getAdapter().getItemCount() == 3);
        click(screen.findViewById(R.id.btn_multimedia_audio_next));
        play(0);
        assertEquals(3, screen.getCurrentCourseItem().lessonNo);
        // Lesson 3 has no lyrics, so none of lesson 2's lines may stay on screen.
        assertEquals(0, lyrics.getAdapter().getItemCount());
    }

    @Test
    public void listButtonOpensTheLessonListAndItsBackClosesIt() throws Exception {
        MultimediaActivity screen = multimediaScreen(CourseReaders.bindable(MultimediaService.class));
        click(screen.findViewById(R.id.btn_multimedia_playlist));
        play(0);
        View sheet = screen.findViewById(R.id.frag_container_multimedia_playlist);
        assertEquals(View.VISIBLE, sheet.getVisibility());
        assertEquals("Card and Call", text(sheet, R.id.tv_multimedia_playlist_title));
        // One row for each of the course's three lessons.
        assertEquals(3, ((RecyclerView) sheet.findViewById(R.id.rv_multimedia_playlist)).getAdapter().getItemCount());
        click(sheet.findViewById(R.id.btn_multimedia_playlist_back));
        // The back button hides the sheet at once, with no idle needed.
        assertEquals(View.GONE, sheet.getVisibility());
    }

    @Test
    public void subtitleShownFollowsThePlayingTimeAndNoneBetweenCues() throws Exception {
        MultimediaService service = CourseReaders.bindable(MultimediaService.class);
        // open waits for the download broadcast only for type 2, so the subtitle file may still be
        // on its way here.
        Intent reader = app.open(114, 4, "Card and Call", MultimediaActivity.class);
        // The course's lesson files are fetched in the background, a video lesson's subtitle file
        // just after its video: here the first lesson's are in before its screen opens.
        File srt = FileCacheHelper.getFileWithSameExt(114, "files/localpress/video/b113/l1.srt");
        // Waits at most 500 × 20 ms, that is 10 s. If the file never comes, the test goes on and
        // fails on the subtitle checks.
        for (int i = 0; i < 500 && !srt.exists(); i++) Thread.sleep(20);
        multimedia = Robolectric.buildActivity(MultimediaActivity.class, reader).setup();
        waitFor(service::isPlaying);
        TextView subtitle = multimedia.get().findViewById(R.id.tv_multimedia_video_subtitle);
        // At about 600 ms into lesson 1 the first cue is showing. At about 1100 ms the text is
        // empty, between cues, and at about 1600 ms the second cue shows.
        play(600);
        assertEquals("The test card appears", subtitle.getText().toString());
        play(500);
        assertEquals("", subtitle.getText().toString());
        play(500);
        assertEquals("And the colours settle", subtitle.getText().toString());
    }

    @Test
    public void nextInTheVideoPlayerMovesToTheNextLesson() throws Exception {
        // Type 3 with ContentVideoActivity, the video course's player.
        Intent reader = app.open(113, 3, "Tiny Films", ContentVideoActivity.class);
        ContentVideoActivity player = Robolectric.buildActivity(ContentVideoActivity.class, reader).setup().get();
        play(0);
        VideoView video = player.findViewById(R.id.vv_content_video);
        View screen = player.getWindow().getDecorView();
        // Before it is downloaded, the lesson streams from the file server's address.
        assertEquals(app.fileUrl(lesson(1)), shadowOf(video).getVideoURIString());
        assertEquals("The test card", text(screen, R.id.tv_content_video_title));
        player.findViewById(R.id.btn_content_video_playlist).performClick();
        play(0);
        // The count shows the course's two lessons.
        assertEquals("(2)", text(screen, R.id.tv_video_playlist_title_count));

        player.findViewById(R.id.btn_content_video_next).performClick();
        play(0);
        assertEquals(app.fileUrl(lesson(2)), shadowOf(video).getVideoURIString());
        assertEquals("The colour bars", text(screen, R.id.tv_content_video_title));
        RecyclerView list = player.findViewById(R.id.rv_video_playlist);
        // The playing mark follows the current lesson: it is visible on row 1 (lesson 2) and
        // hidden on row 0.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.iv_video_playlist_playing).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.iv_video_playlist_playing).getVisibility());

        // Downloaded, the lesson plays on from its file and the bar's download button goes.
        player.findViewById(R.id.btn_video_download).performClick();
        // The local copy's path; the wait ends once the VideoView switches from the URI to this
        // file.
        String file2 = FileCacheHelper.getHashedBookFile(113, lesson(2)).getAbsolutePath();
        waitFor(() -> file2.equals(shadowOf(video).getVideoPath()));
        assertEquals(View.INVISIBLE, player.findViewById(R.id.btn_video_download).getVisibility());
    }

    @Test
    public void videoCourseReopenedStartsAtTheLessonAndTimeItWasLeft() throws Exception {
        // The platform's player has lesson 2 ready (3 s here); the bar is dragged to its middle.
        MediaPlayer ready = lessonTwoReady();
        // The 1500 ms checked on reopening is half of the 3000 ms length, so a progress of 500
        // stands for the middle.
        ActivityController<ContentVideoActivity> left = lessonTwoDraggedTo(ready, 500);
        // The place is saved as the player closes, and the reopen below reads it back.
        left.pause().stop().destroy();

        assertEquals(1500, lessonTwoReopened(ready).getCurrentPosition());
    }

    @Test
    public void videoCourseWhoseLastLessonPlayedToItsEndStartsItAgainFromTheBeginning() throws Exception {
        // The last lesson (3 s here) is ready and plays on to its end.
        MediaPlayer ready = lessonTwoReady();
        // A progress of 1000 puts the bar at the end, the same scale on which 500 gave 1500 ms.
        ActivityController<ContentVideoActivity> left = lessonTwoDraggedTo(ready, 1000);
        // Robolectric never completes a video, so the completion listener is called by hand with
        // the prepared player.
        shadowOf((VideoView) left.get().findViewById(R.id.vv_content_video)).getOnCompletionListener().onCompletion(ready);
        // Lets the completion handling finish before the activity closes.
        play(600);
        left.pause().stop().destroy();

        assertEquals(0, lessonTwoReopened(ready).getCurrentPosition());
    }

    private MediaPlayer lessonTwoReady() throws Exception {
        // prepare() takes the 3000 ms length from the media info that CourseReaders set. The same
        // player is handed to the VideoView on both the first open and the reopen.
        MediaPlayer ready = new MediaPlayer();
        ready.setDataSource(app.fileUrl(lesson(2)));
        ready.prepare();
        return ready;
    }

    /** Opens the video course at its second (last) lesson, ready, and drags the bar to progress. */
    private ActivityController<ContentVideoActivity> lessonTwoDraggedTo(MediaPlayer ready, int progress) throws Exception {
        ActivityController<ContentVideoActivity> player = Robolectric.buildActivity(ContentVideoActivity.class,
                app.open(113, 3, "Tiny Films", ContentVideoActivity.class)).setup();
        // Lesson 2 is the course's last lesson.
        player.get().findViewById(R.id.btn_content_video_next).performClick();
        // Hands the screen a prepared player, which gives it the duration that the bar's progress
        // is scaled against.
        shadowOf((VideoView) player.get().findViewById(R.id.vv_content_video)).getOnPreparedListener().onPrepared(ready);
        SeekBar bar = player.get().findViewById(R.id.sb_content_video);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // Calls start, progress and stop in the order a finger drag would, with fromUser true,
        // because setProgress alone does not reach these callbacks.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        drag.onProgressChanged(bar, progress, true);
        drag.onStopTrackingTouch(bar);
        play(600);
        return player;
    }

    /** Opens the course again from the shelf: it shows lesson 2, whose video is then ready. */
    private VideoView lessonTwoReopened(MediaPlayer ready) throws Exception {
        // Type 3 does not wait for the download broadcast, so the player opens as soon as the
        // loading screen starts it.
        ContentVideoActivity player = Robolectric.buildActivity(ContentVideoActivity.class, app.tapOnShelf(3, ContentVideoActivity.class)).setup().get();
        assertEquals("The colour bars", text(player.getWindow().getDecorView(), R.id.tv_content_video_title));
        VideoView video = player.findViewById(R.id.vv_content_video);
        shadowOf(video).getOnPreparedListener().onPrepared(ready);
        return video;
    }

    @Test
    public void videoPlayerOpenedAsALessonsDownloadEndsShowsItDownloaded() throws Exception {
        // The server holds the file named l2.mp4 back, so lesson 2's download stays unfinished.
        app.server.heldFiles.add("l2.mp4");
        ActivityController<ContentVideoActivity> left = Robolectric.buildActivity(ContentVideoActivity.class,
                app.open(113, 3, "Tiny Films", ContentVideoActivity.class)).setup();
        left.get().findViewById(R.id.btn_content_video_next).performClick();
        left.get().findViewById(R.id.btn_video_download).performClick();
        // The .temp file next to the book file shows that the download has begun.
        File part = new File(FileCacheHelper.getHashedBookFile(113, lesson(2)).getPath() + ".temp");
        waitFor(part::exists);
        // The first player closes while the download is still held.
        left.pause().stop().destroy();

        // Reopened from the shelf, lesson 2's file comes after the loading screen is done and before the player starts.
        Intent reader = app.tapOnShelf(3, ContentVideoActivity.class);
        // A holder that the receiver can write.
        boolean[] done = new boolean[1];
        // Registered before the file is released, so the broadcast is not missed.
        BroadcastHelper.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done[0] = true;
            }
        }, new IntentFilter("lesson_download_ok"));
        // Releasing the held file lets lesson 2's download finish.
        app.server.heldFiles.clear();
        waitFor(() -> done[0]);
        // The player opens only after the download ended, so it must read lesson 2 as downloaded
        // at start.
        ActivityController<ContentVideoActivity> player = Robolectric.buildActivity(ContentVideoActivity.class, reader).setup();
        player.get().findViewById(R.id.btn_content_video_playlist).performClick();
        play(0);
        RecyclerView list = player.get().findViewById(R.id.rv_video_playlist);
        // Row 1 (lesson 2) shows no download progress.
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.pb_video_playlist).getVisibility());
        assertEquals(View.INVISIBLE, player.get().findViewById(R.id.btn_video_download).getVisibility());
        // Closed here because this controller is not stored in the multimedia field.
        player.pause().stop().destroy();
    }

    @Test
    public void aLessonWithoutSubtitlesShowsNoSubtitleButton() throws Exception {
        ContentVideoActivity player = Robolectric.buildActivity(ContentVideoActivity.class,
                app.open(113, 3, "Tiny Films", ContentVideoActivity.class)).setup().get();
        View subtitle = player.findViewById(R.id.btn_content_video_subtitle);
        assertEquals(View.VISIBLE, subtitle.getVisibility());
        player.findViewById(R.id.btn_content_video_next).performClick();
        assertEquals("The colour bars", text(player.getWindow().getDecorView(), R.id.tv_content_video_title));
        // The button's visibility changes during the tap itself; no idle is run before the check.
        assertEquals(View.INVISIBLE, subtitle.getVisibility());
    }

    @Test
    public void pdfVideoPlaysTheLinkedVideoWithThePdfBar() throws Exception {
        // As the PDF reader opens its page's video link (the server's PDF 110): the video's address.
        String link = app.fileUrl("files/localpress/pdf/b110/media/heron.mp4");
        // Built directly, the way the PDF reader would start the player, without the shelf or the
        // loading screen.
        Intent intent = new Intent(VVPApplication.instance, PDFVideoActivity.class).putExtra("KEY_VIDEO_PATH", link);
        PDFVideoActivity player = Robolectric.buildActivity(PDFVideoActivity.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.vv_content_video);
        assertEquals(link, shadowOf(video).getVideoURIString());
        // The player hides the return and subtitle buttons for a PDF's video.
        assertEquals(View.INVISIBLE, player.findViewById(R.id.btn_content_video_return).getVisibility());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.btn_content_video_subtitle).getVisibility());

        player.findViewById(R.id.btn_content_video_play).performClick();
        // The play button starts playback at once.
        assertTrue(video.isPlaying());
        player.findViewById(R.id.btn_content_video_zoom).performClick();
        // Zoom asks for landscape orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
    }
}
