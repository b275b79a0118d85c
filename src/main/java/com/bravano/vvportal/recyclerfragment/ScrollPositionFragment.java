/*
 * Keeps the first visible list position across recreation and marks, after a restore, that the
 * position should be applied again; reading the position clears that mark.
 */
package com.bravano.vvportal.recyclerfragment;

import android.os.Bundle;

import com.bravano.vvportal.BaseFragment;

public abstract class ScrollPositionFragment extends BaseFragment {

    private int scrollPosition;
    protected boolean resetScrollPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt("bundle_key_rv_position", 0);
            resetScrollPosition = savedInstanceState.getBoolean("bundle_key_reset_rv_position", false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("bundle_key_rv_position", scrollPosition);
        // Always saved as true, so every recreated fragment applies the saved position again once.
        outState.putBoolean("bundle_key_reset_rv_position", true);
    }

    protected void setScrollPosition(int position) {
        // Negative values such as RecyclerView.NO_POSITION (-1) are ignored and the last position
        // is kept.
        if (position >= 0) scrollPosition = position;
    }

    protected int getScrollPosition() {
        resetScrollPosition = false;
        return scrollPosition;
    }
}
