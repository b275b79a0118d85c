/*
 * Tests the password-change dialog, the nickname dialog and the profile page's pickers for a
 * member signed in through PersonalPagesTest.signIn against the stub server. The password tests
 * show ModifyPasswordDialog with a listener that records "dismiss" and "success" into calls, then
 * fill the three fields and tap commit. The nickname test drives NickNameDialog and then
 * EditInfoDispatcher directly, reading the "edit_info_success" broadcast. The long profile test
 * goes through the personal tab, signs out and back in, and rebuilds the activity, checking the
 * birthday each time.
 */
package com.bravano.vvportal.account.dialog;

import static com.bravano.vvportal.account.dialog.LoginFlowTest.await;
import static com.bravano.vvportal.fragment.BookshelfSyncTest.signInAsReader1;
import static com.bravano.vvportal.fragment.PersonalPagesTest.openTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.entity.KickMemberData;
import com.bravano.vvportal.fragment.EditInfoFragment;
import com.bravano.vvportal.fragment.PersonalPagesTest;
import com.bravano.vvportal.stubserver.StubServer;
import com.bravano.vvportal.worker.EditInfoDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Changing the password and the profile of the signed-in member against the replacement server:
 * the password form's checks, the server refusing a wrong old password, the profile pickers, and
 * profile changes that the member takes on once the server accepts them.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

    private StubServer server;
    private VVPApplication app;
    private ActivityController<BookStoreActivity> controller;
    private BookStoreActivity activity;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        LoginFlowTest.resetClickGuard();
        server = StubServer.start();
        app = (VVPApplication) RuntimeEnvironment.getApplication();
        app.serverConfig.apiServerUrl = server.baseUrl();
        controller = Robolectric.buildActivity(BookStoreActivity.class).setup();
        activity = controller.get();
        // Every test starts from a member signed in on this activity, not from the start-up guest.
        PersonalPagesTest.signIn(server, activity);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void passwordIsChangedOnTheServer() {
        View form = showPasswordForm();
        fillPasswords(form, "secret1", "secret22", "secret22");

        // "success" is recorded only once the server has accepted the change; the toast then
        // confirms it.
        await(() -> calls.contains("success"));
        assertEquals(app.getString(R.string.sts_12052), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongOldPasswordIsRefusedByTheServer() {
        View form = showPasswordForm();
        fillPasswords(form, "not-it1", "secret22", "secret22");

        // The refusal comes from the server, so the test polls for the alert. The assertions below
        // confirm that the request really reached the server and that the button can be used
        // again.
        await(() -> form.findViewById(R.id.tv_mod_alert).getVisibility() == View.VISIBLE);
        assertTrue(server.calls.contains("changePwd"));
        assertFalse(calls.contains("success"));
        assertTrue(form.findViewById(R.id.btn_modify_password_commit).isClickable());
    }

    @Test
    public void passwordChecksStopBeforeTheServer() {
        View form = showPasswordForm();
        TextView newAlert = form.findViewById(R.id.tv_new_alert);

        // Each bad input stops with its own message in the new-password alert: a five-character
        // password, a new password equal to the old one, and a confirmation that differs. None of
        // them reaches the server.
        fillPasswords(form, "secret1", "short", "short");
        assertEquals(app.getString(R.string.sts_12016), newAlert.getText().toString());
        fillPasswords(form, "secret1", "secret1", "secret1");
        assertEquals(app.getString(R.string.sts_12035), newAlert.getText().toString());
        fillPasswords(form, "secret1", "secret22", "secret23");
        assertEquals(app.getString(R.string.sts_12015), newAlert.getText().toString());
        assertFalse(server.calls.contains("changePwd"));
    }

    @Test
    public void nicknameIsTrimmedCheckedAndSaved() throws Exception {
        NickNameDialog dialog = NickNameDialog.newInstance();
        final List<String> names = new ArrayList<>();
        dialog.setListener(new NickNameDialog.NickNameListener() {
            public void onNickNameSubmitted(String nickName) {
                names.add(nickName);
            }

            public void onBackRequested() {
            }
        });
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, dialog).commitNow();
        EditText input = dialog.getView().findViewById(R.id.et_modify_nick_name);
        View commit = dialog.getView().findViewById(R.id.btn_modify_nick_name_commit);
        // The dialog opens filled with the member's current nickname.
        assertEquals("Reader One", input.getText().toString());

        // Input made only of spaces is refused with a toast, the same as an empty name.
        input.setText("   ");
        click(commit);
        assertEquals(app.getString(R.string.sts_15019), ShadowToast.getTextOfLatestToast());
        // new String(new char[43]) gives 43 NUL characters; replacing each with 'n' gives a
        // 43-character name, which is refused as too long.
        input.setText(new String(new char[43]).replace('\0', 'n'));
        click(commit);
        assertEquals(app.getString(R.string.sts_15012), ShadowToast.getTextOfLatestToast());
        input.setText("  New Name ");
        click(commit);
        // The accepted name reaches the listener with its leading and trailing spaces removed.
        assertEquals("New Name", names.get(0));

        final List<Intent> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("edit_info_success"));
        // The first argument comes back as key_worker_data_2 in the broadcast, so receivers can
        // tell which field was saved. The profile test below filters on 2 for the gender.
        EditInfoDispatcher.submit(3, names.get(0));
        await(() -> !results.isEmpty());
        assertEquals(1, results.get(0).getIntExtra("key_worker_data", -1));
        assertEquals(3, results.get(0).getIntExtra("key_worker_data_2", -1));
        assertEquals("New Name", app.user.nickName);
    }

    /**
     * The member signed in from the store picks a birthday and a gender on the profile page, and a
     * province: the page shows them. The gender picker opened again and closed as it is keeps the
     * gender. The birthday shows again after signing out and in again, and after a restart.
     */
    @Test
    public void birthdayGenderAndProvinceArePickedAndSaved() throws Exception {
        BookStoreActivity shop = activity;
        // The profile page is reached the way a user would: through the personal tab, then the
        // head image.
        openTab(shop, R.string.tab_personal);
        openProfile(shop);
        click(shop.findViewById(R.id.rl_edit_info_birthday));
        View date = picker(shop, EditInfoFragment.TAG_DATE_PICKER).getView();
        ((DatePicker) date.findViewById(R.id.date_picker)).updateDate(1990, 4, 3);
        // The date was set as 1990, month 4, day 3. DatePicker months count from 0, so the page
        // shows 1990-05-03. Tapping the title confirms the picker.
        click(date.findViewById(R.id.tv_date_picker_title));
        await(() -> "1990-05-03".equals(shown(shop, R.id.tv_edit_info_birthday)));
        click(shop.findViewById(R.id.rl_edit_info_gender));
        View gender = picker(shop, EditInfoFragment.TAG_GENDER_PICKER).getView();
        ((RadioGroup) gender.findViewById(R.id.gender_radio)).check(R.id.gender_female);
        click(gender.findViewById(R.id.tv_gender_picker_title));
        // The gender row shows the label the page uses for the female choice.
        await(() -> app.getString(R.string.sts_15013).equals(shown(shop, R.id.tv_edit_info_gender)));
        // Opened again, the picker shows Female chosen; its title tapped as it is keeps Female.
        final List<Intent> genderSaves = new ArrayList<>();
        // Registered only now, so the first gender save is not counted. Filtering on
        // key_worker_data_2 == 2 keeps gender saves and drops the other profile edits.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("key_worker_data_2", -1) == 2) genderSaves.add(intent);
            }
        }, new IntentFilter("edit_info_success"));
        click(shop.findViewById(R.id.rl_edit_info_gender));
        View again = picker(shop, EditInfoFragment.TAG_GENDER_PICKER).getView();
        // The reopened picker preselects the member's current gender.
        assertEquals(R.id.gender_female, ((RadioGroup) again.findViewById(R.id.gender_radio)).getCheckedRadioButtonId());
        click(again.findViewById(R.id.tv_gender_picker_title));
        await(() -> !genderSaves.isEmpty());
        // Runs the UI updates posted after the broadcast before the member and the row are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, app.user.gender);
        assertEquals(app.getString(R.string.sts_15013), shown(shop, R.id.tv_edit_info_gender));
        click(shop.findViewById(R.id.rl_edit_info_province));
        ((AlertDialog) picker(shop, EditInfoFragment.TAG_PROVINCE_PICKER).getDialog()).getListView().performItemClick(null, 4, 4);
        // The province dialog's list row at position 4 was clicked, and the member ends up with
        // provinceId 5.
        await(() -> app.user.provinceId == 5);

        // Back leaves the profile page, and the test waits until its birthday row is gone.
        shop.onBackPressed();
        await(() -> shop.findViewById(R.id.rl_edit_info_birthday) == null);
        click(shop.findViewById(R.id.btn_personal_setting));
        await(() -> shop.findViewById(R.id.btn_setting_logout) != null);
        click(shop.findViewById(R.id.btn_setting_logout));
        // Signed out, the app asks for a sign-in.
        await(() -> shop.getFragmentManager().findFragmentByTag("FRAG_LOGIN") != null);
        signInAsReader1(shop);
        openProfile(shop);
        // The birthday picked earlier is shown again after signing back in as the same member.
        await(() -> "1990-05-03".equals(shown(shop, R.id.tv_edit_info_birthday)));

        // Kept so the test can wait for the start-up of the rebuilt activity to put a new member
        // object in app.user.
        KickMemberData signedIn = app.user;
        controller.pause().stop().destroy();
        // The activity is rebuilt inside the same application object, standing for a restart of
        // the store screen.
        controller = Robolectric.buildActivity(BookStoreActivity.class).setup();
        BookStoreActivity restarted = controller.get();
        await(() -> app.user != signedIn);
        openTab(restarted, R.string.tab_personal);
        openProfile(restarted);
        await(() -> "1990-05-03".equals(shown(restarted, R.id.tv_edit_info_birthday)));
    }

    /** The personal tab's head opens the profile page. */
    private static void openProfile(BookStoreActivity shop) {
        click(shop.findViewById(R.id.iv_personal_user_head));
        // The profile page has opened once its birthday row exists.
        await(() -> shop.findViewById(R.id.rl_edit_info_birthday) != null);
    }

    /** The picker the profile page shows under the tag. */
    private static DialogFragment picker(BookStoreActivity shop, String tag) {
        // Pickers are added asynchronously after the tap, so the test waits for the tag to be
        // found.
        await(() -> shop.getFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) shop.getFragmentManager().findFragmentByTag(tag);
    }

    private static String shown(BookStoreActivity shop, int id) {
        View v = shop.findViewById(id);
        // Returns null while the view is not on screen, so awaits can poll before the page exists.
        return v == null ? null : ((TextView) v).getText().toString();
    }

    private View showPasswordForm() {
        ModifyPasswordDialog dialog = ModifyPasswordDialog.newInstance();
        dialog.setListener(new ModifyPasswordDialog.ModifyPasswordListener() {
            public void dismiss() {
                calls.add("dismiss");
            }

            public void onSuccess() {
                calls.add("success");
            }
        });
        // Idling after show lets the dialog create its view before it is returned.
        dialog.show(activity.getFragmentManager(), "FRAG_MODIFY_PASSWORD");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getView();
    }

    private void fillPasswords(View form, String old, String password, String confirm) {
        ((EditText) form.findViewById(R.id.et_modify_old_password)).setText(old);
        ((EditText) form.findViewById(R.id.et_modify_password_password)).setText(password);
        ((EditText) form.findViewById(R.id.et_modify_password_confirm_password)).setText(confirm);
        click(form.findViewById(R.id.btn_modify_password_commit));
    }

    /** Taps after the double-tap guard's interval. */
    private static void click(View view) {
        // Unlike the login-dialog helper, this one does not idle after the click, so callers await
        // whatever the tap posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
    }
}
