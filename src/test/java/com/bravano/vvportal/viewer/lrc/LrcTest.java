/*
 * Writes lyric files into a book's cache in protected form and checks what LrcLoadTask and
 * LrcPositionTask make of them. Each helper runs one task, blocks on get() for the background
 * work, then idles the main looper so the listener's callback has run before the value it stored
 * in a one-element array is returned. writeProtected is public and static so SubtitleTest can
 * write its subtitle file the same way.
 */
package com.bravano.vvportal.viewer.lrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.viewer.pdf.util.PdfDecryptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LrcTest {

    /** Writes text as the book's protected file fileName (the cipher is its own inverse). */
    public static void writeProtected(int bookId, String fileName, String text, String key) throws Exception {
        // The text goes to a temporary file first because PdfDecryptor.decrypt works on a path and
        // returns the path of the file it writes; that output is then moved to where
        // FileCacheHelper places fileName for the book.
        File plain = File.createTempFile("plain", ".txt");
        FileOutputStream out = new FileOutputStream(plain);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
        File encrypted = new File(PdfDecryptor.decrypt(bookId, plain.getAbsolutePath(), key));
        File target = FileCacheHelper.getFileWithSameExt(bookId, fileName);
        // The book's cache folder may not exist yet, and renameTo does not create it; a failed
        // rename becomes an exception so the test stops here instead of later reading a missing
        // file.
        target.getParentFile().mkdirs();
        if (!encrypted.renameTo(target)) throw new IllegalStateException("rename");
    }

    private static LrcData load(int bookId, String name) throws Exception {
        // An array rather than a plain local, because the anonymous listener may only capture
        // effectively final locals but can write into an element.
        final LrcData[] result = new LrcData[1];
        LrcLoadTask task = new LrcLoadTask(bookId, name, new LrcLoadTask.LrcLoadListener() {
            @Override
            public void onLrcLoaded(int id, String dataName, LrcData data) {
                result[0] = data;
            }
        });
        task.execute();
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    /**
     * Returns the line index LrcPositionTask reports for ms milliseconds, captured the same way as
     * in load.
     */
    private static int lineAt(ArrayList<LrcLine> lines, int ms) throws Exception {
        final int[] found = new int[1];
        LrcPositionTask task = new LrcPositionTask(lines, ms, new LrcPositionTask.PositionListener() {
            @Override
            public void onPositionChanged(int position) {
                found[0] = position;
            }
        });
        task.execute();
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return found[0];
    }

    @Test
    public void lyricsLoadAndCurrentLineFollowsPosition() throws Exception {
        // The ti and ar tags give title and artist and add no lyric lines; the second lyric line
        // carries two timestamps, out of order, and becomes two entries, for three in all.
        writeProtected(7, "lesson1.lrc", "[ti:Song]\n[ar:Singer]\n[00:01.5]one\n[00:05.25][00:03.00]two\n",
                DemoTool.socialEIrelia(new int[]{0}));
        LrcData data = load(7, "lesson1.lrc");

        assertEquals("Song", data.title);
        assertEquals("Singer", data.artist);
        // Fractions are scaled by their digit count; lines are sorted by time.
        assertEquals(3, data.lrcList.size());
        // [00:01.5] has one fraction digit, so .5 is 500 ms and the time is 1500; [00:05.25] has
        // two, so .25 is 250 ms, giving 5250; [00:03.00] is 3000, and sorting puts 3000 before
        // 5250.
        assertEquals(1500, data.lrcList.get(0).timeMs);
        assertEquals(3000, data.lrcList.get(1).timeMs);
        assertEquals(5250, data.lrcList.get(2).timeMs);
        assertEquals("two", data.lrcList.get(2).text);

        // 200 ms is before the first stamp at 1500 and still gives index 0.
        assertEquals(0, lineAt(data.lrcList, 200));
        // A time equal to a line's timestamp selects that line.
        assertEquals(1, lineAt(data.lrcList, 3000));
        // 4000 lies between 3000 and 5250, so the last line not after it, index 1, is chosen; 9000
        // is past every stamp and gives the last index, 2.
        assertEquals(1, lineAt(data.lrcList, 4000));
        assertEquals(2, lineAt(data.lrcList, 9000));
    }

    @Test
    public void untimedLyricsKeepEveryLineAndMissingFileGivesNothing() throws Exception {
        // Lines without any timestamp are all kept, in file order, each with timeMs -1.
        writeProtected(7, "plain.lrc", "first\nsecond\n", DemoTool.socialEIrelia(new int[]{0}));
        LrcData data = load(7, "plain.lrc");
        assertEquals(2, data.lrcList.size());
        assertEquals(-1, data.lrcList.get(0).timeMs);

        // No file was ever written under this name for book 7, so nothing is loaded.
        assertNull(load(7, "missing.lrc"));
    }

    @Test
    public void listenerAttachedAfterLoadingStillGetsLyrics() throws Exception {
        writeProtected(7, "late.lrc", "[00:02]late\n", DemoTool.socialEIrelia(new int[]{0}));
        // The task starts with no listener and finishes before one is attached; setCallback on the
        // finished task hands over the loaded data at once, since result is read without waiting
        // or idling again.
        LrcLoadTask task = new LrcLoadTask(7, "late.lrc", null);
        task.execute();
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        final LrcData[] result = new LrcData[1];
        task.setCallback(new LrcLoadTask.LrcLoadListener() {
            @Override
            public void onLrcLoaded(int id, String dataName, LrcData data) {
                result[0] = data;
            }
        });
        // [00:02] has no fraction part and reads as 2000 ms.
        assertEquals(2000, result[0].lrcList.get(0).timeMs);
    }
}
