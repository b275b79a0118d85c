/*
 * Resizes a header above the content to show the pull: the intercept step decides when a downward
 * drag at the content's top becomes a pull, the touch step grows the header and reports progress,
 * and release either starts a refresh or animates the header shut. The refreshing flag blocks new
 * pulls until finishRefresh closes the header and tells the listener.
 */
package com.bravano.vvportal.customview.pullrefreshlayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravano.vvportal.R;

/**
 * A pull-to-refresh layout: a header above one content view. When the content is at its top, a
 * downward drag opens the header; released past {@link #getTriggerDistance()} it starts a refresh
 * (OnRefreshListener.onRefresh) and stays open until {@link #finishRefresh()}.
 */
public abstract class PullRefresh extends LinearLayout {

    /** The refresh events. Only onRefresh must be handled. */
    public interface OnRefreshListener {
        void onRefresh();

        /** The list was scrolled to its end. */
        default void onLoadMore() {
        }

        /** The pull distance as a share of the trigger distance, 0 to 1. */
        default void onPullProgress(float progress) {
        }

        /** The header closed after a refresh. */
        default void onRefreshFinish() {
        }
    }

    private final TextView header;
    private final View refreshView;
    private final int touchSlop;
    private OnRefreshListener listener;
    /**
     * Both flags gate interception; when either is false, drags stay with the content.
     */
    private boolean pullEnabled = true;
    private boolean interceptEnabled = true;
    private boolean refreshing;
    private boolean dragging;
    private float downY;
    private float lastY;
    /**
     * The header's current height in px, kept in step with its layout params by setHeaderHeight.
     */
    private int headerHeight;

    public PullRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setTextColor(getResources().getColor(R.color.refresh_header_text));
        // The header starts at height 0, so nothing shows until a pull; the content takes the rest
        // by weight.
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // Called from this constructor, so a subclass's implementation runs before the subclass's
        // own field initialisers and constructor body.
        refreshView = createRefreshView(context);
        addView(refreshView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /** Makes the content view, which is asked whether it can still scroll up. */
    protected abstract View createRefreshView(Context context);

    public View getRefreshView() {
        return refreshView;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    protected OnRefreshListener getOnRefreshListener() {
        return listener;
    }

    public void disablePullRefresh() {
        pullEnabled = false;
    }

    /** Whether a drag that starts on the content may be taken over for pulling. */
    public void setPTRRecyclerViewIntercept(boolean intercept) {
        interceptEnabled = intercept;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    protected int getTriggerDistance() {
        // At density 2 the trigger is 128 px.
        return (int) (64 * getResources().getDisplayMetrics().density);
    }

    /** Ends the refresh: the header closes and the listener hears onRefreshFinish. */
    public void finishRefresh() {
        // A second call does nothing, so onRefreshFinish is heard once per refresh.
        if (!refreshing) return;
        refreshing = false;
        animateHeaderTo(0);
        if (listener != null) listener.onRefreshFinish();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!pullEnabled || !interceptEnabled || refreshing) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // Measured from the down point, so only a downward drag past the slop counts, and
                // only while the content cannot scroll further up.
                if (dy > touchSlop && !refreshView.canScrollVertically(-1)) {
                    dragging = true;
                    // lastY moves to the point where the pull starts, so the header grows from 0
                    // rather than jumping by the slop.
                    lastY = ev.getY();
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a pull under way the event is handled as usual.
        if (!dragging) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The header follows the finger at half speed.
                float y = ev.getY();
                setHeaderHeight(Math.max(0, headerHeight + (int) ((y - lastY) / 2)));
                lastY = y;
                // With a 128 px trigger, a 64 px header gives 0.5 and the pull text; from 128 on
                // it is capped at 1 and asks for release. A finger moving 100 px adds 50 px.
                float progress = Math.min(1f, headerHeight / (float) getTriggerDistance());
                header.setText(progress >= 1f ? R.string.release_to_refresh : R.string.pull_to_refresh);
                if (listener != null) listener.onPullProgress(progress);
                return true;
            case MotionEvent.ACTION_UP:
            // A cancelled gesture is settled the same way as a release.
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (headerHeight >= getTriggerDistance()) {
                    refreshing = true;
                    header.setText(R.string.refreshing);
                    // The header settles at the trigger height and stays open while refreshing.
                    animateHeaderTo(getTriggerDistance());
                    if (listener != null) listener.onRefresh();
                } else {
                    animateHeaderTo(0);
                }
                return true;
            default:
                return true;
        }
    }

    private void setHeaderHeight(int height) {
        headerHeight = height;
        header.getLayoutParams().height = height;
        header.requestLayout();
    }

    private void animateHeaderTo(int target) {
        // Starts from the current height and sets it on each frame for 200 ms; a new animator is
        // made on every call.
        ValueAnimator animator = ValueAnimator.ofInt(headerHeight, target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeaderHeight((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }
}
