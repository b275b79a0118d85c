/*
 * Loads a book's lyrics file off the main thread: it finds the cached file, decrypts it through
 * PdfDecryptor, parses each line into LrcData and sorts the lines by time. Header tags become
 * fields, each time tag on a line becomes its own LrcLine sharing that line's words, and tagless
 * lines survive only in a file with no time tags at all. The finished result is handed to the
 * listener on the main thread.
 */
package com.bravano.vvportal.viewer.lrc;

import android.os.AsyncTask;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.viewer.pdf.util.PdfDecryptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LrcLoadTask extends AsyncTask<Void, Void, LrcData> {
    private LrcLoadListener callback;
    private final int bookId;
    private final String fileName;

    /**
     * Set together on the main thread by onLoadComplete; setCallback reads them so that a listener
     * attached after loading finished still receives the result at once.
     */
    private LrcData lrcData;
    private boolean loaded;

    public LrcLoadTask(int bookId, String fileName, LrcLoadListener callback) {
        this.callback = callback;
        this.bookId = bookId;
        this.fileName = fileName;
    }

    /*
    Time format: mm:ss or mm:ss.xx, returned in milliseconds
     */
    private int parseTimeTag(String tag) {
        String timeStr = tag;
        int mm, ss, ms;
        String[] parts = timeStr.split(":");
        mm = Integer.parseInt(parts[0]);
        if (parts[1].contains(".")) {
            String[] parts1 = parts[1].split("\\.");
            ss = Integer.parseInt(parts1[0]);
            // The fraction is scaled by its digit count: ".5" is 500 ms, ".05" 50 ms, ".345" 345 ms.
            ms = Integer.parseInt((parts1[1] + "00").substring(0, 3));
        } else {
            ss = Integer.parseInt(parts[1]);
            ms = 0;
        }
        // Example: "01:23.45" gives mm 1, ss 23 and ms 450, so the result is 60000 + 23000 + 450 =
        // 83450.
        return mm * 60 * 1000 + ss * 1000 + ms;
    }

    private LrcData parseLrc(BufferedReader br) throws IOException {
        LrcData lrcData = new LrcData();
        lrcData.filePath = fileName;
        lrcData.untimed = true; // consider no timed by default
        String line;
        while ((line = br.readLine()) != null) {
            parseLine(lrcData, line);
        }

        // Once any time tag has been parsed, the -1 lines recorded before it are removed, so a
        // timed file keeps only timed lines.
        if (!lrcData.untimed) {
            // clear untimed one
            ListIterator<LrcLine> iterator = lrcData.lrcList.listIterator();
            while (iterator.hasNext()) {
                LrcLine lrcLine = iterator.next();
                if (lrcLine.timeMs < 0) {
                    iterator.remove();
                }
            }
        }

        return lrcData;
    }

    private void deliverResult() {
        // A null result, from a missing, undecryptable or unreadable file, is never delivered.
        if (callback != null && lrcData != null) {
            callback.onLrcLoaded(bookId, fileName, lrcData);
        }
    }

    private void parseLine(LrcData lrcData, String line) {
        if (line.startsWith("[ti:")) {
            lrcData.title = line.substring(4, line.lastIndexOf("]"));
        } else if (line.startsWith("[ar:")) {
            lrcData.artist = line.substring(4, line.lastIndexOf("]"));
        } else if (line.startsWith("[al:")) {
            lrcData.album = line.substring(4, line.lastIndexOf("]"));
        } else if (line.startsWith("[by:")) {
            lrcData.bySomeBody = line.substring(4, line.lastIndexOf("]"));
        } else {
            // Matches [mm:ss.xx] or [mm:ss] tags, with one to three minute digits and one or two
            // second digits.
            Pattern pattern = Pattern.compile("\\[(\\d{1,3}:\\d{1,2}\\.\\d{1,3})\\]|\\[(\\d{1,3}:\\d{1,2})\\]");
            Matcher m = pattern.matcher(line);
            String words = "";
            //keep last words and split
            String[] split = pattern.split(line);
            if (split.length >= 0) {
                // The words are the text after the last tag: "[00:12.00][01:30.50]Hello" splits
                // into "", "" and "Hello", while a line holding only tags splits into an empty
                // array and gets empty words.
                words = split.length > 0 ? split[split.length - 1].trim() : "";
                // one line per time tag
                while (m.find()) {
                    lrcData.untimed = false;
                    String tag = m.group();
                    // The whole match includes the brackets, which are stripped before parsing;
                    // the example line yields two lines, at 12000 and 90500 ms, both with the
                    // words "Hello".
                    int parsedTime = parseTimeTag(tag.substring(1, tag.length() - 1));
                    lrcData.lrcList.add(new LrcLine(words, parsedTime));
                }

                // add untimed parts
                if (lrcData.untimed) {
                    // Reached only while no time tag has been seen in the file; after the first
                    // one, lines without tags are dropped.
                    lrcData.lrcList.add(new LrcLine(words, -1));
                }
            }
        }
    }

    @Override
    protected LrcData doInBackground(Void... params) {
        LrcData lrcData = null;
        BufferedReader br = null;
        try {
            // load document
            File file = FileCacheHelper.getFileWithSameExt(this.bookId, this.fileName);
            String decryptedPath;
            if (file != null && file.exists()) {
                String pwd = DemoTool.socialEIrelia(new int[]{0});
                decryptedPath = PdfDecryptor.decrypt(this.bookId, file.getAbsolutePath(), pwd);
                if (decryptedPath != null) {
                    br = new BufferedReader(new FileReader(decryptedPath));
                    lrcData = parseLrc(br);
                }
            }
        } catch (Exception e) {
            // Any failure, including one partway through parsing, leaves lrcData null, because it
            // is assigned only after parseLrc returns.
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Sorting by timeMs puts the lines in play order; Collections.sort is stable, so lines
        // with the same time, such as untimed ones at -1, keep their file order.
        if (lrcData != null) {
            // sort data
            Collections.sort(lrcData.lrcList);
        }

        return lrcData;
    }

    @Override
    protected void onPostExecute(LrcData data) {
        onLoadComplete(data);
    }

    public void setCallback(LrcLoadListener callback) {
        this.callback = callback;
        if (this.loaded) {
            deliverResult();
        }
    }

    protected void onLoadComplete(LrcData data) {
        lrcData = data;
        loaded = true;

        deliverResult();
    }

    public interface LrcLoadListener {
        /**
         * Called after background work has been completed.
         */
        void onLrcLoaded(int id, String dataName, LrcData data);
    }
}
