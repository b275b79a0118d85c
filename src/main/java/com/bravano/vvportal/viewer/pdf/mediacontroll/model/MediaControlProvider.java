/*
 * Plain public fields with no logic; every value is filled in and read by other classes.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.model;

import com.bravano.vvportal.viewer.questionbank.section.QuestionSection;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A link of a page resolved for the viewer: its area (fractions of the page), what it shows and
 * what a tap does, with the media files, password, subtitle, question and drawing setting it needs.
 * Each mediaList entry holds KEY_MEDIA_ID, KEY_START_TIME, KEY_END_TIME, KEY_FILE_NAME and
 * KEY_MEDIA_PWD.
 */
public class MediaControlProvider {
    public int page;
    public int id;
    public float x;
    public float y;
    public float width;
    public float height;
    public int imageShowIcon;
    /**
     * showType and eventType are also the keys LinkSettingHelper.findSetting looks up, show type
     * first.
     */
    public int showType;
    public int eventType;
    public int fileState;
    public int showFontSize;
    public int eventFontSize;
    public String showValue;
    public String eventValue;
    public String showFilePath;
    public String eventFilePath;
    public String password;
    public String subtitleUrl;
    public String showFontColor;
    public String eventFontColor;
    public LinkDetailItem linkSetting;
    public QuestionSection questionSection;
    /**
     * The list PDFMediaService receives as KEY_MEDIA_LIST; start and end times are millisecond
     * strings, and an empty value counts as 0 there.
     */
    public ArrayList<HashMap<String, String>> mediaList;
}
