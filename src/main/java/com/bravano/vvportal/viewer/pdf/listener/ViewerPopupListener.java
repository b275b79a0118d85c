/*
 * Popups hold this callback and call gotoPage with the page the member chose.
 */
package com.bravano.vvportal.viewer.pdf.listener;

/**
 * Host of the pdf viewer's popups (search, menu): turns to a page.
 */
public interface ViewerPopupListener {
    void gotoPage(int pageNo);
}
