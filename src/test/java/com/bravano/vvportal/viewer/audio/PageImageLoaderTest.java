/*
 * Checks how PageImageLoader fills its left ImageView: a page with a saved thumbnail is drawn
 * stretched, and a page without one falls back to a centred blank page. The loader is added as a
 * headless fragment, and its pdfInfo is filled by hand for book 42 with three 80 by 100 pages
 * shown one at a time. Each page is shown by setting pageCount, starting loadThumbnails, waiting
 * on its background task and then idling the main looper. Native graphics mode makes bitmaps
 * really encode and decode.
 */
package com.bravano.vvportal.viewer.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.viewer.pdf.info.PdfPageInfo;
import com.bravano.vvportal.viewer.pdf.util.PdfDecryptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageImageLoaderTest {

    /**
     * get() only waits for the background work; idling the main looper afterwards runs whatever
     * the task posted back, such as the view update, so the assertions see the result.
     */
    private static void showThumbnail(PageImageLoader loader, int page) throws Exception {
        loader.pageCount = page;
        loader.loadThumbnails();
        loader.thumbTask.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rendererThumbnailIsShownAndMissingOneFallsBackToBlankPage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PageImageLoader loader = new PageImageLoader();
        activity.getFragmentManager().beginTransaction().add(loader, "pages").commitNow();
        loader.pdfInfo = new PdfPageInfo(42, 3, 0, 0L, 0, 0, 0, "", "", 0, 0, 0, 0, "", "", 0, 0L, "", "", "", "", "",
                "", 0, 0, 0, 0, 0, 0L, 0);
        // The fields that thumbnail lookup uses are set after construction: three pages shown
        // singly, each 80 by 100, with thumbnail paths built from book 42's HD image template.
        loader.pdfInfo.totalPages = 3;
        loader.pdfInfo.singlePageOnly = true;
        loader.pdfInfo.pageWidth = 80;
        loader.pdfInfo.pageHeight = 100;
        loader.pdfInfo.thumbPathFormat = FileCacheHelper.getHdImgPathTemplate(42);
        loader.leftPageView = new ImageView(activity);

        // Written as PdfPageRenderer writes a page's thumbnail.
        Bitmap page = Bitmap.createBitmap(80, 100, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.RED);
        // Only page 2 gets a thumbnail file, so page 3 is left to exercise the fallback.
        PdfDecryptor.saveBitmap(FileCacheHelper.getHdImgFile(42, 2).getAbsolutePath(), page, DemoTool.socialEIrelia(
                new int[]{12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34, 12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34}));

        showThumbnail(loader, 2);
        assertNotNull(loader.leftPageView.getDrawable());
        assertEquals(ImageView.ScaleType.FIT_XY, loader.leftPageView.getScaleType());
        // thumbsReady stays false after page 2 even though its thumbnail was shown; it is true
        // only after page 3, the last of the three pages.
        assertFalse(loader.thumbsReady);

        showThumbnail(loader, 3);
        // CENTER instead of FIT_XY marks the blank-page fallback used for page 3, which has no
        // thumbnail file.
        assertEquals(ImageView.ScaleType.CENTER, loader.leftPageView.getScaleType());
        assertTrue(loader.thumbsReady);
    }
}
