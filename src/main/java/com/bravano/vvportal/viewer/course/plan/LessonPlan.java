/*
 * Serializable pair of plan id and lesson count. Unlike the course model classes, it declares no
 * serialVersionUID.
 */
package com.bravano.vvportal.viewer.course.plan;

import java.io.Serializable;

/**
 * The lesson plan a course is played by: its id and the number of lessons in it.
 */
public class LessonPlan implements Serializable {
    public int planId;
    public int lessonCount;

    public LessonPlan(int planId, int lessonCount) {
        this.planId = planId;
        this.lessonCount = lessonCount;
    }
}
