/*
 * Shows the lyric lines of the current lesson in a RecyclerView, highlights the line being played
 * and keeps it in view. The host MultimediaActivity pushes the playing index through
 * updateCurrentLine, which moves the highlight through LrcAdapter and scrolls unless the user is
 * dragging. A tap on a line goes back to the activity as a seek to that line's start time.
 * lastIndex and curIndex survive recreation through the saved Bundle, and the handler made in
 * onCreate delays the return of auto-scrolling after a drag.
 */
package com.bravano.vvportal.viewer.audio;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.recyclerview.CustomItemAnimator;
import com.bravano.vvportal.holder.LrcHolder;
import com.bravano.vvportal.viewer.activity.MultimediaActivity;
import com.bravano.vvportal.viewer.course.model.CourseLesson;
import com.bravano.vvportal.viewer.lrc.LrcData;
import com.bravano.vvportal.viewer.lrc.LrcLine;

import java.util.ArrayList;

/**
 * Implements LrcClickListener so that the adapter's holders report taps back to this fragment.
 */
public class MultimediaLrcFragment extends BaseFragment implements LrcHolder.LrcClickListener {

    private RecyclerView recyclerView;
    private MultimediaActivity activity;
    private Handler handler;

    /**
     * Index of the line currently marked active in the adapter; -1 means none, and updateHighlight
     * skips it.
     */
    private int lastIndex;
    /**
     * Latest index given to updateCurrentLine, kept so the list can snap back to the playing line
     * once a fling settles.
     */
    private int curIndex;
    /**
     * Set when a drag starts and cleared by a delayed release; while it is set, updateCurrentLine
     * still moves the highlight but does not scroll.
     */
    private boolean userScrolling;
    private LrcData courseData;

    private LrcAdapter lrcAdapter;

    public static MultimediaLrcFragment newInstance() {
        Bundle args = new Bundle();
        MultimediaLrcFragment fragment = new MultimediaLrcFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without a saved state both indexes start at -1, so the first updateCurrentLine has no old
     * line to clear.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            lastIndex = savedInstanceState.getInt("key_last_index");
            curIndex = savedInstanceState.getInt("key_cur_index");
        } else {
            resetIndex();
        }
    }

    private void bindViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_multimedia_lrc);
    }

    /**
     * Needs activity, set in onContextAttached, and handler, made in onCreate. If the activity
     * already holds lyric data and a current lesson, the adapter is filled here, so a recreated
     * view shows lines without waiting for the next setCourse call.
     */
    private void initRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        lrcAdapter = new LrcAdapter(activity, this);
        recyclerView.setAdapter(lrcAdapter);
        recyclerView.setItemAnimator(new CustomItemAnimator());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {}

            // auto-scrolling pauses while the user drags and resumes 2s after
            @Override
            public void onScrollStateChanged(RecyclerView view, final int newState) {
                // Any state other than dragging schedules the release; several can queue, and each
                // one not cancelled by a new drag clears the flag after 2s.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    handler.removeCallbacksAndMessages(null);
                    userScrolling = true;
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            userScrolling = false;
                            // Only a drag that ended in a fling snaps back to the playing line; a
                            // drag that stopped at IDLE just clears the flag and leaves scrolling
                            // to the next updateCurrentLine.
                            if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                                recyclerView.scrollToPosition(curIndex);
                            }
                        }
                    }, 2000);
                }
            }
        });

        if (activity.lrcData != null) {
            CourseLesson itemWrapper = activity.getCurrentLesson();
            if (itemWrapper != null) {
                setCourse(activity.lrcData, itemWrapper.lessonId);
            }
        }
    }

    /**
     * Taps are ignored when no data is set or the position is outside lrcList; otherwise the
     * player seeks to the start time of that line.
     */
    @Override
    public void onLrcClick(int position) {
        if (courseData != null && position >= 0 && position < courseData.lrcList.size()) {
            LrcLine line = courseData.lrcList.get(position);
            activity.seekTo(line.timeMs);
        }
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = (MultimediaActivity) getActivity();
    }

    /**
     * The data is kept for onLrcClick even before the view exists; the adapter is only filled if
     * it has been built.
     */
    public void setCourse(LrcData courseData, String audioName) {
        this.courseData = courseData;
        if (lrcAdapter != null) {
            lrcAdapter.setData(courseData);
        }
    }

    public void resetIndex() {
        lastIndex = -1;
        curIndex = -1;
    }

    public void updateCurrentLine(int index) {
        curIndex = index;
        if (lastIndex != index) {
            if (lrcAdapter != null) {
                lrcAdapter.updateHighlight(lastIndex, index);
            }
            lastIndex = index;
        }
        if (!userScrolling) {
            recyclerView.scrollToPosition(index);
        }
    }

    /**
     * Empties only the adapter; courseData and both indexes keep their values, and lrcAdapter must
     * already exist.
     */
    public void refresh() {
        lrcAdapter.clearData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multimedia_lrc, container, false);
        restoreState(savedInstanceState);
        bindViews(view);
        initRecyclerView();
        return view;
    }

    private void initData() {
        handler = new Handler();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("key_last_index", lastIndex);
        outState.putInt("key_cur_index", curIndex);
    }

    /**
     * Holds its own list, but addAll copies references, so the active flags it sets are on the
     * same LrcLine objects held by the LrcData.
     */
    private class LrcAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        /**
         * Copied from LrcData.untimed in setData and passed to every holder when it is bound.
         */
        private boolean highlighted;
        private ArrayList<LrcLine> lines;

        private LrcHolder.LrcClickListener listener;

        public LrcAdapter(Context context, LrcHolder.LrcClickListener listener) {
            inflater = LayoutInflater.from(context);
            lines = new ArrayList<>();
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return lines.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((LrcHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public void bindHolder(LrcHolder holder, int position) {
            holder.bind(lines.get(position), position, highlighted);
        }

        /**
         * Replaces all lines and redraws the whole list; courseData must be non-null.
         */
        public void setData(LrcData courseData) {
            lines.clear();
            lines.addAll(courseData.lrcList);

            highlighted = courseData.untimed;

            notifyDataSetChanged();
        }

        public LrcHolder createHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.holder_lrc, parent, false);
            return new LrcHolder(itemView, listener);
        }

        /**
         * Either index may be out of range, such as -1 after resetIndex or a position past the end
         * after new data, and is then skipped; only the changed rows are rebound.
         */
        public void updateHighlight(int lastIndex, int curIndex) {
            int size = lines.size();
            if (lastIndex >= 0 && lastIndex < size) {
                lines.get(lastIndex).active = false;
                notifyItemChanged(lastIndex);
            }
            if (curIndex >= 0 && curIndex < size) {
                lines.get(curIndex).active = true;
                notifyItemChanged(curIndex);
            }
        }

        public void clearData() {
            lines.clear();
            notifyDataSetChanged();
        }
    }
}
