/*
 * Holds a page's width and height as set by the constructor.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * The width and height of a book's pages.
 */
public class PageSize implements Serializable {
    private static final long serialVersionUID = 1L;

    public int width;
    public int height;

    public PageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
