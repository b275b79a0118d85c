/*
 * Lets the user edit their nickname. The field is prefilled from the application user, a clear
 * button shows only while the field has text, and submitting validates the trimmed value and hands
 * it to the NickNameListener. Back on the title bar is also forwarded to that listener, so the
 * host decides how the screen closes. setListener must be called before either can fire.
 */
package com.bravano.vvportal.account.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bravano.vvportal.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.helper.ViewTextHelper;

public class NickNameDialog extends BaseFragment implements View.OnClickListener {

    private BaseActivity activity;

    private EditText nickNameInput;
    private View submitButton;
    private View clearButton;
    private PopupFragmentTitle titleBar;

    private NickNameListener listener;

    public static NickNameDialog newInstance() {
        return new NickNameDialog();
    }

    @Override
    protected void onContextAttached(Context c) {
        activity = (BaseActivity) getActivity();
    }

    public void setListener(NickNameListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_modify_nick_name, container, false);
        bindViews(v);
        bindListeners();
        // Runs after bindListeners, so the text watcher is already attached when the current
        // nickname is put into the field.
        fillCurrentNickName();
        // Consumes every touch on the root so taps on empty space go no further.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return v;
    }

    private void bindViews(View v) {
        nickNameInput = (EditText) v.findViewById(R.id.et_modify_nick_name);
        submitButton = v.findViewById(R.id.btn_modify_nick_name_commit);
        titleBar = (PopupFragmentTitle) v.findViewById(R.id.pft_mod_nick_name);
        clearButton = v.findViewById(R.id.btn_delete_mnn);
    }

    private void fillCurrentNickName() {
        // Skipped when there is no user, leaving the field as the layout defines it.
        if (VVPApplication.instance.user != null) ViewTextHelper.setTextOrEmpty(nickNameInput, VVPApplication.instance.user.nickName);
    }

    private void bindListeners() {
        submitButton.setOnClickListener(this);
        titleBar.setPTFLis(new PopupFragmentTitle.OnBackClickListener() {
            @Override
            public void onBackClick() {
                listener.onBackRequested();
            }
        });
        nickNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checks the whole field rather than the change, so the button hides exactly when
                // the field is empty.
                if(TextUtils.isEmpty(nickNameInput.getText().toString()))
                {
                    clearButton.setVisibility(View.INVISIBLE);
                }
                else
                {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });
        clearButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (ClickUtil.isFastClick()) return;
        switch (v.getId()) {
            case R.id.btn_modify_nick_name_commit:
                submitNickName();
                break;
            case R.id.btn_delete_mnn:
                // Clearing the Editable also fires the text watcher.
                nickNameInput.getText().clear();
                clearButton.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    private void submitNickName() {
        // The network check comes first. Offline, nothing is validated and only the network error
        // shows.
        if (ServerApi.isNetworkAvailable()) {
            // The keyboard is hidden before validation, so it is gone even when a toast rejects
            // the input.
            ClickUtil.hideSoftInput(activity);
            // Trimmed before both checks, so a name of only spaces counts as empty. Example: "  ab
            // " is sent as "ab", and a trimmed name of 43 characters is rejected.
            String nickName = nickNameInput.getText().toString().trim();
            if (TextUtils.isEmpty(nickName)) {
                activity.showToast(R.string.sts_15019);
                return;
            }
            if (nickName.length() > 42) {
                activity.showToast(R.string.sts_15012);
                return;
            }
            // Only a non-empty name of at most 42 characters reaches the listener.
            listener.onNickNameSubmitted(nickName);
        } else {
            activity.showNetworkError();
        }
    }

    public interface NickNameListener {
        void onNickNameSubmitted(String nickName);
        void onBackRequested();
    }

}
