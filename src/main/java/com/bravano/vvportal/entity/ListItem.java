/*
 * Holds one message of the member's list, with the item it points to and its texts.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * One message of the member's message list.
 */
public class ListItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    /** 1 unread. */
    public int status;
    /** 1 the message is about a book, else a series. */
    public int type;
    public String link;
    /** Parameters of the form "id&amp;qiuheti&amp;url". */
    public String params;
    /**
     * The book or series the message points at; type says which one.
     */
    public BookItem2 item;
    public String title;
    public String content;
    /** Sent time in seconds. */
    public long time;
}
