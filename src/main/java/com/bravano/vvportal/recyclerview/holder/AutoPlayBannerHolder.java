/*
 * Turns pages with a main-thread handler that reposts a runnable every 4 s while the playing flag
 * is set. startPlay and stopPlay switch the flag and add or remove the pending post.
 */
package com.bravano.vvportal.recyclerview.holder;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.vvportal.entity.Channel;

/**
 * A channel row that turns its pages by itself while it is on screen. The adapter starts it when
 * the row is attached and stops it when the row is detached.
 */
public abstract class AutoPlayBannerHolder extends RecyclerView.ViewHolder {

    /** Time each page stays before the next one is shown, in ms. */
    private static final long PLAY_INTERVAL = 4000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean playing;

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            // A run that was already queued when play stopped does nothing and does not repost.
            if (!playing) return;
            showNextPage();
            handler.postDelayed(this, PLAY_INTERVAL);
        }
    };

    public AutoPlayBannerHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(int position, Channel channel, int page);

    /** Moves the row to its next page, wrapping round at the end. */
    protected abstract void showNextPage();

    public void startPlay() {
        // Guards against a second start, which would queue a second runnable and turn pages twice
        // as often.
        if (playing) return;
        playing = true;
        handler.postDelayed(nextPage, PLAY_INTERVAL);
    }

    public void stopPlay() {
        playing = false;
        // Removing the pending post ends the chain at once.
        handler.removeCallbacks(nextPage);
    }

    public void release() {
        stopPlay();
    }
}
