/*
 * A single callback raised by each tap on the viewer's content.
 */
package com.bravano.vvportal.listener;

/**
 * Taps on the viewer's content, which show or hide its tool bars.
 */
public interface ViewerToolbarListener {

    void onViewerTap();
}
