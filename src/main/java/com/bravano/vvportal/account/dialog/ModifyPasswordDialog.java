/*
 * Shows a password-change form in a dialog fragment, checks the three fields locally, then sends
 * the change to the server on the app's background executor. Tablets get a sized, transparent
 * dialog with a dismiss button and back-key handling; phones get a title bar whose back action
 * closes it. The server result comes back through a broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, which acts only on flag 44 and turns the status into a toast, an
 * inline alert, a close through ModifyPasswordListener, or a re-enabled commit button. One Handler
 * times out the inline alerts, and requestTag lets the pending request be cancelled on destroy.
 */
package com.bravano.vvportal.account.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.CacheUtil;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.helper.DialogLayoutHelper;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.worker.MessageDispatcher;

/**
 * Acts as its own click, key and title-bar back listener, so the dismiss button, the phone
 * title-bar back and the tablet back key all end in listener.dismiss() and the host decides how to
 * close; setListener must be called before any of these fire.
 */
public class ModifyPasswordDialog extends BaseDialogFragment implements DialogInterface.OnKeyListener, View.OnClickListener, PopupFragmentTitle.OnBackClickListener {

    /**
     * Set in onContextAttached and used for toasts, network errors and the UI-thread hop in
     * submitPassword.
     */
    private BaseActivity activity;
    private PasswordResultReceiver receiver;

    private View oldAlertIcon;
    private View newAlertIcon;
    private TextView oldAlertText;
    private TextView newAlertText;
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;

    private View dismissButton;
    private View commitButton;
    private PopupFragmentTitle titleBar;

    private ModifyPasswordListener listener;

    /**
     * Shared by both inline alerts, so clearing it in one alert also drops a pending hide of the
     * other.
     */
    private Handler handler;
    /**
     * Built once per instance and passed to both changePwd and cancelRequests, so destroy cancels
     * only this dialog's request.
     */
    private String requestTag;

    /**
     * dismiss() is called on user close and on server status 1215; onSuccess() only on server
     * status 1.
     */
    public interface ModifyPasswordListener {
        void dismiss();
        void onSuccess();
    }

    public static ModifyPasswordDialog newInstance() {
        return new ModifyPasswordDialog();
    }

    @Override
    protected void onContextAttached(Context context) {
        // The cast requires the host activity to be a BaseActivity; any other host throws
        // ClassCastException here.
        activity = (BaseActivity) getActivity();
    }

