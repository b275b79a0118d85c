/*
 * Holds one parsed lyrics file: the header tags, the lyric lines and the source file name.
 * LrcLoadTask fills these fields while it parses.
 */
package com.bravano.vvportal.viewer.lrc;

import java.util.ArrayList;

public class LrcData {
    public String title;
    public String artist;
    public String album;
    public String bySomeBody;
    public String offset;
    /**
     * True while no time tag has been parsed; untimed lines then carry the time -1.
     */
    public boolean untimed = false;
    public ArrayList<LrcLine> lrcList = new ArrayList<>();
    public String filePath;

    @Override
    public String toString() {
        return "VVPLrc{" +
                "title='" + title + '\'' +
                ", artist='" + artist + '\'' +
                ", album='" + album + '\'' +
                ", bySomeBody='" + bySomeBody + '\'' +
                ", offset='" + offset + '\'' +
                ", lrcList=" + lrcList +
                '}';
    }
}
