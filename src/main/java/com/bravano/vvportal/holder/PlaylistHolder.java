/*
 * Binds one course item into a playlist row: title, duration, download progress, an action button
 * with a label, and a playing marker. bind picks exactly one show method from the purchase state,
 * the trial cutoff and the item's download state. Each show method sets the views and records an
 * itemState code. onClick later reads that code to choose which PlaylistCallback method to call.
 * Clicks therefore act on the item and state from the last bind.
 */
package com.bravano.vvportal.holder;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.customview.BookDownloadProgressBar;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.filecache.CourseMenuUtil;
import com.bravano.vvportal.worker.PlaybackUtils;
import com.bravano.vvportal.listener.PlaylistCallback;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.CourseItem;

public class PlaylistHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final View itemView;

    /**
     * Receives every click outcome; onClick calls it without a null check.
     */
    private PlaylistCallback listener;

    private ImageView durationIcon;
    private TextView titleText;
    private TextView durationText;

    public BookDownloadProgressBar downloadProgress;
    private ImageView actionIcon;
    private TextView actionText;
    private View actionLayout;

    private ImageView playingIcon;

    // 点击处理用的状态值, 由各 show 方法设定
    private int itemState;
    /**
     * Purchase state from CourseMenuUtil; values 1 and 2 lock rows past the trial cutoff, and
     * showLocked turns 1 into itemState 6 (buy prompt) and 2 into itemState 5 (VIP prompt).
     */
    private int accessState;
    /**
     * The item bound last; showProgress, updatePlayingState and onClick all read it, so bind sets
     * it before calling any show method.
     */
    private CourseItem item;

    public PlaylistHolder(View itemView, PlaylistCallback listener) {
        super(itemView);
        this.itemView = itemView;
        this.listener = listener;
        initViews(itemView);
        setClickListeners();
    }

    private void initViews(View itemView) {
        titleText = (TextView) itemView.findViewById(R.id.tv_video_playlist_name);
        durationText = (TextView) itemView.findViewById(R.id.tv_video_playlist_duration);
        durationIcon = (ImageView) itemView.findViewById(R.id.iv_video_playlist_duration);
        downloadProgress = (BookDownloadProgressBar) itemView.findViewById(R.id.pb_video_playlist);
        actionIcon = (ImageView) itemView.findViewById(R.id.btn_video_playlist_action);
        actionText = (TextView) itemView.findViewById(R.id.tv_video_playlist_action);
        actionLayout = itemView.findViewById(R.id.rl_video_playlist_action);
        playingIcon = (ImageView) itemView.findViewById(R.id.iv_video_playlist_playing);
    }

    private void setClickListeners() {
        actionLayout.setOnClickListener(this);
        itemView.setOnClickListener(this);
    }

    public void bind(CourseData courseData, BookItem book, int position) {
        // Throws if position is outside courseData.items.
        this.item = courseData.items.get(position);
        ViewTextHelper.setTextOrEmpty(titleText, item.name);
        PlaybackUtils.showTimeText(durationText, item.duration);
        accessState = CourseMenuUtil.getPurchaseState(book.chargeType, book.payStatus);

        // Example with trialCount 3: at accessState 1, position 3 locks with itemState 6, while
        // position 2 falls through to the same item.state mapping as unrestricted access.
        if (accessState == 1 || accessState == 2) {

            if (position >= courseData.trialCount) {
                // 受限状态且position大于等于截止位置时显示锁
                showLocked();
            } else if (item.state == 1) {
                showPaused();
            } else if (item.state == 4) {
                showReadyToDownload();
            } else if (item.state == 2) {
                showUnavailable();
            } else if (item.state == 3) {
                showCompleted();
            } else if (item.state == 5) {
                showFailed();
            } else {
                showUndownloaded();
            }
        } else {
            // Mapping of item.state: 1 paused, 4 ready to download, 2 unavailable, 3 completed, 5
            // failed, anything else undownloaded.
            if (item.state == 1) {
                showPaused();
            } else if (item.state == 4) {
                showReadyToDownload();
            } else if (item.state == 2) {
                showUnavailable();
            } else if (item.state == 3) {
                showCompleted();
            } else if (item.state == 5) {
                showFailed();
            } else {
                showUndownloaded();
            }
        }
    }

    /**
     * A selected item always gets the blue title and the visible marker, whatever colour its state
     * would use.
     */
    private void showPlayingTitle() {
        setTextColorRes(titleText, R.color.blue);
        playingIcon.setVisibility(View.VISIBLE);
    }

    /**
     * The parameter holds a colour resource despite its name; INVISIBLE keeps the marker's space
     * in the layout.
     */
    private void resetTitle(int drawable) {
        setTextColorRes(titleText, drawable);
        playingIcon.setVisibility(View.INVISIBLE);
    }



    private void showUndownloaded() {
        // itemState 3 makes an action tap call onDownloadClick.
        itemState = 3;

        downloadProgress.setVisibility(View.INVISIBLE);
        showDurationDownloaded();

        actionIcon.setVisibility(View.VISIBLE);
        actionIcon.setImageResource(R.mipmap.btn_video_playlist_undownload);

        clearActionText();
        updatePlayingState(R.color.video_playlist_def);
    }

    private void showReadyToDownload() {
        // itemState 2 makes an action tap call onDownloadingClick; showPaused uses the same code.
        itemState = 2;

        showProgress(R.color.video_playlist_def);
        showDurationUndownloaded();

        actionIcon.setVisibility(View.VISIBLE);
        actionIcon.setImageResource(R.mipmap.btn_video_playlist_download);
        setActionText(R.color.video_playlist_dark, R.string.sts_18001);

        updatePlayingState(R.color.video_playlist_def);
    }





    private void showPaused() {
        itemState = 2;

        showProgress(R.color.blue);
        showDurationUndownloaded();

        actionIcon.setVisibility(View.VISIBLE);
        actionIcon.setImageResource(R.mipmap.btn_video_playlist_pause);
        setActionText(R.color.video_playlist_dark, R.string.sts_18003);

        updatePlayingState(R.color.video_playlist_def);
    }

    private void showUnavailable() {
        // Shares itemState 3 with the undownloaded and failed rows, so an action tap calls
        // onDownloadClick for all three.
        itemState = 3;

        showProgress(R.color.video_playlist_def);
        showDurationUndownloaded();

        actionIcon.setVisibility(View.VISIBLE);
        actionIcon.setImageResource(R.mipmap.btn_video_playlist_undownload);
        setActionText(R.color.video_playlist_dark, R.string.sts_14010);

        updatePlayingState(R.color.video_playlist_def);
    }

    private void showLocked() {
        // Any accessState other than 1 is treated as the VIP case here; bind only reaches this
        // method with 1 or 2.
        if (accessState == 1) {
            itemState = 6;
        } else {
            itemState = 5;
        }

        downloadProgress.setVisibility(View.INVISIBLE);
        showDurationUndownloaded();

        actionIcon.setVisibility(View.VISIBLE);
        actionIcon.setImageResource(R.mipmap.btn_video_playlist_lock);

        clearActionText();
        // Locked rows use the dark title colour unless the item is the selected one.
        updatePlayingState(R.color.video_playlist_dark);
    }

    private void showCompleted() {
        // itemState 4 has no action-area branch in onClick, so tapping the action does nothing; a
        // row tap can still select the item.
        itemState = 4;

        downloadProgress.setVisibility(View.INVISIBLE);
        showDurationDownloaded();
        actionIcon.setVisibility(View.INVISIBLE);
        clearActionText();

        updatePlayingState(R.color.video_playlist_def);
    }

    private void showFailed() {
        itemState = 3;

        showProgress(R.color.video_playlist_def);
        showDurationUndownloaded();

        actionIcon.setVisibility(View.VISIBLE);
        actionIcon.setImageResource(R.mipmap.btn_video_playlist_undownload);

        setActionText(R.color.video_playlist_red, R.string.sts_18007);

        updatePlayingState(R.color.video_playlist_def);
    }

    /**
     * Reads item.progress, so it relies on bind having set item first; the colour parameter is a
     * colour resource.
     */
    private void showProgress(int drawable) {
        downloadProgress.setVisibility(View.VISIBLE);
        downloadProgress.setProgressColor(VVPApplication.instance.getResources().getColor(drawable));
        downloadProgress.setProgress(item.progress);
    }

    private void showDurationUndownloaded() {
        durationIcon.setImageResource(R.mipmap.iv_video_playlist_dura_undown);
        setTextColorRes(durationText, R.color.video_playlist_dark);

    }

    private void showDurationDownloaded() {
        durationIcon.setImageResource(R.mipmap.iv_video_playlist_dura_down);
        setTextColorRes(durationText, R.color.video_playlist_def_duration);
    }

    private void setTextColorRes(TextView textView, int drawable) {
        Resources resources = VVPApplication.instance.getResources();
        textView.setTextColor(resources.getColor(drawable));
    }

    private void setActionText(int drawable, int stringRes) {
        setTextColorRes(actionText, drawable);
        actionText.setText(stringRes);
    }

    private void clearActionText() {
        actionText.setText("                ");
    }

    private void updatePlayingState(int titleColorRes) {
        // selected == 1 overrides titleColorRes entirely.
        if (item.selected == 1) {
            showPlayingTitle();
        } else {
            resetTitle(titleColorRes);
        }
    }

    @Override
    public void onClick(View v) {
        // The action area handles states 5, 6, 2 and 3; the row itself shows the VIP or buy prompt
        // for locked items and otherwise calls onItemClick only when the item is not already
        // selected.
        switch (v.getId()) {
            case R.id.rl_video_playlist_action:
                if (itemState == 5) {
                    listener.onVipRequired();
                } else if (itemState == 6) {
                    listener.onBuyRequired();
                } else if (itemState == 2) {
                    listener.onDownloadingClick(item);
                } else if (itemState == 3) {
                    listener.onDownloadClick(item);
                }
                break;
            case R.id.group_video_playlist:
                if (itemState == 5) {
                    listener.onVipRequired();
                } else if (itemState == 6) {
                    listener.onBuyRequired();
                } else {
                    if (item.selected != 1) {
                        listener.onItemClick(item);
                    }
                }
                break;
            default:
                break;
        }
    }
}
