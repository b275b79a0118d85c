/*
 * Runs its touches through a GestureDetector so only a confirmed single tap reaches the toolbar
 * listener, and compares old and new sizes to report real resizes. onSurfaceCreated and
 * onSurfaceDestroyed switch keep-screen-on on and off.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.bravano.vvportal.listener.ViewerToolbarListener;

/**
 * The video area: it holds the VideoSurface, reports a tap to the toolbar listener and a change of
 * its size to the size listener.
 */
public class VideoSurfaceParent extends RelativeLayout {

    /** Told when the video area has been resized. */
    public interface OnVideoSizeChangeListener {
        void onContentChanged();
    }

    private OnVideoSizeChangeListener sizeListener;
    private ViewerToolbarListener gestureListener;
    private final GestureDetector gestureDetector;

    public VideoSurfaceParent(Context context) {
        this(context, null);
    }

    public VideoSurfaceParent(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the later events of the gesture reach this view, so
                // a tap can be recognised.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Confirmed only after the double-tap timeout, so a double tap does not count as
                // two taps.
                if (gestureListener != null) gestureListener.onViewerTap();
                return true;
            }
        });
    }

    public void setOnVideoGroupSizeChangeListener(OnVideoSizeChangeListener listener) {
        this.sizeListener = listener;
    }

    public void setVideoSurfaceGestureListener(ViewerToolbarListener listener) {
        this.gestureListener = listener;
    }

    /** The screen stays on while the video surface exists. */
    public void onSurfaceCreated() {
        setKeepScreenOn(true);
    }

    public void onSurfaceDestroyed() {
        setKeepScreenOn(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Falls back to the normal handling when the detector takes nothing.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first layout, from 0x0, also counts as a change.
        if (sizeListener != null && (w != oldw || h != oldh)) sizeListener.onContentChanged();
    }
}
