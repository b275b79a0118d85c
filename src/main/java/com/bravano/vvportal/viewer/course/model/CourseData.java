/*
 * Serializable record of one course that travels between screens as an intent extra
 * (KEY_COURSE_DATA). After construction its lesson list and menu are never null. currentLessonNo
 * can be rewritten by callers to choose the starting lesson.
 */
package com.bravano.vvportal.viewer.course.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A course (an audio or video book made of lessons) with its lesson list and playback place.
 */
public class CourseData implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The course id, which is the id of the book holding the course. */
    public int courseId;
    public String name;
    public String author;
    /** The cover file name or address. */
    public String coverUrl;
    public String mediaUrl;
    /** Course type; 2 and 4 have a cover file of their own. */
    public int type;
    public long size;
    /** Number of lessons that may be played without buying. */
    public int trialCount;
    public int lessonCount;
    /** Index of the last lesson that is open to the member. */
    public int unlockedIndex;
    /** The lesson being played, 1-based. */
    public int currentLessonNo;
    public long updateTime;
    public ArrayList<CourseItem> items;
    /** The lesson menu: section headers and lessons. */
    public ArrayList<CourseMenuItem> menus;

    /**
     * The arguments are not in field order: type comes second and currentLessonNo last. Null lists
     * become empty lists, so items and menus can be iterated without checks. unlockedIndex is not
     * an argument and stays 0 until it is assigned.
     */
    public CourseData(int courseId, int type, String name, String author, String coverUrl, String mediaUrl, long size,
                      int trialCount, int lessonCount, long updateTime, ArrayList<CourseItem> items,
                      ArrayList<CourseMenuItem> menus, int currentLessonNo) {
        this.courseId = courseId;
        this.type = type;
        this.name = name;
        this.author = author;
        this.coverUrl = coverUrl;
        this.mediaUrl = mediaUrl;
        this.size = size;
        this.trialCount = trialCount;
        this.lessonCount = lessonCount;
        this.updateTime = updateTime;
        this.items = items != null ? items : new ArrayList<CourseItem>();
        this.menus = menus != null ? menus : new ArrayList<CourseMenuItem>();
        this.currentLessonNo = currentLessonNo;
    }
}
