/*
 * Describes one store page row and also hosts the single app-wide Cache of loaded rows and pager
 * positions.
 */
package com.bravano.vvportal.entity;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One row of a store page (a banner, a list, a slider...) with the series it shows.
 */
public class Channel implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Static, so serialization of a Channel leaves it out, and every screen sees the same cache
     * for the life of the process.
     */
    private static final Cache CACHE = new Cache();

    public int id;
    public String name;
    /** The row's view type: 1 to 9, 11 to 16; 14 is split by displayMode, 15 is a journal. */
    public int type;
    public int displayMode;
    public int titleStyle;
    public String companyIdentifier;
    public ArrayList<Series> seriesList = new ArrayList<>();
    /** The categories a category row shows (category_new rows of this channel), each with its children. */
    public ArrayList<Category> categories = new ArrayList<>();

    /** The app-wide cache of the loaded store pages and of their pager positions. */
    public static Cache getCache() {
        return CACHE;
    }

    /**
     * The rows of each store page, by page id, and the shown page of each row pager, by screen tag.
     */
    public static class Cache {
        /**
         * Keyed by page id; a page that has not been stored gives null from getChannels.
         */
        private final SparseArray<ArrayList<Channel>> channels = new SparseArray<>();
        /**
         * Keyed by screen tag; a tag that has not been stored gives null from getPagerPositions.
         */
        private final HashMap<String, SparseIntArray> pagerPositions = new HashMap<>();

        /**
         * All four methods lock the Cache, so reads and writes from different threads do not
         * overlap.
         */
        public synchronized ArrayList<Channel> getChannels(int pageId) {
            return channels.get(pageId);
        }

        /**
         * A second put for the same page id replaces the earlier list.
         */
        public synchronized void putChannels(int pageId, ArrayList<Channel> list) {
            channels.put(pageId, list);
        }

        public synchronized SparseIntArray getPagerPositions(String tag) {
            return pagerPositions.get(tag);
        }

        public synchronized void putPagerPositions(String tag, SparseIntArray positions) {
            pagerPositions.put(tag, positions);
        }
    }
}
