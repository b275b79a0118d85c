/*
 * Draws a download bar: a grey track across the whole view, then a filled rectangle from the left
 * whose width is the clamped percentage.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin bar showing a download's progress (0..100) in the colour set for the row's state.
 */
public class BookDownloadProgressBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public BookDownloadProgressBar(Context context) {
        this(context, null);
    }

    public BookDownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Default colours are a light grey track and a blue fill until setProgressColor changes
        // the fill.
        trackPaint.setColor(0xFFE0E0E0);
        progressPaint.setColor(Color.BLUE);
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    /** progress 0..100; values outside are clamped. */
    public void setProgress(int progress) {
        // Clamping keeps the fill inside the view: 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0, 0, width, height, trackPaint);
        // The fill is drawn over the track; a width of 300 at progress 37 gives a right edge at
        // 300*37/100f = 111 px.
        canvas.drawRect(0, 0, width * progress / 100f, height, progressPaint);
    }
}
