/*
 * Runs the login form: it checks that both fields are filled, turns the password into a key with
 * CacheUtil.toCacheKey, and sends the server login from the shared executor. The outcome comes
 * back as broadcasts handled by LoginReceiver, which either hands credentials to the listener or
 * re-enables the login button and shows a timed alert. The alert views, showAlert and
 * hideAlertDelayed share one Handler. Register, forgot-password, dismiss, back and blank-area
 * touches are passed straight to the LoginListener. onCreate builds the request tag, the handler
 * and the receiver, and onDestroy releases all three.
 */
package com.bravano.vvportal.account.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.CacheUtil;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.worker.LoginWorker;

import java.util.HashMap;

public class LoginFragment extends BaseFragment implements View.OnClickListener, PopupFragmentTitle.OnBackClickListener {
    /**
     * Set in onContextAttached by casting the host activity. It is used for network-error UI and
     * for the destroyed check in LoginReceiver.
     */
    private BaseActivity2 activity;
    private LoginReceiver receiver;
    /**
     * Created in onCreate. It carries the delayed runnable that hides the alert, which showAlert
     * and onDestroy clear.
     */
    private Handler handler;
    /**
     * Tag shared by this fragment's server requests so onDestroy can cancel them together. It is
     * the class simple name followed by the creation time in milliseconds, so each instance gets
     * its own tag.
     */
    private String requestTag;

    private View btnDismiss;
    private View btnLogin;
    private View btnRegister;
    private View btnForgetPassword;
    private EditText etAccount;
    private EditText etPassword;

    private View icAccountAlert;
    private TextView tvAccountAlert;

    private PopupFragmentTitle titleBar;

    /**
     * Must be set through setListener before the user clicks, presses back or touches the blank
     * area, because those paths call it without a null check.
     */
    private LoginListener listener;

    /**
     * Status code 1110 shows the same string as the empty-field alert. Any other code, including
     * the -1 sent for a worker failure, shows sts_12009. Either way the alert then hides itself
     * after the configured delay.
     */
    private void showLoginError(int statusCode) {
        Resources r = getResources();
        if (statusCode == 1110) {
            showAlert(r.getString(R.string.sts_12025));
        } else {
            showAlert(r.getString(R.string.sts_12009));
        }
        hideAlertDelayed();
    }

    /**
     * btnDismiss may be missing from the layout, which is why setListeners checks it for null. The
     * other views are used unchecked.
     */
    private void bindViews(View v) {
        btnDismiss = v.findViewById(R.id.btn_login_dismiss_dialog);
        btnLogin = v.findViewById(R.id.btn_login_login);
        btnRegister = v.findViewById(R.id.btn_login_register);
        btnForgetPassword = v.findViewById(R.id.btn_login_forget_password);
        etAccount = (EditText) v.findViewById(R.id.et_login_account);
        etPassword = (EditText) v.findViewById(R.id.et_login_password);

        icAccountAlert = v.findViewById(R.id.ic_lgoin_account_alert);
        tvAccountAlert = (TextView) v.findViewById(R.id.tv_lgoin_account_alert);

        titleBar = (PopupFragmentTitle) v.findViewById(R.id.pft_vvp_login);
    }

    /**
     * Pending callbacks are removed first so that an earlier hide runnable cannot clear this new
     * alert early. With a null token, every message on the handler is removed.
     */
    private void showAlert(String msg){
        handler.removeCallbacksAndMessages(null);
        icAccountAlert.setVisibility(View.VISIBLE);
        tvAccountAlert.setVisibility(View.VISIBLE);
        ViewTextHelper.setTextOrEmpty(tvAccountAlert, msg);
    }

