package com.bravano.vvportal.worker;

import android.app.Fragment;
import android.app.FragmentManager;

import com.bravano.vvportal.R;
import com.bravano.vvportal.account.dialog.LoginFragment;
import com.bravano.vvportal.account.dialog.RegisterOneFragment;
import com.bravano.vvportal.account.dialog.RegisterTwoFragment;
import com.bravano.vvportal.account.dialog.RegisterResultFragment;

/**
 * Shows the pages of the login dialog: each one slides in over the dialog's container
 * (rl_login_dialog_root) and goes on the back stack, so back in the dialog pops it again.
 */
public class ContentDialogs {

    public static void showVvpLogin(FragmentManager fm, String tag, LoginFragment.LoginListener listener) {
        LoginFragment fragment = LoginFragment.newInstance();
        fragment.setListener(listener);
        push(fm, fragment, tag);
    }

    /** Mode 1 register, 2 reset a forgotten password, 3 bind a phone after a third-party sign-in. */
    public static void showRegisterOne(FragmentManager fm, String tag, int mode, RegisterOneFragment.Callback callback,
                                       boolean forceLogin) {
        RegisterOneFragment fragment = RegisterOneFragment.newInstance(mode);
        fragment.setListener(callback);
        push(fm, fragment, tag);
    }

    public static void showRegisterTwo(String phone, FragmentManager fm, String tag, int mode,
                                       RegisterTwoFragment.Callback callback, boolean forceLogin) {
        RegisterTwoFragment fragment = RegisterTwoFragment.newInstance(phone, mode);
        fragment.setListener(callback);
        push(fm, fragment, tag);
    }

    public static void showRegisterResult(FragmentManager fm, String tag, int result, RegisterResultFragment.Callback callback,
                                          boolean forceLogin) {
        RegisterResultFragment fragment = RegisterResultFragment.newInstance(result, forceLogin);
        fragment.setListener(callback);
        push(fm, fragment, tag);
    }

    private static void push(FragmentManager fm, Fragment fragment, String tag) {
        FragmentNavigator.beginSlideRightTransaction(fm)
                .add(R.id.rl_login_dialog_root, fragment, tag)
                .addToBackStack(null)
                .commit();
    }
}
