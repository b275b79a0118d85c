/*
 * Tests the account-and-password login form and the forced-login form on their own, each added
 * straight into a BookStoreActivity's content view, against the stub server. setUp resets the
 * click guard, points the app at the server, records every local "login_worker_success" broadcast,
 * waits for the start-up guest and keeps it, so a test can tell whether app.user was replaced. The
 * static helpers resetClickGuard and await are shared by the other dialog tests in this package.
 */
package com.bravano.vvportal.account.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.entity.KickMemberData;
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
import java.util.function.BooleanSupplier;

/**
 * Signing in with an account and password through the login form, against the replacement
 * server: the member comes from the server's answer, a wrong password is refused with the alert,
 * and an empty field never reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    private StubServer server;
    private VVPApplication app;
    private ActivityController<BookStoreActivity> controller;
    private KickMemberData guest;
    private View form;
    /**
     * Whole intents are kept so tests can read the result code carried in key_worker_data.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        resetClickGuard();
        server = StubServer.start();
        app = (VVPApplication) RuntimeEnvironment.getApplication();
        app.serverConfig.apiServerUrl = server.baseUrl();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("login_worker_success"));

        controller = Robolectric.buildActivity(BookStoreActivity.class).setup();
        BookStoreActivity activity = controller.get();
        // The start-up signs in the guest the tests start from.
        PersonalPagesTest.awaitStartUp(server);
        // Kept so a refused login can be checked to leave this very member object in place.
        guest = app.user;
        assertEquals(2, guest.type);
        // The form is shown without its dialog. commitNow creates its view at once, so form can be
        // read on the next line. The listener ignores every callback, so only the view and the
        // broadcasts are checked.
        LoginFragment fragment = LoginFragment.newInstance();
        fragment.setListener(new RecordingListener());
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        form = fragment.getView();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void passwordLoginSignsTheMemberIn() {
        submit("reader1", "secret1");

        await(() -> !results.isEmpty());
        // A result code of 1 comes with a successful sign-in, and id 501 and the nickname come
        // from the stub server's answer for reader1.
        assertEquals(1, results.get(0).getIntExtra("key_worker_data", -1));
        assertEquals(501, app.user.id);
        assertEquals("Reader One", app.user.nickName);
    }

    @Test
    public void wrongPasswordIsRefusedWithTheAlert() {
        submit("reader1", "wrong-password");

        await(() -> !results.isEmpty());
        // A refused login still broadcasts, but with result code 1110 instead of 1.
        assertEquals(1110, results.get(0).getIntExtra("key_worker_data", -1));
        // assertSame rather than assertEquals: the member object itself must not have been
        // replaced.
        assertSame(guest, app.user);
        TextView alert = form.findViewById(R.id.tv_lgoin_account_alert);
        assertEquals(View.VISIBLE, alert.getVisibility());
        assertEquals(app.getString(R.string.sts_12025), alert.getText().toString());
        // The button is clickable again, so the user can correct the password and retry.
        assertTrue(form.findViewById(R.id.btn_login_login).isClickable());
    }

    @Test
    public void emptyPasswordIsNotSent() {
        submit("reader1", "");

        // The alert shows straight after the tap, with no wait on the server, and the server
        // records no login call.
        assertEquals(View.VISIBLE, form.findViewById(R.id.tv_lgoin_account_alert).getVisibility());
        assertFalse(server.calls.contains("login"));
        // After three simulated seconds the alert has hidden itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, form.findViewById(R.id.tv_lgoin_account_alert).getVisibility());
    }

    @Test
    public void forcedLoginOffersGuestUseAndSignsIn() {
        BookStoreActivity activity = controller.get();
        ForceLoginFragment fragment = ForceLoginFragment.newInstance();
        final List<String> calls = new ArrayList<>();
        // A dynamic proxy records the name of every callback method called on it, so the test
        // needs no class that implements the whole interface.
        fragment.setCallback((ForceLoginFragment.ForceLoginCallback) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ForceLoginFragment.ForceLoginCallback.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View view = fragment.getView();

        // The guest choice is reported through the callback at once, without contacting the
        // server.
        view.findViewById(R.id.btn_force_guest_login).performClick();
        assertEquals("onGuestLoginClick", calls.get(0));

        ((EditText) view.findViewById(R.id.et_force_account)).setText("reader1");
        ((EditText) view.findViewById(R.id.et_force_pwd)).setText("secret1");
        view.findViewById(R.id.btn_force_login).performClick();
        // The account login goes through the server, so the test polls until the success callback
        // is recorded.
        await(() -> calls.contains("onLoginSuccess"));
        assertEquals(501, app.user.id);
    }

    private void submit(String account, String password) {
        ((EditText) form.findViewById(R.id.et_login_account)).setText(account);
        ((EditText) form.findViewById(R.id.et_login_password)).setText(password);
        // A simulated second passes between filling the fields and tapping, so the click guard
        // accepts the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        form.findViewById(R.id.btn_login_login).performClick();
    }

    /**
     * Clears the double-tap guard: it keeps the time of the last tap in a static field, which
     * outlives a test while the test clock starts again.
     */
    public static void resetClickGuard() throws Exception {
        // The guard's last-tap time is reached by reflection on ClickUtil's declared field.
        java.lang.reflect.Field last = com.bravano.vvportal.helper.ClickUtil.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        // Half of Long.MIN_VALUE puts the last tap far in the past yet leaves room for
        // subtraction. Any time from 0 up to about 4.6e18 minus this value stays positive, whereas
        // subtracting Long.MIN_VALUE itself would overflow to a negative number.
        last.setLong(null, Long.MIN_VALUE / 2);
    }

    /** Runs the main looper (where Volley answers and broadcasts arrive) until done, at most 10 s. */
    public static void await(BooleanSupplier done) {
        // Each pass idles the main looper and sleeps 10 ms, so 1000 passes give about 10 s. The
        // assert below checks once more, so a condition met on the last pass still succeeds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted sleep becomes a test failure rather than an ignored interruption.
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The form's listener; these tests look at the form and the broadcasts only. */
    static class RecordingListener implements LoginFragment.LoginListener {
        public void onLoginBack() {
        }

        public void onCredentialsSubmitted(String account, String pwd) {
        }

        public void onRegisterClick() {
        }

        public void onForgetPwdClick() {
        }

        public void onOtherLoginClicked() {
        }

        public void onBlankTouch() {
        }
    }
}
