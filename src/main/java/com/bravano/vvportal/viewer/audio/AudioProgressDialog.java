/*
 * Shows a short-lived transparent dialog with a seek bar and current/total time labels for audio
 * that the host BookActivity is playing. When its view is created it reads six string parameters
 * from the activity, subtracts a start offset so all times are relative to the clip, and sets
 * itself to close after three seconds. Progress broadcasts move the bar only while the user is not
 * dragging and only for the matching link id and url index. Touching the bar cancels the
 * auto-close; releasing it asks the activity to seek to the start offset plus the chosen time,
 * then restarts the timer. The activity's viewerState.audioProgressShowing flag follows whether
 * the view is alive.
 */
package com.bravano.vvportal.viewer.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.DialogLayoutHelper;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.worker.PlaybackUtils;

/**
 * 音频播放的进度条对话框
 */
public class AudioProgressDialog extends BaseDialogFragment implements SeekBar.OnSeekBarChangeListener {
    // 常量
    private static final long AUTO_DISMISS_PERIOD = 3000L;

    /**
     * Registered in onCreateView and unregistered in onDestroy, so broadcasts reach the dialog
     * only while its view exists.
     */
    private ProgressReceiver progressReceiver;
    /**
     * Set by casting the host in onContextAttached, so hosting this dialog in any other activity
     * throws ClassCastException.
     */
    private BookActivity activity;

    private Handler handler;
    // Runnables
    private DismissRunnable dismissRunnable;

    // 标志位
    private boolean tracking;
    private boolean fromUser;
    private boolean paramsReady; // 检查对话框需要的播放参数是否传递完毕

    // Views
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // 时间和单位
    private int maxProgress;
    private int linkId; // 播放Id
    private int urlIndex; // 播放Index
    private int startOffset;
    private int currentTime; // 当前播放时间
    private int durationTime; // 播放器的总时间
    private float timeRatio;

    /* ******************** private ****************** */

    // 初始化一些状态属性
    private void initState() {
        // Bar range used to convert between bar positions and clip time, both when dragging and
        // when applying broadcasts.
        this.maxProgress = getResources().getInteger(R.integer.seek_bar_max);
        // Stays false until parseParams succeeds; every seek-bar and broadcast handler checks it,
        // so a dialog with bad parameters ignores touches and updates.
        this.paramsReady = false;

        // Handler
        this.handler = new Handler();
        // One shared runnable instance, so removeCallbacks can cancel exactly the pending
        // auto-close.
        this.dismissRunnable = new DismissRunnable();
    }

    private void registerReceiver() {
        this.progressReceiver = new ProgressReceiver();
        IntentFilter progressFilter = new IntentFilter();
        // The same action string is checked again in onReceive.
        progressFilter.addAction("com.bravano.vvportal.viewer.media.audio.progress.response");
        BroadcastHelper.registerReceiver(this.progressReceiver, progressFilter);
    }

    private void bindViews(View v) {
        this.currentTimeView = v.findViewById(R.id.tv_audio_prg_cur_time);
        this.progressBar = v.findViewById(R.id.sb_audio_progress);
        this.totalTimeView = v.findViewById(R.id.tv_audio_prg_total_time);
    }

    private void setListeners() {
        this.progressBar.setOnSeekBarChangeListener(this);
    }

