/*
 * Shows the result code given at creation and offers three ways on through its Callback: the main
 * button, another login, and guest use. The result decides both the message and what the main
 * button does, so text and action agree. The guest button appears only when forceLogin was true.
 * The listener must be set before any click, since onClick calls it without checking.
 */
package com.bravano.vvportal.account.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.helper.ClickUtil;

/**
 * The outcome of registering or resetting a password (result 1 = done, else the server's status).
 * When it is done the user goes on to log in; otherwise back to the form. Other ways to log in are
 * offered in both cases, and guest use too while login is forced.
 */
public class RegisterResultFragment extends BaseFragment implements View.OnClickListener {

    public interface Callback {
        void onResultBack();

        void onLoginSuccess();

        void onGuestLoginClick();

        void onRegisterOtherLogin();
    }

    private static final String KEY_RESULT = "KEY_RESULT";
    private static final String KEY_FORCE_LOGIN = "KEY_FORCE_LOGIN";

    private Callback listener;
    private int result;

    public static RegisterResultFragment newInstance(int result, boolean forceLogin) {
        RegisterResultFragment fragment = new RegisterResultFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_RESULT, result);
        args.putBoolean(KEY_FORCE_LOGIN, forceLogin);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read here rather than in onCreate. onClick relies on it, which works because the buttons
        // exist only after this runs.
        result = getArguments().getInt(KEY_RESULT);
        View v = inflater.inflate(R.layout.fragment_register_result, container, false);
        ((PopupFragmentTitle) v.findViewById(R.id.pft_register_result)).setPTFLis(new PopupFragmentTitle.OnBackClickListener() {
            @Override
            public void onBackClick() {
                listener.onResultBack();
            }
        });
        TextView message = (TextView) v.findViewById(R.id.tv_register_result);
        // For a failure, the status is passed as the format argument of register_failed, so the
        // user sees the code itself.
        message.setText(result == 1 ? getString(R.string.register_done) : getString(R.string.register_failed, result));
        Button main = (Button) v.findViewById(R.id.btn_register_result_main);
        main.setText(result == 1 ? R.string.login_submit : R.string.register_back);
        main.setOnClickListener(this);
        v.findViewById(R.id.btn_register_result_other).setOnClickListener(this);
        View guest = v.findViewById(R.id.btn_register_result_guest);
        // GONE when login is not forced, so the layout leaves no gap.
        guest.setVisibility(getArguments().getBoolean(KEY_FORCE_LOGIN) ? View.VISIBLE : View.GONE);
        guest.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        // Same throttle as the other forms: a click too close to the previous one is ignored.
        if (ClickUtil.isFastClick()) return;
        switch (v.getId()) {
            case R.id.btn_register_result_main:
                // Result 1 goes on to onLoginSuccess. Any other value, such as 0 from an
                // unreadable reply, goes back through onResultBack.
                if (result == 1) {
                    listener.onLoginSuccess();
                } else {
                    listener.onResultBack();
                }
                break;
            case R.id.btn_register_result_other:
                listener.onRegisterOtherLogin();
                break;
            case R.id.btn_register_result_guest:
                listener.onGuestLoginClick();
                break;
            default:
                break;
        }
    }
}
