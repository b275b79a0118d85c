/*
 * Shows the province names from resources as a tappable list and passes the chosen name, not its
 * index, to the DateSelectListener.
 */
package com.bravano.vvportal.account.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bravano.vvportal.R;
import com.bravano.vvportal.listener.DateSelectListener;

/**
 * A list of the provinces (R.array.province); picking one reports its name and closes the list.
 */
public class ProvincePickerFragment extends DialogFragment {

    private DateSelectListener callback;

    public static ProvincePickerFragment newInstance() {
        return new ProvincePickerFragment();
    }

    public void setCallback(DateSelectListener callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] provinces = getResources().getStringArray(R.array.province);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.screens_edit_province)
                .setItems(provinces, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the same array the list was built from, so the name
                        // matches the tapped row. setItems closes the dialog after the tap, and
                        // with no callback set the pick is dropped.
                        if (callback != null) callback.onProvinceSelected(provinces[which]);
                    }
                })
                .create();
    }
}
