/*
 * Turns a CourseData's item list into playlist rows for a RecyclerView. Each row is inflated from
 * holder_video_playlist and bound by a PlaylistHolder, which gets the course data, the current
 * BookItem and the row position. The row count follows courseData.items. The BookItem can be
 * replaced through setDataSource, which rebinds every row. selectItem moves the selected flag by
 * clearing the first item flagged 1 and then flagging the requested row, refreshing both rows.
 */
package com.bravano.vvportal.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;

import com.bravano.vvportal.listener.PlaylistCallback;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.holder.PlaylistHolder;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.CourseItem;

public class VideoPlaylistAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private PlaylistCallback playlistCallback;
    private BookItem dataSource;
    private final CourseData courseData;

    public VideoPlaylistAdapter(
            Context context,
            CourseData courseData,
            BookItem dataSource,
            PlaylistCallback playlistCallback
    ) {
        inflater = LayoutInflater.from(context);
        this.playlistCallback = playlistCallback;
        this.courseData = courseData;
        this.dataSource = dataSource;
    }

    @Override
    public int getItemCount() {
        // A null courseData yields zero rows, so selectItem and refreshItem then reject every
        // position instead of touching the list.
        return courseData != null ? courseData.items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder only ever returns a PlaylistHolder.
        bindHolder((PlaylistHolder) holder, position);
    }

    public void setDataSource(BookItem dataSource) {
        this.dataSource = dataSource;
        // A full refresh is needed because every holder is bound with the BookItem, not just one
        // row.
        notifyDataSetChanged();
    }

    public void bindHolder(PlaylistHolder holder, int position) {
        holder.bind(courseData, dataSource, position);
    }

    public PlaylistHolder createHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.holder_video_playlist, parent, false);
        return new PlaylistHolder(view, playlistCallback);
    }

    public void refreshItem(int position) {
        // Positions outside 0..count-1 are dropped silently rather than passed to
        // notifyItemChanged.
        if (position >= 0 && position < getItemCount()) {
            notifyItemChanged(position);
        }
    }

    public void selectItem(int position) {
        if (position < 0 || position >= getItemCount()) {
            return;
        }
        // clear the previously selected item first
        for (CourseItem item : courseData.items) {
            if (item.selected == 1) {
                item.selected = 0;
                // The row is derived as lessonNo - 1, which assumes lessons are numbered from 1 in
                // list order; for example, lessonNo 3 refreshes row 2.
                notifyItemChanged(item.lessonNo - 1);
                // Only the first flagged item is cleared, so at most one earlier selection is
                // undone per call.
                break;
            }
        }
        // Reselecting the row that was just cleared sets it back to 1, so that row ends up
        // selected and notified twice.
        courseData.items.get(position).selected = 1;
        notifyItemChanged(position);
    }
}
