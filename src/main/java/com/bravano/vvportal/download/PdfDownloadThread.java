package com.bravano.vvportal.download;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import net.lingala.zip4j.exception.ZipException;

import com.android.volley.toolbox.RequestFuture;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.ApiRequest;
import com.bravano.vvportal.api.ApiRequestBuilder;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.database.BookDao;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.filecache.BookTypes;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.statistic.TrafficStatistic;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.viewer.pdf.PdfPageRenderer;
import com.bravano.vvportal.viewer.pdf.info.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.info.FileInfo;
import com.bravano.vvportal.viewer.pdf.info.PageEntry;
import com.bravano.vvportal.viewer.pdf.info.PageInfo;
import com.bravano.vvportal.viewer.pdf.info.PageMap;
import com.bravano.vvportal.viewer.pdf.info.PdfPageInfo;
import com.bravano.vvportal.viewer.pdf.util.PdfDecryptor;
import com.bravano.vvportal.viewer.pdf.util.PdfPageLayout;
import com.bravano.vvportal.viewer.pdf.util.TextNormalizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PdfDownloadThread extends Thread {
    /**
     * Sum from BookDao2 of the book's media files (userId 0) or video files (other lesson modes),
     * left at zero for userId 1; zero turns off isLessonTask and doubles the fixed steps in
     * updateProgressByType.
     */
    private long totalBytes;
    // 所有的文件总和大小
    private long extraBytes;
    /**
     * Denominator of the fileType 17 and 24 percentage; starts as bookInfo.bookSize for userId 1
     * and is replaced by the expected file size when such a download begins.
     */
    private long pageTotalBytes;
    /**
     * Bytes of dual-lesson files received in this run, plus the resumed length of fileType 21 and
     * 22 files; feeds the lesson and default percentages together with extraBytes.
     */
    private long downloadedBytes;
    /**
     * Bytes of the current fileType 17 or 24 file, starting at its resumed length; the numerator
     * matched with pageTotalBytes.
     */
    private long pageDoneBytes;
    // 当前已下载的文件大小
    private int lastPercent;

    /**
     * Bytes counted toward the open segment since it was opened; compared with remainingBytes to
     * decide whether a read stays inside, ends exactly at, or runs past the segment.
     */
    private int bytesWritten;
    // 字节写入进度
    private long startOffset;
    // 用来指示继续保存文件的起始位置
    private long segmentLength;
    // 文件的总大小
    private long remainingBytes;
    // 文件剩余的字节数
    private RandomAccessFile currentFile;
    // 当前操作的文件RandomAccessFile对象
    private File tempFile;
    // 源文件
    private int retryCount;
    // 重试文件序号
    private String cacheDirPath;
    // PDF缓存文件主目录

    private DownloadInfo task;
    // 下载任务
    private ArrayList<FileInfo> taskQueue;
    // 文件队列

    public ArrayList<FileInfo> waitingQueue;
    // 等待队列

    public ArrayList<FileInfo> pendingQueue;
    // 挂起队列
    private int queueType;
    // 队列状态
    private boolean stopped;
    // 停止标志
    private boolean cancelled;
    // 中止标志

    // PDF专用

    private ArrayList<PageInfo> pageList;
    // PDF翻页列表
    private ArrayList<PageInfo> pageListBackup;
    /**
     * Page whose .temp file writeStreamToSegments has open, set by openSegmentFile and handed to
     * finishPdfSegment when that file is full.
     */
    private PageInfo currentRange;
    // 当前文件range PageInfo
    private PdfPageInfo bookInfo;
    // PDF处理组件
    private PdfPageRenderer pdfConverter;
    // PDF map
    private PageMap indexMap;
    /**
     * Table decrypted from the bigPdfMapUrl file; only parseIndexFile reads it, to build
     * pageListBackup, whose offsets buildPdfSegment passes to the renderer.
     */
    private PageMap parsedMap;

    // 优先加载页
    private int priority;
    /**
     * Result of isLayoutReady; selects pageCount or freePage for priority, the input argument in
     * setProgressByMode and the index file tryLoadPdfFiles parses, and is passed to the DAO
     * queries and the renderer.
     */
    private boolean useNewPath;
    /**
     * End offset of the third page, or of the last page in a list of three or fewer, so the PDF
     * progress in updateParseProgress and updateDownloadProgress is measured only up to the first
     * pages.
     */
    private long totalPageEnd;
    /**
     * Added to totalPageEnd as the progress denominator; zero for userId 0 until a fileType 1
     * download sets it to that file's expected size.
     */
    private long pageBaseOffset;
    /**
     * indexMap.totalSize, copied before each fileType 12 download; updateSegmentProgress scales
     * against it and writeStreamToSegments reports once per totalSize/36 bytes.
     */
    private long totalSize;
    /**
     * Byte position in the fileType 12 stream, starting at the resume offset of the first segment.
     */
    private long bytesSoFar;
    /**
     * Last percent from updateSegmentProgress, so each call adds only the change to task.pageType.
     */
    private int progressBase;
    /**
     * Bytes read by the current downloadFile call, recorded to TrafficStatistic in its finally
     * block, so a failed copy is still counted.
     */
    private long streamedBytes;
    /**
     * The same count for the current downloadRangeToList call.
     */
    private long streamTotal;
    /**
     * When true, every finished PDF segment and every fileType 13 item is rendered, as if this
     * book were open in the reader.
     */
    private final boolean forceDownload;

    /**
     * Copies DownloadManager's failedMedia into waitingQueue and its waitingMedia into
     * pendingQueue, then empties the manager's lists. stopped starts true and only run clears it,
     * so isStopped reports true until the thread is running.
     */
    public PdfDownloadThread(DownloadInfo task) {
        this.task = task;

        forceDownload = task.openAfterDownload;

        // init fields
        taskQueue = new ArrayList<>();
        waitingQueue = new ArrayList<>();
        pendingQueue = new ArrayList<>();
        stopped = true;
        cancelled = false;

        priority = 0;

        useNewPath = true;

        resetQueueType();

        // 添加等待组
        if (!DownloadManager.getInstance().failedMedia.isEmpty()) {
            waitingQueue.addAll(DownloadManager.getInstance().failedMedia);
            DownloadManager.getInstance().failedMedia.clear();
        }

        if (!DownloadManager.getInstance().waitingMedia.isEmpty()) {
            pendingQueue.addAll(DownloadManager.getInstance().waitingMedia);
            DownloadManager.getInstance().waitingMedia.clear();
        }
    }

    /**
     * Sorts taskQueue by fileId, then fileType, and moves every item whose fileId is below
     * startPage to the end in sorted order, so the queue starts at startPage and wraps round.
     * Example: fileIds 1, 2, 3, 4 with startPage 3 become 3, 4, 1, 2.
     */
    private void sortAndMoveFront(int startPage) {
        Collections.sort(taskQueue, new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo t1, FileInfo t2) {
                int order;

                // 按fileId排序
                if (t1.fileId != t2.fileId) {
                    order = t1.fileId - t2.fileId;
                } else {
                    // 按fileType排序
                    order = t1.fileType - t2.fileType;
                }

                return order;
            }
        });

        ArrayList<FileInfo> temp = new ArrayList<>();

        for (int i = 0; i < taskQueue.size(); i++) {
            FileInfo ti = taskQueue.get(i);
            // Because the list is sorted, the smaller fileIds form one leading run; the loop stops
            // at the first fileId at or above startPage.
            if (ti.fileId < startPage) {
                temp.add(ti);
            } else {
                break;
            }
        }

        boolean removeEmpty = !temp.isEmpty();

        // Removing and then appending the leading run rotates it behind the rest; an empty run
        // leaves the order from the sort.
        if (removeEmpty) {
            taskQueue.removeAll(temp);

            taskQueue.addAll(temp);
        }
    }

    /**
     * Finishes a type −1 task straight away when its decrypted file exists, or decrypts a cached
     * encrypted copy first. The task stays queued when verifyAndRename returns false.
     */
    private void processCachedTask(DatabaseHelper helper, FileInfo item) throws ZipException, CloneNotSupportedException {
        if (item.fileType == -1) {
            // Both paths carry the book's fileUrl prefix, the same key verifyAndRename renames
            // into, so a rename finished in an earlier run is found here.
            File decryptedCacheFile = FileCacheHelper.getHashedBookFile(item.bookId, bookInfo.fileUrl + "/" + item.url);
            File encryptedCacheFile = FileCacheHelper.getZipFile(item.bookId, bookInfo.fileUrl + "/" + item.url);

            if (decryptedCacheFile.exists()) {
                finishTask(helper, item);
            } else {
                if (!decryptedCacheFile.exists() && encryptedCacheFile.exists()) {
                    if (verifyAndRename(item, encryptedCacheFile)) {
                        finishTask(helper, item);
                    }
                }
            }
        }

    }

    /**
     * Returns true when the key step was interrupted or reset, and false when the key file exists
     * or was saved. A failed request throws, so the task is not counted as done.
     */
    private boolean fetchAuthKey(DatabaseHelper helper, FileInfo item) {
        File f = FileCacheHelper.getHashedBookFile(item.bookId, item.url);

        // An existing key file means the step is done, and false lets processTask report the item
        // as finished.
        if (!f.exists()) {
            // Checked before any network work, so a stop or cancel leaves the item queued.
            if (stopped || cancelled) {
                return true;
            }

            // A true result resets every task through DownloadManager and reports the item as
            // interrupted, so it is neither marked done nor removed from the queue.
            if (ServerApi.refreshIfNeeded(true)) {
                DownloadManager.getInstance().resetTasks(helper, true);
                return true;
            }

            checkNetwork();

            // The RequestFuture serves as both listener and error listener, so future.get blocks
            // this thread until Volley delivers the body or the error.
            RequestFuture<String> future = RequestFuture.newFuture();
            HashMap<String, String> requestBody;
            ApiRequest apiRequest;

            try {
                requestBody = ApiRequestBuilder.buildUserKeyRequest(task.bookId, task.bodyPath, task.authPath);
                apiRequest = new ApiRequest(1, ServerApi.url("getAuthKey"), future, future, requestBody);

                VVPApplication.instance.addToRequestQueue(apiRequest);

                String ret = future.get();

                // Traffic for this request is counted as the length of the response string.
                TrafficStatistic.recordTraffic(task.bookId, task.pageNo, item.fileType, 0, ret.length(), task.userId);

                return handleBigAuth(helper, ret, requestBody);
            } catch (Exception e) {
                e.printStackTrace();
                // Every failure in the request or in handleBigAuth, its IOException and
                // JSONException included, surfaces as IllegalStateException; run's item loop does
                // not skip that type for userId 0 or 1, so it ends the run through the outer
                // catch.
                throw new IllegalStateException("fail request big auth", e);
            }
        } else {
            return false;
        }
    }

    /**
     * Decodes the Base64 "auth" field of the JSON reply, writes the bytes to the book's bigAuthUrl
     * key file and stores the request body's "X-TS" value as the book's auth timestamp. Returns
     * true without writing when a stop or cancel is seen first, and false after the write.
     */
    private boolean handleBigAuth(DatabaseHelper helper, String response, HashMap<String, String> requestBody) throws IOException, JSONException {
        String date = requestBody.get("X-TS");
        JSONObject json = new JSONObject(response);
        String auth = json.optString("auth");

        // A missing or empty field throws; inside fetchAuthKey's try this becomes an
        // IllegalStateException.
        if (TextUtils.isEmpty(auth)) {
            throw new IOException("fail request big auth error");
        }

        if (stopped || cancelled) {
            return true;
        }

        // 解码数据
        byte[] data = Base64.decode(auth, Base64.DEFAULT);

        // Checked again after decoding; a stop or cancel seen up to here skips the write.
        if (stopped || cancelled) {
            return true;
        } else {
            FileOutputStream authFos = null;

            try {
                File keyFile = FileCacheHelper.getHashedBookFile(bookInfo.bookId, bookInfo.bigAuthUrl);

                // 保存数据
                authFos = new FileOutputStream(keyFile);

                authFos.write(data, 0, data.length);

                // An empty timestamp leaves the stored value as it was; a non-empty one is parsed
                // as a long.
                if (!TextUtils.isEmpty(date)) {
                    // 保存授权的时间戳
                    BookDao2.getInstance().updateBookAuthTs(helper, bookInfo.bookId, Long.parseLong(date));
                }
            } finally {
                // A close failure is only logged, so the method still returns false once the data
                // was written.
                if (authFos != null) {
                    try {
                        authFos.close();
                    } catch (IOException e) {
                        ErrorLogger.log(e);
                    }
                }
            }

            return false;
        }
    }

    /**
     * Post-processes a file that fetchTaskFile found or downloaded, by task.userId and fileType,
     * then posts progress for the type. For userId 0, fileType -1 is decrypted and renamed (a
     * failed rename throws IOException), fileType 1 is decrypted into the item's hashed book path
     * and fileType 15 goes through finishEpubFile. For userId 1, fileTypes 24 and 17 are merged;
     * in other modes only fileType 18 resets the task.
     */
    private void handleDownloaded(DatabaseHelper helper, FileInfo item, File file) throws ZipException, IOException, CloneNotSupportedException, JSONException {
        if (task.userId == 0) {
            switch (item.fileType) {
                case -1:
                    if (verifyAndRename(item, file)) {
                        DownloadManager.getInstance().resetTask(task);
                    } else {
                        throw new IOException("fail rename auth file " + item.url);
                    }
                    break;

                case 1:

                    // 解压pdf文件
                    DownloadUtils.decryptFile(file, FileCacheHelper.getHashedBookFile(item.bookId, item.url));
                    break;

                case 15:
                    finishEpubFile(item, file);
                    break;

                default:
                    break;
            }
        } else if (task.userId == 1) {
            if (item.fileType == 24) {
                // A false merge result is not an error; the task is just not reset.
                if (mergeEpubFile(helper, item, file)) {
                    DownloadManager.getInstance().resetTask(task);
                }
            } else {
                if (item.fileType == 17) {
                    mergeEpubAuth(helper, item);
                }
            }
        } else {
            if (item.fileType == 18) {
                DownloadManager.getInstance().resetTask(task);
            }
        }

        updateProgressByType(helper, item.fileType);
    }

    /**
     * Turns the state of an item into a setTaskProgress call. doubleProp is 2 when totalBytes is
     * zero, so without media the fixed steps double: fileType 1 requests 28 instead of 14 and
     * fileType 15 requests 18 instead of 9. These are absolute values, ignored unless they exceed
     * the current task.pageType.
     */
    private void updateProgressByType(DatabaseHelper helper, int fileType) {
        int doubleProp = totalBytes == 0 ? 2 : 1;

        switch (fileType) {
            // These types post no progress of their own.
            case -1:
            case 5:
            case 13:
            case 14:
            case 16:
            case 18:
            case 19:
            case 20:
            case 23:
            case 25:
                break;
            case 1:
                setTaskProgress(helper, doubleProp * 14);
                break;
            case 15:
                setTaskProgress(helper, doubleProp * 9);

                DownloadManager.getInstance().broadcastPdfProgress(task.bookId, 20);
                break;

            case 17:
            case 24:
                // Scaled to 99 so this path stays below 100. Example: 4,950,000 of 10,000,000
                // bytes gives 49.
                int pdfPercent = (int) (pageDoneBytes * 99.0F / pageTotalBytes);
                setTaskProgress(helper, pdfPercent);
                break;

            case 21:
            case 22:
                // Bytes already on disk (extraBytes) count as well. Example: 600,000 downloaded
                // plus 200,000 extra of 1,000,000 gives 80.
                int lessonPercent = (int) ((downloadedBytes + extraBytes) * 100.0F / totalBytes);
                setTaskProgress(helper, lessonPercent);
                break;

            default:
                // The default share runs from 0 to 50 of the total, and only the rise since the
                // last call is added to task.pageType. Example: totalBytes 1,000,000 and 300,000
                // bytes give 15; with lastPercent 10 the call requests pageType + 5.
                if (totalBytes != 0) {
                    int defaultPercent = (int) ((downloadedBytes + extraBytes) * 50.0F / totalBytes);
                    int pro = defaultPercent - lastPercent;
                    lastPercent = defaultPercent;
                    setTaskProgress(helper, task.pageType + pro);
                }
                break;
        }
    }

    /**
     * Appends the page records, then the cover records, for the given ids to waitingQueue; an
     * empty id list adds nothing.
     */
    private void addLinkTasks(DatabaseHelper helper, int bookId, ArrayList<Integer> ids) {
        if (ids.size() > 0) {
            ArrayList<FileInfo> fileTasks = BookDao2.getInstance().getCoverFileRecords(helper, bookId, ids);
            ArrayList<FileInfo> mediaTasks = BookDao2.getInstance().getFileRecordsByPageNos(helper, bookId, ids);
            waitingQueue.addAll(mediaTasks);
            waitingQueue.addAll(fileTasks);
        }
    }

    /**
     * Finds the first run of pages in pageList, scanning from index retryCount, whose raw and
     * merged files are both missing, and downloads the run with one range request. Early pages
     * whose raw file is present but not yet merged are rendered during the scan. Returns true when
     * stopped, cancelled or interrupted during the download, and false when nothing is missing or
     * the run was written.
     */
    private boolean downloadPdfPages(final DbConnection dbConnection, DatabaseHelper helper, URL baseUrl, FileInfo item) throws ZipException, IOException, CloneNotSupportedException {
        // Throws only when indexMap, parsedMap and pageList are all null.
        if (!hasParsedMaps()) {
            throw new IOException("download pdf map arguments are null check the maps or list");
        }

        int len = pageList.size();
        int idx = -1;
        boolean started = false;

        int h;
        for (h = retryCount; h < len; h++) {
            if (stopped || cancelled) {
                return true;
            }

            PageInfo pi = pageList.get(h);
            File cacheFile = new File(pi.path);
            // 转换后 缓存文件不存在
            final File mergeFile = FileCacheHelper.getMergeFile(item.bookId, pi.pageNo, item.url);

            // A merged file means the page is finished, so it neither starts nor ends a run.
            if (!mergeFile.exists()) {
                if (!cacheFile.exists()) {
                    if (!started) {
                        started = true;
                        idx = h;

                        // retryCount holds the list index of the first missing page, where the
                        // next pass resumes.
                        retryCount = h;
                    }
                } else {
                    if (pi.pageNo <= 3) {
                        buildPdfSegment(dbConnection, helper, item.bookId, item.url, pi.pageNo);
                    }

                    // 下载区间在第一个已缓存的页前结束
                    if (started) {
                        break;
                    }
                }
            }
        }

        // Nothing missing: retryCount takes priority, the value removeFinishedTask compares
        // against before dropping the fileType 12 item from taskQueue.
        if (idx == -1) {
            retryCount = priority;
            return false;
        }

        PageInfo start = pageList.get(idx);

        // startOffset feeds updateSegmentProgress and the early-page progress in
        // writeStreamToSegments.
        startOffset = start.startOffset;

        // Example: indices 2 to 4 missing and index 5 cached give idx 2 and h 5, so the pages at
        // indices 2, 3 and 4 are fetched; a run that reaches the end of the list has h equal to
        // its size.
        return downloadSegments(dbConnection, helper, baseUrl, item, idx, h);
    }

    /**
     * Downloads the single page that a fileType 14 item names. fileId is 1-based, so fileId 5 maps
     * to pageList index 4. Returns false when the raw or merged page already exists, letting
     * processTask go straight to rendering.
     */
    private boolean downloadMapSegment(DbConnection dbConnection, DatabaseHelper helper, URL baseUrl, FileInfo item) throws ZipException, IOException, CloneNotSupportedException {
        if (!hasParsedMaps()) {
            throw new IOException("download pdf map arguments are null check the maps or list");
        }

        int i = item.fileId - 1;

        PageInfo pi = pageList.get(i);
        File mergeFile = FileCacheHelper.getMergeFile(item.bookId, pi.pageNo, item.url);
        File file = new File(pi.path);

        if (!mergeFile.exists() && !file.exists()) {
            return downloadSegments(dbConnection, helper, baseUrl, item, i, i);
        }

        return false;
    }

    /**
     * Collects the pages for list indices fromIndex to toIndex (see rangeList) and requests the
     * bytes from the first page's startOffset to the last page's endOffset, both read from the
     * indexMap entries keyed by pageNo. A page missing from indexMap throws IOException; an empty
     * range returns false.
     */
    private boolean downloadSegments(DbConnection dbConnection, DatabaseHelper helper, URL baseUrl, FileInfo item, int fromIndex, int toIndex) throws ZipException, IOException, CloneNotSupportedException {
        ArrayList<PageInfo> ranges = rangeList(fromIndex, toIndex);

        if (!ranges.isEmpty()) {
            PageInfo rangeStart = ranges.get(0);
            PageEntry startEntry = indexMap.entries.get(rangeStart.pageNo);
            PageInfo rangeEnd = ranges.get(ranges.size() - 1);
            PageEntry endEntry = indexMap.entries.get(rangeEnd.pageNo);

            if (startEntry == null || endEntry == null) {
                throw new IOException("download pdf map arguments are null check the maps");
            }

            return downloadRangeToList(dbConnection, helper, baseUrl, startEntry.startOffset, endEntry.endOffset, item, ranges);
        }

        return false;
    }

    /**
     * Splits one range response across the .temp files of consecutive pages. offset is the length
     * already in the first page's .temp file, and later pages start at 0. Each read is added to
     * bytesWritten: while the segment needs more, the chunk is written whole; an exact fit
     * finishes the segment and opens the next; a chunk that runs past the end fills the segment
     * and spreads the rest over the following ones. Returns false when the stream ends or the last
     * segment is full, true when a stop or cancel breaks the loop.
     */
    private boolean writeStreamToSegments(final DbConnection dbConnection, DatabaseHelper helper, FileInfo item, InputStream is, long offset, ArrayList<PageInfo> ranges) throws ZipException, IOException, CloneNotSupportedException {
        int dataLen;
        byte[] buf = new byte[8 * 1024];
        int outerIdx = 0;
        int segmentCount = ranges.size();
        // isLesson is true here only for fileType 12 items, and turns on the byte position and the
        // periodic updateSegmentProgress calls.
        boolean isLesson = item.fileType == 12;
        // One progress update per 1/36 of totalSize; a totalSize under 36 gives 0 and an update
        // after every read.
        long progressInterval = totalSize / 36;
        long accumulatedBytes = 0;

        if (isLesson) {
            bytesSoFar = offset;
        }

        try {
            currentFile = openSegmentFile(ranges, outerIdx, offset);

            readLoop:
            while (true) {
                dataLen = is.read(buf);

                if (dataLen == -1) {
                    // A stream that ends mid-segment leaves its bytes in the .temp file; a later
                    // pass resumes from that length.
                    return false;
                }

                streamTotal += dataLen;

                if (isLesson) {
                    bytesSoFar += dataLen;
                    accumulatedBytes += dataLen;
                }

                bytesWritten += dataLen;

                if (remainingBytes > bytesWritten) {
                    currentFile.write(buf, 0, dataLen);

                    // Only the first three pages drive the per-book download broadcast.
                    if (currentRange.pageNo <= 3) {
                        updateDownloadProgress(startOffset + bytesSoFar);
                    }
                } else {
                    if (remainingBytes == bytesWritten) {
                        currentFile.write(buf, 0, dataLen);
                        finishPdfSegment(dbConnection, helper, currentRange, tempFile, item);
                        resetSegmentState();

                        outerIdx++;

                        if (outerIdx >= segmentCount) {
                            return false;
                        }

                        currentFile = openSegmentFile(ranges, outerIdx, 0);
                    } else {
                        // Example: a 10,000-byte segment opened at offset 0 and two reads of 8,192
                        // leave the file pointer at 8,192, so 1,808 bytes finish it and left is
                        // 6,384 for the next segment.
                        long pos = currentFile.getFilePointer();
                        // 当前分段剩余需写入的字节数
                        long remaining = segmentLength - pos;
                        long written;

                        currentFile.write(buf, 0, (int) remaining);
                        finishPdfSegment(dbConnection, helper, currentRange, tempFile, item);
                        resetSegmentState();

                        long left = dataLen - remaining;

                        // 把本次读取的剩余数据写入后续分段
                        while (left != 0) {
                            outerIdx++;

                            if (outerIdx >= segmentCount) {
                                return false;
                            }

                            currentFile = openSegmentFile(ranges, outerIdx, 0);

                            // The leftover fits the new segment: it is written from buffer
                            // position remaining, and bytesWritten starts at that amount because
                            // resetSegmentState zeroed it when the segment opened.
                            if (remainingBytes > left) {
                                currentFile.write(buf, (int) remaining, (int) left);

                                bytesWritten += left;
                                continue readLoop;
                            }

                            // The leftover fills this segment too, so it is finished and remaining
                            // moves past the bytes written, leaving the rest for the next segment.
                            written = remainingBytes;

                            currentFile.write(buf, (int) remaining, (int) written);

                            finishPdfSegment(dbConnection, helper, currentRange, tempFile, item);
                            resetSegmentState();

                            remaining += written;
                            left -= written;

                            // When the leftover ends exactly on a boundary, the next segment is
                            // opened here so the next read has a file to write to.
                            if (left == 0) {
                                outerIdx++;

                                if (outerIdx >= segmentCount) {
                                    return false;
                                }

                                currentFile = openSegmentFile(ranges, outerIdx, 0);
                            }
                        }
                    }
                }

                if (isLesson) {
                    if (accumulatedBytes >= progressInterval) {
                        updateSegmentProgress(helper);
                        accumulatedBytes = 0;
                    }
                }

                if (stopped || cancelled) {
                    break;
                }
            }

            return true;
        } finally {
            // Closing a RandomAccessFile that finishPdfSegment already closed has no effect.
            if (currentFile != null) {
                currentFile.close();
            }
        }
    }

    /**
     * Requests one byte range for a run of pages and hands the stream to writeStreamToSegments.
     * The length of the first page's .temp file is passed to openRangeConnection and also used as
     * the write offset, so a partial first page resumes. Returns true when the session was renewed
     * (after resetting all tasks) or a stop or cancel arrived before reading.
     */
    private boolean downloadRangeToList(final DbConnection dbConnection, DatabaseHelper helper, URL baseUrl, long start, long end, FileInfo item, ArrayList<PageInfo> ranges) throws ZipException, IOException, CloneNotSupportedException {
        if (ServerApi.refreshIfNeeded(true)) {
            DownloadManager.getInstance().resetTasks(helper, true);
            return true;
        }

        checkNetwork();

        InputStream is = null;
        HttpURLConnection conn = null;

        streamTotal = 0;

        try {
            File temp = new File(ranges.get(0).path);
            File file = new File(temp.getAbsolutePath() + ".temp");
            long ex = DownloadUtils.getFileLength(file);

            conn = DownloadUtils.openRangeConnection(baseUrl, start, end, ex);
            is = conn.getInputStream();

            if (stopped || cancelled) {
                return true;
            }

            return writeStreamToSegments(dbConnection, helper, item, is, ex, ranges);

        } finally {
            // Traffic is recorded in the finally block, so bytes read before a failure are still
            // counted.
            TrafficStatistic.recordTraffic(task.bookId, task.pageNo, item.fileType, 0, streamTotal, task.userId);

            DownloadUtils.closeAll(is, null, conn);
        }

    }

    /**
     * Returns the pageList items from startIndex up to but not including endIndex, or the single
     * item when both are equal. Example: (2, 5) gives indices 2, 3 and 4; (4, 4) gives index 4.
     */
    private ArrayList<PageInfo> rangeList(int startIndex, int endIndex) {
        ArrayList<PageInfo> range = new ArrayList<>();

        if (startIndex == endIndex) {
            range.add(pageList.get(startIndex));
        } else {
            for (int i = startIndex; i < endIndex; i++) {
                range.add(pageList.get(i));
            }
        }

        return range;
    }

    /**
     * Builds pageListBackup from the index file and parsedMap; returns false and leaves the backup
     * as it was when parsedMap is null.
     */
    private boolean parseIndexFile(File indexFile) throws IOException {
        boolean index = true;

        if (parsedMap != null) {
            pageListBackup = DownloadUtils.buildPageItems(priority, bookInfo.bookId, bookInfo.bigAuthUrl, index, indexFile, parsedMap, null);
        } else {
            index = false;
        }

        return index;
    }

    /**
     * Dual-lesson progress applies only to these fileTypes and only when totalBytes is non-zero.
     */
    private boolean isLessonTask(int fileType) {
        return totalBytes != 0 && (fileType == 4 || fileType == 6 || fileType == 7 || fileType == 8 || fileType == 21 || fileType == 22);
    }

    /**
     * Drops each taskQueue entry that matches a new item on bookId, fileId and fileType, then
     * inserts all new items at the front or the end in their given order, so a re-added file
     * replaces its old queue entry. Null items never match.
     */
    private synchronized void insertTasks(ArrayList<FileInfo> tasks, boolean front) {
        if (!tasks.isEmpty()) {
            for (int i = tasks.size() - 1; i > -1; i--) {
                FileInfo item = tasks.get(i);
                for (int j = taskQueue.size() - 1; j > -1; j--) {
                    FileInfo fi = taskQueue.get(j);
                    if (item != null && fi != null && item.bookId == fi.bookId && item.fileId == fi.fileId && item.fileType == fi.fileType) {
                        removeItem(fi);
                    }
                }
            }

            if (front) {
                taskQueue.addAll(0, tasks);
            } else {
                taskQueue.addAll(tasks);
            }
        }
    }

    /**
     * Loads the page's media records and merges them into taskQueue by act: 3 appends them; 2
     * appends, cancels the current item, rotates the queue to start at startByPage and makes them
     * the pending list; 4 appends and, only when the first new item has fileType 21, does the same
     * while keeping fileType 22 items at the end. Other acts leave the queues as they were. A head
     * item of fileType 21 or 22 first gets a wait notice.
     */
    public synchronized void replaceTasksByMode(DatabaseHelper helper, int bookId, int act, int startByPage) {
        ArrayList<FileInfo> newTasks = BookDao2.getInstance().getMediaFilesByPage(helper, bookId, startByPage);

        if (!newTasks.isEmpty()) {
            if (!taskQueue.isEmpty()) {
                FileInfo item = taskQueue.get(0);
                if (item.fileType == 21 || item.fileType == 22) {
                    DownloadManager.getInstance().notifyLessonDownloadWait(helper, item.bookId, item.fileId);
                }
            }

            if (act == 3) {
                // 阅读点放到队列最后
                insertTasks(newTasks, false);
            } else if (act == 2) {
                // Setting cancelled makes the running copy loop return at its next check; nextItem
                // clears the flag before the next pick.
                cancelled = true;
                insertTasks(newTasks, false);

                // sort and move to front
                sortAndMoveFront(startByPage);

                // pendingQueue now holds the same objects as taskQueue; for userId 0 nextItem
                // takes a pending item ahead of a taskQueue head whose fileType is not -1, 11, 15
                // or 1, when waitingQueue is empty.
                pendingQueue = newTasks;
            } else if (act == 4) {
                insertTasks(newTasks, false);

                boolean translate = newTasks.get(0).fileType == 21;

                if (translate) {
                    cancelled = true;

                    ArrayList<FileInfo> lyricItems = new ArrayList<>();

                    for (int i = 0; i < taskQueue.size(); i++) {
                        FileInfo item = taskQueue.get(i);

                        if (item.fileType == 22) {
                            lyricItems.add(item);
                        }
                    }

                    if (!lyricItems.isEmpty()) {
                        // Taking the fileType 22 items out before the rotation and appending them
                        // after keeps them behind every other item.
                        taskQueue.removeAll(lyricItems);
                    }

                    sortAndMoveFront(startByPage);

                    if (!lyricItems.isEmpty()) {
                        insertTasks(lyricItems, false);
                    }

                    pendingQueue = newTasks;
                }
            }
        }
    }

    /**
     * Removes every item with this bookId and fileId from taskQueue and pendingQueue, leaving
     * waitingQueue as it is, and cancels the item running now.
     */
    public synchronized void cancelByIds(int bookId, int fileId) {
        cancelled = true;

        for (int j = taskQueue.size() - 1; j > -1; j--) {
            FileInfo fi = taskQueue.get(j);
            if (fi.bookId == bookId && fi.fileId == fileId) {
                removeItem(fi);
            }
        }

        for (int h = pendingQueue.size() - 1; h > -1; h--) {
            FileInfo t = pendingQueue.get(h);
            if (t.bookId == bookId && t.fileId == fileId) {
                pendingQueue.remove(t);
            }
        }
    }

    /**
     * Puts the page's records at the front of taskQueue after removing entries that match on
     * bookId, partIndex and fileType; with an empty taskQueue they become pendingQueue instead. In
     * both cases the running item is cancelled.
     */
    public synchronized void refreshTasks(DatabaseHelper helper, int bookId, int startByPage) {
        ArrayList<FileInfo> newTasks = BookDao2.getInstance().getFileRecordsByMediaId(helper, bookId, startByPage);

        if (!newTasks.isEmpty()) {
            if (!taskQueue.isEmpty()) {
                // 移除重复
                // 插入队列前面
                FileInfo info = taskQueue.get(0);

                // A head of fileType 8 is announced with broadcast type 4 before it is displaced.
                if (info.fileType == 8) {
                    DownloadManager.getInstance().broadcastDownloadType(helper, 4, info.bookId, info.partIndex);
                }

                for (int i = newTasks.size() - 1; i > -1; i--) {
                    FileInfo item = newTasks.get(i);
                    for (int j = taskQueue.size() - 1; j > -1; j--) {
                        FileInfo fi = taskQueue.get(j);
                        if (item != null && fi != null && item.bookId == fi.bookId && item.partIndex == fi.partIndex && item.fileType == fi.fileType) {
                            removeItem(fi);
                        }
                    }
                }

                taskQueue.addAll(0, newTasks);
            } else {
                pendingQueue = newTasks;
            }

            cancelled = true;
        }
    }

    /**
     * Replaces pendingQueue with the page's records and writes flag and rType into each record's
     * own fields; the running item is cancelled only when BookDao2 reports the book as
     * downloading.
     */
    public synchronized void updateTasksInfo(DatabaseHelper helper, int bookId, int flag, int rType, int startByPage) {
        boolean fromTask = BookDao2.getInstance().isDownloading(helper, bookId);

        if (fromTask) {
            cancelled = true;
        }

        pendingQueue = BookDao2.getInstance().getFileRecordsByMediaId(helper, bookId, startByPage);

        for (int i = 0; i < pendingQueue.size(); i++) {
            FileInfo item = pendingQueue.get(i);
            item.flags = flag;
            item.retryCount = rType;
        }
    }

    /**
     * Rebuilds waitingQueue from the dictionary, HD dictionary and sound id lists. The old list is
     * cleared only when at least one id list is non-empty; subPages are appended in either case.
     */
    public synchronized void resetTasks(DatabaseHelper helper, int bookId, ArrayList<Integer> dictIds, ArrayList<Integer> HDictIds, ArrayList<Integer> soundIds, ArrayList<FileInfo> subPages) {
        boolean fromTask = BookDao2.getInstance().isDownloading(helper, bookId);

        if (fromTask) {
            cancelled = true;
        }

        if (dictIds.size() + HDictIds.size() + soundIds.size() > 0) {
            waitingQueue.clear();
        }

        addLinkTasks(helper, bookId, dictIds);
        addLinkTasks(helper, bookId, HDictIds);
        addLinkTasks(helper, bookId, soundIds);

        if (!subPages.isEmpty()) {
            waitingQueue.addAll(subPages);
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public DownloadInfo getTask() {
        return task;
    }

    /**
     * Like cancelByIds, but matches on partIndex.
     */
    public synchronized void cancelByDownloadIds(int bookId, int downloadId) {
        cancelled = true;

        for (int i = taskQueue.size() - 1; i > -1; i--) {
            FileInfo fi = taskQueue.get(i);
            if (fi.partIndex == downloadId && fi.bookId == bookId) {
                removeItem(fi);
            }
        }

        for (int j = pendingQueue.size() - 1; j > -1; j--) {
            FileInfo t = pendingQueue.get(j);
            if (t.partIndex == downloadId && t.bookId == bookId) {
                pendingQueue.remove(t);
            }
        }
    }

    /**
     * Sets priority through setProgressByMode (startByPage when useNewPath, otherwise the bookId
     * argument), then appends task.bookId's lesson records for that priority, replacing matching
     * queue entries.
     */
    public synchronized void reloadTasks(DatabaseHelper helper, int bookId, int startByPage) {
        setProgressByMode(bookId, startByPage);

        ArrayList<FileInfo> newTaskList = BookDao2.getInstance().getLessonFileRecords(helper, task.bookId, task.isUpdate, priority);

        if (!newTaskList.isEmpty()) {
            insertTasks(newTaskList, false);
        }
    }

    /**
     * Only sets the flag; the item loop and the copy loops see it at their next check, after the
     * current read finishes.
     */
    public void stopDownload() {
        stopped = true;
    }

    /**
     * Holds DownloadManager's lock for the whole download, so runs that lock the same object do
     * not overlap. Builds taskQueue for task.userId, finishes items already satisfied by local
     * files, then processes items until nextItem finds nothing or stopDownload is called. Failures
     * of the handled I/O types skip or drop an item; others end the run with an error notice and,
     * when the network is up, a restart through DownloadManager.
     */
    @Override
    public void run() {
        stopped = false;

        boolean isLesson = BookTypes.isTwoToFour(task.userId);

        synchronized (DownloadManager.getInstance().lock) {
            DbConnection dbConnection = DbSessionManager.getInstance().openDatabase();
            DatabaseHelper helper = ExtraDbSessionHolder.getInstance().openDatabase();

            try {
                boolean authorized = BookDao2.getInstance().isAuthorized(helper, task.bookId);

                // A book not yet authorized under a session that is not valid renews the session
                // first and ends this run; the task is reset for a later start.
                if (!ServerApi.isSessionValid() && !authorized) {
                    ServerApi.refreshIfNeeded(true);

                    DownloadManager.getInstance().resetTasks(helper, true);

                    return;
                }

                // Must be set before the queue is built, since priority, the DAO queries and later
                // the page lists depend on it.
                useNewPath = isLayoutReady(dbConnection, helper);

                if (task.userId == 0 || task.userId == 1) {
                    // fetch
                    // book info
                    bookInfo = BookDao2.getInstance().getBookInfo(helper, task.bookId);

                    if (bookInfo == null) {
                        throw new IllegalStateException("book info is Null");
                    }

                    if (task.userId == 0) {
                        // priority becomes pageCount or freePage and is passed to getFileRecords.
                        setPriorityFromConfig();

                        taskQueue = BookDao2.getInstance().getFileRecords(helper, task.bookId, priority, task.isUpdate, useNewPath);
                    } else {
                        if (task.userId == 1) {
                            priority = 0;
                            taskQueue = BookDao2.getInstance().getFileRecordsFiltered(helper, task.bookId, useNewPath);
                        }
                    }
                } else if (isLesson) {
                    // setProgressByMode picks element 1 when useNewPath and element 0 otherwise as
                    // priority.
                    int[] tmpInfo = BookDao2.getInstance().getCourseLessonCountAndTrial(helper, task.bookId);
                    setProgressByMode(tmpInfo[0], tmpInfo[1]);

                    taskQueue = BookDao2.getInstance().getLessonFileRecords(helper, task.bookId, task.isUpdate, priority);
                }

                // An empty queue completes at once, as does a userId matching none of the branches
                // above, whose taskQueue stays the empty list from the constructor.
                if (!taskQueue.isEmpty()) {
                    DownloadManager.getInstance().markReady(helper, task);

                    // 通知界面开始下载
                    DownloadManager.getInstance().broadcastDownloadStart(helper, task.downloadState, task.bookId, task.companyId);

                    // 初始化各种总计大小
                    initBookSizes(helper);

                    // nextItem returns null only when every list it reads for this userId is
                    // empty, which completes the download.
                    while (!stopped) {
                        FileInfo item = nextItem();

                        try {
                            if (item != null) {
                                runTaskAndReset(dbConnection, helper, item);
                            } else {
                                completeDownload(dbConnection, helper);
                                break;
                            }
                        } catch (Exception e) {
                            // For userId 0 and 1 only IOException, SQLException and JSONException
                            // are handled here; any other exception goes to the outer catch.
                            if (task.userId == 0 || task.userId == 1) {
                                if (e instanceof IOException || e instanceof SQLException || e instanceof JSONException) {
                                    ErrorLogger.log(e);

                                    // On the main queue a failing head of fileType 1, -1, 11, 15,
                                    // 12, 16 or 17 ends the run; any other head is dropped and the
                                    // loop moves on.
                                    if (queueType == 0) {
                                        // 否则跳过
                                        if (!taskQueue.isEmpty()) {
                                            FileInfo item2 = taskQueue.get(0);

                                            // 抛出错误
                                            if (item2.fileType == 1 || item2.fileType == -1
                                                    || item2.fileType == 11 || item2.fileType == 15
                                                    || item2.fileType == 12 || item2.fileType == 16 || item2.fileType == 17) {
                                                throw e;
                                            }

                                            removeItem(item2);

                                            // Dropped fileType 8 items are announced with
                                            // broadcast type 5.
                                            if (item2.fileType == 8) {
                                                DownloadManager.getInstance().broadcastDownloadType(helper, 5, item2.bookId, item2.fileId);
                                            }
                                        }
                                    } else if (queueType == 2) {
                                        // 下载其他队列
                                        queueType = 0;

                                        // The whole pending list is discarded, not only the failed
                                        // item, and picking returns to the main queue.
                                        if (pendingQueue != null) {
                                            pendingQueue.clear();
                                        }
                                    } else if (queueType == 1) {
                                        // 下载其他队列
                                        queueType = 0;

                                        // The same for the waiting list.
                                        if (waitingQueue != null) {
                                            waitingQueue.clear();
                                        }
                                    }
                                } else {
                                    throw e;
                                }
                            } else {
                                // In lesson modes any exception drops the head of taskQueue and
                                // the loop continues; fileType 21 and 22 heads also get an error
                                // notice.
                                if (isLesson && !taskQueue.isEmpty()) {
                                    FileInfo item2 = taskQueue.get(0);
                                    removeItem(item2);

                                    if (item2.fileType == 21 || item2.fileType == 22) {
                                        DownloadManager.getInstance().notifyLessonError(helper, item2.bookId, item2.fileId);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // 下载完毕
                    completeDownload(dbConnection, helper);
                }

            } catch (Exception e) {

                // Reached for a failed setup and for any item error the loop rethrew.
                ErrorLogger.log(e);

                // 下载失败
                DownloadManager.getInstance().notifyDownloadError(task.bookId);
                BroadcastHelper.notifyStopLoadWhenNotOpenBook(task.bookId);

                // With a network, userId 0, 1 and lesson tasks are restarted through
                // clearAndStartDownload; without one, all tasks are reset.
                if (ServerApi.isNetworkAvailable()) {
                    if (task.userId == 0 || task.userId == 1) {
                        DownloadManager.getInstance().clearAndStartDownload(dbConnection, helper, task.bookId, task.companyId);
                    } else if (isLesson) {
                        DownloadManager.getInstance().clearAndStartDownload(dbConnection, helper, task.bookId, task.companyId);
                    }
                } else {
                    DownloadManager.getInstance().resetTasks(helper, true);
                }

            } finally {
                // Both sessions are closed on every path, the early return for an invalid session
                // included.
                DbSessionManager.getInstance().closeDatabase();
                ExtraDbSessionHolder.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Picks the next item without removing it and resets cancelled, so a cancel aimed at the
     * previous item does not stop the next. userId 0 keeps a taskQueue head of fileType -1, 11, 15
     * or 1; otherwise it prefers waitingQueue, then pendingQueue, then taskQueue, recording the
     * source in queueType as 1, 2 or 0. userId 1 reads taskQueue only; other modes read
     * pendingQueue, then taskQueue. Example: a head of fileType 12 with one waiting item yields
     * the waiting item and queueType 1.
     */
    private synchronized FileInfo nextItem() {
        FileInfo item = null;
        cancelled = false;

        if (task.userId == 0) {
            if (!taskQueue.isEmpty()) {
                item = taskQueue.get(0);
            }

            if (item == null || item.fileType != -1 && item.fileType != 11 && item.fileType != 15 && item.fileType != 1) {
                if (!waitingQueue.isEmpty()) {
                    item = waitingQueue.get(0);
                    queueType = 1;
                } else if (!pendingQueue.isEmpty()) {
                    item = pendingQueue.get(0);
                    queueType = 2;
                } else if (!taskQueue.isEmpty()) {
                    item = taskQueue.get(0);
                    queueType = 0;
                }
            } else {
                queueType = 0;
            }
        } else if (task.userId == 1) {
            if (!taskQueue.isEmpty()) {
                item = taskQueue.get(0);
                queueType = 0;
            }

        } else {
            if (!pendingQueue.isEmpty()) {
                item = pendingQueue.get(0);
                queueType = 2;
            } else if (!taskQueue.isEmpty()) {
                item = taskQueue.get(0);
                queueType = 0;
            }
        }

        return item;
    }

    /**
     * Maps a 0..1 fraction onto 10..99. Example: 0.5 gives 54.
     */
    private void updateRenderProgress(float per) {
        DownloadManager.getInstance().broadcastEpubProgress(bookInfo.bookId, (int) (89.0F * per + 10.0F));
    }

    /**
     * Maps bytes onto 20..100 of pageBaseOffset + totalPageEnd. Example: 500 of a 1,000-byte total
     * gives 60.
     */
    private void updateParseProgress(long readBytes) {
        DownloadManager.getInstance().broadcastPdfProgress(bookInfo.bookId, (int) (readBytes * 80.0F / (pageBaseOffset + totalPageEnd) + 10.0F + 10.0F));
    }

    /**
     * Maps a 0..1 fraction onto 10..20.
     */
    private void updateConvertProgress(float per) {
        DownloadManager.getInstance().broadcastPdfProgress(bookInfo.bookId, (int) (per * 10.0F + 10.0F));
    }

    /**
     * Like updateParseProgress, but pageBaseOffset is added to the position. Example: base 1,000,
     * end 3,000 and 1,000 bytes read give 2,000 × 80 / 4,000 + 20 = 60.
     */
    private void updateDownloadProgress(long readBytes) {
        int percent = (int) ((pageBaseOffset + readBytes) * 80.0F / (pageBaseOffset + totalPageEnd) + 10.0F + 10.0F);
        DownloadManager.getInstance().broadcastPdfProgress(bookInfo.bookId, percent);
    }

    /**
     * Computes a 0..36 share (0..72 when totalBytes is zero) of totalSize and adds only the rise
     * since the previous call. Example: totalSize 3,600,000 and 1,000,000 bytes give 10; with
     * progressBase 7 the call requests pageType + 3.
     */
    private void updateSegmentProgress(DatabaseHelper helper) {
        int proportion = totalBytes == 0 ? 2 : 1;
        int newPercent = (int) (proportion * ((bytesSoFar + startOffset) * 36.0F) / totalSize);
        int pro = newPercent - progressBase;
        progressBase = newPercent;

        setTaskProgress(helper, task.pageType + pro);
    }

    /**
     * Keeps task.pageType from falling: values at or below it are ignored and values above 100 are
     * capped. Once pageType is 100, a further request (necessarily above 100 before the cap) calls
     * startTaskWithCheck unless downloadState is 3, instead of sending another notice.
     */
    private void setTaskProgress(DatabaseHelper helper, int progress) {
        if (progress <= task.pageType) {
            return;
        }

        if (progress > 100) {
            progress = 100;
        }

        if (task.pageType != 100) {
            task.pageType = progress;
            DownloadManager.getInstance().notifyDownloadProgress(helper, task.downloadState, task.bookId, task.companyId, progress);
        } else if (task.downloadState != 3) {
            DownloadManager.getInstance().startTaskWithCheck(helper, task, false);
        }
    }

    /**
     * Renders one page, returning true at once when its HD image exists. Otherwise it passes the
     * pageList entry's file, the pageListBackup entry's file and offsets, the merge and image
     * paths and the font cache directory to PdfPageRenderer.prepareBody. pageNo is 1-based. A null
     * list entry returns false, which callers turn into an IOException.
     */
    private boolean buildPdfSegment(DbConnection dbConnection, DatabaseHelper helper, int bookId, String path, int pageNo) throws ZipException, IOException, CloneNotSupportedException {
        File hdImg = FileCacheHelper.getHdImgFile(bookId, pageNo);

        if (hdImg.exists()) {
            return true;
        }

        PageInfo encrypted = pageList.get(pageNo - 1);
        PageInfo decryptedInfo = pageListBackup.get(pageNo - 1);

        if (encrypted == null || decryptedInfo == null) {
            return false;
        }

        File src = new File(encrypted.path);
        File dst = new File(decryptedInfo.path);
        File save = FileCacheHelper.getMergeFile(bookId, pageNo, path);

        // The renderer and cacheDirPath are created on first use and kept; reset drops the
        // renderer.
        if (pdfConverter == null) {
            pdfConverter = new PdfPageRenderer();
        }

        if (cacheDirPath == null) {
            File bookDir = FileCacheHelper.getHashedBookFile(bookInfo.bookId, bookInfo.fontUrl);
            cacheDirPath = bookDir.getAbsolutePath() + File.separator;
        }

        return pdfConverter.prepareBody(dbConnection, helper, bookId, pageNo, dst, (int) decryptedInfo.startOffset, (int) decryptedInfo.endOffset, src, save, hdImg, cacheDirPath, useNewPath);

    }

    /**
     * Copies the HTTP body into the open .temp file, posting progress by type, and renames the
     * .temp file to save when the stream ends. ex is the resumed length and fileSize the expected
     * final size, so every counter starts from the bytes already on disk. Returns true, leaving
     * the .temp file for a later resume, when stopped or cancelled; false after the rename.
     */
    private boolean copyStreamWithProgress(DatabaseHelper helper, FileInfo item, InputStream is, RandomAccessFile file, File temp, File save, long ex, long fileSize) throws IOException {
        long progressStep = 0;
        long lessonProgressStep = 0;
        long pageStep = 0;
        long zipStep = 0;
        long activateStep = 0;
        long decloaeStep = 0;
        long mediaStep = 0;
        long lessonBytes = 0;

        boolean dualLesson = isLessonTask(item.fileType);

        if (item.fileType == 15) {
            zipStep = ex;
        } else if (item.fileType == 1) {
            pageBaseOffset = fileSize;
            activateStep = ex;
        } else if (item.fileType == 17 || item.fileType == 24) {
            pageTotalBytes = fileSize;
            pageDoneBytes = ex;
            // One progress update per 1/99 of the file, matching the 0..99 scale of
            // updateProgressByType.
            pageStep = (long) (pageTotalBytes / 99.0F);
            decloaeStep = ex;
        } else {
            if (dualLesson) {
                if (item.fileType != 21 && item.fileType != 22) {
                    // One update per 2% of totalBytes, the step of the 0..50 default share.
                    progressStep = (long) (totalBytes / 50.0F);

                    if (item.fileType == 8) {
                        DownloadManager.getInstance().broadcastDownloadType(helper, 1, item.bookId, item.partIndex);
                        mediaStep = ex;
                    }
                } else {
                    // For 21 and 22 the resumed length counts toward downloadedBytes, and updates
                    // come per 1% of totalBytes.
                    downloadedBytes += ex;
                    lessonProgressStep = (long) (totalBytes / 100.0F);
                    DownloadManager.getInstance().notifyLessonDownloadStart(helper, item.bookId, item.fileId);
                    lessonBytes = ex;
                }
            }
        }

        int count;
        byte[] buffer = new byte[8 * 1024];
        long downloadStep = 0;
        long lessonStep = 0;
        long pageDownloadStep = 0;
        float oldActivateStep = 0;
        float oldZipStep = 0;
        float oldLessonStep = 0;
        float oldMediaStep = 0;
        float oldStreamStep = 0;

        while ((count = is.read(buffer)) != -1) {
            file.write(buffer, 0, count);

            streamedBytes += count;

            // Checked after each write, so an interrupted copy keeps every byte it read.
            if (stopped || cancelled) {
                return true;
            }

            if (item.fileType == 15) {
                // update progress
                zipStep += count;
                float per = (float) zipStep / fileSize;

                // 更新进度条
                if (per - oldZipStep > 0.01F) {
                    updateConvertProgress(per);
                    oldZipStep = per;
                }
            } else if (item.fileType == 1) {
                activateStep += count;
                float per = (float) activateStep / fileSize;

                // Broadcasts fire only after the fraction has grown by more than 1% since the
                // previous one.
                if (per - oldActivateStep > 0.01F) {
                    updateParseProgress(activateStep);
                    oldActivateStep = per;
                }

            } else if (item.fileType != 17 && item.fileType != 24) {
                if (dualLesson) {
                    downloadedBytes += count;

                    if (item.fileType != 21 && item.fileType != 22) {
                        downloadStep += count;

                        if (downloadStep >= progressStep) {
                            updateProgressByType(helper, item.fileType);
                            downloadStep = 0;
                        }

                        if (item.fileType == 8) {
                            mediaStep += count;
                            // This percentage uses the record's own fileSize.
                            float per = (float) mediaStep / item.fileSize;
                            if (per - oldMediaStep > 0.01F) {
                                DownloadManager.getInstance().notifyLessonMediaSizeProgress(item, per * 100);
                                oldMediaStep = per;
                            }
                        }
                    } else {
                        lessonStep += count;
                        if (lessonStep >= lessonProgressStep) {
                            updateProgressByType(helper, item.fileType);
                            lessonStep = 0;
                        }

                        // update progress broadcast
                        lessonBytes += count;

                        // 计算下载叠加的流量
                        float per = (float) lessonBytes / fileSize;
                        // 判断是否满足1%进度
                        if (per - oldLessonStep > 0.01F) {
                            DownloadManager.getInstance().notifyLessonProgress(helper, item.bookId, item.fileId, (int) (per * 100));
                            oldLessonStep = per;
                        }
                    }
                }
            } else {
                // 累计写入
                decloaeStep += count;

                float per = (float) decloaeStep / fileSize;

                if (per - oldStreamStep > 0.01F) {
                    updateRenderProgress(per);
                    oldStreamStep = per;
                }

                pageDoneBytes += count;

                pageDownloadStep += count;

                // 累计下载量 判断是否满足pageStep
                if (pageDownloadStep >= pageStep) {
                    updateProgressByType(helper, item.fileType);
                    pageDownloadStep = 0;
                }
            }
        }

        // 执行到这一步下载完毕
        // 重命名
        if (!temp.renameTo(save)) {
            throw new IOException("fail rename file  saveFile=" + save.getAbsolutePath());
        }

        if (item.fileType == 15) {
            updateConvertProgress(1.0F);

        } else {
            if (item.fileType == 1) {
                updateParseProgress(fileSize);
            } else if (item.fileType == 17 || item.fileType == 24) {
                updateRenderProgress(1.0F);

                updateProgressByType(helper, item.fileType);
            } else {
                if (dualLesson) {
                    if (item.fileType == 21 || item.fileType == 22) {
                        updateProgressByType(helper, item.fileType);
                        DownloadManager.getInstance().notifyLessonProgress(helper, item.bookId, item.fileId, 100);
                    } else {
                        updateProgressByType(helper, item.fileType);

                        if (item.fileType == 8) {
                            DownloadManager.getInstance().notifyLessonMediaSizeProgress(item, 100.0F);
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * 下载文件
     */
    private boolean fetchTaskFile(DatabaseHelper helper, URL baseUrl, FileInfo item) throws ZipException, IOException, CloneNotSupportedException, JSONException {
        // Picks the local target by userId and fileType, downloads it when needed, then
        // post-processes it. A download that reports interruption returns true before
        // handleDownloaded; otherwise the file, found or fetched, goes to handleDownloaded.
        File file = FileCacheHelper.getHashedBookFile(item.bookId, item.url);
        boolean dualLesson = BookTypes.isTwoToFour(task.userId);

        if (task.userId == 0) {
            if (item.fileType == 1) {
                file = FileCacheHelper.getZipFile(item.bookId, item.url);

                // fileType 1 is downloaded without checking for an existing target; downloadFile
                // resumes from any .temp file.
                if (downloadFile(helper, baseUrl, -1, -1, item, file)) {
                    return true;
                }
            } else if (item.fileType == 23) {
                file = FileCacheHelper.getFileWithSameExt(item.bookId, item.url);

                // A null target skips the download and still reaches handleDownloaded, which does
                // not use the file for this type.
                if (file != null && !file.exists() && downloadFile(helper, baseUrl, -1, -1, item, file)) {
                    return true;
                }
            } else {
                // -1 items live under the book's fileUrl prefix, matching processCachedTask's
                // lookup.
                if (item.fileType == -1) {
                    file = FileCacheHelper.getZipFile(item.bookId, bookInfo.fileUrl + "/" + item.url);
                } else if (item.fileType == 15) {
                    file = FileCacheHelper.getZipFile(item.bookId, item.url);
                }

                if (!file.exists() && downloadFile(helper, baseUrl, -1, -1, item, file)) {
                    return true;
                }
            }

        } else if (task.userId == 1) {
            if (item.fileType == 24) {
                File mFile = FileCacheHelper.getHashedBookFile(item.bookId, item.url);
                file = FileCacheHelper.getZipFile(item.bookId, item.url);

                // Either the decrypted or the downloaded copy counts as present.
                if (!mFile.exists() && !file.exists()) {
                    if (downloadFile(helper, baseUrl, -1, -1, item, file)) {
                        return true;
                    }
                }
            } else if (item.fileType == 17) {
                // 下载文件
                String epubMergeFileName = bookInfo.bigPdfUrl;
                File epubMergeFile = FileCacheHelper.getEpubMergeFile(item.bookId, epubMergeFileName);

                if (!epubMergeFile.exists() && !file.exists()) {
                    if (downloadFile(helper, baseUrl, -1, -1, item, file)) {
                        return true;
                    }
                }
            }
        } else {
            // Lesson modes download any missing target; fileTypes 20 and 25 keep the extension of
            // the URL.
            if (dualLesson) {
                if (item.fileType == 20 || item.fileType == 25) {
                    file = FileCacheHelper.getFileWithSameExt(item.bookId, item.url);
                }

                if (file != null && !file.exists() && downloadFile(helper, baseUrl, -1, -1, item, file)) {
                    return true;
                }
            }
        }

        handleDownloaded(helper, item, file);

        return false;
    }

    /**
     * Downloads baseUrl into file through a sibling .temp file, resuming from its length. Every
     * caller passes -1 for both byte bounds. Returns true when the session was renewed (all tasks
     * reset) or a stop or cancel arrived before reading.
     */
    private boolean downloadFile(DatabaseHelper helper, URL baseUrl, long startByte, long endByte, FileInfo item, File file) throws IOException {
        if (ServerApi.refreshIfNeeded(true)) {
            DownloadManager.getInstance().resetTasks(helper, true);
            return true;
        }

        checkNetwork();

        InputStream is = null;
        RandomAccessFile randomAccessFile = null;
        HttpURLConnection conn = null;

        streamedBytes = 0;

        try {
            File tempFile = new File(file.getAbsolutePath() + ".temp");
            long ex = DownloadUtils.getFileLength(tempFile);

            conn = DownloadUtils.openRangeConnection(baseUrl, startByte, endByte, ex);

            // A full-body answer (200) to a range request restarts the temp file from offset 0.
            if (ex > 0 && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ex = 0;
            }
            randomAccessFile = DownloadUtils.openFileAt(tempFile, ex);

            // This is the length of this response only, so the expected size passed on is ex plus
            // it.
            int contentLength = conn.getContentLength();

            is = conn.getInputStream();

            if (stopped || cancelled) {
                return true;
            }

            return copyStreamWithProgress(helper, item, is, randomAccessFile, tempFile, file, ex, ex + contentLength);

        } finally {
            TrafficStatistic.recordTraffic(task.bookId, task.pageNo, item.fileType, item.partIndex, streamedBytes, task.userId);

            DownloadUtils.closeAll(is, randomAccessFile, conn);
        }
    }

    /**
     * Opens the .temp file of the page at listIdx for writing at offset and sets the segment
     * counters. The offsets are inclusive: start 1,000 and end 1,999 give segmentLength 1,000, and
     * with offset 300 remainingBytes is 700.
     */
    private RandomAccessFile openSegmentFile(ArrayList<PageInfo> items, int listIdx, long offset) throws IOException {
        currentRange = items.get(listIdx);

        if (queueType == 0) {
            retryCount++;
        }

        // resetSegmentState zeroes bytesWritten and the lengths before they are set for this
        // segment, and sets retryCount to 0.
        resetSegmentState();

        segmentLength = currentRange.endOffset - currentRange.startOffset + 1;
        remainingBytes = segmentLength - offset;
        tempFile = new File(currentRange.path + ".temp");

        return DownloadUtils.openFileAt(tempFile, offset);
    }

    private void resetSegmentState() {
        bytesWritten = 0;
        segmentLength = 0;
        remainingBytes = 0;
        retryCount = 0;
    }

    /**
     * Closes the segment, drops the .temp suffix and renders the page when its pageNo is 3 or
     * less, when this book is open in the reader, or when forceDownload is set. A failed rendering
     * throws IOException; a successful one resets the task through DownloadManager.
     */
    private void finishPdfSegment(DbConnection dbConnection, DatabaseHelper helper, PageInfo page, File sourceFile, FileInfo item) throws ZipException, IOException, CloneNotSupportedException {
        currentFile.close();

        // delete the .temp append
        if (!sourceFile.renameTo(new File(page.path))) {
            throw new IOException("fail rename pdf file after download " + page.pageNo);
        }

        if (page.pageNo <= 3 || VVPApplication.instance.isReading && VVPApplication.instance.readingBookId == this.task.bookId || forceDownload) {
            updateDownloadProgress(page.endOffset + 1);

            if (buildPdfSegment(dbConnection, helper, item.bookId, item.url, page.pageNo)) {
                DownloadManager.getInstance().resetTask(task);
            } else {
                failParsePdf();
            }

        }
    }

    private boolean hasParsedMaps() {
        return indexMap != null || parsedMap != null || pageList != null;
    }

    /**
     * Always throws; the boolean return lets callers write return failParsePdf().
     */
    private boolean failParsePdf() throws IOException {
        throw new IOException("fail parse pdf");
    }

    private void setProgressByMode(int preset, int input) {
        priority = useNewPath ? input : preset;
    }

    /**
     * Throws IllegalStateException, which run's item loop does not skip for userId 0 or 1.
     */
    private void checkNetwork() {
        if (!ServerApi.isNetworkAvailable()) {
            throw new IllegalStateException("network error");
        }
    }

    /**
     * An interrupted item keeps its queue place; clearing cancelled lets the next pick run, while
     * stopped still ends the loop.
     */
    private void runTaskAndReset(DbConnection dbConnection, DatabaseHelper helper, FileInfo item) throws ZipException, IOException, CloneNotSupportedException, JSONException {
        if (processTask(dbConnection, helper, item)) {
            cancelled = false;
        }
    }

    /**
     * Runs one item by userId and fileType. Returns true when interrupted, leaving it queued;
     * otherwise reports it finished through reportTaskStatus and returns false.
     */
    private boolean processTask(DbConnection dbConnection, DatabaseHelper helper, FileInfo item) throws ZipException, IOException, CloneNotSupportedException, JSONException {
        if (stopped || cancelled) {
            return true;
        }

        boolean isLesson = BookTypes.isTwoToFour(task.userId);

        if (task.userId == 0) {
            if (item.fileType == 11) {
                if (fetchAuthKey(helper, item)) {
                    return true;
                }
            } else if (item.fileType == -1) {
                // -1 items are fetched from under the book's fileUrl prefix.
                String path = DownloadUtils.getBookFilePath(bookInfo.fileUrl + "/" + item.url, item.fileType);
                URL url = new URL(path);

                if (fetchTaskFile(helper, url, item)) {
                    return true;
                }

                updateProgressByType(helper, item.fileType);
            } else {
                String path = DownloadUtils.getBookFilePath(item.url, item.fileType);
                URL url = new URL(path);

                // pdf格式
                if (item.fileType == 12) {
                    // Set before the range download so updateSegmentProgress has its denominator.
                    totalSize = indexMap.totalSize;

                    if (downloadPdfPages(dbConnection, helper, url, item)) {
                        return true;
                    }
                } else if (item.fileType == 13) {
                    // Rendering happens only while this book is open or forceDownload is set;
                    // otherwise the item is still reported, and reportTaskStatus does not mark
                    // fileType 13 in the database.
                    if (VVPApplication.instance.isReading && VVPApplication.instance.readingBookId == this.task.bookId || forceDownload) {
                        if (buildPdfSegment(dbConnection, helper, item.bookId, item.url, item.fileId)) {
                            // 清除任务
                            BookDao2.getInstance().updateFileDownloadStatus(helper, item);

                            // For the first three pages the task is reset after rendering.
                            if (item.fileId <= 3) {
                                DownloadManager.getInstance().resetTask(task);
                            }
                        } else {
                            return failParsePdf();
                        }
                    }
                } else if (item.fileType == 14) {
                    if (downloadMapSegment(dbConnection, helper, url, item)) {
                        return true;
                    }

                    // Runs once the page is present, whether downloaded now or earlier.
                    if (!buildPdfSegment(dbConnection, helper, item.bookId, item.url, item.fileId)) {
                        return failParsePdf();
                    }
                } else if (fetchTaskFile(helper, url, item)) {
                    return true;
                }
            }
        } else {
            if (task.userId == 1) {
                if (item.fileType == 16) {
                    if (fetchAuthKey(helper, item)) {
                        return true;
                    }
                } else {
                    String tempPath = DownloadUtils.getBookFilePath(item.url, item.fileType);
                    URL url = new URL(tempPath);

                    if (fetchTaskFile(helper, url, item)) {
                        return true;
                    }
                }
            } else {
                if (isLesson) {
                    String path = DownloadUtils.getBookFilePath(item.url, item.fileType);
                    URL url = new URL(path);

                    if (fetchTaskFile(helper, url, item)) {
                        return true;
                    }
                }
            }
        }

        reportTaskStatus(helper, item);

        return false;
    }

    /**
     * pageCount with the new layout, freePage otherwise.
     */
    private void setPriorityFromConfig() {
        priority = useNewPath ? bookInfo.pageCount : bookInfo.freePage;
    }

    private boolean isLayoutReady(DbConnection dbConnection, DatabaseHelper helper) {
        BookItem entry = BookDao.getInstance().getBookItem(dbConnection, helper, task.bookId);
        return PdfPageLayout.isNewLayout(entry.layoutFlag, entry.type);
    }

    /**
     * Sets the size totals that progress uses. userId 0 also resets the PDF offsets and finishes
     * items satisfied by local files; userId 1 only takes pageTotalBytes from the book size; other
     * modes use the video and lesson sums.
     */
    private void initBookSizes(DatabaseHelper helper) throws ZipException, IOException, CloneNotSupportedException, JSONException {
        //totalBytes表示总大小
        if (task.userId == 0 || task.userId == 1) {
            if (bookInfo == null) {
                throw new IOException("book info is null");
            }

            if (task.userId == 0) {
                totalBytes = BookDao2.getInstance().sumMediaFileSize(helper, task.bookId);
                extraBytes = BookDao2.getInstance().sumDownloadedMediaSize(helper, task.bookId);
                pageBaseOffset = 0;
                totalPageEnd = 0;

                processTaskList(helper, taskQueue);
            } else {
                pageTotalBytes = bookInfo.bookSize;
            }
        } else {
            totalBytes = BookDao2.getInstance().sumVideoFileSize(helper, task.bookId);
            extraBytes = BookDao2.getInstance().sumLessonFileSize(helper, task.bookId);
        }
    }

    /**
     * Items are collected first because each handler may remove its item from taskQueue, which is
     * the list passed in by initBookSizes; looping over a separate list keeps the index loop from
     * skipping entries.
     */
    private void processTaskList(DatabaseHelper helper, ArrayList<FileInfo> tasks) throws ZipException, IOException, CloneNotSupportedException, JSONException {
        if (!tasks.isEmpty()) {
            // 先挑出可以直接用本地文件完成的任务
            ArrayList<FileInfo> localTasks = new ArrayList<>();

            for (int i = 0; i < tasks.size(); i++) {
                FileInfo item = tasks.get(i);
                if (item.fileType == -1 || item.fileType == 11 || item.fileType == 15) {
                    localTasks.add(item);
                }
            }

            for (int i = 0; i < localTasks.size(); i++) {
                FileInfo item = localTasks.get(i);
                switch (item.fileType) {
                    case -1:
                        processCachedTask(helper, item);
                        break;
                    case 11:
                        processAuthTask(helper, item);
                        break;
                    case 15:
                        handleMergeTask(helper, item);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * fileType 11 is finished when the book's key file already exists.
     */
    private void processAuthTask(DatabaseHelper helper, FileInfo item) {
        if (item.fileType == 11 && FileCacheHelper.getHashedBookFile(bookInfo.bookId, bookInfo.bigAuthUrl).exists()) {
            finishTask(helper, item);
        }
    }

    /**
     * Builds the merged book once: when the merged file is missing, PdfPageRenderer.decryptBook
     * gets the key file, the target and the downloaded file; success resets the task.
     */
    private void mergeEpubAuth(DatabaseHelper helper, FileInfo item) throws IOException {
        // 生成文件路径
        File epubMergeFile = FileCacheHelper.getEpubMergeFile(item.bookId, bookInfo.bigPdfUrl);

        if (!epubMergeFile.exists()) {
            File authFile = FileCacheHelper.getHashedBookFile(bookInfo.bookId, bookInfo.bigAuthUrl);
            File autha = FileCacheHelper.getHashedBookFile(item.bookId, bookInfo.bigPdfUrl);

            if (pdfConverter == null) {
                pdfConverter = new PdfPageRenderer();
            }

            if (pdfConverter.decryptBook(helper, authFile, epubMergeFile, autha)) {
                DownloadManager.getInstance().resetTask(task);
            }
        }
    }

    /**
     * Drops a finished item from the list it came from. For userId 0 on the main queue, fileType
     * 12 stays until downloadPdfPages found no missing page (retryCount equal to priority);
     * fileType 15, 13 and fileId 1 of type 4 or 5 also send a broadcast, a restart check or a jump
     * broadcast. Items from waitingQueue or pendingQueue for userId 0 and 1 leave only that list
     * and send a jump broadcast; lesson items leave both pendingQueue and taskQueue.
     */
    private void removeFinishedTask(DatabaseHelper helper, FileInfo item) {
        boolean isLesson = BookTypes.isTwoToFour(task.userId);

        if (queueType == 0) {
            if (task.userId == 0) {
                if (item.fileType == 12) {
                    if (retryCount == priority) {
                        removeItem(item);
                    }
                } else {
                    removeItem(item);

                    if (item.fileType == 15) {
                        if (VVPApplication.instance.isReading && VVPApplication.instance.readingBookId == this.task.bookId) {
                            BroadcastHelper.sendBroadcast(new Intent("com.bravano.vvportal.viewer.download.big.zip.over"));
                        }
                    } else if (item.fileType == 13) {
                        if (task.downloadState != 3) {
                            DownloadManager.getInstance().startTaskWithCheck(helper, task, false);
                        }
                    } else {
                        if (item.fileId == 1 && (item.fileType == 4 || item.fileType == 5)) {
                            DownloadManager.getInstance().sendJumpBroadcast(item, 1, task.userId);
                        }
                    }
                }
            } else {
                if (task.userId == 1) {
                    removeItem(item);
                } else if (isLesson) {
                    removeItem(item);
                }
            }
        } else {
            // 下载其他队列 移除等待项目
            if (task.userId != 0 && task.userId != 1) {
                if (isLesson) {
                    // 删除等待队列挂起项
                    pendingQueue.remove(item);
                    removeItem(item);
                }
            } else {
                if (queueType == 2) {
                    pendingQueue.remove(item);
                } else {
                    if (queueType == 1) {
                        waitingQueue.remove(item);
                    }
                }

                DownloadManager.getInstance().sendJumpBroadcast(item, queueType, task.userId);
            }
        }
    }

    /**
     * Marks the item as downloaded in the database, then removes it. For userId 0, fileTypes 13
     * and 14 are not marked, nor is fileType 12 when priority differs from freePage, which can
     * happen when useNewPath chose pageCount.
     */
    private void reportTaskStatus(DatabaseHelper helper, FileInfo item) {
        boolean isLesson = BookTypes.isTwoToFour(task.userId);

        // 移除已经下载的项目
        if (task.userId == 0) {
            if (item.fileType != 13 && item.fileType != 14 && !(priority != bookInfo.freePage && item.fileType == 12)) {
                if (item.fileType == 8) {
                    DownloadManager.getInstance().broadcastDownloadType(helper, 3, item.bookId, item.partIndex);
                }
                BookDao2.getInstance().updateFileDownloadStatus(helper, item);
            }
        } else {
            if (task.userId == 1) {
                BookDao2.getInstance().updateFileDownloadStatus(helper, item);
            } else if (isLesson) {
                BookDao2.getInstance().updateFileDownloadStatus(helper, item);

                if (item.fileType == 21 || item.fileType == 22) {
                    DownloadManager.getInstance().notifyLessonDownloadSuc(helper, item.bookId, item.fileId);
                }
            }
        }

        removeFinishedTask(helper, item);
    }

    /**
     * Loads the PDF maps and page lists when the parsed map, the index map and the index file are
     * all on disk; each map is decrypted only once and kept in its field. Returns false and
     * changes nothing when a file is missing.
     */
    private boolean tryLoadPdfFiles() throws IOException, JSONException {
        // 映射文件和索引文件都存在时解析PageMap
        final String bookPath = FileCacheHelper.getHashedBookFile(bookInfo.bookId, bookInfo.bigZipUrl).getAbsolutePath();
        File parsedMapFile = new File(bookPath + "/" + bookInfo.bigPdfMapUrl);
        File indexMapFile = new File(bookPath + "/" + bookInfo.bigAuthMapUrl);
        File indexFile;
        if (useNewPath) {
            indexFile = FileCacheHelper.getHashedBookFile(bookInfo.bookId, bookInfo.fileUrl + "/" + bookInfo.firstPdfUrl);
        } else {
            indexFile = FileCacheHelper.getHashedBookFile(bookInfo.bookId, bookInfo.bigAuthUrl);
        }

        if (parsedMapFile.exists() && indexMapFile.exists() && indexFile.exists()) {
            if (parsedMap == null) {
                parseMapFile(parsedMapFile.getAbsolutePath(), 10);
            }

            if (indexMap == null) {
                parseMapFile(indexMapFile.getAbsolutePath(), 9);
            }

            parseIndexFile(indexFile);

            loadPageList();
            computeTotalPageEnd();

            return true;
        }
        return false;
    }

    //PageMap index 和 parsed
    private void parseMapFile(String mapFilePath, int fileType) throws IOException, JSONException {
        // Decrypts to a temporary file, reads its text and deletes it before parsing; fileType 9
        // fills indexMap and any other value parsedMap, both parsed with the current priority.
        final File decryptedFile = PdfDecryptor.decryptToFile(mapFilePath);
        final String p = PdfDecryptor.readText(decryptedFile);
        decryptedFile.delete();

        if (fileType == 9) {
            indexMap = DownloadUtils.parsePageMap(p, priority);
        } else {
            parsedMap = DownloadUtils.parsePageMap(p, priority);
        }
    }

    /**
     * pageList comes from indexMap alone; without indexMap it stays as it was and false is
     * returned.
     */
    private boolean loadPageList() throws IOException {
        if (indexMap == null) {
            return false;
        }

        pageList = DownloadUtils.buildPageItems(priority, bookInfo.bookId, bookInfo.bigPdfUrl, false, null, null, indexMap);
        return true;
    }

    /**
     * total pdf page end offset
     */
    private boolean computeTotalPageEnd() {
        boolean calculated;

        int totalPage = pageList != null ? pageList.size() : 0;

        if (totalPage > 0) {
            // Example: a 10-page list uses index 2, the third page; a 2-page list uses its last
            // page.
            PageInfo page = totalPage > 3 ? pageList.get(2) : pageList.get(totalPage - 1);

            totalPageEnd = page.endOffset;
            calculated = true;
        } else {
            calculated = false;
        }

        return calculated;
    }

    /**
     * Decrypts the fileType 15 download, then loads the PDF maps if their files are now present.
     */
    private void finishEpubFile(FileInfo item, File file) throws ZipException, IOException, CloneNotSupportedException, JSONException {
        DownloadUtils.decryptFile(file, FileCacheHelper.getHashedBookFile(item.bookId, item.url));

        tryLoadPdfFiles();
    }

    /**
     * Marks the record downloaded, then removes it from taskQueue.
     */
    private void finishTask(DatabaseHelper helper, FileInfo item) {
        BookDao2.getInstance().updateFileDownloadStatus(helper, item);

        removeItem(item);
    }

    /**
     * Decrypts the fileType 24 download, then derives three names from task.bodyPath and
     * bookInfo.pageCount with different suffixes. When the key file is absent, decryptBook
     * combines the auth and book files into it; an existing key file counts as merged.
     */
    private boolean mergeEpubFile(DatabaseHelper helper, FileInfo item, File file) throws ZipException, IOException, CloneNotSupportedException {
        File source = FileCacheHelper.getHashedBookFile(item.bookId, item.url);
        DownloadUtils.decryptFile(file, source);
        final String mergeAuth = FileCacheHelper.buildHashedName(task.bodyPath, String.valueOf(bookInfo.pageCount), ".autha");
        final String epubBookName = FileCacheHelper.buildHashedName(task.bodyPath, String.valueOf(bookInfo.pageCount), ".epubssa");
        final String epubBookKey = FileCacheHelper.buildHashedName(task.bodyPath, String.valueOf(bookInfo.pageCount), "");
        final File bookKeyFile = new File(source.getAbsolutePath(), epubBookKey);

        boolean merged;

        if (!bookKeyFile.exists()) {
            if (pdfConverter == null) {
                pdfConverter = new PdfPageRenderer();
            }

            File epubAuthFile = new File(source.getAbsolutePath(), mergeAuth);

            File epubBookFile = new File(source.getAbsolutePath(), epubBookName);

            merged = pdfConverter.decryptBook(helper, epubAuthFile, bookKeyFile, epubBookFile);
        } else {
            merged = true;
        }

        return merged;
    }

    /**
     * Finishes fileType 15 at start-up when its PDF maps can already be loaded from disk.
     */
    private void handleMergeTask(DatabaseHelper helper, FileInfo item) throws IOException, JSONException {
        if (item.fileType == 15 && tryLoadPdfFiles()) {
            finishTask(helper, item);
        }
    }

    /**
     * Decrypts into a ".tmp" directory, renames the ".autha" file to the target, then deletes the
     * directory. Returns whether the rename succeeded.
     */
    private boolean verifyAndRename(FileInfo item, File file) throws ZipException, CloneNotSupportedException {
        File target = FileCacheHelper.getHashedBookFile(item.bookId, bookInfo.fileUrl + "/" + item.url);

        final File cacheDir = FileCacheHelper.getHashedBookFile(item.bookId, bookInfo.fileUrl + "/" + item.url + ".tmp");
        final String decryptedFodler = DownloadUtils.decryptFile(file, cacheDir);
        // The decrypted file takes item.url's name with ".keya" replaced by ".autha"; the
        // temporary directory is removed whether or not the rename succeeded.
        final File authFile = new File(decryptedFodler + item.url.replace(".keya", ".autha"));
        boolean renamed = authFile.renameTo(target);

        FileCacheHelper.deleteRecursively(cacheDir);

        return renamed;
    }

    /**
     * Hands the task back to DownloadManager, then clears this thread's state, task included.
     */
    private void completeDownload(DbConnection dbConnection, DatabaseHelper helper) {
        DownloadManager.getInstance().queueTaskOrSkip(dbConnection, helper, task);
        reset();
    }

    /**
     * Synchronized on this thread object, the monitor the public queue methods hold, so removals
     * do not interleave with their edits.
     */
    private synchronized void removeItem(FileInfo item) {
        taskQueue.remove(item);
    }

    /**
     * Drops the maps, renderer and task, passes every list to TextNormalizer.clear and marks the
     * thread stopped.
     */
    private void reset() {
        task = null;

        parsedMap = null;
        indexMap = null;

        pdfConverter = null;

        TextNormalizer.clear(pageList);
        TextNormalizer.clear(pageListBackup);

        TextNormalizer.clear(taskQueue);
        TextNormalizer.clear(waitingQueue);
        TextNormalizer.clear(pendingQueue);

        stopped = true;

        cancelled = false;

        resetQueueType();
    }

    private void resetQueueType() {
        queueType = 0;
    }
}
