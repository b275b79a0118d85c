package com.bravano.vvportal.viewer.activity;

import static com.bravano.vvportal.viewer.activity.CourseReaders.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.viewer.multimedia.MultimediaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

/** The multimedia course screen and the video players on the server's video course (113). */
@RunWith(RobolectricTestRunner.class)
public class CourseVideoPlayersTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String lessonFile(int lessonNo) {
        return FileCacheHelper.getHashedBookFile(113, "files/localpress/video/b113/l" + lessonNo + ".mp4").getAbsolutePath();
    }

    @Test
    public void chosenLessonPlaysInTheMultimediaScreenAndIsMarkedInThePlaylist() throws Exception {
        Intent intent = CourseReaders.open(MultimediaActivity.class, 113, 3).putExtra("KEY_MEDIA_OPEN_PLAYLIST", true);
        MultimediaService service = CourseReaders.bindable(MultimediaService.class);
        MultimediaActivity screen = Robolectric.buildActivity(MultimediaActivity.class, intent).setup().get();
        play(0);
        assertTrue(service.isPlaying());
        assertEquals("The test card", text(screen.getWindow().getDecorView(), R.id.tv_multimedia_video_fullscreen_title));
        assertEquals("Tiny Films", text(screen.getWindow().getDecorView(), R.id.tv_multimedia_playlist_title));
        RecyclerView list = screen.findViewById(R.id.rv_multimedia_playlist);

        list.getChildAt(1).findViewById(R.id.root_course_menu_lesson).performClick();
        play(500);
        assertTrue(service.isPlaying());
        assertEquals(DataSource.toDataSource(lessonFile(2)), shadowOf(service.getMediaPlayer()).getDataSource());
        assertEquals("The colour bars", text(screen.getWindow().getDecorView(), R.id.tv_multimedia_video_fullscreen_title));
        assertEquals("00:00", text(screen.getWindow().getDecorView(), R.id.tv_multimedia_video_cur_time));
        assertEquals(2, screen.getCurrentCourseItem().lessonNo);
        assertEquals(1, screen.getCurrentCourseItem().selected);
    }

    @Test
    public void nextInTheVideoPlayerMovesToTheNextLesson() throws Exception {
        ContentVideoActivity player = Robolectric.buildActivity(ContentVideoActivity.class,
                CourseReaders.open(ContentVideoActivity.class, 113, 3)).setup().get();
        play(0);
        VideoView video = player.findViewById(R.id.vv_content_video);
        View screen = player.getWindow().getDecorView();
        assertEquals(lessonFile(1), shadowOf(video).getVideoPath());
        assertEquals("The test card", text(screen, R.id.tv_content_video_title));
        player.findViewById(R.id.btn_content_video_playlist).performClick();
        play(0);
        assertEquals("(2)", text(screen, R.id.tv_video_playlist_title_count));

        player.findViewById(R.id.btn_content_video_next).performClick();
        play(0);
        assertEquals(lessonFile(2), shadowOf(video).getVideoPath());
        assertEquals("The colour bars", text(screen, R.id.tv_content_video_title));
        RecyclerView list = player.findViewById(R.id.rv_video_playlist);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.iv_video_playlist_playing).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.iv_video_playlist_playing).getVisibility());
    }

    @Test
    public void subtitleShownFollowsThePlayingTimeAndNoneBetweenCues() throws Exception {
        ContentVideoActivity player = Robolectric.buildActivity(ContentVideoActivity.class,
                CourseReaders.open(ContentVideoActivity.class, 113, 3)).setup().get();
        play(0);
        VideoView video = player.findViewById(R.id.vv_content_video);
        // The platform's player has the lesson ready.
        MediaPlayer ready = new MediaPlayer();
        ready.setDataSource(lessonFile(1));
        ready.prepare();
        shadowOf(video).getOnPreparedListener().onPrepared(ready);
        TextView subtitle = player.findViewById(R.id.tv_content_video_subtitle);

        video.seekTo(400);
        play(500);
        assertEquals("The test card appears", subtitle.getText().toString());
        video.seekTo(1000);
        play(500);
        assertEquals("", subtitle.getText().toString());
        video.seekTo(1500);
        play(500);
        assertEquals("And the colours settle", subtitle.getText().toString());
        // Subtitles off: none is shown.
        player.findViewById(R.id.btn_content_video_subtitle).performClick();
        assertEquals("", subtitle.getText().toString());
        player.findViewById(R.id.btn_content_video_subtitle).performClick();
    }

    @Test
    public void pdfVideoPlaysTheLinkedVideoWithThePdfBar() throws Exception {
        CourseReaders.open(ContentVideoActivity.class, 113, 3);
        Intent intent = new Intent(VVPApplication.instance, PDFVideoActivity.class).putExtra("KEY_VIDEO_PATH", lessonFile(1));
        PDFVideoActivity player = Robolectric.buildActivity(PDFVideoActivity.class, intent).setup().get();
        play(0);
        VideoView video = player.findViewById(R.id.vv_content_video);
        assertEquals(lessonFile(1), shadowOf(video).getVideoPath());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.btn_content_video_return).getVisibility());

        player.findViewById(R.id.btn_content_video_play).performClick();
        assertTrue(video.isPlaying());
        player.findViewById(R.id.btn_content_video_zoom).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
    }
}
