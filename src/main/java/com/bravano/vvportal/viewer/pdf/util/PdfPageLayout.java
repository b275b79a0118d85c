/*
 * Static rules that answer layout questions for the two-page spread: question pages, fit to the
 * screen, split PDFs, cached images and which pages to fetch next.
 */
package com.bravano.vvportal.viewer.pdf.util;

/**
 * Page layout rules of the pdf viewer's two-page spread.
 */
public class PdfPageLayout {

    /**
     * Whether a page is a real page of the spread that can carry questions: it lies at or after
     * the book's first page, and its parity is the one left pages have (odd when the spreads start
     * on an odd page, even when the first page is shown alone).
     */
    public static boolean hasQuestion(int startPage, int page, boolean oddNumber) {
        // E.g. startPage 3 with oddNumber true: 3 and 5 pass and 4 fails; page 0 and lower never
        // pass.
        return page > 0 && page >= startPage && (page % 2 == 1) == oddNumber;
    }

    /**
     * Whether a page drawn fitSize px wide keeps its whole height on the screen: its height at that
     * width (fitSize * pageHeight / pageWidth) is at most the screen height.
     */
    public static boolean fitsPage(int pageWidth, int fitSize, int pageHeight) {
        // The multiplication is done in long, so large sizes can't overflow. E.g. width 1000,
        // fitSize 1080 and height 1400 give 1512, which is compared with the screen height; a
        // width of 0 gives false.
        return pageWidth > 0 && (long) fitSize * pageHeight / pageWidth
                <= com.bravano.vvportal.device.ScreenUtil.getScreenHeight();
    }

    /**
     * Whether a book is read from a PDF cut into page files (split mode 1) rather than from the
     * one big PDF that is read by page ranges (file types 12 and 14).
     */
    public static boolean isSplitPdf(int splitMode, int fileType) {
        // E.g. split mode 1 with file type 12 gives false, so that book is read by page ranges.
        return splitMode == 1 && fileType != 12 && fileType != 14;
    }

    /** Whether the page's first rendered image (its HD image) is already on disk. */
    public static boolean hasTopline(int bookId, int page) {
        // Only checks that the file exists; its contents are not looked at.
        return com.bravano.vvportal.helper.FileCacheHelper.getHdImgFile(bookId, page).exists();
    }

    /**
     * The pages to fetch next for a book whose first downloaded pages are there: [0] the page
     * shown next (two in a horizontal spread), [1] the view after it, [2] the viewMode pages after
     * those, and [3] all of them, whose file records are looked up; none past the book's last page.
     */
    public static java.util.ArrayList<java.util.ArrayList<Integer>> collectPageNumbers(int bookId, int downloaded,
                                                                                     boolean horizontal, int viewMode) {
        int step = horizontal ? 2 : 1;
        int lastPage = 0;
        try {
            com.bravano.vvportal.viewer.pdf.info.PdfPageInfo info = com.bravano.vvportal.database.BookDao2.getInstance()
                    .getBookInfo(com.bravano.vvportal.database.local.session.ExtraDbSessionHolder.getInstance().openDatabase(), bookId);
            if (info != null) lastPage = info.pageCount;
        } finally {
            // The database is closed even when the lookup throws; when no info is found, lastPage
            // stays 0 and every list comes back empty.
            com.bravano.vvportal.database.local.session.ExtraDbSessionHolder.getInstance().closeDatabase();
        }
        java.util.ArrayList<java.util.ArrayList<Integer>> lists = new java.util.ArrayList<>();
        int page = downloaded + 1;
        // E.g. downloaded 4, horizontal, viewMode 3 and lastPage 10 give [5,6], [7,8], [9,10]
        // (only two of the three pages are left) and all = [5..10]; a negative viewMode counts as
        // 0.
        int[] counts = {step, step, Math.max(viewMode, 0)};
        java.util.ArrayList<Integer> all = new java.util.ArrayList<>();
        for (int count : counts) {
            java.util.ArrayList<Integer> list = new java.util.ArrayList<>();
            for (int i = 0; i < count && page <= lastPage; i++, page++) list.add(page);
            all.addAll(list);
            lists.add(list);
        }
        lists.add(all);
        return lists;
    }

    /** Whether a book of the given type has its pages laid out in the new way (layout flag 1). */
    public static boolean isNewLayout(int layoutFlag, int type) {
        return layoutFlag == 1;
    }
}
