/*
 * Bottom-sheet dialog that lists a course's lessons for ContentAudioActivity. The course, book and
 * current lesson position arrive as arguments and are read in onCreate. In onCreateView they are
 * replaced by saved state when it exists, and each state save stores them again.
 * AudioPlaylistAdapter fills the list with the callback given through setCallback, and the current
 * lesson is highlighted after setup. The host can later move the highlight, refresh one row or
 * swap the book. The callback is dropped in onDestroy.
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

import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.listener.PlaylistCallback;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.recyclerview.CustomItemAnimator;
import com.bravano.vvportal.adapter.AudioPlaylistAdapter;
import com.bravano.vvportal.helper.DialogLayoutHelper;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.viewer.activity.ContentAudioActivity;
import com.bravano.vvportal.viewer.course.model.CourseData;

public class AudioPlaylistDialog extends BaseDialogFragment implements View.OnClickListener {

    private ContentAudioActivity activity;
    private TextView titleView;
    private TextView countView;
    private TextView closeView;
    private RecyclerView playlistView;
    private AudioPlaylistAdapter playlistAdapter;

    // data
    private CourseData courseData;
    private BookItem bookData;
    /**
     * Must be set before onCreateView, since setupViews hands it to the adapter once; later calls
     * change only this field.
     */
    private PlaylistCallback callback;
    /**
     * Is -1 when missing from the arguments or saved state; highlightLesson keeps it in sync, so a
     * state save records the current selection.
     */
    private int lessonPos;

    /**
     * All three values travel as arguments, so a dialog rebuilt by the framework still has its
     * data.
     */
    public static AudioPlaylistDialog newInstance(CourseData courseData, BookItem bookData, int lessonPos) {
        AudioPlaylistDialog fragment = new AudioPlaylistDialog();
        Bundle args = new Bundle();
        args.putSerializable("KEY_COURSE_DATA", courseData);
        args.putSerializable("KEY_BOOK_DATA", bookData);
        args.putInt("KEY_CURRENT_LESSON_POS", lessonPos);
        fragment.setArguments(args);
        return fragment;
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            courseData = (CourseData) args.getSerializable("KEY_COURSE_DATA");
            bookData = (BookItem) args.getSerializable("KEY_BOOK_DATA");
            lessonPos = args.getInt("KEY_CURRENT_LESSON_POS", -1);
        }
    }

    /**
     * When saved state exists, it overrides the argument values read in onCreate.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            courseData = (CourseData) savedInstanceState.getSerializable("KEY_COURSE_DATA");
            bookData = (BookItem) savedInstanceState.getSerializable("KEY_BOOK_DATA");
            lessonPos = savedInstanceState.getInt("KEY_CURRENT_LESSON_POS", -1);
        }
    }

    private void bindViews(View view) {
        titleView = (TextView) view.findViewById(R.id.tv_audio_playlist_title);
        countView = (TextView) view.findViewById(R.id.tv_audio_playlist_title_count);
        closeView = (TextView) view.findViewById(R.id.tv_audio_playlist_close);
        playlistView = (RecyclerView) view.findViewById(R.id.rv_audio_playlist);
    }

    private void setupViews() {
        closeView.setOnClickListener(this);
        ViewTextHelper.setTextOrEmpty(titleView, getString(R.string.sts_17002));
        // courseData must be non-null here; twelve items show as (12).
        ViewTextHelper.setTextOrEmpty(countView, "(" + courseData.items.size() + ")");

        playlistView.setHasFixedSize(true);
        playlistView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        playlistAdapter = new AudioPlaylistAdapter(activity, courseData, bookData, callback);
        playlistView.setItemAnimator(new CustomItemAnimator());
        playlistView.setAdapter(playlistAdapter);
        // Deferred to the view's message queue, so the selection is applied after the current
        // setup pass.
        playlistView.post(new Runnable() {
            @Override
            public void run() {
                highlightLesson(lessonPos);
            }
        });
    }

    /**
     * Uses the adapter, so it is valid only after onCreateView; the stored position is what the
     * next state save writes.
     */
    public void highlightLesson(int pos) {
        playlistAdapter.selectItem(pos);
        lessonPos = pos;
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = (ContentAudioActivity) getActivity();
    }

    /**
     * Also needs the adapter; the new book reaches it through setCourse.
     */
    public void setBookData(BookItem bookData) {
        this.bookData = bookData;
        playlistAdapter.setCourse(bookData);
    }

    public void setCallback(PlaylistCallback callback) {
        this.callback = callback;
    }

    /**
     * Redraws one row without changing the selected position.
     */
    public void refreshLesson(int lessonPos) {
        playlistAdapter.refreshItem(lessonPos);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_audio_playlist_close:
                // Allows state loss, so closing still works after the host has saved its state.
                dismissAllowingStateLoss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window transparency and animation are set before inflating; the bottom-sheet layout is
        // applied in onStart.
        DialogLayoutHelper.setTransparentDialog(getDialog(), true);
        DialogLayoutHelper.setWindowAnimations(getDialog(), R.style.WindowAnimSlideBot);
        View view = inflater.inflate(R.layout.fragment_audio_playlist, container, false);
        restoreState(savedInstanceState);
        bindViews(view);
        setupViews();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropped so the dialog keeps no reference to the host's callback after it is destroyed.
        callback = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("KEY_COURSE_DATA", courseData);
        outState.putSerializable("KEY_BOOK_DATA", bookData);
        outState.putInt("KEY_CURRENT_LESSON_POS", lessonPos);
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogLayoutHelper.setBottomSheetLayout(getDialog());
    }
}
