/*
 * One lyric line with its start time in milliseconds, ordered by that time so that a list of lines
 * sorts chronologically.
 */
package com.bravano.vvportal.viewer.lrc;

public class LrcLine implements Comparable {
    public String text;
    public int timeMs;
    public boolean active;

    public LrcLine(String text, int timeMs) {
        this.text = text;
        this.timeMs = timeMs;
    }

    public int compareTime(LrcLine senconeLrc) {
        // Negative when this line starts earlier, so untimed lines at -1 sort first.
        return this.timeMs - senconeLrc.timeMs;
    }

    @Override
    public int compareTo(Object another) {
        return compareTime((LrcLine) another);
    }
}
