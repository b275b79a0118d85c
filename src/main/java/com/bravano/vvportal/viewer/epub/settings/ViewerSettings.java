/*
 * Holds an open epub book's state as public fields with the defaults below. The font size starts
 * at 24 and the brightness at 128, about half of the 0..255 range that ScreenBrightness clamps to.
 */
package com.bravano.vvportal.viewer.epub.settings;

import com.bravano.vvportal.viewer.ViewerItem;
import com.bravano.vvportal.viewer.epub.model.SectionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * State of an open epub book: the item state plus the reading settings (font size 18..30,
 * paper and text colour, brightness 0..255), the page layout, the sections and what sharing needs.
 */
public class ViewerSettings extends ViewerItem {
    public boolean dualPage;
    public boolean rightToLeft;
    public boolean fontSettingVisible;
    public int fontSize = 24;
    public String bgColor = "#f6f5f1";
    public String textColor = "#333333";
    public int brightness = 128;
    /**
     * Starts empty, so the contents menu lists no sections until a list is set.
     */
    public List<SectionItem> sectionList = new ArrayList<>();
    public int companyId;
    public String shareDomain;
    public String bookUrl;
}
