/*
 * Taps on playlist rows, split by what the lesson needs; every method is empty by default.
 */
package com.bravano.vvportal.listener;

import com.bravano.vvportal.viewer.course.model.CourseItem;

/**
 * Taps on the rows of a course playlist.
 */
public interface PlaylistCallback {

    default void onItemClick(CourseItem item) {
    }

    /** A lesson open to members only was tapped. */
    default void onVipRequired() {
    }

    /** A lesson that must be bought was tapped. */
    default void onBuyRequired() {
    }

    /**
     * The download control of a lesson was tapped.
     */
    default void onDownloadClick(CourseItem item) {
    }

    /** A lesson being downloaded was tapped. */
    default void onDownloadingClick(CourseItem item) {
    }
}
