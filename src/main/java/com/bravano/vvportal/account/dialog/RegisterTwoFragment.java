/*
 * Runs the second step as two chained server calls. verifyCode is sent with the phone and the
 * entered code; only on status 1 does register or resetPassword follow, with the converted
 * password. The submit button is switched off before the first call and stays off through both,
 * coming back on at any failure, refusal or final answer. Replies go through the inner Reply
 * class, which turns a body into a status with RegisterOneFragment.statusOf and treats a failed
 * request as a network error. In mode 3 the final status goes to the login callbacks instead of
 * the register result.
 */
package com.bravano.vvportal.account.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.helper.CacheUtil;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.logs.ErrorLogger;

/**
 * Second step of registering (mode 1), resetting a password (mode 2) or binding a phone (mode 3):
 * the user enters the code sent in step one and a password of 6 to 16 characters. The code is
 * checked first (a refused code is said to be not valid, and the step stays for another); then the
 * account is created, or its password set, and the server's status is reported: as the register
 * result in modes 1 and 2, as the end of the waiting third-party sign-in in mode 3.
 */
public class RegisterTwoFragment extends BaseFragment implements View.OnClickListener {

    public interface Callback {
        void onRegisterTwoBack();

        void onRegisterResult(int result);

        void onLoginError(int status);

        void onLoginFinished(int result);

        void onLoginCancelled(int result);

        void onBlankTouch();
    }

    private static final String KEY_PHONE = "KEY_PHONE";
    private static final String KEY_MODE = "KEY_MODE";

    /**
     * Cast as in step one; a host that is not a BaseActivity2 makes attaching throw.
     */
    private BaseActivity2 activity;
    private Callback listener;
    /**
     * The account from step one; it is shown as the title and sent with every call.
     */
    private String phone;
    private int mode;
    private String requestTag;
    private EditText codeInput;
    private EditText passwordInput;
    private View submitButton;

    public static RegisterTwoFragment newInstance(String phone, int mode) {
        RegisterTwoFragment fragment = new RegisterTwoFragment();
        Bundle args = new Bundle();
        args.putString(KEY_PHONE, phone);
        args.putInt(KEY_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = (BaseActivity2) getActivity();
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        phone = getArguments().getString(KEY_PHONE);
        // A missing mode falls back to 1, registering.
        mode = getArguments().getInt(KEY_MODE, 1);
        requestTag = getClass().getSimpleName() + System.currentTimeMillis();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register_two, container, false);
        PopupFragmentTitle title = (PopupFragmentTitle) v.findViewById(R.id.pft_register_two);
        title.setTitle(phone);
        title.setPTFLis(new PopupFragmentTitle.OnBackClickListener() {
            @Override
            public void onBackClick() {
                listener.onRegisterTwoBack();
            }
        });
        codeInput = (EditText) v.findViewById(R.id.et_register_code);
        passwordInput = (EditText) v.findViewById(R.id.et_register_password);
        submitButton = v.findViewById(R.id.btn_register_submit);
        submitButton.setOnClickListener(this);
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                listener.onBlankTouch();
                return true;
            }
        });
        return v;
    }

    @Override
    public void onClick(View v) {
        if (ClickUtil.isFastClick()) return;
        // The code is trimmed but the password is taken as typed, so any spaces in it count.
        String code = codeInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        // The checks run in this order and the first that fails shows its toast. Nothing is sent
        // unless the code is non-empty, ViewTextHelper accepts the password and the network is up.
        if (code.isEmpty()) {
            activity.showToast(R.string.register_enter_code);
        } else if (!ViewTextHelper.isValidPassword(password)) {
            activity.showToast(R.string.sts_12016);
        } else if (!ServerApi.isNetworkAvailable()) {
            activity.showNetworkError();
        } else {
            // The password reaches the server only after CacheUtil.toCacheKey has converted it;
            // the typed text is not passed on.
            verifyAndSubmit(code, CacheUtil.toCacheKey(password));
        }
    }

    private void verifyAndSubmit(String code, final String passwordDigest) {
        // Stays off until verification is refused or fails, or the second call answers; every path
        // turns it back on.
        submitButton.setClickable(false);
        try {
            ServerApi.verifyCode(requestTag, phone, code, new Reply() {
                @Override
                void onStatus(int status) {
                    // Only status 1 goes on to the second call; 0 from an unreadable reply counts
                    // as a refusal.
                    if (status == 1) {
                        submitAccount(passwordDigest);
                    } else {
                        submitButton.setClickable(true);
                        activity.showToast(R.string.sts_16008);
                    }
                }
            });
        } catch (Exception e) {
            ErrorLogger.log(e);
            submitButton.setClickable(true);
            activity.showNetworkError();
        }
    }

    private void submitAccount(String passwordDigest) {
        Reply reply = new Reply() {
            @Override
            void onStatus(int status) {
                submitButton.setClickable(true);
                // Modes 1 and 2 report any status, 1 or not, as the register result. Mode 3 sends
                // 1 to onLoginFinished and any other status to onLoginCancelled.
                if (mode != 3) {
                    listener.onRegisterResult(status);
                } else if (status == 1) {
                    listener.onLoginFinished(status);
                } else {
                    listener.onLoginCancelled(status);
                }
            }
        };
        try {
            // Mode 2 sets a new password for the existing account; modes 1 and 3 both create an
            // account through register.
            if (mode == 2) {
                ServerApi.resetPassword(requestTag, phone, passwordDigest, reply);
            } else {
                ServerApi.register(requestTag, phone, passwordDigest, reply);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            submitButton.setClickable(true);
            activity.showNetworkError();
        }
    }

    /** A server answer reduced to its status; no answer shows the network error. */
    abstract class Reply extends ApiCallback {
        /**
         * Subclasses see only the parsed status, never the body.
         */
        abstract void onStatus(int status);

        @Override
        public void onSuccess(String body) {
            onStatus(RegisterOneFragment.statusOf(body));
        }

        @Override
        public void onFail() {
            // Lets the user retry after either call fails.
            submitButton.setClickable(true);
            activity.showNetworkError();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels this instance's pending verify, register or reset call, so no reply reaches the
        // fragment after it is destroyed.
        VVPApplication.instance.cancelRequests(requestTag);
        super.onDestroy();
    }
}
