package com.bravano.vvportal.account.dialog;

import static com.bravano.vvportal.account.dialog.LoginFlowTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.entity.KickMemberData;
import com.bravano.vvportal.listener.DateSelectListener;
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
import java.util.Calendar;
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
    private ActivityController<BaseActivity2> controller;
    private BaseActivity2 activity;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        LoginFlowTest.resetClickGuard();
        server = StubServer.start();
        app = (VVPApplication) RuntimeEnvironment.getApplication();
        app.serverConfig.apiServerUrl = server.baseUrl();
        app.user = new KickMemberData();
        app.user.id = 501;
        app.user.type = 1;
        app.user.accountName = "reader1";
        app.user.nickName = "Reader One";
        controller = Robolectric.buildActivity(BaseActivity2.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop();
    }

    @Test
    public void passwordIsChangedOnTheServer() {
        View form = showPasswordForm();
        fillPasswords(form, "secret1", "secret22", "secret22");

        await(() -> calls.contains("success"));
        assertEquals(app.getString(R.string.sts_12052), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongOldPasswordIsRefusedByTheServer() {
        View form = showPasswordForm();
        fillPasswords(form, "not-it1", "secret22", "secret22");

        await(() -> form.findViewById(R.id.tv_mod_alert).getVisibility() == View.VISIBLE);
        assertTrue(server.calls.contains("changePwd"));
        assertFalse(calls.contains("success"));
        assertTrue(form.findViewById(R.id.btn_modify_password_commit).isClickable());
    }

    @Test
    public void passwordChecksStopBeforeTheServer() {
        View form = showPasswordForm();
        TextView newAlert = form.findViewById(R.id.tv_new_alert);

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
        assertEquals("Reader One", input.getText().toString());

        input.setText("   ");
        click(commit);
        assertEquals(app.getString(R.string.sts_15019), ShadowToast.getTextOfLatestToast());
        input.setText(new String(new char[43]).replace('\0', 'n'));
        click(commit);
        assertEquals(app.getString(R.string.sts_15012), ShadowToast.getTextOfLatestToast());
        input.setText("  New Name ");
        click(commit);
        assertEquals("New Name", names.get(0));

        final List<Intent> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("edit_info_success"));
        EditInfoDispatcher.submit(3, names.get(0));
        await(() -> !results.isEmpty());
        assertEquals(1, results.get(0).getIntExtra("key_worker_data", -1));
        assertEquals(3, results.get(0).getIntExtra("key_worker_data_2", -1));
        assertEquals("New Name", app.user.nickName);
    }

    @Test
    public void birthdayGenderAndProvinceArePickedAndSaved() throws Exception {
        final List<String> picked = new ArrayList<>();
        DateSelectListener listener = new DateSelectListener() {
            public void onDateSelected(String date) {
                picked.add(date);
            }

            public void onGenderSelected(String gender) {
                picked.add(gender);
            }

            public void onProvinceSelected(String name) {
                picked.add(name);
            }
        };
        DatePickerDialog datePicker = DatePickerDialog.newInstance();
        datePicker.setCallback(listener);
        datePicker.show(activity.getFragmentManager(), "FRAG_DATE");
        shadowOf(Looper.getMainLooper()).idle();
        ((DatePicker) datePicker.getView().findViewById(R.id.date_picker)).updateDate(1990, 4, 3);
        click(datePicker.getView().findViewById(R.id.tv_date_picker_title));
        GenderPickerDialog genderPicker = GenderPickerDialog.newInstance();
        genderPicker.setCallback(listener);
        genderPicker.show(activity.getFragmentManager(), "FRAG_GENDER");
        shadowOf(Looper.getMainLooper()).idle();
        ((RadioGroup) genderPicker.getView().findViewById(R.id.gender_radio)).check(R.id.gender_male);
        click(genderPicker.getView().findViewById(R.id.tv_gender_picker_title));
        assertEquals("1990-05-3", picked.get(0));
        assertEquals(app.getString(R.string.sts_15010), picked.get(1));

        final List<Intent> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("edit_info_success"));
        EditInfoDispatcher.submit(0, picked.get(0));
        EditInfoDispatcher.submit(1, 3);
        await(() -> results.size() == 2);
        Calendar birthday = Calendar.getInstance();
        birthday.setTimeInMillis(app.user.birthday);
        assertEquals(1990, birthday.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, birthday.get(Calendar.MONTH));
        assertEquals(3, birthday.get(Calendar.DAY_OF_MONTH));
        assertEquals(3, app.user.provinceId);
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
    }
}