    public void setListener(ModifyPasswordListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestTag = this.getClass().getSimpleName() + System.currentTimeMillis();
        // The no-argument Handler binds to the current thread's Looper, which in onCreate is the
        // main thread, so the delayed hide runnables can touch views.
        handler = new Handler();
        // Registered here and unregistered in onDestroy, so results are still received while the
        // view is recreated.
        registerReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Dialog dialog = getDialog();
        // Only tablets get the key listener, so onKey's tablet branch is the one that normally
        // runs.
        if (ScreenUtil.isTablet()) {
            DialogLayoutHelper.setTransparentDialog(dialog, false);
            dialog.setOnKeyListener(this);
        }

        View view = inflater.inflate(R.layout.dialog_modify_password, container, false);
        bindViews(view);
        bindListeners();

        // Tapping anywhere on the form's background hides the soft keyboard; returning true
        // consumes the touch.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                ClickUtil.hideSoftInput(dialog);
                return true;
            }
        });

        return view;
    }

    private void bindViews(View view) {
        oldPasswordInput = (EditText) view.findViewById(R.id.et_modify_old_password);
        newPasswordInput = (EditText) view.findViewById(R.id.et_modify_password_password);
        confirmPasswordInput = (EditText) view.findViewById(R.id.et_modify_password_confirm_password);

        oldAlertIcon = view.findViewById(R.id.ic_mod_alert);
        oldAlertText = (TextView) view.findViewById(R.id.tv_mod_alert);
        newAlertIcon = view.findViewById(R.id.ic_new_alert);
        newAlertText = (TextView) view.findViewById(R.id.tv_new_alert);

        commitButton = view.findViewById(R.id.btn_modify_password_commit);

        // Exactly one of dismissButton or titleBar is bound per device type, and bindListeners
        // uses the same test, so the other stays null.
        if (ScreenUtil.isTablet()) {
            dismissButton = view.findViewById(R.id.btn_modify_password_dismiss_dialog);
        } else {
            titleBar = (PopupFragmentTitle) view.findViewById(R.id.pft_mod_password);
        }
    }

    private void bindListeners() {
        commitButton.setOnClickListener(this);
        commitButton.setClickable(true);

        if (ScreenUtil.isTablet()) {
            dismissButton.setOnClickListener(this);
        } else {
            titleBar.setPTFLis(this);
        }
    }

    @Override
    public void onBackClick() {
        listener.dismiss();
    }

    @Override
    public void onClick(View view) {
        // Drops rapid repeat taps before they can start a second validation or request.
        if (ClickUtil.isFastClick()) {
            return;
        }

        switch (view.getId()) {
            case R.id.btn_modify_password_dismiss_dialog:
                listener.dismiss();
                break;
            case R.id.btn_modify_password_commit:
                ClickUtil.hideSoftInput(getDialog());
                validateAndSubmit();
                break;
        }

    }

    /**
     * Checks run in a fixed order and stop at the first failure. For example, an old and new
     * password that both pass isValidPassword but are equal show the same-as-old alert, before the
     * confirmation is even compared. The confirmation is never validated on its own, since it must
     * equal the already-validated new password.
     */
    private void validateAndSubmit() {
        String oldPassword = oldPasswordInput.getText().toString();
        String password = newPasswordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();

        if (TextUtils.isEmpty(oldPassword) || !ViewTextHelper.isValidPassword(oldPassword)) {
            showOldAlert();
            return;
        }

        if (TextUtils.isEmpty(password) || !ViewTextHelper.isValidPassword(password)) {
            showEmptyNewAlert();
            return;
        }

        if (TextUtils.equals(password, oldPassword)) {
            showSameAsOldAlert();
            return;
        }

        if (!TextUtils.equals(password, confirmPassword)) {
            showMismatchAlert();
            return;
        }

        // The server receives both values as returned by CacheUtil.toCacheKey, not the raw field
        // text.
        submitPassword(CacheUtil.toCacheKey(oldPassword), CacheUtil.toCacheKey(password));
    }

    private void submitPassword(final String oldPassword, final String newPassword) {
        // The user check comes first because user.id is read inside the background runnable.
        if (!ServerApi.isNetworkAvailable() || VVPApplication.instance.user == null) {
            activity.showNetworkError();
            return;
        }

        // Disabled before the request starts and re-enabled only on failure or a non-success
        // status, so a second commit cannot be sent while one is pending.
        commitButton.setClickable(false);
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerApi.changePwd(requestTag, VVPApplication.instance.user.id, oldPassword, newPassword, new ApiCallback() {
                        @Override
                        public void onFail() {
                            activity.showNetworkError();
                            enableCommitButton();
                        }

                        @Override
                        public void onSuccess(String response) {
                            // The receiver below acts only on intents whose key_worker_flag is 44,
                            // the same value dispatched here with the response.
                            MessageDispatcher.dispatch(44, response);
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    activity.showNetworkError();

                    // The catch runs on the executor thread, so the button change is posted back
                    // to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            enableCommitButton();
                        }
                    });
                }
            }
        });
    }

    private void showMismatchAlert() {
        showNewPasswordAlert(getResources().getString(R.string.sts_12015));
        hideNewAlertDelayed();
    }

    private void showSameAsOldAlert() {
        showNewPasswordAlert(getResources().getString(R.string.sts_12035));
        hideNewAlertDelayed();
    }

    private void showEmptyNewAlert() {
        showNewPasswordAlert(getResources().getString(R.string.sts_12016));
        hideNewAlertDelayed();
    }

    private void showOldAlert() {
        // The old-password alert reuses the same string as the invalid-new-password alert; only
        // the row it appears under differs.
        showOldPasswordAlert(getResources().getString(R.string.sts_12016));
        hideOldAlertDelayed();
    }

    private void showOldPasswordAlert(String message) {
        // Clears any pending hide first, so a repeated alert restarts its full display time
        // instead of vanishing early from an earlier post.
        handler.removeCallbacksAndMessages(null);
        oldAlertIcon.setVisibility(View.VISIBLE);
        oldAlertText.setVisibility(View.VISIBLE);
        ViewTextHelper.setTextOrEmpty(oldAlertText, message);
    }

    private void hideOldAlertDelayed() {
        Resources res = getResources();
        handler.postDelayed(new Runnable() {
            public void run() {
                oldAlertIcon.setVisibility(View.GONE);
                oldAlertText.setVisibility(View.GONE);
            }
        }, res.getInteger(R.integer.alert_dismiss_time));
    }

    private void showNewPasswordAlert(String message) {
        handler.removeCallbacksAndMessages(null);
        newAlertIcon.setVisibility(View.VISIBLE);
        newAlertText.setVisibility(View.VISIBLE);
        ViewTextHelper.setTextOrEmpty(newAlertText, message);
    }

    private void hideNewAlertDelayed() {
        Resources res = getResources();
        handler.postDelayed(new Runnable() {
            public void run() {
                newAlertIcon.setVisibility(View.GONE);
                newAlertText.setVisibility(View.GONE);
            }
        }, res.getInteger(R.integer.alert_dismiss_time));
    }

    private void enableCommitButton() {
        commitButton.setClickable(true);
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Reacts only to the key-up of Back, so the key-down is not treated as a second press.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            if (ScreenUtil.isTablet()) {
                listener.dismiss();
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (ScreenUtil.isTablet()) {
            // Sizing is applied in onStart, once the dialog window exists; phones keep the default
            // size.
            DialogLayoutHelper.setDialogSizeByType(getDialog(), getResources(), 1);
        }
    }

    @Override
    public void onDestroy() {
        // Pending alert hides are cancelled first so they cannot run against a destroyed view,
        // then the tagged request is cancelled and the receiver released before the superclass
        // tears down.
        handler.removeCallbacksAndMessages(null);
        VVPApplication.instance.cancelRequests(requestTag);
        BroadcastHelper.unregisterReceiver(receiver);
        super.onDestroy();
    }


    private void registerReceiver() {
        receiver = new PasswordResultReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("register_modify_pass_success");
        filter.addAction("register_modify_pass_fail");

        BroadcastHelper.registerReceiver(receiver, filter);
    }

    //接收服务器返回结果
    class PasswordResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results that arrive after the host activity is gone are ignored, so no toast or
            // listener call is made.
            if (BroadcastHelper.isActivityDestroyed(activity)) {
                return;
            }

            String action = intent.getAction();
            // Both the flag and the status default to -1 when missing, which matches no handled
            // value; a missing status takes the generic error path.
            int flag = intent.getIntExtra("key_worker_flag", -1);

            if (action.equals("register_modify_pass_success")) {
                if (flag == 44) {
                    int status = intent.getIntExtra("key_worker_data", -1);
                    // Status 1 closes through onSuccess and leaves the button disabled; 1215 shows
                    // its error and closes; any other status shows its error and lets the user
                    // retry.
                    if (status == 1) {
                        activity.showToast(R.string.sts_12052);
                        listener.onSuccess();
                    } else if(status == 1215){
                        showModifyError(status);
                        listener.dismiss();
                    } else {
                        showModifyError(status);
                        enableCommitButton();
                    }
                }

            } else if (action.equals("register_modify_pass_fail")) {
                // A failure broadcast with flag 44 shows nothing itself, only unlocking the commit
                // button.
                if (flag == 44) {
                    enableCommitButton();
                }
            }
        }
    }

    private void showModifyError(int status) {
        // Maps server statuses to feedback: 1120 reuses the mismatch string and 1107 the
        // invalid-password string, 1101 marks the old-password row inline, and unknown codes fall
        // back to the same toast as 1124.
        if (status == 1104) {
            activity.showToast(R.string.sts_12042);
        } else if (status == 1120) {
            activity.showToast(R.string.sts_12015);
        } else if (status == 1107) {
            activity.showToast(R.string.sts_12016);
        } else if (status == 1124) {
            activity.showToast(R.string.sts_12053);
        } else if (status == 1101) {
            showOldAlert();
        } else {
            activity.showToast(R.string.sts_12053);
        }
    }

}
