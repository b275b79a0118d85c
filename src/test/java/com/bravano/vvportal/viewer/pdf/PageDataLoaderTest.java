/*
 * Checks what PageDataLoader hands its ResultListener for book 42 from the local databases, with
 * and without a signed-in member. Before each test storeBook writes the book, one question, a
 * check status and a bookmark through both database sessions. Each test then sets or clears
 * VVPApplication.instance.user, runs the task, waits on it and idles the main looper so the
 * listener has filled delivered before the assertions read it.
 */
package com.bravano.vvportal.viewer.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.BookDao;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.KickMemberData;
import com.bravano.vvportal.viewer.questionbank.data.dao.CheckStatusDao;
import com.bravano.vvportal.viewer.questionbank.data.dao.QuestionDao;
import com.bravano.vvportal.viewer.questionbank.section.QuestionSection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PageDataLoaderTest {

    /**
     * Slots for the listener's page data, extra data, answer map and question map, in that order;
     * the type and flag it also receives are not kept.
     */
    private final Object[] delivered = new Object[4];

    @Before
    public void storeBook() {
        BookItem book = new BookItem();
        book.id = 42;
        book.name = "Atlas";
        // Both sessions are opened before any write because saveBook takes both, and the finally
        // closes each even if a save throws, so no session is left open for the next test.
        DbConnection conn = DbSessionManager.getInstance().openDatabase();
        DatabaseHelper db = ExtraDbSessionHolder.getInstance().openDatabase();
        try {
            BookDao.getInstance().saveBook(conn, db, book);
            // The check status keyed 3 and the bookmark holding 7 both carry 5, the id the member
            // test signs in with, and are what that test finds in the answer map and the extra
            // data.
            QuestionDao.getInstance().saveQuestions(db, new ArrayList<>(Arrays.asList(new QuestionSection(1, 42, 4, null, null))));
            CheckStatusDao.getInstance().saveCheckStatus(db, 42, 3, 5, true);
            BookDao2.getInstance().insertBookmark(db, 42, 7, 5);
        } finally {
            DbSessionManager.getInstance().closeDatabase();
            ExtraDbSessionHolder.getInstance().closeDatabase();
        }
    }

    /**
     * enabled is true in every call shown here, and the 0 passed to PageDataLoader is never
     * varied.
     */
    private void load(boolean enabled) throws Exception {
        PageDataLoader task = new PageDataLoader(new PageDataLoader.ResultListener() {
            @Override
            public void onDataReady(BookItem pageData, Object extraData, int type, boolean on,
                                    HashMap<Integer, Boolean> answers, HashMap<String, QuestionSection> questions) {
                delivered[0] = pageData;
                delivered[1] = extraData;
                delivered[2] = answers;
                delivered[3] = questions;
            }
        }, 42, 0, enabled);
        task.execute();
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bookWithQuestionsAndCheckedPagesLoadsForMember() throws Exception {
        KickMemberData member = new KickMemberData();
        member.id = 5;
        VVPApplication.instance.user = member;
        load(true);

        assertEquals("Atlas", ((BookItem) delivered[0]).name);
        // The bookmark stored with 7 comes back as a list holding just 7.
        assertEquals(Arrays.asList(7), delivered[1]);
        assertTrue(((HashMap<Integer, Boolean>) delivered[2]).get(3));
        assertTrue(((HashMap<String, QuestionSection>) delivered[3]).containsKey("1"));
    }

    @Test
    public void withoutMemberOnlyTheBookLoads() throws Exception {
        // With no user only the book is read: the answer and question maps arrive as null, not
        // empty.
        VVPApplication.instance.user = null;
        load(true);
        assertEquals(42, ((BookItem) delivered[0]).id);
        assertNull(delivered[2]);
        assertNull(delivered[3]);
    }
}
