/*
 * Looks up a link's drawing setting in a map keyed by link kind, trying the show type and then the
 * event type.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.helper;

import com.bravano.vvportal.viewer.pdf.mediacontroll.model.LinkDetailItem;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaControlProvider;

import java.util.HashMap;

/**
 * Picks the drawing setting of a link from the book's settings, keyed by link kind.
 */
public class LinkSettingHelper {

    /**
     * The setting for the link's show type, else the one for its event type, else null.
     */
    public static LinkDetailItem findSetting(MediaControlProvider link, HashMap<Integer, LinkDetailItem> settings) {
        if (settings == null) {
            return null;
        }
        // showType is tried first, so a link whose show and event kinds both have settings is
        // drawn with the show-type one.
        LinkDetailItem setting = settings.get(link.showType);
        return setting != null ? setting : settings.get(link.eventType);
    }
}
