/*
 * Robolectric tests that run the whole app against the local StubServer, with native graphics so
 * drawing produces real pixels. The first test starts the manifest's launcher activity and polls
 * the main looper until start-up has set a member and the Recommend tab has rows, then draws the
 * window into a PNG. The second hands two push payloads to PushNotifier and opens the activity
 * that the first notification's intent names before the second push arrives. Each test points the
 * application's serverConfig at the server before any activity starts.
 */
package com.bravano.vvportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static com.bravano.vvportal.fragment.PersonalPagesTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.vvportal.stubserver.StubServer;

import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.filecache.PushNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a launcher would: the manifest's launcher activity under the real Application.
 * Also the README's start command: it saves a picture of the first screen under target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherTest {

    @Test
    public void launcherShowsTheStore() throws Exception {
        VVPApplication app = (VVPApplication) RuntimeEnvironment.getApplication();
        // The device's storage is mounted, as on a phone (the host has none by default): books are kept there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app's server is the local replacement (stubs/), on 127.0.0.1.
        StubServer server = StubServer.start();
        // Set before the activity is built, so every request made during start-up goes to the
        // local server.
        app.serverConfig.apiServerUrl = server.baseUrl();
        // The activity class comes from the package manager's launcher intent rather than being
        // named here, so the test follows whatever the manifest declares as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("the manifest names a launcher", launch);
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        // setup() runs create, start, resume and makes the window visible, so the decor view is
        // laid out before saveScreen measures it.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // Activity code reads the static instance, so this checks it is the same object whose
        // serverConfig was pointed at the stub.
        assertTrue(VVPApplication.instance == app);
        ViewPager pager = activity.findViewById(R.id.vp_main);
        assertNotNull(pager);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_tabs).getVisibility());

        // The start-up steps and the Recommend tab's rows come from worker threads and the server.
        for (int i = 0; i < 500 && !(app.user != null && recommendRows(activity) > 1); i++) {
            // Each pass runs the work posted to the main thread, then sleeps 20 ms so worker
            // threads and the server can answer. 500 passes give about 10 s before the asserts
            // below report which condition was not met.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("start-up set a member", app.user);
        assertTrue("the Recommend tab lists the server's rows", recommendRows(activity) > 1);

        // The path is relative to the working directory in which the tests run.
        File png = saveScreen(activity, new File("target/screenshots/launcher.png"));
        System.out.println("Screen saved to " + png.getAbsolutePath());
        server.stop();
    }

    /** A push's notification tapped opens the app's home; the next push counts only itself. */
    @Test
    public void pushAfterATappedNotificationCountsOne() throws Exception {
        VVPApplication app = (VVPApplication) RuntimeEnvironment.getApplication();
        StubServer server = StubServer.start();
        app.serverConfig.apiServerUrl = server.baseUrl();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The host's push service hands each push over.
        PushNotifier.showPushPayload("{\"title\": \"New book\", \"content\": \"Heron Notes is out\"}");
        // Both pushes use one fixed notification id, so the test waits on that id.
        waitFor(() -> notifications.getNotification(R.id.push_notification_id) != null);
        Notification first = notifications.getNotification(R.id.push_notification_id);
        // getSavedIntent gives the intent wrapped in the PendingIntent, so the test can start
        // exactly the activity that a tap would open.
        Intent tapped = shadowOf(first.contentIntent).getSavedIntent();
        ActivityController<? extends Activity> home = Robolectric.buildActivity(
                Class.forName(tapped.getComponent().getClassName()).asSubclass(Activity.class), tapped).setup();
        // Runs the main-thread work that the home activity posted while it was being set up.
        shadowOf(Looper.getMainLooper()).idle();

        PushNotifier.showPushPayload("{\"title\": \"Sale\", \"content\": \"Books at half price\"}");
        // The second notification replaces the first under the same id, so the wait is for a
        // different Notification object.
        waitFor(() -> notifications.getNotification(R.id.push_notification_id) != first);
        // A count of 1 means the second push is counted alone, not added to the first one that was
        // already opened.
        assertEquals(1, notifications.getNotification(R.id.push_notification_id).number);
        home.pause().stop().destroy();
        server.stop();
    }

    private static int recommendRows(Activity activity) {
        // Pager adapters tag their page fragments as "android:switcher:<pager id>:<position>", and
        // position 0 is the Recommend tab.
        Fragment tab = activity.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_main + ":0");
        // Returns 0 until the tab and its view exist, so the polling loop keeps waiting instead of
        // failing with a null pointer.
        if (tab == null || tab.getView() == null) return 0;
        PullRefreshRecyclerView pull = (PullRefreshRecyclerView) tab.getView().findViewById(R.id.ptr_recommend);
        // The pull-to-refresh wrapper holds the RecyclerView itself, which is reached through
        // getRefreshView.
        RecyclerView list = (RecyclerView) pull.getRefreshView();
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    static File saveScreen(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, at most 720 by 1280 pixels under the
        // xhdpi 360x640 dp qualifiers. A view that is not yet laid out would have size 0, and
        // createBitmap throws on that.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Creates target/screenshots when it is missing. The result is ignored, so a directory
        // that already exists is fine.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
