/*
 * Wraps an indeterminate ProgressDialog in a fragment that the user cannot close, so it stays up
 * until code dismisses it.
 */
package com.bravano.vvportal.account.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.bravano.vvportal.R;

/**
 * The modal "paying..." indicator shown while an order is placed and paid; PayHelper shows and
 * dismisses it under the tag FRAG_PAY_PROGRESS.
 */
public class PayProgressFragment extends DialogFragment {

    public static PayProgressFragment newInstance() {
        PayProgressFragment fragment = new PayProgressFragment();
        // Blocks closing by back press; touches outside are blocked separately on the dialog in
        // onCreateDialog.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.pay_in_progress));
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
