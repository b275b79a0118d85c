/*
 * Loads one book record by id on a background thread and hands it to a viewer activity on the main
 * thread. The result and a loaded flag stay on the task, so an activity attached after the load
 * finishes still receives the book through attachActivity. deliverToActivity is the single place
 * that calls onBookDataReady, and it does so only when both an activity and a non-null book are
 * present.
 */
package com.bravano.vvportal.viewer.video;

import android.os.AsyncTask;

import com.bravano.vvportal.database.BookDao;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.viewer.activity.ViewerBaseActivity;


/**
 * 按 ID 从数据库加载书籍数据
 */
public class LessonLoadTask extends AsyncTask<Integer, Object, BookItem> {

    ViewerBaseActivity activity;
    private BookItem result;
    private boolean loaded;

    public LessonLoadTask(ViewerBaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Tell Activity Data Ready.
     */
    private void deliverToActivity() {
        if (activity != null && result != null) {
            activity.onBookDataReady(result);
        }
    }

    /**
     * load data from db
     */
    @Override
    protected BookItem doInBackground(Integer... params) {
        // With no id passed, no database is opened and the task yields null, which
        // deliverToActivity then skips.
        if (params.length > 0) {
            DbConnection conn = DbSessionManager.getInstance().openDatabase();
            DatabaseHelper help = ExtraDbSessionHolder.getInstance().openDatabase();

            try {
                return BookDao.getInstance().getBookItem(conn, help, params[0]);
            } finally {
                // Both connections are closed whether the query returns or throws.
                DbSessionManager.getInstance().closeDatabase();
                ExtraDbSessionHolder.getInstance().closeDatabase();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(BookItem bookItem) {
        result = bookItem;
        // Set even when the book is null, so attachActivity can tell that loading has finished.
        loaded = true;

        deliverToActivity();
    }

    /**
     * Attach Activity. Tell Activity Data Ready.
     */
    public void attachActivity(ViewerBaseActivity activity) {
        this.activity = activity;
        if (loaded) {
            deliverToActivity();
        }
    }
}
