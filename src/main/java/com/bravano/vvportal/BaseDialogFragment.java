package com.bravano.vvportal;

import android.app.DialogFragment;
import android.content.Context;

/**
 * Base of the app's dialogs. It hands the host to the subclass through onContextAttached.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onContextAttached(context);
    }

    /** Called from onAttach with the host. */
    protected void onContextAttached(Context context) {
    }
}
