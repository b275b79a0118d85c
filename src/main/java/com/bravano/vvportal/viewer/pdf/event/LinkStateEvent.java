/*
 * An EventBus message carrying a page view's position and the two flags the toolbar shows for it.
 * All fields are final, so subscribers cannot change a posted event.
 */
package com.bravano.vvportal.viewer.pdf.event;

/**
 * Posted on the EventBus for the toolbar: whether the page view at a position has question links
 * and whether its page is marked checked.
 */
public class LinkStateEvent {
    public final int position;
    public final boolean hasLinks;
    public final boolean checked;

    public LinkStateEvent(int position, boolean hasLinks, boolean checked) {
        this.position = position;
        this.hasLinks = hasLinks;
        this.checked = checked;
    }
}
