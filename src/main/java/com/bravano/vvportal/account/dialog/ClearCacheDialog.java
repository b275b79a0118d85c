/*
 * Builds a reusable alert whose texts and options travel in the fragment arguments, which the
 * framework keeps when it recreates the dialog. The SimpleDialogCallback is set separately, after
 * newInstance. onCreateDialog reads the arguments back and adds the title and the negative button
 * only when their texts are non-empty. A positive click is sent to the callback with the stored
 * tag and the clicked button.
 */
package com.bravano.vvportal.account.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.bravano.vvportal.callback.SimpleDialogCallback;

/**
 * A plain alert: optional title, a message, a positive button and an optional negative one. The
 * positive button reports to the callback with the dialog's tag; either button closes it.
 */
public class ClearCacheDialog extends DialogFragment {
    private static final String KEY_TAG = "KEY_TAG";
    private static final String KEY_TITLE = "KEY_TITLE";
    private static final String KEY_MESSAGE = "KEY_MESSAGE";
    private static final String KEY_POSITIVE = "KEY_POSITIVE";
    private static final String KEY_NEGATIVE = "KEY_NEGATIVE";
    private static final String KEY_CANCEL_OUTSIDE = "KEY_CANCEL_OUTSIDE";

    private SimpleDialogCallback callback;

    public static ClearCacheDialog newInstance(String tag, String title, String message, String positiveText,
                                               String negativeText, boolean cancelable, boolean cancelOnTouchOutside) {
        ClearCacheDialog dialog = new ClearCacheDialog();
        Bundle args = new Bundle();
        args.putString(KEY_TAG, tag);
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_POSITIVE, positiveText);
        args.putString(KEY_NEGATIVE, negativeText);
        args.putBoolean(KEY_CANCEL_OUTSIDE, cancelOnTouchOutside);
        dialog.setArguments(args);
        // Cancelable is a fragment setting, not an argument, and governs dismissal by back press.
        // cancelOnTouchOutside is applied to the dialog itself in onCreateDialog.
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public void setCallback(SimpleDialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (!TextUtils.isEmpty(args.getString(KEY_TITLE))) builder.setTitle(args.getString(KEY_TITLE));
        builder.setMessage(args.getString(KEY_MESSAGE));
        builder.setPositiveButton(args.getString(KEY_POSITIVE), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    // which is BUTTON_POSITIVE here, so getButton returns the positive Button
                    // view. With no callback set, the click only closes the dialog.
                    callback.onDialogButtonClick(args.getString(KEY_TAG), ((AlertDialog) dialog).getButton(which));
                }
            }
        });
        // A null listener still lets the button dismiss the dialog. With an empty or missing text,
        // no negative button is shown at all.
        if (!TextUtils.isEmpty(args.getString(KEY_NEGATIVE))) builder.setNegativeButton(args.getString(KEY_NEGATIVE), null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(args.getBoolean(KEY_CANCEL_OUTSIDE));
        return dialog;
    }
}
