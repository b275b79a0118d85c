/*
 * Scrolls its own content to slide the header off the top, feeding the title alpha after every
 * clamped scroll. The header height is summed from laid-out children; drags on the header arrive
 * through onInterceptTouchEvent and onTouchEvent, and scrolls from inner lists through
 * onNestedPreScroll, and both paths end in scrollTo.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * The detail page's vertical layout: a header (every child but the last) that scrolls away, then
 * the last child (tabs and pages), which is as tall as this layout. Drags on the header and nested
 * scrolls of the pages' lists first scroll the header; the listener gets the share scrolled, 0 to
 * 1, to fade in the title.
 */
public class GoodsDetailNestedScrollLL extends LinearLayout {

    /** Hears how far the header has scrolled away. */
    public interface OnScrollListener {
        void setTitleAlpha(float alpha);
    }

    private OnScrollListener listener;
    private final int touchSlop;
    private float lastY;
    private boolean dragging;

    public GoodsDetailNestedScrollLL(Context context) {
        this(context, null);
    }

    public GoodsDetailNestedScrollLL(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setListener(OnScrollListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured unbounded first, then the last child is stretched to this layout's height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int count = getChildCount();
        if (count > 0) {
            View last = getChildAt(count - 1);
            // Giving the last child this layout's full height and remeasuring with no height limit
            // makes the content taller than the view by exactly the header, which is the room
            // scrollTo can reveal; the view itself keeps the spec's height.
            last.getLayoutParams().height = getMeasuredHeight();
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            setMeasuredDimension(getMeasuredWidth(), MeasureSpec.getSize(heightMeasureSpec));
        }
    }

    /** How far the header can scroll: the height of every child but the last. */
    private int getHeaderHeight() {
        int height = 0;
        for (int i = 0; i < getChildCount() - 1; i++) {
            View child = getChildAt(i);
            // Uses laid-out heights, so before the first layout the header counts as 0 and no
            // scroll is allowed.
            if (child.getVisibility() != GONE) height += child.getHeight();
        }
        return height;
    }

    @Override
    public void scrollTo(int x, int y) {
        int max = getHeaderHeight();
        // scrollBy lands here too, so every scroll is clamped; with a 400 px header, y = 100 gives
        // alpha 0.25.
        y = Math.max(0, Math.min(y, max));
        super.scrollTo(x, y);
        if (listener != null) listener.setTitleAlpha(max == 0 ? 0f : y / (float) max);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        return (axes & SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        // Up: the header goes first. Down: the header comes back once the list is at its top.
        boolean hideHeader = dy > 0 && getScrollY() < getHeaderHeight();
        boolean showHeader = dy < 0 && getScrollY() > 0 && !target.canScrollVertically(-1);
        if (hideHeader || showHeader) {
            int before = getScrollY();
            scrollBy(0, dy);
            // Reporting only what actually moved leaves the rest to the list: header 400, scrollY
            // 380, dy 50 moves 20 and the list scrolls the other 30.
            consumed[1] = getScrollY() - before;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag that starts on the header scrolls this layout.
                if (!dragging && Math.abs(ev.getY() - lastY) > touchSlop
                        && lastY + getScrollY() < getHeaderHeight()) {
                    // lastY plus the scroll offset turns the touch point into content coordinates,
                    // so the test asks whether it lies on the part of the header still showing;
                    // lastY is reset so the first move does not jump by the slop.
                    dragging = true;
                    lastY = ev.getY();
                }
                break;
            default:
                break;
        }
        // Once true, the rest of the gesture goes to onTouchEvent instead of the children.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                // Returning true on down keeps the gesture coming here when no child takes it.
                return true;
            case MotionEvent.ACTION_MOVE:
                // A finger moving up gives a positive delta and scrolls the header away.
                scrollBy(0, (int) (lastY - ev.getY()));
                lastY = ev.getY();
                return true;
            default:
                dragging = false;
                return true;
        }
    }
}
