/*
 * Pairs a resolved link with its widget's state and view; updateState stores a new state and
 * invalidates the view if one is attached.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.data;

import android.view.View;

import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaControlProvider;

/**
 * A link widget on a page: the resolved link, the widget's state and the view that draws it.
 */
public class MediaControlData {
    public MediaControlProvider link;
    public int state;
    /** The view drawing the widget; null while it is not on screen. */
    public View view;

    public MediaControlData(MediaControlProvider link) {
        this.link = link;
    }

    /** Redraws the widget from the link's current data. */
    public void refresh() {
        // Does nothing while view is null, so the state can be updated while the widget is off
        // screen.
        if (view != null) view.invalidate();
    }

    public void updateState(int state) {
        this.state = state;
        refresh();
    }
}
