/*
 * Acts as a single shared instance that launches the reader's loading screen, decides whether a
 * book's local files are ready to open, and hands database and file work to the application's
 * executor. Most storage methods queue a Runnable that opens one or both database sessions, calls
 * book DAOs or DownloadManager, and closes those sessions in a finally block. The three media
 * fields are written by setMediaIds and read by releaseMediaPlayback, which stops playback,
 * resumes or deletes downloads, clears the cache and resets them to -1. openRecentViewer relies on
 * recordAccessTime having stored a book id, a type and a time in epoch seconds.
 */
package com.bravano.vvportal.worker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.widget.Toast;

import com.bravano.vvportal.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.BookDetailDao;
import com.bravano.vvportal.database.BookDao;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.exception.SdCardUnmountedException;
import com.bravano.vvportal.entity.BookshelfItem;
import com.bravano.vvportal.entity.PageSize;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.filecache.AppFileUtil;
import com.bravano.vvportal.filecache.AppPreferences;
import com.bravano.vvportal.filecache.BookTypes;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.viewer.activity.ViewerLoadingActivity;
import com.bravano.vvportal.viewer.course.LessonAudioPlayService;
import com.bravano.vvportal.viewer.epub.page.EpubPageManager;
import com.bravano.vvportal.viewer.epub.model.EpubChapter;
import com.bravano.vvportal.viewer.epub.model.EpubPosition;
import com.bravano.vvportal.viewer.multimedia.MultimediaService;
import com.bravano.vvportal.viewer.pdf.info.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.info.FileInfo;
import com.bravano.vvportal.viewer.pdf.info.PdfPageInfo;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.PDFMediaService;
import com.bravano.vvportal.viewer.pdf.util.PdfPageLayout;

import java.io.File;
import android.database.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 打开阅读器的一些资源条件检查
 */

public class ViewerManager {
    /**
     * Only setMediaIds writes these three fields and only releaseMediaPlayback reads them; -1
     * there means no value.
     */
    private int mediaBookId;
    private int mediaLessonId;
    private int mediaType;

    /**
     * The JVM initializes this holder class on the first call to getInstance, and class
     * initialization runs once, so concurrent first calls still share a single ViewerManager.
     */
    private static class InstanceHolder {
        private static final ViewerManager INSTANCE = new ViewerManager();
    }

    public static ViewerManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Being private, the constructor leaves getInstance as the only way to obtain the object.
     */
    private ViewerManager() {}

    /**
     * Does nothing when no member is signed in. Otherwise it builds a bare intent for
     * ViewerLoadingActivity and lets startViewer add the book extras, start it and optionally
     * record the access.
     */
    public void openViewer(final Activity act, int itemId, boolean isOpenRecord, int openType, String possessor, String ascm, int type) {
        if (VVPApplication.instance.user != null) {
            Intent intent = new Intent(act, ViewerLoadingActivity.class);
            startViewer(act, itemId, isOpenRecord, openType, possessor, ascm, type, intent);
        }
    }

    /**
     * Works like openViewer, but first puts the lesson id and the playlist flag on the intent,
     * then startViewer adds the book id and type.
     */
    public void openViewerWithLesson(final Activity act, int itemId, boolean isOpenRecord, int openType, String possessor, String ascm, int type, int lessonId, boolean isStartPlayList) {
        if (VVPApplication.instance.user != null) {
            Intent intent = new Intent(act, ViewerLoadingActivity.class);
            intent.putExtra("KEY_BOOK_LESSON_ID", lessonId);
            intent.putExtra("KEY_ACTION_OPEN_MEDIA_PLAYLIST", isStartPlayList);
            startViewer(act, itemId, isOpenRecord, openType, possessor, ascm, type, intent);
        }
    }

