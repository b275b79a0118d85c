/*
 * Callbacks a document viewer reports through: load start, document ready with handles and a page
 * count given as a string, page selection, page bitmap, and close.
 */
package com.bravano.vvportal.viewer.callbacks;

import android.graphics.Bitmap;

public interface ViewerCallback {

    void onLoadStarted();

    void onDocumentReady(String docHandle, String shareHandle, String pageCount);

    void onPageSelected(int currentPage);

    void onBitmapReady(Bitmap pageBitmap);

    void onViewerClosed();
}
