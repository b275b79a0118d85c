/*
 * Lets a banner's host query, set and resume the banner's auto-play.
 */
package com.bravano.vvportal.listener;

/**
 * The auto-play state of a banner.
 */
public interface PlayStateCallback {

    void setPlaying(boolean playing, int index);

    /**
     * Whether the banner is auto-playing now.
     */
    boolean isPlaying();

    /** Starts again if it was playing; returns whether it was. */
    boolean resumeIfPlaying();
}
