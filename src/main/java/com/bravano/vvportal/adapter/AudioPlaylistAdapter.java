/*
 * Shows the lessons of a CourseData as rows, each bound by an AudioPlaylistViewHolder that gets
 * the whole playlist, the current course and its row position. The current lesson is marked in the
 * items themselves by `selected` (1 for chosen, 0 otherwise). `selectItem` moves that mark and
 * redraws only the two rows involved, while `setCourse` swaps the course and redraws every row.
 */
package com.bravano.vvportal.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;

import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.listener.PlaylistCallback;
import com.bravano.vvportal.holder.AudioPlaylistViewHolder;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.CourseItem;

public class AudioPlaylistAdapter extends RecyclerView.Adapter {

    private final CourseData playlist;

    private LayoutInflater inflater;
    private PlaylistCallback listener;

    private BookItem course;

    public AudioPlaylistAdapter(Context context, CourseData playlist, BookItem course, PlaylistCallback listener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.playlist = playlist;
        this.course = course;
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so binding is never asked for.
        return playlist != null ? playlist.items.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((AudioPlaylistViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void setCourse(BookItem course) {
        this.course = course;
        notifyDataSetChanged();
    }

    public void bindItem(AudioPlaylistViewHolder holder, int position) {
        holder.bind(playlist, course, position);
    }

    public AudioPlaylistViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.holder_audio_playlist, parent, false);
        return new AudioPlaylistViewHolder(v, listener);
    }

    /**
     * Positions outside the current row range are ignored, so no mark is cleared on bad input.
     */
    public void selectItem(int position) {
        if (position < 0 || position >= getItemCount()) return;

        for (CourseItem courseCourseItem : playlist.items) {
            if (courseCourseItem.selected == 1) {
                courseCourseItem.selected = 0;
                // Maps the lesson to its row by lessonNo minus one, which assumes lessons are
                // numbered from 1 in list order; for example, lessonNo 3 redraws row 2.
                notifyItemChanged(courseCourseItem.lessonNo - 1);
                // Only the first marked item is cleared.
                break;
            }
        }

        // If the chosen row was already marked, it is cleared above and set again here, so the
        // mark stays.
        playlist.items.get(position).selected = 1;
        notifyItemChanged(position);
    }

    public void refreshItem(int position) {
        if (position < 0 || position >= getItemCount()) return;
        notifyItemChanged(position);
    }
}
