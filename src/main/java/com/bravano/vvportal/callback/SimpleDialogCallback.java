package com.bravano.vvportal.callback;

import android.view.View;

/**
 * A dialog's button taps; override what is needed.
 */
public abstract class SimpleDialogCallback {

    /** A button of the dialog with this tag was tapped. */
    public void onDialogButtonClick(String tag, View view) {
    }
}
