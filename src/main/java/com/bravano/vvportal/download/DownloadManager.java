/*
 * Keeps one process-wide queue of book and course downloads and drives a single PdfDownloadThread
 * that works on the last entry of the active list. The public *Async methods post work to the
 * application executor, open the DbSessionManager and ExtraDbSessionHolder sessions, lock on the
 * singleton and hand off to synchronized helpers that edit the queues and replace the thread.
 * Every start path first calls handleThreadStop, which asks the old thread to stop and nulls the
 * field, and only then builds a new thread. Status changes are written through BookDao2 and
 * announced as broadcast intents. stopAllTasks with add-back parks active tasks in pendingTasks,
 * and downloadNextTask merges them back through processPendingTasks before it picks the next task.
 */
package com.bravano.vvportal.download;

import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.booksync.BookDataLoader;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.BookshelfItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.filecache.BookTypes;
import com.bravano.vvportal.worker.ViewerManager;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.pdf.info.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.info.FileInfo;
import com.bravano.vvportal.viewer.pdf.info.PdfPageInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * The synchronized methods lock this same instance that the executor runnables lock with
 * synchronized(DownloadManager.getInstance()), so queue edits from both paths are serialized on
 * one monitor.
 */
public class DownloadManager {
    /**
     * Ordered queue: the last element is the task that downloadNextTask picks and the only one
     * resumeTask will run. addTaskToActive with isTail false puts a task at the front instead,
     * which makes it run last.
     */
    private Vector<DownloadInfo> activeTasks = new Vector<>();
    /**
     * Tasks parked by stopAllTasks(addBack true). processPendingTasks moves them back into
     * activeTasks and then empties this list.
     */
    private Vector<DownloadInfo> pendingTasks = new Vector<>();
    /**
     * At most one download thread. It is set by createAndStartThread or startThreadForTask and set
     * to null by handleThreadStop.
     */
    private PdfDownloadThread downloadThread;

    public final Object lock = new Object();
    /**
     * Filled from the thread's waitingQueue by syncMediaListsFromThread; emptied by
     * clearMediaLists.
     */
    public ArrayList<FileInfo> failedMedia = new ArrayList<>();
    /**
     * Filled from the thread's pendingQueue by syncMediaListsFromThread; emptied together with
     * failedMedia.
     */
    public ArrayList<FileInfo> waitingMedia = new ArrayList<>();

    /**
     * Private, so getInstance is the only way to reach the shared queues.
     */
    private DownloadManager() {
    }

    /**
     * Holder idiom: the JVM creates INSTANCE when getInstance first touches this class, and class
     * initialization runs only once even with several threads.
     */
    private static class SingletonHolder {
        private final static DownloadManager INSTANCE = new DownloadManager();
    }

