/*
 * Shows a playback control bar and passes its button clicks and seek bar events to one
 * ToolbarListener, matched by view id. The host pushes state back through the public setters: play
 * or pause icon, subtitle icon and visibility, times, progress, title and download state. Each of
 * the two factory forms picks a layout: the boolean form can choose the PDF layout and hide either
 * the return or the zoom button, while the course form leaves both flags false. Every view
 * reference is checked for null, so a setter called before onCreateView, or on a layout that lacks
 * that view, does nothing.
 */
package com.bravano.vvportal.viewer.audio;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.filecache.CourseMenuUtil;
import com.bravano.vvportal.worker.PlaybackUtils;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.viewer.activity.ContentVideoActivity;
import com.bravano.vvportal.viewer.activity.PDFVideoActivity;
import com.bravano.vvportal.viewer.course.model.CourseData;

public class VideoToolbarFragment extends BaseFragment
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private ImageView returnButton;
    private ImageView playButton;
    private ImageView subtitleButton;
    private ImageView nextButton;
    private ImageView playlistButton;
    private ImageView shareButton;
    private SeekBar seekBar;
    private TextView curTimeText;
    private TextView totalTimeText;
    private TextView titleText;
    private TextView downloadText;
    private ToolbarListener listener;
    private ImageView downloadButton;
    private View zoomButton;

    private boolean isPdf;
    private boolean isZoom;

    public VideoToolbarFragment() {
    }

    /**
     * This form leaves isPdf and isZoom false, so onCreateView inflates the standard toolbar
     * layout.
     */
    public static VideoToolbarFragment newInstance(CourseData courseData) {
        VideoToolbarFragment fragment = new VideoToolbarFragment();
        Bundle args = new Bundle();
        args.putSerializable("KEY_COURSE_DATA", courseData);
        fragment.setArguments(args);
        return fragment;
    }

    public static VideoToolbarFragment newInstance(boolean isPdf, boolean isZoom) {
        VideoToolbarFragment fragment = new VideoToolbarFragment();
        Bundle args = new Bundle();
        args.putBoolean("KEY_IS_PDF", isPdf);
        args.putBoolean("KEY_IS_ZOOM", isZoom);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The first argument applies to the download button, the second to the percentage text.
     */
    private void setDownloadVisibility(int visibilityBtn, int visibilityTxt) {
        if (downloadButton != null) {
            downloadButton.setVisibility(visibilityBtn);
        }

        if (downloadText != null) {
            downloadText.setVisibility(visibilityTxt);
        }
    }

    private void bindViews(View view) {
        returnButton = view.findViewById(R.id.btn_content_video_return);
        playButton = view.findViewById(R.id.btn_content_video_play);
        subtitleButton = view.findViewById(R.id.btn_content_video_subtitle);
        nextButton = view.findViewById(R.id.btn_content_video_next);
        playlistButton = view.findViewById(R.id.btn_content_video_playlist);
        shareButton = view.findViewById(R.id.btn_content_video_share);
        seekBar = view.findViewById(R.id.sb_content_video);
        curTimeText = view.findViewById(R.id.tv_content_video_cur_time);
        totalTimeText = view.findViewById(R.id.tv_content_video_total_time);
        titleText = view.findViewById(R.id.tv_content_video_title);
        downloadText = view.findViewById(R.id.tv_video_download);
        downloadButton = view.findViewById(R.id.btn_video_download);

        zoomButton = view.findViewById(R.id.btn_content_video_zoom);
    }

    /**
     * Sets the first icons and the listeners. The subtitle icon follows the host activity's
     * subtitleEnabled flag, and any other host counts as enabled. Both time texts start at 0.
     */
    private void setupListeners() {
        showPlayIcon();

        boolean isOpen = true;
        Activity activity = getActivity();
        if (activity instanceof ContentVideoActivity) {
            isOpen = ((ContentVideoActivity) activity).subtitleEnabled;
        } else if (activity instanceof PDFVideoActivity) {
            isOpen = ((PDFVideoActivity) activity).subtitleEnabled;
        }

        if (isOpen) {
            showSubtitleEnabled();
        } else {
            showSubtitleDisabled();
        }

        if (returnButton != null) {
            returnButton.setOnClickListener(this);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (subtitleButton != null) {
            subtitleButton.setOnClickListener(this);
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        if (playlistButton != null) {
            playlistButton.setOnClickListener(this);
        }
        if (shareButton != null) {
            shareButton.setOnClickListener(this);
            CourseMenuUtil.applyShareStyle(shareButton);
        }
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(this);
        }

        if (curTimeText != null) {
            PlaybackUtils.showTimeText(curTimeText, 0);
        }
        if (totalTimeText != null) {
            PlaybackUtils.showTimeText(totalTimeText, 0);
        }

        if (downloadButton != null) {
            downloadButton.setOnClickListener(this);
        }

        if (zoomButton != null) {
            zoomButton.setOnClickListener(this);
        }

        // The PDF layout shows only one of return and zoom: zoom mode hides return, otherwise zoom
        // is hidden.
        if (isPdf) {
            if (isZoom) {
                hideReturnButton();
            } else {
                hideZoomButton();
            }
        }
    }

    public void hideReturnButton() {
        if (returnButton != null) {
            returnButton.setVisibility(View.INVISIBLE);
        }
    }

    public void setDownloadIcon(int resId) {
        if (downloadButton != null) {
            downloadButton.setImageResource(resId);
        }

    }

    @Override
    protected void onContextAttached(Context context) {

    }

    public void setListener(ToolbarListener listener) {
        this.listener = listener;
    }

    public void setDownloadText(String text) {
        if (downloadText != null) {
            ViewTextHelper.setTextOrEmpty(downloadText, text);
        }
    }

    public void hideZoomButton() {
        if (zoomButton != null) {
            zoomButton.setVisibility(View.INVISIBLE);
        }
    }

    public void setTitle(String title) {
        if (titleText != null) {
            ViewTextHelper.setTextOrEmpty(titleText, title);
        }
    }

    /**
     * Status 0 shows the button with the download icon and hides the text. Statuses 1 and 4 show
     * both with the pause icon, statuses 2 and 5 show both with the download icon, and status 3
     * hides both. Any other value changes nothing.
     */
    public void setDownloadState(int status) {
        switch (status) {
            case 0:
                setDownloadVisibility(View.VISIBLE, View.INVISIBLE);
                setDownloadIcon(R.mipmap.btn_video_playlist_download);
                break;
            case 1:
            case 4:
                setDownloadVisibility(View.VISIBLE, View.VISIBLE);
                setDownloadIcon(R.mipmap.btn_video_playlist_pause);
                break;
            case 3:
                setDownloadVisibility(View.INVISIBLE, View.INVISIBLE);
                break;

            case 2:
            case 5:
                setDownloadVisibility(View.VISIBLE, View.VISIBLE);
                setDownloadIcon(R.mipmap.btn_video_playlist_download);
                break;
        }
    }

    /**
     * Fills in "0%" only when the text is empty, so a percentage already shown is not overwritten.
     */
    public void showDefaultDownloadText() {
        if (downloadText != null && TextUtils.isEmpty(downloadText.getText())) {
            ViewTextHelper.setTextOrEmpty(downloadText, "0%");
        }
    }

    /* ******************** SeekBar ******************** */
    public void setTotalTime(int totalTime) {
        if (totalTimeText != null) {
            PlaybackUtils.showTimeText(totalTimeText, totalTime);
        }
    }

    public void showSubtitleEnabled() {
        if (subtitleButton != null) {
            subtitleButton.setImageResource(R.mipmap.btn_video_enable_subtitle);
        }
    }

    public void setCurTime(int curTime) {
        if (curTimeText != null) {
            PlaybackUtils.showTimeText(curTimeText, curTime);
        }
    }

    public void showSubtitleButton() {
        if (subtitleButton != null) {
            subtitleButton.setVisibility(View.VISIBLE);
        }
    }

    public void setSecondaryProgress(int secondaryProgress) {
        if (seekBar != null) {
            seekBar.setSecondaryProgress(secondaryProgress);
        }
    }

    public void hideSubtitleButton() {
        if (subtitleButton != null) {
            subtitleButton.setVisibility(View.INVISIBLE);
        }
    }

    public void setProgress(int progress) {
        if (seekBar != null) {
            seekBar.setProgress(progress);
        }
    }

    public void showSubtitleDisabled() {
        if (subtitleButton != null) {
            subtitleButton.setImageResource(R.mipmap.btn_video_disable_subtitle);
        }
    }

    public void showPauseIcon() {
        if (playButton != null) {
            playButton.setImageResource(R.mipmap.btn_video_pause);
        }
    }

    public void showPlayIcon() {
        if (playButton != null) {
            playButton.setImageResource(R.mipmap.btn_video_play);
        }
    }

    /**
     * Clears both the buffered (secondary) and the played progress.
     */
    public void resetProgress(){
        if (seekBar != null) {
            seekBar.setSecondaryProgress(0);
            seekBar.setProgress(0);
        }
    }

    /* ******************** Listener ******************** */
    @Override
    public void onClick(View view) {
        // Clicks are ignored while no listener is set.
        if (listener != null) {
            switch (view.getId()) {
                case R.id.btn_content_video_return:
                    listener.onReturn();
                    break;
                case R.id.btn_content_video_play:
                    listener.onPlayPause();
                    break;
                case R.id.btn_content_video_subtitle:
                    listener.onSubtitle();
                    break;
                case R.id.btn_content_video_next:
                    listener.onNext();
                    break;
                case R.id.btn_content_video_playlist:
                    listener.onPlaylist();
                    break;
                case R.id.btn_content_video_share:
                    listener.onShare();
                    break;
                case R.id.btn_video_download:
                    listener.onDownload();
                    break;

                case R.id.btn_content_video_zoom:
                    listener.onZoom();
                    break;
            }
        }
    }

    /**
     * Must run before onCreateView, which picks the layout from isPdf. Without arguments both
     * flags stay false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            isPdf = args.getBoolean("KEY_IS_PDF", false);
            isZoom = args.getBoolean("KEY_IS_ZOOM", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        if (isPdf) {
            view = inflater.inflate(R.layout.fragment_video_toolbar_pdf, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_video_toolbar, container, false);
        }
        bindViews(view);
        setupListeners();
        return view;
    }

    /**
     * The seek bar calls this for both user drags and programmatic setProgress calls.
     * onProgressChanged always goes to the listener first, and onSeek follows only for user
     * changes. The current time text comes from scaling progress with the host activity's
     * progressMax and videoDuration. With any other host, or a duration of 0, the time text stays
     * as it was.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (listener != null) {
            listener.onProgressChanged(progress, fromUser);
            if (fromUser) {
                listener.onSeek(progress);
            }
        }

        int duration = 0;
        int max = 0;
        Activity activity = getActivity();
        if (activity instanceof ContentVideoActivity) {
            duration = ((ContentVideoActivity) activity).videoDuration;
            max = ((ContentVideoActivity) activity).progressMax;
        } else if (activity instanceof PDFVideoActivity) {
            duration = ((PDFVideoActivity) activity).videoDuration;
            max = ((PDFVideoActivity) activity).progressMax;
        }

        if (duration != 0) {
            int curTime = PlaybackUtils.scaleValue(progress, max, duration);
            setCurTime(curTime);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onSeekStart();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onSeekStop();
        }
    }

    /**
     * Implemented by the host to receive toolbar actions. onSeekStart and onSeekStop frame a user
     * drag, and during it each progress change fires onProgressChanged and then onSeek.
     */
    public interface ToolbarListener {

        void onReturn();

        void onPlayPause();

        void onSubtitle();

        void onNext();

        void onPlaylist();

        void onShare();

        void onSeek(int progress);

        void onSeekStart();

        void onSeekStop();

        void onProgressChanged(int progress, boolean fromUser);

        void onDownload();

        void onZoom();
    }
}
