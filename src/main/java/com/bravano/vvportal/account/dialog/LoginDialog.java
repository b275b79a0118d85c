/*
 * Hosts the sign-in flow in a non-cancelable dialog whose content is a stack of child fragments
 * held in its own child FragmentManager. At creation it adds either a forced-login root fragment
 * or the main login chooser, then re-points any login and registration fragments already present
 * at itself. Child fragments report events through the interfaces this class implements. In
 * response it either pushes another screen through ContentDialogs, pops the child back stack, or
 * forwards the event to the Callback given to setListener. The back key pops that stack first and
 * reaches the host only once the stack is empty.
 */
package com.bravano.vvportal.account.dialog;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;

import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.activity.ForceLoginHostActivity;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.entity.KickMemberData;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.helper.DialogLayoutHelper;
import com.bravano.vvportal.worker.ContentDialogs;
import com.bravano.vvportal.worker.FragmentNavigator;
import com.bravano.vvportal.worker.QqLoginHelper;

public class LoginDialog extends BaseDialogFragment implements DialogInterface.OnKeyListener, MainLoginDialog.ActionListener, LoginFragment.LoginListener, ForceLoginFragment.ForceLoginCallback, RegisterOneFragment.Callback, RegisterTwoFragment.Callback, RegisterResultFragment.Callback {

    /**
     * Implemented by the host, and every outward event of the flow ends in one of these methods.
     * Several child events share a method: closing, a finished third-party login and the
     * other-login choices all call onOtherLoginClicked.
     */
    public interface Callback {
        void onMemberKicked(KickMemberData kickMemberData);
        void onCredentialsSubmitted(String account, String pwd);
        void onQqLoginClicked();
        void onWeixinLoginClicked();
        void onLoginFromRegister();
        void onNewLoginClicked();
        void onOtherLoginClicked();
    }

    /**
     * Read from the arguments in onCreate. Together with the screen size it picks a fullscreen
     * style, and it is passed to DialogLayoutHelper.setDialogSize.
     */
    private boolean notFullScreen;
    /**
     * When true, the root is ForceLoginFragment instead of MainLoginDialog, and back on an empty
     * stack goes to a ForceLoginHostActivity. The flag is also handed to each registration screen.
     */
    private boolean forceLogin;

    /**
     * Set on attach by casting the hosting activity, so the host must be a BaseActivity2.
     */
    private BaseActivity2 activity;

    private Callback listener;

    /**
     * Cached in onCreate, so every push, pop and tag lookup in this class uses the same child
     * manager.
     */
    private FragmentManager childFragmentManager;

