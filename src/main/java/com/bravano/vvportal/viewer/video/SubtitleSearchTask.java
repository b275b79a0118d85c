/*
 * Finds, on a background thread, the subtitle whose time span covers a given playback time and
 * passes it, or null, to a listener on the main thread. findSubtitleAt is static, so the same
 * lookup can also run directly.
 */
package com.bravano.vvportal.viewer.video;

import android.os.AsyncTask;

import java.util.ArrayList;

public class SubtitleSearchTask extends AsyncTask<Void, Void, SubtitleEntry> {

    public interface OnSubtitleFoundListener {
        void onSubtitleFound(SubtitleEntry item);
    }

    private final ArrayList<SubtitleEntry> subtitles;
    private final int mTime;

    //回调接口
    private OnSubtitleFoundListener listener;

    public SubtitleSearchTask(ArrayList<SubtitleEntry> subtitles, int time, OnSubtitleFoundListener listener) {
        this.subtitles = subtitles;
        mTime = time;
        this.listener = listener;
    }

    /**
     * 查找时间区间包含指定时间的字幕
     */
    public static SubtitleEntry findSubtitleAt(ArrayList<SubtitleEntry> subtitles, int time) {
        if (subtitles != null) {
            // Scans in list order and returns the first match. Both ends are inclusive, so where
            // one cue ends at the same time the next starts, the earlier cue wins.
            for (SubtitleEntry s : subtitles) {
                if (time >= s.startTime && time <= s.endTime) {
                    return s;
                }
            }
        }
        return null;
    }

    @Override
    protected SubtitleEntry doInBackground(Void... params) {
        return findSubtitleAt(subtitles, mTime);
    }

    @Override
    protected void onPostExecute(SubtitleEntry entry) {
        if (listener != null) {
            listener.onSubtitleFound(entry);
        }
    }
}
