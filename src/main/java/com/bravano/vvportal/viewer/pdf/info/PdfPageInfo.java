/*
 * Holds a book's info row in public fields, each copied as given by the constructor. The display
 * fields after it are not constructor parameters, so they start at their defaults until the viewer
 * assigns them. PdfPageFragment reads several of them on every page change: the page size, the
 * spread mode, the left and right page numbers and the current page. No field is checked or
 * derived here, and each holds only what was last assigned to it.
 */
package com.bravano.vvportal.viewer.pdf.info;

import com.bravano.vvportal.viewer.pdf.outline.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The book-level info of a pdf or epub book (one book_info row of viewer.db), plus the page
 * display state the viewer keeps on it while the book is open.
 */
public class PdfPageInfo {
    public int bookId;
    public int pageCount;
    public int freePage;
    public long bookSize;
    public int width;
    public int height;
    public int bgmId;
    public String bgmStart;
    public String bgmEnd;
    public int bgmLoop;
    public int pageBgmLoop;
    public int display;
    public int menuVisible;
    public String fontUrl;
    public String fileUrl;
    public int bookType;
    public long updateTime;
    public String bigZipUrl;
    public String bigPdfUrl;
    public String firstPdfUrl;
    public String bigPdfMapUrl;
    public String bigAuthUrl;
    public String bigAuthMapUrl;
    public int orientation;
    public int typeSetting;
    public int pageShowType;
    public int pptPageShowType;
    public int bgmPlayState;
    public long readAuthTs;
    public int questionTextSize;

    // Page display state, set by the viewer.
    public int pageWidth;
    /**
     * pageWidth and pageHeight are the full view size used for a page request and for placing
     * links; in a spread, each page gets half the width.
     */
    public int pageHeight;
    public int fitSize;
    public int defaultSize;
    public int startPage;
    /**
     * leftPage and rightPage choose whose links are shown; the right page's links are added only
     * when singlePageOnly is false.
     */
    public int leftPage;
    public int rightPage;
    /**
     * The page fragment shows this page when its view is created.
     */
    public int currentPageNo;
    public boolean oddNumber;
    public boolean forceSinglePage;
    /**
     * Switches the page fragment between one page and a two-page spread; the turn step, the right
     * view, the link width and search highlighting all depend on it.
     */
    public boolean singlePageOnly;
    public boolean lastPageHidden;
    public boolean skipLastPage;
    public boolean searchShown;
    public String searchKeyword;
    public String packageName;
    public String packageKey;
    public String thumbPathFormat;
    public int totalPages;
    /**
     * Starts empty rather than null, so pages can be looked up before any is marked; outlines has
     * no initializer and stays null until it is set.
     */
    public HashMap<Integer, Boolean> checkedPages = new HashMap<>();
    public ArrayList<MenuItem> outlines;

    public PdfPageInfo(int bookId, int pageCount, int freePage, long bookSize, int width, int height,
                       int bgmId, String bgmStart, String bgmEnd, int bgmLoop, int pageBgmLoop,
                       int display, int menuVisible, String fontUrl, String fileUrl, int bookType,
                       long updateTime, String bigZipUrl, String bigPdfUrl, String firstPdfUrl,
                       String bigPdfMapUrl, String bigAuthUrl, String bigAuthMapUrl, int orientation,
                       int typeSetting, int pageShowType, int pptPageShowType, int bgmPlayState,
                       long readAuthTs, int questionTextSize) {
        // Copies each argument unchanged; the display fields keep their defaults of 0, false or
        // null, except checkedPages.
        this.bookId = bookId;
        this.pageCount = pageCount;
        this.freePage = freePage;
        this.bookSize = bookSize;
        this.width = width;
        this.height = height;
        this.bgmId = bgmId;
        this.bgmStart = bgmStart;
        this.bgmEnd = bgmEnd;
        this.bgmLoop = bgmLoop;
        this.pageBgmLoop = pageBgmLoop;
        this.display = display;
        this.menuVisible = menuVisible;
        this.fontUrl = fontUrl;
        this.fileUrl = fileUrl;
        this.bookType = bookType;
        this.updateTime = updateTime;
        this.bigZipUrl = bigZipUrl;
        this.bigPdfUrl = bigPdfUrl;
        this.firstPdfUrl = firstPdfUrl;
        this.bigPdfMapUrl = bigPdfMapUrl;
        this.bigAuthUrl = bigAuthUrl;
        this.bigAuthMapUrl = bigAuthMapUrl;
        this.orientation = orientation;
        this.typeSetting = typeSetting;
        this.pageShowType = pageShowType;
        this.pptPageShowType = pptPageShowType;
        this.bgmPlayState = bgmPlayState;
        this.readAuthTs = readAuthTs;
        this.questionTextSize = questionTextSize;
    }
}