    public static DownloadManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * alsoPending true parks every active task and the thread's task in pendingTasks; false drops
     * the pending list and the media lists. stopAllTasks takes the singleton lock itself, so this
     * runnable does not. The extra session is closed in finally whatever stopAllTasks does.
     */
    public void stopAllTasksAsync(final boolean alsoPending) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                final DatabaseHelper helper = ExtraDbSessionHolder.getInstance().openDatabase();
                try {
                    stopAllTasks(helper, alsoPending);
                } finally {
                    ExtraDbSessionHolder.getInstance().closeDatabase();
                }
            }
        });

    }

    /**
     * Marks every active book stopped in the DB, drops all pending work and media lists, then
     * keeps only the task with this id (if it was active) as the sole active entry. Example:
     * active [A,B,C], thread on C, id B: all three get the stop status, active becomes [B], and
     * the thread on C is stopped with status 1; had the thread been on B it would keep running.
     */
    public void removeTaskAsync(final int id) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (DownloadManager.getInstance()) {
                    final DatabaseHelper helper = ExtraDbSessionHolder.getInstance().openDatabase();

                    try {
                        for (DownloadInfo taskInfo : activeTasks) {
                            stopDownloadTask(helper, taskInfo.bookId, taskInfo.companyId);
                        }
                        pendingTasks.clear();

                        clearMediaLists();

                        // The wanted task is taken out before the list is cleared so that the same
                        // object can be put back after the clear.
                        DownloadInfo taskInfo = removeActiveTask(id);
                        activeTasks.clear();
                        if (taskInfo != null) addTaskToActive(taskInfo, false);

                        // A null thread task leaves nothing to stop; a thread on the kept book is
                        // left alone.
                        DownloadInfo t = getCurrentThreadTask();
                        if (t != null && t.bookId != id) {
                            handleThreadStop(helper, 1);
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    } finally {
                        ExtraDbSessionHolder.getInstance().closeDatabase();
                    }
                }
            }
        });
    }

    /**
     * An id of -1 returns before anything is posted. The media lists are cleared on the caller's
     * thread, before the posted work runs.
     */
    public void resumeTaskAsync(final int id) {
        if (id == -1) return;

        clearMediaLists();
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                final DbConnection connection = DbSessionManager.getInstance().openDatabase();
                final DatabaseHelper helper = ExtraDbSessionHolder.getInstance().openDatabase();
                try {
                    // The active list is searched before the pending list, so an active entry wins
                    // when both hold the book.
                    DownloadInfo downloadInfo = getActiveTaskById(id);
                    if (downloadInfo == null) downloadInfo = getPendingTaskById(id);

                    if (downloadInfo != null) {
                        // The open request is always dropped. Only non-update tasks are then
                        // stopped and removed; stopAndRemoveTask with isUpdating true also takes
                        // the book out of pendingTasks and, if it had been active and running or
                        // no thread exists, moves the queue on.
                        downloadInfo.openAfterDownload = false;
                        if (!downloadInfo.isUpdate) {
                            stopAndRemoveTask(connection, helper, id, downloadInfo.companyId, true);
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                    ExtraDbSessionHolder.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * If a live thread already works on cid, its media tasks are re-seeded with the jump lists and
     * failed files; otherwise any other thread is replaced by a new one for cid (eventType as the
     * type, supportZip as the flag) and that one is seeded. The failedMedia parameter hides the
     * field of the same name here.
     */
    public void downloadMediaListAsync(final int cid, final int eventType, final boolean supportZip, final ArrayList<Integer> jumpPageNoLarger, final ArrayList<Integer> jumpMediaIdLarger, final ArrayList<Integer> jumpLinkIdSmaller, final ArrayList<FileInfo> failedMedia) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (DownloadManager.getInstance()) {
                    final DbConnection connection = DbSessionManager.getInstance().openDatabase();
                    final DatabaseHelper helper = ExtraDbSessionHolder.getInstance().openDatabase();
                    try {
                        // A TERMINATED thread has left its run method and cannot be restarted, so
                        // it is handled the same as no thread.
                        if (downloadThread != null && downloadThread.getState() != Thread.State.TERMINATED) {
                            DownloadInfo t = downloadThread.getTask();
                            if (t != null && t.bookId == cid) {
                                try {
                                    if (false) {
                                        throw (SQLException) null;
                                    }
                                    downloadThread.resetTasks(helper, cid, jumpPageNoLarger, jumpMediaIdLarger, jumpLinkIdSmaller, failedMedia);
                                } catch (SQLException e) {
                                    ErrorLogger.log(e);
                                }
                            } else {
                                createAndStartThread(connection, helper, cid, eventType, supportZip);
                                downloadThread.resetTasks(helper, cid, jumpPageNoLarger, jumpMediaIdLarger, jumpLinkIdSmaller, failedMedia);
                            }
                        } else {
                            createAndStartThread(connection, helper, cid, eventType, supportZip);
                            downloadThread.resetTasks(helper, cid, jumpPageNoLarger, jumpMediaIdLarger, jumpLinkIdSmaller, failedMedia);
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
     * The lesson is marked stopped in the DB and the stop broadcast is sent before the thread is
     * checked, so the UI changes even when no thread works on cid. No new thread is started here.
     */
    public void stopLessonAsync(final int cid, final int eventType) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (DownloadManager.getInstance()) {
                    final DatabaseHelper helper = ExtraDbSessionHolder.getInstance().openDatabase();
                    try {
                        notifyLessonStop(helper, cid, eventType);
                        if (downloadThread != null && downloadThread.getState() != Thread.State.TERMINATED) {
                            DownloadInfo t = downloadThread.getTask();
                            if (t != null && t.bookId == cid) {
                                try {
                                    if (false) {
                                        throw (SQLException) null;
                                    }
                                    downloadThread.cancelByIds(cid, eventType);
                                } catch (SQLException e) {
                                    ErrorLogger.log(e);
                                }
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    } finally {
                        ExtraDbSessionHolder.getInstance().closeDatabase();
                    }
                }
            }
        });
    }

    /**
     * broadcastDownloadType with status 2 writes the media state and sends lesson_download_stop
     * with book and media extras. Then only a live thread already working on cid is asked to
     * cancel by download ids; no thread is started.
     */
    public void cancelLessonAsync(final int cid, final int eventType) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (DownloadManager.getInstance()) {
                    final DatabaseHelper helper = ExtraDbSessionHolder.getInstance().openDatabase();
                    try {
                        broadcastDownloadType(helper, 2, cid, eventType);
                        if (downloadThread != null && downloadThread.getState() != Thread.State.TERMINATED) {
                            DownloadInfo t = downloadThread.getTask();
                            if (t != null && t.bookId == cid) {
                                try {
                                    if (false) {
                                        throw (SQLException) null;
                                    }
                                    downloadThread.cancelByDownloadIds(cid, eventType);
                                } catch (SQLException e) {
                                    ErrorLogger.log(e);
                                }

                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    } finally {
                        ExtraDbSessionHolder.getInstance().closeDatabase();
                    }
                }
            }
        });
    }

    /**
     * The network check runs only when eventType is 3, or eventType is 4 with percent 3. Offline
     * gives the error status and an early return, and the finally block still closes both
     * sessions; online gives the wait status first. minHdPageNo is passed as the lesson number to
     * these notify calls.
     */
    public void startLessonDownloadAsync(final int cid, final int eventType, int percent, final boolean supportZip, final int minHdPageNo) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (DownloadManager.getInstance()) {
                    final DbConnection connection = DbSessionManager.getInstance().openDatabase();
                    final DatabaseHelper helper = ExtraDbSessionHolder.getInstance().openDatabase();
                    try {
                        if (eventType == 3 || (eventType == 4 && percent == 3)) {
                            if (!ServerApi.isNetworkAvailable()) {
                                notifyLessonError(helper, cid, minHdPageNo);
                                return;
                            } else {
                                notifyLessonDownloadWait(helper, cid, minHdPageNo);
                            }
                        }

                        // Same thread rule as in downloadMediaListAsync, with replaceTasksByMode
                        // as the call that seeds the thread.
                        if (downloadThread != null && downloadThread.getState() != Thread.State.TERMINATED) {
                            DownloadInfo t = downloadThread.getTask();
                            if (t != null && t.bookId == cid) {
                                try {
                                    if (false) {
                                        throw (SQLException) null;
                                    }
                                    downloadThread.replaceTasksByMode(helper, cid, eventType, minHdPageNo);
                                } catch (SQLException e) {
                                    notifyLessonError(helper, cid, minHdPageNo);
                                    ErrorLogger.log(e);
                                }
                            } else {
                                createAndStartThread(connection, helper, cid, eventType, supportZip);
                                downloadThread.replaceTasksByMode(helper, cid, eventType, minHdPageNo);
                            }
                        } else {
                            createAndStartThread(connection, helper, cid, eventType, supportZip);
                            downloadThread.replaceTasksByMode(helper, cid, eventType, minHdPageNo);
                        }

                    } catch (Exception e) {
                        // Any other failure also marks the lesson as errored before logging, so
                        // the UI does not stay in the wait state set above.
                        try {
                            if (false) {
                                throw (SQLException) null;
                            }
                            notifyLessonError(helper, cid, minHdPageNo);
                        } catch (SQLException e1) {
                        }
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
     * Same thread rule as downloadMediaListAsync: a live thread on cid gets updateTasksInfo with
     * the counter, code and last media state, otherwise a new thread for cid is started and gets
     * the same call.
     */
    public void updateMediaDownloadAsync(final int cid, final int eventType, final boolean supportZip, final int counter, final int code, final int lastMediaState) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (DownloadManager.getInstance()) {
                    final DbConnection connection = DbSessionManager.getInstance().openDatabase();
                    final DatabaseHelper helper = ExtraDbSessionHolder.getInstance().openDatabase();
                    try {
                        if (downloadThread != null && downloadThread.getState() != Thread.State.TERMINATED) {
                            DownloadInfo t = downloadThread.getTask();
                            if (t != null && t.bookId == cid) {
                                try {
                                    if (false) {
                                        throw (SQLException) null;
                                    }
                                    downloadThread.updateTasksInfo(helper, cid, counter, code, lastMediaState);
                                } catch (SQLException e) {
                                    ErrorLogger.log(e);
                                }
                            } else {
                                createAndStartThread(connection, helper, cid, eventType, supportZip);
                                downloadThread.updateTasksInfo(helper, cid, counter, code, lastMediaState);
                            }
                        } else {
                            createAndStartThread(connection, helper, cid, eventType, supportZip);
                            downloadThread.updateTasksInfo(helper, cid, counter, code, lastMediaState);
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
     * The two values read for cid are fetched before the thread is checked and passed in order to
     * reloadTasks. If the read throws, no thread is touched or started.
     */
    public void resumeLessonDownloadAsync(final int cid, final int eventType, final boolean supportZip) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (DownloadManager.getInstance()) {
                    final DbConnection connection = DbSessionManager.getInstance().openDatabase();
                    final DatabaseHelper helper = ExtraDbSessionHolder.getInstance().openDatabase();
                    try {
                        int[] t = BookDao2.getInstance().getCourseLessonCountAndTrial(helper, cid);

                        if (downloadThread != null && downloadThread.getState() != Thread.State.TERMINATED) {
                            DownloadInfo downloadInfo = downloadThread.getTask();
                            if (downloadInfo != null && downloadInfo.bookId == cid) {
                                try {
                                    if (false) {
                                        throw (SQLException) null;
                                    }
                                    downloadThread.reloadTasks(helper, t[0], t[1]);
                                } catch (SQLException e) {
                                    ErrorLogger.log(e);
                                }
                            } else {
                                createAndStartThread(connection, helper, cid, eventType, supportZip);
                                downloadThread.reloadTasks(helper, t[0], t[1]);
                            }
                        } else {
                            createAndStartThread(connection, helper, cid, eventType, supportZip);
                            downloadThread.reloadTasks(helper, t[0], t[1]);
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
     * Offline sets the media state to 5 and sends lesson_download_error, then returns; online sets
     * state 4 and sends lesson_download_wait. A new thread is built with type 0 and isEncrypted as
     * its flag, and refreshTasks then seeds it with lastMediaState.
     */
    public void startDownloadAsync(final int bookId, final boolean isEncrypted, final int lastMediaState) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (DownloadManager.getInstance()) {
                    final DbConnection connection = DbSessionManager.getInstance().openDatabase();
                    final DatabaseHelper helper = ExtraDbSessionHolder.getInstance().openDatabase();
                    try {
                        if (!ServerApi.isNetworkAvailable()) {
                            broadcastDownloadType(helper, 5, bookId, lastMediaState);
                            return;
                        } else {
                            broadcastDownloadType(helper, 4, bookId, lastMediaState);
                        }

                        if (downloadThread != null && downloadThread.getState() != Thread.State.TERMINATED) {
                            DownloadInfo t = downloadThread.getTask();
                            if (t != null && t.bookId == bookId) {
                                try {
                                    if (false) {
                                        throw (SQLException) null;
                                    }
                                    downloadThread.refreshTasks(helper, bookId, lastMediaState);
                                } catch (SQLException e) {
                                    ErrorLogger.log(e);
                                }
                            } else {
                                createAndStartThread(connection, helper, bookId, 0, isEncrypted);
                                downloadThread.refreshTasks(helper, bookId, lastMediaState);
                            }
                        } else {
                            createAndStartThread(connection, helper, bookId, 0, isEncrypted);
                            downloadThread.refreshTasks(helper, bookId, lastMediaState);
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
     * Replaces whatever thread runs, without checking which book it holds, and starts one for
     * bookId.
     */
    public void startTaskAsync(final int bookId, final int bookType, final boolean isEncrypted) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (DownloadManager.getInstance()) {
                    final DbConnection connection = DbSessionManager.getInstance().openDatabase();
                    final DatabaseHelper helper = ExtraDbSessionHolder.getInstance().openDatabase();
                    try {
                        createAndStartThread(connection, helper, bookId, bookType, isEncrypted);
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
     * The old thread is stopped with status 2 and the field cleared before the new one is built.
     * The task is appended to the tail of activeTasks, which makes it the last active task and so
     * the one resumeTask accepts, and only then is the thread started.
     */
    private void createAndStartThread(DbConnection c, DatabaseHelper helper, int bookId, int bookType, boolean isEncrypted) {
        handleThreadStop(helper, 2);
        try {
            if (false) {
                throw (SQLException) null;
            }
            DownloadInfo downloadInfo = BookDao2.getInstance().getOrCreateDownloadInfo(helper, c, bookId, bookType, isEncrypted, false);
            downloadThread = new PdfDownloadThread(downloadInfo);
            addTaskToActive(downloadInfo, true);
            downloadThread.start();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parked tasks are merged back first so they compete for the next slot. The last active task
     * is reloaded from the DB, and only its downloadState and pageType are copied onto the queued
     * object, so that object stays the one held in activeTasks. An empty active list does nothing.
     */
    public synchronized void downloadNextTask(DbConnection connection, DatabaseHelper helper) {
        processPendingTasks(helper);
        DownloadInfo downloadInfo = getLastActiveTask();

        if (downloadInfo != null) {
            try {
                if (false) {
                    throw (SQLException) null;
                }
                DownloadInfo latestInfo = BookDao2.getInstance().getOrCreateDownloadInfo(helper, connection, downloadInfo.bookId, downloadInfo.userId, downloadInfo.isUpdate, downloadInfo.openAfterDownload);
                downloadInfo.downloadState = latestInfo.downloadState;
                downloadInfo.pageType = latestInfo.pageType;
                startOrResumeTask(connection, helper, downloadInfo);
            } catch (SQLException e) {
                // On failure the task is dropped and the queue moves on; since each round removes
                // the failing task, repeated failures walk down the active list instead of
                // retrying the same book.
                ErrorLogger.log(e);
                clearAndStartDownload(connection, helper, downloadInfo.bookId, downloadInfo.companyId);
            }
        }
    }

    /**
     * Clears the media lists and runs stopAndRemoveTask with isUpdating false: the book gets the
     * stop status, leaves activeTasks, and if it was running or no thread exists, the next task is
     * tried through startDownloadIfAllowed.
     */
    public synchronized void clearAndStartDownload(DbConnection connection, DatabaseHelper helper, int bookId, int bookshelf) {
        clearMediaLists();
        stopAndRemoveTask(connection, helper, bookId, bookshelf, false);
    }

    //add a new task and start downloading
    public synchronized void addTaskAndStart(DbConnection connection, DatabaseHelper helper, int bookId, int bookshelf, int bookType, boolean isEncrypted, boolean isUpdating) {
        // When the running thread already holds this book, only its flags are merged and any open
        // request is answered with false; otherwise the fresh info goes to the tail and is started
        // or resumed. Any exception sends a failure broadcast and drops the book, passing bookType
        // as the stop type.
        try {
            DownloadInfo taskInfo = BookDao2.getInstance().getOrCreateDownloadInfo(helper, connection, bookId, bookshelf, isEncrypted, isUpdating);

            DownloadInfo t = getCurrentThreadTask();
            if (t == null || t.bookId != bookId) {
                prepareTaskDownload(connection, helper, taskInfo);
            } else {
                copyTaskFlags(taskInfo, t);
                resetTask(t);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            BroadcastHelper.notifyDownloadFailed(bookId);
            clearAndStartDownload(connection, helper, bookId, bookType);
        }
    }

    /**
     * Order: DB stop status first, then removal from activeTasks, and from pendingTasks only when
     * isUpdating. Example: active [A,B], thread on B. Stopping A removes it and leaves the thread
     * on B alone; stopping B, or any active book while no thread exists, calls
     * startDownloadIfAllowed with isUpdating.
     */
    public synchronized void stopAndRemoveTask(DbConnection connection, DatabaseHelper helper, int bookId, int bookType, boolean isUpdating) {
        try {
            if (false) {
                throw (SQLException) null;
            }
            //stop DB
            stopDownloadTask(helper, bookId, bookType);

            //remove from active, not null means the task was active
            DownloadInfo removeInfo = removeActiveTask(bookId);

            // Only the updating path also clears a parked copy, so a plain stop leaves it to come
            // back through processPendingTasks.
            if (isUpdating) removePendingTask(bookId);

            if (removeInfo != null) {
                boolean isCurrentTask = false;
                DownloadInfo t = getCurrentThreadTask();
                if (t != null) isCurrentTask = t.bookId == bookId;
                if (isCurrentTask || t == null) startDownloadIfAllowed(connection, helper, isUpdating);
            }

        } catch (SQLException e) {
            ErrorLogger.log(e);
        }
    }

    //start a task
    public synchronized void startTaskIfActive(DbConnection connection, DatabaseHelper helper, DownloadInfo taskInfo) {
        // A task removed from activeTasks in the meantime is ignored, so late callbacks cannot
        // start a dropped book.
        if (!isTaskActive(taskInfo)) return;

        startTaskWithDb(connection, helper, taskInfo);
    }

    /**
     * Stores the resume offset, then writes status 0 for the book (types 0 and 1) or the course
     * (BookTypes.isTwoToFour types). With a positive offset and status 0 stored, a later
     * startOrResumeTask takes the resume branch: offset 2048 and status 0 pass neither offset <= 0
     * nor status == 1. Tasks no longer active are skipped, and any failure drops the task and
     * moves the queue on.
     */
    public synchronized void continueTaskWithOffset(DbConnection connection, DatabaseHelper helper, DownloadInfo downloadInfo, long offset) {

        if (!isTaskActive(downloadInfo)) return;

        try {
            boolean is2To4 = BookTypes.isTwoToFour(downloadInfo.userId);

            if (downloadInfo.userId == 0 || downloadInfo.userId == 1) {
                //Set PDF info table size
                PdfPageInfo pdfPageInfo = BookDao2.getInstance().getBookInfo(helper, downloadInfo.bookId);
                BookDao2.getInstance().insertDownloadFileList(helper, downloadInfo, pdfPageInfo);

                //set pdf info table offset
                BookDao2.getInstance().updateBookUpdateTime(helper, downloadInfo.bookId, offset);

                //set pdf file table entry count
                BookDao2.getInstance().updateBookUpdateStatus(helper, downloadInfo.bookId, 0);

                //start download
                if (downloadInfo.userId == 0) {
                    // Types 0 and 1 show 10% once the file list and offset are stored; other types
                    // send no progress here.
                    broadcastPdfProgress(downloadInfo.bookId, 10);
                } else if (downloadInfo.userId == 1) {
                    broadcastEpubProgress(downloadInfo.bookId, 10);
                }
            } else if (is2To4) {
                CourseData cd = BookDao2.getInstance().getCourseData(helper, downloadInfo.bookId);

                //set media info table size
                BookDao2.getInstance().updateCourseLesson(helper, downloadInfo.bookId, cd);

                //set media info table offset
                BookDao2.getInstance().updateCourseUpdateTime(helper, downloadInfo.bookId, offset);

                //set media info table media entry count
                BookDao2.getInstance().updateCourseUpdateStatus(helper, downloadInfo.bookId, 0);
            }

            // Writes the per-type media or lesson status before the thread starts: course types
            // through applyTaskStatusToDb, type 0 through updateDownloadState.
            if (is2To4) {
                applyTaskStatusToDb(helper, downloadInfo);
            } else if (downloadInfo.userId == 0) {
                updateDownloadState(helper, downloadInfo);
            }

            //is the last one running
            resumeTask(connection, helper, downloadInfo);

        } catch (Exception e) {
            ErrorLogger.log(e);
            clearAndStartDownload(connection, helper, downloadInfo.bookId, downloadInfo.companyId);
        }
    }

    //start OR resume a task
    private synchronized void startOrResumeTask(DbConnection connection, DatabaseHelper helper, DownloadInfo taskInfo) {
        // Types 0 and 1 read their stored offset and status from the book tables, every other type
        // from the course tables.
        long offset;
        int countRead;
        if (taskInfo.userId == 0 || taskInfo.userId == 1) {
            //get offsets
            offset = BookDao2.getInstance().getBookUpdateTime(helper, taskInfo.bookId);
            countRead = BookDao2.getInstance().getBookUpdateStatus(helper, taskInfo.bookId);
        } else {
            //get offsets
            offset = BookDao2.getInstance().getCourseUpdateTime(helper, taskInfo.bookId);
            countRead = BookDao2.getInstance().getCourseUpdateStatus(helper, taskInfo.bookId);
        }

        // No stored offset (zero or negative) or a stored status of 1 means a fresh start;
        // anything else resumes, through BookDataLoader.syncBookUpdate for update tasks and
        // handleTaskState for the rest.
        if (offset <= 0 || countRead == 1) {
            startTaskIfActive(connection, helper, taskInfo);
        } else {
            if (taskInfo.isUpdate) { //update book data
                BookDataLoader.getInstance().syncBookUpdate(taskInfo, offset, false);
            } else { //others
                handleTaskState(connection, helper, taskInfo);
            }
        }
    }

    /**
     * Returns at once for tasks no longer in activeTasks. For downloadState 3, type 0 is checked
     * on its page files and other types on ViewerManager readiness; any open request is answered
     * with the all-files-complete result, or with false when type 0 pages are missing. Tasks not
     * in state 3 get 10% progress (types 0 and 1), ready and waiting marks, their per-type DB
     * status, and then resumeTask.
     */
    public synchronized void handleTaskState(DbConnection connection, DatabaseHelper helper, DownloadInfo taskInfo) {
        if (!isTaskActive(taskInfo)) return;
        if (taskInfo.downloadState == 3) { //is already downloaded

            if (taskInfo.userId == 0) {
                // Missing page files mean the book cannot open, so it leaves the active list and
                // is not resumed here.
                if (!BookDao2.getInstance().isPageFilesComplete(helper, taskInfo.bookId)) { //can not open, need download again
                    //remove from active
                    removeActiveTask(taskInfo.bookId);

                    //reset
                    resetTaskIfUpdating(taskInfo, true);
                } else { //can open
                    resumeTask(connection, helper, taskInfo);
                    resetTaskIfUpdating(taskInfo, BookDao2.getInstance().isAllFilesComplete(helper, taskInfo.bookId));
                }
            } else { //other book
                // The thread is resumed only when the viewer reports the item not ready; a ready
                // item is left as it is.
                if (!ViewerManager.getInstance().isItemReady(connection, helper, taskInfo.bookId, taskInfo.userId)) {
                    resumeTask(connection, helper, taskInfo);
                }
                //reset
                resetTaskIfUpdating(taskInfo, BookDao2.getInstance().isAllFilesComplete(helper, taskInfo.bookId));
            }
        } else { //not downloaded
            if (taskInfo.userId == 0) {
                broadcastPdfProgress(taskInfo.bookId, 10);
            } else if (taskInfo.userId == 1) {
                broadcastEpubProgress(taskInfo.bookId, 10);
            }

            try {
                if (false) {
                    throw (SQLException) null;
                }
                //Ready
                markReady(helper, taskInfo);

                //Waiting
                setTaskWaiting(helper, taskInfo.downloadState, taskInfo.bookId, taskInfo.companyId);

                if (BookTypes.isTwoToFour(taskInfo.userId)) {
                    applyTaskStatusToDb(helper, taskInfo);
                } else if (taskInfo.userId == 0) {
                    updateDownloadState(helper, taskInfo);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // resumeTask runs this task only if it is the last active one; otherwise it stays
            // queued in the waiting state set above.
            resumeTask(connection, helper, taskInfo);
        }
    }

    /**
     * Only the last active task may run; any other returns silently and waits its turn.
     * resumeCurrentTask stops a thread on another book and marks that book waiting,
     * startThreadForTask then replaces the thread, and any open request is answered with whether
     * all files are complete.
     */
    private void resumeTask(DbConnection connection, DatabaseHelper helper, DownloadInfo downloadInfo) {
        if (!isLastActiveTask(downloadInfo)) {
            return;
        }

        resumeCurrentTask(helper, downloadInfo.bookId);

        try {
            if (false) {
                throw (SQLException) null;
            }
            startThreadForTask(helper, downloadInfo);
            resetTaskIfUpdating(downloadInfo, BookDao2.getInstance().isAllFilesComplete(helper, downloadInfo.bookId));
        } catch (SQLException e) {
            ErrorLogger.log(e);
            clearAndStartDownload(connection, helper, downloadInfo.bookId, downloadInfo.companyId);
        }
    }

    /**
     * Offline parks every active task and the thread's task in pendingTasks through stopAllTasks.
     * Online, a finished book is marked complete and an unfinished one stopped; in both cases it
     * leaves activeTasks and the next task is started.
     */
    public synchronized void queueTaskOrSkip(DbConnection connection, DatabaseHelper helper, DownloadInfo downloadInfo) {
        if (!ServerApi.isNetworkAvailable()) {
            //Reset task
            resetTasks(helper, true);
        } else { //queue
            startTaskWithCheck(helper, downloadInfo, true);
            removeActiveTask(downloadInfo.bookId);
            startDownload(connection, helper);
        }
    }

    /**
     * Each book not at status 3 is marked ready and waiting and appended to the tail, so the last
     * such book in the list ends up last active. Every id, finished or not, goes into the comma
     * list used for the check below.
     */
    public synchronized void startTasksFromList(DbConnection connection, DatabaseHelper helper, ArrayList<BookItem> books) {
        StringBuilder ids = new StringBuilder();

        for (BookItem b : books) {
            DownloadInfo di = BookDao2.getInstance().getOrCreateDownloadInfo(helper, connection, b.id, b.type, true, false);

            if (b.downloadStatus != 3) {
                markReady(helper, di);
                setTaskWaiting(helper, di.downloadState, di.bookId, di.companyId);
                addTaskToActive(di, true);
            }

            ids.append(b.id).append(",");
        }

        DownloadInfo t = getCurrentThreadTask();
        // The ids are matched whole: ",12,5," holds ",5," but not ",2,".
        boolean bIds = t == null || !("," + ids).contains("," + t.bookId + ",");

        // A thread already working on one of the listed books is left alone; otherwise the last
        // active task is started or resumed, and with an empty active list nothing happens.
        if (bIds && getLastActiveTask() != null) {
            startOrResumeTask(connection, helper, getLastActiveTask());
        }
    }

    /**
     * Books leave activeTasks at once, but their DB stop status is written later in the
     * background. If the running book is listed, or no thread exists, the thread is stopped with
     * status 1 and the next task is picked.
     */
    public synchronized void stopTasksFromList(final DbConnection connection, final DatabaseHelper helper, final ArrayList<BookItem> books, int type) {
        StringBuilder ids = new StringBuilder();

        for (BookItem b : books) {
            removeActiveTask(b.id);
            ids.append(b.id).append(",");
        }

        DownloadInfo t = getCurrentThreadTask();
        if (t != null) {
            if (("," + ids).contains("," + t.bookId + ",")) {
                startDownload(connection, helper);
            }
        } else {
            startDownload(connection, helper);
        }

        stopLessonsInBackground(books, type);
    }

    /**
     * Runs after a 500 ms sleep on the executor, without the singleton lock; an interrupt is
     * logged and the stop still runs. Only books with downloadStatus 1 or 4 get the stop status,
     * and all of them use the same type.
     */
    private void stopLessonsInBackground(final ArrayList<BookItem> books, final int type) {
        VVPApplication.instance.executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    ErrorLogger.log(e);
                }
                final DatabaseHelper helper = ExtraDbSessionHolder.getInstance().openDatabase();
                try {
                    if (false) {
                        throw (SQLException) null;
                    }
                    for (BookItem b : books) {
                        if (b.downloadStatus == 1 || b.downloadStatus == 4) {
                            stopDownloadTask(helper, b.id, type);
                        }
                    }
                } catch (SQLException e) {
                    ErrorLogger.log(e);
                } finally {
                    ExtraDbSessionHolder.getInstance().closeDatabase();
                }
            }
        });
    }

    //as ordered list
    private synchronized void addTaskToActive(DownloadInfo downloadInfo, boolean isTail) {
        // Removing first keeps each task at most once, so adding again moves it. Example: [A,B,C]
        // with B added at the tail gives [A,C,B]; B added at the head gives [B,A,C].
        if (activeTasks.contains(downloadInfo)) {
            activeTasks.remove(downloadInfo);
        }
        if (isTail) {
            activeTasks.add(downloadInfo);
        } else {
            activeTasks.add(0, downloadInfo);
        }
    }

    /**
     * Null when the list is empty, otherwise the element downloadNextTask treats as next.
     */
    private synchronized DownloadInfo getLastActiveTask() {
        int index = activeTasks.size() - 1;
        return index >= 0 ? activeTasks.get(index) : null;
    }

    /**
     * Compares bookId, not the object, so another DownloadInfo for the same book also counts as
     * last.
     */
    public synchronized boolean isLastActiveTask(DownloadInfo downloadInfo) {
        int index = activeTasks.size() - 1;
        return index >= 0 && activeTasks.get(index).bookId == downloadInfo.bookId;
    }

    /**
     * Null when no thread is set; a thread that has finished but was never cleared still reports
     * its task.
     */
    public synchronized DownloadInfo getCurrentThreadTask() {
        return downloadThread != null ? downloadThread.getTask() : null;
    }

    /**
     * Removes only the first entry with this bookId. A non-null result tells callers such as
     * stopAndRemoveTask that the book was active.
     */
    private synchronized DownloadInfo removeActiveTask(int id) {
        DownloadInfo di = null;
        int size = activeTasks.size();

        for (int i = 0; i < size; i++) {
            if (activeTasks.get(i).bookId == id) {
                di = activeTasks.remove(i);
                break;
            }
        }
        return di;
    }

    /**
     * Same as removeActiveTask for pendingTasks; it has no lock of its own and is called from the
     * synchronized stopAndRemoveTask.
     */
    private DownloadInfo removePendingTask(int id) {
        DownloadInfo di = null;
        int size = pendingTasks.size();

        for (int i = 0; i < size; i++) {
            if (pendingTasks.get(i).bookId == id) {
                di = pendingTasks.remove(i);
                break;
            }
        }
        return di;
    }

    /**
     * Passes false, so startDownloadIfAllowed always goes on to downloadNextTask: !(false &&
     * anything) is true.
     */
    private synchronized void startDownload(DbConnection connection, DatabaseHelper helper) {
        startDownloadIfAllowed(connection, helper, false);
    }

    private void clearMediaLists() {
        failedMedia.clear();
        waitingMedia.clear();
    }

    /**
     * downloadThread must be non-null. The lists are replaced only when the thread has something
     * queued; if both queues are empty, the previous lists are kept.
     */
    private void syncMediaListsFromThread() {
        if (!downloadThread.waitingQueue.isEmpty() || !downloadThread.pendingQueue.isEmpty()) {
            clearMediaLists();

            if (!downloadThread.waitingQueue.isEmpty()) {
                failedMedia.addAll(downloadThread.waitingQueue);
            }

            if (!downloadThread.pendingQueue.isEmpty()) {
                waitingMedia.addAll(downloadThread.pendingQueue);
            }
        }
    }

    /**
     * Only books still active and not yet in state 3 get status 1 in the DB and a download_start
     * broadcast with progress 0.
     */
    public void broadcastDownloadStart(DatabaseHelper helper, int downloadState, int bookId, int companyId) {
        if (isTaskActiveById(bookId) && downloadState != 3) {
            BookDao2.getInstance().updateDownloadPdfStatus(helper, bookId, companyId, 1);
            sendProgressBroadcast("download_start", bookId, 0);
        }
    }

    /**
     * The lesson notify methods write a lesson status and send a matching action; the numbers
     * follow broadcastDownloadType's mapping: 1 start, 2 stop, 3 ok, 4 wait, 5 error. eventType is
     * sent as the lesson number.
     */
    public void notifyLessonDownloadStart(final DatabaseHelper helper, int cid, int eventType) {
        BookDao2.getInstance().updateLessonStatusByNo(helper, 1, cid, eventType);
        String action = "lesson_download_start";
        Intent intent = new Intent(action);
        intent.putExtra("KEY_PARAM_COURSE_ID", cid);
        intent.putExtra("KEY_PARAM_LESSON_NO", eventType);
        BroadcastHelper.sendBroadcast(intent);
    }

    public void notifyLessonStop(final DatabaseHelper helper, int cid, int eventType) {
        BookDao2.getInstance().updateLessonStatusByNo(helper, 2, cid, eventType);
        String action = "lesson_download_stop";
        Intent intent = new Intent(action);
        intent.putExtra("KEY_PARAM_COURSE_ID", cid);
        intent.putExtra("KEY_PARAM_LESSON_NO", eventType);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * Stores the percent before broadcasting it, so a receiver reading the DB sees at least the
     * value it was sent.
     */
    public void notifyLessonProgress(final DatabaseHelper helper, int cid, int eventType, int percent) {
        BookDao2.getInstance().updateLessonDownloadProgress(helper, cid, eventType, percent);
        String action = "lesson_download_update_progress";
        Intent intent = new Intent(action);
        intent.putExtra("KEY_PARAM_COURSE_ID", cid);
        intent.putExtra("KEY_PARAM_LESSON_NO", eventType);
        intent.putExtra("KEY_PARAM_LESSON_PROGRESS", percent);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * Uses the same action as notifyLessonProgress but different extras (book id, partIndex as
     * media id, float progress) and writes nothing to the DB, so receivers must tell the two apart
     * by their extras.
     */
    public void notifyLessonMediaSizeProgress(FileInfo fi, float singleVideoProgress) {
        String action = "lesson_download_update_progress";
        Intent intent = new Intent(action);
        intent.putExtra("KEY_BOOK_ID", fi.bookId);
        intent.putExtra("KEY_MEDIA_ID", fi.partIndex);
        intent.putExtra("KEY_SINGLE_VIDEO_PROGRESS", singleVideoProgress);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * Writes status 3 and progress 100, so a finished lesson never keeps a partial percent.
     */
    public void notifyLessonDownloadSuc(final DatabaseHelper helper, int cid, int eventType) {
        BookDao2.getInstance().updateLessonStatusByNo(helper, 3, cid, eventType);
        BookDao2.getInstance().updateLessonDownloadProgress(helper, cid, eventType, 100);
        String action = "lesson_download_ok";
        Intent intent = new Intent(action);
        intent.putExtra("KEY_PARAM_COURSE_ID", cid);
        intent.putExtra("KEY_PARAM_LESSON_NO", eventType);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * Status 4 with lesson_download_wait; startLessonDownloadAsync calls it once the network check
     * passes.
     */
    public void notifyLessonDownloadWait(final DatabaseHelper helper, int cid, int eventType) {
        BookDao2.getInstance().updateLessonStatusByNo(helper, 4, cid, eventType);
        String action = "lesson_download_wait";
        Intent intent = new Intent(action);
        intent.putExtra("KEY_PARAM_COURSE_ID", cid);
        intent.putExtra("KEY_PARAM_LESSON_NO", eventType);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * Status 5 with lesson_download_error; used when the network is off or starting a lesson
     * fails.
     */
    public void notifyLessonError(final DatabaseHelper helper, int cid, int eventType) {
        BookDao2.getInstance().updateLessonStatusByNo(helper, 5, cid, eventType);
        String action = "lesson_download_error";
        Intent intent = new Intent(action);
        intent.putExtra("KEY_PARAM_COURSE_ID", cid);
        intent.putExtra("KEY_PARAM_LESSON_NO", eventType);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * The DB is written for any dbStatus, but a broadcast goes out only for 1 to 5; any other
     * value leaves the action empty and sends nothing. bookType is sent as KEY_MEDIA_ID, unlike
     * the course and lesson keys of the notify methods.
     */
    public void broadcastDownloadType(final DatabaseHelper helper, int dbStatus, int bookId, int bookType) {
        BookDao2.getInstance().updateMediaFileState(helper, dbStatus, bookId, bookType);
        String action = "";
        switch (dbStatus) {
            case 4:
                action = "lesson_download_wait";
                break;
            case 1:
                action = "lesson_download_start";
                break;
            case 3:
                action = "lesson_download_ok";
                break;
            case 5:
                action = "lesson_download_error";
                break;
            case 2:
                action = "lesson_download_stop";
                break;
        }
        if (!TextUtils.isEmpty(action)) {
            Intent intent = new Intent(action);
            intent.putExtra("KEY_BOOK_ID", bookId);
            intent.putExtra("KEY_MEDIA_ID", bookType);
            BroadcastHelper.sendBroadcast(intent);
        }
    }

    /**
     * Every book-level broadcast shares these two extras; callers that send no progress pass 0.
     */
    private void sendProgressBroadcast(String action, int bookId, int progress) {
        Intent intent = new Intent(action);
        intent.putExtra("key_download_id", bookId);
        intent.putExtra("key_download_progress", progress);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * Only delegates to runDownloadTask.
     */
    private void startTaskWithDb(DbConnection connection, DatabaseHelper helper, DownloadInfo taskInfo) {
        runDownloadTask(connection, helper, taskInfo);
    }

    /**
     * Marks the task ready, sends 0% for types 0 and 1, marks it waiting, then hands it to
     * BookDataLoader.downloadBookDetail. An SQLException sends a failure broadcast and drops the
     * book so the queue can move on.
     */
    private void runDownloadTask(DbConnection connection, DatabaseHelper helper, DownloadInfo taskInfo) {
        try {
            if (false) {
                throw (SQLException) null;
            }
            //Ready
            markReady(helper, taskInfo);

            if (taskInfo.userId == 0) {
                broadcastPdfProgress(taskInfo.bookId, 0);
            } else if (taskInfo.userId == 1) {
                broadcastEpubProgress(taskInfo.bookId, 0);
            }

            //Waiting
            setTaskWaiting(helper, taskInfo.downloadState, taskInfo.bookId, taskInfo.companyId);

            BookDataLoader.getInstance().downloadBookDetail(taskInfo);
        } catch (SQLException e) {
            ErrorLogger.log(e);
            BroadcastHelper.notifyDownloadFailed(taskInfo.bookId);
            clearAndStartDownload(connection, helper, taskInfo.bookId, taskInfo.companyId);
        }
    }

    /**
     * Type 3 returns with no DB write and no broadcast.
     */
    public void notifyDownloadProgress(DatabaseHelper helper, int bookType, int bookId, int bookshelfId, int progress) {
        if (bookType == 3) return;

        //Set DB
        BookDao2.getInstance().updateDownloadPdfProgress(helper, bookId, bookshelfId, progress);

        //sendBroadcast
        sendProgressBroadcast("download_update_progress", bookId, progress);
    }

    /**
     * Acts only when pageType is 0: it sets pageType to 3 and writes 3 as the stored progress. A
     * second call sees 3 and does nothing, so callers may call it more than once.
     */
    public void markReady(DatabaseHelper helper, DownloadInfo downloadInfo) {
        if (downloadInfo.pageType != 0) return;

        //Set DB
        try {
            if (false) {
                throw (SQLException) null;
            }
            downloadInfo.pageType = 3;
            BookDao2.getInstance().updateDownloadPdfProgress(helper, downloadInfo.bookId, downloadInfo.companyId, 3);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Books no longer active, and books already in state 3, are skipped; the rest get status 4 and
     * a download_wait broadcast.
     */
    private void setTaskWaiting(DatabaseHelper helper, int downloadState, int bookId, int bookshelfId) {
        if (!isTaskActiveById(bookId)) return;
        if (downloadState == 3) return;

        //Set DB
        BookDao2.getInstance().updateDownloadPdfStatus(helper, bookId, bookshelfId, 4);

        //sendBroadcast
        sendProgressBroadcast("download_wait", bookId, 0);
    }

    /**
     * Only values above 100 are clamped; 130 becomes 100, and negatives pass through unchanged.
     */
    public void broadcastPdfProgress(int bookId, int progress) {
        progress = progress > 100 ? 100 : progress;
        sendProgressBroadcast("download_pdf_loading_update_progress", bookId, progress);
    }

    public void broadcastEpubProgress(int bookId, int progress) {
        progress = progress > 100 ? 100 : progress;
        sendProgressBroadcast("download_epub_loading_update_progress", bookId, progress);
    }

    /**
     * Sends download_error with progress 0 and writes nothing to the DB.
     */
    public void notifyDownloadError(int bookId) {
        sendProgressBroadcast("download_error", bookId, 0);
    }

    /**
     * The update flag is checked before the type, so an update of type 3 or 4 takes the first
     * branch; types other than 2, 3 and 4 without the update flag change nothing.
     */
    private void applyTaskStatusToDb(DatabaseHelper helper, DownloadInfo info) {
        try {
            if (false) {
                throw (SQLException) null;
            }
            if (info.isUpdate || info.userId == 2) {
                BookDao2.getInstance().updateVideoLessonStatus(helper, info.bookId);
            } else if (info.userId == 3) {
                BookDao2.getInstance().resetLessonCommitStatus(helper, 4, info.bookId, 1);
            } else if (info.userId == 4) {
                BookDao2.getInstance().resetUnfinishedLessons(helper, info.bookId);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Update tasks reset the video media state; all others update the audio media state.
     */
    private void updateDownloadState(DatabaseHelper helper, DownloadInfo info) {
        try {
            if (false) {
                throw (SQLException) null;
            }
            if (info.isUpdate) {
                BookDao2.getInstance().resetVideoMediaState(helper, info.bookId);
            } else {
                BookDao2.getInstance().updateAudioMediaState(helper, info.bookId);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * No thread means nothing to do. A thread on another book is stopped with status 1; in both
     * cases the thread's own task is then marked ready and waiting, so the book it held shows as
     * queued, not stopped.
     */
    private void resumeCurrentTask(DatabaseHelper helper, int bookId) {
        DownloadInfo t = getCurrentThreadTask();
        if (t == null) return;
        if (t.bookId != bookId) {
            //Just stop the running thread
            handleThreadStop(helper, 1);
        }

        try {
            if (false) {
                throw (SQLException) null;
            }
            //Ready
            markReady(helper, t);

            //Waiting
            setTaskWaiting(helper, t.downloadState, t.bookId, t.companyId);

        } catch (SQLException e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Unlike createAndStartThread this does not add the task to activeTasks; its caller resumeTask
     * has already checked that the task is the last active one.
     */
    private void startThreadForTask(DatabaseHelper helper, DownloadInfo task) {
        handleThreadStop(helper, 2);
        downloadThread = new PdfDownloadThread(task);
        downloadThread.start();
    }

    /**
     * Books whose files are all complete are left untouched, with no status change and no
     * broadcast. Others get status 2, their course lessons stopped, and download_stop.
     */
    private void stopDownloadTask(DatabaseHelper h, int bookId, int type) {
        if (BookDao2.getInstance().isAllFilesComplete(h, bookId)) return;

        //Set DB
        BookDao2.getInstance().updateDownloadPdfStatus(h, bookId, type, 2);
        BookDao2.getInstance().stopCourseLessons(h, bookId);

        //send Broadcast
        sendProgressBroadcast("download_stop", bookId, 0);
    }

    /**
     * itemType 1 compares the item id directly; any other item is cast to Series and matched
     * through the decimal text of each active bookId, so such items must hold a Series or the cast
     * throws.
     */
    public boolean hasActiveTaskForEvent(BookshelfItem bookshelfItem) {
        for (DownloadInfo di : activeTasks) {
            if (bookshelfItem.itemType == 1) {
                if (di.bookId == bookshelfItem.item.id) {
                    return true;
                }
            } else {
                Series event = (Series) (bookshelfItem.item);
                if (event.bookIds.contains(String.valueOf(di.bookId))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only while a thread is set and not reporting itself stopped.
     */
    public boolean isThreadRunning() {
        return downloadThread != null && !downloadThread.isStopped();
    }

    /**
     * Asks the thread to stop, then for course types writes a lesson status: currentStatus 2
     * (thread being replaced or tasks parked) goes through setTaskStatus, any other value through
     * updateStatusByType. The field is set to null in every case, even when no thread was set.
     */
    public synchronized void handleThreadStop(DatabaseHelper helper, int currentStatus) {
        if (downloadThread != null) {
            downloadThread.stopDownload();

            //set status
            DownloadInfo t = downloadThread.getTask();
            boolean is2To4 = false;
            if (t != null) {
                is2To4 = BookTypes.isTwoToFour(t.userId);
            }

            if (is2To4) {
                try {
                    if (false) {
                        throw (SQLException) null;
                    }
                    if (currentStatus == 2) {
                        setTaskStatus(helper, t.bookId);
                    } else {
                        updateStatusByType(helper, t.bookId, t.userId);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        //stop thread
        downloadThread = null;
    }

    /**
     * Type 3 resets the course lesson status, type 2 gets the same commit reset as setTaskStatus,
     * and every other type has its course lessons stopped.
     */
    private void updateStatusByType(DatabaseHelper helper, int bookId, int bookType) {
        if (bookType == 3) {
            BookDao2.getInstance().resetCourseLessonStatus(helper, bookId);
        } else if (bookType == 2) {
            BookDao2.getInstance().resetLessonCommitStatus(helper, 4, bookId, 1);
        } else {
            BookDao2.getInstance().stopCourseLessons(helper, bookId);
        }
    }

    /**
     * Used on the status-2 path of handleThreadStop for every course type.
     */
    private void setTaskStatus(DatabaseHelper helper, int bookId) {
        BookDao2.getInstance().resetLessonCommitStatus(helper, 4, bookId, 1);
    }

    /**
     * The thread is always stopped with status 1. The next task then starts unless
     * canStartWithoutLogin is true and the session is valid: false runs it, true with a valid
     * session skips it, true with an invalid session runs it.
     */
    private synchronized void startDownloadIfAllowed(DbConnection c, DatabaseHelper helper, boolean canStartWithoutLogin) {
        handleThreadStop(helper, 1);

        //Request
        if (!(canStartWithoutLogin && ServerApi.isSessionValid())) {
            downloadNextTask(c, helper);
        }
    }

    /**
     * Package-level entry to stopAllTasks; needAddBack is passed through unchanged.
     */
    void resetTasks(DatabaseHelper helper, boolean needAddBack) {
        stopAllTasks(helper, needAddBack);
    }

    /**
     * With addBack, each active book gets the stop status and is parked, the thread's queues are
     * copied into the media lists, and the thread's task is parked last. Example: pending [C],
     * active [A,B], thread on B gives pending [C,A,B]. Without addBack, pending and the media
     * lists are dropped. Both paths clear activeTasks and stop the thread, with status 2 or 1.
     */
    private void stopAllTasks(DatabaseHelper helper, boolean addBack) {

        try {
            synchronized (DownloadManager.getInstance()) {

                if (addBack) {
                    //send broadcast and update DB
                    for (DownloadInfo taskInfo : activeTasks) {
                        stopDownloadTask(helper, taskInfo.bookId, taskInfo.companyId);
                        addPendingTask(taskInfo);
                    }

                    if (downloadThread != null) {
                        DownloadInfo t = downloadThread.getTask();
                        syncMediaListsFromThread();
                        if (t != null) addPendingTask(t);
                    }
                } else {
                    pendingTasks.clear();
                    clearMediaLists();
                }
                activeTasks.clear();
                handleThreadStop(helper, addBack ? 2 : 1);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Has no lock of its own and relies on the caller holding it. Removing first moves an existing
     * entry to the end instead of listing it twice.
     */
    protected void addPendingTask(DownloadInfo t) {
        if (pendingTasks.contains(t)) {
            pendingTasks.remove(t);
        }
        pendingTasks.add(t);
    }

    /**
     * Three passes over the pending list. If any active task wants to be opened, every pending
     * task loses its open flag, and a pending task whose book is active takes that entry's open
     * flag and keeps either update flag. Flagged tasks go to the tail and run next, the rest to
     * the head. Example: active [X open], pending [A, B open] gives [B,A,X], so X still runs next.
     */
    private synchronized void processPendingTasks(DatabaseHelper helper) {
        //add back if necessary
        int pendingSize = pendingTasks.size();
        if (pendingSize > 0) {
            boolean hasUpdating = false;
            int activeSize = activeTasks.size();

            for (int i = 0; i < activeSize; i++) { //check if any active task is flagged to be opened
                DownloadInfo t = activeTasks.get(i);
                if (t.openAfterDownload) {
                    hasUpdating = true;
                    break;
                }
            }

            // With an empty active list this loop does not run, so the pending flags stay as they
            // were.
            for (int i = 0; i < activeSize; i++) {
                DownloadInfo at = activeTasks.get(i);
                for (int j = 0; j < pendingSize; j++) {
                    DownloadInfo pt = pendingTasks.get(j);
                    //if an active task holds the open flag, pending tasks drop it
                    if (hasUpdating) pt.openAfterDownload = false;

                    //the active table holds the most recent flags
                    if (at.bookId == pt.bookId) {
                        pt.isUpdate = pt.isUpdate || at.isUpdate;
                        pt.openAfterDownload = at.openAfterDownload;
                    }
                }
            }

            for (int i = 0; i < pendingSize; i++) {
                DownloadInfo t = pendingTasks.get(i);
                try {
                    //Ready
                    markReady(helper, t);

                    if (t.openAfterDownload) {
                        addTaskToActive(t, true);
                    } else {
                        addTaskToActive(t, false);
                    }
                    setTaskWaiting(helper, t.downloadState, t.bookId, t.companyId);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }

            // Emptied only after every task is re-added, so a failing markReady for one task does
            // not lose the others.
            pendingTasks.clear();
        }
    }

    /**
     * Reads completion from the DB, then applyTaskState sets the in-memory and DB state.
     */
    public synchronized void startTaskWithCheck(DatabaseHelper helper, DownloadInfo downloadInfo, boolean canStart) {
        boolean isDownloaded = BookDao2.getInstance().isAllFilesComplete(helper, downloadInfo.bookId);

        applyTaskState(helper, downloadInfo, canStart, isDownloaded);
    }

    /**
     * A finished book gets state 3, pageType 100, DB status 3, progress 100 and download_ok. An
     * unfinished one is stopped only when canStart is true; otherwise nothing changes.
     */
    private void applyTaskState(DatabaseHelper helper, DownloadInfo downloadInfo, boolean canStart, boolean isDownloaded) {
        if (isDownloaded) {
            //set As is done
            downloadInfo.downloadState = 3;
            downloadInfo.pageType = 100;
            markTaskComplete(helper, downloadInfo.bookId, downloadInfo.companyId);
        } else if (canStart) {
            stopDownloadTask(helper, downloadInfo.bookId, downloadInfo.companyId);
        }
    }

    /**
     * Writes the status before the progress and then broadcasts download_ok with progress 0.
     */
    private void markTaskComplete(DatabaseHelper helper, int taskId, int taskType) {
        BookDao2.getInstance().updateDownloadPdfStatus(helper, taskId, taskType, 3);
        BookDao2.getInstance().updateDownloadPdfProgress(helper, taskId, taskType, 100);
        sendProgressBroadcast("download_ok", taskId, 0);
    }

    /**
     * The update flag is only ever raised, never cleared. An open request moves the open flag to
     * the target's book alone among active tasks and then sets it on target, which need not be in
     * the list.
     */
    private synchronized void copyTaskFlags(DownloadInfo source, DownloadInfo target) {
        if (source.isUpdate) {
            target.isUpdate = true;
        }
        if (source.openAfterDownload) {
            for (DownloadInfo di : activeTasks) {
                di.openAfterDownload = di.bookId == target.bookId;
            }
            target.openAfterDownload = true;
        }
    }

    /**
     * An open request makes an active entry for the same book take every field of the new info
     * through copyFrom, and every other active entry lose its open flag. The new info is then
     * appended to the tail, so it is the last active task when startOrResumeTask runs.
     */
    private synchronized void prepareTaskDownload(DbConnection connection, DatabaseHelper helper, DownloadInfo taskInfo) {
        if (taskInfo.openAfterDownload) {
            for (DownloadInfo di : activeTasks) {
                if (di.bookId == taskInfo.bookId) {
                    di.copyFrom(taskInfo);
                } else {
                    di.openAfterDownload = false;
                }
            }
        }

        addTaskToActive(taskInfo, true);
        startOrResumeTask(connection, helper, taskInfo);
    }

    /**
     * If the task is flagged to be opened, clears the flag and broadcasts the notification with the final state.
     *
     * @param pdfInfo
     * @param finalState
     */
    public void resetTaskIfUpdating(DownloadInfo pdfInfo, boolean finalState) {
        // The flag is cleared before the broadcast, so a second call for the same task sends
        // nothing.
        if (pdfInfo.openAfterDownload) {
            pdfInfo.openAfterDownload = false;
            BroadcastHelper.notifyStopLoadOpenBookWithInfo(pdfInfo, finalState);
        }
    }

    /**
     * Always reports false as the final state, as when the running thread already holds the book.
     */
    public void resetTask(DownloadInfo info) {
        resetTaskIfUpdating(info, false);
    }

    /**
     * First match by bookId or null. It takes no lock, so resumeTaskAsync may read while another
     * thread edits the list.
     */
    public DownloadInfo getActiveTaskById(int id) {
        DownloadInfo di = null;

        int size = activeTasks.size();
        for (int i = 0; i < size; i++) {
            if (activeTasks.get(i).bookId == id) {
                di = activeTasks.get(i);
                break;
            }
        }

        return di;
    }

    /**
     * Same lookup over pendingTasks.
     */
    public DownloadInfo getPendingTaskById(int id) {
        DownloadInfo di = null;

        int size = pendingTasks.size();
        for (int i = 0; i < size; i++) {
            if (pendingTasks.get(i).bookId == id) {
                di = pendingTasks.get(i);
                break;
            }
        }

        return di;
    }

    /**
     * An empty bookIds returns false without scanning; otherwise the decimal text of each active
     * bookId is looked up in it.
     */
    public boolean hasActiveTaskInFilter(Series event) {
        if (!event.bookIds.isEmpty()) {
            for (DownloadInfo di : activeTasks) {
                if (event.bookIds.contains(String.valueOf(di.bookId))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Uses contains, so it depends on DownloadInfo equality, while isTaskActiveById matches bookId
     * only.
     */
    private boolean isTaskActive(DownloadInfo info) {
        return activeTasks.contains(info);
    }

    private boolean isTaskActiveById(int bookId) {
        for (DownloadInfo di : activeTasks) {
            if (di.bookId == bookId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only mediaResult 0 sets an action. Type 1 sends the image jump (page and media id) for
     * fileType 4, 5 or 6 and the PDF jump (page only) otherwise; type 2 sends the media jump for
     * any fileType but 8, with flags as the link id and retryCount as the event type. In every
     * other case the intent is still sent, with no action set.
     */
    public void sendJumpBroadcast(FileInfo fo, int type, int mediaResult) {
        Intent intent = new Intent();
        if (mediaResult == 0) {
            if (type == 1) {
                if (fo.fileType == 5 || fo.fileType == 4 || fo.fileType == 6) {
                    intent.setAction("com.bravano.vvportal.viewer.download.img.jump.over");
                    intent.putExtra("jumpPageNo", fo.fileId);
                    intent.putExtra("jumpMediaId", fo.partIndex);
                } else {
                    intent.setAction("com.bravano.vvportal.viewer.download.pdf.jump.over");
                    intent.putExtra("jumpPageNo", fo.fileId);
                }
            } else if (type == 2 && fo.fileType != 8) {
                intent.setAction("com.bravano.vvportal.viewer.download.media.jump.over");
                intent.putExtra("jumpLinkId", fo.flags);
                intent.putExtra("jumpEventType", fo.retryCount);
            }
        }
        BroadcastHelper.sendBroadcast(intent);
    }
}
