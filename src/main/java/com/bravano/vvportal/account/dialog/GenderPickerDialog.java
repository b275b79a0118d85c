/*
 * Shows a bottom-anchored dialog with a two-option radio group for the user's gender, and reports
 * the chosen gender string through a DateSelectListener when the title view is tapped. The
 * selection is kept as a resource string in checkedGender. onCreate seeds it, onCreateView
 * preselects the radio from the application user's stored gender, and onCheckedChanged keeps it
 * current after that. The host must call setCallback before the title can be tapped, and a tap
 * reports the current string and then dismisses the dialog.
 */
package com.bravano.vvportal.account.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.listener.DateSelectListener;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.helper.DialogLayoutHelper;

public class GenderPickerDialog extends BaseDialogFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Receives the chosen gender string. It is set by the host through setCallback and read only
     * in onClick.
     */
    private DateSelectListener callback;

    private TextView v_tv_gender_picker_title;

    private String checkedGender;

    private RadioGroup v_gender_radio;

    public GenderPickerDialog() {
    }

    public static GenderPickerDialog newInstance() {
        return new GenderPickerDialog();
    }

    @Override
    protected void onContextAttached(Context context) {
    }

    public void setCallback(DateSelectListener callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default is the male string. checkedGender() replaces it with the preselected value, which
        // a dialog closed without any change in selection reports.
        checkedGender = getResources().getString(R.string.sts_15010);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the bottom layout is reapplied each time the dialog comes back
        // to the foreground.
        DialogLayoutHelper.setBottomDialogLayout(getDialog(), getResources());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogLayoutHelper.setTransparentDialog(getDialog(), true);
        View v = inflater.inflate(R.layout.dialog_gender_picker, container, false);
        bindViews(v);
        // Must run after bindViews, since it uses v_gender_radio. It also runs before
        // bindListeners, so this first check() sets the radio without calling onCheckedChanged,
        // and checkedGender() sets checkedGender to match the preselected radio itself.
        checkedGender();
        bindListeners();
        // Consuming every touch on the root keeps taps on empty space inside the content from
        // going any further.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return v;
    }

    private void bindViews(View v) {
        v_tv_gender_picker_title = (TextView) v.findViewById(R.id.tv_gender_picker_title);
        v_gender_radio = (RadioGroup) v.findViewById(R.id.gender_radio);
    }

    private void checkedGender()
    {
        // A stored value of 1 means male, and any other value, including 0, preselects female. The
        // male branch leaves checkedGender at the default from onCreate.
        // VVPApplication.instance.user must be non-null here.
        if(VVPApplication.instance.user.gender == 1)
        {
            v_gender_radio.check(R.id.gender_male);
        }
        else
        {
            v_gender_radio.check(R.id.gender_female);
            checkedGender = getResources().getString(R.string.sts_15013);
        }
    }

    private void bindListeners() {
        v_gender_radio.setOnCheckedChangeListener(this);
        v_tv_gender_picker_title.setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other id, such as -1 when the group is cleared, leaves checkedGender unchanged.
        switch (checkedId) {
            case R.id.gender_male:
                checkedGender = getResources().getString(R.string.sts_15010);
                break;
            case R.id.gender_female:
                checkedGender = getResources().getString(R.string.sts_15013);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Repeated taps inside ClickUtil's fast-click window are dropped, so the callback and
        // dismiss run once per accepted tap.
        if (ClickUtil.isFastClick()) return;
        callback.onGenderSelected(checkedGender);
        // dismissAllowingStateLoss lets the dismissal go through even after the host's state has
        // been saved.
        dismissAllowingStateLoss();
    }
}
