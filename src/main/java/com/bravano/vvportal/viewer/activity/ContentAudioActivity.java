/*
 * Plays a course's lessons as audio through a started and bound LessonAudioPlayService, with an
 * info page, an optional lyrics page, a seek bar and the lesson list dialog. onCreate reads the
 * course, book and plan from the intent, builds the views, registers two receivers (remote media
 * actions and lesson downloads) and starts and binds the service. Once connected, the service gets
 * the course, plan and this listener and plays the current lesson. Its callbacks then drive the
 * button text, seek bar, time labels and lyrics scrolling, and a lesson switch reloads the lyrics
 * and info page. onDestroy drops the listener, binding and receivers, and stops the service only
 * on a real exit.
 */
package com.bravano.vvportal.viewer.activity;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.adapter2.ViewerPageAdapter;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.listener.PlaylistCallback;
import com.bravano.vvportal.viewer.audio.AudioInfoFragment;
import com.bravano.vvportal.viewer.audio.AudioPlaylistDialog;
import com.bravano.vvportal.viewer.audio.LrcFragment;
import com.bravano.vvportal.viewer.course.LessonAudioPlayService;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.CourseItem;
import com.bravano.vvportal.viewer.course.plan.LessonPlan;
import com.bravano.vvportal.viewer.lrc.LrcData;
import com.bravano.vvportal.viewer.lrc.LrcLoadTask;
import com.bravano.vvportal.viewer.lrc.LrcPositionTask;
import com.bravano.vvportal.worker.PlaybackUtils;

import java.util.HashMap;

/**
 * The course audio player: an info page and a lyrics page over the lesson audio service, with
 * play, previous, next, a seek bar and the lesson list.
 */
