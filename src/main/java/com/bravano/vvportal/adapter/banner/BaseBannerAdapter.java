/*
 * Base for banner adapters that keep an auto-play state and a map from adapter positions to int
 * values. Item sizes come from CourseMenuUtil.getSizes when the adapter is built. setPlaying
 * records, under the adapter's monitor, whether playback is on and which position is pending.
 * resumeIfPlaying and advance then hand that position to the subclass's showPage and rebind its
 * row.
 */
package com.bravano.vvportal.adapter.banner;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;

import com.bravano.vvportal.filecache.CourseMenuUtil;
import com.bravano.vvportal.listener.PlayStateCallback;
import com.bravano.vvportal.recyclerview.holder.BannerItemHolder;

public abstract class BaseBannerAdapter
        extends RecyclerView.Adapter
        implements PlayStateCallback {

    protected SparseIntArray indexMap;
    protected final Handler handler;
    protected final LayoutInflater inflater;
    protected final BannerItemHolder.ItemClickListener listener;
    protected int itemWidth;
    protected int itemHeight;
    protected int spacing;
    protected int padding;
    private boolean autoPlaying;
    private int pendingPosition;

    public BaseBannerAdapter(Context context,
                             Handler handler,
                             BannerItemHolder.ItemClickListener listener) {
        // This runs before inflater, indexMap, handler and listener are assigned, so a subclass
        // override of loadScreenSizes would see them still null.
        loadScreenSizes();
        this.inflater = LayoutInflater.from(context);
        this.indexMap = new SparseIntArray();
        this.handler = handler;
        this.listener = listener;
    }

    public abstract void showPage(int position);

    protected void putIndex(int position, int value) {
        indexMap.put(position, value);
    }

    @Override
    public void setPlaying(boolean flag, int index) {
        // The flag and the position are written together under the same lock that isPlaying reads
        // through, so a reader never sees a half-updated pair.
        synchronized (this) {
            autoPlaying = flag;
            pendingPosition = index;
        }
    }

    @Override
    public boolean isPlaying() {
        synchronized (this) {
            return autoPlaying;
        }
    }

    @Override
    public boolean resumeIfPlaying() {
        if (isPlaying()) {
            advance();
            return true;
        }
        return false;
    }

    protected void loadScreenSizes() {
        // Only slots 0, 1, 4 and 5 of the returned array are read: width, height, spacing and
        // padding.
        int[] size = CourseMenuUtil.getSizes();
        itemWidth = size[0];
        itemHeight = size[1];
        spacing = size[4];
        padding = size[5];
    }

    public void advance() {
        // A value of -1 means nothing is pending. Before any setPlaying call the position is the
        // int default of 0, so advance would show page 0.
        if (pendingPosition != -1) {
            showPage(pendingPosition);
            notifyItemChanged(pendingPosition);
        }
    }

    protected void clearIndexMap() {
        indexMap.clear();
    }

    protected int getIndexFor(int position) {
        // Returns -1 for a position with no entry.
        return indexMap.get(position, -1);
    }

    protected void removeIndex(int position) {
        indexMap.delete(position);
    }
}
