/*
 * Downloads one book file in the background and can resume. Bytes go to a .temp file beside the
 * target, and the request asks only for bytes beyond what that file already holds. When the
 * download completes, the temp file is renamed to the target. AsyncTask runs downloadFile off the
 * main thread; onPostExecute then stores the outcome and tells the listener. setListener replays a
 * stored outcome, so a listener attached after completion still hears it.
 */
package com.bravano.vvportal.download;

import android.os.AsyncTask;

import com.bravano.vvportal.helper.FileCacheHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<Void, Void, Boolean> {

    private final int bookId;
    private final String filePath;
    private DownloadListener listener;
    /**
     * Set once a result has been delivered; result is only read after this is true, so its null
     * initial value is never unboxed.
     */
    private boolean completed;
    private Boolean result;

    public DownloadTask(int bookId, String filePath, DownloadListener downloadListener) {
        this.listener = downloadListener;
        this.bookId = bookId;
        this.filePath = filePath;
    }

    private void notifySuccess() {
        if (listener != null) {
            listener.onSuccess(bookId, filePath);
        }
    }

    private void notifyFailure() {
        if (listener != null) {
            listener.onFailure(bookId, filePath);
        }
    }

    //断点续传下载：先写入.temp文件，下载完成后重命名为目标文件
    protected Boolean downloadFile(Void... voids) {
        if (isCancelled()) return false;

        File fileWithSameExt;
        File saveFile;

        InputStream inputStream = null;
        HttpURLConnection connection = null;
        RandomAccessFile randomAccessFile = null;

        long fileLength;

        int buffByte;
        byte[] buffByteArr = new byte[8192];

        try {
            // Null means there is no cache location for this book file, and the task fails without
            // any network call.
            fileWithSameExt = FileCacheHelper.getFileWithSameExt(bookId, filePath);

            if (fileWithSameExt == null) return false;

            String url = DownloadUtils.getBookPath(filePath);

            URL imagePath = new URL(url);

            // Partial data lives in a separate .temp file, so the target only appears once it is
            // complete.
            saveFile = new File(fileWithSameExt + ".temp");

            // Bytes already on disk, 0 when no temp file exists; e.g. 4096 bytes held gives a
            // request for bytes=4096-.
            fileLength = DownloadUtils.getFileLength(saveFile);

            connection = DownloadUtils.openRangeConnection(imagePath, -1, -1, fileLength);

            // A full-body answer (200) to a range request restarts the temp file from offset 0.
            if (fileLength > 0 && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                fileLength = 0;
            }

            // Writing resumes at fileLength, so a 206 reply appends and a restarted one overwrites
            // from the start.
            randomAccessFile = DownloadUtils.openFileAt(saveFile, fileLength);

            inputStream = connection.getInputStream();

            while (true) {
                buffByte = inputStream.read(buffByteArr);
                if (buffByte == -1) break;
                randomAccessFile.write(buffByteArr, 0, buffByte);
                // Checked after each 8192-byte buffer, so cancellation takes effect within one
                // read.
                if (isCancelled()) return false;
            }

            if (isCancelled()) return false;

            //rename temp file to target file
            if (saveFile.renameTo(fileWithSameExt)) {
                return true;
            }else {
                // A failed rename becomes an exception so it takes the common false path; the
                // complete .temp file stays on disk.
                throw new IOException("fail rename file " + " saveFile=" + fileWithSameExt.getAbsolutePath());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                DownloadUtils.closeAll(inputStream, randomAccessFile, connection);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached after any caught exception; the temp file is kept, so the next task resumes from
        // its length.
        return false;
    }

    /**
     * Replays a stored result to the new listener when the task has already finished.
     */
    public void setListener(DownloadListener downloadListener) {
        listener = downloadListener;
        if (completed) {
            if (result) {
                notifySuccess();
            } else {
                notifyFailure();
            }
        }
    }

    protected void deliverResult(Boolean result) {
        completed = true;
        this.result = result;
        if (this.result) {
            notifySuccess();
        } else {
            notifyFailure();
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return downloadFile(voids);
    }

    /**
     * AsyncTask calls this only when the task was not cancelled, so a cancelled task notifies no
     * listener.
     */
    @Override
    protected void onPostExecute(Boolean success) {
        deliverResult(success);
    }

    public interface DownloadListener {
        void onSuccess(int bookId, String filePath);

        void onFailure(int bookId, String filePath);
    }
}