    private void parseParams(String[] params) {
        // Needs exactly six entries, in order: start offset, current time, duration, time ratio,
        // link id, url index; an empty entry counts as 0.
        if (params == null || params.length != 6) return;
        try {
            this.startOffset = TextUtils.isEmpty(params[0]) ? 0 : Integer.parseInt(params[0]);
            int initTime = TextUtils.isEmpty(params[1]) ? 0 : Integer.parseInt(params[1]);
            int initDuration = TextUtils.isEmpty(params[2]) ? 0 : Integer.parseInt(params[2]);
            this.timeRatio = TextUtils.isEmpty(params[3]) ? 0 : Float.parseFloat(params[3]);
            this.linkId = TextUtils.isEmpty(params[4]) ? 0 : Integer.parseInt(params[4]);
            this.urlIndex = TextUtils.isEmpty(params[5]) ? 0 : Integer.parseInt(params[5]);

            // If a later entry fails to parse, the fields before it keep their new values but this
            // flag stays false. Example: start "1000", time "4000", duration "61000" give
            // currentTime 3000 and durationTime 60000.
            this.paramsReady = true;
            this.currentTime = initTime - this.startOffset;
            this.durationTime = initDuration - this.startOffset;

            PlaybackUtils.showTimeText(this.currentTimeView, this.currentTime);
            PlaybackUtils.showTimeText(this.totalTimeView, this.durationTime);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancelling first keeps at most one pending close, so each call restarts the full 3000 ms
     * wait.
     */
    private void scheduleDismiss() {
        cancelDismiss();
        this.handler.postDelayed(this.dismissRunnable, AUTO_DISMISS_PERIOD);
    }

    private void cancelDismiss() {
        this.handler.removeCallbacks(this.dismissRunnable);
    }

    class DismissRunnable implements Runnable {
        @Override
        public void run() {
            // Uses the state-loss variant so a close that fires after the activity saved its state
            // does not throw.
            dismissAllowingStateLoss();
        }
    }

    /* ******************* protected *******************  */

    @Override
    protected void onContextAttached(Context context) {
        this.activity = (BookActivity) getActivity();
    }

    /* ****************** public ***************** */

    /**
     * 工厂方法
     *
     * @return 进度条对话框
     */
    public static AudioProgressDialog newInstance() {
        return new AudioProgressDialog();
    }

    public void closeNow() {
        // Removes the pending close first so the runnable does not fire on a dialog that is
        // already dismissed.
        cancelDismiss();
        dismissAllowingStateLoss();
    }

    /* ************ override ************************** */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogLayoutHelper.setTransparentDialog(getDialog(), true);
        View v = inflater.inflate(R.layout.fragment_audio_progress, container, false);

        // Order matters: the handler must exist before scheduleDismiss, and the views must be
        // bound before parseParams writes the time labels.
        initState();
        bindViews(v);
        setListeners();
        registerReceiver();

        parseParams(this.activity.getAudioProgressParams());
        scheduleDismiss();
        this.activity.viewerState.audioProgressShowing = true;

        return v;
    }

    @Override
    public void onDestroy() {
        if (this.progressReceiver != null) BroadcastHelper.unregisterReceiver(this.progressReceiver);
        // Passing null removes every callback on this handler, including a pending auto-close.
        this.handler.removeCallbacksAndMessages(null);
        this.activity.viewerState.audioProgressShowing = false;
        super.onDestroy();
    }

    /* **************** override SeekBar.OnSeekBarChangeListener *************** */

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (this.paramsReady) {
            // Records whether the last change came from a drag; onStopTrackingTouch seeks only
            // when it did.
            this.fromUser = fromUser;
            this.currentTime = PlaybackUtils.scaleValue(progress, this.maxProgress, this.durationTime);
            PlaybackUtils.showTimeText(this.currentTimeView, this.currentTime);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogLayoutHelper.setAudioProgressDialogLayout(getDialog(), getResources());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        this.tracking = true;
        // Reset on touch-down so a tap without movement releases without seeking.
        this.fromUser = false;
        cancelDismiss();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (this.paramsReady) {
            this.tracking = false;
            if (this.fromUser) {
                // Recomputed from the bar's final position; the start offset is added back so the
                // activity receives an absolute time.
                this.currentTime = PlaybackUtils.scaleValue(this.progressBar.getProgress(), this.maxProgress, this.durationTime);
                this.activity.seekAudio(this.startOffset + currentTime, this.linkId, this.urlIndex);
            }
            scheduleDismiss();
        }
    }

    /* ****************************** 广播接收器 ****************************** */

    /**
     * 音频进度改变
     */
    class ProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates are dropped once the host activity is destroyed.
            if (!BroadcastHelper.isActivityDestroyed(activity))
                if ("com.bravano.vvportal.viewer.media.audio.progress.response".equals(intent.getAction())) {
                    // If the extra is missing, the dialog's own relative time is used as the
                    // default and then has the offset subtracted again.
                    int currentTime = intent.getIntExtra("KEY_AUDIO_PARAM_CURRENT_TIME", AudioProgressDialog.this.currentTime);
                    int linkId = intent.getIntExtra("KEY_AUDIO_PARAM_LINK_ID", 0);
                    int urlIndex = intent.getIntExtra("KEY_AUDIO_PARAM_URL_INDEX", 0);
                    // Ignored while the user drags, so playback reports do not pull the thumb
                    // away, and ignored for a different link id or url index.
                    if (!AudioProgressDialog.this.tracking && AudioProgressDialog.this.paramsReady
                            && AudioProgressDialog.this.linkId == linkId && AudioProgressDialog.this.urlIndex == urlIndex) {
                        AudioProgressDialog.this.currentTime = currentTime - AudioProgressDialog.this.startOffset;
                        // Example: absolute 31000 with offset 1000 gives 30000; with duration
                        // 60000, r is 0.5, and a bar max of 1000 sets progress to 500.
                        float r = (float) AudioProgressDialog.this.currentTime / AudioProgressDialog.this.durationTime;
                        AudioProgressDialog.this.progressBar.setProgress((int) (r * AudioProgressDialog.this.maxProgress));
                    }
                }
        }
    }
}