    /**
     * The password is already hashed by the caller. The request is posted from the shared
     * executor, but Volley delivers the callback bodies on the main thread.
     */
    private void doLogin(final String account, final String password) {
        // When the network is unavailable, no request is made and the button's clickable state is
        // left unchanged.
        if (ServerApi.isNetworkAvailable()) {
            // The button is disabled before the request so repeated taps cannot start a second
            // login. The failure paths below re-enable it, but a worker result of 1 leaves it
            // disabled.
            setLoginButtonClickable(false);
            VVPApplication.instance.executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ServerApi.login(requestTag, account, password,new ApiCallback() {
                            @Override
                            public void onFail() {
                                setLoginButtonClickable(true);
                                activity.showNetworkError();
                            }

                            @Override
                            public void onSuccess(String errCode) {

                            }

                            @Override
                            public void onSuccessWithParams(String errCode,HashMap<String, String> map) {
                                // The response map and error code go to LoginWorker together with
                                // the account and transformed password. The fragment sees the
                                // result only through the broadcasts handled in LoginReceiver.
                                LoginWorker.loginWithMap(map,errCode,account,password);
                            }
                        });
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                        activity.showNetworkError();
                        // This catch runs on the executor thread, so the button change is posted
                        // to the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setLoginButtonClickable(true);
                            }
                        });
                    }
                }
            });
        } else {
            activity.showNetworkError();
        }
    }

    private void setLoginButtonClickable(boolean clickable) {
        btnLogin.setClickable(clickable);
    }

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    private void setListeners() {
        titleBar.setPTFLis(this);
        btnLogin.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        btnForgetPassword.setOnClickListener(this);
        if (btnDismiss != null) {
            btnDismiss.setOnClickListener(this);
        }
        // Makes sure the login button starts clickable for each newly inflated view.
        setLoginButtonClickable(true);
    }

    /**
     * Hides both alert views after the alert_dismiss_time integer resource, which postDelayed
     * reads as milliseconds.
     */
    private void hideAlertDelayed(){
        Resources r = getResources();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                icAccountAlert.setVisibility(View.GONE);
                tvAccountAlert.setVisibility(View.GONE);
            }
        },r.getInteger(R.integer.alert_dismiss_time));
    }

    /**
     * Fields are only checked for emptiness, not trimmed, so a value of only spaces passes. An
     * empty account and an empty password show the same alert.
     */
    private void attemptLogin() {
        String account = etAccount.getText().toString();
        String password = etPassword.getText().toString();
        if (TextUtils.isEmpty(account)) {
            showEmptyFieldAlert();
        } else if(TextUtils.isEmpty(password)) {
            showEmptyFieldAlert();
        } else {
            doLogin(account, CacheUtil.toCacheKey(password));
        }
    }

    private void showEmptyFieldAlert() {
        showAlert(getResources().getString(R.string.sts_12025));
        hideAlertDelayed();
    }

    /**
     * Listens for the worker's success and failure actions. The receiver is registered in onCreate
     * and unregistered in onDestroy, so it stays registered while the view is destroyed and
     * recreated.
     */
    private void registerLoginReceiver() {
        receiver = new LoginReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("login_worker_success");
        filter.addAction("login_worker_fail");
        BroadcastHelper.registerReceiver(receiver, filter);
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = (BaseActivity2) getActivity();
    }

    public void setListener(LoginListener loginListener) {
        listener = loginListener;
    }

    @Override
    public void onBackClick() {
        listener.onLoginBack();
    }

    @Override
    public void onClick(View v) {
        // Taps are debounced through ClickUtil.isFastClick; a rejected tap does nothing.
        if (ClickUtil.isFastClick()) return;
        switch (v.getId()) {
            case R.id.btn_login_login:
                attemptLogin();
                break;
            case R.id.btn_login_register:
                listener.onRegisterClick();
                break;
            case R.id.btn_login_forget_password:
                listener.onForgetPwdClick();
                break;
            case R.id.btn_login_dismiss_dialog:
                listener.onOtherLoginClicked();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestTag = getClass().getSimpleName() + System.currentTimeMillis();
        handler = new Handler();
        registerLoginReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login_vvp, container, false);
        bindViews(v);
        setListeners();
        // Returning true consumes every touch on the root view, and each touch is reported to the
        // listener as a blank-area touch.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                listener.onBlankTouch();
                return true;
            }
        });
        return v;
    }

    @Override
    public void onDestroy() {
        // Removes pending alert hides, cancels the requests tagged with requestTag and unregisters
        // the receiver, all before the base class is destroyed.
        handler.removeCallbacksAndMessages(null);
        VVPApplication.instance.cancelRequests(requestTag);
        BroadcastHelper.unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Callbacks the host implements for navigation and for taking over submitted credentials.
     */
    public interface LoginListener {
        void onLoginBack();
        void onCredentialsSubmitted(String account, String pwd);
        void onRegisterClick();
        void onForgetPwdClick();
        void onOtherLoginClicked();
        void onBlankTouch();
    }

    class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after the host activity is destroyed are ignored.
            if (BroadcastHelper.isActivityDestroyed(activity)) return;
            String action = intent.getAction();
            if (action.equals("login_worker_success")) {
                // If the result code extra is missing it defaults to -1, which falls into the
                // failure branch below.
                int ret = intent.getIntExtra("key_worker_data", -1);
                String account = intent.getStringExtra("key_login_account");
                String pwd = intent.getStringExtra("key_login_pwd");
                if (ret == 1) {
                    // nothing to do here on success
                } else if (ret == 1216) {
                    // Code 1216 shows no error. Instead it passes the account and password carried
                    // by the broadcast to the listener, then re-enables the button.
                    listener.onCredentialsSubmitted(account, pwd);
                    setLoginButtonClickable(true);
                } else {// login fail
                    setLoginButtonClickable(true);
                    showLoginError(ret);
                }
            } else if (action.equals("login_worker_fail")) {
                // A worker failure carries no status code, so -1 is passed to select the generic
                // error message.
                showLoginError(-1);
                setLoginButtonClickable(true);
            }
        }
    }
}
