package com.bravano.vvportal.viewer.activity;

import static com.bravano.vvportal.fragment.PersonalPagesTest.waitFor;
import static com.bravano.vvportal.viewer.activity.CourseReaders.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.viewer.multimedia.MultimediaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

/** The multimedia course screen and the video players on the server's video course (113). */
@RunWith(RobolectricTestRunner.class)
public class CourseVideoPlayersTest {

    private CourseReaders app;
    private Intent reader;

    @Before
    public void openTheVideoCourse() throws Exception {
        app = new CourseReaders();
        reader = app.open(113, 3, "Tiny Films", ContentVideoActivity.class);
    }

    @After
    public void close() {
        app.close();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String lesson(int lessonNo) {
        return "files/localpress/video/b113/l" + lessonNo + ".mp4";
    }

    /** The multimedia screen on the course, with the extras the loading screen gives every course reader. */
    private MultimediaActivity multimediaScreen(MultimediaService service) throws Exception {
        Intent intent = new Intent(reader).setClass(VVPApplication.instance, MultimediaActivity.class)
                .putExtra("KEY_MEDIA_OPEN_PLAYLIST", true);
        MultimediaActivity screen = Robolectric.buildActivity(MultimediaActivity.class, intent).setup().get();
        // Lesson 1's file is fetched first, then it plays.
        waitFor(service::isPlaying);
        return screen;
    }

    @Test
    public void chosenLessonPlaysInTheMultimediaScreenAndIsMarkedInThePlaylist() throws Exception {
        MultimediaService service = CourseReaders.bindable(MultimediaService.class);
        MultimediaActivity screen = multimediaScreen(service);
        View root = screen.getWindow().getDecorView();
        assertEquals("The test card", text(root, R.id.tv_multimedia_video_fullscreen_title));
        assertEquals("Tiny Films", text(root, R.id.tv_multimedia_playlist_title));

        RecyclerView list = screen.findViewById(R.id.rv_multimedia_playlist);
        list.getChildAt(1).findViewById(R.id.root_course_menu_lesson).performClick();
        String file2 = FileCacheHelper.getHashedBookFile(113, lesson(2)).getAbsolutePath();
        waitFor(() -> service.isPlaying() && DataSource.toDataSource(file2).equals(shadowOf(service.getMediaPlayer()).getDataSource()));
        assertEquals("The colour bars", text(root, R.id.tv_multimedia_video_fullscreen_title));
        assertEquals(2, screen.getCurrentCourseItem().lessonNo);
        assertEquals(1, screen.getCurrentCourseItem().selected);
        assertEquals(3, screen.getCurrentCourseItem().state);
        assertEquals(View.GONE, root.findViewById(R.id.btn_multimedia_video_subtitle).getVisibility());
    }

    @Test
    public void subtitleShownFollowsThePlayingTimeAndNoneBetweenCues() throws Exception {
        MultimediaService service = CourseReaders.bindable(MultimediaService.class);
        TextView subtitle = multimediaScreen(service).findViewById(R.id.tv_multimedia_video_subtitle);
        play(600);
        assertEquals("The test card appears", subtitle.getText().toString());
        play(500);
        assertEquals("", subtitle.getText().toString());
        play(500);
        assertEquals("And the colours settle", subtitle.getText().toString());
    }

    @Test
    public void nextInTheVideoPlayerMovesToTheNextLesson() throws Exception {
        ContentVideoActivity player = Robolectric.buildActivity(ContentVideoActivity.class, reader).setup().get();
        play(0);
        VideoView video = player.findViewById(R.id.vv_content_video);
        View screen = player.getWindow().getDecorView();
        assertEquals(app.fileUrl(lesson(1)), shadowOf(video).getVideoURIString());
        assertEquals("The test card", text(screen, R.id.tv_content_video_title));
        player.findViewById(R.id.btn_content_video_playlist).performClick();
        play(0);
        assertEquals("(2)", text(screen, R.id.tv_video_playlist_title_count));

        player.findViewById(R.id.btn_content_video_next).performClick();
        play(0);
        assertEquals(app.fileUrl(lesson(2)), shadowOf(video).getVideoURIString());
        assertEquals("The colour bars", text(screen, R.id.tv_content_video_title));
        RecyclerView list = player.findViewById(R.id.rv_video_playlist);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.iv_video_playlist_playing).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.iv_video_playlist_playing).getVisibility());

        // Downloaded, the lesson plays on from its file and the bar's download button goes.
        player.findViewById(R.id.btn_video_download).performClick();
        String file2 = FileCacheHelper.getHashedBookFile(113, lesson(2)).getAbsolutePath();
        waitFor(() -> file2.equals(shadowOf(video).getVideoPath()));
        assertEquals(View.INVISIBLE, player.findViewById(R.id.btn_video_download).getVisibility());
    }

    @Test
    public void aLessonWithoutSubtitlesShowsNoSubtitleButton() throws Exception {
        ContentVideoActivity player = Robolectric.buildActivity(ContentVideoActivity.class, reader).setup().get();
        View subtitle = player.findViewById(R.id.btn_content_video_subtitle);
        assertEquals(View.VISIBLE, subtitle.getVisibility());
        player.findViewById(R.id.btn_content_video_next).performClick();
        assertEquals("The colour bars", text(player.getWindow().getDecorView(), R.id.tv_content_video_title));
        assertEquals(View.INVISIBLE, subtitle.getVisibility());
    }

    @Test
    public void pdfVideoPlaysTheLinkedVideoWithThePdfBar() throws Exception {
        // As the PDF reader opens its page's video link (the server's PDF 110): the video's address.
        String link = app.fileUrl("files/localpress/pdf/b110/media/heron.mp4");
        Intent intent = new Intent(VVPApplication.instance, PDFVideoActivity.class).putExtra("KEY_VIDEO_PATH", link);
        PDFVideoActivity player = Robolectric.buildActivity(PDFVideoActivity.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.vv_content_video);
        assertEquals(link, shadowOf(video).getVideoURIString());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.btn_content_video_return).getVisibility());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.btn_content_video_subtitle).getVisibility());

        player.findViewById(R.id.btn_content_video_play).performClick();
        assertTrue(video.isPlaying());
        player.findViewById(R.id.btn_content_video_zoom).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
    }
}
