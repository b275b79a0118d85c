/*
 * Opens a book through broadcasts. onCreate marks the book as the one being read, gives the viewer
 * manager its ids, records the access time and starts the page load, then waits. openReceiver (and
 * doneReceiver for an unfinished EPUB) leads to openReader, which reads the book and course data
 * from two database sessions, starts the reader for the type and zeroes bookId. stopReceiver shows
 * a message and finishes. onDestroy unregisters all three receivers and releases media playback
 * only while bookId still marks a book that was never handed over.
 */
package com.bravano.vvportal.viewer.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.BookDao;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.CourseItem;
import com.bravano.vvportal.viewer.pdf.info.DownloadInfo;
import com.bravano.vvportal.worker.ViewerManager;

/**
 * The screen that opens a book in the reader (extras KEY_BOOK_ID and KEY_BOOK_TYPE, and for a
 * lesson KEY_BOOK_LESSON_ID and KEY_ACTION_OPEN_MEDIA_PLAYLIST): it marks the book as the one being
 * read, records when it was opened, and starts fetching the book's files. When the download
 * reports the book ready, it opens the reader for the book's type (a course at the given lesson);
 * leaving it before then closes the book again.
 */
public class ViewerLoadingActivity extends Activity {

    /**
     * Taken from the intent and set to 0 once a reader has the book. The receivers compare
     * incoming ids with it, and onDestroy reads it to decide on the release.
     */
    private int bookId;
    /**
     * Stays -1 when the extra is missing, which falls through to the pdf reader in openReader.
     */
    private int bookType;

    /** Opens the reader once the download reports the book ready to open. */
    private final BroadcastReceiver openReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadInfo info = (DownloadInfo) intent.getSerializableExtra("KEY_DOWNLOAD_INFO");
            // Broadcasts with no info or for another book are ignored.
            if (info == null || info.bookId != bookId) return;
            // An EPUB is read whole: it opens once all its files are there (download_ok).
            if (bookType == 1 && !intent.getBooleanExtra("KEY_BOOK_FINISH", false)) {
                // doneReceiver is registered only at this point, so download_ok counts only after
                // this open broadcast. A finished EPUB (KEY_BOOK_FINISH true) opens directly
                // instead.
                BroadcastHelper.registerReceiver(doneReceiver, new IntentFilter("download_ok"));
            } else {
                openReader();
            }
        }
    };

    /** Opens an EPUB whose download has just ended. */
    private final BroadcastReceiver doneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing id gives -1, which never equals bookId: onCreate rejects ids of 0 or less,
            // and after the handover bookId is 0.
            if (intent.getIntExtra("key_download_id", -1) == bookId) openReader();
        }
    };

    /**
     * Closes the screen and says why when the book is not to be opened (no files to fetch, or its
     * info could not be had) or its download failed.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The -1 default cannot match, since no id of 0 or below gets past onCreate.
            if (intent.getIntExtra("KEY_BOOK_ID", -1) != bookId) return;
            // Only action_stop_load_not_open_book shows viewer_not_loaded.
            // action_stop_load_when_not_open_book shows viewer_download_failed.
            Toast.makeText(context, "action_stop_load_not_open_book".equals(intent.getAction())
                    ? R.string.viewer_not_loaded : R.string.viewer_download_failed, Toast.LENGTH_LONG).show();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookId = getIntent().getIntExtra("KEY_BOOK_ID", -1);
        bookType = getIntent().getIntExtra("KEY_BOOK_TYPE", -1);
        int lessonId = getIntent().getIntExtra("KEY_BOOK_LESSON_ID", -1);
        // Finishes before any receiver is registered or reading state is set. onDestroy then skips
        // the release because bookId is not positive.
        if (bookId <= 0) {
            finish();
            return;
        }
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText(R.string.viewer_preparing);
        setContentView(message);
        // The receivers are registered before the load below starts, so an answer for this book
        // that comes back quickly is still caught.
        BroadcastHelper.registerReceiver(openReceiver, new IntentFilter("action_stop_load_open_book"));
        IntentFilter stops = new IntentFilter("action_stop_load_not_open_book");
        stops.addAction("action_stop_load_when_not_open_book");
        BroadcastHelper.registerReceiver(stopReceiver, stops);

        VVPApplication.instance.isReading = true;
        VVPApplication.instance.readingBookId = bookId;
        ViewerManager manager = ViewerManager.getInstance();
        // lessonId stays -1 when no lesson was chosen.
        manager.setMediaIds(bookId, lessonId, bookType);
        manager.recordAccessTime(bookId, bookType);
        // The load starts only on a fresh create, so a recreated screen does not request the book
        // again. The ids and access time above are set on every create.
        if (savedInstanceState == null) {
            manager.loadPageAsync(bookId, bookType);
        }
    }

    /**
     * Starts the reader of the book's type (1 epub, 2 course audio, 3 course video, 4 multimedia
     * course, other pdf) and hands the open book over to it.
     */
    private void openReader() {
        // Example: type 3 starts ContentVideoActivity with the book and course extras, while type
        // 0 or -1 gets BookActivity with only the book data.
        Class<?> reader;
        if (bookType == 1) reader = EpubActivity.class;
        else if (bookType == 2) reader = ContentAudioActivity.class;
        else if (bookType == 3) reader = ContentVideoActivity.class;
        else if (bookType == 4) reader = MultimediaActivity.class;
        else reader = BookActivity.class;
        Intent intent = new Intent(this, reader);
        intent.putExtra("KEY_BOOK_ID", bookId);
        intent.putExtra("KEY_BOOK_TYPE", bookType);
        // Both sessions open before the try and close in finally, so the early return for a
        // missing course still closes them.
        DbConnection conn = DbSessionManager.getInstance().openDatabase();
        DatabaseHelper db = ExtraDbSessionHolder.getInstance().openDatabase();
        try {
            intent.putExtra("KEY_BOOK_DATA", BookDao.getInstance().getBookItem(conn, db, bookId));
            if (bookType >= 2 && bookType <= 4) {
                CourseData course = BookDao2.getInstance().getCourseData(db, bookId);
                if (course == null) {
                    Toast.makeText(this, R.string.viewer_not_loaded, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                // A lesson chosen on the course's detail page is the one the reader starts at.
                int lessonId = getIntent().getIntExtra("KEY_BOOK_LESSON_ID", -1);
                // Every lesson is scanned. When none matches (lessonId -1, for example),
                // currentLessonNo keeps its stored value.
                for (CourseItem item : course.items) if (item.lessonId == lessonId) course.currentLessonNo = item.lessonNo;
                intent.putExtra("KEY_COURSE_DATA", course);
                intent.putExtra("KEY_MEDIA_OPEN_PLAYLIST", getIntent().getBooleanExtra("KEY_ACTION_OPEN_MEDIA_PLAYLIST", false));
            }
        } finally {
            DbSessionManager.getInstance().closeDatabase();
            ExtraDbSessionHolder.getInstance().closeDatabase();
        }
        startActivity(intent);
        // The reader now holds the open book, so leaving this screen does not close it.
        bookId = 0;
        finish();
    }

    @Override
    protected void onDestroy() {
        BroadcastHelper.unregisterReceiver(openReceiver);
        BroadcastHelper.unregisterReceiver(stopReceiver);
        BroadcastHelper.unregisterReceiver(doneReceiver);
        // Releases playback only when the screen is closing for good and the book was never handed
        // over. bookId is 0 after openReader, and isFinishing is false on a configuration change.
        if (bookId > 0 && isFinishing()) ViewerManager.getInstance().releaseMediaPlayback();
        super.onDestroy();
    }
}
