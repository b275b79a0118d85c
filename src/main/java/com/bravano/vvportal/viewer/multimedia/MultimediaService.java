/*
 * Owns at most one MediaPlayer at a time and exposes the service through a local binder. play
 * always releases the previous player, creates a new one and prepares it asynchronously. The
 * prepared flag turns true only once preparation finishes, and every control method checks it, so
 * calls made while a file is still loading are ignored. release clears the flag and frees the
 * player, and it runs again when the service is destroyed.
 */
package com.bravano.vvportal.viewer.multimedia;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player of the multimedia course screen: one MediaPlayer for the lesson files, bound by the
 * screen and stopped when the reader closes.
 */
public class MultimediaService extends Service {

    /**
     * Works only within the same process: the bound client casts the binder and calls getService
     * to reach this instance directly.
     */
    public class LocalBinder extends Binder {
        public MultimediaService getService() {
            return MultimediaService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Null until play is called, and null again after release or a failed play.
     */
    private MediaPlayer mediaPlayer;
    private boolean prepared;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Plays the file from positionMs; the listeners are told when it is ready, ends or fails.
     * Returns false when the file can't be opened.
     */
    public boolean play(String path, final int positionMs, final MediaPlayer.OnPreparedListener preparedListener,
                        MediaPlayer.OnCompletionListener completionListener) {
        // Releasing first frees any player already in use, so each play call replaces the lesson
        // that was playing.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // The seek comes before start so playback resumes at the given place; a position
                // of 0 or less plays from the beginning.
                if (positionMs > 0) mp.seekTo(positionMs);
                mp.start();
                if (preparedListener != null) preparedListener.onPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(completionListener);
        try {
            mediaPlayer.setDataSource(path);
            // prepareAsync returns at once, so true means only that the file was accepted;
            // readiness arrives later in onPrepared.
            mediaPlayer.prepareAsync();
            return true;
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            // A rejected path or player state leaves no half-set player behind: the player is
            // freed and the caller gets false.
            release();
            return false;
        }
    }

    /** Pauses a playing lesson or resumes a paused one. */
    public void togglePlayPause() {
        // Ignored while no player exists or the file is still preparing.
        if (mediaPlayer == null || !prepared) return;
        if (mediaPlayer.isPlaying()) mediaPlayer.pause();
        else mediaPlayer.start();
    }

    public void seekTo(int ms) {
        if (mediaPlayer != null && prepared) mediaPlayer.seekTo(ms);
    }

    public void release() {
        // The flag is cleared first, so control calls made afterwards do nothing until a new file
        // is ready.
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
