package com.stspdf;

import android.graphics.Bitmap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * Stand-in for the vendor's native PDF engine (with its DRM), which is not served by any public
 * package. It opens plain PDF files with Apache PDFBox (Android's PdfRenderer has no engine on this
 * JVM host); the DRM keys given to setFC are kept but not applied. textToXMLFile writes the page's
 * text as the search XML the reader parses: Text elements with their Content, and one Tc element
 * per character (its 1-based site and its rect in page points); a line's end is a space.
 * Page numbers are 1-based.
 */
public class PDFDocument {

    /** open(): the file is missing or is not a PDF that can be read. */
    public static final int ERROR_OPEN = -1;

    private static String fontDir;

    private PDDocument document;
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
            document = PDDocument.load(new File(path));
            return 0;
        } catch (IOException | RuntimeException e) {
            free();
            return ERROR_OPEN;
        }
    }

    public int getPageWidth(int pageNo) {
        return (int) openPage(pageNo).getWidth();
    }

    public int getPageHeight(int pageNo) {
        return (int) openPage(pageNo).getHeight();
    }

    /** The page's box in points. */
    public PDRectangle openPage(int pageNo) {
        return document.getPage(pageNo - 1).getCropBox();
    }

    /** Draws the page at scale with its top-left corner at (x, y) of the bitmap, on white. */
    public void drawPage(int pageNo, float scale, int x, int y, Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setBackground(Color.WHITE);
            g.clearRect(0, 0, w, h);
            g.translate(x, y);
            new PDFRenderer(document).renderPageToGraphics(pageNo - 1, g, scale);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            g.dispose();
        }
        bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
    }

    /** Chooses the page whose text textToXMLFile writes. */
    public void extractTextXml(int pageNo) {
        textPage = pageNo;
    }

    /** Writes the search XML of the page chosen by extractTextXml; 0 on success, -1 on error. */
    public int textToXMLFile(String path) {
        try {
            PDRectangle box = openPage(textPage);
            final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Page num=\"" + textPage
                    + "\" MediaBox=\"0,0," + (int) box.getWidth() + "," + (int) box.getHeight() + "\">\n");
            PDFTextStripper stripper = new PDFTextStripper() {
                private int site;

                @Override
                protected void writeString(String text, List<TextPosition> positions) {
                    xml.append("<Text Content=\"").append(escape(text)).append("\"/>\n");
                    for (TextPosition p : positions) {
                        xml.append("<Tc site=\"").append(++site).append("\" rect=\"").append(Math.round(p.getXDirAdj()))
                                .append(',').append(Math.round(p.getYDirAdj() - p.getHeightDir())).append(',')
                                .append(Math.round(p.getXDirAdj() + p.getWidthDirAdj())).append(',')
                                .append(Math.round(p.getYDirAdj())).append("\"/>\n");
                    }
                }

                /** A line's end reads as a space, a character (of no width) with its own site. */
                @Override
                protected void writeLineSeparator() {
                    xml.append("<Text Content=\" \"/>\n<Tc site=\"").append(++site).append("\" rect=\"0,0,0,0\"/>\n");
                }
            };
            stripper.setStartPage(textPage);
            stripper.setEndPage(textPage);
            stripper.getText(document);
            Writer writer = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
            try {
                writer.write(xml.append("</Page>\n").toString());
            } finally {
                writer.close();
            }
            return 0;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Forgets the DRM keys. */
    public void enforcementClear() {
        algorithm = null;
        authCode = null;
        salt = null;
    }

    /** Closes the document. */
    public void free() {
        if (document != null) {
            try {
                document.close();
            } catch (IOException ignored) {
            }
        }
        document = null;
    }
}