public class ContentAudioActivity extends ViewerBaseActivity implements LessonAudioPlayService.PlaybackListener,
        PlaylistCallback, LrcLoadTask.LrcLoadListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * currentLessonNo counts from 1; every index lookup in this class subtracts one, so lesson 3
     * is items index 2.
     */
    public CourseData courseData;
    /**
     * Null from each loadLyrics call until that lesson's lines arrive; onProgressUpdate follows
     * lines only while it holds timed, non-empty data.
     */
    public LrcData lrcData;

    private BookItem bookData;
    private LessonPlan plan;
    /**
     * Set only between onServiceConnected and onServiceDisconnected; binding is asynchronous, so
     * buttons, broadcasts and callbacks all check it for null.
     */
    private LessonAudioPlayService service;
    private SeekBar seekBar;
    private Button playButton;
    private TextView curTimeText, totalTimeText;

    /** Media buttons, turned into app broadcasts by AudioRemoteControlReceiver. */
    private final BroadcastReceiver remoteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (service == null) return;
            String action = intent.getAction();
            // The toggle matches the on-screen play button: a playing service pauses, otherwise it
            // is asked to play the current lesson.
            if ("lesson_remote_switch_play".equals(action)) {
                if (service.isPlaying()) service.pause();
                else service.playLesson(courseData.currentLessonNo);
            } else if ("lesson_remote_next_play".equals(action)) {
                service.playNext();
            } else if ("lesson_remote_prev_play".equals(action)) {
                service.playPrevious();
            }
        }
    };

    /** A lesson's download: its state in the lesson list. */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A negative state ends the handling; otherwise the lesson number from the extras,
            // counted from 1, picks the list row to refresh.
            int state = PlaybackUtils.applyLessonDownload(intent, bookData, courseData, null);
            if (state < 0) return;
            int lessonNo = intent.getIntExtra("KEY_PARAM_LESSON_NO", -1);
            // Found by the tag onClick shows it with; a closed dialog, or one without a view yet,
            // is left alone.
            AudioPlaylistDialog dialog = (AudioPlaylistDialog) getFragmentManager().findFragmentByTag("tag_frag_audio_playlist");
            if (dialog != null && dialog.getView() != null) dialog.refreshLesson(lessonNo - 1);
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The course, plan and listener are set before playLesson, so callbacks from this
            // first play already reach this activity.
            service = ((LessonAudioPlayService.LocalBinder) binder).getService();
            service.setCourseData(courseData, plan);
            service.setPlaybackListener(ContentAudioActivity.this);
            service.playLesson(courseData.currentLessonNo);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect every control is a no-op, since nothing here binds again.
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without course data there is nothing to play, so the activity closes before any view,
        // receiver or binding exists; onDestroy uses the same null check to skip undoing them.
        courseData = (CourseData) intent.getSerializableExtra("KEY_COURSE_DATA");
        bookData = (BookItem) intent.getSerializableExtra("KEY_BOOK_DATA");
        plan = (LessonPlan) intent.getSerializableExtra("KEY_MEDIA_STATE_DATA");
        if (courseData == null) {
            finish();
            return;
        }
        // A missing plan is built from 0 and the number of lessons.
        if (plan == null) plan = new LessonPlan(0, courseData.items.size());
        setContentView(R.layout.activity_content_audio);
        ((ViewPager) findViewById(R.id.vp_content_audio)).setAdapter(new ViewerPageAdapter(getFragmentManager()));
        seekBar = (SeekBar) findViewById(R.id.sb_content_audio);
        // Progress runs 0..1000 whatever the lesson length; onProgressUpdate scales the service's
        // fraction up (0.25 gives 250) and onStopTrackingTouch scales it back against the lesson
        // duration.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(this);
        playButton = (Button) findViewById(R.id.btn_content_audio_play);
        curTimeText = (TextView) findViewById(R.id.tv_content_audio_cur_time);
        totalTimeText = (TextView) findViewById(R.id.tv_content_audio_total_time);
        for (int id : new int[]{R.id.btn_content_audio_quit, R.id.btn_content_audio_prev, R.id.btn_content_audio_play,
                R.id.btn_content_audio_next, R.id.btn_content_audio_playlist}) {
            findViewById(id).setOnClickListener(this);
        }
        // Sets the pager to one or two pages for the starting lesson before the service plays it.
        loadLyrics();
        IntentFilter remoteFilter = new IntentFilter();
        remoteFilter.addAction("lesson_remote_switch_play");
        remoteFilter.addAction("lesson_remote_next_play");
        remoteFilter.addAction("lesson_remote_prev_play");
        BroadcastHelper.registerReceiver(remoteReceiver, remoteFilter);
        IntentFilter downloadFilter = new IntentFilter();
        for (String action : PlaybackUtils.LESSON_DOWNLOAD_ACTIONS) downloadFilter.addAction(action);
        BroadcastHelper.registerReceiver(downloadReceiver, downloadFilter);
        // Lesson states are read before the service starts, so the lesson list and service see
        // them from the first play.
        PlaybackUtils.readLessonStates(courseData);
        Intent serviceIntent = new Intent(this, LessonAudioPlayService.class);
        // Starting as well as binding keeps the service alive past unbinding; onDestroy stops it
        // only when finishing, so a recreated activity binds to the running service.
        startService(serviceIntent);
        bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    private CourseItem currentItem() {
        // Callers treat a null result as no current lesson.
        return PlaybackUtils.getLessonItem(courseData, courseData.currentLessonNo - 1);
    }

    /**
     * Loads the lyrics file of the current lesson (its subtitle file); the last lesson's lines go,
     * and a lesson without lyrics has no lyrics page.
     */
    private void loadLyrics() {
        // Cleared first so onProgressUpdate stops following the old lesson's lines until the new
        // ones arrive.
        lrcData = null;
        final CourseItem item = currentItem();
        boolean lyrics = item != null && !TextUtils.isEmpty(item.subtitleUrl);
        LrcFragment lrc = findPage(LrcFragment.class);
        // An empty LrcData wipes the old lines from the page at once.
        if (lrc != null && lrc.getView() != null) lrc.setLrcData(new LrcData());
        ViewerPageAdapter pages = (ViewerPageAdapter) ((ViewPager) findViewById(R.id.vp_content_audio)).getAdapter();
        // The adapter changes only when the page count differs, e.g. going from a lesson with a
        // subtitle URL (2 pages) to one without (1 page) drops the lyrics page; an equal count
        // skips notifyDataSetChanged.
        if (pages.getCount() != (lyrics ? 2 : 1)) {
            if (lyrics) pages.setDoublePage();
            else pages.setSinglePage();
            pages.notifyDataSetChanged();
        }
        if (!lyrics) return;
        new LrcLoadTask(courseData.courseId, item.subtitleUrl, new LrcLoadTask.LrcLoadListener() {
            @Override
            public void onLrcLoaded(int id, String dataName, LrcData data) {
                // The captured item is compared by reference with the current one, so lines that
                // arrive after the user moved to another lesson are dropped.
                if (item == currentItem()) ContentAudioActivity.this.onLrcLoaded(id, dataName, data);
            }
        }).executeOnExecutor(VVPApplication.instance.executor);
    }

    /**
     * Returns the first fragment of that type the fragment manager holds, or null.
     */
    private <T extends Fragment> T findPage(Class<T> type) {
        for (Fragment fragment : getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }

    /** Shows the current and next lesson names on the info page. */
    public void onAudioInfoReady(Object unused) {
        AudioInfoFragment info = findPage(AudioInfoFragment.class);
        if (info == null) return;
        CourseItem current = currentItem();
        CourseItem next = PlaybackUtils.getNextItem(courseData, courseData.currentLessonNo - 1);
        info.setCurrentTrack(current != null ? current.name : "");
        info.setNextTrack(next != null ? next.name : "");
    }

    public void seekTo(int ms) {
        if (service != null) service.seekTo(ms);
    }

    @Override
    public void onLrcLoaded(int id, String dataName, LrcData data) {
        lrcData = data;
        LrcFragment lrc = findPage(LrcFragment.class);
        // A null result still clears lrcData and leaves the empty lines loadLyrics put on the
        // page.
        if (lrc != null && data != null) {
            lrc.resetIndex();
            lrc.setLrcData(data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_content_audio_quit) {
            finish();
        } else if (service == null) {
            return;
        } else if (id == R.id.btn_content_audio_play) {
            if (service.isPlaying()) service.pause();
            else service.playLesson(courseData.currentLessonNo);
        } else if (id == R.id.btn_content_audio_prev) {
            service.playPrevious();
        } else if (id == R.id.btn_content_audio_next) {
            service.playNext();
        } else if (id == R.id.btn_content_audio_playlist) {
            // The dialog gets the current index counted from 0 and the tag that the download
            // receiver and onLessonSelected look it up by.
            AudioPlaylistDialog dialog = AudioPlaylistDialog.newInstance(courseData, bookData, courseData.currentLessonNo - 1);
            dialog.setCallback(this);
            dialog.show(getFragmentManager(), "tag_frag_audio_playlist");
        }
    }

    @Override
    public void onItemClick(CourseItem item) {
        if (service != null) service.seekToLesson(item.lessonNo);
    }

    @Override
    public void onPlayingChanged(boolean isPause) {
        // The button names the next action: a paused player shows play.
        playButton.setText(isPause ? R.string.viewer_play : R.string.viewer_pause);
    }

    @Override
    public void onProgressUpdate(int lessonIndex, float percent) {
        if (service == null) return;
        // The fraction is scaled to the bar's 0..1000, e.g. 0.5 gives 500.
        seekBar.setProgress((int) (percent * seekBar.getMax()));
        int position = service.getPosition();
        PlaybackUtils.showTimeText(curTimeText, position);
        CourseItem item = currentItem();
        if (item != null) PlaybackUtils.showTimeText(totalTimeText, item.duration);
        final LrcFragment lrc = findPage(LrcFragment.class);
        // Untimed or empty lyrics have no line to follow; otherwise each update starts a new task
        // on the shared executor that scrolls the page to the line for this position.
        if (lrc != null && lrcData != null && !lrcData.untimed && !lrcData.lrcList.isEmpty()) {
            new LrcPositionTask(lrcData.lrcList, position, new LrcPositionTask.PositionListener() {
                @Override
                public void onPositionChanged(int line) {
                    lrc.scrollToLine(line);
                }
            }).executeOnExecutor(VVPApplication.instance.executor);
        }
    }

    @Override
    public void onPlaybackCompleted() {
        // Next at the last lesson tells of the end while the lesson plays on.
        onPlayingChanged(service == null || !service.isPlaying());
    }

    @Override
    public void onLessonChanged(int lessonNo, int pos) {
        // The inherited fields get the lesson number and position, and the position is saved with
        // the course.
        lastPageIndex = lessonNo;
        lastSubIndex = pos;
        PlaybackUtils.saveCurrentIndexAt(courseData, pos);
    }

    @Override
    public void onDownloadFinished() {
        // The current lesson's lyrics file came with its download.
        loadLyrics();
    }

    @Override
    public void onLessonSelected(int lessonNo) {
        // Rebuilds the lyrics and info page for the new lesson and moves an open list's highlight
        // to index lessonNo - 1.
        loadLyrics();
        onAudioInfoReady(null);
        AudioPlaylistDialog dialog = (AudioPlaylistDialog) getFragmentManager().findFragmentByTag("tag_frag_audio_playlist");
        if (dialog != null && dialog.isAdded()) dialog.highlightLesson(lessonNo - 1);
    }

    @Override
    public void onFirstLesson() {
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        CourseItem item = currentItem();
        // The 0..1000 progress is scaled against the current lesson's duration; with no current
        // lesson nothing seeks.
        if (item != null) seekTo(PlaybackUtils.scaleValue(bar.getProgress(), bar.getMax(), item.duration));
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
        // Only the book open here is marked purchased.
        if (bookData != null && id == bookData.id) bookData.purchased = true;
    }

    @Override
    public void onDataReady(BookItem pageData, Object extraData, int type, boolean enabled,
                            HashMap<Integer, Boolean> questionAnswerMap,
                            HashMap<String, com.bravano.vvportal.viewer.questionbank.section.QuestionSection> questionMap) {
        clearPdfTask();
    }

    @Override
    protected void onDestroy() {
        if (service != null) {
            // Leaving the player keeps the lesson's place for the next start.
            if (isFinishing()) service.pause();
            // The listener is dropped even on a recreate, so the destroyed activity gets no more
            // callbacks.
            service.setPlaybackListener(null);
        }
        // courseData is null only when onCreate returned early, before binding and registering, so
        // there is nothing to undo.
        if (courseData != null) {
            unbindService(connection);
            BroadcastHelper.unregisterReceiver(remoteReceiver);
            BroadcastHelper.unregisterReceiver(downloadReceiver);
        }
        if (isFinishing()) {
            // Only a real exit stops the service; a configuration change leaves it running for the
            // new instance to bind.
            stopService(new Intent(this, LessonAudioPlayService.class));
            releaseViewer();
        }
        super.onDestroy();
    }
}
