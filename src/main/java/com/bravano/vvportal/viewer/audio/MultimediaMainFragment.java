/*
 * Shows the cover image with the current and next track names, fading the cover in and out as the
 * viewer opens and closes. Attaching registers the fragment as the activity's ViewerCallback and
 * detaching clears it, so document, bitmap and viewer events arrive here between the two.
 * coverShown records whether the cover is visible and survives recreation under "SHOW_ST". After
 * views and animators are built, onCreateView tells the activity that the cover page is ready.
 */
package com.bravano.vvportal.viewer.audio;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.viewer.activity.MultimediaActivity;
import com.bravano.vvportal.viewer.callbacks.ViewerCallback;

public class MultimediaMainFragment extends BaseFragment implements ViewerCallback {

    private TextView trackNameView;
    private TextView nextTrackView;
    private ImageView coverView;

    private ObjectAnimator showAnimator;
    private ObjectAnimator hideAnimator;

    private MultimediaActivity activity;

    /**
     * True once the cover has been faded in; onLoadStarted and onViewerClosed check it so a
     * repeated event does not restart the same fade.
     */
    private boolean coverShown;

    public static MultimediaMainFragment newInstance() {
        Bundle args = new Bundle();
        MultimediaMainFragment fragment = new MultimediaMainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            coverShown = savedInstanceState.getBoolean("SHOW_ST", false);
        } else {
            // default cover is gone
            coverShown = false;
        }
    }

    private void bindViews(View view) {
        trackNameView = (TextView) view.findViewById(R.id.tv_multimedia_track_name);
        nextTrackView = (TextView) view.findViewById(R.id.tv_multimedia_next_track);
        coverView = (ImageView) view.findViewById(R.id.iv_multimedia_cover);
    }

    /**
     * Both animators start from their first value, so this puts the cover into the restored state
     * with a 300 ms fade: fading in to opaque when coverShown is true, otherwise fading from
     * opaque to transparent, even on a first creation.
     */
    private void initAnimators() {
        showAnimator = ObjectAnimator.ofFloat(coverView, "alpha", 0f, 1f).setDuration(300);
        hideAnimator = ObjectAnimator.ofFloat(coverView, "alpha", 1f, 0f).setDuration(300);
        if (coverShown) {
            showAnimator.start();
            coverShown = true;
        } else {
            hideAnimator.start();
            coverShown = false;
        }
    }

    @Override
    public void onPageSelected(int position) {
        coverView.setImageResource(position);
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = (MultimediaActivity) getActivity();
        activity.setViewerCallback(this);
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        coverView.setImageBitmap(bitmap);
    }

    /**
     * Clears the callback before the base detach so the activity stops sending events to a
     * fragment whose views may be gone.
     */
    @Override
    public void onDetach() {
        if (activity != null) {
            activity.setViewerCallback((ViewerCallback) null);
        }
        super.onDetach();
    }

    @Override
    public void onDocumentReady(String bookTitle, String trackName, String nextTrackName) {
        if (TextUtils.isEmpty(nextTrackName)) {
            ViewTextHelper.setTextOrEmpty(nextTrackView, getString(R.string.sts_17004));
        } else {
            String nextTrack = String.format(getString(R.string.sts_17010), nextTrackName);
            ViewTextHelper.setTextOrEmpty(nextTrackView, nextTrack);
        }
        ViewTextHelper.setTextOrEmpty(trackNameView, trackName);
    }

    @Override
    public void onLoadStarted() {
        if (coverShown) {
            hideAnimator.start();
            coverShown = false;
        }
    }

    @Override
    public void onViewerClosed() {
        if (!coverShown) {
            showAnimator.start();
            coverShown = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multimedia_main, container, false);
        restoreState(savedInstanceState);

        bindViews(view);
        initAnimators();
        // Runs after bindViews and initAnimators, so calls the activity makes from here on find
        // the views and both animators set up.
        activity.onCoverPageReady();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("SHOW_ST", coverShown);
    }
}
