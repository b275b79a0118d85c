/*
 * Every handler is empty, so an unhandled tap does nothing; SuperTitleBar finds by reflection
 * which of these a subclass declares itself.
 */
package com.bravano.vvportal.customview.commontitlebar;

/**
 * The taps on a {@link SuperTitleBar}. A screen overrides the buttons it handles; the bar shows
 * only those buttons.
 */
public abstract class TitleBarListener {

    public void onBackClick() {
    }

    public void onMenuClick() {
    }

    public void onHomeClick() {
    }

    public void onSearchClick() {
    }

    /** The right-hand button (the bookmark). */
    public void onRightClick() {
    }
}
