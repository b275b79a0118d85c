/*
 * Holds one link row in private fields that are exposed by getters only, so nothing outside can
 * change a link once it is built. The full constructor takes every column in the order of the
 * fields.
 */
package com.bravano.vvportal.viewer.pdf.info;

/**
 * A link area on a book page (a book_link row). Positions and sizes are fractions of the page
 * scaled by 1e6; the show type says what is drawn, the event type what a tap does.
 */
public class LinkItem {
    private int linkId;
    private int bookId;
    private int page;
    /**
     * posX, posY, posW and posH are page fractions times 1e6: posX 250000 puts the left edge a
     * quarter of the way across, and posW 500000 spans half the page.
     */
    private int posX;
    private int posY;
    private int posW;
    private int posH;
    private int imageShowIcon;
    private int showType;
    private int eventType;
    private String showValue;
    private String eventValue;
    private String showFontColor;
    private int showFontSize;
    private String eventFontColor;
    private int eventFontSize;
    private int audioOrder;

    public LinkItem(int linkId, int bookId, int page, int posX, int posY, int posW, int posH, int imageShowIcon, int showType, int eventType, String showValue, String eventValue, String showFontColor, int showFontSize, String eventFontColor, int eventFontSize, int audioOrder) {
        this.linkId = linkId;
        this.bookId = bookId;
        this.page = page;
        this.posX = posX;
        this.posY = posY;
        this.posW = posW;
        this.posH = posH;
        this.imageShowIcon = imageShowIcon;
        this.showType = showType;
        this.eventType = eventType;
        this.showValue = showValue;
        this.eventValue = eventValue;
        this.showFontColor = showFontColor;
        this.showFontSize = showFontSize;
        this.eventFontColor = eventFontColor;
        this.eventFontSize = eventFontSize;
        this.audioOrder = audioOrder;
    }

    /** A link reduced to its page and shown value (a file that the page needs). */
    public LinkItem(int page, String showValue) {
        // Every other field keeps its default of 0 or null, so getLinkId, getShowType and the
        // remaining getters return those defaults for a link built this way.
        this.page = page;
        this.showValue = showValue;
    }

    public int getLinkId() {
        return linkId;
    }

    public int getBookId() {
        return bookId;
    }

    public int getPage() {
        return page;
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    public int getPosW() {
        return posW;
    }

    public int getPosH() {
        return posH;
    }

    public int getImageShowIcon() {
        return imageShowIcon;
    }

    public int getShowType() {
        return showType;
    }

    public int getEventType() {
        return eventType;
    }

    public String getShowValue() {
        return showValue;
    }

    public String getEventValue() {
        return eventValue;
    }

    public String getShowFontColor() {
        return showFontColor;
    }

    public int getShowFontSize() {
        return showFontSize;
    }

    public String getEventFontColor() {
        return eventFontColor;
    }

    public int getEventFontSize() {
        return eventFontSize;
    }

    public int getAudioOrder() {
        return audioOrder;
    }
}
