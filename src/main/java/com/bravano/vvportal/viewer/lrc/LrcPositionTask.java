package com.bravano.vvportal.viewer.lrc;

import android.os.AsyncTask;

import java.util.ArrayList;

public class LrcPositionTask extends AsyncTask<Void, Void, Integer> {
    private final PositionListener listener;
    private final int position;
    private final ArrayList<LrcLine> lrcLines;

    public LrcPositionTask(ArrayList<LrcLine> lrcLines, int position, PositionListener listener) {
        this.listener = listener;
        this.position = position;
        this.lrcLines = lrcLines;
    }

    /**
     * Assumes the lines are sorted by time. A line is current from its timestamp up to the next
     * line's; times before a single-line list, and an empty list, give 0.
     */
    private Integer findLinePosition() {
        int size = lrcLines.size();
        int foundPosition = 0;
        for (int i = 0; i < size; i++) {
            LrcLine lrcLine = lrcLines.get(i);
            // A time past the last line's timestamp selects the last line.
            if (position >= lrcLine.timeMs && i == size - 1) {
                foundPosition = i;
                break;
            }

            if (i < size - 1) {
                // A time earlier than the first line selects line 0.
                if (position < lrcLine.timeMs && i == 0) {
                    foundPosition = i;
                    break;
                }

                if (position >= lrcLine.timeMs && position < lrcLines.get(i + 1).timeMs) {
                    foundPosition = i;
                    break;
                }
            }
        }

        return foundPosition;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return findLinePosition();
    }

    @Override
    protected void onPostExecute(Integer position) {
        dispatchPosition(position);
    }

    protected void dispatchPosition(Integer position) {
        listener.onPositionChanged(position);
    }

    public interface PositionListener {
        /**
         * Called after background work has been completed.
         */
        void onPositionChanged(int position);
    }
}
