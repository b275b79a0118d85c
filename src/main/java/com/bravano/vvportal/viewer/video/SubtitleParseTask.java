/*
 * Decrypts a cached SRT subtitle file for a book and parses it into SubtitleEntry objects off the
 * main thread. doInBackground runs loadSubtitles, which finds the cached file, decrypts it to a
 * readable path and feeds a reader to parseSrt. onPostExecute then stores the list and marks the
 * task loaded. attachListener can swap the listener later and redelivers a finished result, so a
 * replacement screen still gets the subtitles. On any failure the result is null and nothing is
 * delivered.
 */
package com.bravano.vvportal.viewer.video;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.viewer.pdf.util.PdfDecryptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubtitleParseTask extends AsyncTask<Void, Void, ArrayList<SubtitleEntry>> {

    /**
     * 字幕载入回调
     */
    public interface SubtitleLoadListener {
        void onSubtitlesReady(int bookId, String path, ArrayList<SubtitleEntry> subtitles);
    }

    private final int bookId;
    private final String path;
    private ArrayList<SubtitleEntry> subtitles;
    private SubtitleLoadListener listener;

    private boolean loaded;

    public SubtitleParseTask(int bookId, String srtPath, SubtitleLoadListener listener) {
        this.listener = listener;
        this.bookId = bookId;
        this.path = srtPath;
    }

    /**
     * 解析srt格式字幕文档
     */
    private ArrayList<SubtitleEntry> parseSrt(BufferedReader br) throws IOException {
        ArrayList<SubtitleEntry> result = new ArrayList<>();
        String line;

        // start and end stay -1 until a time line is seen and are reset after each blank line, so
        // text that comes before any time line is dropped.
        int start = -1;
        int end = -1;
        StringBuilder sb = new StringBuilder();

        // Matches lines such as 00:01:02,500 --> 00:01:04,000. The whole line must match, so
        // trailing spaces or extra cue settings make the line fall through to the text branch.
        Pattern pTime = Pattern.compile("^(\\d{1,3}):(\\d{1,2}):(\\d{1,2}),(\\d{1,3}) --> (\\d{1,3}):(\\d{1,2}):(\\d{1,2}),(\\d{1,3})$");
        Pattern pIndex = Pattern.compile("^\\d+$");

        while ((line = br.readLine()) != null) {
            //检查任务是否已取消
            if (isCancelled()) {
                // On cancellation reading stops, but the cues gathered so far, plus any pending
                // one, are still returned.
                break;
            }

            //匹配模式
            Matcher timeMatch = pTime.matcher(line);

            //时间轴分析
            if (timeMatch.find()) {
                //字幕时间匹配
                if (timeMatch.groupCount() == 8) {
                    int sH = Integer.parseInt(timeMatch.group(1));
                    int sM = Integer.parseInt(timeMatch.group(2));
                    int sS = Integer.parseInt(timeMatch.group(3));
                    int sillS = Integer.parseInt(timeMatch.group(4));

                    // For 00:01:02,500 this gives 0 + 60000 + 2000 + 500 = 62500 milliseconds.
                    start = sH * 3600000 + sM * 60000 + sS * 1000 + sillS;

                    int eH = Integer.parseInt(timeMatch.group(5));
                    int eM = Integer.parseInt(timeMatch.group(6));
                    int eS = Integer.parseInt(timeMatch.group(7));
                    int eillS = Integer.parseInt(timeMatch.group(8));

                    end = eH * 3600000 + eM * 60000 + eS * 1000 + eillS;
                }
            } else if (pIndex.matcher(line).matches()) {
                //序号分析
                continue;
            } else {
                //内容分析
                if (TextUtils.isEmpty(line)) {
                    //一个完整的字幕信息分析完成
                    if (start != -1 && end != -1 && sb.length() > 0) {
                        // Drops the newline appended after the last text line, so a two-line cue
                        // is stored as "a\nb".
                        sb.deleteCharAt(sb.length() - 1);
                        result.add(new SubtitleEntry(result.size(), start, end, sb.toString()));
                    }

                    start = -1;
                    end = -1;

                    if (sb.length() > 0) {
                        sb.delete(0, sb.length());
                    }
                } else {
                    sb.append(line).append("\n");
                }
            }
        }
        // A last cue with no blank line after it ends at the end of the file.
        if (start != -1 && end != -1 && sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
            result.add(new SubtitleEntry(result.size(), start, end, sb.toString()));
        }

        return result;
    }

    /**
     * 解密并解析字幕文件
     */
    protected ArrayList<SubtitleEntry> loadSubtitles(Void... params) {
        ArrayList<SubtitleEntry> result = null;

        BufferedReader br = null;
        try {
            // 获取字幕文档缓存路径
            File srcFile = FileCacheHelper.getFileWithSameExt(bookId, path);
            if (srcFile == null || !srcFile.exists()) {
                return result;
            }

            // 占位：替换为实际的密钥码
            String pwdHex = DemoTool.socialEIrelia(new int[]{0, 0, 0, 0, 0, 0, 0, 0});
            String destPath = PdfDecryptor.decrypt(bookId, srcFile.getAbsolutePath(), pwdHex);
            // A null path from decrypt ends loading with a null result.
            if (destPath == null)
                return result;
            br = new BufferedReader(new FileReader(destPath));
            result = parseSrt(br);
        } catch (Exception e) {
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

        return result;
    }

    public void attachListener(SubtitleLoadListener listener) {
        this.listener = listener;
        if (loaded)
            deliverToListener();
    }

    private void deliverToListener() {
        if (listener != null && subtitles != null) {
            listener.onSubtitlesReady(bookId, path, subtitles);
        }
    }

    protected void onSubtitlesLoaded(ArrayList<SubtitleEntry> subtitles) {
        this.subtitles = subtitles;
        // Set even for a null list so attachListener can tell the task is done; deliverToListener
        // still skips a null list.
        loaded = true;
        deliverToListener();
    }

    @Override
    protected ArrayList<SubtitleEntry> doInBackground(Void... params) {
        return loadSubtitles(params);
    }

    @Override
    protected void onPostExecute(ArrayList<SubtitleEntry> subtitles) {
        onSubtitlesLoaded(subtitles);
    }
}
