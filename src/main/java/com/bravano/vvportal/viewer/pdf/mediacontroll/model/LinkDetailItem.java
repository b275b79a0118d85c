/*
 * Immutable record of one link kind's drawing settings: the constructor sets every field once and
 * the getters only read them.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.model;

/**
 * How the links of one kind are drawn in a book (a book_link_setting row): border and fill
 * colours and opacities, and whether they blink.
 */
public class LinkDetailItem {
    private final int bookId;
    /**
     * The link kind these settings apply to.
     */
    private final int type;
    private final int display;
    /**
     * Colours are kept as the stored strings; nothing here parses them.
     */
    private final String borderColor;
    private final String fillColor;
    /**
     * Opacities are kept as stored integers; nothing here checks their range.
     */
    private final int borderOpacity;
    private final int fillOpacity;
    /**
     * blink is kept as the stored integer flag, not as a boolean.
     */
    private final int blink;

    public LinkDetailItem(int bookId, int type, int display, String borderColor, String fillColor, int borderOpacity, int fillOpacity, int blink) {
        this.bookId = bookId;
        this.type = type;
        this.display = display;
        this.borderColor = borderColor;
        this.fillColor = fillColor;
        this.borderOpacity = borderOpacity;
        this.fillOpacity = fillOpacity;
        this.blink = blink;
    }

    public int getBookId() {
        return bookId;
    }

    public int getType() {
        return type;
    }

    public int getDisplay() {
        return display;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public String getFillColor() {
        return fillColor;
    }

    public int getBorderOpacity() {
        return borderOpacity;
    }

    public int getFillOpacity() {
        return fillOpacity;
    }

    public int getBlink() {
        return blink;
    }
}
