/*
 * Network image drawn through a circular clip, with the ring stroked afterwards outside the clip
 * so it stays fully visible.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.VVPApplication;

/**
 * A round network image (the member's head image): the picture is clipped to the largest circle
 * that fits, with a thin white ring around it.
 */
public class CircleImageView extends NetworkImageView {
    private final Path clip = new Path();
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        ring.setColor(0xFFFFFFFF);
        ring.setStrokeWidth(2 * getResources().getDisplayMetrics().density / 2f);
    }

    /** Loads the image through the app's ImageLoader; screenRate scales the ring's width. */
    public void loadImage(String url, float screenRate) {
        ring.setStrokeWidth(2 * screenRate);
        // Uses the application's shared ImageLoader, so VVPApplication.instance must be set before
        // this is called.
        setImageUrl(url, VVPApplication.instance.imageLoader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The circle fits the shorter side: a 100x80 view gives centre (50,40) and radius 40.
        float radius = Math.min(cx, cy);
        // The path is reused each frame and must be reset, or circles from earlier draws would
        // pile up.
        clip.reset();
        clip.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
        // Pulling the radius in by half the stroke keeps the ring inside the circle: a stroke of 4
        // and radius 40 draw at 38, covering 36 to 40.
        canvas.drawCircle(cx, cy, radius - ring.getStrokeWidth() / 2f, ring);
    }
}
