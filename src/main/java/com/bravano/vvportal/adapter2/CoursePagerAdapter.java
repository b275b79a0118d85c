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

/**
 * Page 0 shows the book info. Page 1, present only when twoPages is true, shows the multimedia
 * playlist.
 */
public class CoursePagerAdapter extends FragmentPagerAdapter {

    private final boolean twoPages;
    private final BookInfo dataInfo;
    private final CourseData course;
    private final BookItem chapter;
    private final BookmarkListener menuListener;
    private final CategoryListener tabListener;
    private LessonListener viewerInfo;
    private final BookClickListener bookInfo;


    public CoursePagerAdapter(FragmentManager fm, boolean twoP, BookInfo dataInfo, CourseData courseData, BookItem chapter,
                              LessonListener viewerInfo, BookClickListener bookInfo, BookmarkListener bmListener, CategoryListener tListener) {
        super(fm);

        this.twoPages = twoP;
        this.course = courseData;
        this.chapter = chapter;
        this.dataInfo=dataInfo;
        this.viewerInfo = viewerInfo;
        this.bookInfo=bookInfo;

        this.menuListener = bmListener;
        this.tabListener = tListener;
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment f = null;
        if (position == 0) {
            // The listeners are set right after newInstance, on the new fragment only.
            f = GoodsDetailBookInfoFragment.newInstance(dataInfo);
            ((GoodsDetailBookInfoFragment) f).setListeners(bookInfo, menuListener, tabListener);
        } else {
            // The playlist is opened at 0 with the flag set to true.
            f = MultimediaPlaylistFragment.newInstance(course, chapter, 0, true);
            ((MultimediaPlaylistFragment) f).setListener(viewerInfo);
        }
        return f;
    }

    @Override
    public int getCount() {
        return twoPages ? 2 : 1;
    }
}
