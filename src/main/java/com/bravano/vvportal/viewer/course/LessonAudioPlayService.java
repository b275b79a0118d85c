/*
 * Plays a course's lesson audio from a bound service, one lesson at a time. Lessons are numbered
 * from 1, and course items are looked up by index lessonNo − 1. Starting a lesson first checks for
 * its cached file. If the file is missing, a download is started, and a matching
 * lesson_download_ok broadcast later continues the flow. If the file is there, a background task
 * decodes it to a separate file and broadcasts success; the receiver of that broadcast gives the
 * file to the player and prepares it asynchronously. Once prepared, the player seeks to the saved
 * offset, and the seek-complete callback starts playback unless userStopped is set. While playing,
 * a 200 ms handler loop reports progress and ends lessons, and audio focus, noisy-output and
 * player callbacks pause, duck or advance. setCourseData must be called before any playback
 * method, since those methods read course and plan.
 */
package com.bravano.vvportal.viewer.course;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.filecache.MultimediaPreferences;
import com.bravano.vvportal.worker.PlaybackUtils;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.viewer.AudioFocusHelper;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.CourseItem;
import com.bravano.vvportal.viewer.course.plan.LessonPlan;
import com.bravano.vvportal.viewer.pdf.util.PdfDecryptor;

import java.io.File;

public class LessonAudioPlayService extends Service implements AudioFocusHelper.AudioFocusListener {

    /**
     * Period of the progress loop, giving about five updates per second.
     */
    private final int PROGRESS_INTERVAL_MS = 200;

    private CourseData course;
    private LessonPlan plan;
    private final IBinder binder = new LocalBinder();
    private PlaybackListener listener;

    private MediaPlayer player;
    private AudioFocusHelper audioController;
    private Handler playHandler;
    private AudioNoisyReceiver noisyReceiver;
    private LessonDownloadReceiver downloadReceiver;

    /**
     * Last known playback offset in ms. It is taken from the lesson's saved offset when a lesson
     * starts, and used as the seek target once the player is prepared.
     */
    private int position;
    /**
     * Length in ms as reported by the player, refreshed on each prepare. The progress fraction is
     * divided by it.
     */
    private int duration;

    /**
     * When true, a finished seek stops playback instead of starting it. pause, stop and permanent
     * focus loss set it; starting a lesson or seekToAndPrepare clears it.
     */
    public boolean userStopped;
    /**
     * decodedAudioPath is the decoded copy the player reads. currentAudioPath is the cached source
     * that copy came from, compared on each prepare to detect a change of lesson.
     */
    private String decodedAudioPath;
    private String currentAudioPath;
    private ComponentName mediaButtonReceiver;

    /**
     * resumePending marks a transient focus loss to undo when focus returns; volumeDucked marks a
     * lowered volume to restore.
     */
    private boolean resumePending;
    private boolean volumeDucked;

    public void setCourseData(CourseData course, LessonPlan plan) {
        this.course = course;
        this.plan = plan;
    }

    public CourseData getCourse() {
        return course;
    }

