/*
 * Plays a course's lessons in a VideoView, from a local file or a stream, under a control bar
 * fragment that survives recreation. startPlayback, run from onPostCreate, reads the course from
 * the intent and calls playLesson, which resets the bar and subtitles, starts a subtitle parse and
 * sets the video source. Once the video is prepared it seeks to the lesson's saved position,
 * starts, and posts a self-repeating tick that stores the position, moves the bar and shows the
 * matching subtitle line. Completion moves to the next lesson, a download broadcast refreshes the
 * list and the current lesson, and onPause saves the place.
 */
package com.bravano.vvportal.viewer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.filecache.MultimediaPreferences;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.listener.PlaylistCallback;
import com.bravano.vvportal.viewer.audio.VideoPlaylistFragment;
import com.bravano.vvportal.viewer.audio.VideoToolbarFragment;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.CourseItem;
import com.bravano.vvportal.viewer.questionbank.section.QuestionSection;
import com.bravano.vvportal.viewer.video.SubtitleEntry;
import com.bravano.vvportal.viewer.video.SubtitleParseTask;
import com.bravano.vvportal.viewer.video.SubtitleSearchTask;
import com.bravano.vvportal.worker.PlaybackUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The course video player: the lesson video (a local copy or a stream) with the control bar,
 * subtitles and the side lesson list.
 */
