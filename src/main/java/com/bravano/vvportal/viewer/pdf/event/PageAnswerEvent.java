/*
 * A message naming the page whose answers were checked; PdfPageFragment refreshes its question
 * boxes when it receives one.
 */
package com.bravano.vvportal.viewer.pdf.event;

/**
 * Posted when a page has been marked checked, so its question links are judged and refreshed.
 */
public class PageAnswerEvent {
    public final int page;

    public PageAnswerEvent(int page) {
        this.page = page;
    }
}
