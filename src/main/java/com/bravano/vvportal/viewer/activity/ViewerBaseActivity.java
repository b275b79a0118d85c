/*
 * Shared base for the viewer screens. It keeps the PDF and video loading tasks in a fragment
 * looked up by tag, so a recreated activity can pick up tasks that are still running: it attaches
 * itself as their listener in onCreate and onStart, and detaches when state is saved. Login and
 * purchase broadcasts are routed to abstract hooks that subclasses implement. On a fresh start it
 * hands the intent's book to the book data loader, together with the update time stored locally.
 * The open helpers choose the book or, for app type 4 with a series, the series, and show the
 * detail only when the network is available.
 */
package com.bravano.vvportal.viewer.activity;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.booksync.BookDataLoader;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.PeriodGoods;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.imagecache.DeviceUtil;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.viewer.ViewerItem;
import com.bravano.vvportal.viewer.audio.ViewerRetainFragment;
import com.bravano.vvportal.viewer.pdf.PageDataLoader;
import com.bravano.vvportal.viewer.video.LessonLoadTask;
import com.bravano.vvportal.worker.ContentDialogs;
import com.bravano.vvportal.worker.ViewerManager;
import com.bravano.vvportal.worker.ViewerSettingStat;

import java.util.ArrayList;

public abstract class ViewerBaseActivity extends BaseActivity2 implements PageDataLoader.ResultListener {

    /**
     * Handles only the two actions that registerReceiver adds to its filter; any other action
     * falls through and nothing happens.
     */
    class ViewerEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "viewer_login_success":
                    onLoginSuccess();
                    break;

                case "viewer_book_pay_success":
                    // Both extras default to -1 when absent, and that value is passed unchanged to
                    // onItemPurchased.
                    int id = intent.getIntExtra("key_detail_item_id", -1);
                    int type = intent.getIntExtra("key_detail_item_type", -1);
                    onItemPurchased(id, type);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Created by registerReceiver during onCreate and unregistered in onDestroy.
     */
    private ViewerEventReceiver receiver;

    // data
    public boolean nightMode;
    /**
     * Passed to ViewerManager.recordAccessTime on every state save; this class never assigns them,
     * so they hold whatever subclasses set, 0 by default.
     */
    public int lastPageIndex;
    public int lastSubIndex;

    // tasks
    protected PageDataLoader pdfTask;
    /**
     * Both task fields mirror the tasks stored in dataFragment: attachTasks reads them from there,
     * and each clear method nulls the fragment's copy and the field together.
     */
    protected LessonLoadTask videoTask;

    // fragment
    private ViewerRetainFragment dataFragment;

    /**
     * Called from the receiver when a viewer_login_success broadcast arrives.
     */
    protected abstract void onLoginSuccess();

    public abstract void onBookDataReady(BookItem bookItem);

    /**
     * Receives the item id and type from the purchase broadcast, each -1 when its extra was
     * missing.
     */
    protected abstract void onItemPurchased(int id, int type);

    /**
     * Clearing after cancelling removes the tasks from dataFragment as well, so a later
     * attachTasks cannot pick up a cancelled task.
     */
    private void cancelTasks() {
        if (pdfTask != null) {
            pdfTask.cancel(true);
        }
        clearPdfTask();
        if (videoTask != null) {
            videoTask.cancel(true);
        }
        clearVideoTask();
    }

    // take the running tasks from dataFragment and listen to them
    private void attachTasks() {
        videoTask = dataFragment.getVideoTask();
        if (videoTask != null) {
            videoTask.attachActivity(this);
        }

        pdfTask = dataFragment.getPdfTask();
        if (pdfTask != null) {
            pdfTask.setListener(this);
        }
    }

    // stop listening to the running tasks
    private void detachTasks() {
        if (videoTask != null) {
            videoTask.attachActivity(null);
        }
        if (pdfTask != null) {
            pdfTask.setListener(null);
        }
    }

