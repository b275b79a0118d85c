/*
 * Shows a course's lessons as a vertical list that takes a fixed share of the screen width, under
 * a title holding the lesson count, with one lesson marked as current. The course, book and
 * current lesson position arrive as arguments read in onCreate; after a recreation, onCreateView
 * reads the saved copies, which replace the argument values, and onSaveInstanceState writes the
 * same three keys back. The adapter is built in onCreateView, so setListener must come before
 * that, and selectLesson, setBookData and updateLesson only work after it.
 */
package com.bravano.vvportal.viewer.audio;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.listener.PlaylistCallback;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.recyclerview.CustomItemAnimator;
import com.bravano.vvportal.adapter.VideoPlaylistAdapter;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.viewer.activity.ContentVideoActivity;
import com.bravano.vvportal.viewer.course.model.CourseData;

public class VideoPlaylistFragment extends BaseFragment {

    /**
     * Computed once when the class loads. For example, on a 1200 px wide screen that is not large,
     * the list is 2/5 of it, 480 px; a large screen gets a third.
     */
    public static final float WIDTH_RATIO = ScreenUtil.isLargeScreen() ? 1F / 3F : 2F / 5F;
    private ContentVideoActivity activity;

    private TextView countText;
    private RecyclerView playlistView;

    private VideoPlaylistAdapter adapter;
    private PlaylistCallback listener;

    private CourseData courseData;
    private BookItem bookData;
    private int currentLessonPos;

    public VideoPlaylistFragment() {
    }

    public static VideoPlaylistFragment newInstance(CourseData courseData, BookItem bookData, int currentLessonPos) {
        VideoPlaylistFragment fragment = new VideoPlaylistFragment();
        Bundle args = new Bundle();
        args.putSerializable("KEY_COURSE_DATA", courseData);
        args.putSerializable("KEY_BOOK_DATA", bookData);
        args.putInt("KEY_CURRENT_LESSON_POS", currentLessonPos);
        fragment.setArguments(args);
        return fragment;
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            courseData = (CourseData) args.getSerializable("KEY_COURSE_DATA");
            bookData = (BookItem) args.getSerializable("KEY_BOOK_DATA");
            // -1 is used when the key is missing.
            currentLessonPos = args.getInt("KEY_CURRENT_LESSON_POS", -1);
        }
    }

    /**
     * Runs in onCreateView after readArguments has already run in onCreate, so any saved values
     * replace the ones from the arguments.
     */
    private void readSavedState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            courseData = (CourseData) savedInstanceState.getSerializable("KEY_COURSE_DATA");
            bookData = (BookItem) savedInstanceState.getSerializable("KEY_BOOK_DATA");
            currentLessonPos = savedInstanceState.getInt("KEY_CURRENT_LESSON_POS", -1);
        }
    }

    private void bindViews(View view) {
        countText = view.findViewById(R.id.tv_video_playlist_title_count);
        playlistView = view.findViewById(R.id.rv_video_playlist);
    }

    /**
     * 设置播放列表
     */
    private void setupPlaylist() {
        // courseData must not be null here; a course with 12 items shows "(12)".
        ViewTextHelper.setTextOrEmpty(countText, "(" + courseData.items.size() + ")");
        playlistView.setHasFixedSize(true);
        playlistView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new VideoPlaylistAdapter(activity, courseData, bookData, listener);
        playlistView.setAdapter(adapter);
        playlistView.setItemAnimator(new CustomItemAnimator());
        // Posted to the view's message queue so the selection runs after onCreateView returns. It
        // reads currentLessonPos when the runnable runs, not when it is posted.
        playlistView.post(new Runnable() {
            @Override
            public void run() {
                selectLesson(currentLessonPos);
            }
        });
    }

    /**
     * Needs the adapter from setupPlaylist. Keeping the position in the field means it is saved in
     * onSaveInstanceState and selected again after recreation.
     */
    public void selectLesson(int lessonPos) {
        adapter.selectItem(lessonPos);
        this.currentLessonPos = lessonPos;
    }

    @Override
    protected void onContextAttached(Context context) {
        // Throws ClassCastException if the host activity is not a ContentVideoActivity.
        activity = (ContentVideoActivity) getActivity();
    }

    /**
     * Replaces the adapter's data source, so it only works once the view has been created.
     */
    public void setBookData(BookItem bookData) {
        this.bookData = bookData;
        adapter.setDataSource(this.bookData);
    }

    /**
     * The adapter takes the listener when setupPlaylist builds it. A listener set after that is
     * stored here but does not reach the existing adapter.
     */
    public void setListener(PlaylistCallback listener) {
        this.listener = listener;
    }

    /**
     * Refreshes one row only; the current lesson position is left as it is.
     */
    public void updateLesson(int lessonPos) {
        adapter.refreshItem(lessonPos);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_playlist, container, false);
        //按屏幕宽度比例设置列表宽度
        view.getLayoutParams().width = (int) (ScreenUtil.getScreenWidth() * WIDTH_RATIO);
        readSavedState(savedInstanceState);
        bindViews(view);
        setupPlaylist();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the listener reference when the fragment is destroyed.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("KEY_COURSE_DATA", courseData);
        outState.putSerializable("KEY_BOOK_DATA", bookData);
        outState.putInt("KEY_CURRENT_LESSON_POS", currentLessonPos);
    }
}
