/*
 * Loads the stored data for one book page off the main thread and hands it to a ResultListener.
 * loadData opens two database sessions and always reads the BookItem for pageIndex. Only when
 * enabled is true and a user is logged in does it also read a per-member list, the page check
 * states and the page's questions. It closes both sessions in finally. onPostExecute passes the
 * four-element array to applyResult, which keeps the values and calls deliverResult. Because the
 * result is kept, setListener can replay it to a listener attached after loading has finished.
 */
package com.bravano.vvportal.viewer.pdf;

import android.os.AsyncTask;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.database.BookDetailDao;
import com.bravano.vvportal.database.BookDao;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.viewer.questionbank.data.dao.CheckStatusDao;
import com.bravano.vvportal.viewer.questionbank.data.dao.QuestionDao;
import com.bravano.vvportal.viewer.questionbank.section.QuestionSection;

import java.util.ArrayList;
import java.util.HashMap;

public class PageDataLoader extends AsyncTask<Void, Void, Object[]> {

    public interface ResultListener {
        /**
         * 获取到page数据
         *
         * @param pageData  page data
         * @param enabled   可用
         */
        void onDataReady(BookItem pageData, Object extraData, int type, boolean enabled, HashMap<Integer, Boolean> questionAnswerMap, HashMap<String, QuestionSection> questionMap);
    }

    // page data
    private BookItem pageData;
    private Object extraData;
    /**
     * Check state per page index and the questions on the page, both filled only on the enabled,
     * logged-in path of loadData and null otherwise.
     */
    private HashMap<Integer, Boolean> pageStates;
    private HashMap<String, QuestionSection> questionMap;
    /**
     * Set in applyResult before the result is checked, so even a null or malformed result counts
     * as loaded and is replayed to later listeners as nulls.
     */
    private boolean loaded;

    // args
    private int pageIndex;
    private int type;
    // 可用
    private boolean enabled;

    // listener
    private ResultListener listener;

    public PageDataLoader(ResultListener l, int pageIndex, int type, boolean enabled) {
        this.listener = l;
        this.pageIndex = pageIndex;
        this.type = type;
        this.enabled = enabled;
    }

    /**
     * With no listener the result is only kept in the fields until setListener supplies one.
     */
    private void deliverResult(){
        if (null != listener) {
            listener.onDataReady(pageData, extraData, type,  enabled, pageStates, questionMap);
        }
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
        // Replays an already finished load immediately; before completion the listener is only
        // stored and gets called from applyResult.
        if(this.loaded)
            deliverResult();
    }

    @Override
    protected void onPostExecute(Object[] objects) {
        applyResult(objects);
    }

    protected void applyResult(Object[] result) {
    	loaded = true;
        // The length check matches the four-slot array built by loadData; on any other shape the
        // fields keep their previous values, which start as null.
        if(null != result && result.length == 4) {
            pageData = (BookItem) result[0];
            extraData = result[1];
            pageStates = (HashMap<Integer, Boolean>) result[2];
            questionMap = (HashMap<String, QuestionSection>) result[3];
        }
        deliverResult();
    }

    @Override
    protected Object[] doInBackground(Void... params) {
        return loadData(params);
    }

    protected Object[] loadData(Void... params) {

        // Both sessions are opened before the try and released in finally in the reverse order, so
        // each open is paired with a close even when a query throws.
        DatabaseHelper db = ExtraDbSessionHolder.getInstance().openDatabase();
        DbConnection session = DbSessionManager.getInstance().openDatabase();

        BookItem bookItem = null;
        ArrayList questionList = null;
        HashMap<Integer, Boolean> pageStates = null;
        HashMap<String, QuestionSection> questionMap = null;

        try {
            // Read regardless of enabled, so a disabled page still delivers its BookItem.
            bookItem = BookDao.getInstance().getBookItem(session , db, pageIndex);
            if (enabled) {
                // Without a logged-in user only bookItem is returned and the other three slots
                // stay null.
                if (null != VVPApplication.instance.user) {
                    int memberId = VVPApplication.instance.user.id;

                    BookDetailDao.updateBook(pageIndex);
                    // Type 1 (epub) loads the member's bookmarks and type 0 (pdf) the bookmarked pages; any
                    // other type leaves the list null.
                    if(type == 1) {
                        questionList = BookDao2.getInstance().getEpubBookmarks(db, pageIndex, memberId);
                    } else if(type == 0) {
                        questionList = BookDao2.getInstance().getBookmarkPages(db, pageIndex, memberId);
                    }
                    pageStates = CheckStatusDao.getInstance().queryCheckStatus(db, pageIndex, memberId);
                    questionMap = QuestionDao.getInstance().queryQuestions(db, pageIndex);
                }
            }
        } catch (Exception e) {
            // The exception is printed and whatever was read before it is still returned; for
            // example, if queryCheckStatus throws, the array holds bookItem and the list but null
            // maps.
            e.printStackTrace();
        } finally {
            DbSessionManager.getInstance().closeDatabase();
            ExtraDbSessionHolder.getInstance().closeDatabase();
        }

        // Slot order must match the indexes read in applyResult: slot 1 becomes extraData and slot
        // 2 becomes pageStates.
        return new Object[]{bookItem, questionList, pageStates, questionMap};
    }
}
