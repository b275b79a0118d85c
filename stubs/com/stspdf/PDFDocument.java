package com.stspdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Stand-in for the vendor's native PDF engine (with its DRM), which is not served by any public
 * package. It opens plain PDF files with Android's PdfRenderer; the DRM keys given to setFC are
 * kept but not applied, and text extraction is not available, so the search XML written by
 * textToXMLFile carries each page's box without text. Page numbers are 1-based.
 */
public class PDFDocument {

    /** open(): the file is missing or is not a PDF that can be rendered. */
    public static final int ERROR_OPEN = -1;

    private static String fontDir;

    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    private PdfRenderer.Page page;
    private String fontFilePath;
    private String algorithm, authCode, salt;
    private int textPage;

    /** Sets the folder of the engine's base fonts. */
    public static void initFontFileResource(String dir, char separator) {
        fontDir = dir.endsWith(String.valueOf(separator)) ? dir : dir + separator;
    }

    public PDFDocument(boolean unused) {
    }

    public void setFontFilePath(String path) {
        this.fontFilePath = path;
    }

    /** The DRM algorithm, auth code and salt of the file to open. */
    public void setFC(String algorithm, String authCode, String salt) {
        this.algorithm = algorithm;
        this.authCode = authCode;
        this.salt = salt;
    }

    /** 0 when the file opened, ERROR_OPEN otherwise. */
    public int open(String path) {
        free();
        try {
            descriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            return 0;
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            free();
            return ERROR_OPEN;
        }
    }

    public int getPageWidth(int pageNo) {
        return openPage(pageNo).getWidth();
    }

    public int getPageHeight(int pageNo) {
        return openPage(pageNo).getHeight();
    }

    /** Makes the page current; the page open before is closed. */
    public PdfRenderer.Page openPage(int pageNo) {
        if (page != null && page.getIndex() == pageNo - 1) return page;
        if (page != null) page.close();
        page = renderer.openPage(pageNo - 1);
        return page;
    }

    /** Draws the page at scale with its top-left corner at (x, y) of the bitmap, on white. */
    public void drawPage(int pageNo, float scale, int x, int y, Bitmap bitmap) {
        PdfRenderer.Page p = openPage(pageNo);
        new Canvas(bitmap).drawColor(Color.WHITE);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(x, y);
        p.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
    }

    /** Chooses the page whose text textToXMLFile writes. */
    public void extractTextXml(int pageNo) {
        textPage = pageNo;
    }

    /** Writes the search XML of the page chosen by extractTextXml; 0 on success, -1 on error. */
    public int textToXMLFile(String path) {
        try {
            PdfRenderer.Page p = openPage(textPage);
            Writer writer = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
            try {
                writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Page num=\"" + textPage
                        + "\" MediaBox=\"0,0," + p.getWidth() + "," + p.getHeight() + "\"></Page>\n");
            } finally {
                writer.close();
            }
            return 0;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /** Forgets the DRM keys. */
    public void enforcementClear() {
        algorithm = null;
        authCode = null;
        salt = null;
    }

    /** Closes the page, the renderer and the file. */
    public void free() {
        if (page != null) page.close();
        page = null;
        if (renderer != null) renderer.close();
        renderer = null;
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
        descriptor = null;
    }
}