    public int getPosition() {
        return position;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    // 公共方法

    public void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public void pause() {
        // Focus is given up before pausing. The flag stops a later seek completion from restarting
        // playback, and the offset is saved with a listener notice.
        audioController.abandonFocus();
        userStopped = true;
        pausePlayback(true);
        if (this.listener != null) this.listener.onPlayingChanged(true);
    }

    public void stop() {
        audioController.abandonFocus();
        userStopped = true;
        // Same as pause, except the saved offset is not reported through onLessonChanged.
        pausePlayback(false);
        if (this.listener != null) this.listener.onPlayingChanged(true);
    }

    public void playNext() {
        // At the last lesson nothing plays and the listener gets onPlaybackCompleted; for example,
        // with 10 lessons, playNext from lesson 10 only notifies.
        if (course.currentLessonNo < plan.lessonCount) {
            pausePlayback(true);
            playLesson(course.currentLessonNo + 1);
        } else {
            if (this.listener != null) this.listener.onPlaybackCompleted();
        }
    }

    public void playPrevious() {
        if (course.currentLessonNo > 1) {
            pausePlayback(true);
            playLesson(course.currentLessonNo - 1);
        } else {
            if (this.listener != null) this.listener.onFirstLesson();
        }
    }

    public void seekTo(int posMs) {
        this.position = posMs;
        // A playing player seeks directly. Otherwise the offset is stored on the current lesson's
        // item, and playLesson reads it as the start point the next time that lesson starts.
        if (player != null && player.isPlaying()) {
            player.seekTo(posMs);
        } else {
            CourseItem ci = PlaybackUtils.getLessonItem(this.course, this.course.currentLessonNo - 1);
            if (ci != null) ci.position = posMs;
        }
    }

    public void seekToAndPrepare(int posMs) {
        this.position = posMs;
        // Like seekTo, but when not playing it also clears userStopped and starts decoding, so the
        // seek completion begins playback at the new offset.
        if (player != null && player.isPlaying()) {
            player.seekTo(posMs);
        } else {
            CourseItem ci = PlaybackUtils.getLessonItem(this.course, this.course.currentLessonNo - 1);
            if (ci != null) {
                ci.position = posMs;
                this.userStopped = false;
                prepareLessonAudio();
            }
        }
    }

    public void seekToLesson(int lessonIndex) {
        // Out-of-range indexes are ignored silently here, while playLesson reports them as errors.
        if (lessonIndex > 0 && lessonIndex <= plan.lessonCount) {
            pausePlayback(true);
            playLesson(lessonIndex);
        }
    }

    public void playLesson(int lessonIndex) {
        if (lessonIndex > 0 && lessonIndex <= plan.lessonCount) {
            try {
                CourseItem item = PlaybackUtils.getLessonItem(course, lessonIndex - 1);
                if (item != null) {
                    // The listener gets onLessonSelected only when the lesson actually changes,
                    // not when the same lesson restarts.
                    if (course.currentLessonNo != lessonIndex) {
                        course.currentLessonNo = lessonIndex;
                        if (listener != null) listener.onLessonSelected(course.currentLessonNo);
                    }
                    position = item.position;
                    File 音频文件 = FileCacheHelper.getHashedBookFile(item.courseId, item.fileUrl);
                    // With no cached file, pause() sets userStopped, and it is cleared again right
                    // after. A later prepare for this lesson, triggered by a matching
                    // lesson_download_ok, therefore starts playback. reportPlayStatus starts that
                    // download.
                    if (!音频文件.exists()) {
                        pause();
                        userStopped = false;
                        reportPlayStatus();
                    } else {
                        userStopped = false;
                        prepareLessonAudio();
                    }
                } else {
                    onPlaybackError();
                }
            } catch (Exception e) {
                e.printStackTrace();
                onPlaybackError();
            }
        } else {
            onPlaybackError();
        }
    }

    // 私有工具方法

    private void pausePlayback(boolean saveProgress) {
        // Only a playing player is paused and has its offset saved; a stopped or preparing player
        // keeps its stored offset. Progress messages are cancelled in every case.
        if (player != null && player.isPlaying()) {
            player.pause();
            saveLessonPosition(player.getCurrentPosition(), saveProgress);
            if (playHandler != null) playHandler.removeMessages(1);
        }

        cancelProgressMessages();
    }

    private void playNextOrFinish() {
        // Repeat mode 2 replays the current lesson from 0, because onLessonComplete has just
        // zeroed its offset. Otherwise playback moves to the next lesson, or stops after the last
        // one.
        if (MultimediaPreferences.getAudioRepeatMode() == 2) {
            playLesson(course.currentLessonNo);
        } else if (course.currentLessonNo < plan.lessonCount) {
            playNext();
        } else {
            stop();
            if (listener != null) listener.onPlaybackCompleted();
        }
    }

    private void seekToSavedPosition() {
        player.seekTo(position);
    }

    private void resumeAfterSeek() {
        // Runs after every completed seek, including seeks made while already playing. With
        // userStopped set it stops; otherwise playback starts only if focus is granted, and a
        // refusal is handled as an error.
        if (userStopped) {
            stop();
        } else {
            try {
                boolean focusGranted = audioController.requestFocus();
                if (focusGranted) {
                    startPlayback();
                } else {
                    onPlaybackError();
                }
            } catch (Exception e) {
                e.printStackTrace();
                onPlaybackError();
            }
        }
    }

    private void startPlayback() {
        player.start();
        // Starts the progress loop in PlayHandlerCallback, which keeps posting itself again.
        playHandler.sendEmptyMessageDelayed(1, (long) PROGRESS_INTERVAL_MS);
        if (listener != null) listener.onPlayingChanged(false);
    }

    private void onPlaybackError() {
        // An error resets the current lesson's offset to 0 and reports the paused state.
        saveLessonPosition(0, true);
        if (listener != null) listener.onPlayingChanged(true);
        cancelProgressMessages();
    }

    private void onLessonComplete() {
        // A finished lesson keeps no resume point before the next one is chosen.
        saveLessonPosition(0, true);
        playNextOrFinish();
    }

    // 服务生命周期方法

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        resumePending = false;
        volumeDucked = false;

        audioController = new AudioFocusHelper(this, this);
        playHandler = new Handler(new PlayHandlerCallback());

        // Player setup and receiver registration happen together here, and onDestroy undoes both.
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // A partial wake lock keeps the CPU running during playback with the screen off.
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            setupPlayerListeners();
            registerReceivers();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The handler is released first, so the stop that follows cannot post progress again. stop
        // still saves the offset and gives up focus before the player is released.
        releaseHandler();
        stop();
        releasePlayer();
        BroadcastHelper.unregisterReceiver(downloadReceiver);
        unregisterReceiver(noisyReceiver);
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
    }

