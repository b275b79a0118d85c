/*
 * Supplies a ViewPager with one or two fragment pages for a course item. Page 0 is a
 * GoodsDetailBookInfoFragment built from the BookInfo and wired to the book-click, bookmark and
 * category listeners. Page 1 exists only when twoPages is true; it is a MultimediaPlaylistFragment
 * built from the course and book data and wired to the lesson listener. All inputs are fixed in
 * the constructor, and getCount and getItem only read them.
 */
package com.bravano.vvportal.adapter2;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.entity.BookInfo;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.fragment.GoodsDetailBookInfoFragment;
import com.bravano.vvportal.listener.BookClickListener;
import com.bravano.vvportal.listener.BookmarkListener;
import com.bravano.vvportal.listener.CategoryListener;
import com.bravano.vvportal.listener.LessonListener;
import com.bravano.vvportal.viewer.audio.MultimediaPlaylistFragment;
import com.bravano.vvportal.viewer.course.model.CourseData;

public class CoursePagerAdapter extends FragmentPagerAdapter {

    private final boolean twoPages;
    private final BookInfo dataInfo;
    private final CourseData course;
    private final BookItem bookData;
    private final BookmarkListener menuListener;
    private final CategoryListener tabListener;
    private LessonListener lessonListener;
    private final BookClickListener bookClickListener;


    public CoursePagerAdapter(FragmentManager fm, boolean twoPages, BookInfo dataInfo, CourseData courseData, BookItem bookData,
                              LessonListener lessonListener, BookClickListener bookClickListener, BookmarkListener bookmarkListener, CategoryListener tabListener) {
        super(fm);

        this.twoPages = twoPages;
        this.course = courseData;
        this.bookData = bookData;
        this.dataInfo=dataInfo;
        this.lessonListener = lessonListener;
        this.bookClickListener=bookClickListener;

        this.menuListener = bookmarkListener;
        this.tabListener = tabListener;
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment f = null;
        // Any position other than 0 yields the playlist page, so with twoPages false the pager
        // asks only for position 0 and never builds it.
        if (position == 0) {
            f = GoodsDetailBookInfoFragment.newInstance(dataInfo);
            ((GoodsDetailBookInfoFragment) f).setListeners(bookClickListener, menuListener, tabListener);
        } else {
            // FragmentPagerAdapter calls getItem only when the FragmentManager holds no fragment
            // for this position yet, so the listener is attached once, right after creation.
            f = MultimediaPlaylistFragment.newInstance(course, bookData, 0, true);
            ((MultimediaPlaylistFragment) f).setListener(lessonListener);
        }
        return f;
    }

    @Override
    public int getCount() {
        return twoPages ? 2 : 1;
    }
}
