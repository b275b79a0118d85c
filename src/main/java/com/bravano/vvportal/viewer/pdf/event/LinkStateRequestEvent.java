/*
 * A request sent over the EventBus: position picks which page view answers, and page names the
 * page it should report on.
 */
package com.bravano.vvportal.viewer.pdf.event;

/**
 * Asks the page view at a position to post its LinkStateEvent for the page shown.
 */
public class LinkStateRequestEvent {
    public final int position;
    public final int page;

    public LinkStateRequestEvent(int position, int page) {
        this.position = position;
        this.page = page;
    }
}
