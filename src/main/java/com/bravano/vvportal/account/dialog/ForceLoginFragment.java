/*
 * The login screen: account and password login, guest login, register, forgotten password and
 * optional QQ login. Navigation and state changes go to the ForceLoginCallback set by the host.
 * Account logins are sent to the server on the app executor, and outcomes arrive as login
 * broadcasts that LoginResultReceiver handles. QQ login goes through Tencent, whose result returns
 * via onActivityResult to QqLoginListener. While a login is in flight, disableButtons blocks
 * further taps until an outcome path re-enables them. The receiver is registered in onCreate;
 * onDestroy unregisters it and cancels requests tagged with sessionKey.
 */
package com.bravano.vvportal.account.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.bravano.vvportal.R;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.entity.KickMemberData;
import com.bravano.vvportal.imagecache.DeviceUtil;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.CacheUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.worker.QqLoginHelper;
import com.bravano.vvportal.worker.LoginConfig;
import com.bravano.vvportal.worker.LoginWorker;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;

public class ForceLoginFragment extends BaseFragment implements View.OnClickListener {

    private ForceLoginCallback callback;
    private EditText accountInput, pwdInput;
    private Button loginButton, guestLoginButton, forgetPwdButton, registerButton;
    private NetworkImageView logoView;
    private View qqLoginLayout;
    /**
     * Tag for this fragment's server requests. It is built from the class name and the creation
     * time, so onDestroy cancels only this instance's requests.
     */
    private String sessionKey;
    private BaseActivity2 activity;
    /**
     * Read from LoginConfig each time the view is created. It controls whether the QQ row is
     * shown, whether the QQ objects are set up, and whether a tap on the row does anything.
     */
    private boolean qqLoginEnabled;
    private LoginResultReceiver loginReceiver;
    private QqLoginListener qqListener;
    private Tencent mTencent;

    public static ForceLoginFragment newInstance() {
        return new ForceLoginFragment();
    }

    /**
     * Code 1110 shows sts_12025, the same message used for empty input. Every other code,
     * including -1 from a failed worker, shows sts_12009.
     */
    private void showLoginError(int worker_data) {
        if (worker_data == 1110) {
            showAlert(getString(R.string.sts_12025));
        } else {
            showAlert(getString(R.string.sts_12009));
        }
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = (BaseActivity2) getActivity();
    }

    public interface ForceLoginCallback {
        void onGuestLoginClick();

        void onForgetPwdClick();

        void onRegisterClick();

        void onLoginWithAccount(String account, String pwd);

        void onLoginSuccess();

        void onBindPhoneRequired();

        void onLoginStarted();

        void onThirdKickMember(KickMemberData kickMemberData);

        void refreshUi();

        void setLoginButtonsEnabled(boolean enabled);

        void onBlankTouch();
    }

