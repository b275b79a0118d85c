/*
 * Static helpers for book downloads. They build file-server URLs and make the resumable HTTP range
 * requests and positioned file writes that DownloadTask uses. They also unpack a downloaded
 * archive for BookDownloader. parsePageMap turns a JSON page map into a PageMap, which
 * buildPageItems walks page by page to make the PageInfo list. Each page is either a byte range
 * within one big PDF or a file of its own.
 */
package com.bravano.vvportal.download;

import android.util.SparseArray;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.filecache.AppFileUtil;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.viewer.pdf.util.PdfDecryptor;
import com.bravano.vvportal.viewer.pdf.info.PageEntry;
import com.bravano.vvportal.viewer.pdf.info.PageInfo;
import com.bravano.vvportal.viewer.pdf.info.PageMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadUtils {

    public static String getBookFilePath(String bookSubPath, int dataType) {
        String bookPath = VVPApplication.instance.serverConfig.fileServerUrl + "/" + bookSubPath;
        //类型4、6、7的文件带.crypt后缀
        if (dataType == 4 ||
                dataType == 6 ||
                dataType == 7) {
            bookPath += ".crypt";
        }
        return bookPath;
    }

    /**
     * Same root-plus-subpath URL as getBookFilePath, but never adds a suffix.
     */
    public static String getBookPath(String bookSubPath) {
        return VVPApplication.instance.serverConfig.fileServerUrl + "/" + bookSubPath;
    }

    public static long getFileLength(File file) {
        // A missing file counts as 0 bytes, so a first download starts from the beginning.
        return file.exists() ? file.length() : 0;
    }

    public static RandomAccessFile openFileAt(File file, long offset) throws IOException {
        // Mode rws writes each change and its metadata to storage synchronously, so the bytes
        // counted on the next resume are on disk; seek sets where the next write lands.
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rws");
        randomAccessFile.seek(offset);
        return randomAccessFile;
    }

    /**
     * start is a base offset or -1 for none, done is the bytes already held, end is the last byte
     * or -1 for open-ended; e.g. start 100, done 50, end -1 sends bytes=150-, and end 499 sends
     * bytes=150-499.
     */
    public static HttpURLConnection openRangeConnection(URL url, long start, long end, long done) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        if (start != -1) {
            done += start;
        }

        connection.setConnectTimeout(60000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("GET");
        connection.setAllowUserInteraction(true);
        String range;
        if (end == -1) {
            range = "bytes=" + done + "-";
        } else {
            range = "bytes=" + done + "-" + end;
        }
        connection.setRequestProperty("Range", range);
        // connect sends the request now; the caller reads the response code afterwards.
        connection.connect();
        return connection;
    }

    public static void closeAll(InputStream inputStream, RandomAccessFile randomAccessFile, HttpURLConnection connection) throws IOException {
        if (connection != null)
            connection.disconnect();
        if (randomAccessFile != null) {
            randomAccessFile.close();
        }
        if (inputStream != null) {
            inputStream.close();
        }
    }

    public static String decryptFile(File encryptedFile, File decryptedFile) throws net.lingala.zip4j.exception.ZipException, CloneNotSupportedException {
        // Only an existing regular file is unpacked and then deleted; otherwise decryptedFile is
        // read as it already is.
        if (encryptedFile.exists()) {
            if (encryptedFile.isFile()) {
                AppFileUtil.unzipFile(encryptedFile, decryptedFile, "");
                encryptedFile.delete();
            }
        }
        // The returned text is what BookDownloader uses as the prefix for each part file name.
        return PdfDecryptor.readDecryptedText(decryptedFile);
    }

    /**
     * Returns null when the JSON has no pages array, and invalid JSON throws JSONException;
     * missing fields default to 0 or empty through the opt getters.
     */
    public static PageMap parsePageMap(String pageMapText, int serverMaxPage) throws JSONException {
        PageMap pageMap = null;

        JSONObject jsonObject = new JSONObject(pageMapText);
        JSONArray pagesArray = jsonObject.optJSONArray("pages");
        if (pagesArray != null) {
            String md5 = jsonObject.optString("md5");
            long fileSize = jsonObject.optLong("filesize");
            int pageCount = jsonObject.optInt("pagenumber");
            // Capped at the server limit, e.g. pagenumber 120 with serverMaxPage 100 gives 100.
            pageCount = pageCount > serverMaxPage ? serverMaxPage : pageCount;

            SparseArray<PageEntry> entries = new SparseArray<>();

            for (int i = 0; i < pagesArray.length(); i++) {
                JSONObject o = pagesArray.optJSONObject(i);
                // Array elements that are not objects are skipped.
                if (o != null) {
                    int p = o.optInt("page");
                    // Stops at the first entry past the limit, so no entry after it is read.
                    if (p > serverMaxPage) break;
                    long start = o.optLong("start");
                    long end = o.optLong("end");
                    String md5x = o.optString("md5");
                    // Keyed by page number, so a repeated page number replaces the earlier entry.
                    entries.put(p, new PageEntry(p, start, end, md5x));
                }
            }
            pageMap = new PageMap(entries, pageCount, fileSize, md5);
        }

        return pageMap;
    }

    /**
     * Needs bigPdfFile and bigPdfMap when isBigPDF is true, and pageMap otherwise; the unused ones
     * may be null. Pages run from 1 to pageCount, so pageCount 3 yields pages 1, 2 and 3.
     */
    public static ArrayList<PageInfo> buildPageItems(int pageCount, int bookId, String uuid, boolean isBigPDF, File bigPdfFile, PageMap bigPdfMap, PageMap pageMap) throws IOException {
        ArrayList<PageInfo> l = new ArrayList<>();

        int pageNo;
        String filename = "";
        String bookPathTemp = "";
        if (isBigPDF) {
            // A big PDF gives every page the same file, told apart by its byte range.
            filename = bigPdfFile.getAbsolutePath();
        } else {
            bookPathTemp = FileCacheHelper.getBookFile(bookId, "").getAbsolutePath();
        }

        PageEntry entry;
        for (int i = 0; i < pageCount; i++) {
            pageNo = i + 1;
            if (isBigPDF) {
                entry = bigPdfMap.entries.get(pageNo);
            } else {
                entry = pageMap.entries.get(pageNo);
            }

            // Any page without an entry aborts the whole list with an IOException.
            if (entry == null) {
                throw new IOException("big pdf map has null");
            }
            if (!isBigPDF) {
                // Each page file sits in the book's cache folder, named by FileCacheHelper.md5Name
                // of uuid, an underscore and the page number, e.g. uuid_3 for page 3.
                filename = bookPathTemp + "/" + FileCacheHelper.md5Name(uuid + "_" + pageNo);
            }
            PageInfo item = new PageInfo(filename, pageNo, entry.startOffset, entry.endOffset);
            l.add(item);
        }
        return l;
    }
}