    private void releaseHandler() {
        cancelProgressMessages();
        this.playHandler = null;
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    private void setupPlayerListeners() {
        if (player != null) {
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The duration is read on every prepare, then the player seeks to the saved
                    // offset. The seek-complete callback decides whether to play.
                    duration = player.getDuration();
                    seekToSavedPosition();
                }
            });

            player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    resumeAfterSeek();
                }
            });

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Fires at the end of the file. A lesson whose item duration is shorter than
                    // the file is ended earlier by the progress loop.
                    onLessonComplete();
                }
            });

            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    onPlaybackError();
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
        }
    }

    private void registerReceivers() {
        this.downloadReceiver = new LessonDownloadReceiver();
        IntentFilter downloadFilter = new IntentFilter();
        // Download completions and this service's own decode-success broadcast share one local
        // receiver.
        downloadFilter.addAction("lesson_download_ok");
        downloadFilter.addAction("com.bravano.vvportal.viewer.lesson.audio.decode.Success");
        BroadcastHelper.registerReceiver(this.downloadReceiver, downloadFilter);

        this.noisyReceiver = new AudioNoisyReceiver();
        IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Becoming-noisy is a system broadcast, so it is registered on the context rather than
        // through the local helper.
        registerReceiver(this.noisyReceiver, noisyFilter);

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The component is named by package and class and registered with AudioManager, so
        // hardware media keys are delivered to AudioRemoteControlReceiver.
        this.mediaButtonReceiver = new ComponentName(AudioRemoteControlReceiver.class.getPackage().getName(), AudioRemoteControlReceiver.class.getName());
        am.registerMediaButtonEventReceiver(this.mediaButtonReceiver);
    }

    private void reportPlayStatus() {
        // Starts an asynchronous download of the current lesson through DownloadManager.
        DownloadManager dm = DownloadManager.getInstance();
        dm.startLessonDownloadAsync(course.courseId, 3, 0, false, course.currentLessonNo);
    }

    private void prepareLessonAudio() {
        // Decoding runs on the application executor, off the main thread. The result reaches the
        // player only through the decode-success broadcast.
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    CourseItem cItem = PlaybackUtils.getLessonItem(course, course.currentLessonNo - 1);
                    if (cItem != null) {
                        File sourceFile = FileCacheHelper.getHashedBookFile(cItem.courseId, cItem.fileUrl);
                        String 音频路径 = sourceFile.getAbsolutePath();

                        // When the source path differs from the previous one, the old decoded copy
                        // is deleted before decoding, so only the latest lesson's decoded file is
                        // kept. On the first run there is no previous path, so nothing is deleted.
                        if (!TextUtils.isEmpty(currentAudioPath) && !TextUtils.isEmpty(音频路径) && !currentAudioPath.equals(音频路径) && !TextUtils.isEmpty(decodedAudioPath)) {
                            File audioDecodeFile = new File(decodedAudioPath);
                            FileCacheHelper.deleteFileSafely(audioDecodeFile);
                        }
                        currentAudioPath = 音频路径;

                        decodedAudioPath = decodeLessonAudio(course.courseId, currentAudioPath);

                        // Success needs a non-empty path that exists on disk; either failure goes
                        // to onPlaybackError.
                        if (!TextUtils.isEmpty(decodedAudioPath)) {
                            File audioFile = new File(decodedAudioPath);
                            if (audioFile.exists()) {
                                broadcastDecodeSuccess();
                            } else {
                                onPlaybackError();
                            }
                        } else {
                            onPlaybackError();
                        }
                    } else {
                        onPlaybackError();
                    }
                } catch (Exception e) {
                    // Exceptions here are only logged, with no error callback.
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /** Decodes a stored lesson audio file (as the server sends it) into the course's media cache: the copy's path, or null. */
    public static String decodeLessonAudio(int courseId, String path) {
        String decryptKey = DemoTool.socialEIrelia(new int[] { 12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34, 12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34 });
        return PdfDecryptor.decrypt(courseId, path, decryptKey);
    }

    private void broadcastDecodeSuccess() {
        BroadcastHelper.sendBroadcast(new Intent("com.bravano.vvportal.viewer.lesson.audio.decode.Success"));
    }

    // AudioFocus回调

    @Override
    public void onGainFocus() {
        // After a transient loss, regaining focus restarts playback at the paused offset; after
        // ducking, full volume is restored. Both flags are cleared either way.
        if (resumePending && player != null) {
            startPlayback();
        }

        if (volumeDucked && player != null) {
            player.setVolume(1.0f, 1.0f);
        }

        resumePending = false;
        volumeDucked = false;
    }

    @Override
    public void onLossFocus() {
        // A permanent loss counts as a user pause, so playback does not resume by itself.
        pause();
    }

    @Override
    public void onTransientLoss() {
        // Only a playing player is paused. resumePending records the pause for onGainFocus, and
        // userStopped is left unchanged.
        if (player != null && player.isPlaying()) {
            this.resumePending = true;
            pausePlayback(true);
            if (this.listener != null) this.listener.onPlayingChanged(true);
        }
    }

    @Override
    public void onDuck() {
        if (player != null && player.isPlaying()) {
            volumeDucked = true;
            // Volume drops to a tenth on both channels until focus returns.
            player.setVolume(0.1f, 0.1f);
        }
    }

    // 取消进度消息，防止Handler重复发送消息
    public void cancelProgressMessages() {
        if (playHandler != null) playHandler.removeCallbacksAndMessages(null);
    }

    // 保存当前课件播放位置，其余课件位置清零
    private void saveLessonPosition(int pos, boolean notifyListener) {
        // For example, pausing lesson 3 at 42000 ms leaves that item at 42000 and every other item
        // at 0. currentLessonNo is then copied from the found item's own lessonNo, and the
        // listener hears about it only when notifyListener is true.
        for (int i = 0; i < course.items.size(); i++) {
            course.items.get(i).position = 0;
        }
        CourseItem item = PlaybackUtils.getLessonItem(course, course.currentLessonNo - 1);
        if (item != null) {
            course.currentLessonNo = item.lessonNo;
            item.position = pos;
            if (listener != null && notifyListener) listener.onLessonChanged(item.lessonNo, pos);
        }
    }

    public interface PlaybackListener {
        /**
         * isPause is true after a pause, stop or error, and false once playback starts.
         */
        void onPlayingChanged(boolean isPause);
        /**
         * lessonIndex is zero-based (currentLessonNo − 1), and percent is a fraction of the
         * player's duration; for example, 30000 of 120000 ms gives 0.25.
         */
        void onProgressUpdate(int lessonIndex, float percent);
        void onPlaybackCompleted();
        void onLessonChanged(int lessonNo, int pos);
        void onDownloadFinished();
        void onLessonSelected(int lessonNo);
        void onFirstLesson();
    }

    public class LocalBinder extends Binder {
        /**
         * Returns the service itself, for clients bound in the same process.
         */
        public LessonAudioPlayService getService() {
            return LessonAudioPlayService.this;
        }
    }

    // 音频输出变为外放（如拔出耳机）时暂停播放
    class AudioNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                pause();
            }
        }
    }

    // 接受下载完成及音频解码成功广播的接收器
    class LessonDownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "lesson_download_ok":
                    int courseId = intent.getIntExtra("KEY_PARAM_COURSE_ID", 0);
                    int lessonNo = intent.getIntExtra("KEY_PARAM_LESSON_NO", 0);
                    // Acts only on the download for the lesson now selected in this course; other
                    // downloads, and those ending before the player has handed over its course, are ignored.
                    if (course != null && courseId == course.courseId && lessonNo == course.currentLessonNo) {
                        if (listener != null) listener.onDownloadFinished();
                        prepareLessonAudio();
                    }
                    break;
                case "com.bravano.vvportal.viewer.lesson.audio.decode.Success":
                    try {
                        // Reset comes first so the player can take a new source after holding one.
                        // The path is the one written by the last decode, and preparation
                        // continues in onPrepared.
                        player.reset();
                        player.setDataSource(decodedAudioPath);
                        player.prepareAsync();
                    } catch (Exception e) {
                        e.printStackTrace();
                        onPlaybackError();
                    }
                    break;
            }
        }
    }

    // 定时更新播放进度，到达课件结束位置时切换
    class PlayHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Updates the offset and reports progress while playing. If the file is longer
                    // than the item's recorded duration, the lesson ends once that duration is
                    // reached; for example, with a 125000 ms file, a 120000 ms item and position
                    // 120200, the lesson is stopped and completed.
                    if (player != null && player.isPlaying()) {
                        position = player.getCurrentPosition();
                        if (listener != null) listener.onProgressUpdate(course.currentLessonNo - 1, (float) position / (float) duration);

                        CourseItem current = PlaybackUtils.getLessonItem(course, course.currentLessonNo - 1);
                        if (current != null && duration > current.duration && position >= current.duration) {
                            stop();
                            onLessonComplete();
                        }
                    }

                    // The loop posts itself again every 200 ms as long as the player exists, even
                    // while paused, until cancelProgressMessages clears it.
                    if (player != null) {
                        playHandler.sendEmptyMessageDelayed(1, (long) PROGRESS_INTERVAL_MS);
                    }

                    return true;
            }

            // Unknown message codes are also reported as handled.
            return true;
        }
    }
}
