/*
 * Adds nothing to SurfaceView; the two constructors let it be built in code or inflated from a
 * layout.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The surface a lesson video is drawn on; it sits inside a VideoSurfaceParent.
 */
public class VideoSurface extends SurfaceView {

    public VideoSurface(Context context) {
        super(context);
    }

    public VideoSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
