/*
 * Renders one audio course item as a row in a RecyclerView. bind picks the item by position, fills
 * its name and duration, then chooses a style from the book's purchase state, its trial count, the
 * item's state and its selected flag. Each style method sets the colors and visibility of the
 * playing icon, action button, progress bar and arrow, and records a state value that onClick
 * reads later. Clicks on the action button or the root view go to the PlaylistCallback: state 5
 * asks for VIP, state 6 asks for purchase, and any other state opens the item. bind must run
 * before any click or progress update, because both read item.
 */
package com.bravano.vvportal.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.customview.BookDownloadProgressBar;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.listener.PlaylistCallback;
import com.bravano.vvportal.filecache.CourseMenuUtil;
import com.bravano.vvportal.worker.PlaybackUtils;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.CourseItem;

public class AudioPlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * playlistType holds the purchase state from CourseMenuUtil.getPurchaseState. state is the
     * click mode written by every style method: 1 for an ordinary row, and 5 or 6 for a locked
     * row, which onClick turns into a VIP or purchase request.
     */
    private int playlistType, state;
    private final View rootView;
    private CourseItem item;
    private PlaylistCallback listener;

    private ImageView playingIcon;
    private TextView nameView;
    private TextView durationView;
    private ImageView arrowView;
    /**
     * Shown only by the idle, paused, ready and blue styles, and filled from item.progress; every
     * other style hides it.
     */
    public BookDownloadProgressBar progressBar;
    private ImageView actionButton;

    public AudioPlaylistViewHolder(View itemView, PlaylistCallback listener) {
        super(itemView);
        this.rootView = itemView;
        this.listener = listener;
        bindViews(itemView);
        registerClickListeners();
    }

    /**
     * Chosen for item.state 3. It matches applyDefaultStyle except that the name uses the
     * video_playlist_dark color.
     */
    private void applyDarkStyle() {
        state = 1;
        setTextColorFromRes(nameView, R.color.video_playlist_dark);
        playingIcon.setVisibility(View.INVISIBLE);
        actionButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        arrowView.setImageResource(R.mipmap.iv_video_playlist_dura_down);
        setTextColorFromRes(durationView, R.color.video_playlist_def);
    }

    private void applyDefaultStyle() {
        state = 1;
        setTextColorFromRes(nameView, R.color.video_playlist_def);
        playingIcon.setVisibility(View.INVISIBLE);
        actionButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        arrowView.setImageResource(R.mipmap.iv_video_playlist_dura_down);
        setTextColorFromRes(durationView, R.color.video_playlist_def);
    }

    /**
     * Chosen for item.state 5. applyPausedStyle (state 2) and applyReadyStyle (state 4) set the
     * same views to the same values, so these three differ only in which item.state selects them.
     */
    private void applyIdleStyle() {
        state = 1;
        setTextColorFromRes(nameView, R.color.video_playlist_def);
        playingIcon.setVisibility(View.INVISIBLE);
        actionButton.setVisibility(View.INVISIBLE);
        showProgress(R.color.video_playlist_def);
        arrowView.setImageResource(R.mipmap.iv_video_playlist_dura_down);
        setTextColorFromRes(durationView, R.color.video_playlist_def);
    }

    private void applyPausedStyle() {
        state = 1;
        setTextColorFromRes(nameView, R.color.video_playlist_def);
        playingIcon.setVisibility(View.INVISIBLE);
        actionButton.setVisibility(View.INVISIBLE);
        showProgress(R.color.video_playlist_def);
        arrowView.setImageResource(R.mipmap.iv_video_playlist_dura_down);
        setTextColorFromRes(durationView, R.color.video_playlist_def);
    }

    private void applyReadyStyle() {
        state = 1;
        setTextColorFromRes(nameView, R.color.video_playlist_def);
        playingIcon.setVisibility(View.INVISIBLE);
        actionButton.setVisibility(View.INVISIBLE);
        showProgress(R.color.video_playlist_def);
        arrowView.setImageResource(R.mipmap.iv_video_playlist_dura_down);
        setTextColorFromRes(durationView, R.color.video_playlist_def);
    }

    /**
     * Chosen for item.state 1. It matches the idle style except that the progress bar is drawn in
     * blue instead of video_playlist_def.
     */
    private void applyBlueStyle() {
        state = 1;
        setTextColorFromRes(nameView, R.color.video_playlist_def);
        playingIcon.setVisibility(View.INVISIBLE);
        actionButton.setVisibility(View.INVISIBLE);
        showProgress(R.color.blue);
        arrowView.setImageResource(R.mipmap.iv_video_playlist_dura_down);
        setTextColorFromRes(durationView, R.color.video_playlist_def);
    }

    /**
     * Applied after the state style when the item is selected. It turns the name blue, shows the
     * playing icon and hides the progress bar that the state style may have shown, while state
     * stays 1, so a click still opens the item.
     */
    private void applyPlayingStyle() {
        state = 1;
        setTextColorFromRes(nameView, R.color.blue);
        playingIcon.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        arrowView.setImageResource(R.mipmap.iv_video_playlist_dura_down);
        setTextColorFromRes(durationView, R.color.video_playlist_def);
    }

    /**
     * Reads item.progress, so it is valid only after bind has set item. color is a color resource
     * id, resolved through the application instance's Resources.
     */
    private void showProgress(int color) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgressColor(VVPApplication.instance.getResources().getColor(color));
        progressBar.setProgress(item.progress);
    }

    private void bindViews(View itemView) {
        playingIcon    = (ImageView) itemView.findViewById(R.id.iv_audio_playlist_playing);
        nameView       = (TextView) itemView.findViewById(R.id.tv_audio_playlist_name);
        durationView   = (TextView) itemView.findViewById(R.id.tv_audio_playlist_duration);
        arrowView      = (ImageView) itemView.findViewById(R.id.iv_audio_playlist_duration);
        progressBar    = (BookDownloadProgressBar) itemView.findViewById(R.id.pb_audio_playlist);
        actionButton   = (ImageView) itemView.findViewById(R.id.btn_audio_playlist_action);
    }

    /**
     * resId must be a color resource. It is resolved through the application-wide Resources, not
     * the view's own context.
     */
    private void setTextColorFromRes(TextView view, int resId) {
        view.setTextColor(VVPApplication.instance.getResources().getColor(resId));
    }

    private void registerClickListeners() {
        actionButton.setOnClickListener(this);
        rootView.setOnClickListener(this);
    }

    /**
     * Called only when playlistType is 1 or 2, so state 6 means playlistType 1 (purchase) and
     * state 5 means playlistType 2 (VIP). Unlike every other style, this one leaves the action
     * button visible.
     */
    private void applyLockedStyle() {
        if (playlistType == 1) {
            state = 6;
        } else {
            state = 5;
        }
        setTextColorFromRes(nameView, R.color.video_playlist_def);
        playingIcon.setVisibility(View.INVISIBLE);
        actionButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        arrowView.setImageResource(R.mipmap.iv_video_playlist_dura_down);
        setTextColorFromRes(durationView, R.color.video_playlist_def);
    }

    /**
     * position indexes courseData.items directly, so a position past the end throws. Example: with
     * trialCount 3 and playlistType 2, positions 0 to 2 are styled by item.state, and position 3
     * onward is locked with state 5, so a tap there calls onVipRequired.
     */
    public void bind(CourseData courseData, BookItem bookItem, int position) {
        item = courseData.items.get(position);

        ViewTextHelper.setTextOrEmpty(nameView, item.name);
        PlaybackUtils.showTimeText(durationView, item.duration);

        playlistType = CourseMenuUtil.getPurchaseState(bookItem.chargeType, bookItem.payStatus);
        // items at or beyond the trial count are locked for purchase states 1 and 2
        if ((playlistType == 1 || playlistType == 2) && position >= bookItem.trialCount) {
            applyLockedStyle();
        }
        else {
            // Any item.state other than 1 to 5 falls through to the default style, which hides the
            // progress bar.
            if (item.state == 1){
                applyBlueStyle();
            }
            else if (item.state == 4) {
                applyReadyStyle();
            }
            else if (item.state == 2) {
                applyPausedStyle();
            }
            else if (item.state == 3){
                applyDarkStyle();
            }
            else if (item.state == 5) {
                applyIdleStyle();
            }
            else {
                applyDefaultStyle();
            }
            // This check must come after the state chain so that the playing look overrides
            // whatever progress display the state style set.
            if (item.selected == 1){
                applyPlayingStyle();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }

        // Both cases run the same state check. A click on a view whose id matches neither case
        // does nothing.
        switch (v.getId()) {
            case R.id.btn_audio_playlist_action:
                if (state == 5) {
                    listener.onVipRequired();
                } else if (state == 6) {
                    listener.onBuyRequired();
                } else {
                    listener.onItemClick(item);
                }
                break;
            case R.id.group_video_playlist:
                if (state == 5) {
                    listener.onVipRequired();
                } else if (state == 6) {
                    listener.onBuyRequired();
                } else {
                    listener.onItemClick(item);
                }
                break;
        }
    }
}
