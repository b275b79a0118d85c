/*
 * Writes rows through BookDao2's insert and update methods and reads them back through its
 * getters, all on the viewer database. setUp installs member 5 as the user and opens the database
 * once per test, and tearDown closes it. The tests cover book info, menus, bookmarks, page music,
 * course read records, deletion by book and the upgrade's bulk update steps on an empty book list.
 */
package com.bravano.vvportal.database;

import android.database.Cursor;
import android.util.SparseArray;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.entity.KickMemberData;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.CourseItem;
import com.bravano.vvportal.viewer.pdf.info.BgmItem;
import com.bravano.vvportal.viewer.pdf.info.MediaItem;
import com.bravano.vvportal.viewer.pdf.info.PdfPageInfo;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaControlProvider;
import com.bravano.vvportal.viewer.pdf.outline.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BookDao2Test {

    /**
     * BookDao2 is a shared instance that takes the open DatabaseHelper as an argument on every
     * call.
     */
    private final BookDao2 dao = BookDao2.getInstance();
    private DatabaseHelper dh;

    @Before
    public void setUp() {
        KickMemberData member = new KickMemberData();
        member.id = 5;
        // Member 5 matches the member id that insertBookmark and updateCourseReadRecord receive
        // below.
        VVPApplication.instance.user = member;
        dh = ExtraDbSessionHolder.getInstance().openDatabase();
    }

    @After
    public void tearDown() {
        ExtraDbSessionHolder.getInstance().closeDatabase();
    }

    @Test
    public void bookRowsReadBack() {
        // This stores book 42 with 10 pages, big auth url "getAuthKey" and question text size 16.
        // The getters must return these values.
        dao.replaceBookInfo(dh, new PdfPageInfo(42, 10, 3, 1000L, 600, 800, 0, "", "", 0, 0, 1, 1, "font", "files",
                0, 0L, "zip", "big.pdf", "first", "map", "getAuthKey", "authmap", 0, 0, 0, 0, 0, 0L, 16));
        dao.insertBookmenus(dh, new ArrayList<>(Arrays.asList(new MenuItem(42, 1, 3, 0, "Chapter 1"))));
        dao.insertBookmark(dh, 42, 7, 5);
        dao.insertMediaList(dh, new ArrayList<>(Arrays.asList(new MediaItem(9, 2, "song.mp3", 100L, 42, "", 0))));
        // The last value, 4, matches the third argument of getBgmMediaProvider below, so this is
        // the row it finds.
        dao.insertBgms(dh, new ArrayList<>(Arrays.asList(new BgmItem(1, 42, 9, "2", "8", 4))));

        PdfPageInfo info = dao.getBookInfo(dh, 42);
        assertEquals(10, info.pageCount);
        assertEquals("getAuthKey", info.bigAuthUrl);
        assertEquals(16, info.questionTextSize);
        SparseArray<Object> menus = dao.getBookMenus(dh, 42);
        // Index 0 of the SparseArray holds the list of menu items.
        assertEquals("Chapter 1", ((ArrayList<MenuItem>) menus.get(0)).get(0).value);
        assertEquals(Arrays.asList(7), dao.getBookmarkPages(dh, 42, 5));
        MediaControlProvider music = dao.getBgmMediaProvider(dh, 42, 4);
        assertEquals("9", music.mediaList.get(0).get("KEY_MEDIA_ID"));
        assertEquals("8", music.mediaList.get(0).get("KEY_END_TIME"));
        // The file name is built from the stored media, so the test only requires it to be
        // non-empty.
        assertTrue(music.mediaList.get(0).get("KEY_FILE_NAME").length() > 0);
    }

    /** The most recent read position of a lesson is the one a course opens at. */
    @Test
    public void courseKeepsLatestReadPosition() {
        dao.updateCourseInfo(dh, new CourseData(50, 2, "Course", "", "", "", 0L, 1, 1, 0L, null, null, 1));
        dao.insertLessons(dh, new ArrayList<>(Arrays.asList(
                new CourseItem(500, 50, 2, 1, "Lesson 1", "l1.mp3", "", 0, 60000, 10L, 0, 0, 0, 0, 0, 0))));
        dao.updateCourseReadRecord(dh, 50, 5, 1, 1000, 100L);
        // The second record for the same lesson has a later time, 200. Its position, 2000, must be
        // the one the course returns.
        dao.updateCourseReadRecord(dh, 50, 5, 1, 2000, 200L);

        CourseData course = dao.getCourseData(dh, 50);
        assertEquals(2000, course.items.get(0).position);
    }

    /** Deleting a book removes its page music, and only its own. */
    @Test
    public void deleteBookDataRemovesItsPageMusic() {
        // The first row belongs to book 42. The second row has 42 as its first value but belongs
        // to book 99. The row for book 99 must survive, which shows that deletion uses the book id
        // and not the first value.
        dao.insertBgms(dh, new ArrayList<>(Arrays.asList(new BgmItem(1, 42, 9, "0", "5", 2), new BgmItem(42, 99, 9, "0", "5", 2))));

        dao.deleteBookData(dh, 42);

        assertEquals(0, count("bgm_book_id =?", "42"));
        assertEquals(1, count("bgm_book_id =?", "99"));
    }

    /**
     * With no book of type 0 stored, marking type 0's books for update and resetting their update
     * time (the upgrade's steps) leaves the other books' rows as they were.
     */
    @Test
    public void emptyBookListsLeaveOtherBooksAlone() {
        // Book 42 is stored with type 1, so the list of type 0 books below is empty.
        dao.replaceBookInfo(dh, new PdfPageInfo(42, 10, 3, 1000L, 600, 800, 0, "", "", 0, 0, 1, 1, "font", "files",
                1, 0L, "zip", "big.pdf", "first", "map", "getAuthKey", "authmap", 0, 0, 0, 0, 0, 0L, 16));
        dao.updateBookUpdateTime(dh, 42, 5000L);
        ArrayList<Integer> typeZero = dao.getBookIdsByType(dh, 0);

        dao.markBooksNeedUpdate(dh, typeZero);
        // With an empty list, neither step may touch any row. Book 42 keeps status 0 and update
        // time 5000.
        dao.resetBookUpdateTime(dh, typeZero);

        assertEquals(0, dao.getBookUpdateStatus(dh, 42));
        assertEquals(5000L, dao.getBookUpdateTime(dh, 42));
    }

    private int count(String where, String arg) {
        // book_page_bgm holds the page music rows that insertBgms writes.
        Cursor c = dh.query("book_page_bgm", null, where, new String[]{arg}, null, null, null);
        int n = c.getCount();
        dh.closeCursor(c);
        return n;
    }
}
