/*
 * Drives the store's login dialog against the stub server. setUp starts a BookStoreActivity, waits
 * for the start-up guest and records the action of every local "login_success" broadcast. The test
 * then taps through the dialog's child fragments as a user would, checking the back stack, and
 * finally checks that the dialog is gone and that the nickname came from the server. The click
 * guard is reset first, and every tap waits one simulated second so the guard lets it through.
 */
package com.bravano.vvportal.account.dialog;

import static com.bravano.vvportal.account.dialog.LoginFlowTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.fragment.PersonalPagesTest;
import com.bravano.vvportal.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The login dialog as the store shows it: the sign-in choices (QQ, then the account login; WeChat
 * is off), the account form pushed over them and popped by back, and a successful sign-in closing
 * the dialog and telling the app.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

    private StubServer server;
    private ActivityController<BookStoreActivity> controller;
    private BookStoreActivity activity;
    private final List<String> actions = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The guard keeps its last-tap time in a static field that outlives earlier tests, while
        // the test clock restarts, so without the reset the first tap here could be dropped.
        LoginFlowTest.resetClickGuard();
        server = StubServer.start();
        VVPApplication app = (VVPApplication) RuntimeEnvironment.getApplication();
        app.serverConfig.apiServerUrl = server.baseUrl();
        // Registered before the activity is built, so a broadcast sent during start-up or sign-in
        // is not missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, new IntentFilter("login_success"));
        controller = Robolectric.buildActivity(BookStoreActivity.class).setup();
        activity = controller.get();
        // The start-up signs in the guest the test starts from.
        PersonalPagesTest.awaitStartUp(server);
        // Confirms start-up has finished and left the guest member that the test starts from.
        assertEquals(2, app.user.type);
    }

    @After
    public void tearDown() {
        // Takes the activity back down through its lifecycle before the server stops.
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void accountLoginFromTheChoicesClosesTheDialog() {
        activity.showLoginDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found by the tag it is added under. Its pages live in its own child
        // fragment manager, not the activity's.
        LoginDialog dialog = (LoginDialog) activity.getFragmentManager().findFragmentByTag("FRAG_LOGIN");
        FragmentManager children = dialog.getChildFragmentManager();
        View choices = children.findFragmentByTag("FRAG_MAIN_LOGIN").getView();
        assertEquals(View.VISIBLE, choices.findViewById(R.id.rl_third_login_2).getVisibility());
        assertEquals(View.GONE, choices.findViewById(R.id.rl_third_login_3).getVisibility());

        // The account-login choice pushes the form as a single back-stack entry on the child
        // manager.
        click(choices.findViewById(R.id.btn_third_login_2));
        View form = children.findFragmentByTag("FRAG_VVP_LOGIN").getView();
        assertEquals(1, children.getBackStackEntryCount());
        // Back pops the form. A simulated second passes so the pop and any transition finish
        // before the form is looked up.
        dialog.handleBackPress();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(children.findFragmentByTag("FRAG_VVP_LOGIN"));

        click(choices.findViewById(R.id.btn_third_login_2));
        // The form is looked up again because the form popped earlier is not reused.
        form = children.findFragmentByTag("FRAG_VVP_LOGIN").getView();
        ((EditText) form.findViewById(R.id.et_login_account)).setText("reader1");
        ((EditText) form.findViewById(R.id.et_login_password)).setText("secret1");
        // The typed account and password are the ones the stub server accepts for the member
        // "Reader One".
        click(form.findViewById(R.id.btn_login_login));

        // The answer comes back through a worker and the server, so the main looper is polled
        // until the broadcast arrives.
        await(() -> actions.contains("login_success"));
        // One more idle runs the dismissal that follows the broadcast, before the dialog's absence
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("FRAG_LOGIN"));
        assertEquals("Reader One", VVPApplication.instance.user.nickName);
    }

    private static void click(View view) {
        // Lets a simulated second pass first so the click guard does not treat taps as a double
        // tap, then runs whatever the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
