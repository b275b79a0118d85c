/*
 * Holds one series detail answer: the series, whether the member has it, the hint and intro texts,
 * the price mode and the member's bookmarks.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * The server's answer to a series detail request.
 */
public class DetailData implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 1 when the request succeeded. */
    public int status;
    public Series item;
    /** 1 when the series is on the member's shelf. */
    public int state;
    public String hint;
    public String intro;
    /** 1 shows the price with its discount. */
    public int priceMode;
    /** The member's bookmarks of the series. */
    public Serializable bookmarkInfo;
}
