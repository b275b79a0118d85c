/*
 * Callbacks from a course's lesson rows: taps on locked, restricted and previewed lessons, lesson
 * switches, download controls and the playlist's back button. All of them are empty by default.
 */
package com.bravano.vvportal.listener;

import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.viewer.course.model.CourseItem;

/**
 * Taps on the lessons of a course list.
 */
public interface LessonListener {

    /** A lesson open to members only was tapped. */
    default void onLockedClick() {
    }

    /** A lesson that must be bought was tapped. */
    default void onRestrictedClick() {
    }

    /** A lesson was tapped on the detail page, where lessons are only previewed. */
    default void onPreviewLessonClick(BookItem book, CourseItem lesson) {
    }

    /** Another lesson than the current one was chosen. */
    default void onLessonSwitch(CourseItem lesson) {
    }

    /** A lesson was tapped (after onLessonSwitch when it changed). */
    default void onLessonClick() {
    }

    /**
     * The pause control of a lesson's running download was tapped.
     */
    default void onDownloadPauseClick(CourseItem lesson) {
    }

    /**
     * The download control of a lesson was tapped.
     */
    default void onDownloadStartClick(CourseItem lesson) {
    }

    /** The playlist's back button. */
    default void onPlaylistBack() {
    }
}
