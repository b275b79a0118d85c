/*
 * Renders PDF page content for a book viewer and shows page thumbnails. requestPage starts a
 * background task that renders a cropped tile of one page, or of the left and right pages of a
 * spread in landscape two-page mode, and passes the bitmap and its offsets to a listener.
 * loadThumbnails decodes thumbnails for the current page or spread into the left and right
 * ImageViews. Both tasks run on the application's shared executor and read pdfInfo and pageCount,
 * which must be set before either is called. A new request cancels the previous one, and
 * releaseViews, run when the view is destroyed, cancels both tasks and clears the images.
 */
package com.bravano.vvportal.viewer.audio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravano.vvportal.R;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.exception.SdCardUnmountedException;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.viewer.pdf.PdfPageRenderer;
import com.bravano.vvportal.viewer.pdf.util.PdfDecryptor;
import com.bravano.vvportal.viewer.pdf.util.TextNormalizer;
import com.bravano.vvportal.viewer.pdf.info.PdfPageInfo;

import java.io.File;

/**
 * 页面图片加载的Fragment
 */
public class PageImageLoader extends BasePageFragment {
    /**
     * Current page number, -1 until set; it is placed first in render parameters and is the index
     * passed to the thumbnail task.
     */
    protected int pageCount = -1;

    protected PdfPageInfo pdfInfo;

    protected RelativeLayout pageContainer;

    protected ImageView leftPageView;
    protected ImageView rightPageView;

    // Tasks
    protected PageRenderTask pageTask;
    protected ThumbnailLoadTask thumbTask;

    /**
     * Set by the thumbnail task to true when any thumbnail in the last spread fell back to the
     * default image, and false otherwise.
     */
    protected boolean thumbsReady;

    private PageReadyListener pageListener;

    // 接口
    public interface PageReadyListener {
        /**
         * Called by onPostExecute with the task's pageOffset, zoomX, viewWidth and viewHeight, in
         * that order, followed by the rendered tile.
         */
        void onPageReady(int pageX, int pageY, int width, int height, Bitmap tile);
    }

    /* ******************* 生命周期 ******************* */

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseViews();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /* ****************** public ********************* */

    /**
     * 请求新的页面信息
     *
     * @param target 页面加载完毕的回调
     * @param params 页面渲染参数（8个），当前页码会被加在最前面
     */
    public void requestPage(PageReadyListener target, int[] params) {
        // Cancels before the argument check, so even an empty request stops a running render.
        cancelPageTask();
        if (params == null || params.length == 0) return;
        // Example: eight params (view width, view height, offset, zoomX, zoomY, tile width, tile
        // height, scale) become nine values with pageCount first, matching the length check in
        // renderSegment; any other length produces no tile.
        int[] pa = new int[params.length + 1];
        pa[0] = this.pageCount;
        for (int i = 0; i < params.length; i++)
            pa[i + 1] = params[i];
        // The listener is replaced on each request, so only the latest caller is notified.
        this.pageListener = target;
        this.pageTask = new PageRenderTask();
        this.pageTask.executeOnExecutor(VVPApplication.instance.executor, new int[][]{pa});
    }

    public void cancelPageTask() {
        // Only a task that is not finished is cancelled; onPostExecute clears the reference once a
        // task completes.
        if (this.pageTask != null && this.pageTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.pageTask.cancel(true);
            this.pageTask = null;
        }
    }

    public void loadThumbnails() {
        // Any earlier thumbnail task is cancelled whatever its status, so at most one runs at a
        // time.
        if (this.thumbTask != null) {
            this.thumbTask.cancel(true);
            this.thumbTask = null;
        }
        this.thumbTask = new ThumbnailLoadTask();
        this.thumbTask.executeOnExecutor(VVPApplication.instance.executor, this.pageCount);
    }

    public void releaseViews() {
        if (this.thumbTask != null && this.thumbTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.thumbTask.cancel(true);
            this.thumbTask = null;
        }
        cancelPageTask();
        TextNormalizer.clearImage(this.leftPageView);
        // rightPageView may be null, so it is cleared only when present.
        if (this.rightPageView != null) TextNormalizer.clearImage(this.rightPageView);
    }

    class PageRenderTask extends AsyncTask<int[], Void, Bitmap> {
        private int pageNumber;

        // 页面渲染完成后，显示页面的宽和高
        private int viewWidth, viewHeight;
        // 一个偏移量
        private int pageOffset;
        // 页面渲染的偏移量
        private int zoomX, zoomY;

        private int tileWidth, tileHeight, tileScale;