    /**
     * The activity is started before the access is recorded, so if recordBookAccess throws, the
     * viewer is still open. Callers must already have checked that user is non-null, because
     * user.id is dereferenced whenever isOpenRecord is true.
     */
    private void startViewer(final Activity act, int itemId, boolean isOpenRecord, int openType
            , String possessor, String ascm, int type, Intent intent) {
        intent.putExtra("KEY_BOOK_ID", itemId);
        intent.putExtra("KEY_BOOK_TYPE", type);
        act.startActivity(intent);
        if (isOpenRecord) {
            BookDetailDao.recordBookAccess(VVPApplication.instance.user.id, itemId, 1,
                    openType, possessor, ascm, null);
        }
    }

    /**
     * Preferences hold [bookId, bookType, savedSeconds]. The book reopens only if it was saved
     * less than 86400 seconds ago. For example, saved at 1000 and now 87399 gives 86399, which
     * reopens, while now 87400 does not. Returns false when nothing is stored, the id or type is
     * -1, the record is too old, or no member is signed in.
     */
    public boolean openRecentViewer(Activity act) {
        boolean isOpened = false;
        int[] bg = AppPreferences.getBookBackground();
        if (bg != null) {
            final int bookId = bg[0];
            final int bookType = bg[1];
            final int time = bg[2];
            // releaseMediaPlayback stores -1 for both values through recordAccessTime, and this
            // check rejects that cleared state even though its time is fresh.
            if (bookId == -1 || bookType == -1)
                return false;
            // now is narrowed to int before subtracting, which matches the int seconds that
            // recordAccessTime writes.
            long now = System.currentTimeMillis() / 1000;
            if ((int) now - time < 24 * 60 * 60) {
                isOpened = startViewerLoading(act, bookId, bookType);
            }
        }
        return isOpened;
    }

    /**
     * The pending id is cleared before anything else, so a pending book is tried at most once,
     * even when no member is signed in and nothing opens. It always opens with type 1.
     */
    public void openLastViewer(Activity act) {
        int lastBookId = VVPApplication.instance.pendingBookId;
        VVPApplication.instance.pendingBookId = -1;
        if (lastBookId > 0) {
            startViewerLoading(act, lastBookId, 1);
        }
    }

    /**
     * Returns true only when the activity was actually started, that is, when a member is signed
     * in.
     */
    private boolean startViewerLoading(Activity act, int bookId, int bookType) {
        boolean isOpened = false;
        if (VVPApplication.instance.user != null) {
            Intent intent = new Intent(act, ViewerLoadingActivity.class);
            intent.putExtra("KEY_BOOK_ID", bookId);
            intent.putExtra("KEY_BOOK_TYPE", bookType);
            act.startActivity(intent);
            isOpened = true;
        }
        return isOpened;
    }

