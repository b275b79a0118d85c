/*
 * Plays a course's lessons through MultimediaService, which onCreate starts and binds; the current
 * lesson starts once the service connects. playLesson switches between the audio layout (cover and
 * lyrics pages with an audio bar) and the video fragment, loads lyrics or subtitles, and then
 * plays the local file directly, decodes an audio file on the executor first, or starts a download
 * when the file is missing. A handler tick every 500 ms copies the player position into the seek
 * bars, video fragment, subtitles and lyrics, and into the lesson item. Download broadcasts update
 * the lesson list and restart the current lesson when its file arrives. onPause saves the lesson
 * and its position, and only a finishing activity stops the service.
 */
package com.bravano.vvportal.viewer.activity;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.adapter2.ViewerTabAdapter;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.filecache.MultimediaPreferences;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.listener.LessonListener;
import com.bravano.vvportal.viewer.audio.MultimediaLrcFragment;
import com.bravano.vvportal.viewer.audio.MultimediaPlaylistFragment;
import com.bravano.vvportal.viewer.audio.MultimediaVideoFragment;
import com.bravano.vvportal.viewer.callbacks.ViewerCallback;
import com.bravano.vvportal.viewer.course.LessonAudioPlayService;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.CourseItem;
import com.bravano.vvportal.viewer.course.model.CourseLesson;
import com.bravano.vvportal.viewer.lrc.LrcData;
import com.bravano.vvportal.viewer.lrc.LrcLoadTask;
import com.bravano.vvportal.viewer.lrc.LrcPositionTask;
import com.bravano.vvportal.viewer.multimedia.MultimediaService;
import com.bravano.vvportal.viewer.questionbank.section.QuestionSection;
import com.bravano.vvportal.viewer.video.SubtitleEntry;
import com.bravano.vvportal.viewer.video.SubtitleParseTask;
import com.bravano.vvportal.viewer.video.SubtitleSearchTask;
import com.bravano.vvportal.worker.PlaybackUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The multimedia course player: a lesson video with its controls and subtitles, or for audio
 * lessons a cover page and a lyrics page, over the multimedia player service; with the lesson list.
 */
