/*
 * Overrides both forms of startScroll, so every scroll the pager starts runs for scrollDuration
 * and the duration the caller passed is dropped.
 */
package com.bravano.vvportal.widget;

import android.content.Context;
import android.widget.Scroller;

/**
 * A ViewPager scroller whose page change takes scrollDuration ms, whatever the pager asks for.
 */
public class ViewPagerScroller extends Scroller {

    /**
     * Read at each startScroll, so a change takes effect from the next page change on.
     */
    public int scrollDuration = 250;

    public ViewPagerScroller(Context context) {
        super(context);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, scrollDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, scrollDuration);
    }
}
