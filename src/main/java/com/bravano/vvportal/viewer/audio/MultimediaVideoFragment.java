/*
 * Drives the video playback screen of the multimedia viewer: it sizes the video surface to the
 * screen, shows and auto-hides the playback controls, shows subtitles, and mirrors the download
 * state of the current course item. The host MultimediaActivity owns the player and the download
 * logic; this fragment forwards button, seek and tap events to it and takes the MediaPlayer from
 * it to attach or detach the surface's display. Portrait and landscape use different controls: a
 * footer that fades in portrait, and a header plus a sliding footer in landscape. Both are driven
 * by the shared toolbarShown flag and a 5-second hide timer. The setup steps in onCreateView must
 * run in order, because the layout, animation and sizing steps read views and dimensions loaded by
 * earlier steps.
 */
package com.bravano.vvportal.viewer.audio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.customview.VideoSurface;
import com.bravano.vvportal.customview.VideoSurfaceParent;
import com.bravano.vvportal.listener.ViewerToolbarListener;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.filecache.MultimediaPreferences;
import com.bravano.vvportal.viewer.activity.MultimediaActivity;
import com.bravano.vvportal.viewer.course.model.CourseItem;
import com.bravano.vvportal.worker.PlaybackUtils;
import com.bravano.vvportal.viewer.video.SubtitleEntry;

import java.util.Locale;

/**
 * Acts as the click, seek bar, video-size and viewer-gesture listener for its own views, so all
 * input is routed through the methods below.
 */
public class MultimediaVideoFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, VideoSurfaceParent.OnVideoSizeChangeListener, ViewerToolbarListener {
    private VideoSurface videoSurface;
    private VideoSurfaceParent videoSurfaceParent;
    private View rootLayout;

    private ImageView playButton;
    private ImageView nextButton;
    private ImageView zoomOutButton;
    private ImageView fullscreenSubtitleButton;
    private SeekBar progressBar;
    private TextView currentTimeText;
    private TextView totalTimeText;

    private ImageView zoomInButton;
    private ImageView subtitleButton;
    private ImageView downloadBotButton;
    private RelativeLayout downloadBotLayout;
    private TextView downloadTextBot;

    private TextView titleText;
    private View returnButton;

    private ImageView downloadTopButton;
    private TextView downloadTextTop;

    private TextView subtitleText;

    /**
     * Built once in initAnimators and restarted on each show or hide. The fade pair acts on the
     * portrait footer, and the slide pairs act on the landscape footer and header.
     */
    private ObjectAnimator fadeInAnimator;
    private ObjectAnimator fadeOutAnimator;
    private ObjectAnimator footerSlideInAnimator;
    private ObjectAnimator footerSlideOutAnimator;
    private ObjectAnimator headerSlideInAnimator;
    private ObjectAnimator headerSlideOutAnimator;

    private View fullscreenFooter;
    private View subtitleLayout;
    private View headerLayout;
    private View footerLayout;

    /**
     * Pixel sizes read from dimension resources in initAnimators. In portrait, fitVideoToScreen
     * also subtracts the two margins from the usable height.
     */
    private int titleBarHeight;
    private int footerHeight;
    private int titleTopMargin;
    private int footerBottomMargin;
    /**
     * Set when the surface is created and handed to the MediaPlayer, both directly and by the
     * delayed retry.
     */
    private SurfaceHolder surfaceHolder;

    /**
     * Whether the controls should be visible. It is saved across recreation and read by
     * setControlsVisible, adjustSubtitlePanel and onContentChanged.
     */
    private boolean toolbarShown;
    /**
     * Becomes true only when adjustSubtitlePanel raises the panel, so hiding the controls moves
     * the panel back only once.
     */
    private boolean subtitlePanelRaised;
    /**
     * Loaded from MultimediaPreferences in restoreState and written back on each toggle.
     */
    public boolean subtitleOn;

    /**
     * The handlers are created in onCreate, so they outlive the retained view; onDestroy clears
     * both of their queues.
     */
    private HideToolbarTask hideToolbarTask;
    private Handler hideHandler;
    private Handler mainHandler;
    /**
     * Recomputed by fitVideoToScreen; updateVideoBackground uses it to choose the background of
     * the surface parent.
     */
    private boolean blackBackground;
    /**
     * Last video size passed to setVideoDimensions. It is saved so that a recreated view can be
     * fitted again.
     */
    private int videoWidth;
    private int videoHeight;