public class MultimediaActivity extends ViewerBaseActivity implements SeekBar.OnSeekBarChangeListener,
        View.OnClickListener, LessonListener, MultimediaVideoFragment.Callback, LrcLoadTask.LrcLoadListener,
        SubtitleParseTask.SubtitleLoadListener {

    /**
     * Also how often the lesson's position is copied into its item, so a saved position can be up
     * to about half a second behind.
     */
    private static final int PROGRESS_INTERVAL_MS = 500;

    /**
     * Lyrics of the current audio lesson; null until LrcLoadTask delivers them, and cleared on
     * every lesson switch.
     */
    public LrcData lrcData;
    /**
     * Null until the service binds and after it disconnects; every caller checks for null first.
     */
    public MultimediaService playerManager;
    public boolean isPortrait;
    public int toolbarHeight;
    /** Set by a button that turns the screen; orientationRequestType 1 enters full screen, 2 leaves. */
    public boolean orientationChangeRequested;
    public int orientationRequestType;

    private CourseData courseData;
    private BookItem bookData;
    private ViewerCallback viewerCallback;
    private MultimediaVideoFragment videoFragment;
    private Button playButton;
    private SeekBar audioSeekBar;
    /**
     * Subtitles of the current video lesson; null when it has none or while they load.
     */
    private ArrayList<SubtitleEntry> subtitles;
    private final Handler handler = new Handler();

    /**
     * Reposts itself, so the chain runs until it is removed on completion, while the seek bar is
     * being dragged, or on destroy. Callers remove it before posting so that only one chain ever
     * runs.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            showProgress();
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    /** A lesson's download: its state in the list and on the video's bar; the current lesson plays once it is done. */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MultimediaPlaylistFragment list = findFragment(MultimediaPlaylistFragment.class);
            // A list fragment without a view is passed as null, so only the data is updated.
            if (list != null && list.getView() == null) list = null;
            int state = PlaybackUtils.applyLessonDownload(intent, bookData, courseData, list);
            // A negative state leaves nothing more to do for this broadcast.
            if (state < 0) return;
            int lessonNo = intent.getIntExtra("KEY_PARAM_LESSON_NO", -1);
            // Lesson numbers start at 1 and items at 0, hence the -1.
            CourseItem item = PlaybackUtils.getLessonItem(courseData, lessonNo - 1);
            // Downloads of other lessons only change the list.
            if (lessonNo != courseData.currentLessonNo) return;
            // Any other state of the current lesson just refreshes the download display on the
            // video bar.
            if (state == 3) playLesson(lessonNo);
            else if (videoFragment != null && videoFragment.isAdded()) videoFragment.bindCourseItem(item, item.position, 0);
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            playerManager = ((MultimediaService.LocalBinder) binder).getService();
            // The first playback waits for this; calls made before binding return early because
            // playerManager is null.
            playLesson(courseData.currentLessonNo);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerManager = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        courseData = (CourseData) getIntent().getSerializableExtra("KEY_COURSE_DATA");
        bookData = (BookItem) getIntent().getSerializableExtra("KEY_BOOK_DATA");
        // Without course data there is nothing to play. Returning here skips the layout, service
        // and receiver, which is why onDestroy checks courseData before unbinding.
        if (courseData == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_multimedia);
        // Anything that is not landscape, including a square screen, counts as portrait.
        isPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        toolbarHeight = getResources().getDimensionPixelSize(R.dimen.title_bar_height);

        playButton = (Button) findViewById(R.id.btn_multimedia_audio_play);
        audioSeekBar = (SeekBar) findViewById(R.id.sb_multimedia_audio);
        audioSeekBar.setOnSeekBarChangeListener(this);
        for (int id : new int[]{R.id.btn_multimedia_audio_play, R.id.btn_multimedia_audio_next, R.id.btn_multimedia_playlist}) {
            findViewById(id).setOnClickListener(this);
        }
        // The layout is chosen before the service binds, so the screen already matches the
        // lesson's kind.
        showLessonScreen(getCurrentCourseItem());
        if (getIntent().getBooleanExtra("KEY_MEDIA_OPEN_PLAYLIST", false)) showLessonList();

        IntentFilter downloadFilter = new IntentFilter();
        for (String action : PlaybackUtils.LESSON_DOWNLOAD_ACTIONS) downloadFilter.addAction(action);
        BroadcastHelper.registerReceiver(downloadReceiver, downloadFilter);
        PlaybackUtils.readLessonStates(courseData);
        Intent serviceIntent = new Intent(this, MultimediaService.class);
        // Starting the service as well as binding it keeps it running across a recreation;
        // onDestroy stops it only when the activity finishes.
        startService(serviceIntent);
        bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The screen of the lesson's kind: for an audio lesson the cover and lyrics pages with the audio
     * controls, for a video lesson MultimediaVideoFragment.
     */
    private void showLessonScreen(CourseItem item) {
        // mediaType 2 is audio; any other type, or no item at all, gets the video layout.
        boolean audio = item != null && item.mediaType == 2;
        ViewPager pager = (ViewPager) findViewById(R.id.vp_multimedia);
        // The cover and lyrics adapter is set once and kept for later audio lessons.
        if (audio && pager.getAdapter() == null) pager.setAdapter(new ViewerTabAdapter(getFragmentManager()));
        pager.setVisibility(audio ? View.VISIBLE : View.GONE);
        findViewById(R.id.ll_multimedia_audio_bar).setVisibility(audio ? View.VISIBLE : View.GONE);
        findViewById(R.id.frag_container_multimedia_video).setVisibility(audio ? View.GONE : View.VISIBLE);
        // Picks up a video fragment the fragment manager restored after recreation.
        if (videoFragment == null) videoFragment = (MultimediaVideoFragment) getFragmentManager().findFragmentByTag("tag_frag_multimedia_video");
        if (audio && videoFragment != null) {
            // commitNow makes the remove or add take effect at once, so the isAdded checks that
            // follow see the new state; the state-loss variant allows this from the service and
            // broadcast callbacks, which can arrive after state has been saved.
            getFragmentManager().beginTransaction().remove(videoFragment).commitNowAllowingStateLoss();
            videoFragment = null;
        } else if (!audio && videoFragment == null) {
            videoFragment = MultimediaVideoFragment.newInstance();
            getFragmentManager().beginTransaction()
                    .add(R.id.frag_container_multimedia_video, videoFragment, "tag_frag_multimedia_video").commitNowAllowingStateLoss();
        }
        if (videoFragment != null) videoFragment.setCallback(this);
    }

    private void showLessonList() {
        View container = findViewById(R.id.frag_container_multimedia_playlist);
        container.setVisibility(View.VISIBLE);
        // A list that was added before is reused; the container is made visible again either way.
        MultimediaPlaylistFragment list = (MultimediaPlaylistFragment) getFragmentManager().findFragmentByTag("tag_frag_multimedia_playlist");
        if (list == null) {
            list = MultimediaPlaylistFragment.newInstance(courseData, bookData, courseData.currentLessonNo, false);
            getFragmentManager().beginTransaction()
                    .add(R.id.frag_container_multimedia_playlist, list, "tag_frag_multimedia_playlist").commit();
        }
        list.setListener(this);
    }

    /** Plays lesson lessonNo (1-based) from its saved place, or starts its download when its file is missing. */
    private void playLesson(int lessonNo) {
        final CourseItem item = PlaybackUtils.getLessonItem(courseData, lessonNo - 1);
        // An out-of-range lesson or an unbound service changes nothing, not even currentLessonNo.
        if (item == null || playerManager == null) return;
        // Set first, because showLessonScreen, onCoverPageReady and loadTexts read the current
        // lesson through getCurrentCourseItem.
        courseData.currentLessonNo = lessonNo;
        lastPageIndex = lessonNo;
        showLessonScreen(item);
        if (viewerCallback != null) viewerCallback.onLoadStarted();
        onCoverPageReady();
        MultimediaPlaylistFragment list = findFragment(MultimediaPlaylistFragment.class);
        if (list != null && list.getView() != null) list.highlightLesson(lessonNo);
        if (videoFragment != null && videoFragment.isAdded()) {
            videoFragment.bindCourseItem(item, item.position, 0);
            videoFragment.clearSubtitle();
            if (item.subtitleFlag != 0) videoFragment.showSubtitleButtons();
            else videoFragment.hideSubtitleButtons();
            videoFragment.updateDownloadLayout();
        }
        loadTexts(item);
        // The local path is derived from the course id and the lesson's file url.
        File file = FileCacheHelper.getHashedBookFile(courseData.courseId, item.fileUrl);
        if (file == null || !file.exists()) {
            // Stops the previous lesson so that it does not go on playing while this one
            // downloads.
            playerManager.release();
            startDownload(item);
            return;
        }
        // Anything that isn't audio plays straight from its stored file, starting at the lesson's
        // saved position.
        if (item.mediaType != 2) {
            playFile(file.getAbsolutePath(), item.position);
            return;
        }
        // Audio lesson files are stored as the server sends them: the lesson plays from its decoded
        // copy, decoded off the main thread as the course audio player does; the last lesson stops meanwhile.
        playerManager.release();
        final String stored = file.getAbsolutePath();
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread; the result is posted back to the main thread
                // through handler.
                final String decoded = LessonAudioPlayService.decodeLessonAudio(courseData.courseId, stored);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed decode, a destroyed activity, or a switch to another lesson
                        // during the decode drops the result, so only the lesson still current
                        // gets played.
                        if (decoded != null && !isDestroyed() && item == getCurrentCourseItem()) playFile(decoded, item.position);
                    }
                });
            }
        });
    }

    private void playFile(String path, int position) {
        // The prepared listener sizes the video and shows its length before the tick starts; the
        // completion listener stops the tick and moves on to the next lesson.
        playerManager.play(path, position, new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (videoFragment != null && videoFragment.isAdded()) {
                    videoFragment.setVideoDimensions(mp.getVideoWidth(), mp.getVideoHeight());
                    videoFragment.setTotalTime(mp.getDuration());
                    videoFragment.attachPlayerDisplay();
                    videoFragment.updatePlayIcon();
                }
                // Removing before posting keeps a single tick chain; two chains would update twice
                // as often.
                handler.removeCallbacks(progressTick);
                handler.post(progressTick);
            }
        }, new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(progressTick);
                CourseItem done = getCurrentCourseItem();
                // A finished lesson starts from the beginning next time.
                if (done != null) done.position = 0;
                // Does nothing at the last lesson, so the button then reads Play.
                playNext();
                updatePlayButton();
                if (videoFragment != null && videoFragment.isAdded()) videoFragment.updatePlayIcon();
            }
        });
    }

    /** Tells the cover page (when it is there) the current and the next lesson's names. */
    public void onCoverPageReady() {
        CourseItem item = getCurrentCourseItem();
        // Given the current lesson's 0-based index, it returns the item after it; an empty name is
        // sent when there is none.
        CourseItem next = PlaybackUtils.getNextItem(courseData, courseData.currentLessonNo - 1);
        if (viewerCallback != null && item != null) {
            viewerCallback.onDocumentReady(courseData.name, item.name, next != null ? next.name : "");
        }
    }

    /** Loads the lesson's subtitle file: lyrics (audio lessons) or subtitles (video lessons with subtitles on). */
    private void loadTexts(final CourseItem item) {
        // Old lines are cleared at once, so the previous lesson's text never shows while the new
        // file loads.
        lrcData = null;
        subtitles = null;
        MultimediaLrcFragment lrc = findFragment(MultimediaLrcFragment.class);
        if (lrc != null && lrc.getView() != null) lrc.refresh();
        // A lesson without a subtitle url gets no text.
        if (TextUtils.isEmpty(item.subtitleUrl)) return;
        if (item.mediaType == 2) {
            new LrcLoadTask(courseData.courseId, item.subtitleUrl, new LrcLoadTask.LrcLoadListener() {
                @Override
                public void onLrcLoaded(int id, String dataName, LrcData data) {
                    // Comparing item identity drops results for a lesson that is no longer
                    // current.
                    if (item == getCurrentCourseItem()) MultimediaActivity.this.onLrcLoaded(id, dataName, data);
                }
            }).executeOnExecutor(VVPApplication.instance.executor);
        } else if (item.subtitleFlag != 0 && MultimediaPreferences.isSubtitleEnabled()) {
            new SubtitleParseTask(courseData.courseId, item.subtitleUrl, new SubtitleParseTask.SubtitleLoadListener() {
                @Override
                public void onSubtitlesReady(int bookId, String path, ArrayList<SubtitleEntry> subtitles) {
                    if (item == getCurrentCourseItem()) MultimediaActivity.this.onSubtitlesReady(bookId, path, subtitles);
                }
            }).executeOnExecutor(VVPApplication.instance.executor);
        }
    }

    private void showProgress() {
        updatePlayButton();
        MediaPlayer player = playerManager != null ? playerManager.getMediaPlayer() : null;
        // With no player, or one still preparing, only the button is updated.
        if (player == null || !playerManager.isPrepared()) return;
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        CourseItem item = getCurrentCourseItem();
        // Keeping the position in the item is what onPause saves and what a replay starts from.
        if (item != null) item.position = position;
        // The playback position in milliseconds.
        lastSubIndex = position;
        // The bars run from 0 to 1000, e.g. 45000 of 180000 ms gives 250. The long multiply is
        // needed because position * 1000 in int overflows past 2147483 ms, about 36 minutes.
        if (duration > 0) audioSeekBar.setProgress((int) (1000L * position / duration));
        if (videoFragment != null && videoFragment.isAdded()) {
            videoFragment.setCurrentTime(position);
            if (duration > 0) videoFragment.setProgress((int) (1000L * position / duration));
            videoFragment.updatePlayIcon();
            if (subtitles != null) videoFragment.setVideoInfo(SubtitleSearchTask.findSubtitleAt(subtitles, position));
        }
        final MultimediaLrcFragment lrc = findFragment(MultimediaLrcFragment.class);
        if (lrc != null && lrcData != null && !lrcData.untimed && !lrcData.lrcList.isEmpty()) {
            // The current line is searched on the executor at every tick, and the result applies
            // only while the lyrics fragment is still added.
            new LrcPositionTask(lrcData.lrcList, position, new LrcPositionTask.PositionListener() {
                @Override
                public void onPositionChanged(int line) {
                    if (lrc.isAdded()) lrc.updateCurrentLine(line);
                }
            }).executeOnExecutor(VVPApplication.instance.executor);
        }
    }

    private <T extends Fragment> T findFragment(Class<T> type) {
        for (Fragment fragment : getFragmentManager().getFragments()) {
            // Returns the first fragment of the given type, or null.
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }

    /**
     * A lesson carrying only the current item's id, as text.
     */
    public CourseLesson getCurrentLesson() {
        CourseItem item = getCurrentCourseItem();
        if (item == null) return null;
        CourseLesson lesson = new CourseLesson();
        lesson.lessonId = String.valueOf(item.lessonId);
        return lesson;
    }

    public CourseItem getCurrentCourseItem() {
        // currentLessonNo starts at 1; the item list is 0-based.
        return PlaybackUtils.getLessonItem(courseData, courseData.currentLessonNo - 1);
    }

    public void seekTo(int ms) {
        if (playerManager != null) playerManager.seekTo(ms);
    }

    public void setViewerCallback(ViewerCallback callback) {
        this.viewerCallback = callback;
    }

    /** Queues the lesson's download (event type 3, which needs the network). */
    public void startDownload(CourseItem item) {
        DownloadManager.getInstance().startLessonDownloadAsync(courseData.courseId, 3, 0, false, item.lessonNo);
    }

    public void stopDownload(CourseItem item) {
        DownloadManager.getInstance().stopLessonAsync(courseData.courseId, item.lessonNo);
    }

    public void playNext() {
        // At the last lesson currentLessonNo equals the item count, so nothing plays.
        if (courseData.currentLessonNo < courseData.items.size()) playLesson(courseData.currentLessonNo + 1);
    }

    public void togglePlayPause() {
        if (playerManager == null) return;
        // A player that isn't prepared, e.g. after release for a download, reloads the current
        // lesson instead of toggling.
        if (playerManager.isPrepared()) playerManager.togglePlayPause();
        else playLesson(courseData.currentLessonNo);
        if (videoFragment != null && videoFragment.isAdded()) videoFragment.updatePlayIcon();
        updatePlayButton();
        handler.removeCallbacks(progressTick);
        handler.post(progressTick);
    }

    /** The audio controls' play button reads Pause while the lesson plays. */
    private void updatePlayButton() {
        playButton.setText(playerManager != null && playerManager.isPlaying() ? R.string.viewer_pause : R.string.viewer_play);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_multimedia_playlist) showLessonList();
        else if (id == R.id.btn_multimedia_audio_next) playNext();
        else if (id == R.id.btn_multimedia_audio_play) togglePlayPause();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // While the thumb is being dragged only the time label moves; the actual seek happens in
        // onStopTrackingTouch. scaleValue maps progress on the bar's max onto the duration.
        MediaPlayer player = playerManager != null ? playerManager.getMediaPlayer() : null;
        if (fromUser && player != null && playerManager.isPrepared() && videoFragment != null) {
            videoFragment.setCurrentTime(PlaybackUtils.scaleValue(progress, seekBar.getMax(), player.getDuration()));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Paused during the drag so the tick does not pull the thumb back to the playing position.
        handler.removeCallbacks(progressTick);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        MediaPlayer player = playerManager != null ? playerManager.getMediaPlayer() : null;
        if (player != null && playerManager.isPrepared()) {
            seekTo(PlaybackUtils.scaleValue(seekBar.getProgress(), seekBar.getMax(), player.getDuration()));
        }
        // Resumes the tick, which was removed when the drag started.
        handler.post(progressTick);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        isPortrait = newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE;
        // The requested turn has now happened.
        orientationChangeRequested = false;
        if (videoFragment != null && videoFragment.isAdded()) {
            videoFragment.applyLayoutMode(true);
            videoFragment.reapplyVideoSize();
        }
    }

    @Override
    public void onSubtitleEnabled() {
        // Reloads lyrics or subtitles now that subtitles are on.
        CourseItem item = getCurrentCourseItem();
        if (item != null) loadTexts(item);
    }

    @Override
    public void onLrcLoaded(int id, String dataName, LrcData data) {
        lrcData = data;
        MultimediaLrcFragment lrc = findFragment(MultimediaLrcFragment.class);
        // The lesson id comes from the current lesson, so the lyrics are set only while one
        // exists.
        if (lrc != null && data != null && getCurrentLesson() != null) {
            lrc.resetIndex();
            lrc.setCourse(data, getCurrentLesson().lessonId);
        }
    }

    @Override
    public void onSubtitlesReady(int bookId, String path, ArrayList<SubtitleEntry> subtitles) {
        this.subtitles = subtitles;
    }

    @Override
    public void onPlaylistBack() {
        findViewById(R.id.frag_container_multimedia_playlist).setVisibility(View.GONE);
    }

    @Override
    public void onLessonSwitch(CourseItem lesson) {
        playLesson(lesson.lessonNo);
    }

    @Override
    public void onDownloadStartClick(CourseItem lesson) {
        startDownload(lesson);
    }

    @Override
    public void onDownloadPauseClick(CourseItem lesson) {
        stopDownload(lesson);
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
        if (courseData != null && getCurrentCourseItem() != null) PlaybackUtils.saveCurrentIndexAt(courseData, getCurrentCourseItem().position);
    }

    @Override
    protected void onDestroy() {
        // Drops the tick and any pending decode result; a decode that finishes later is blocked by
        // its isDestroyed check.
        handler.removeCallbacksAndMessages(null);
        if (courseData != null) {
            // Only when onCreate got past the course-data check were the service bound and the
            // receiver registered.
            unbindService(connection);
            BroadcastHelper.unregisterReceiver(downloadReceiver);
        }
        // A recreation keeps the service and its playback running; only a real exit stops it.
        if (isFinishing()) {
            stopService(new Intent(this, MultimediaService.class));
            releaseViewer();
        }
        super.onDestroy();
    }
}
