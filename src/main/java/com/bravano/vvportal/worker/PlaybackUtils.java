/*
 * Static helpers for the course media player. They map 1-based lesson numbers to indexes in the
 * course's item list and to rows of the playlist menu, keep lesson download state and progress
 * current in the CourseData passed in and redraw the matching playlist row, format playback time,
 * choose a cached or streamed video source, and save the current lesson and position through
 * ViewerManager. A download broadcast enters through applyLessonDownload, which checks the course
 * and lesson and sends progress to updateLessonProgress and other states to setLessonState;
 * readLessonStates loads the same two fields from the database.
 */
package com.bravano.vvportal.worker;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import android.widget.VideoView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.download.DownloadUtils;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.viewer.audio.MultimediaPlaylistFragment;
import com.bravano.vvportal.viewer.audio.VideoToolbarFragment;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.CourseItem;
import com.bravano.vvportal.viewer.course.model.CourseMenuItem;
import com.bravano.vvportal.viewer.course.plan.LessonPlan;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaybackUtils {
    /**
     * Turns a 1-based lesson number into a list index: 3 gives 2, 1 gives 0, and 0 stays 0 instead
     * of going negative.
     */
    public static int previousIndex(int i) {
        return i != 0 ? i - 1 : 0;
    }

    /**
     * Maps value from the range 0..maxSize onto screenSize, using float math so the ratio is not
     * truncated: 50 of 200 on 1080 gives round(0.25 * 1080) = 270.
     */
    public static int scaleValue(int value, int maxSize, int screenSize) {
        return Math.round((1f * value / maxSize) * screenSize);
    }

    public static void updateLessonProgress(int lessonIndex, int progress, BookItem bookItem, CourseData courseData, MultimediaPlaylistFragment playlistFragment) {
        // lessonIndex is a 1-based lesson number here; the update applies when BookshelfWorker
        // counts the book item as locked or when the lesson is at or below unlockedIndex.
        if (BookshelfWorker.isLockedBookItem(bookItem) || lessonIndex <= courseData.unlockedIndex) {
            int i = previousIndex(lessonIndex);
            CourseItem courseItem = courseData.items.get(i);
            courseItem.progress = progress;

            // Any progress below 100 marks the lesson as downloading (state 1); at 100 the state
            // is left unchanged.
            if (progress < 100 && courseItem.state != 1) {
                courseItem.state = 1;
            }

            if (playlistFragment != null) {
                // The playlist menu also holds section rows, so the lesson's row is found by
                // lesson number rather than by list index; -1 means the lesson is not shown.
                int idx = indexOfItemByNumber(playlistFragment.getLessons(), lessonIndex);
                if (idx >= 0) {
                    playlistFragment.refreshLessonItem(idx);
                }
            }
        }
    }

    public static CourseItem getLessonItem(CourseData courseData, int index) {
        int size = 0;
        if (courseData != null) {
            size = courseData.items.size();
            // Takes a zero-based index; an out-of-range index or null course data gives null
            // instead of throwing.
            if (index < 0 || index >= size) {
                return null;
            }

            return courseData.items.get(index);
        }

        return null;
    }

    public static int indexOfItemByNumber(ArrayList<CourseMenuItem> courseMenuItems, int number) {
        int size = courseMenuItems.size();
        if (!courseMenuItems.isEmpty()) {
            for (int i = 0; i < size; ++i) {
                CourseMenuItem courseMenuItem = courseMenuItems.get(i);
                if (courseMenuItem.lessonNo == number) {
                    return i;
                }
            }
        }

        return -1;
    }

    public static Intent addPlaybackExtras(Intent intent, BookItem bookItem, CourseData courseData, LessonPlan lessonPlan, Series series, boolean showPlaylist) {
        intent.putExtra("KEY_COURSE_DATA", courseData);
        intent.putExtra("KEY_BOOK_DATA", bookItem);
        intent.putExtra("KEY_SERIES_DATA", series);
        intent.putExtra("KEY_MEDIA_STATE_DATA", lessonPlan);
        intent.putExtra("KEY_MEDIA_OPEN_PLAYLIST", showPlaylist);
        // Returns the same intent so the call can be chained.
        return intent;
    }


    public static VideoToolbarFragment findVideoToolbar(FragmentManager fm) {
        return (VideoToolbarFragment) fm.findFragmentByTag("FRAG_VIDEO_TOOLBAR");
    }

    public static void addVideoToolbar(FragmentTransaction transaction, Fragment fragment) {
        // Commits the caller's transaction, so it must not be committed again; the tag is the one
        // findVideoToolbar looks up.
        transaction.add(R.id.frag_container_video_toolbar, fragment, "FRAG_VIDEO_TOOLBAR");
        transaction.commit();
    }

    public static void showTimeText(TextView textView, int timeMs) {
        // Shows whole seconds only: 125400 ms appears as "02:05"; minutes are not folded into
        // hours, so 3725 s appears as "62:05".
        displayTime(textView, timeMs / 1000);
    }

    private static void displayTime(TextView textView, int timeSecond) {
        int mm = timeSecond / 60;
        int ss = timeSecond % 60;

        String strTime = (mm < 10 ? "0" + mm : mm + "") + ":" + (ss < 10 ? "0" + ss : ss + "");
        textView.setText(strTime);
    }

    public static void saveCurrentIndexAt(CourseData courseData, int videoCurrentMs) {
        // Records the current lesson number, passed in two places, together with the playback
        // position and the current wall-clock time.
        ViewerManager.getInstance()
                .saveAnnotation(courseData.courseId,
                        VVPApplication.instance.user.id,
                        courseData.currentLessonNo,
                        videoCurrentMs,
                        System.currentTimeMillis(),
                        courseData.currentLessonNo);
    }

    private static File getCachedFile(int bookId, String name) {
        return FileCacheHelper.getHashedBookFile(bookId, name);
    }

    private static String formatPath(String name) {
        return DownloadUtils.getBookFilePath(name, 22);
    }

    public static void setVideoSource(VideoView videoView, CourseItem courseItem) {
        // courseId serves as the book id for the cache lookup; a copy that exists on disk plays
        // locally, and otherwise the video streams from the path DownloadUtils builds.
        File file = getCachedFile(courseItem.courseId, courseItem.fileUrl);

        if (file != null && file.exists()) {
            videoView.setVideoPath(file.getAbsolutePath());
        } else {
            videoView.setVideoURI(Uri.parse(formatPath(courseItem.fileUrl)));
        }
    }

    public static int indexOfSectionStart(ArrayList<CourseMenuItem> lessons, int sectionNo) {
        if (lessons != null) {
            for(int i = 0, size = lessons.size(); i < size; ++i) {
                CourseMenuItem menuItem = lessons.get(i);
                // Section headers are menu rows of type 2 numbered from 1, while sectionNo is
                // offset by one, so sectionNo 0 matches the header whose lessonNo is 1.
                if (menuItem.type == 2 && menuItem.lessonNo == sectionNo + 1) {
                    return i;
                }
            }
        }

        return -1;
    }

    public static CourseItem getNextItem(CourseData courseData, int currentIndex) {
        currentIndex += 1;
        if (courseData != null)
        {
            // Returns the item right after currentIndex when it exists: with five items, index 3
            // gives item 4 and index 4 gives null.
            for(int lastIndex = courseData.items.size() - 1; lastIndex != currentIndex - 1 && lastIndex >= currentIndex;) {
                return courseData.items.get(currentIndex);
            }
        }

        return null;
    }

    public static void setLessonState(int lessonIndex, int state, CourseData courseData, MultimediaPlaylistFragment multimediaPlaylistFragment) {
        // Uses the same 1-based to zero-based mapping as updateLessonProgress, but sets the state
        // without any lock check.
        int index = previousIndex(lessonIndex);
        CourseItem courseItem = courseData.items.get(index);
        courseItem.state = state;

        if (multimediaPlaylistFragment != null) {
            int lessonMenuIndex = indexOfItemByNumber(multimediaPlaylistFragment.getLessons(), lessonIndex);
            if (lessonMenuIndex >= 0) {
                multimediaPlaylistFragment.refreshLessonItem(lessonMenuIndex);
            }
        }
    }

    public static void setCurrentIndexAndSave(CourseData courseData, int index, int time) {
        // index is zero-based and currentLessonNo is 1-based, so both lesson arguments of the save
        // carry index + 1.
        courseData.currentLessonNo = index + 1;

        ViewerManager.getInstance()
                .saveAnnotation(courseData.courseId,
                        VVPApplication.instance.user.id,
                        index + 1,
                        time,
                        System.currentTimeMillis(),
                        courseData.currentLessonNo);
    }

    /**
     * The lesson download broadcasts, each at the index of the lesson state it sets (1 downloading,
     * 2 stopped, 3 done, 4 waiting, 5 failed); the progress one, at 0, is a downloading lesson too.
     */
    public static final List<String> LESSON_DOWNLOAD_ACTIONS = Arrays.asList("lesson_download_update_progress",
            "lesson_download_start", "lesson_download_stop", "lesson_download_ok", "lesson_download_wait", "lesson_download_error");

    /**
     * Takes the lessons' download states and progress as the database holds them now: a player
     * calls it once its download receiver listens, so a download that ended while it opened shows.
     */
    public static void readLessonStates(CourseData courseData) {
        DatabaseHelper db = ExtraDbSessionHolder.getInstance().openDatabase();
        try {
            CourseData stored = BookDao2.getInstance().getCourseData(db, courseData.courseId);
            // Copies only the positions both lists have, and nothing at all when the course is not
            // stored.
            for (int i = 0; stored != null && i < stored.items.size() && i < courseData.items.size(); i++) {
                courseData.items.get(i).state = stored.items.get(i).state;
                courseData.items.get(i).progress = stored.items.get(i).progress;
            }
        } finally {
            // Closing in finally keeps a failing query from leaving the database session open.
            ExtraDbSessionHolder.getInstance().closeDatabase();
        }
    }

    /**
     * Applies a lesson download broadcast to the course's lesson (and to the list shown, or null):
     * the state it set (its index in LESSON_DOWNLOAD_ACTIONS), or -1 for another course's lesson.
     */
    public static int applyLessonDownload(Intent intent, BookItem bookItem, CourseData courseData, MultimediaPlaylistFragment list) {
        int lessonNo = intent.getIntExtra("KEY_PARAM_LESSON_NO", -1);
        // lessonNo is 1-based and defaults to -1, so a broadcast without it maps to index -2 and
        // is ignored, as is one whose course id differs.
        if (getLessonItem(courseData, lessonNo - 1) == null
                || intent.getIntExtra("KEY_PARAM_COURSE_ID", -1) != courseData.courseId) return -1;
        int state = LESSON_DOWNLOAD_ACTIONS.indexOf(intent.getAction());
        // State 0 is the progress broadcast, which updateLessonProgress turns into state 1 while
        // progress is below 100.
        if (state == 0) updateLessonProgress(lessonNo, intent.getIntExtra("KEY_PARAM_LESSON_PROGRESS", 0), bookItem, courseData, list);
        else setLessonState(lessonNo, state, courseData, list);
        return state;
    }
}
