/*
 * Serializable menu row. Each row points to its parent through parentNodeId, and level and order
 * give its depth and place. expanded begins false.
 */
package com.bravano.vvportal.viewer.course.model;

import java.io.Serializable;

/**
 * One row of a course's lesson menu: a section header (type 2) or a lesson.
 */
public class CourseMenuItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public int courseId;
    public int nodeId;
    public int parentNodeId;
    public String name;
    public int level;
    public int order;
    /** 2 marks a section header. */
    public int type;
    public int lessonId;
    /** The lesson (or section) number, 1-based. */
    public int lessonNo;
    /** Whether a section shows its lessons. */
    public boolean expanded;

    /**
     * parentNodeId comes before nodeId here, the reverse of the field order. expanded is not set,
     * so every row starts collapsed.
     */
    public CourseMenuItem(int courseId, int parentNodeId, int nodeId, String name, int level, int order, int type,
                          int lessonId, int lessonNo) {
        this.courseId = courseId;
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
        this.name = name;
        this.level = level;
        this.order = order;
        this.type = type;
        this.lessonId = lessonId;
        this.lessonNo = lessonNo;
    }
}
