/*
 * Mutable holder for one page's search state: its hits, the requested site numbers, the rectangle
 * found for each site and the page's media box. PageParser.parsePages reads the sites and fills in
 * the rects and the media box.
 */
package com.bravano.vvportal.viewer.pdf.search.model;

import android.graphics.RectF;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class SearchPage implements Serializable {

    private ArrayList<SearchHit> hits = new ArrayList<>();

    /**
     * When this is null, parsePages returns without reading; its size is the rect count at which
     * parsing stops.
     */
    private ArrayList<Integer> sites = new ArrayList<>();

    /**
     * There is no setter; parsePages adds to the returned map directly, keyed by site.
     */
    private HashMap<Integer, RectF> rects = new HashMap<>();

    private RectF mediaBox = new RectF();

    private int pageIndex;

    public HashMap<Integer, RectF> getRects() {
        return rects;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setMediaBox(RectF mediaBox) {
        this.mediaBox = mediaBox;
    }

    public void setHits(ArrayList<SearchHit> hits) {
        this.hits = hits;
    }

    public RectF getMediaBox() {
        return mediaBox;
    }

    public void setSites(ArrayList<Integer> sites) {
        this.sites = sites;
    }

    public ArrayList<SearchHit> getHits() {
        return hits;
    }

    public ArrayList<Integer> getSites() {
        return sites;
    }

}