    // init the store fragment to set and get values and task
    private void initDataFragment() {
        FragmentManager fm = getFragmentManager();
        // If a fragment with this tag already exists, as after the activity is recreated, it is
        // reused along with whatever tasks it holds.
        dataFragment = (ViewerRetainFragment) fm.findFragmentByTag("tag_frag_viewer_data");

        // not found: create and add the retained fragment
        if (dataFragment == null) {
            dataFragment = new ViewerRetainFragment();
            // commit is asynchronous, but dataFragment already points to the new instance, so
            // attachTasks can read it right away.
            fm.beginTransaction().add(dataFragment, "tag_frag_viewer_data").commit();
        }
    }

    /**
     * Listeners are detached before the tasks are cancelled, so this activity is no longer their
     * callback target when they stop; after that the quit broadcast is posted.
     */
    protected void releaseViewer() {
        ViewerManager.getInstance().setMediaIds(-1, -1, -1);
        detachTasks();
        cancelTasks();
        BroadcastHelper.postQuitViewer();
        ViewerManager.getInstance().recordAccessTime(-1, -1);
    }

    protected void releaseApp() {
        VVPApplication.instance.releaseResources();
    }

    /**
     * Uses getDataFragment, so it may only be called after onCreate has run initDataFragment;
     * cancelTasks relies on this too.
     */
    public void clearVideoTask() {
        getDataFragment().setVideoTask(null);
        videoTask = null;
    }

    /**
     * Same precondition as clearVideoTask: dataFragment must already be set.
     */
    public void clearPdfTask() {
        getDataFragment().setPdfTask(null);
        pdfTask = null;
    }

    public ViewerRetainFragment getDataFragment() {
        return dataFragment;
    }

    /**
     * Left empty, so channel and series changes are not handled at this level.
     */
    @Override
    protected void onItemChanged(Channel channel, Series series) {

    }

    protected void registerReceiver() {
        receiver = new ViewerEventReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("viewer_book_pay_success");
        filter.addAction("viewer_login_success");
        BroadcastHelper.registerReceiver(receiver, filter);
    }

    public void showPlaylist() {
        ContentDialogs.showPlaylistDialog(getFragmentManager());
    }

    /**
     * Without a network connection only the error is shown. Otherwise the detail opens and the
     * application's detailOpened and viewerStateChanged flags are set. Note that showBookDetail
     * takes startIndex third, right after type.
     */
    public void openBook(int id, int type, String name, String author, String pic, int pubType, String feedbackUrl, int startIndex, boolean openDetail, ArrayList<PeriodGoods> periodGoodsList, String shortName, String bookInfo) {
        if (ServerApi.isNetworkAvailable()) {
            showBookDetail(id, type, startIndex, name, author, pic, pubType, feedbackUrl, openDetail, periodGoodsList, null, shortName, bookInfo);
            VVPApplication.instance.detailOpened = true;
            VVPApplication.instance.viewerStateChanged = true;
        } else {
            showNetworkError();
        }
    }

    public void openViewerItem(ViewerItem viewerItem) {
        // Open BookActivity menus are closed before the detail is shown.
        if (this instanceof BookActivity) {
            ((BookActivity) this).closeMenus();
        }
        // pay type 4: open the owning series when there is one
        if (VVPApplication.instance.appInfo.type == 4 && viewerItem.series != null) {
            // A series is opened with type 2, startIndex -1, and an empty short name and book
            // info.
            openBook(viewerItem.series.id, 2, viewerItem.series.name, viewerItem.series.companyIdentifier, viewerItem.series.identifier, viewerItem.series.companyId, viewerItem.series.coverUrl, -1, true, viewerItem.series.periodGoodsList, "", "");
        } else {
            // A book is opened with type 1 and with its own short name.
            openBook(viewerItem.book.id, 1, viewerItem.book.name, viewerItem.book.companyIdentifier, viewerItem.book.identifier, viewerItem.book.companyId, viewerItem.book.coverUrl, viewerItem.book.type, true, viewerItem.book.periodGoodsList, viewerItem.book.shortName, "");
        }
    }

