/*
 * Collects a phone number or e-mail and checks it and the network locally. It then calls
 * ServerApi.sendCode with the mode and hands the account to the Callback once the server answers
 * status 1. The mode, read once from the arguments, picks the title, the wording and visibility of
 * the switch link, and whether the qq and weixin buttons appear. Navigation is delegated to the
 * Callback, which setListener must provide before the view is used, since clicks and touches call
 * it without a null check. Requests carry a per-instance tag so onDestroy can cancel those still
 * in flight.
 */
package com.bravano.vvportal.account.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.worker.LoginConfig;

import org.json.JSONObject;

/**
 * First step of registering (mode 1), resetting a forgotten password (mode 2) or binding a phone
 * after a third-party sign-in (mode 3): the user enters a phone or e-mail and the server sends a
 * code there. The register and reset forms link to each other; the register form also offers the
 * third-party sign-ins that are switched on.
 */
public class RegisterOneFragment extends BaseFragment implements View.OnClickListener {

    public interface Callback {
        void onRegisterOneBack();

        void onRegisterCodeSent(String phone, int mode);

        void onShowRegisterStepOne();

        void onShowRegisterStepTwo();

        void onQqLoginClicked();

        void onWeixinLoginClicked();

        void onBlankTouch();
    }

    private static final String KEY_MODE = "KEY_MODE";

    /**
     * Cast from the host in onContextAttached; a host that is not a BaseActivity2 makes attaching
     * throw ClassCastException.
     */
    private BaseActivity2 activity;
    private Callback listener;
    private int mode;
    /**
     * The class name followed by the creation time in milliseconds, so instances made in different
     * milliseconds get different tags.
     */
    private String requestTag;
    private EditText accountInput;
    private View sendButton;

    public static RegisterOneFragment newInstance(int mode) {
        RegisterOneFragment fragment = new RegisterOneFragment();
        Bundle args = new Bundle();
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
        // A missing mode falls back to 1, the register form.
        mode = getArguments().getInt(KEY_MODE, 1);
        requestTag = getClass().getSimpleName() + System.currentTimeMillis();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register_one, container, false);
        PopupFragmentTitle title = (PopupFragmentTitle) v.findViewById(R.id.pft_register_one);
        // Mode 2 gives the reset title, mode 3 the bind title, and any other value the register
        // title.
        title.setTitle(getString(mode == 2 ? R.string.register_title_reset : mode == 3 ? R.string.register_title_bind : R.string.register_title));
        title.setPTFLis(new PopupFragmentTitle.OnBackClickListener() {
            @Override
            public void onBackClick() {
                listener.onRegisterOneBack();
            }
        });
        accountInput = (EditText) v.findViewById(R.id.et_register_account);
        sendButton = v.findViewById(R.id.btn_register_send_code);
        sendButton.setOnClickListener(this);
        TextView switchLink = (TextView) v.findViewById(R.id.tv_register_switch);
        // In mode 1 the link shows the forget-password text and onClick sends
        // onShowRegisterStepTwo. In mode 2 it shows the register text and sends
        // onShowRegisterStepOne. Mode 3 hides it.
        switchLink.setText(mode == 1 ? R.string.login_forget_password : R.string.login_register);
        switchLink.setVisibility(mode == 3 ? View.GONE : View.VISIBLE);
        switchLink.setOnClickListener(this);
        View qq = v.findViewById(R.id.btn_register_qq);
        View weixin = v.findViewById(R.id.btn_register_weixin);
        // Visible only in mode 1 and only when LoginConfig enables that sign-in; otherwise GONE,
        // so it takes no space.
        qq.setVisibility(mode == 1 && LoginConfig.isQqLoginEnabled() ? View.VISIBLE : View.GONE);
        weixin.setVisibility(mode == 1 && LoginConfig.isWxEnabled() ? View.VISIBLE : View.GONE);
        qq.setOnClickListener(this);
        weixin.setOnClickListener(this);
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                listener.onBlankTouch();
                // Returning true consumes the touch, so it does not reach views behind the
                // fragment.
                return true;
            }
        });
        return v;
    }

    @Override
    public void onClick(View v) {
        // Drops a click that ClickUtil judges too close to the previous one, so a double tap does
        // not act twice.
        if (ClickUtil.isFastClick()) return;
        switch (v.getId()) {
            case R.id.btn_register_send_code:
                sendCode();
                break;
            case R.id.tv_register_switch:
                if (mode == 1) {
                    listener.onShowRegisterStepTwo();
                } else {
                    listener.onShowRegisterStepOne();
                }
                break;
            case R.id.btn_register_qq:
                listener.onQqLoginClicked();
                break;
            case R.id.btn_register_weixin:
                listener.onWeixinLoginClicked();
                break;
            default:
                break;
        }
    }

    private void sendCode() {
        // Trimmed, so surrounding spaces do not fail validation; the same trimmed text goes to the
        // server and to the callback.
        final String account = accountInput.getText().toString().trim();
        if (!ViewTextHelper.isValidPhoneOrEmail(account)) {
            activity.showToast(R.string.register_bad_account);
            return;
        }
        if (!ServerApi.isNetworkAvailable()) {
            activity.showNetworkError();
            return;
        }
        // Stays off until a reply, a failure or an exception turns it back on, so each form sends
        // one request at a time.
        sendButton.setClickable(false);
        try {
            ServerApi.sendCode(requestTag, account, mode, new ApiCallback() {
                @Override
                public void onSuccess(String body) {
                    sendButton.setClickable(true);
                    // Any other status, including 0 from an unreadable body, shows the refusal
                    // toast.
                    if (statusOf(body) == 1) {
                        listener.onRegisterCodeSent(account, mode);
                    } else {
                        activity.showToast(R.string.register_code_refused);
                    }
                }

                @Override
                public void onFail() {
                    sendButton.setClickable(true);
                    activity.showNetworkError();
                }
            });
        } catch (Exception e) {
            // A throw while building or queueing the request is handled like a network failure.
            ErrorLogger.log(e);
            sendButton.setClickable(true);
            activity.showNetworkError();
        }
    }

    /** The status of a reply; 0 when it cannot be read. */
    static int statusOf(String body) {
        // optInt gives 0 when "status" is missing or not a number, and a body that is not a JSON
        // object throws into the catch. So {"status":1} gives 1, {} gives 0 and plain text gives
        // 0.
        try {
            return new JSONObject(body).optInt("status");
        } catch (Exception e) {
            ErrorLogger.log(e);
            return 0;
        }
    }

    @Override
    public void onDestroy() {
        // Cancelled Volley requests deliver no response, so no callback reaches this fragment's
        // views after it is destroyed.
        VVPApplication.instance.cancelRequests(requestTag);
        super.onDestroy();
    }
}
