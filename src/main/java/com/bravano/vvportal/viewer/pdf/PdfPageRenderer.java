/*
 * Turns a page or book, stored as an auth file plus a body file, into an openable document, then
 * caches and renders from it. prepareBody merges a byte range of the auth file into the body,
 * renames the body to the final path and opens it. Opening writes a search XML index and a
 * thumbnail for page 1 the first time, then releases the document. The pdfDocument, pageWidth and
 * pageHeight fields hold the state of the latest open, and renderPage relies on openAndCache
 * having set the sizes.
 */
package com.bravano.vvportal.viewer.pdf;

import android.graphics.Bitmap;

import com.SafetyFile.FDCDocument;
import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.ApiRequestBuilder;
import com.bravano.vvportal.database.BookDao;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.filecache.AppFileUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.viewer.pdf.util.PdfDecryptor;
import com.stspdf.PDFDocument;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PdfPageRenderer {
    private PDFDocument pdfDocument;
    private float pageWidth, pageHeight;

    //打开pdf文件
    private int openDocument(DbConnection dbConn, DatabaseHelper dbHelper, int bookId, int pageNo, String path, String searchStr) throws net.lingala.zip4j.exception.ZipException, IOException, CloneNotSupportedException {
        // Font resources come from the "basefont" asset unzipped under the book directory; this
        // runs on every open, before the document object is created.
        PDFDocument.initFontFileResource(AppFileUtil.ensureUnzippedAsset(FileCacheHelper.getBookDir().getAbsolutePath(), "basefont") + "/0", '/');
        // Create the document
        pdfDocument = new PDFDocument(false);
        // The searchStr argument becomes the document's font file path; callers pass their
        // searchFontPath here.
        pdfDocument.setFontFilePath(searchStr);
        // Token data is used only when exactly two values come back: the first becomes key_fc and
        // the second the encryption type. Any other result leaves type 0 and an empty key_fc.
        Long[] dtl = BookDao2.getInstance().getTokenTs(dbHelper, bookId, pageNo);
        String key_fc = "";
        int encryptType = 0;
        if (dtl != null && dtl.length == 2) {
            key_fc = dtl[0].toString();
            encryptType = dtl[1].intValue();
        }
        String authCode, algorithm, salt;
        // The type picks the auth code and salt given to setFC, while the algorithm value is built
        // the same way in all three branches. Type 1 uses the book's encryptKey as both salt and
        // auth code. Type 2 uses the account auth code with a salt signed from key_fc. Any other
        // type, including 0 when no token pair was found, uses the account auth code with an empty
        // salt.
        if (encryptType == 1) {
            salt = BookDao.getInstance().getBookItem(dbConn, dbHelper, bookId).encryptKey;
            algorithm = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1});
            authCode = salt;
        } else if (encryptType == 2) {
            algorithm = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1});
            authCode = VVPApplication.instance.accountInfo.authCode;
            salt = ApiRequestBuilder.signSimple(key_fc);
        } else {
            algorithm = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1});
            authCode = VVPApplication.instance.accountInfo.authCode;
            salt = "";
        }

        // The values are set on the new document before open. A nonzero open code is logged with
        // the path and returned, and openWithRetry answers 70104 and 70107 with a merge and a
        // second try.
        pdfDocument.setFC(algorithm, authCode, salt);
        int pdfCode = this.pdfDocument.open(path);
        if (pdfCode != 0) ErrorLogger.log(new IllegalStateException("pdf 解析错误：" + pdfCode + "  pdfPath=" + path));
        return pdfCode;
    }

    /**
     * On code 0 this caches page 1's search index and thumbnail; on any other code it deletes the
     * file at path. Both branches clear and free the document, so callers get only the code.
     * Because a bad file is deleted, a later prepareBody finds pdfPath missing and merges again.
     */
    private int openAndCache(DbConnection dbConn, DatabaseHelper dbHelper, int bookId, int pageNo, String path, String searchStr, File thumbFile) throws net.lingala.zip4j.exception.ZipException, IOException, CloneNotSupportedException {
        int pdfCode = openDocument(dbConn, dbHelper, bookId, pageNo, path, searchStr);
        //打开成功后生成索引和缩略图，失败则删除文件
        if (pdfCode == 0) {
            // The sizes go into the fields before saveThumbnail runs, because renderPage divides
            // by pageWidth and pageHeight.
            pageWidth = pdfDocument.getPageWidth(1);
            pageHeight = pdfDocument.getPageHeight(1);
            int[] pdfSize = new int[]{(int) pageWidth, (int) pageHeight};
            pdfDocument.openPage(1);
            extractText(bookId, pageNo);
            saveThumbnail(thumbFile, pdfSize);
            pdfDocument.enforcementClear();
            pdfDocument.free();
        } else {
            File file = new File(path);
            if (file.exists()) file.delete();
            pdfDocument.enforcementClear();
            pdfDocument.free();
        }
        return pdfCode;
    }

    /**
     * Fits page 1 inside viewWidth by viewHeight using the smaller ratio, so neither side spills
     * over, and draws it at the canvas origin. A 600 by 800 page in a 1080 by 1440 view gets 1.8
     * on both axes. A canvas side of zero or less yields null without drawing.
     */
    private Bitmap renderPage(int viewWidth, int viewHeight, int canvasWidth, int canvasHeight) {
        Bitmap canvasBitmap = null;
        if (canvasWidth > 0 && canvasHeight > 0) {
            canvasBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            float scale_x = (float) viewWidth / pageWidth;
            float scale_y = (float) viewHeight / pageHeight;
            float scale = scale_x < scale_y ? scale_x : scale_y;
            pdfDocument.drawPage(1, scale, 0, 0, canvasBitmap);
        }
        return canvasBitmap;
    }

    /**
     * Writes the index only when its file is missing, always from page 1 of the open document;
     * bookId and pageNo only choose the file. A nonzero write code removes the partial file so the
     * next open tries again.
     */
    private void extractText(int bookId, int pageNo) {
        //索引文件生成
        File searchXmlFile = FileCacheHelper.getSearchXmlFile(bookId, pageNo);
        if (!searchXmlFile.exists()) {
            pdfDocument.extractTextXml(1);
            int code = pdfDocument.textToXMLFile(searchXmlFile.getAbsolutePath());
            if (code != 0 && searchXmlFile.exists()) {
                searchXmlFile.delete();
            }
        }
    }

    private void saveThumbnail(File thumbFile, int[] pdfSize) {
        //缩略图生成
        if (!thumbFile.exists()) {
            int screenWidth = ScreenUtil.getScreenWidth();
            int screenHeight = ScreenUtil.getScreenHeight();
            Bitmap screenBitmap;
            // Width limits the size when the screen's ratio is below the page's, otherwise height
            // does. For a 1080 by 1920 screen and a 600 by 800 page, 0.5625 is below 0.75, so
            // scale_w is 1.8 and a 1080 by 1440 bitmap is rendered.
            if (((float) screenWidth) / screenHeight < ((float) pdfSize[0]) / pdfSize[1]) {
                float scale_w = ((float) screenWidth) / pdfSize[0];
                screenBitmap = renderPage(screenWidth, (int) (scale_w * pdfSize[1]), screenWidth, (int) (scale_w * pdfSize[1]));
            } else {
                float scale_h = ((float) screenHeight) / pdfSize[1];
                screenBitmap = renderPage((int) (scale_h * pdfSize[0]), screenHeight, (int) (scale_h * pdfSize[0]), screenHeight);
            }
            // The bitmap is saved through PdfDecryptor.saveBitmap with a key built by DemoTool; a
            // null bitmap from renderPage is passed along as it is.
            String key = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34, 12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34});
            PdfDecryptor.saveBitmap(thumbFile.getAbsolutePath(), screenBitmap, key);
        }
    }

    /**
     * 合并文件
     */
    private boolean mergeAuthAndBody(DatabaseHelper dbHelper, boolean hasAuth, int bookId, int pageNo, File pdfAuthPath, int startOffset, int endOffset, File pdfDestPath, File pdfBodyPath, boolean hasDlf) {
        // Reads the inclusive range from the auth file, applies it to the body with
        // FDCDocument.fileRebirth, and on code 0 renames the body to the destination. The result
        // is the rename's result, so a failed rename returns false even after a successful
        // rebirth.
        boolean success = false;
        FileInputStream fis = null;
        byte[] authByte = null;
        try {
            // The range is inclusive, so 0..99 reads 100 bytes. The whole range must be read; a
            // short file or a read error drops the buffer, so no partial auth block is merged.
            authByte = new byte[((int) (endOffset - startOffset)) + 1];
            fis = new FileInputStream(pdfAuthPath);
            fis.getChannel().position(startOffset);
            new DataInputStream(fis).readFully(authByte);
        } catch (Exception e) {
            e.printStackTrace();
            authByte = null;
        } finally {
            try {
                if (null != fis) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A null (unread) or empty buffer fails here.
        if (null != authByte && authByte.length > 0) {
            FDCDocument fdcDoc = new FDCDocument(pdfBodyPath.getAbsolutePath());
            int code = fdcDoc.fileRebirth(authByte, authByte.length);
            // The native handle is freed before the code is checked, so it is released on success
            // and failure alike.
            fdcDoc.freeFildcrypt();
            if (code == 0) {
                // Only page merges touch parser data. The old row for bookId and pageNo is deleted
                // before the new one is inserted, with transfer type 1 when hasDlf is set and 2
                // otherwise.
                if (hasAuth) {
                    int transferType = hasDlf ? 1 : 2;
                    BookDao2.getInstance().deleteParserData(dbHelper, bookId, pageNo);
                    BookDao2.getInstance().insertParserData(dbHelper, bookId, pageNo, transferType);
                }
                success = pdfBodyPath.renameTo(pdfDestPath);
            } else {
                success = false;
                ErrorLogger.log(new IllegalStateException("pdf合并错误：code=" + code + "  pdfBodyPath=" + pdfBodyPath.getAbsolutePath()));
            }
        } else {
            success = false;
            ErrorLogger.log(new IllegalStateException("pdf合并错误 分发数据不存在： pdfBodyPath=" + pdfBodyPath.getAbsolutePath()));
        }

        return success;
    }

    /**
     * Gives pdfPath one open. Codes 70104 and 70107 get one fresh merge and a second open, and any
     * other failure returns false at once. The merge result is ignored, so a failed merge shows up
     * as a failed second open. The failed first open has already deleted pdfPath inside
     * openAndCache.
     */
    private boolean openWithRetry(DbConnection dbConn, DatabaseHelper dbHelper, int bookId, int pageNo, File pdfAuthPath, int startOffset,
                                  int endOffset, File pdfBodyPath, File pdfPath, File thumbFile, String searchFontPath, boolean hasDlf) throws net.lingala.zip4j.exception.ZipException, IOException, CloneNotSupportedException {
        boolean b;
        int ret = openAndCache(dbConn, dbHelper, bookId, pageNo, pdfPath.getAbsolutePath(), searchFontPath, thumbFile);
        if (ret == 0) return true;
        if (ret == 70104 || ret == 70107) {
            mergeAuthAndBody(dbHelper, true, bookId, pageNo, pdfAuthPath, startOffset, endOffset, pdfPath, pdfBodyPath, hasDlf);
            ret = openAndCache(dbConn, dbHelper, bookId, pageNo, pdfPath.getAbsolutePath(), searchFontPath, thumbFile);
            b = ret == 0;
        } else {
            b = false;
        }
        return b;
    }

    /**
     * Uses the whole auth file, 0 through length minus 1, so a 100 byte file gives 100 bytes. An
     * empty file gives an end offset of -1, a zero-length buffer and a logged failure. hasAuth is
     * false, so the zero ids never reach the database.
     */
    private boolean mergeEpub(DatabaseHelper dbHelper, File epubAuthPath, File epubBodyPath, File epubPath) {
        return mergeAuthAndBody(dbHelper, false, 0, 0, epubAuthPath, 0, (int) epubAuthPath.length() - 1, epubPath, epubBodyPath, true);
    }

    /**
     * 根据pdf可是区域的坐标 绘制区域图片
     */
    public Bitmap renderCrop(DbConnection dbConn, DatabaseHelper dbHelper, int bookId, int pageNo, String pdfPath, String searchFontPath, int screenWidth, int screenHeight, int cropLeft, int cropTop, int cropRight, int cropBottom) {
        Bitmap pdfOutput = null;

        // Negative origins or sizes below 1 skip all work and return null.
        if (cropLeft >= 0 && cropTop >= 0 && cropRight >= 1 && cropBottom >= 1) {
            boolean openSuccess = false;
            try {
                openSuccess = openDocument(dbConn, dbHelper, bookId, pageNo, pdfPath, searchFontPath) == 0;
            } catch (Exception e) {
                // The document is null when opening failed before it was created.
                if (pdfDocument != null) {
                    pdfDocument.enforcementClear();
                    pdfDocument.free();
                }
                e.printStackTrace();
                return null;
            }

            if (openSuccess) {
                //获取pdf原始尺寸
                int pageWidth = pdfDocument.getPageWidth(1);
                int pageHeight = pdfDocument.getPageHeight(1);

                //计算缩放尺寸
                float scale_w = (float) screenWidth / pageWidth;
                float scale_h = (float) screenHeight / pageHeight;
                float scale = scale_w < scale_h ? scale_w : scale_h;

                float scaledPageWidth = pageWidth * scale;
                float scaledPageHeight = pageHeight * scale;

                // Example: a 600 by 800 page on a 1080 by 1920 screen gives scale 1.8 and a 1080
                // by 1440 scaled page. A crop at 100,200 of size 300 by 400 then gives offsets 100
                // and 150 and a 300 by 300 canvas, which is scaled to 300 by 400 at the end.
                int offset_x = (int) (cropLeft * scaledPageWidth / screenWidth);
                int offset_y = (int) (cropTop * scaledPageHeight / screenHeight);

                int cropWidth = (int) (cropRight * scaledPageWidth / screenWidth);
                int cropHeight = (int) (cropBottom * scaledPageHeight / screenHeight);

                pdfDocument.openPage(1);
                Bitmap canvasBitmap = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_4444);
                // Negative offsets shift the page so the region's origin lands at the canvas
                // corner.
                pdfDocument.drawPage(1, scale, -offset_x, -offset_y, canvasBitmap);

                pdfDocument.enforcementClear();
                pdfDocument.free();
                if (canvasBitmap != null) {
                    pdfOutput = Bitmap.createScaledBitmap(canvasBitmap, cropRight, cropBottom, true);
                }
            } else {
                pdfDocument.enforcementClear();
                pdfDocument.free();
            }
        }

        return pdfOutput;
    }

    /**
     * If pdfPath exists it is opened, with one possible re-merge. Otherwise both source files must
     * exist and a merge must succeed before the open. Missing sources or a failed merge throw
     * IOException, while an open that fails after merging returns false.
     */
    public boolean prepareBody(DbConnection dbConn, DatabaseHelper dbHelper, int bookId, int pageNo, File pdfAuthPath, int startOffset,
                               int endOffset, File pdfBodyPath, File pdfPath, File thumbFile, String searchFontPath, boolean hasDlf) throws net.lingala.zip4j.exception.ZipException, IOException, CloneNotSupportedException {
        boolean prepare;
        //检查数据是否准备，若准备则直接打开
        if (pdfPath.exists()) {
            prepare = openWithRetry(dbConn, dbHelper, bookId, pageNo, pdfAuthPath, startOffset,
                    endOffset, pdfBodyPath, pdfPath, thumbFile, searchFontPath, hasDlf);
        } else {
            //检查签章页和内容页是否存在
            if (!pdfAuthPath.exists() || !pdfBodyPath.exists())
                throw new IOException("pdf auth file or body file not exist  bookId=" + bookId + "  pageNo=" + pageNo + " authExists=" + pdfAuthPath.exists());

            //如果不存在 合并文件
            if (mergeAuthAndBody(dbHelper, true, bookId, pageNo, pdfAuthPath, startOffset,
                    endOffset, pdfPath, pdfBodyPath, hasDlf)) {
                //合并完成后打开文件
                prepare = openWithRetry(dbConn, dbHelper, bookId, pageNo, pdfAuthPath, startOffset,
                        endOffset, pdfBodyPath, pdfPath, thumbFile, searchFontPath, hasDlf);
            } else {
                throw new IOException("fail to merge pdf  bookId=" + bookId + "  pageNo=" + pageNo);
            }
        }
        return prepare;
    }

    /**
     * Returns true at once when the merged EPUB exists, otherwise merges the whole auth file into
     * the body. It never returns false, since every failure throws IOException.
     */
    public boolean decryptBook(DatabaseHelper dbHelper, File epubAuthPath, File epubAllPath, File epubBodyPath) throws IOException {

        //检查数据是否准备
        if (epubAllPath.exists()) return true;

        //检查签章页和内容页是否存在
        if (!epubAuthPath.exists() || !epubBodyPath.exists())
            throw new IOException("epub auth file or body file not exist  ");

        //如果不存在 合并文件
        if (!mergeEpub(dbHelper, epubAuthPath, epubBodyPath, epubAllPath))
            throw new IOException("fail to merge Epub ");
        return true;
    }
}
