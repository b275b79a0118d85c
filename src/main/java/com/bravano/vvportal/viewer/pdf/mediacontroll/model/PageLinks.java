/*
 * Holds a page's links: the full list, plus three lists sorted by what a tap does.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.model;

import java.util.ArrayList;

/**
 * The links of one page, all of them and sorted by what a tap does: play a media list, a media
 * link with a media event, an image link with a media event.
 */
public class PageLinks {
    /**
     * links is not final and starts null; the three sorted lists are final and start empty, so
     * they are filled but never replaced.
     */
    public ArrayList<MediaControlProvider> links;
    public final ArrayList<MediaControlProvider> eventLinks = new ArrayList<>();
    public final ArrayList<MediaControlProvider> mediaEventLinks = new ArrayList<>();
    public final ArrayList<MediaControlProvider> imageEventLinks = new ArrayList<>();
}