    /**
     * Notified only when the user switches subtitles on, not when they are switched off or
     * restored from preferences.
     */
    public interface Callback {
        void onSubtitleEnabled();
    }

    private Callback callback;
    private MultimediaActivity activity;

    /**
     * Posted on hideHandler by scheduleHideToolbar, so the controls hide once the delay runs out.
     */
    class HideToolbarTask implements Runnable {
        @Override
        public void run() {
            hideToolbar();
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * This refreshes every control for a newly bound item. The bar's main progress is curProgress
     * in thousandths of the item's duration, while bufProgress sets its secondary progress.
     */
    public void bindCourseItem(CourseItem courseItem, int curProgress, int bufProgress) {
        setTitle(courseItem.name);
        PlaybackUtils.showTimeText(currentTimeText, curProgress);
        PlaybackUtils.showTimeText(totalTimeText, courseItem.duration);
        updatePlayIcon();

        // Multiplies as a long so that large times don't overflow an int. For example, 30000 of
        // 120000 gives 1000 * 30000 / 120000 = 250. A duration of zero or less shows 0.
        setProgress(courseItem.duration > 0 ? (int) (1000L * curProgress / courseItem.duration) : 0);
        setSecondaryProgress(bufProgress);

        // State 3 hides both download buttons. States 1 and 4 show the stop icon and any other
        // state shows the download icon, which matches the choice made in onDownloadClicked.
        if (courseItem.state == 3) {
            hideDownloadButtons();
        } else if (courseItem.state == 1 || courseItem.state == 4) {
            showStopIcon();
        } else {
            showDownloadIcon();
        }
        updateDownloadStatus();
    }

    public void setVideoInfo(SubtitleEntry subtitle) {
        // A null entry clears the subtitle line instead of leaving the previous text in place.
        if (subtitle != null) {
            subtitleText.setText(subtitle.text);
        } else {
            subtitleText.setText("");
        }
    }

    /**
     * The arguments are an empty Bundle; the fragment receives its data later through
     * bindCourseItem and the setters.
     */
    public static MultimediaVideoFragment newInstance() {
        Bundle args = new Bundle();
        MultimediaVideoFragment fragment = new MultimediaVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onContextAttached(Context context) {
        // Casts the host, so the fragment works only inside a MultimediaActivity; any other host
        // throws ClassCastException here.
        activity = (MultimediaActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);        // 屏幕旋转时 不销毁重建fragment
        // A no-argument Handler binds to the Looper of the thread running onCreate, which is the
        // main thread, so posted tasks may touch views.
        mainHandler = new Handler();
        hideHandler = new Handler();
        hideToolbarTask = new HideToolbarTask();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_multimedia_video, container, false);
        // Runs before the view setup, so toolbarShown, blackBackground and the video size are
        // known when the following steps read them.
        restoreState(savedInstanceState);
        bindViews(rootView);
        // Must run before initListeners, because applyLayoutMode and fitVideoToScreen use the
        // heights, margins and animators loaded here.
        initAnimators();
        initListeners();
        // Adds listeners to the animators made by initAnimators, so those animators must already
        // exist.
        initFadeListeners();

        // Does nothing until a nonzero size has been restored or set, since fitVideoToScreen
        // returns early on zero.
        fitVideoToScreen(videoWidth, videoHeight);
        // Consumes every touch that reaches the root, so the touch is not passed on to views
        // behind the fragment.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops any pending hide or display-retry task, so none of them runs after the fragment is
        // destroyed.
        mainHandler.removeCallbacksAndMessages(null);
        hideHandler.removeCallbacksAndMessages(null);
    }

    private void restoreState(Bundle savedInstanceState) {
        // Read on every view creation, so the preference, not the saved state, decides whether
        // subtitles are on.
        subtitleOn = MultimediaPreferences.isSubtitleEnabled();

        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState. A missing flag
            // defaults to a shown toolbar and a missing size defaults to 0.
            toolbarShown = savedInstanceState.getBoolean("KEY_TOOBAR_SHOW", true);
            blackBackground = savedInstanceState.getBoolean("KEY_BG", true);
            videoWidth = savedInstanceState.getInt("KEY_VIDEO_W");
            videoHeight = savedInstanceState.getInt("KEY_VIDEO_H");
        } else {
            // On a fresh start the controls begin hidden and the background flag begins true.
            toolbarShown = false;
            blackBackground = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("KEY_TOOBAR_SHOW", toolbarShown);
        outState.putInt("KEY_VIDEO_W", videoWidth);
        outState.putInt("KEY_VIDEO_H", videoHeight);
        outState.putBoolean("KEY_BG", blackBackground);
    }

    /**
     * Only looks up views. Each id must exist in fragment_multimedia_video, because findViewById
     * returns null otherwise and later calls on the field would throw.
     */
    private void bindViews(View rootView) {
        fullscreenFooter = rootView.findViewById(R.id.rl_multimedia_video_fullscreen_footer);
        headerLayout = rootView.findViewById(R.id.rl_multimedia_video_header);

        playButton = rootView.findViewById(R.id.btn_multimedia_video_play);
        nextButton = rootView.findViewById(R.id.btn_multimedia_video_next);
        zoomOutButton = rootView.findViewById(R.id.btn_multimedia_video_zoom_out);
        fullscreenSubtitleButton = rootView.findViewById(R.id.btn_multimedia_video_fullscreen_subtitle);
        progressBar = rootView.findViewById(R.id.sb_multimedia_video);
        currentTimeText = rootView.findViewById(R.id.tv_multimedia_video_cur_time);
        totalTimeText = rootView.findViewById(R.id.tv_multimedia_video_total_time);
        footerLayout = rootView.findViewById(R.id.rl_multimedia_video_footer);

        zoomInButton = rootView.findViewById(R.id.btn_multimedia_video_zoom_in);
        subtitleButton = rootView.findViewById(R.id.btn_multimedia_video_subtitle);
        downloadBotLayout = rootView.findViewById(R.id.rl_multimedia_video_download_bot);
        downloadBotButton = rootView.findViewById(R.id.btn_multimedia_video_download_bot);
        downloadTextBot = rootView.findViewById(R.id.tv_multimedia_video_download_bot);

        titleText = rootView.findViewById(R.id.tv_multimedia_video_fullscreen_title);
        returnButton = rootView.findViewById(R.id.btn_multimedia_video_return);

        downloadTopButton = rootView.findViewById(R.id.btn_multimedia_video_download_top);
        downloadTextTop = rootView.findViewById(R.id.tv_multimedia_video_download_top);

        subtitleLayout = rootView.findViewById(R.id.rl_multimedia_video_subtitle);
        subtitleText = rootView.findViewById(R.id.tv_multimedia_video_subtitle);

        videoSurface = rootView.findViewById(R.id.surface_multimedia);
        videoSurfaceParent = rootView.findViewById(R.id.rl_multimedia_video);
        rootLayout = rootView.findViewById(R.id.root_multimedia_video);
    }

    /**
     * Each animation runs for 300 ms. The landscape footer slides down by its own height and the
     * header slides up by the title bar height, so each one moves by its own size.
     */
    private void initAnimators() {
        Resources res = getResources();
        titleBarHeight = res.getDimensionPixelSize(R.dimen.title_bar_height);
        footerHeight = res.getDimensionPixelSize(R.dimen.rl_multimedia_footer_bar_fullscreen_height);
        footerBottomMargin = res.getDimensionPixelSize(R.dimen.vp_multimedia_margin_b_plus);
        titleTopMargin = res.getDimensionPixelSize(R.dimen.vp_multimedia_margin_t_plus_title);

        fadeInAnimator = ObjectAnimator.ofFloat(footerLayout, "alpha", 0.0f, 1.0f).setDuration(300L);
        fadeOutAnimator = ObjectAnimator.ofFloat(footerLayout, "alpha", 1.0f, 0.0f).setDuration(300L);
        footerSlideInAnimator = ObjectAnimator.ofFloat(fullscreenFooter, "translationY", footerHeight, 0f).setDuration(300L);
        footerSlideOutAnimator = ObjectAnimator.ofFloat(fullscreenFooter, "translationY", 0f, footerHeight).setDuration(300L);
        headerSlideInAnimator = ObjectAnimator.ofFloat(headerLayout, "translationY", -titleBarHeight, 0f).setDuration(300L);
        headerSlideOutAnimator = ObjectAnimator.ofFloat(headerLayout, "translationY", 0f, -titleBarHeight).setDuration(300L);
    }

    /**
     * While the portrait footer fades in, its zoom, subtitle and bottom download buttons are
     * unclickable, and they become clickable when the fade ends or is cancelled. After a fade-out
     * they stay unclickable, because the footer is still VISIBLE with zero alpha and would
     * otherwise take taps.
     */
    private void initFadeListeners() {
        fadeInAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                disableButtons();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                enableButtons();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                enableButtons();
            }
        });

        fadeOutAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                disableButtons();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                disableButtons();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                disableButtons();
            }
        });
    }

    /**
     * Besides wiring listeners, this sets the subtitle icons and background from the restored
     * state. It also applies the layout with immediate set to true, so the controls start hidden
     * without animation.
     */
    private void initListeners() {
        playButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        downloadBotButton.setOnClickListener(this);
        downloadTopButton.setOnClickListener(this);
        subtitleButton.setOnClickListener(this);
        fullscreenSubtitleButton.setOnClickListener(this);
        zoomInButton.setOnClickListener(this);
        zoomOutButton.setOnClickListener(this);
        returnButton.setOnClickListener(this);

        progressBar.setOnSeekBarChangeListener(this);

        videoSurfaceParent.setOnVideoGroupSizeChangeListener(this);
        videoSurfaceParent.setVideoSurfaceGestureListener(this);

        addSurfaceCallback();

        updateSubtitleButtons();

        applyLayoutMode(true);

        blockTouchOnControls();

        updateVideoBackground();
    }

    private void updateVideoBackground() {
        if (blackBackground) {
            videoSurfaceParent.setBackgroundColor(Color.TRANSPARENT);
        } else {
            videoSurfaceParent.setBackgroundColor(Color.BLACK);
        }
    }

    private void addSurfaceCallback() {
        // Size changes of the surface are not handled here; the layout size comes from
        // fitVideoToScreen.
        videoSurface.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceCreated(SurfaceHolder surfaceholder) {
                // The holder is stored before attaching, so the delayed retry can use the same
                // holder.
                surfaceHolder = surfaceholder;
                attachPlayerDisplay();
                attachVideoSurface();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceholder) {
                // Clears the player's display before the surface goes away, so the player no
                // longer draws into it.
                detachPlayerDisplay();
                detachVideoSurface();
            }
        });
    }

    /**
     * If the activity has no player manager or media player yet, one retry is made a second later.
     * If either is still missing then, the display stays unset until the surface is created again
     * or this method is called again.
     */
    public void attachPlayerDisplay() {
        if (activity.playerManager != null) {
            MediaPlayer mediaPlayer = activity.playerManager.getMediaPlayer();

            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            } else {
                retryAttachPlayerDisplay();
            }
        } else {
            retryAttachPlayerDisplay();
        }
    }

    private void retryAttachPlayerDisplay() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.playerManager != null) {
                    MediaPlayer mediaPlayer = activity.playerManager.getMediaPlayer();

                    if (mediaPlayer != null) {
                        mediaPlayer.setDisplay(surfaceHolder);
                    }
                }
            }
        }, 1000L);
    }

    private void detachPlayerDisplay() {
        if (activity.playerManager != null) {
            MediaPlayer mediaPlayer = activity.playerManager.getMediaPlayer();
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(null);
            }
        }
    }

    /**
     * Both subtitle buttons share one icon state. The panel is made INVISIBLE rather than GONE, so
     * it keeps its place in the layout.
     */
    private void updateSubtitleButtons() {
        if (subtitleOn) {
            subtitleButton.setImageResource(R.mipmap.btn_multimedia_video_subtitle_selected);
            fullscreenSubtitleButton.setImageResource(R.mipmap.btn_multimedia_video_subtitle_selected);
            subtitleLayout.setVisibility(View.VISIBLE);
        } else {
            subtitleButton.setImageResource(R.mipmap.btn_multimedia_video_subtitle_def);
            fullscreenSubtitleButton.setImageResource(R.mipmap.btn_multimedia_video_subtitle_def);
            subtitleLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * In landscape the video area fills the root with no margins, on a black background.
     */
    private void clearVideoMargins() {
        RelativeLayout.LayoutParams rootLP = (RelativeLayout.LayoutParams)rootLayout.getLayoutParams();
        rootLP.setMargins(0, 0, 0, 0);
        rootLayout.setBackgroundColor(Color.BLACK);
    }

    /**
     * In portrait this leaves room above for the title and below for the footer; fitVideoToScreen
     * subtracts the same margins from the height.
     */
    private void applyVideoMargins() {
        RelativeLayout.LayoutParams rootLP = (RelativeLayout.LayoutParams)rootLayout.getLayoutParams();
        rootLP.setMargins(0, titleTopMargin, 0, footerBottomMargin);
        rootLayout.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Returning true consumes touches on empty areas of the header and both footers, so those
     * touches don't fall through to the views behind them.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void blockTouchOnControls() {
        headerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        fullscreenFooter.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        footerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    /**
     * Chooses the control set from activity.isPortrait and then shows or hides it. Passing true
     * for immediate always hides the controls at once, even when toolbarShown is true.
     */
    public void applyLayoutMode(boolean immediate) {
        if (activity.isPortrait) {
            applyVideoMargins();
            headerLayout.setVisibility(View.INVISIBLE);
            fullscreenFooter.setVisibility(View.INVISIBLE);
            footerLayout.setVisibility(View.VISIBLE);
        } else {
            clearVideoMargins();
            headerLayout.setVisibility(View.VISIBLE);
            fullscreenFooter.setVisibility(View.VISIBLE);
            footerLayout.setVisibility(View.INVISIBLE);
        }

        setControlsVisible(immediate);
    }


    /**
     * Shows the controls with animation only when toolbarShown is true and immediately is false,
     * and then restarts the hide timer. Every other case hides them: instantly when immediately is
     * true, and with animation otherwise.
     */
    private void setControlsVisible(boolean immediately) {
        if (toolbarShown && !immediately) {
            if (activity.isPortrait) {
                fadeInFooter();
            } else {
                showHeader();
                slideFooterIn();
            }

            scheduleHideToolbar();
        } else {
            if (activity.isPortrait) {
                setFooterFaded(immediately);
            } else {
                hideHeader(immediately);
                hideFooterSlide(immediately);
            }
        }
    }

    /**
     * Only these three portrait footer buttons are toggled, and the fade listeners are what call
     * this method and disableButtons.
     */
    private void enableButtons() {
        zoomInButton.setClickable(true);
        subtitleButton.setClickable(true);
        downloadBotButton.setClickable(true);
    }

    private void disableButtons() {
        zoomInButton.setClickable(false);
        subtitleButton.setClickable(false);
        downloadBotButton.setClickable(false);
    }

    private void fadeInFooter() {
        fadeInAnimator.start();
    }

    private void slideFooterIn() {
        footerSlideInAnimator.start();
    }

    /**
     * The immediate path sets the alpha without the animator, so the fade listeners don't run and
     * button clickability stays as it was.
     */
    private void setFooterFaded(boolean immediately) {
        if (immediately) {
            footerLayout.setAlpha(0.0f);
        } else {
            fadeOutAnimator.start();
        }
    }

    /**
     * Moving by footerHeight matches the end value of footerSlideOutAnimator, so a later slide-in
     * starts from the same place.
     */
    private void hideFooterSlide(boolean immediately) {
        if (immediately) {
            fullscreenFooter.setTranslationY(footerHeight);
        } else {
            footerSlideOutAnimator.start();
        }
    }

    private void showHeader() {
        headerSlideInAnimator.start();
    }

    private void hideHeader(boolean immediately) {
        if (immediately) {
            headerLayout.setTranslationY(-titleBarHeight);
        } else {
            headerSlideOutAnimator.start();
        }
    }

    public void setSecondaryProgress(int progress) {
        progressBar.setSecondaryProgress(progress);
    }

    /**
     * Makes both buttons visible first, since hideDownloadButtons may have hidden them; the top
     * and bottom buttons are kept in step.
     */
    public void showDownloadIcon() {
        showDownloadButtons();
        downloadBotButton.setImageResource(R.mipmap.btn_multimedia_video_download);
        downloadTopButton.setImageResource(R.mipmap.btn_multimedia_video_download);
    }

    public void showStopIcon() {
        showDownloadButtons();
        downloadBotButton.setImageResource(R.mipmap.btn_multimedia_video_download_stop);
        downloadTopButton.setImageResource(R.mipmap.btn_multimedia_video_download_stop);
    }

    public void hideDownloadButtons() {
        downloadBotButton.setVisibility(View.INVISIBLE);
        downloadTopButton.setVisibility(View.INVISIBLE);
    }

    public void showDownloadButtons() {
        downloadBotButton.setVisibility(View.VISIBLE);
        downloadTopButton.setVisibility(View.VISIBLE);
    }

    public void hideDownloadText() {
        downloadTextBot.setVisibility(View.INVISIBLE);
        downloadTextTop.setVisibility(View.INVISIBLE);
    }

    public void showDownloadText() {
        downloadTextBot.setVisibility(View.VISIBLE);
        downloadTextTop.setVisibility(View.VISIBLE);
    }

    private void showDownloadText(String text) {
        showDownloadText();
        ViewTextHelper.setTextOrEmpty(downloadTextBot, text);
        ViewTextHelper.setTextOrEmpty(downloadTextTop, text);
    }

    public void showSubtitleButtons() {
        subtitleButton.setVisibility(View.VISIBLE);
        fullscreenSubtitleButton.setVisibility(View.VISIBLE);
    }

    /**
     * The bottom button is set to GONE, so its row closes the gap. The fullscreen button is set to
     * INVISIBLE and keeps its space.
     */
    public void hideSubtitleButtons() {
        subtitleButton.setVisibility(View.GONE);
        fullscreenSubtitleButton.setVisibility(View.INVISIBLE);
    }

    public void setTitle(String title) {
        ViewTextHelper.setTextOrEmpty(titleText, title);
    }

    /**
     * States 1 and 4 stop the download and any other state starts it. When there is no current
     * item, nothing happens.
     */
    private void onDownloadClicked() {
        CourseItem courseItem = activity.getCurrentCourseItem();

        if (courseItem != null) {
            if (courseItem.state == 1 || courseItem.state == 4) {
                activity.stopDownload(courseItem);
            } else {
                activity.startDownload(courseItem);
            }
        }
    }

    /**
     * Anchors the bottom download layout to start of the zoom-in button when subtitleFlag is 0,
     * and to start of the subtitle button otherwise, including when there is no current item. The
     * old rule is removed first, so only one anchor remains.
     */
    public void updateDownloadLayout() {
        CourseItem courseItem = activity.getCurrentCourseItem();

        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) downloadBotLayout.getLayoutParams();
        rlp.removeRule(RelativeLayout.START_OF);

        if (courseItem != null && courseItem.subtitleFlag == 0) {
            rlp.addRule(RelativeLayout.START_OF, R.id.btn_multimedia_video_zoom_in);
        } else {
            rlp.addRule(RelativeLayout.START_OF,  R.id.btn_multimedia_video_subtitle);
        }
    }

    /**
     * Shows a label for states 1, 2, 4 and 5 and hides it for state 3 and for unknown states. With
     * no current item, the labels are left unchanged. State 1 prints the percentage, where %% is
     * an escaped percent sign: for example, progress 42 gives 42%.
     */
    public void updateDownloadStatus() {
        CourseItem courseItem = activity.getCurrentCourseItem();

        if (courseItem != null) {
            if (courseItem.state == 1) {
                showDownloadText(String.format(Locale.getDefault(),"%d%%", courseItem.progress));
            } else if (courseItem.state == 4) {
                showDownloadText((String) VVPApplication.instance.getResources().getText(R.string.sts_18001));
            } else if (courseItem.state == 2) {
                showDownloadText((String) VVPApplication.instance.getResources().getText(R.string.sts_14010));
            } else if (courseItem.state == 3) {
                hideDownloadText();
            } else if (courseItem.state == 5) {
                showDownloadText((String) VVPApplication.instance.getResources().getText(R.string.sts_18007));
            } else {
                hideDownloadText();
            }
        }
    }

    public void setTotalTime(int duration) {
        PlaybackUtils.showTimeText(totalTimeText, duration);
    }

    public void setCurrentTime(int progress) {
        PlaybackUtils.showTimeText(currentTimeText, progress);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise, including when no player
     * manager exists.
     */
    public void updatePlayIcon() {
        if (activity.playerManager != null && activity.playerManager.isPlaying()) {
            playButton.setImageResource(R.mipmap.btn_multimedia_pause);
        } else{
            playButton.setImageResource(R.mipmap.btn_multimedia_play);
        }
    }

    /**
     * Sets the flag before calling setControlsVisible, which reads it. The subtitle panel then
     * moves to clear, or take back, the space used by the controls.
     */
    private void showToolbar() {
        toolbarShown = true;
        setControlsVisible(false);
        adjustSubtitlePanel();
    }

    private void hideToolbar() {
        toolbarShown = false;
        setControlsVisible(false);
        adjustSubtitlePanel();
    }

    private void toggleToolbar() {
        if (toolbarShown) {
            hideToolbar();
        } else {
            showToolbar();
        }
    }

    /**
     * Removes any pending task first, so only one hide is queued and the 5000 ms count restarts
     * from now.
     */
    private void scheduleHideToolbar() {
        hideHandler.removeCallbacks(hideToolbarTask);
        hideHandler.postDelayed(hideToolbarTask, 5000);
    }

    private void cancelHideToolbar() {
        hideHandler.removeCallbacks(hideToolbarTask);
    }

    /**
     * A tap on the video toggles the controls. Showing them starts the hide timer through
     * setControlsVisible, and hiding them cancels any hide still pending.
     */
    @Override
    public void onViewerTap() {
        toggleToolbar();

        if (!toolbarShown) {
            cancelHideToolbar();
        }
    }

    public void clearSubtitle() {
        subtitleText.setText("");
    }

    /**
     * Every click, even one whose id is not listed, restarts the hide timer, so the controls stay
     * up for 5 seconds after the last use.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_multimedia_video_play:
                startPlayback();
                break;
            case R.id.btn_multimedia_video_next:
                playNext();
                break;
            case R.id.btn_multimedia_video_download_bot:
            case R.id.btn_multimedia_video_download_top:
                onDownloadClicked();
                break;
            case R.id.btn_multimedia_video_zoom_in:
                zoomInVideo();
                break;
            case R.id.btn_multimedia_video_return:
            case R.id.btn_multimedia_video_zoom_out:
                returnToPreviousScreen();
                break;
            case R.id.btn_multimedia_video_subtitle:
            case R.id.btn_multimedia_video_fullscreen_subtitle:
                toggleSubtitle();
                break;
        }

        scheduleHideToolbar();
    }

    private void playNext() {
        activity.playNext();
    }

    private void startPlayback() {
        activity.togglePlayPause();
    }

    /**
     * The callback fires only when subtitles are switched on. The new value is saved before the
     * icons and the panel are updated.
     */
    private void toggleSubtitle() {
        if (subtitleOn) {
            subtitleOn = false;
        } else {
            subtitleOn = true;

            if (callback != null) {
                callback.onSubtitleEnabled();
            }
        }

        MultimediaPreferences.setSubtitleEnabled(subtitleOn);

        updateSubtitleButtons();
    }

    /**
     * Sets the activity's request flag and type 2 before leaving fullscreen; zoomInVideo does the
     * same with type 1 before entering it.
     */
    private void returnToPreviousScreen() {
        activity.orientationChangeRequested = true;
        activity.orientationRequestType = 2;
        ClickUtil.exitFullscreen(activity);
    }

    private void zoomInVideo() {
        activity.orientationChangeRequested = true;
        activity.orientationRequestType = 1;
        ClickUtil.enterFullscreen(activity);
    }

    /**
     * Fits the video inside the available area while keeping its aspect ratio; in portrait the
     * height excludes the top and bottom margins. Example: for a 1000x1500 area and a 1920x1080
     * video, the ratios are 0.667 and 1.778, so the height becomes 1080*1000/1920 = 562.5. A
     * 720x1280 video (ratio 0.5625) instead narrows the width to 720*1500/1280 = 843.75 and clears
     * blackBackground. Equal ratios keep the full area.
     */
    public void fitVideoToScreen(int width, int height) {
        // Zero sizes return early, which avoids dividing by zero and leaves the current layout
        // size in place.
        if (width == 0 || height == 0) {
            return;
        }

        float displayHeight;
        if (!activity.isPortrait) {
            displayHeight = ScreenUtil.getScreenHeight();
        } else {
            displayHeight = ScreenUtil.getScreenHeight() - footerBottomMargin - titleTopMargin;
        }

        float displayWidth = ScreenUtil.getScreenWidth();

        blackBackground = true;

        // Guards the ratio division when the screen size reads as zero; in that case the full area
        // is used unchanged.
        if (displayHeight != 0 && displayWidth != 0) {
            float videoRatio = 1.0f * width / height;
            float displayRatio = 1.0f * displayWidth / displayHeight;

            if (videoRatio < displayRatio) {
                blackBackground = false;
                displayWidth = width * displayHeight / height;
            } else if (videoRatio > displayRatio) {
                displayHeight = height * displayWidth / width;
            }
        }

        // Fractions are truncated to whole pixels. setSurfaceSize sets the params back on the view,
        // which asks for a new layout pass.
        setSurfaceSize((int) displayWidth, (int) displayHeight);
        updateVideoBackground();
    }

    private void setSurfaceSize(int width, int height) {
        ViewGroup.LayoutParams lp = videoSurfaceParent.getLayoutParams();
        lp.width = width;
        lp.height = height;
        videoSurfaceParent.setLayoutParams(lp);
    }

    /**
     * The null checks cover calls made before bindViews has assigned the view.
     */
    public void detachVideoSurface() {
        if (videoSurfaceParent != null) {
            videoSurfaceParent.onSurfaceDestroyed();
        }
    }

    public void attachVideoSurface() {
        if (videoSurfaceParent != null) {
            videoSurfaceParent.onSurfaceCreated();
        }
    }

    /**
     * Fits again with the stored size. The usable height depends on activity.isPortrait and the
     * margins, so it can change even when the video size does not.
     */
    public void reapplyVideoSize() {
        fitVideoToScreen(videoWidth, videoHeight);
    }

    /**
     * Forwards only drags made by the user, so setProgress calls from bindCourseItem don't reach
     * the activity as seeks.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            activity.onProgressChanged(seekBar, progress, true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        activity.onStartTrackingTouch(seekBar);

        cancelHideToolbar();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        activity.onStopTrackingTouch(seekBar);

        scheduleHideToolbar();
    }

    /**
     * When the controls are hidden, this always animates the panel back to 0, without checking or
     * resetting subtitlePanelRaised.
     */
    @Override
    public void onContentChanged() {
        if (toolbarShown) {
            adjustSubtitlePanel();
        } else {
            restoreSubtitlePanel();
        }
    }

    /**
     * The margin is the gap between the bottom of the subtitle panel and the bottom of the video
     * area. getBottom ignores translationY, so the check uses the panel's unraised position. When
     * the controls show, the panel is raised if the gap is smaller than toolbarHeight or the panel
     * has no layout yet (bottom is 0). For example, bottoms of 760 and 800 leave a gap of 40,
     * which is below a toolbar of 120, so the panel moves to -120.
     */
    private void adjustSubtitlePanel() {
        int videoBottom = (subtitleLayout.getBottom());
        int margin = videoSurfaceParent.getBottom() - videoBottom;

        if (toolbarShown) {
            if (videoBottom == 0 || margin < activity.toolbarHeight) {
                raiseSubtitlePanel();
                subtitlePanelRaised = true;
            }
        } else {
            if (subtitlePanelRaised) {
                restoreSubtitlePanel();
                subtitlePanelRaised = false;
            }
        }
    }

    /**
     * Animates from the current offset, so a raise or restore that is still running continues
     * without a jump; a new animator is created on each call.
     */
    private void raiseSubtitlePanel() {
        float fromY = subtitleLayout.getTranslationY();

        ObjectAnimator.ofFloat(subtitleLayout, "translationY", fromY, -activity.toolbarHeight)
                .setDuration(300L)
                .start();
    }

    private void restoreSubtitlePanel() {
        float fromY = subtitleLayout.getTranslationY();

        ObjectAnimator.ofFloat(subtitleLayout, "translationY", fromY, 0)
                .setDuration(300L)
                .start();
    }

    /**
     * Stores the size so that reapplyVideoSize and the saved state can reuse it, then fits the
     * video at once.
     */
    public void setVideoDimensions(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;

        fitVideoToScreen(videoWidth, videoHeight);
    }
}
