/*
 * Holds one book's detail answer: the book itself, whether the member has it, course lessons,
 * related books, file facts and bookmarks. It is Serializable with a fixed serialVersionUID, so a
 * whole instance can be stored or passed on as one object.
 */
package com.bravano.vvportal.entity;

import com.bravano.vvportal.viewer.course.model.CourseData;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The server's answer to a book detail request.
 */
public class BookInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 1 when the request succeeded. */
    public int status;
    public BookItem bookItem;
    /** 1 when the book is on the member's shelf, 0 when not. */
    public int purchaseState;
    /** The lessons when the book is a course, else null. */
    public CourseData courseData;
    public String description;
    /**
     * Starts empty rather than null, so readers can iterate it without a check.
     */
    public ArrayList<BookItem> relatedBooks = new ArrayList<>();
    public int categoryId;
    public String categoryName;
    /** Page count of a pdf or epub book, 0 when unknown. */
    public int pageCount;
    /** Size of the book's files in bytes, 0 when unknown. */
    public long fileSize;
    /** The publisher holding the rights, or null. */
    public String publisher;
    /** Comma-separated bookmark labels; "null" means none. */
    public String bookMarks;
    /** The member's bookmarks of the book. */
    public Serializable bookmarkInfo;
    /** Extra order information passed on with a purchase. */
    public String customInfo;
}