    /**
     * Queues a download task for the book with the flags false and true; resetPdfStateAsync uses
     * the same call with true and false. Both sessions are opened before the try, and the finally
     * block closes them.
     */
    public void loadPageAsync(final int bookId, final int bookType) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection dc = DbSessionManager.getInstance().openDatabase();
                DatabaseHelper helper = ExtraDbSessionHolder.getInstance().openDatabase();
                try {
                    if (VVPApplication.instance.user != null) {
                        DownloadManager.getInstance().addTaskAndStart(dc, helper, bookId, bookType,
                                VVPApplication.instance.user.id, false, true);
                    }
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                    ExtraDbSessionHolder.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Uses checkItemStatus with isExtra set to false, so for types 2 and 4 the cover file itself
     * must exist.
     */
    public boolean isItemReady(DbConnection dc, DatabaseHelper helper, int itemId, int bookType) {
        return checkItemStatus(dc,helper, itemId, bookType, false);
    }

    /**
     * Chooses the readiness check by bookType. Type 0 needs the first pages and the top line
     * cached, type 1 needs the finished book file, types 2 and 4 need the course cover resource,
     * and type 3 is always ready. Any other type returns false. Any exception, including
     * SdCardUnmountedException from type 0, is logged and reported as not ready.
     */
    public boolean checkItemStatus(DbConnection dc, DatabaseHelper helper, int itemId, int bookType,
                                   boolean isExtra) {
        boolean isExist = false;
        try {
            if (bookType == 0) {
                isExist = isAllPagesCached(dc, helper, itemId);
            } else if (bookType == 1) {
                isExist = isDownloadComplete(dc, helper, itemId);
            } else if (bookType == 2) {
                isExist = isResourceReady(helper, itemId, isExtra);
            } else if (bookType == 3) {
                isExist = true;
            } else if (bookType == 4) {
                isExist = isResourceReady(helper, itemId, isExtra);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return isExist;
    }

    /**
     * Starts from true, so the result becomes false only through the branches below. When isExtra
     * is set, only a null cover URL fails. Otherwise a null or empty URL passes, and a non-empty
     * URL needs its hashed book file to exist on disk.
     */
    private boolean isResourceReady(DatabaseHelper helper, int bookId, boolean isExtra) {
        boolean isExist = true;
        String url = BookDao2.getInstance().getCourseCoverUrl(helper, bookId);
        if (isExtra) {
            if (url == null) {
                isExist = false;
            }
        } else {
            if (!TextUtils.isEmpty(url)) {
                File hashedBookFile = FileCacheHelper.getHashedBookFile(bookId, url);
                if (hashedBookFile == null || !hashedBookFile.exists()) {
                    isExist = false;
                }
            }
        }
        return isExist;
    }

    /**
     * 前3页文件均存在时视为准备完毕
     */
    private boolean isAllPagesCached(DbConnection dc, DatabaseHelper helper, int bookId) throws SdCardUnmountedException {
        // Checks at most three page files, numbered from 1: min(pageCount, 3). A 2-page book needs
        // pages 1 and 2, and a 10-page book needs pages 1 to 3.
        final int MIN_SAVE_COUNT = 3;
        boolean allResourceExist = true;
        // The top-line state is read for page 1 first and only combined with the result at the
        // end, so a missing top line gives false even when every checked page exists.
        boolean isToplineExist = PdfPageLayout.hasTopline(bookId, 1);
        boolean isCompleteAll = false;
        PdfPageInfo info = BookDao2.getInstance().getBookInfo(helper, bookId);
        BookItem bookItem = BookDao.getInstance().getBookItem(dc, helper, bookId);

        // Without both the page info row and the book item there is nothing to check, so the
        // result is false.
        if (info == null || bookItem == null) {
            allResourceExist = false;
        } else {
            int determineSavePage;

            // Both branches give min(pageCount, 3), so split and unsplit PDFs use the same limit.
            if (PdfPageLayout.isSplitPdf(bookItem.splitMode, bookItem.fileType)) {
                determineSavePage = info.pageCount > MIN_SAVE_COUNT ? MIN_SAVE_COUNT : info.pageCount;
            } else {
                determineSavePage = info.pageCount > MIN_SAVE_COUNT ? MIN_SAVE_COUNT : info.pageCount;
            }

            for (int i = 1; i <= determineSavePage; i++) {
                File file = FileCacheHelper.getPageFile(info.bookId, i, info.packageKey);
                // Stops at the first missing page, because one missing file already makes the
                // result false.
                if (!file.exists()) {
                    allResourceExist = false;
                    break;
                }
            }
        }

        isCompleteAll = allResourceExist;

        isCompleteAll &= isToplineExist;

        return isCompleteAll;
    }

    /**
     * Paints every block straight onto bmp and returns the same bitmap. The scale is the bitmap
     * width divided by the original page width, and it is used on both axes. For example, with a
     * 600-wide page and a 1200-wide bitmap the scale is 2, so a rectangle left of 10 is drawn at
     * 20. Scaled coordinates are truncated to int.
     */
    public Bitmap drawHighlights(Bitmap bmp, RectF originSize, HashMap<Integer, RectF> allBlocks, ArrayList<Integer> anotsOnThisPage) {
        float originPageWidth = originSize.width();
        double scaleRate = bmp.getWidth() / originPageWidth;

        Canvas canvas = new Canvas(bmp);
        Paint p = new Paint();
        for (Map.Entry<Integer, RectF> entry : allBlocks.entrySet()) {
            RectF rectF = entry.getValue();
            // A block whose key is in anotsOnThisPage is drawn red. Every other block, and every
            // block when the list is null, is drawn yellow.
            if (anotsOnThisPage == null) {
                p.setColor(Color.YELLOW);
            } else if (anotsOnThisPage.contains(entry.getKey())) {
                p.setColor(Color.RED);
            } else {
                p.setColor(Color.YELLOW);
            }
            // setColor also replaces the alpha, so the translucency has to be set after the color
            // on every pass.
            p.setAlpha(0x8a);
            canvas.drawRect((int) (rectF.left * scaleRate), (int) (rectF.top * scaleRate), (int) (rectF.right * scaleRate), (int) (rectF.bottom * scaleRate), p);
        }
        return bmp;
    }

    /**
     * Reads width and height from the book info row through the caller's open helper; it never
     * opens or closes a session itself.
     */
    public PageSize getPageSize(DatabaseHelper helper, int bookId) {
        PageSize size = null;
        if (VVPApplication.instance.user != null) {
            PdfPageInfo pageInfo = BookDao2.getInstance().getBookInfo(helper, bookId);
            // With no book record the size is 0 x 0. It is null only when no member is signed
            // in.
            if (pageInfo == null) {
                size = new PageSize(0, 0);
            } else {
                size = new PageSize(pageInfo.width, pageInfo.height);
            }
        }
        return size;
    }

    /**
     * The removal runs through DownloadManager asynchronously, so the book data may still exist
     * when this returns.
     */
    public void removeBookData(int bookId) {
        DownloadManager.getInstance().removeTaskAsync(bookId);
    }

    /**
     * releaseMediaPlayback calls this with -1, -1, -1, which makes a second release do nothing.
     */
    public void setMediaIds(int bookId, int lessonId, int type) {
        mediaBookId = bookId;
        mediaLessonId = lessonId;
        mediaType = type;
    }

    /**
     * Runs delete and then insert for the same bookId and position, in that order, in one executor
     * task. A SQLException from either call is logged and ends the task, so a failed insert can
     * leave the old record already deleted.
     */
    public void saveReadingProgress(final int bookId, final int position, final int page,
                                    final float percent, final long groupNo) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper helper = ExtraDbSessionHolder.getInstance().openDatabase();
                try {
                    BookDao2.getInstance().deleteEpubReadRecord(helper, bookId, position);
                    BookDao2.getInstance().insertEpubReadRecord(helper, bookId, position, page, percent, groupNo);
                } catch (SQLException e) {
                    ErrorLogger.log(e);
                } finally {
                    ExtraDbSessionHolder.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Inserts a bookmark row keyed by book, position and activeType. deleteHighlight removes one
     * with the same three values.
     */
    public void updateHighlight(final int position, final int bookId, final int activeType) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper helper = ExtraDbSessionHolder.getInstance().openDatabase();
                try {
                    BookDao2.getInstance().insertBookmark(helper, bookId, position, activeType);
                } catch (SQLException e) {
                    ErrorLogger.log(e);
                } finally {
                    ExtraDbSessionHolder.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Stores the id, the type and the current epoch seconds narrowed to int; openRecentViewer
     * reads them back and compares against 24 hours.
     */
    public void recordAccessTime(int bId, int pageType) {
        long current = System.currentTimeMillis() / 1000;
        AppPreferences.saveBookBackground(bId, pageType, (int) current);
    }

    /**
     * Undoes updateHighlight with the same book, position and activeType, on the executor.
     */
    public void deleteHighlight(final int position, final int bookId, final int activeType) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper helper = ExtraDbSessionHolder.getInstance().openDatabase();
                try {
                    BookDao2.getInstance().deleteBookmark(helper, bookId, position, activeType);
                } catch (SQLException e) {
                    ErrorLogger.log(e);
                } finally {
                    ExtraDbSessionHolder.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Opens both sessions and then, in order, deletes the course read record, updates it with the
     * client type and group id, and refreshes the book detail for activeId. A SQLException from
     * any step skips the steps after it, and both sessions are closed in the finally block.
     */
    void saveAnnotation(final int bookId, final int activePos, final int activeObj, final int cliType, final long groupId, final int activeId) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper helper = ExtraDbSessionHolder.getInstance().openDatabase();
                DbConnection dc = DbSessionManager.getInstance().openDatabase();
                try {
                    BookDao2.getInstance().deleteCourseReadRecord(helper, bookId, activePos, activeObj);
                    BookDao2.getInstance().updateCourseReadRecord(helper, bookId, activePos, activeObj, cliType, groupId);
                    BookDetailDao.refreshBookDetail(dc, bookId, activeId);
                } catch (java.sql.SQLException e) {
                    ErrorLogger.log(e);
                } finally {
                    ExtraDbSessionHolder.getInstance().closeDatabase();
                    DbSessionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * collectPageNumbers returns four lists. The first three are passed to the download as they
     * are, and the fourth holds page numbers that are turned into file records from the database.
     * A download is queued only when the four sizes add up to more than 0. Any exception is
     * logged.
     */
    public void updatePdfMarks(final int bookId, final int alreadyDownload, final boolean isHorizontal, final int viewMode, final int pageReadInSequence, final boolean handleExceptionQuestion) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper helper = ExtraDbSessionHolder.getInstance().openDatabase();
                try {
                    ArrayList<ArrayList<Integer>> nums = PdfPageLayout.collectPageNumbers(bookId, alreadyDownload, isHorizontal, viewMode);
                    ArrayList<Integer> firstPageList = nums.get(0);

                    ArrayList<Integer> secondPageList = nums.get(1);

                    ArrayList<Integer> thirdPageList = nums.get(2);

                    ArrayList<Integer> annotationPageList = nums.get(3);

                    ArrayList<FileInfo> annotationNumbers = BookDao2.getInstance().getFileRecordsByPageNos(helper, bookId, annotationPageList);

                    if ((firstPageList.size() + secondPageList.size() + thirdPageList.size() + annotationNumbers.size()) > 0) {
                        DownloadManager.getInstance().downloadMediaListAsync(bookId, pageReadInSequence, handleExceptionQuestion, firstPageList, secondPageList, thirdPageList, annotationNumbers);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    ExtraDbSessionHolder.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Runs only while at least one media id is set. Types for which isTwoToFour holds resume the
     * lesson download, delete the book's media cache and stop the service for type 4 or 2. Type 1
     * releases the EPUB page manager. Other types stop the PDF media service and resume the book's
     * task. Every run then clears the cache dir, closes the viewer state, broadcasts the quit and
     * resets the stored ids.
     */
    public void releaseMediaPlayback() {
        if (mediaLessonId != -1 || mediaBookId != -1) {
            if (BookTypes.isTwoToFour(mediaType)) {
                if (mediaLessonId != -1) DownloadManager.getInstance().resumeTaskAsync(mediaLessonId);
                if (mediaBookId != -1) getInstance().deleteBookFilesAsync(mediaBookId);
                if (mediaType == 4)
                    VVPApplication.instance.stopService(new Intent(VVPApplication.instance, MultimediaService.class));
                else if (mediaType == 2)
                    VVPApplication.instance.stopService(new Intent(VVPApplication.instance, LessonAudioPlayService.class));
            } else {
                if (mediaType == 1) {
                    EpubPageManager.getInstance().release();
                } else {
                    VVPApplication.instance.stopService(new Intent(VVPApplication.instance, PDFMediaService.class));
                    DownloadManager.getInstance().resumeTaskAsync(mediaBookId);
                }
            }
            // The cache path is read on this thread, but the recursive delete happens later on the
            // executor.
            getInstance().deleteFileAsync(VVPApplication.instance.getCacheDir().getAbsolutePath());
            VVPApplication.instance.onViewerClosed();
            BroadcastHelper.postQuitViewer();
            // Writing -1, -1 here makes openRecentViewer refuse to reopen the book that was just
            // closed.
            recordAccessTime(-1, -1);
            setMediaIds(-1, -1, -1);
        }
    }

    /**
     * The directory is resolved on the calling thread, and only the deletion is queued. Unlike
     * deleteFileAsync, this task does not catch exceptions.
     */
    public void deleteBookFilesAsync(final int bookId) {
        final File dir = FileCacheHelper.getMediaCacheDir(bookId);
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                FileCacheHelper.deleteRecursively(dir);
            }
        });
    }

    /**
     * Returns the split-PDF flag for the book item; isDownloadComplete uses it to choose which
     * file to look for.
     */
    private boolean isPdfReady(DbConnection dc, DatabaseHelper helper, int bookId) {
        BookItem bookItem = BookDao.getInstance().getBookItem(dc, helper, bookId);
        return PdfPageLayout.isSplitPdf(bookItem.splitMode, bookItem.fileType);
    }

    /**
     * A split PDF needs a file inside the book's hashed folder, named from the item's md5 and page
     * count with an empty suffix. Any other book needs the merged EPUB file named from its big PDF
     * URL. The result is true only when that file exists.
     */
    private boolean isDownloadComplete(DbConnection dc, DatabaseHelper helper, int bookId) {
        boolean isCompleteAll = false;
        File file;
        if (isPdfReady(dc, helper, bookId)) {
            PdfPageInfo info = BookDao2.getInstance().getBookInfo(helper, bookId);
            BookItem bookItem = BookDao.getInstance().getBookItem(dc, helper, bookId);
            // The book info and the book item are looked up again here, and a missing row means
            // not complete.
            if (info == null || bookItem == null) return false;
            File folder = FileCacheHelper.getHashedBookFile(bookId, info.fileUrl);
            String md5 = bookItem.md5;
            String name = FileCacheHelper.buildHashedName(md5, String.valueOf(info.pageCount), "");
            file = new File(folder.getAbsolutePath(), name);
        } else {
            String originalName = BookDao2.getInstance().getBigPdfUrl(helper, bookId);
            file = FileCacheHelper.getEpubMergeFile(bookId, originalName);
        }

        if (file != null && file.exists()) {
            isCompleteAll = true;
        }

        return isCompleteAll;
    }

    /**
     * Queues the same download call as loadPageAsync but with the flags true and false. The extra
     * session is opened first and closed first.
     */
    public void resetPdfStateAsync(final int bookId, final int bookType) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper helper = ExtraDbSessionHolder.getInstance().openDatabase();
                DbConnection dc = DbSessionManager.getInstance().openDatabase();
                try {
                    if (VVPApplication.instance.user != null) {
                        DownloadManager.getInstance().addTaskAndStart(dc, helper, bookId, bookType,
                                VVPApplication.instance.user.id, true, false);
                    }
                } finally {
                    ExtraDbSessionHolder.getInstance().closeDatabase();
                    DbSessionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * With itemType 1 the book itself is queued. Otherwise the series is loaded and its books are
     * handed to uploadItemsInBackground, which queues another task with its own sessions, so this
     * task's sessions close before those downloads start. A series with no books is skipped, and a
     * series lookup error is logged.
     */
    public void loadMediaItemsAsync(final int bookId, final int itemType, final int bookType) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection dc = DbSessionManager.getInstance().openDatabase();
                DatabaseHelper helper = ExtraDbSessionHolder.getInstance().openDatabase();
                try {
                    if (VVPApplication.instance.user != null) {
                        if (itemType == 1) {
                            DownloadManager.getInstance().addTaskAndStart(dc, helper, bookId, bookType,
                                    VVPApplication.instance.user.id, true, false);
                        } else {
                            try {
                                Series series = BookDao.getInstance().getSeries(dc, helper, bookId, false, false,
                                        null, true, -1);
                                if (!series.books.isEmpty()) {
                                    uploadItemsInBackground(series.books);
                                }
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                        }
                    }
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                    ExtraDbSessionHolder.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Shows a short toast and does nothing else when the network is unavailable. Item type 1 is
     * cast to BookItem and any other type to Series. Errors go to printStackTrace instead of
     * ErrorLogger.
     */
    public void downloadItem(BookshelfItem item) {
        if (ServerApi.isNetworkAvailable()) {
            try {
                if (item.itemType == 1) {
                    resetPdfStateAsync(item.item.id, ((BookItem) item.item).type);
                } else {
                    ArrayList<BookItem> list = ((Series) item.item).books;
                    if (!list.isEmpty())
                        uploadItemsInBackground(list);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(VVPApplication.instance, R.string.sts_14022, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds the DownloadManager instance monitor for all the database work, so calls are
     * serialized with any other code that locks that object. A single book is cleared and
     * downloaded again, and a series has its books' tasks stopped.
     */
    public void uploadItemState(final BookshelfItem item) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (DownloadManager.getInstance()) {
                    DbConnection dc = DbSessionManager.getInstance().openDatabase();
                    DatabaseHelper helper = ExtraDbSessionHolder.getInstance().openDatabase();
                    try {
                        if (item.itemType == 1) {
                            uploadBookState(dc, helper, item.item.id);
                        } else {
                            ArrayList<BookItem> list = ((Series) item.item).books;
                            if (!list.isEmpty())
                                uploadItemsState(dc, helper, list);
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    } finally {
                        DbSessionManager.getInstance().closeDatabase();
                        ExtraDbSessionHolder.getInstance().closeDatabase();
                    }
                }
            }
        });
    }

    /**
     * Requires a signed-in member, whose id is passed on to the download manager.
     */
    private void uploadBookState(DbConnection dc, DatabaseHelper helper, int bookId) {
        if (VVPApplication.instance.user != null) {
            DownloadManager.getInstance().clearAndStartDownload(dc, helper, bookId, VVPApplication.instance.user.id);
        }
    }

    /**
     * Does nothing without a signed-in member; otherwise it stops the tasks of every book in the
     * list for that member.
     */
    private void uploadItemsState(DbConnection dc, DatabaseHelper helper, ArrayList<BookItem> list) {
        if (VVPApplication.instance.user != null) {
            DownloadManager.getInstance().stopTasksFromList(dc, helper, list, VVPApplication.instance.user.id);
        }
    }

    /**
     * The files are deleted on the calling thread either way. When isSync is true,
     * DownloadManager.lock is held during the delete, which is a different monitor from the one
     * uploadItemState locks.
     */
    public void clearItemFiles(final BookshelfItem item, boolean isSync) {
        if (isSync) {
            synchronized (DownloadManager.getInstance().lock) {
                deleteCachedFiles(item);
            }
        } else {
            deleteCachedFiles(item);
        }
    }

    /**
     * For a series, an exception on one child ends the loop, so the children after it keep their
     * files. The exception is logged.
     */
    private void deleteCachedFiles(BookshelfItem item) {
        try {
            if (item.itemType == 1) {
                AppFileUtil.removeBookFiles(item.item.id);
            } else {
                ArrayList<BookItem> childs = ((Series) item.item).books;
                for (int i = 0; i < childs.size(); i++) {
                    AppFileUtil.removeBookFiles(childs.get(i).id);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Uses the caller's helper without opening or closing a session. For a series, a failure on
     * one book ends the loop, so the later books keep their records.
     */
    public void removeItemRecords(DatabaseHelper helper, BookshelfItem item) {
        if (item.itemType == 1) {
            try {
                BookDao2.getInstance().deleteBookData(helper, item.item.id);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        } else {
            try {
                for (BookItem bi : ((Series) item.item).books) {
                    BookDao2.getInstance().deleteBookData(helper, bi.id);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Runs on the executor with fresh sessions. If starting the list's tasks throws, the same list
     * is then stopped for the signed-in member, so a partly started set does not keep running.
     */
    private void uploadItemsInBackground(final ArrayList<BookItem> list) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection dc = DbSessionManager.getInstance().openDatabase();
                DatabaseHelper helper = ExtraDbSessionHolder.getInstance().openDatabase();
                try {
                    if (VVPApplication.instance.user != null) {
                        DownloadManager dm = DownloadManager.getInstance();
                        try {
                            dm.startTasksFromList(dc, helper, list);
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                            // 停止队列
                            dm.stopTasksFromList(dc, helper, list, VVPApplication.instance.user.id);
                        }
                    }
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                    ExtraDbSessionHolder.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Stops every task through DownloadManager, passing false.
     */
    public void disableSync() {
        DownloadManager.getInstance().stopAllTasksAsync(false);
    }

    /**
     * Uses the same argument order as saveReadingProgress, so bookType fills the position slot,
     * sectionNo the page slot and the current epoch seconds the last slot. page is cast to float
     * before dividing; page 3 of 12 gives 0.25 instead of integer 0.
     */
    public void saveEpubPosition(final EpubPosition result, final int bookId, final int bookType) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper helper = ExtraDbSessionHolder.getInstance().openDatabase();
                try {
                    // The position is the book's read record: one per book and member slot.
                    BookDao2.getInstance().deleteEpubReadRecord(helper, bookId, bookType);
                    BookDao2.getInstance().insertEpubReadRecord(helper, bookId, bookType, result.sectionNo,
                            (float) result.page / result.pageCount, System.currentTimeMillis() / 1000);
                } catch (SQLException e) {
                    ErrorLogger.log(e);
                } finally {
                    ExtraDbSessionHolder.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Any exception from the recursive delete is logged, so a failure ends only this task.
     */
    public void deleteFileAsync(final String path) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    FileCacheHelper.deleteRecursively(new File(path));
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * chapters and manager are read later on the executor thread, not when this is called. The
     * chapter's currentPage is set from the manager's mapping of pageNumberInChapter before the
     * bookmark is inserted, and a null entry is skipped.
     */
    public void updateEpubChapter(final ArrayList<EpubChapter> chapters, final int chapterPosition,
                                  final int pageNumberInChapter, final EpubPageManager manager, final int bookId, final int bookType) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper helper = ExtraDbSessionHolder.getInstance().openDatabase();
                try {
                    EpubChapter chapter = chapters.get(chapterPosition);
                    if (chapter != null) {
                        chapter.currentPage = manager.getPageInChapter(pageNumberInChapter);
                        BookDao2.getInstance().insertEpubBookmark(helper, bookId, chapter, bookType);
                    }
                } catch (SQLException e) {
                    ErrorLogger.log(e);
                } finally {
                    ExtraDbSessionHolder.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * The signed-in member's id goes in the last argument and is read when the task runs, not when
     * it is queued.
     */
    public void deleteBookmark(final int bookId, final int pageNumber) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper helper = ExtraDbSessionHolder.getInstance().openDatabase();
                try {
                    BookDao2.getInstance().deleteBookmark(helper, bookId, pageNumber, VVPApplication.instance.user.id);
                } catch (SQLException e) {
                    ErrorLogger.log(e);
                } finally {
                    ExtraDbSessionHolder.getInstance().closeDatabase();
                }
            }
        });
    }

}
