package com.bravano.vvportal.viewer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.worker.ViewerManager;

/**
 * The screen that opens a book in the reader (extras KEY_BOOK_ID and KEY_BOOK_TYPE, and for a
 * lesson KEY_BOOK_LESSON_ID and KEY_ACTION_OPEN_MEDIA_PLAYLIST): it marks the book as the one being
 * read, records when it was opened, and starts fetching the book's files (the lesson's, for a
 * lesson). Leaving it closes the book again.
 */
public class ViewerLoadingActivity extends Activity {

    private int bookId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookId = getIntent().getIntExtra("KEY_BOOK_ID", -1);
        int bookType = getIntent().getIntExtra("KEY_BOOK_TYPE", -1);
        int lessonId = getIntent().getIntExtra("KEY_BOOK_LESSON_ID", -1);
        if (bookId <= 0) {
            finish();
            return;
        }
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText(R.string.viewer_preparing);
        setContentView(message);

        VVPApplication.instance.isReading = true;
        VVPApplication.instance.readingBookId = bookId;
        ViewerManager manager = ViewerManager.getInstance();
        manager.setMediaIds(bookId, lessonId, bookType);
        manager.recordAccessTime(bookId, bookType);
        if (savedInstanceState == null) {
            if (lessonId != -1) {
                manager.loadMediaItemsAsync(bookId, 1, lessonId);
            } else {
                manager.loadPageAsync(bookId, bookType);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (bookId > 0 && isFinishing()) ViewerManager.getInstance().releaseMediaPlayback();
        super.onDestroy();
    }
}