    /**
     * Shows the book dialog for the given page index and timestamp, and returns the dialog
     * helper's boolean result as it is.
     */
    public boolean openBookAt(BookItem bookItem, int index, long timestamp) {
        boolean cached = ContentDialogs.showBookDialog(
                DeviceUtil.getCoverUrl(bookItem.type, bookItem.companyIdentifier, bookItem.identifier, bookItem.coverUrl, false),
                bookItem.identifier, bookItem.name, getFragmentManager(), bookItem.id, bookItem.companyId, index, timestamp);
        return cached;
    }

    protected void openBookItem(BookItem bookItem, Series series, boolean openDetail) {
        // pay type 4: open the owning series when there is one
        if (VVPApplication.instance.appInfo.type == 4 && series != null) {
            // Same choice as in openViewerItem, except that the caller decides whether the detail
            // opens.
            openBook(series.id, 2, series.name, series.companyIdentifier, series.identifier, series.companyId, series.coverUrl, -1, openDetail, series.periodGoodsList, "", "");
        } else {
            openBook(bookItem.id, 1, bookItem.name, bookItem.companyIdentifier, bookItem.identifier, bookItem.companyId, bookItem.coverUrl, bookItem.type, openDetail, bookItem.periodGoodsList, bookItem.shortName, "");
        }
    }

    /**
     * Asks the shared BookDataLoader to check the book against the given update time.
     */
    protected void enqueueBook(BookItem bookItem, long timestamp) {
        BookDataLoader.getInstance().refreshBookInfo(bookItem, timestamp);
    }

    /**
     * Like openBook, this marks viewerStateChanged on the application.
     */
    public void changeScreenMode(boolean fullScreen) {
        if (this instanceof BookActivity) {
            ((BookActivity) this).closeMenus();
        }
        setScreenMode(fullScreen);
        VVPApplication.instance.viewerStateChanged = true;
    }

    /**
     * Persisted before the field is set; onCreate reads the persisted value, so the choice carries
     * over to the next viewer that is opened.
     */
    public void setNightMode(boolean night) {
        ViewerSettingStat.saveNightMode(night);
        nightMode = night;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nightMode = ViewerSettingStat.isNightMode();
        // 注册广播接收者
        registerReceiver();

        // initDataFragment must run before attachTasks, which reads the tasks from dataFragment.
        initDataFragment();
        attachTasks();
        // The book the loading screen handed over is checked for a newer version on the server,
        // against the update time stored when its files were fetched.
        BookItem book = (BookItem) getIntent().getSerializableExtra("KEY_BOOK_DATA");
        // Skipped when restoring saved state, so a recreation does not queue the same check again.
        if (savedInstanceState == null && book != null) {
            DatabaseHelper db = ExtraDbSessionHolder.getInstance().openDatabase();
            try {
                // Types 0 and 1 take the book update time and any other type takes the course
                // update time; for example, type 2 reads getCourseUpdateTime.
                enqueueBook(book, book.type == 0 || book.type == 1 ? BookDao2.getInstance().getBookUpdateTime(db, book.id)
                        : BookDao2.getInstance().getCourseUpdateTime(db, book.id));
            } finally {
                // The session is closed in finally, so a failed lookup still releases the database
                // opened above.
                ExtraDbSessionHolder.getInstance().closeDatabase();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-listens to running tasks when the same activity instance comes back.
        if (videoTask != null) {
            videoTask.attachActivity(this);
        }
        if (pdfTask != null) {
            pdfTask.setListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Only the receiver is released here; tasks are cancelled by releaseViewer, not by
        // destruction.
        super.onDestroy();
        BroadcastHelper.unregisterReceiver(receiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Listeners are dropped here because the activity may be destroyed and recreated; the next
        // onCreate or onStart reattaches them.
        detachTasks();

        // The last page and sub index are recorded with the access time on every state save.
        ViewerManager.getInstance().recordAccessTime(lastPageIndex, lastSubIndex);
    }
}