        /**
         * Opens both database sessions and closes both in finally, even on failure; returns null
         * when the task is cancelled or the SD card is unmounted.
         */
        private Bitmap renderTile(int bookId, String packageName, String packageKey, int pageIdx, int vWidth, int vHeight,
                                  int zX, int tW, int tH, int scale) {
            if (isCancelled())
                return null;

            Bitmap dst = null;
            DbConnection conn = DbSessionManager.getInstance().openDatabase();
            DatabaseHelper helper = ExtraDbSessionHolder.getInstance().openDatabase();
            try {
                String pdfPath = FileCacheHelper.getPageFile(bookId, pageIdx, packageKey).getAbsolutePath();
                // The package's cache folder is the renderer's font path, as the downloader passes it.
                String fontPath = FileCacheHelper.getHashedBookFile(bookId, packageName).getAbsolutePath() + File.separator;
                PdfPageRenderer renderer = new PdfPageRenderer();
                dst = renderer.renderCrop(conn, helper, bookId, pageIdx, pdfPath, fontPath, vWidth, vHeight, zX, tW, tH, scale);
            } catch (SdCardUnmountedException e) {
                e.printStackTrace();
            } finally {
                DbSessionManager.getInstance().closeDatabase();
                ExtraDbSessionHolder.getInstance().closeDatabase();
            }
            return dst;
        }

        /**
         * 页面渲染挂载
         */
        private Bitmap renderSegment(int[] pps) {
            // Copies the parameters into fields because onPostExecute reads pageOffset, zoomX and
            // the view size after they may have been adjusted below.
            if (pps == null || pps.length != 9) return null;

            this.pageNumber = pps[0];
            this.viewWidth = pps[1];
            this.viewHeight = pps[2];
            this.pageOffset = pps[3];
            this.zoomX = pps[4];
            this.zoomY = pps[5];
            this.tileWidth = pps[6];
            this.tileHeight = pps[7];
            this.tileScale = pps[8];

            Bitmap tile = null;
            // Two-page mode splits the view at middleY, half of viewWidth, and zoomY is measured
            // along that split, so each branch finds which page or pages the tile covers.
            if (ScreenUtil.isLandscape() && !PageImageLoader.this.pdfInfo.singlePageOnly) {
                int rightPageNumber = this.pageNumber + 1;
                int middleY = this.viewWidth / 2;
                boolean leftPageMiss = isPageMissing(this.pageNumber);
                boolean rightPageMiss = isPageMissing(rightPageNumber);
                // Three cases: the tile lies wholly in the left half, straddles the split, or lies
                // wholly in the right half; a page that is missing yields no tile.
                if (this.zoomY + this.tileHeight <= middleY) {
                    if (!leftPageMiss) {
                        tile = renderTile(PageImageLoader.this.pdfInfo.bookId, PageImageLoader.this.pdfInfo.packageName,
                                PageImageLoader.this.pdfInfo.packageKey, this.pageNumber, middleY, this.viewHeight,
                                this.zoomY, this.tileWidth, this.tileHeight, this.tileScale);
                    }
                } else if (this.zoomY < middleY && this.zoomY + this.tileHeight > middleY) {
                    if (leftPageMiss && !rightPageMiss) {
                        this.tileHeight -= (middleY - this.zoomY);
                        this.pageOffset += (middleY - this.zoomY);
                        this.zoomY = 0;
                        tile = renderTile(PageImageLoader.this.pdfInfo.bookId, PageImageLoader.this.pdfInfo.packageName,
                                PageImageLoader.this.pdfInfo.packageKey, rightPageNumber, middleY, this.viewHeight,
                                this.zoomY, this.tileWidth, this.tileHeight, this.tileScale);
                    } else if (!leftPageMiss && rightPageMiss) {
                        this.tileHeight = middleY - this.zoomY;
                        tile = renderTile(PageImageLoader.this.pdfInfo.bookId, PageImageLoader.this.pdfInfo.packageName,
                                PageImageLoader.this.pdfInfo.packageKey, this.pageNumber, middleY, this.viewHeight,
                                this.zoomY, this.tileWidth, this.tileHeight, this.tileScale);
                    } else if (!leftPageMiss && !rightPageMiss) {
                        // Both pages present: the left part is 1000 - 800 = 200 wide from zoomY,
                        // and the right part covers the remaining 200 starting at 0 on the right
                        // page.
                        Bitmap leftTile = renderTile(PageImageLoader.this.pdfInfo.bookId, PageImageLoader.this.pdfInfo.packageName,
                                PageImageLoader.this.pdfInfo.packageKey, this.pageNumber, middleY, this.viewHeight,
                                this.zoomY, this.tileWidth, middleY - this.zoomY, this.tileScale);
                        Bitmap rightTile = renderTile(PageImageLoader.this.pdfInfo.bookId, PageImageLoader.this.pdfInfo.packageName,
                                PageImageLoader.this.pdfInfo.packageKey, rightPageNumber, middleY, this.viewHeight,
                                0, this.tileWidth, this.tileHeight - (middleY - this.zoomY), this.tileScale);
                        // The two parts are composed only when both rendered; otherwise tile stays
                        // null and the listener is not called.
                        if (leftTile != null && rightTile != null) {
                            tile = Bitmap.createBitmap(this.tileHeight, this.tileScale, Bitmap.Config.ARGB_4444);
                            Canvas canvas = new Canvas(tile);
                            Rect src = new Rect(0, 0, leftTile.getWidth(), leftTile.getHeight());
                            Rect dst = new Rect(0, 0, leftTile.getWidth(), leftTile.getHeight());
                            canvas.drawBitmap(leftTile, src, dst, null);
                            // Each part is recycled right after it is drawn, since only the
                            // composed bitmap is returned.
                            TextNormalizer.recycleBitmap(leftTile);
                            src = new Rect(0, 0, rightTile.getWidth(), rightTile.getHeight());
                            // The right part is drawn where the split falls inside the tile,
                            // middleY - zoomY, which is 200 in the example above.
                            dst = new Rect(middleY - this.zoomY, 0, middleY - this.zoomY + rightTile.getWidth(),
                                    rightTile.getHeight());
                            canvas.drawBitmap(rightTile, src, dst, null);
                            TextNormalizer.recycleBitmap(rightTile);
                        }
                    }
                } else if (this.zoomY >= middleY) {
                    if (!rightPageMiss) {
                        // Moves zoomY into the right page's coordinates, so 1300 with middleY 1000
                        // becomes 300.
                        this.zoomY -= middleY;
                        tile = renderTile(PageImageLoader.this.pdfInfo.bookId, PageImageLoader.this.pdfInfo.packageName,
                                PageImageLoader.this.pdfInfo.packageKey, rightPageNumber, middleY, this.viewHeight,
                                this.zoomY, this.tileWidth, this.tileHeight, this.tileScale);
                    }
                }
            } else {
                // Single-page mode renders against the full view width with no split.
                if (!isPageMissing(this.pageNumber)) {
                    tile = renderTile(PageImageLoader.this.pdfInfo.bookId, PageImageLoader.this.pdfInfo.packageName,
                            PageImageLoader.this.pdfInfo.packageKey, this.pageNumber, this.viewWidth, this.viewHeight,
                            this.zoomY, this.tileWidth, this.tileHeight, this.tileScale);
                }
            }
            return tile;
        }

