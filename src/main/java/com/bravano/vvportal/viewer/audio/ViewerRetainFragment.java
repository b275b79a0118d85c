/*
 * Keeps viewer state alive across activity recreation: onCreate calls setRetainInstance(true), so
 * the same instance and its fields survive. The host stores search results, highlight rectangle
 * maps, the current search hit, running tasks and helpers, and a bitmap through the setters, and
 * reads them back after recreation. The three collections are created lazily by their getters, so
 * those getters never return null. The clear methods empty a collection that exists and leave a
 * null one null. Every other getter returns null until its setter has been called.
 */
package com.bravano.vvportal.viewer.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.download.DownloadTask;
import com.bravano.vvportal.viewer.epub.EpubCallback;
import com.bravano.vvportal.viewer.epub.EpubHelper;
import com.bravano.vvportal.viewer.lrc.LrcLoadTask;
import com.bravano.vvportal.viewer.pdf.PageDataLoader;
import com.bravano.vvportal.viewer.pdf.search.SearchTask;
import com.bravano.vvportal.viewer.pdf.search.model.SearchHit;
import com.bravano.vvportal.viewer.video.LessonLoadTask;
import com.bravano.vvportal.viewer.video.SubtitleParseTask;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewerRetainFragment extends BaseFragment {

    private ArrayList<SearchHit> searchResults;
    /**
     * rects maps an int key to one rectangle; pageRects maps an int key to a whole map of that
     * same shape.
     */
    private HashMap<Integer, RectF> rects;
    private HashMap<Integer, HashMap<Integer, RectF>> pageRects;
    private SearchHit currentSearchResult;

    private PageDataLoader pdfHelper;
    private SubtitleParseTask videoPlayer;
    private LessonLoadTask videoCallback;

    private LrcLoadTask viewerHelper;

    private SearchTask pdfSearchHelper;

    private com.bravano.vvportal.download.DownloadTask bookHelper;

    private EpubHelper epubHelper;
    private EpubCallback epubCallback;

    private Bitmap bitmap;

    public ViewerRetainFragment() {
    }

    public ArrayList<SearchHit> getSearchResults() {
        if (searchResults == null) {
            searchResults = new ArrayList<>();
        }
        return searchResults;
    }

    /**
     * Appends to the lazily created list; duplicates are kept and nothing is replaced.
     */
    public void addSearchResults(ArrayList<SearchHit> result) {
        getSearchResults().addAll(result);
    }

    public HashMap<Integer, RectF> getRects() {
        if (rects == null) {
            rects = new HashMap<>();
        }
        return rects;
    }

    /**
     * A later put with the same key replaces the earlier rectangle.
     */
    public void putRect(int key, RectF rectF) {
        getRects().put(key, rectF);
    }

    public HashMap<Integer, HashMap<Integer, RectF>> getPageRects() {
        if (pageRects == null) {
            pageRects = new HashMap<>();
        }
        return pageRects;
    }

    /**
     * The given map is stored by reference, so later changes the caller makes to it show up here.
     */
    public void putPageRects(int key, HashMap<Integer, RectF> rects) {
        getPageRects().put(key, rects);
    }

    public SearchHit getCurrentSearchResult() {
        return currentSearchResult;
    }

    public PageDataLoader getPdfTask() {
        return pdfHelper;
    }

    public SubtitleParseTask getVideoPlayer() {
        return videoPlayer;
    }

    public LessonLoadTask getVideoTask() {
        return videoCallback;
    }

    public LrcLoadTask getViewerHelper() {
        return viewerHelper;
    }

    public SearchTask getSearchTask() {
        return pdfSearchHelper;
    }

    public DownloadTask getBookHelper() {
        return bookHelper;
    }

    public EpubCallback getEpubCallback() {
        return epubCallback;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    protected void onContextAttached(Context context) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, the fragment is not destroyed and recreated on a
        // configuration change, which is what keeps the tasks and results held here.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setBookHelper(DownloadTask bookHelper) {
        this.bookHelper = bookHelper;
    }

    public void setViewerHelper(LrcLoadTask viewerHelper) {
        this.viewerHelper = viewerHelper;
    }

    public EpubHelper getEpubHelper() {
        return epubHelper;
    }

    public void setEpubHelper(EpubHelper epubHelper) {
        this.epubHelper = epubHelper;
    }

    public void setEpubCallback(EpubCallback epubCallback) {
        this.epubCallback = epubCallback;
    }

    public void setPdfTask(PageDataLoader pdfHelper) {
        this.pdfHelper = pdfHelper;
    }

    public void setCurrentSearchResult(SearchHit currentSearchResult) {
        this.currentSearchResult = currentSearchResult;
    }

    public void setSearchTask(SearchTask pdfSearchHelper) {
        this.pdfSearchHelper = pdfSearchHelper;
    }

    public void setVideoTask(LessonLoadTask videoCallback) {
        this.videoCallback = videoCallback;
    }

    public void setVideoPlayer(SubtitleParseTask videoPlayer) {
        this.videoPlayer = videoPlayer;
    }

    /**
     * Empties the existing list in place, so callers still holding the list from getSearchResults
     * see it empty as well.
     */
    public void clearSearchResults() {
        if (searchResults != null) {
            searchResults.clear();
        }
    }

    public void clearPageRects() {
        if (pageRects != null) {
            pageRects.clear();
        }
    }

    public void clearRects() {
        if (rects != null) {
            rects.clear();
        }
    }

    /**
     * Clears only the current hit; the result list and the rectangle maps are left untouched.
     */
    public void clearCurrentSearchResult() {
        currentSearchResult = null;
    }
}
