/*
 * Lists the lessons of a course through PlaylistAdapter and works in one of two modes chosen by
 * isDetailPage. On a detail page the header and title are hidden and a receiver turns lesson
 * download broadcasts into lesson state and progress updates through PlaybackUtils; otherwise the
 * course name is shown and the current lesson is highlighted. Fields come from the arguments in
 * onCreate and, when the fragment is recreated, from the saved state in onCreateView, which
 * overrides them. The first fully visible row is stored through ScrollPositionFragment and
 * scrolled back to after layout.
 */
package com.bravano.vvportal.viewer.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.recyclerfragment.ScrollPositionFragment;
import com.bravano.vvportal.listener.LessonListener;
import com.bravano.vvportal.recyclerview.adapter.PlaylistAdapter;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.CourseMenuItem;
import com.bravano.vvportal.worker.PlaybackUtils;

import java.util.ArrayList;

public class MultimediaPlaylistFragment extends ScrollPositionFragment implements View.OnClickListener,
        PlaylistAdapter.Callback {

    private BookItem bookData;
    private CourseData courseData;

    private Context context;
    private RecyclerView playlistView;
    private PlaylistAdapter playlistAdapter;
    private View backButton;
    private TextView titleView;

    private LessonListener listener;

    /**
     * Fixed by the arguments; decides the header, the highlight and whether the download receiver
     * is registered.
     */
    private boolean isDetailPage;
    /**
     * A lesson number, not an adapter index; highlightLesson turns it into a row. -1 when no
     * number was given.
     */
    private int currentLessonPos;
    private DownloadStateReceiver downloadReceiver;

    private Handler handler;

    private LinearLayoutManager layoutManager;

    private View headerView;

    public static MultimediaPlaylistFragment newInstance(CourseData courseData, BookItem bookData, int startPosition, boolean isDetailPage) {
        MultimediaPlaylistFragment fragment = new MultimediaPlaylistFragment();
        Bundle args = new Bundle();
        args.putSerializable("KEY_COURSE_DATA", courseData);
        args.putSerializable("KEY_BOOK_DATA", bookData);
        args.putBoolean("KEY_IS_DETAIL_PAGE", isDetailPage);
        args.putInt("KEY_CURRENT_LESSON_POS", startPosition);
        fragment.setArguments(args);
        return fragment;
    }

    private void requestBookLessonState(int lessonId, int state) {
        PlaybackUtils.setLessonState(lessonId, state, courseData, this);
    }

    /**
     * Runs in onCreateView after readArguments ran in onCreate, so saved values win; with no saved
     * state the argument values are kept.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            courseData = (CourseData) savedInstanceState.getSerializable("KEY_COURSE_DATA");
            bookData = (BookItem) savedInstanceState.getSerializable("KEY_BOOK_DATA");
            isDetailPage = savedInstanceState.getBoolean("KEY_IS_DETAIL_PAGE");
            currentLessonPos = savedInstanceState.getInt("KEY_CURRENT_LESSON_POS", -1);
        }
    }

    private void bindViews(View view) {
        backButton = view.findViewById(R.id.btn_multimedia_playlist_back);
        titleView = (TextView) view.findViewById(R.id.tv_multimedia_playlist_title);
        playlistView = (RecyclerView) view.findViewById(R.id.rv_multimedia_playlist);
        headerView = view.findViewById(R.id.rl_multimedia_playlist_header);
    }

    /**
     * Moves one row past the first visible one; for example, with row 3 first visible among 10
     * items, it scrolls to row 4.
     */
    @Override
    public void scrollToNextLesson() {
        int position = layoutManager.findFirstVisibleItemPosition();
        if (playlistAdapter.items.size() > position) {
            playlistView.scrollToPosition(position + 1);
        }
    }

    private void requestLessonProgress(int lessonId, int progress) {
        PlaybackUtils.updateLessonProgress(lessonId, progress, bookData, courseData, this);
    }

    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            courseData = (CourseData) bundle.getSerializable("KEY_COURSE_DATA");
            bookData = (BookItem) bundle.getSerializable("KEY_BOOK_DATA");
            isDetailPage = bundle.getBoolean("KEY_IS_DETAIL_PAGE");
            currentLessonPos = bundle.getInt("KEY_CURRENT_LESSON_POS", -1);
        }
    }

    /**
     * Needs bindViews first, and on a playback page courseData must be non-null for the title.
     */
    private void initPlaylist() {
        backButton.setOnClickListener(this);

        if (isDetailPage) {
            headerView.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.VISIBLE);
            titleView.setText(courseData.name);
        }

        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context);
        playlistView.setLayoutManager(layoutManager);
        playlistAdapter = new PlaylistAdapter(context, bookData, courseData, isDetailPage, listener, this);
        // no change animation when a single item is updated
        ((SimpleItemAnimator) playlistView.getItemAnimator()).setSupportsChangeAnimations(false);
        playlistView.setAdapter(playlistAdapter);
        // Records the first fully visible row on every scroll; RecyclerView gives -1 when no row
        // is fully visible.
        playlistView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (layoutManager != null)
                    setScrollPosition(layoutManager.findFirstCompletelyVisibleItemPosition());
            }
        });

        // Posted so it runs once the view is attached and laid out, after the adapter has rows to
        // highlight; the restore scroll below is posted after it and runs second.
        if (!isDetailPage) {
            playlistView.post(new Runnable() {
                @Override
                public void run() {
                    highlightLesson(currentLessonPos);
                }
            });
        }
        playlistView.post(new Runnable() {
            @Override
            public void run() {
                playlistView.scrollToPosition(getScrollPosition());
            }
        });
    }

    /**
     * The six actions here are the ones DownloadStateReceiver maps; it is unregistered in
     * onDestroy.
     */
    private void registerDownloadReceiver() {
        downloadReceiver = new DownloadStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("lesson_download_start");
        filter.addAction("lesson_download_stop");
        filter.addAction("lesson_download_update_progress");
        filter.addAction("lesson_download_ok");
        filter.addAction("lesson_download_wait");
        filter.addAction("lesson_download_error");
        BroadcastHelper.registerReceiver(downloadReceiver, filter);
    }

    /**
     * Example: if lesson 2 is at row 1 and lesson 5 at row 4, highlightLesson(5) clears row 1,
     * marks row 4 and stores 5 as the current lesson number.
     */
    public void highlightLesson(int lessonPos) {
        // Converts the lesson numbers into adapter indexes before highlighting; the old index is
        // the row of the lesson highlighted before.
        int newPos = PlaybackUtils.indexOfItemByNumber(playlistAdapter.items, lessonPos);
        int oldPos = PlaybackUtils.indexOfItemByNumber(playlistAdapter.items, currentLessonPos);
        playlistAdapter.highlightItem(oldPos, newPos);
        currentLessonPos = lessonPos;
    }

    @Override
    protected void onContextAttached(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_multimedia_playlist_back:
                if (listener != null)
                    listener.onPlaylistBack();
                break;
            default:
                break;
        }
    }

    /**
     * A null argument keeps the field's previous value; the adapter is told only once it has been
     * built.
     */
    public void updateData(BookItem bookData, CourseData courseData) {
        if (bookData != null)
            this.bookData = bookData;
        if (courseData != null)
            this.courseData = courseData;
        if (playlistAdapter != null)
            playlistAdapter.updateData(bookData, courseData);
    }

    public void setListener(LessonListener listener) {
        this.listener = listener;
    }

    public ArrayList<CourseMenuItem> getLessons() {
        return playlistAdapter.items;
    }

    /**
     * playlistAdapter is created in onCreateView, so this and getLessons need the view to exist.
     */
    public void refreshLessonItem(int position) {
        playlistAdapter.refreshItem(position);
    }

    /**
     * Arguments are read before the mode check, since registering the receiver depends on
     * isDetailPage.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
        if (isDetailPage) {
            registerDownloadReceiver();
        }

        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multimedia_playlist, container, false);
        restoreState(savedInstanceState);
        bindViews(view);
        initPlaylist();
        return view;
    }

    /**
     * Clears the listener and pending handler posts; the receiver is unregistered only when it was
     * registered, which is on a detail page.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        listener = null;
        handler.removeCallbacksAndMessages(null);
        if (downloadReceiver != null) {
            BroadcastHelper.unregisterReceiver(downloadReceiver);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("KEY_COURSE_DATA", courseData);
        outState.putSerializable("KEY_BOOK_DATA", bookData);
        // Stored as a Serializable, but Bundle.getBoolean in restoreState reads the boxed Boolean
        // back.
        outState.putSerializable("KEY_IS_DETAIL_PAGE", isDetailPage);
        outState.putInt("KEY_CURRENT_LESSON_POS", currentLessonPos);
    }

    /**
     * Inner class, so it reads courseData and calls the fragment's update methods directly.
     */
    class DownloadStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int action = -1;
            String actionStr = intent.getAction();

            int courseId = intent.getIntExtra("KEY_PARAM_COURSE_ID", -1);
            int lessonId = intent.getIntExtra("KEY_PARAM_LESSON_NO", -1);

            // Broadcasts without both ids, before courseData is set or for another course are
            // dropped.
            if (courseId == -1 || courseData == null || courseId != courseData.courseId || lessonId == -1) {
                return;
            }

            // The first switch turns the action name into a code; an unknown name leaves -1, which
            // matches no case below.
            switch (actionStr) {
                case "lesson_download_start":
                    action = 0;
                    break;
                case "lesson_download_stop":
                    action = 1;
                    break;
                case "lesson_download_update_progress":
                    action = 3;
                    break;
                case "lesson_download_ok":
                    action = 4;
                    break;
                case "lesson_download_wait":
                    action = 5;
                    break;
                case "lesson_download_error":
                    action = 2;
                    break;
            }
            // each download event becomes a lesson state or progress update
            switch (action) {
                case 0:
                    requestBookLessonState(lessonId, 1);
                    break;
                case 1:
                    requestBookLessonState(lessonId, 2);
                    break;
                case 3:
                    // A progress broadcast without the extra counts as 0.
                    int progress = intent.getIntExtra("KEY_PARAM_LESSON_PROGRESS", 0);
                    requestLessonProgress(lessonId, progress);
                    break;
                // A finished download first sets progress to 100 and then moves the lesson to
                // state 3.
                case 4:
                    requestLessonProgress(lessonId, 100);
                    requestBookLessonState(lessonId, 3);
                    break;
                case 2:
                    requestBookLessonState(lessonId, 5);
                    break;
                case 5:
                    requestBookLessonState(lessonId, 4);
                    break;
            }
        }
    }
}
