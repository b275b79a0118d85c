/*
 * Plain record of one contents entry; the constructor copies its values into public mutable
 * fields.
 */
package com.bravano.vvportal.viewer.pdf.outline;

/**
 * One entry of a book's table of contents (a book_menu row): its level, target page, order and
 * title.
 */
public class MenuItem {
    public int bookId;
    public int level;
    /**
     * The page the entry goes to; PdfMenuFragment passes it to gotoPage.
     */
    public int page;
    public int order;
    public String value;

    public MenuItem(int bookId, int level, int page, int order, String value) {
        this.bookId = bookId;
        this.level = level;
        this.page = page;
        this.order = order;
        this.value = value;
    }
}
