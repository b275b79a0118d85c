/*
 * Reads XML page descriptions with a pull parser in two ways: extractText joins the Content
 * attribute of every Text element into one string, and parsePages fills a SearchPage with the Page
 * element's MediaBox and the rect of each Tc element whose site was requested. Both methods reuse
 * the single parser held by the instance, so calls on one instance must not overlap. Each closes
 * its stream when parsing ends, and XML or I/O errors are only printed, leaving whatever was
 * gathered up to that point.
 */
package com.bravano.vvportal.viewer.pdf.search.parser;

import android.graphics.RectF;

import com.bravano.vvportal.viewer.pdf.util.NumericUtil;
import com.bravano.vvportal.viewer.pdf.search.model.SearchPage;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PageParser {

    private XmlPullParser xmlParser;

    public PageParser() {
        try {
            // If creation fails, the error is only printed and xmlParser stays null.
            xmlParser = XmlPullParserFactory.newInstance().newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    private String unescape(String input) {
        // These act as plain string replaces even though replaceAll takes a regex, since none of
        // the patterns has regex metacharacters. Both entity forms of the ampersand become "&" and
        // line breaks are dropped, so "A&amp;B\r\n" becomes "A&B".
        return input.replaceAll("&#38;", "&").replaceAll("&amp;", "&").replaceAll("\n", "").replaceAll("\r", "");
    }

    private RectF parseRect(String posString) {
        // Expects at least four comma-separated values in left, top, right, bottom order; fewer
        // throw ArrayIndexOutOfBoundsException, which the callers' catch blocks do not handle.
        // Each non-numeric value becomes 0, so "10,20,x,40" gives left 10, top 20, right 0, bottom
        // 40.
        String[] positions = posString.split(",");
        RectF mediaBox = new RectF();
        mediaBox.left = NumericUtil.isNumeric(positions[0]) ? Integer.parseInt(positions[0]) : 0;
        mediaBox.top = NumericUtil.isNumeric(positions[1]) ? Integer.parseInt(positions[1]) : 0;
        mediaBox.right = NumericUtil.isNumeric(positions[2]) ? Integer.parseInt(positions[2]) : 0;
        mediaBox.bottom = NumericUtil.isNumeric(positions[3]) ? Integer.parseInt(positions[3]) : 0;
        return mediaBox;
    }

    public String extractText(InputStream is) {
        // A null stream yields null, while a stream with no Text elements yields an empty string.
        if (is == null) {
            return null;
        }
        StringBuilder contentStr = new StringBuilder();
        try {
            xmlParser.setInput(is, "UTF-8");
            int eventCode = xmlParser.getEventType();
            while (eventCode != XmlPullParser.END_DOCUMENT) {
                switch (eventCode) {
                    case XmlPullParser.START_TAG:
                        String name = xmlParser.getName();
                        // Only the first Content attribute of each Text element is used, and the
                        // pieces are joined without separators, so Content="Hel" followed by
                        // Content="lo" gives "Hello".
                        if ("Text".equals(name)) {
                            int attrCount = xmlParser.getAttributeCount();
                            for (int i = 0; i < attrCount; i++) {
                                String attrName = xmlParser.getAttributeName(i);
                                String attrValue = xmlParser.getAttributeValue(i);
                                if ("Content".equals(attrName)) {
                                    contentStr.append(unescape(attrValue));
                                    break;
                                }
                            }
                        }
                        break;
                }
                eventCode = xmlParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return contentStr.toString();
    }

    public void parsePages(InputStream is, SearchPage page) {
        if (is == null) {
            return;
        }
        // Without a sites list nothing can be matched, so the stream is not parsed.
        if (page.getSites() == null) {
            return;
        }
        try {
            xmlParser.setInput(is, "UTF-8");
            int eventCode = xmlParser.getEventType();
            while (eventCode != XmlPullParser.END_DOCUMENT) {
                switch (eventCode) {
                    case XmlPullParser.START_TAG:
                        String stName = xmlParser.getName();
                        if ("Page".equals(stName)) {
                            int attrCount = xmlParser.getAttributeCount();
                            for (int i = 0; i < attrCount; i++) {
                                String attrName = xmlParser.getAttributeName(i);
                                String attrValue = xmlParser.getAttributeValue(i);
                                // The num attribute is ignored; only MediaBox changes the page.
                                if ("num".equals(attrName)) {
                                } else {
                                    if ("MediaBox".equals(attrName)) {
                                        page.setMediaBox(parseRect(attrValue));
                                    }
                                }
                            }
                        } else if ("Tc".equals(stName)) {
                            int attrCount = xmlParser.getAttributeCount();
                            RectF rect = null;
                            int site = 0;
                            for (int i = 0; i < attrCount; i++) {
                                String attrName = xmlParser.getAttributeName(i);
                                String attrValue = xmlParser.getAttributeValue(i);
                                if ("site".equals(attrName)) {
                                    // A non-numeric value also gives site 0, and the put below
                                    // skips site 0, so such elements are never stored.
                                    site = NumericUtil.isNumeric(attrValue) ? Integer.parseInt(attrValue) : 0;
                                    if (page.getSites().contains(site)) {
                                    } else {
                                        // An unrequested site ends the attribute loop, so no rect
                                        // is parsed or stored for that element.
                                        break;
                                    }
                                } else {
                                    if ("rect".equals(attrName)) {
                                        rect = parseRect(attrValue);
                                    }
                                }
                                // This check runs after every attribute, so site and rect may come
                                // in either order; the put happens once both are known. A later Tc
                                // with the same site replaces the earlier rect.
                                if (site != 0 && rect != null) {
                                    page.getRects().put(site, rect);
                                }
                            }
                            break;
                        }
                        break;
                }
                // stop once every requested site has a rect
                if (page.getRects().size() == page.getSites().size()) {
                    break;
                }
                eventCode = xmlParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
