/*
 * Starts the app's store screen against a fresh StubServer and carries a book from the store to
 * the intent that would start its reader, as a user's taps would. The constructor must run first,
 * because it sets up the mounted storage, the media length, the API address and the signed-in
 * start-up. After that, open registers the download receiver and shelves the book, and tapOnShelf
 * taps it and runs the loading screen. The static play and settle move the main looper's clock
 * forward in steps and let the app's worker pool catch up. close ends the activity and the server.
 */
package com.bravano.vvportal.viewer.activity;

import static com.bravano.vvportal.fragment.PersonalPagesTest.click;
import static com.bravano.vvportal.fragment.PersonalPagesTest.openTab;
import static com.bravano.vvportal.fragment.PersonalPagesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.fragment.BookDetailPageTest;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

/** A course of the replacement server opened as the app opens it, and the course players' clock. */
final class CourseReaders {

    /**
     * Left visible to the package so tests can hold back files through heldFiles and build
     * addresses from baseUrl.
     */
    final StubServer server;
    /**
     * The store activity stays alive for a whole test, and both open and tapOnShelf drive it.
     */
    private final ActivityController<BookStoreActivity> launcher;
    /**
     * Set only by the receiver that open registers, and never reset, so a later tapOnShelf for the
     * same book finds it already true.
     */
    private boolean downloaded;

    /** The app started from its launcher against the replacement server, with its start-up member. */
    CourseReaders() throws Exception {
        // Set before the activity starts, so the app finds external storage mounted from its first
        // check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric decodes no media: each lesson file plays as a 3 s stream.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        server = StubServer.start();
        VVPApplication app = VVPApplication.instance;
        // Pointed at the server before the store activity is set up below, so the start-up calls
        // go to it.
        app.serverConfig.apiServerUrl = server.baseUrl();
        launcher = Robolectric.buildActivity(BookStoreActivity.class).setup();
        // The file server: from the app info, or (within the hour of an earlier test's) the stored one.
        waitFor(() -> app.user != null && app.serverConfig.fileServerUrl.startsWith(server.baseUrl()));
    }

    /**
     * Finds the book by a search and adds it to the shelf from its detail, then taps it there (the
     * loading screen, the download of its files): the intent the loading screen starts the reader with.
     */
    Intent open(int bookId, int type, String name, Class<?> reader) throws Exception {
        // Registered before the book is shelved, so a download that ends early is not missed.
        BroadcastHelper.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The compound OR keeps the flag true once a matching broadcast has come; a
                // broadcast for another book, or one with no id (read as -1), leaves it as it was.
                downloaded |= intent.getIntExtra("key_download_id", -1) == bookId;
            }
        }, new IntentFilter("download_ok"));
        BookDetailPageTest.addToShelf(launcher.get(), name);
        return tapOnShelf(type, reader);
    }

    /** Taps the shelved book (again): the intent the loading screen starts the reader with. */
    Intent tapOnShelf(int type, Class<?> reader) throws Exception {
        openTab(launcher.get(), R.string.tab_bookshelf);
        RecyclerView list = launcher.get().findViewById(R.id.rv_book_shelf);
        // Waits for exactly two rows and taps the second one, so the test's book must sit at index
        // 1 of the shelf.
        waitFor(() -> list.getChildCount() == 2);
        click(list.getChildAt(1));
        Intent loading = shadowOf(launcher.get()).getNextStartedActivity();
        ViewerLoadingActivity screen = Robolectric.buildActivity(ViewerLoadingActivity.class, loading).setup().get();
        // A holder the lambda can write. getNextStartedActivity hands each intent out only once,
        // so the wait checks started[0] first and a later poll cannot lose it. For type 2 with no
        // held files, the wait also needs the download broadcast; for type 3 it ends as soon as
        // the intent appears.
        final Intent[] started = new Intent[1];
        // An audio course's lesson files come with the book (unless the server holds one back);
        // video lessons stream until downloaded.
        waitFor(() -> (started[0] != null || (started[0] = shadowOf(screen).getNextStartedActivity()) != null)
                && (downloaded || type != 2 || !server.heldFiles.isEmpty()));
        // Compares class names, so an intent aimed at the wrong reader fails here.
        assertEquals(reader.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** The address the file server gives a book file at. */
    String fileUrl(String path) {
        // For example, fileUrl("a.mp4") gives baseUrl() + "/files/a.mp4".
        return server.baseUrl() + "/files/" + path;
    }

    void close() {
        // The activity goes through its whole lifecycle end before the server it talks to stops.
        launcher.pause().stop().destroy();
        server.stop();
    }

    /** The service as the platform runs it for a bindService call (Robolectric binds none by itself). */
    static <T extends Service> T bindable(Class<T> type) {
        // create() runs onCreate. The binder from onBind is then registered, so every bindService
        // call for this component gets this same instance, which tests can query.
        T service = Robolectric.buildService(type).create().get();
        shadowOf(VVPApplication.instance).setComponentNameAndServiceForBindService(
                new ComponentName(VVPApplication.instance, type), service.onBind(new Intent(VVPApplication.instance, type)));
        return service;
    }

    /**
     * Lets the worker threads' results in, then plays on for ms of the clock, a progress tick
     * (200 ms) at a time, so each tick's work on the worker threads ends before the next tick.
     */
    static void play(long ms) throws InterruptedException {
        // Settles once before the first tick, so results still pending from earlier work are in.
        settle();
        // For example, ms = 500 runs ticks of 200, 200 and 100 ms, and ms = 0 skips the loop and
        // only settles.
        for (long done = 0; done < ms; done += 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(200, ms - done)));
            settle();
        }
    }

    /** Idles the main thread for 150 ms, and on while the app's worker pool is busy (at most 3 s). */
    private static void settle() throws InterruptedException {
        // The cast requires the app's executor to be a ThreadPoolExecutor; any other kind throws
        // ClassCastException.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) VVPApplication.instance.executor;
        long end = System.currentTimeMillis() + 3000;
        // Makes at least 15 passes of about 10 ms each, then goes on while any pool thread is
        // active. After 3 s it returns anyway, without failing.
        for (int i = 0; i < 15 || (pool.getActiveCount() > 0 && System.currentTimeMillis() < end); i++) {
            // The sleep gives worker threads time to post, and the idle then runs what they posted
            // to the main looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
