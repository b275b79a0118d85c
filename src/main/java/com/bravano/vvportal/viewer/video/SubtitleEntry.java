/*
 * Serializable record of one subtitle cue: its position in the parsed list, start and end times in
 * milliseconds as SubtitleParseTask computes them, and its text with lines joined by newlines.
 */
package com.bravano.vvportal.viewer.video;

import java.io.Serializable;

public class SubtitleEntry implements Serializable {
    public int startTime;
    public int endTime;
    public int index;
    public String text;

    public SubtitleEntry(int index, int startTime, int endTime, String text) {
        this.index = index;
        this.startTime = startTime;
        this.endTime = endTime;
        this.text = text;
    }

    @Override
    public String toString() {
        return "VVPSubtitle{" +
                "index=" + index +
                ", start=" + startTime +
                ", end=" + endTime +
                ", text='" + text + '\'' +
                '}';
    }
}