    public void setCallback(ForceLoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionKey = getClass().getSimpleName() + System.currentTimeMillis();
        // The receiver is registered for the fragment's whole lifetime, until onDestroy.
        registerReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_force_login, container, false);
        qqLoginEnabled = LoginConfig.isQqLoginEnabled();
        initViews(view);
        refreshLoginViews();
        bindListeners();
        // The QQ objects are created only when QQ login is enabled. onQqLoginClicked returns early
        // otherwise, before mTencent is used.
        if (qqLoginEnabled) {
            // 初始化qq登录
            initQqAuth();
        }
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Taps on empty space are consumed and reported to the host through onBlankTouch.
                callback.onBlankTouch();
                return true;
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        BroadcastHelper.unregisterReceiver(loginReceiver);
        // Cancels any request still tagged with this fragment's sessionKey.
        VVPApplication.instance.cancelRequests(sessionKey);
        super.onDestroy();
    }

    private void initViews(View root) {
        logoView = (NetworkImageView) root.findViewById(R.id.iv_force_logo);
        accountInput = (EditText) root.findViewById(R.id.et_force_account);
        pwdInput = (EditText) root.findViewById(R.id.et_force_pwd);
        loginButton = (Button) root.findViewById(R.id.btn_force_login);
        guestLoginButton = (Button) root.findViewById(R.id.btn_force_guest_login);
        forgetPwdButton = (Button) root.findViewById(R.id.btn_force_forget_pwd);
        registerButton = (Button) root.findViewById(R.id.btn_force_register);
        qqLoginLayout = root.findViewById(R.id.rl_force_qq_login);
    }

    /**
     * show alert
     */
    private void showAlert(String msg) {
        activity.showAlert("ALERT_FORCE_LOGIN_PAGE", msg);
    }

    /**
     * With no network it only dismisses the loading indicator and leaves the buttons alone.
     * Otherwise it locks the buttons and runs the request on the app executor. Failure unlocks
     * them here; success goes to LoginWorker.loginWithMap, and the buttons stay locked until a
     * path handled by LoginResultReceiver unlocks them.
     */
    private void loginWithAccount(final String account, final String pwd) {
        if (!ServerApi.isNetworkAvailable()) {
            activity.dismissLoading();
            return;
        }
        disableButtons();
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerApi.login(sessionKey, account, pwd, new ApiCallback() {
                        @Override
                        public void onFail() {
                            activity.dismissLoading();
                            enableButtons();
                        }

                        @Override
                        public void onSuccess(String errorMessage) {
                        }

                        @Override
                        public void onSuccessWithParams(String serverData, HashMap<String, String> hashMap) {
                            LoginWorker.loginWithMap(hashMap, serverData, account, pwd);
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    activity.dismissLoading();
                    // The exception is caught on the executor thread, so re-enabling the views is
                    // posted to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            enableButtons();
                        }
                    });
                }
            }
        });
    }

    private void initQqAuth() {
        if (mTencent == null) {
            // Created once and reused when the view is recreated, as is qqListener.
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", VVPApplication.instance);
        }
        if (qqListener == null) {
            qqListener = new QqLoginListener();
        }
    }

    private void refreshLoginViews() {
        // Third-party mode hides guest, register and QQ. Worker mode hides only guest. In all
        // other cases, only the QQ row changes, following qqLoginEnabled.
        if (LoginWorker.isThirdPartyMode()) {
            guestLoginButton.setVisibility(View.GONE);
            registerButton.setVisibility(View.GONE);
            qqLoginLayout.setVisibility(View.GONE);
        } else if (LoginWorker.isWorkerMode()) {
            guestLoginButton.setVisibility(View.GONE);
            updateQqVisibility();
        } else {
            updateQqVisibility();
        }

        // 加载logo
        String iconUrl = VVPApplication.instance.appInfo.baseUrl + "/" + VVPApplication.instance.companyInfo.code;
        DeviceUtil.loadImage(logoView, iconUrl, -1);
    }

    private void updateQqVisibility() {
        if (qqLoginEnabled) {
            qqLoginLayout.setVisibility(View.VISIBLE);
        } else {
            qqLoginLayout.setVisibility(View.GONE);
        }
    }

    private void bindListeners() {
        loginButton.setOnClickListener(this);
        guestLoginButton.setOnClickListener(this);
        forgetPwdButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        qqLoginLayout.setOnClickListener(this);
        // Each field gets its own watcher instance, but every watcher re-checks both fields.
        accountInput.addTextChangedListener(new AccountTextWatcher());
        pwdInput.addTextChangedListener(new AccountTextWatcher());
    }

    class AccountTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String account = accountInput.getText().toString();
            String pwd = pwdInput.getText().toString();
            // The selected state marks the login button as ready only when both fields are
            // non-empty. It does not block taps, and submitLogin checks both fields again.
            if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(pwd)) {
                loginButton.setSelected(true);
            } else {
                loginButton.setSelected(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_force_login:
                submitLogin();
                break;
            case R.id.btn_force_guest_login:
                callback.onGuestLoginClick();
                break;
            case R.id.btn_force_forget_pwd:
                callback.onForgetPwdClick();
                break;
            case R.id.btn_force_register:
                callback.onRegisterClick();
                break;
            case R.id.rl_force_qq_login:
                onQqLoginClicked();
                break;
            default:
                break;
        }
    }

    private void enableButtons() {
        loginButton.setClickable(true);
        guestLoginButton.setClickable(true);
        forgetPwdButton.setClickable(true);
        registerButton.setClickable(true);
        qqLoginLayout.setClickable(true);
    }

    private void disableButtons() {
        loginButton.setClickable(false);
        guestLoginButton.setClickable(false);
        forgetPwdButton.setClickable(false);
        registerButton.setClickable(false);
        qqLoginLayout.setClickable(false);
    }

    /**
     * An empty account or an empty password shows the same alert. Otherwise the password is
     * converted with CacheUtil.toCacheKey, and that converted value is what loginWithAccount
     * sends.
     */
    private void submitLogin() {
        String account = accountInput.getText().toString();
        String pwd = pwdInput.getText().toString();
        if (TextUtils.isEmpty(account)) {
            showEmptyInputError();
        } else if (TextUtils.isEmpty(pwd)) {
            showEmptyInputError();
        } else {
            pwd = CacheUtil.toCacheKey(pwd);
            loginWithAccount(account, pwd);
        }
    }

    private void onQqLoginClicked() {
        if (!qqLoginEnabled) {
            return;
        }

        // Same offline behaviour as account login: the loading indicator is dismissed and the
        // buttons are left untouched.
        if (!ServerApi.isNetworkAvailable()) {
            activity.dismissLoading();
            return;
        }

        // The buttons are locked, and the host is told a login has started, before Tencent opens
        // its own UI. QqLoginListener's error and cancel paths, or a later broadcast, unlock them.
        disableButtons();
        callback.onLoginStarted();
        mTencent.login(activity, "all", qqListener);
    }

    private void showEmptyInputError() {
        showAlert(getString(R.string.sts_12025));
    }

    class LoginResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastHelper.isActivityDestroyed(activity)) return;
            String action = intent.getAction();
            // key_worker_data is an int code here. 1 completes the login. 1216 hands the account
            // and password back to the host and unlocks the buttons. Any other code shows an alert
            // through showLoginError and unlocks the buttons.
            if (action.equals("login_worker_success")) {
                int workerData = intent.getIntExtra("key_worker_data", -1);
                String account = intent.getStringExtra("key_login_account");
                String pwd = intent.getStringExtra("key_login_pwd");
                if (workerData == 1) {
                    callback.onLoginSuccess();
                } else if (workerData == 1216) {
                    callback.onLoginWithAccount(account, pwd);
                    enableButtons();
                } else {
                    showLoginError(workerData);
                    enableButtons();
                }
            } else if (action.equals("login_worker_fail")) {
                // A generic worker failure passes -1, which shows sts_12009.
                showLoginError(-1);
                enableButtons();
            } else if (action.equals("third_login_success")) {
                // For third-party success, handleWorkerResult decides the outcome.
                handleWorkerResult(intent);
            } else if (action.equals("third_login_bind_pn")) {
                callback.onBindPhoneRequired();
                callback.refreshUi();
            } else if (action.equals("third_login_kick_member")) {
                // For this action, key_worker_data holds a serialized KickMemberData, not the int
                // code the other actions use.
                KickMemberData kickMemberData = (KickMemberData) intent.getSerializableExtra("key_worker_data");
                callback.onThirdKickMember(kickMemberData);
                enableButtons();
                callback.refreshUi();
            } else if (action.equals("third_login_fail")) {
                // Unlocks both the host's login buttons and this fragment's own, then refreshes
                // the host.
                callback.setLoginButtonsEnabled(true);
                enableButtons();
                callback.refreshUi();
            } else if (action.equals("third_login_set_btn_true")) {
                enableButtons();
                callback.refreshUi();
            }
        }
    }

    /**
     * When key_is_third_kick_member is false, any third-party success completes the login. When it
     * is true, the int code decides: 1 succeeds, 1216 re-enables the host's buttons, 1110 shows a
     * toast and keeps them disabled, and any other code re-enables them. None of these paths touch
     * this fragment's own buttons.
     */
    private void handleWorkerResult(Intent intent) {
        int workerData = intent.getIntExtra("key_worker_data", -1);
        boolean isThirdKickMember = intent.getBooleanExtra("key_is_third_kick_member", false);
        if (isThirdKickMember) {
            if (workerData == 1) {
                callback.onLoginSuccess();
            } else if (workerData == 1216) {
                callback.setLoginButtonsEnabled(true);
                callback.refreshUi();
            } else {
                if (workerData == 1110) {
                    activity.showToast(R.string.sts_12025);
                    callback.setLoginButtonsEnabled(false);
                } else {
                    callback.setLoginButtonsEnabled(true);
                }
                callback.refreshUi();
            }
        } else {
            callback.onLoginSuccess();
        }
    }

    private void registerReceiver() {
        loginReceiver = new LoginResultReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("login_worker_success");
        intentFilter.addAction("login_worker_fail");
        intentFilter.addAction("third_login_set_btn_true");
        intentFilter.addAction("third_login_fail");
        intentFilter.addAction("third_login_kick_member");
        intentFilter.addAction("third_login_bind_pn");
        intentFilter.addAction("third_login_success");
        BroadcastHelper.registerReceiver(loginReceiver, intentFilter);
    }

    /**
     * onComplete passes the Tencent instance to QqLoginHelper and leaves the buttons locked.
     * onError and onCancel unlock both sets of buttons and refresh the host.
     */
    class QqLoginListener implements IUiListener {

        @Override
        public void onComplete(Object o) {
            QqLoginHelper.handleQqLogin(mTencent);
        }

        @Override
        public void onError(UiError uiError) {
            enableButtons();
            callback.setLoginButtonsEnabled(true);
            callback.refreshUi();
        }

        @Override
        public void onCancel() {
            enableButtons();
            callback.setLoginButtonsEnabled(true);
            callback.refreshUi();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Tencent's login screen returns its result here. Forwarding it with qqListener is what
        // triggers onComplete, onError or onCancel.
        Tencent.handleResultData(data, qqListener);
    }
}