public class ContentVideoActivity extends ViewerBaseActivity implements VideoToolbarFragment.ToolbarListener,
        PlaylistCallback, SubtitleParseTask.SubtitleLoadListener {

    /**
     * Tick period: the bar, stored position and subtitle line refresh twice a second while
     * playing.
     */
    private static final int PROGRESS_INTERVAL_MS = 500;

    /**
     * Read from and saved to MultimediaPreferences; it only gates showing cues, since parsing runs
     * either way.
     */
    public boolean subtitleEnabled;
    /** Length of the video playing, in ms (0 until it is prepared). */
    public int videoDuration;
    /** The seek bar's maximum. */
    public int progressMax = 1000;

    protected CourseData courseData;
    protected BookItem bookData;
    protected VideoView videoView;
    protected TextView subtitleView;
    protected VideoToolbarFragment toolbar;
    /**
     * Null while a lesson's subtitles are parsing or when it has none.
     */
    private ArrayList<SubtitleEntry> subtitles;
    private SubtitleParseTask subtitleTask;
    private final Handler handler = new Handler();

    /**
     * Reposts itself until removed; each start removes it first so only one copy is ever queued.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            showProgress();
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    /** A lesson's download: its state in the lesson list and, for the current lesson, on the control bar. */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A negative state ends the handling; otherwise the lesson number from the extras,
            // counted from 1, picks the list row to refresh.
            int state = PlaybackUtils.applyLessonDownload(intent, bookData, courseData, null);
            if (state < 0) return;
            int lessonNo = intent.getIntExtra("KEY_PARAM_LESSON_NO", -1);
            VideoPlaylistFragment list = (VideoPlaylistFragment) getFragmentManager().findFragmentByTag("tag_frag_video_playlist");
            if (list != null && list.getView() != null) list.updateLesson(lessonNo - 1);
            // Lessons other than the current one change only their list row.
            if (lessonNo != courseData.currentLessonNo) return;
            // A downloaded lesson plays on from its file, with its subtitles.
            if (state == 3) playLesson(lessonNo);
            else showDownloadState(getCurrentItem());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_video);
        videoView = (VideoView) findViewById(R.id.vv_content_video);
        subtitleView = (TextView) findViewById(R.id.tv_content_video_subtitle);
        subtitleEnabled = MultimediaPreferences.isSubtitleEnabled();
        // After a recreate the fragment manager still holds the old bar, so it is reused and only
        // a first start adds one; the listener is set on both paths so this instance gets its
        // events.
        toolbar = PlaybackUtils.findVideoToolbar(getFragmentManager());
        if (toolbar == null) {
            toolbar = createToolbar();
            PlaybackUtils.addVideoToolbar(getFragmentManager().beginTransaction(), toolbar);
        }
        toolbar.setListener(this);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The length is known only now; until then videoDuration stays 0 and showProgress
                // and onSeek do nothing.
                videoDuration = mp.getDuration();
                toolbar.setTotalTime(videoDuration);
                CourseItem item = getCurrentItem();
                // Resumes at the position the tick stored for this lesson.
                if (item != null && item.position > 0) videoView.seekTo(item.position);
                videoView.start();
                toolbar.showPauseIcon();
                handler.removeCallbacks(progressTick);
                handler.post(progressTick);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                CourseItem item = getCurrentItem();
                handler.removeCallbacks(progressTick);
                // A finished lesson starts from 0 next time; at the last lesson onNext does
                // nothing and playback stays stopped.
                if (item != null) item.position = 0;
                toolbar.showPlayIcon();
                onNext();
            }
        });
        IntentFilter downloadFilter = new IntentFilter();
        for (String action : PlaybackUtils.LESSON_DOWNLOAD_ACTIONS) downloadFilter.addAction(action);
        BroadcastHelper.registerReceiver(downloadReceiver, downloadFilter);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The control bar's views exist from here on.
        startPlayback();
    }

    /** The control bar of this screen. */
    protected VideoToolbarFragment createToolbar() {
        // Reads the course from the intent itself because courseData is set later, in
        // startPlayback.
        return VideoToolbarFragment.newInstance((CourseData) getIntent().getSerializableExtra("KEY_COURSE_DATA"));
    }

    /** Starts the first video of the screen: the course's current lesson. */
    protected void startPlayback() {
        courseData = (CourseData) getIntent().getSerializableExtra("KEY_COURSE_DATA");
        bookData = (BookItem) getIntent().getSerializableExtra("KEY_BOOK_DATA");
        if (courseData == null) {
            finish();
            return;
        }
        // Lesson states are read before the first lesson's download state is shown.
        PlaybackUtils.readLessonStates(courseData);
        playLesson(courseData.currentLessonNo);
    }

    private CourseItem getCurrentItem() {
        // Null before startPlayback has set courseData.
        return courseData == null ? null : PlaybackUtils.getLessonItem(courseData, courseData.currentLessonNo - 1);
    }

    private void playLesson(int lessonNo) {
        CourseItem item = PlaybackUtils.getLessonItem(courseData, lessonNo - 1);
        // An out-of-range lesson is ignored and the current one keeps playing.
        if (item == null) return;
        courseData.currentLessonNo = lessonNo;
        lastPageIndex = lessonNo;
        // Zero until onPrepared keeps the tick and seeks from using the old video's length.
        videoDuration = 0;
        toolbar.resetProgress();
        subtitleView.setText("");
        subtitles = null;
        // The previous lesson's parse is cancelled and its cues dropped; a new parse needs both a
        // non-zero subtitleFlag and a subtitle URL.
        if (subtitleTask != null) subtitleTask.cancel(false);
        subtitleTask = null;
        if (item.subtitleFlag != 0 && !TextUtils.isEmpty(item.subtitleUrl)) {
            subtitleTask = new SubtitleParseTask(courseData.courseId, item.subtitleUrl, this);
            subtitleTask.executeOnExecutor(VVPApplication.instance.executor);
        }
        toolbar.setTitle(item.name);
        if (item.subtitleFlag != 0) toolbar.showSubtitleButton();
        else toolbar.hideSubtitleButton();
        showDownloadState(item);
        VideoPlaylistFragment list = (VideoPlaylistFragment) getFragmentManager().findFragmentByTag("tag_frag_video_playlist");
        if (list != null && list.getView() != null) list.selectLesson(lessonNo - 1);
        // The source is set last, after the screen is reset for the new lesson; onPrepared then
        // starts it.
        PlaybackUtils.setVideoSource(videoView, item);
    }

    private void showDownloadState(CourseItem item) {
        toolbar.setDownloadState(item.state);
        toolbar.setDownloadText(item.progress + "%");
    }

    private void showProgress() {
        // Nothing runs before the video is prepared, which also keeps the division below off zero.
        if (videoDuration <= 0) return;
        int position = videoView.getCurrentPosition();
        CourseItem item = getCurrentItem();
        if (item != null) item.position = position;
        lastSubIndex = position;
        // Long math keeps 1000 times a long position inside range, e.g. 1000 × 3600000 ms
        // overflows int; 30000 of 120000 ms gives 250.
        toolbar.setProgress((int) ((long) progressMax * position / videoDuration));
        SubtitleEntry cue = subtitles != null && subtitleEnabled ? SubtitleSearchTask.findSubtitleAt(subtitles, position) : null;
        subtitleView.setText(cue != null ? cue.text : "");
    }

    @Override
    public void onSubtitlesReady(int bookId, String path, ArrayList<SubtitleEntry> subtitles) {
        this.subtitles = subtitles;
    }

    @Override
    public void onReturn() {
        finish();
    }

    @Override
    public void onPlayPause() {
        if (videoView.isPlaying()) {
            videoView.pause();
            toolbar.showPlayIcon();
        } else {
            videoView.start();
            toolbar.showPauseIcon();
            handler.removeCallbacks(progressTick);
            handler.post(progressTick);
        }
    }

    @Override
    public void onSubtitle() {
        // The choice is saved and the line redrawn at once, so it appears or clears without
        // waiting for the tick.
        subtitleEnabled = !subtitleEnabled;
        MultimediaPreferences.setSubtitleEnabled(subtitleEnabled);
        if (subtitleEnabled) toolbar.showSubtitleEnabled();
        else toolbar.showSubtitleDisabled();
        showProgress();
    }

    @Override
    public void onNext() {
        // Lessons count from 1, so a number below the lesson count has a next one; lesson 5 of 5
        // stays.
        if (courseData != null && courseData.currentLessonNo < courseData.items.size()) {
            playLesson(courseData.currentLessonNo + 1);
        }
    }

    @Override
    public void onPlaylist() {
        if (courseData == null) return;
        View container = findViewById(R.id.frag_container_video_playlist);
        // A visible list is hidden; otherwise it is shown, and the fragment is created and added
        // only the first time.
        if (container.getVisibility() == View.VISIBLE) {
            container.setVisibility(View.GONE);
            return;
        }
        container.setVisibility(View.VISIBLE);
        VideoPlaylistFragment list = (VideoPlaylistFragment) getFragmentManager().findFragmentByTag("tag_frag_video_playlist");
        if (list == null) {
            list = VideoPlaylistFragment.newInstance(courseData, bookData, courseData.currentLessonNo - 1);
            list.setListener(this);
            getFragmentManager().beginTransaction().add(R.id.frag_container_video_playlist, list, "tag_frag_video_playlist").commit();
        }
    }

    @Override
    public void onItemClick(CourseItem item) {
        playLesson(item.lessonNo);
    }

    @Override
    public void onDownloadClick(CourseItem item) {
        DownloadManager.getInstance().startLessonDownloadAsync(courseData.courseId, 3, 0, false, item.lessonNo);
    }

    @Override
    public void onDownloadingClick(CourseItem item) {
        DownloadManager.getInstance().stopLessonAsync(courseData.courseId, item.lessonNo);
    }

    @Override
    public void onShare() {
    }

    @Override
    public void onSeek(int progress) {
        // Before onPrepared there is no length to scale against, so the seek is ignored.
        if (videoDuration > 0) videoView.seekTo(PlaybackUtils.scaleValue(progress, progressMax, videoDuration));
    }

    @Override
    public void onSeekStart() {
        // The tick stops while dragging so it does not move the bar under the finger; onSeekStop
        // posts it again.
        handler.removeCallbacks(progressTick);
    }

    @Override
    public void onSeekStop() {
        handler.post(progressTick);
    }

    @Override
    public void onProgressChanged(int progress, boolean fromUser) {
    }

    @Override
    public void onDownload() {
        CourseItem item = getCurrentItem();
        if (item == null) return;
        // States 1 and 4 take the stop path; every other state starts a download.
        if (item.state == 1 || item.state == 4) onDownloadingClick(item);
        else onDownloadClick(item);
    }

    /** Turns the screen between portrait and landscape. */
    @Override
    public void onZoom() {
        // Requests the opposite of the current orientation, so each press flips it.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    protected void onLoginSuccess() {
    }

    @Override
    public void onBookDataReady(BookItem bookItem) {
        bookData = bookItem;
    }

    @Override
    protected void onItemPurchased(int id, int type) {
        if (bookData != null && id == bookData.id) bookData.purchased = true;
    }

    @Override
    public void onDataReady(BookItem pageData, Object extraData, int type, boolean enabled,
                            HashMap<Integer, Boolean> questionAnswerMap, HashMap<String, QuestionSection> questionMap) {
        clearPdfTask();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The lesson and its place are kept for the next start.
        CourseItem item = getCurrentItem();
        // Saves the position the tick last stored, not one read from the view.
        if (item != null) PlaybackUtils.saveCurrentIndexAt(courseData, item.position);
    }

    @Override
    protected void onDestroy() {
        // Pending ticks are removed before the view stops, so none runs against a stopped player.
        handler.removeCallbacksAndMessages(null);
        BroadcastHelper.unregisterReceiver(downloadReceiver);
        videoView.stopPlayback();
        if (isFinishing()) releaseViewer();
        super.onDestroy();
    }
}