    /**
     * The flags travel in the arguments bundle so they come back with the fragment. onCreate reads
     * them under the same keys.
     */
    public static LoginDialog newInstance(boolean notFullScreen, boolean forceLogin) {
        LoginDialog dialog = new LoginDialog();
        Bundle args = new Bundle();
        args.putBoolean("notFullScreen", notFullScreen);
        args.putBoolean("isForceLogin", forceLogin);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void onContextAttached(Context c) {
        activity = (BaseActivity2) getActivity();
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only ACTION_UP of the back key is handled. Its ACTION_DOWN and every other key return
        // false.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Example: with two screens pushed, back pops one and returns true, so the
                    // dialog stays. With none left, a forced login inside a ForceLoginHostActivity
                    // hands the press to that activity. Otherwise false leaves the key to the
                    // dialog's own handling.
                    boolean needPopDialog = handleBackPress();
                    if (needPopDialog) {
                        if (forceLogin && activity instanceof ForceLoginHostActivity) {
                            ((ForceLoginHostActivity) activity).onForceLoginBackPressed();
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return true;
                    }
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Returns true when there is nothing left to pop, so the caller decides what back means.
     * Otherwise it pops one screen and returns false.
     */
    public boolean handleBackPress() {
        if (childFragmentManager.getBackStackEntryCount() == 0) {
            return true;
        } else {
            popLoginStack();
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        childFragmentManager = getChildFragmentManager();
        final Bundle arg = getArguments();
        if (arg != null) {
            notFullScreen = arg.getBoolean("notFullScreen");
            forceLogin = arg.getBoolean("isForceLogin");
        }
        // The fullscreen light theme applies only when notFullScreen is set and the screen is not
        // large. setStyle has to run here, before the dialog is built.
        if (notFullScreen && !ScreenUtil.isLargeScreen()) setStyle(STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        DialogLayoutHelper.setTransparentDialog(dialog, false);
        // Not cancelable, so outside taps and back do not close it. Back is instead routed through
        // onKey.
        setCancelable(false);
        dialog.setOnKeyListener(this);
        View v = inflater.inflate(R.layout.fragment_login_dialog, container, false);
        // addLoginFragment looks up its fragment by tag before adding, so a recreated dialog does
        // not add a second root.
        addLoginFragment(childFragmentManager);
        // Restored child fragments come back without the listener set on the old instance, so they
        // are re-pointed at this dialog by tag. A screen that is not present is skipped.
        bindChildFragments(childFragmentManager);
        // Any touch on the dialog's root hides the soft keyboard and is consumed.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                onBlankTouch();
                return true;
            }
        });
        return v;
    }

    private void bindChildFragments(FragmentManager manager) {
        LoginFragment loginFragment = (LoginFragment) manager.findFragmentByTag("FRAG_VVP_LOGIN");
        if (loginFragment != null) loginFragment.setListener(this);

        RegisterOneFragment registerOneFragment = (RegisterOneFragment) manager.findFragmentByTag("FRAG_REGISTER_ONE");
        if (registerOneFragment != null) registerOneFragment.setListener(this);

        RegisterTwoFragment registerTwoFragment = (RegisterTwoFragment) manager.findFragmentByTag("FRAG_REGISTER_TWO");
        if (registerTwoFragment != null) registerTwoFragment.setListener(this);

        RegisterResultFragment resultFragment = (RegisterResultFragment) manager.findFragmentByTag("FRAG_REGISTER_RESULT");
        if (resultFragment != null) resultFragment.setListener(this);
    }

    private void addLoginFragment(FragmentManager fm) {
        if (forceLogin) {
            ForceLoginFragment f = (ForceLoginFragment) fm.findFragmentByTag("FRAG_FORCE_LOGIN");
            if (f == null) {
                f = ForceLoginFragment.newInstance();
                FragmentNavigator.beginFadeTransaction(fm)
                        .add(R.id.rl_login_dialog_root, f, "FRAG_FORCE_LOGIN")
                        .commit();
            }
            // The callback is set whether the fragment is new or found, so a restored fragment
            // reports to this instance.
            f.setCallback(this);
        } else {
            MainLoginDialog f = (MainLoginDialog) fm.findFragmentByTag("FRAG_MAIN_LOGIN");
            if (f == null) {
                f = MainLoginDialog.newInstance();
                FragmentNavigator.beginFadeTransaction(fm)
                        .add(R.id.rl_login_dialog_root, f, "FRAG_MAIN_LOGIN")
                        .commit();
            }
            f.setListener(this);
        }
    }

    private void popLoginStack() {
        // The keyboard is hidden first. popBackStackImmediate then pops synchronously, so the
        // back-stack count is already updated when this returns.
        onBlankTouch();
        childFragmentManager.popBackStackImmediate();
    }

    @Override
    public void onCloseRequested() {
        listener.onOtherLoginClicked();
    }

    @Override
    public void onVvpLoginSelected() {
        ContentDialogs.showVvpLogin(childFragmentManager, "FRAG_VVP_LOGIN", this);
        onBlankTouch();
    }

    @Override
    public void onLoginBack() {
        popLoginStack();
    }

    @Override
    public void onLoginError(int workerData) {
        popLoginStack();
    }

    @Override
    public void onOtherLoginClicked() {
        listener.onOtherLoginClicked();
    }

    @Override
    public void onRegisterClick() {
        showRegisterStepOne();
    }

    @Override
    public void onShowRegisterStepTwo() {
        showRegisterStepTwo();
    }

    @Override
    public void onShowRegisterStepOne() {
        showRegisterStepOne();
    }

    @Override
    public void onLoginWithAccount(String account, String password) {
        listener.onCredentialsSubmitted(account, password);
    }

    @Override
    public void onQqLoginClicked() {
        listener.onQqLoginClicked();
    }

    @Override
    public void onWeixinLoginClicked() {
        listener.onWeixinLoginClicked();
    }

    @Override
    public void onRegisterOneBack() {
        popLoginStack();
    }

    @Override
    public void onCredentialsSubmitted(String account, String password) {
        listener.onCredentialsSubmitted(account, password);
    }

    @Override
    public void onForgetPwdClick() {
        showRegisterStepTwo();
    }

    @Override
    public void onRegisterTwoBack() {
        popLoginStack();
    }

    @Override
    public void onRegisterResult(int result) {
        popLoginStack();
        // The current screen is popped first and the result screen is pushed in its place, along
        // with the result code and forceLogin.
        ContentDialogs.showRegisterResult(childFragmentManager, "FRAG_REGISTER_RESULT", result, this, forceLogin);
    }

    @Override
    public void onResultBack() {
        popLoginStack();
    }

    @Override
    public void onLoginSuccess() {
        listener.onNewLoginClicked();
    }

    @Override
    public void onGuestLoginClick() {
        listener.onLoginFromRegister();
    }

    @Override
    public void onRegisterOtherLogin() {
        listener.onOtherLoginClicked();
    }

    @Override
    public void onLoginFinished(int result) {
        listener.onOtherLoginClicked();
    }

    @Override
    public void onLoginCancelled(int result) {
        popLoginStack();
        // After the pop, QqLoginHelper is told to drop the pending QQ sign-in.
        QqLoginHelper.cancelLogin();
    }

    @Override
    public void onBlankTouch() {
        ClickUtil.hideSoftInput(getDialog());
    }

    @Override
    public void onBindPhoneRequired() {
        // Pushes the registration-one screen with mode 3 for a bind-phone event.
        // showRegisterStepOne passes 1 and showRegisterStepTwo passes 2 to the same screen.
        ContentDialogs.showRegisterOne(childFragmentManager, "FRAG_REGISTER_ONE", 3, this, forceLogin);
        onBlankTouch();
    }

    @Override
    public void onRegisterCodeSent(String phone, int e) {
        popLoginStack();
        // The screen that sent the code is popped, and the step-two screen is pushed with the
        // phone number and e passed through.
        ContentDialogs.showRegisterTwo(phone, childFragmentManager, "FRAG_REGISTER_TWO", e, this, forceLogin);
    }

    @Override
    public void onThirdKickMember(KickMemberData data) {
        listener.onMemberKicked(data);
    }

    private void showRegisterStepOne() {
        ContentDialogs.showRegisterOne(childFragmentManager, "FRAG_REGISTER_ONE", 1, this, forceLogin);
        onBlankTouch();
    }

    private void showRegisterStepTwo() {
        // Pushes RegisterOneFragment, not RegisterTwoFragment, with mode 2. The forgot-password
        // click and the step-two request both lead here.
        ContentDialogs.showRegisterOne(childFragmentManager, "FRAG_REGISTER_ONE", 2, this, forceLogin);
        onBlankTouch();
    }

    @Override
    public void onLoginStarted() {
        // A QQ sign-in is starting: the keyboard goes away before its screen shows.
        onBlankTouch();
    }

    @Override
    public void refreshUi() {
        // The dialog itself shows nothing that a sign-in result changes.
    }

    @Override
    public void setLoginButtonsEnabled(boolean show) {
        // Only true shows a toast; false does nothing here.
        if (show) activity.showToast(R.string.sts_12009);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The size is recomputed on each start from the forceLogin and notFullScreen flags.
        DialogLayoutHelper.setDialogSize(getDialog(), getResources(), 0, forceLogin, notFullScreen);
    }
}
