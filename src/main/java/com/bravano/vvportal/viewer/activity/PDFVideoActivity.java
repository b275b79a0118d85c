/*
 * Plays the one video named by the KEY_VIDEO_PATH extra through the content video player and
 * closes at once when that extra is absent. Next and playlist have empty bodies because this
 * screen holds a single video.
 */
package com.bravano.vvportal.viewer.activity;

import android.net.Uri;

import com.bravano.vvportal.viewer.audio.VideoToolbarFragment;

import java.io.File;

/**
 * The player of a video link on a pdf page: one video (a file path or an address in the extra
 * KEY_VIDEO_PATH) with the pdf control bar (play, seek, subtitles, zoom).
 */
public class PDFVideoActivity extends ContentVideoActivity {

    @Override
    protected VideoToolbarFragment createToolbar() {
        return VideoToolbarFragment.newInstance(true, true);
    }

    @Override
    protected void startPlayback() {
        String path = getIntent().getStringExtra("KEY_VIDEO_PATH");
        if (path == null) {
            finish();
            return;
        }
        // A page's video link has no subtitles.
        toolbar.hideSubtitleButton();
        // An existing local file is played by its path, and any other string is parsed as a URI.
        if (new File(path).exists()) videoView.setVideoPath(path);
        else videoView.setVideoURI(Uri.parse(path));
    }

    @Override
    public void onNext() {
    }

    @Override
    public void onPlaylist() {
    }
}
