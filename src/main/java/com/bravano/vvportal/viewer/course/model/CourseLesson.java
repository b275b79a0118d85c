/*
 * Holds a lesson id as a String, unlike the int lessonId of CourseItem.
 */
package com.bravano.vvportal.viewer.course.model;

import java.io.Serializable;

/**
 * The lesson a multimedia player is showing.
 */
public class CourseLesson implements Serializable {
    private static final long serialVersionUID = 1L;

    public String lessonId;
}
