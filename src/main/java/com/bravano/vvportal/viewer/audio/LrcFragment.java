/*
 * Shows lyric lines for ContentAudioActivity in a list, highlights the current line and keeps it
 * scrolled into view. The host calls setLrcData and scrollToLine, and tapping a line seeks the
 * player to that line's time. While the user drags, automatic scrolling stops. Two seconds after
 * any change to a state other than dragging it resumes, and if that change was to settling, the
 * list also jumps back to the current line. Both indices survive recreation through saved state.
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
import com.bravano.vvportal.viewer.activity.ContentAudioActivity;
import com.bravano.vvportal.viewer.lrc.LrcData;
import com.bravano.vvportal.viewer.lrc.LrcLine;

import java.util.ArrayList;

public class LrcFragment extends BaseFragment implements LrcHolder.LrcClickListener {

    private ContentAudioActivity activity;
    private RecyclerView lrcView;
    /**
     * True from the start of a drag until the delayed reset; while it is true, scrollToLine only
     * moves the highlight.
     */
    public boolean userScrolling;
    /**
     * lastIndex is the highlighted row and curIndex the latest requested row; both are -1 when
     * nothing has been shown yet.
     */
    private int lastIndex;
    private int curIndex;
    private LrcAdapter lrcAdapter;
    private LrcData lrcData;
    /**
     * Created in onCreate, so its runnables run on the main thread; only the scroll listener uses
     * it.
     */
    private Handler handler;

    public static LrcFragment newInstance() {
        LrcFragment fragment = new LrcFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Without saved state both indices start at -1.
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
        lrcView = (RecyclerView) view.findViewById(R.id.rv_lrc);
    }

    private void setupRecycler() {
        lrcView.setLayoutManager(new LinearLayoutManager(activity));
        lrcAdapter = new LrcAdapter(activity, this);
        lrcView.setAdapter(lrcAdapter);
        lrcView.setItemAnimator(new CustomItemAnimator());
        lrcView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, final int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // Removing pending runnables keeps an earlier delayed reset from clearing
                    // userScrolling in the middle of a new drag.
                    handler.removeCallbacksAndMessages(null);
                    userScrolling = true;
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            userScrolling = false;
                            // newState is the state captured when this runnable was posted, so
                            // only a change to settling leads to the jump back.
                            if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                                lrcView.scrollToPosition(curIndex);
                            }
                        }
                    }, 2000);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }
        });
        // Lyrics the activity loaded before this view existed are applied now.
        if (activity.lrcData != null) {
            setLrcData(activity.lrcData);
        }
    }

    @Override
    public void onLrcClick(int position) {
        // A missing data set or an out-of-range position is ignored.
        if (lrcData != null && position >= 0 && position < lrcData.lrcList.size()) {
            LrcLine line = lrcData.lrcList.get(position);
            activity.seekTo(line.timeMs);
        }
    }

    /**
     * Copies the lines into its own list, but the LrcLine objects are shared with LrcData, so
     * active flags set here are visible there too.
     */
    private class LrcAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private ArrayList<LrcLine> lines;
        private LrcHolder.LrcClickListener listener;
        /**
         * Taken from data.untimed and passed unchanged to every holder.
         */
        private boolean playing;

        public LrcAdapter(Context ctx, LrcHolder.LrcClickListener listener) {
            inflater = LayoutInflater.from(ctx);
            lines = new ArrayList<>();
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return lines.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((LrcHolder) holder, position);
        }

        public void bindHolder(LrcHolder holder, int position) {
            LrcLine line = lines.get(position);
            holder.bind(line, position, playing);
        }

        /**
         * Replaces every line and redraws the whole list; data must be non-null.
         */
        public void setData(LrcData data) {
            lines.clear();
            lines.addAll(data.lrcList);
            playing = data.untimed;
            notifyDataSetChanged();
        }

        public LrcHolder createHolder(ViewGroup parent, int type) {
            View v = inflater.inflate(R.layout.holder_lrc, parent, false);
            return new LrcHolder(v, listener);
        }

        /**
         * 切换选中的item
         *
         * @param lastIndex 上次选中的item
         * @param curIndex  当前选中的item
         */
        public void updateHighlight(int lastIndex, int curIndex) {
            // Indices outside 0 to size minus 1, such as the starting -1, are skipped, so a first
            // call with lastIndex -1 only turns the new line on.
            int lineCount = lines.size();
            if (lastIndex >= 0 && lastIndex < lineCount) {
                lines.get(lastIndex).active = false;
                notifyItemChanged(lastIndex);
            }
            if (curIndex >= 0 && curIndex < lineCount) {
                lines.get(curIndex).active = true;
                notifyItemChanged(curIndex);
            }
        }
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = (ContentAudioActivity) getActivity();
    }

    /**
     * Needs lrcAdapter, so it is valid only after onCreateView.
     */
    public void setLrcData(LrcData lrcData) {
        this.lrcData = lrcData;
        lrcAdapter.setData(lrcData);
    }

    /**
     * Resets the indices to -1 without touching any line's active flag.
     */
    public void resetIndex() {
        lastIndex = -1;
        curIndex = -1;
    }

    public void scrollToLine(int index) {
        this.curIndex = index;
        if (lastIndex != index) {
            lrcAdapter.updateHighlight(lastIndex, index);
            lastIndex = index;
        }
        if (!userScrolling) {
            lrcView.scrollToPosition(index);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_lrc, container, false);
        restoreState(savedInstanceState);
        bindViews(view);
        setupRecycler();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both indices are saved, so a recreated fragment continues from the same line.
        outState.putInt("key_last_index", lastIndex);
        outState.putInt("key_cur_index", curIndex);
    }
}
