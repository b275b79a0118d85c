/*
 * Requests and releases music-stream audio focus through the system AudioManager, and turns each
 * focus change it is told of into one call on an AudioFocusListener. The helper registers itself
 * as the focus listener, so the same instance that called requestFocus must call abandonFocus to
 * release that focus.
 */
package com.bravano.vvportal.viewer;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private AudioManager audioManager;

    private AudioFocusListener listener;

    public AudioFocusHelper(Context context, AudioFocusListener listener) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    public boolean requestFocus() {
        int result = audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Only AUDIOFOCUS_REQUEST_GRANTED counts as success; any other result gives false.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus() {
        int result = audioManager.abandonAudioFocus(this);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                listener.onGainFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                listener.onLossFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                listener.onTransientLoss();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.onDuck();
                break;
            // Any other focus code is ignored without calling the listener.
            default:
                break;
        }
    }

    public interface AudioFocusListener {
        void onGainFocus();

        void onLossFocus();

        void onTransientLoss();

        void onDuck();
    }
}