        // 查看页面是否缺失，或者说页面是否剩余
        private boolean isPageMissing(int i) {
            // A page counts as missing when it is outside 1..totalPages, when it is the last page
            // and lastPageHidden is set, or when its cached file is absent or the SD card is
            // unmounted.
            boolean missing = i < 1 || i > PageImageLoader.this.pdfInfo.totalPages;
            if (PageImageLoader.this.pdfInfo.lastPageHidden && i == PageImageLoader.this.pdfInfo.totalPages) missing = true;
            File path = null;
            try {
                path = FileCacheHelper.getPageFile(PageImageLoader.this.pdfInfo.bookId, i, PageImageLoader.this.pdfInfo.packageKey);
            } catch (SdCardUnmountedException e) {
                e.printStackTrace();
            }
            return path == null || !path.exists() || missing;
        }

        /* ************************* 后台线程/UI 线程 ****************************** */

        // 后台线程
        @Override
        protected Bitmap doInBackground(int[]... params) {
            int[] pa = params[0];
            if (isCancelled()) return null;
            else return renderSegment(pa);
        }

        // UI线程
        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Cleared before the listener is called, so cancelPageTask will not act on this
            // finished task.
            PageImageLoader.this.pageTask = null;
            // A cancelled task or a null tile never reaches the listener.
            if (!isCancelled() && result != null && PageImageLoader.this.pageListener != null) {
                PageImageLoader.this.pageListener.onPageReady(this.pageOffset, this.zoomX, this.viewWidth,
                        this.viewHeight, result);
            }
        }
    }

    class ThumbnailLoadTask extends AsyncTask<Integer, Void, Bitmap[]> {
        private int leftPageIndex = -1;
        private int rightPageIndex = -1;
        private boolean leftBlank = false;
        private boolean rightBlank = false;

        /**
         * When decoding fails, marks the matching side as blank and falls back to the cached
         * default page image, creating it and caching it under a fixed key if it is not cached
         * yet.
         */
        private Bitmap renderThumb(int pageIndex, int width, int height) {
            if (isCancelled()) return null;
            Bitmap thumb = PdfDecryptor.decodeThumbnail(String.format(PageImageLoader.this.pdfInfo.thumbPathFormat, pageIndex),
                    DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34, 12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34}), width, height);
            if (thumb == null) {
                if (pageIndex == this.leftPageIndex) this.leftBlank = true;
                else if (pageIndex == this.rightPageIndex) this.rightBlank = true;
                thumb = VVPApplication.instance.fileCache.getBitmap("default_page_image_key");
                if (thumb == null) {
                    thumb = PdfDecryptor.createDefaultPageImage();
                    if (thumb != null) VVPApplication.instance.fileCache.putBitmap("default_page_image_key", thumb);
                }
            }
            return thumb;
        }

        private void showBitmap(ImageView imageView, Bitmap bitmap, boolean centerMode) {
            if (imageView != null) {
                if (bitmap != null) {
                    // A blank side shows the default image centred on white; a real thumbnail is
                    // stretched with FIT_XY; a null bitmap clears the view and paints the
                    // blank-page colour.
                    if (centerMode) {
                        imageView.setBackgroundColor(getResources().getColor(R.color.white));
                        imageView.setScaleType(ImageView.ScaleType.CENTER);
                    } else imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setImageBitmap(bitmap);
                } else {
                    TextNormalizer.clearImage(imageView);
                    imageView.setBackgroundColor(getResources().getColor(R.color.viewer_blank_page_color));
                }
            }
        }

        /**
         * Example: landscape two-page mode with i = 5 and totalPages 5 renders page 5; page 6 is
         * out of range, so right stays null and the right view shows the blank colour. Each side
         * gets half of pageWidth, so 1600 gives 800.
         */
        private Bitmap[] loadSpread(int i) {
            Bitmap left = null, right = null;
            if (ScreenUtil.isLandscape() && !PageImageLoader.this.pdfInfo.singlePageOnly) {
                this.leftPageIndex = i;
                this.rightPageIndex = this.leftPageIndex + 1;
                // Blank flags are reset for each spread so showBitmap reflects only this load.
                this.leftBlank = false;
                this.rightBlank = false;

                float w = (PageImageLoader.this.pdfInfo.pageWidth / 2f);
                float h = PageImageLoader.this.pdfInfo.pageHeight;

                // Valid page indices are 1 through totalPages; outside that range no thumbnail is
                // decoded.
                if (this.leftPageIndex > 0 && this.leftPageIndex < 1 + PageImageLoader.this.pdfInfo.totalPages)
                    left = renderThumb(this.leftPageIndex, (int) w, (int) h);
                if (this.rightPageIndex > 0 && this.rightPageIndex < 1 + PageImageLoader.this.pdfInfo.totalPages)
                    right = renderThumb(this.rightPageIndex, (int) w, (int) h);
                // 任一页缩略图缺失时置为true
                if (this.leftBlank || this.rightBlank) PageImageLoader.this.thumbsReady = true;
                else PageImageLoader.this.thumbsReady = false;
            } else {
                this.leftPageIndex = i;
                this.leftBlank = false;

                if (this.leftPageIndex > 0 && this.leftPageIndex < 1 + PageImageLoader.this.pdfInfo.totalPages) {
                    float w = PageImageLoader.this.pdfInfo.pageWidth;
                    float h = PageImageLoader.this.pdfInfo.pageHeight;
                    left = renderThumb(this.leftPageIndex, (int) w, (int) h);
                }

                if (this.leftBlank) PageImageLoader.this.thumbsReady = true;
                else PageImageLoader.this.thumbsReady = false;
            }
            // Always two entries; right stays null in single-page mode.
            return new Bitmap[]{left, right};
        }

        /* ********************* 后台/UI 线程 ************************ */

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onCancelled(Bitmap[] bitmaps) {
            super.onCancelled(bitmaps);
        }

        @Override
        protected Bitmap[] doInBackground(Integer... params) {
            int i = params[0];
            if (isCancelled()) return null;
            else return loadSpread(i);
        }

        @Override
        protected void onPostExecute(Bitmap[] result) {
            super.onPostExecute(result);
            // Cleared first so loadThumbnails does not cancel a task that has already finished.
            PageImageLoader.this.thumbTask = null;
            if (isCancelled() || result == null) return;
            // The layout is checked again on the UI thread to choose whether one or both views are
            // filled.
            if (ScreenUtil.isLandscape() && !PageImageLoader.this.pdfInfo.singlePageOnly) {
                if (result.length == 2) {
                    showBitmap(leftPageView, result[0], this.leftBlank);
                    showBitmap(rightPageView, result[1], this.rightBlank);
                }
            } else showBitmap(leftPageView, result[0], this.leftBlank);
        }
    }
}
