/*
 * Writes an SRT file for book 9 through LrcTest.writeProtected and checks the cues
 * SubtitleParseTask delivers and the cue SubtitleSearchTask.findSubtitleAt picks for a given time.
 * The parse runs in the background; get() waits for it and idling the main looper lets the
 * listener add the list to result before it is read.
 */
package com.bravano.vvportal.viewer.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.viewer.lrc.LrcTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SubtitleTest {

    @Test
    public void subtitlesParseAndCueIsFoundAtTime() throws Exception {
        // The last cue has no blank line after it.
        LrcTest.writeProtected(9, "lesson.srt", "1\n00:00:01,000 --> 00:00:02,500\nHello\nworld\n\n"
                + "2\n00:01:02,500 --> 01:00:00,000\nLast", DemoTool.socialEIrelia(new int[]{0, 0, 0, 0, 0, 0, 0, 0}));
        // A list rather than a plain local, so the anonymous listener can store the cues; it stays
        // empty if the listener is never called.
        final ArrayList<ArrayList<SubtitleEntry>> result = new ArrayList<>();
        SubtitleParseTask task = new SubtitleParseTask(9, "lesson.srt", new SubtitleParseTask.SubtitleLoadListener() {
            @Override
            public void onSubtitlesReady(int bookId, String path, ArrayList<SubtitleEntry> subtitles) {
                result.add(subtitles);
            }
        });
        task.execute();
        task.get();
        shadowOf(Looper.getMainLooper()).idle();

        ArrayList<SubtitleEntry> cues = result.get(0);
        assertEquals(2, cues.size());
        // The first cue's two text lines are joined with a newline, and the blank line after them
        // ends the cue.
        assertEquals("Hello\nworld", cues.get(0).text);
        // 00:01:02,500 is 62 seconds plus 500 ms, so 62500; 01:00:00,000 is one hour, so 3600000.
        assertEquals(62500, cues.get(1).startTime);
        assertEquals(3600000, cues.get(1).endTime);

        // 2500 is the first cue's end and 62500 the second cue's start, and both find that cue, so
        // both bounds count as inside; 3000 lies in the gap between cues and finds none.
        assertEquals("Hello\nworld", SubtitleSearchTask.findSubtitleAt(cues, 2500).text);
        assertEquals("Last", SubtitleSearchTask.findSubtitleAt(cues, 62500).text);
        assertNull(SubtitleSearchTask.findSubtitleAt(cues, 3000));
    }
}
