/*
 * Picks the page size for PDF rendering: the fit size only on a tablet in single-page mode when
 * PdfPageLayout.fitsPage accepts it, and the default size in every other case.
 */
package com.bravano.vvportal.util;

import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.viewer.pdf.info.PdfPageInfo;
import com.bravano.vvportal.viewer.pdf.util.PdfPageLayout;

public class PdfPageSelector {

    public static int selectPageSize(boolean isTwoPage, PdfPageInfo pdfPageInfo) {
        if (ScreenUtil.isTablet() && !isTwoPage
                && PdfPageLayout.fitsPage(pdfPageInfo.pageWidth, pdfPageInfo.fitSize, pdfPageInfo.pageHeight)) {
            return pdfPageInfo.fitSize;
        } else {
            return pdfPageInfo.defaultSize;
        }
    }
}
