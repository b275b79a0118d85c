/*
 * Drives the store activity under Robolectric against a StubServer and checks three things: the
 * sign-in dialog's child pages, the refusal toast from both third-party sign-in buttons, and a
 * nickname edit that a relaunch against the same server reads back. setUp puts empty preferences
 * in place before any activity is built. Each test then calls launch once, which stores the server
 * and controller that tearDown later stops and destroys. useFreshPreferences and startWithAppInfo
 * are static so other test classes can use them too.
 */
package com.bravano.vvportal.account.dialog;

import static com.bravano.vvportal.fragment.BookshelfSyncTest.signInAsReader1;
import static com.bravano.vvportal.fragment.PersonalPagesTest.click;
import static com.bravano.vvportal.fragment.PersonalPagesTest.openTab;
import static com.bravano.vvportal.fragment.PersonalPagesTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.filecache.AppPreferences;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.stubserver.StubData;
import com.bravano.vvportal.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Signing in from the store as a guest, against the replacement server: the forced sign-in that
 * the app info asks for at the start, the QQ sign-in, which the QQ stand-in refuses, and the
 * signed-in member's profile edits, which the next start reloads.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreSignInTest {

    /**
     * Set by launch, so every test must call launch before tearDown runs; tearDown stops it.
     */
    private StubServer server;
    /**
     * Holds only the latest launch; a test that relaunches destroys the earlier controller itself.
     */
    private ActivityController<BookStoreActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Cleared before each test so guard state left by another test class does not change how
        // clicks here are handled.
        LoginFlowTest.resetClickGuard();
        useFreshPreferences();
    }

    /** The stored settings are held in a static field: give it this test's (empty) ones. */
    public static void useFreshPreferences() throws Exception {
        // The field is private and static, so it is opened by reflection and written with a null
        // target.
        java.lang.reflect.Field prefs = AppPreferences.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        // Mode 0 is a private preference file; each Robolectric test gets a new application, so
        // the file starts empty.
        prefs.set(null, VVPApplication.instance.getSharedPreferences("com.bravano.vvportal", 0));
    }

    @After
    public void tearDown() {
        // Destroying the activity ends its part in broadcasts before the server it talks to goes
        // away.
        controller.pause().stop().destroy();
        server.stop();
    }

    private BookStoreActivity launch(StubServer server) throws Exception {
        this.server = server;
        // The URL must be set before the activity is built, because start-up sends its first
        // requests to it.
        VVPApplication.instance.serverConfig.apiServerUrl = server.baseUrl();
        controller = Robolectric.buildActivity(BookStoreActivity.class).setup();
        // Start-up is done once a member, the guest at first, is set; tests begin from that point.
        waitFor(() -> VVPApplication.instance.user != null);
        return controller.get();
    }

    /** The app info asks for sign-in and the start-up member is the guest: the forced sign-in shows; signing in closes it. */
    @Test
    public void appInfoAskingForSignInShowsTheForcedSignInAtTheStart() throws Exception {
        // Rewriting login_page_state from 0 to 1 in app.json is what makes the app info ask for
        // sign-in.
        BookStoreActivity activity = launch(startWithAppInfo("\"login_page_state\": 0", "\"login_page_state\": 1"));
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("FRAG_LOGIN") != null);
        LoginDialog dialog = (LoginDialog) activity.getFragmentManager().findFragmentByTag("FRAG_LOGIN");
        // The forced page is a child of the dialog, so it is looked up in the dialog's child
        // fragment manager, not the activity's.
        waitFor(() -> dialog.getChildFragmentManager().findFragmentByTag("FRAG_FORCE_LOGIN") != null);
        View page = dialog.getChildFragmentManager().findFragmentByTag("FRAG_FORCE_LOGIN").getView();
        // The guest member (type 2) must sign in: ForceLoginFragment offers it no guest choice.
        assertEquals(View.GONE, page.findViewById(R.id.btn_force_guest_login).getVisibility());

        ((EditText) page.findViewById(R.id.et_force_account)).setText("reader1");
        ((EditText) page.findViewById(R.id.et_force_pwd)).setText("secret1");
        click(page.findViewById(R.id.btn_force_login));
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("FRAG_LOGIN") == null);
        // 501 is the id the server data gives this account; once signed in, the member is no
        // longer the guest.
        assertEquals(501, VVPApplication.instance.user.id);
    }

    /** QQ is offered by the sign-in choices and by the register form; both end in the stand-in's refusal. */
    @Test
    public void qqSignInShowsTheRefusal() throws Exception {
        BookStoreActivity activity = launch(StubServer.start());
        openTab(activity, R.string.tab_personal);
        click(activity.findViewById(R.id.tv_personal_account));
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("FRAG_LOGIN") != null);
        FragmentManager children = ((Fragment) activity.getFragmentManager().findFragmentByTag("FRAG_LOGIN")).getChildFragmentManager();
        waitFor(() -> children.findFragmentByTag("FRAG_MAIN_LOGIN") != null);
        View choices = children.findFragmentByTag("FRAG_MAIN_LOGIN").getView();
        // The first third-party choice must carry the sts_12001 label; the register form's button
        // is checked separately further down.
        assertEquals(activity.getString(R.string.sts_12001), ((TextView) choices.findViewById(R.id.tv_third_login_1)).getText().toString());

        click(choices.findViewById(R.id.btn_third_login_1));
        // The wait ends only when a toast with the sts_12009 text has been shown.
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.sts_12009)));

        // Clearing the toasts keeps the second wait from being met by the toast shown here.
        ShadowToast.reset();
        click(choices.findViewById(R.id.btn_third_login_2));
        // The second choice opens the account sign-in page, whose register button leads to the
        // first register step.
        waitFor(() -> children.findFragmentByTag("FRAG_VVP_LOGIN") != null);
        click(children.findFragmentByTag("FRAG_VVP_LOGIN").getView().findViewById(R.id.btn_login_register));
        waitFor(() -> children.findFragmentByTag("FRAG_REGISTER_ONE") != null);
        View register = children.findFragmentByTag("FRAG_REGISTER_ONE").getView();
        assertEquals(View.VISIBLE, register.findViewById(R.id.btn_register_qq).getVisibility());
        click(register.findViewById(R.id.btn_register_qq));
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.sts_12009)));
    }

    /**
     * The member signed in from the personal tab changes the nickname on the profile page; after
     * the next start the personal tab reloads the profile from the server, and it still has it.
     */
    @Test
    public void nicknameChangeSurvivesARestart() throws Exception {
        BookStoreActivity activity = launch(StubServer.start());
        openTab(activity, R.string.tab_personal);
        signInAsReader1(activity);
        click(activity.findViewById(R.id.iv_personal_user_head));
        waitFor(() -> activity.findViewById(R.id.rl_edit_info_nick_name) != null);
        click(activity.findViewById(R.id.rl_edit_info_nick_name));
        waitFor(() -> activity.findViewById(R.id.et_modify_nick_name) != null);
        ((EditText) activity.findViewById(R.id.et_modify_nick_name)).setText("River Reader");
        click(activity.findViewById(R.id.btn_modify_nick_name_commit));
        waitFor(() -> activity.getString(R.string.sts_15001).equals(ShadowToast.getTextOfLatestToast()));

        // The first activity is destroyed before the relaunch so that only the new one's personal
        // tab can send the reload.
        controller.pause().stop().destroy();
        List<Intent> reloads = new ArrayList<>();
        // Registered before the relaunch so the first reload broadcast is not missed; each one is
        // collected.
        BroadcastHelper.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloads.add(intent);
            }
        }, new IntentFilter("personal_user_info_success"));
        // The same server is reused, so the nickname saved on it is what the reload returns;
        // launch replaces controller.
        openTab(launch(server), R.string.tab_personal);
        // Back in the app after a while: the personal tab reloads the profile from the server.
        controller.pause().resume();
        waitFor(() -> !reloads.isEmpty());
        assertEquals(501, VVPApplication.instance.user.id);
        assertEquals("River Reader", VVPApplication.instance.user.nickName);
    }

    /** The replacement server over a copy of its data whose app info (app.json) has the text from replaced by to. */
    public static StubServer startWithAppInfo(String from, String to) throws Exception {
        Path data = Files.createTempDirectory("stub-data");
        try (Stream<Path> files = Files.list(StubData.dir().toPath())) {
            // The method reference is cast to Iterable so the stream can feed a for-each;
            // subdirectories are skipped, only plain files are copied.
            for (Path file : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(file)) Files.copy(file, data.resolve(file.getFileName()));
            }
        }
        Path app = data.resolve("app.json");
        String json = new String(Files.readAllBytes(app), StandardCharsets.UTF_8);
        // A plain text replace: if from does not occur, app.json is written back unchanged and the
        // server serves the default app info.
        Files.write(app, json.replace(from, to).getBytes(StandardCharsets.UTF_8));
        // The property is set only around start and cleared in finally, even if start throws, so
        // servers started later in the same run get the default data.
        System.setProperty("vvp.stub.data", data.toString());
        try {
            return StubServer.start();
        } finally {
            System.clearProperty("vvp.stub.data");
        }
    }
}
