/*
 * Serializable record of one lesson as a course reader lists and plays it. Every field is public
 * and set by the single constructor. state, progress, selected and position hold the lesson's
 * download and playback status.
 */
package com.bravano.vvportal.viewer.course.model;

import java.io.Serializable;

/**
 * One lesson of a course: its media file, download state and playback place.
 */
public class CourseItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public int lessonId;
    /** The course (book) id, which is also the folder of the lesson files. */
    public int courseId;
    /** The lesson number, 1-based. */
    public int lessonNo;
    public String name;
    /** The lesson's media file. */
    public String fileUrl;
    public String subtitleUrl;
    /** 0 when the lesson has no subtitles. */
    public int subtitleFlag;
    /** 2 audio, 3 video. */
    public int mediaType;
    /** Length of the lesson in ms; the file may run longer. */
    public int duration;
    public long size;
    public int width;
    public int height;
    /** Download state: 1 downloading, 2 stopped, 3 done, 4 waiting, 5 failed, other not downloaded. */
    public int state;
    /** Download progress 0..100. */
    public int progress;
    /** 1 for the lesson being played. */
    public int selected;
    /** Playback place in ms. */
    public int position;

    /**
     * The parameters are not in field order: mediaType comes third, progress before state, and
     * selected after position. Callers passing this run of ints by position must follow the
     * signature, because a swap still compiles.
     */
    public CourseItem(int lessonId, int courseId, int mediaType, int lessonNo, String name, String fileUrl,
                      String subtitleUrl, int subtitleFlag, int duration, long size, int progress, int state,
                      int position, int selected, int width, int height) {
        this.lessonId = lessonId;
        this.courseId = courseId;
        this.mediaType = mediaType;
        this.lessonNo = lessonNo;
        this.name = name;
        this.fileUrl = fileUrl;
        this.subtitleUrl = subtitleUrl;
        this.subtitleFlag = subtitleFlag;
        this.duration = duration;
        this.size = size;
        this.progress = progress;
        this.state = state;
        this.position = position;
        this.selected = selected;
        this.width = width;
        this.height = height;
    }
}
