/*
 * A bottom-sheet date picker for the user's birthday. onCreateView preloads the picker with the
 * stored birthday when there is one. Tapping the title builds a date string, hands it to the
 * DateSelectListener given to setCallback, and dismisses the dialog, so the callback must be set
 * before the title can be tapped.
 */
package com.bravano.vvportal.account.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.listener.DateSelectListener;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.helper.DialogLayoutHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DatePickerDialog extends BaseDialogFragment implements View.OnClickListener {
    private DateSelectListener callback;
    private TextView titleView;
    private DatePicker datePicker;

    public static DatePickerDialog newInstance() {
        return new DatePickerDialog();
    }

    @Override
    protected void onContextAttached(Context context) {
    }

    private void initViews(View root) {
        titleView = (TextView) root.findViewById(R.id.tv_date_picker_title);
        datePicker = (DatePicker) root.findViewById(R.id.date_picker);
    }

    /**
     * set initial date
     */
    private void setInitialDate() {
        // The stored birthday is a millisecond timestamp. Formatting it in the device's default
        // time zone and splitting on "-" yields year, month and day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // 0 means no birthday is stored, so the picker keeps its own default date.
        if(VVPApplication.instance.user.birthday != 0) {
            String[] tmp = sdf.format(new Date(VVPApplication.instance.user.birthday)).split("-");
            if (tmp.length == 3) {
                // DatePicker months are zero-based. For example, 1990-07-15 becomes
                // updateDate(1990, 6, 15).
                datePicker.updateDate(Integer.parseInt(tmp[0]), Integer.parseInt(tmp[1]) - 1, Integer.parseInt(tmp[2]));
            }
        }
    }

    private void bindClickListener() {
        // Only the title is wired for clicks, and it works as the confirm button.
        titleView.setOnClickListener(this);
    }

    public void setCallback(DateSelectListener callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        // Fast repeated taps are ignored, so the callback fires once per deliberate tap.
        if (ClickUtil.isFastClick()) return;
        // The picker's zero-based month is turned back into a one-based month and padded to two
        // digits. For example, year 1990, month index 6 and day 15 give "1990-07-15".
        int month = datePicker.getMonth() + 1;
        String monthStr = month < 10 ? "0" + month : String.valueOf(month);
        String birthday = datePicker.getYear() + "-" + monthStr + "-" + datePicker.getDayOfMonth();
        callback.onDateSelected(birthday);
        dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        DialogLayoutHelper.setTransparentDialog(getDialog(), true);
        View view = inflater.inflate(R.layout.dialog_date_picker, container, false);
        initViews(view);
        // Must run after initViews, because it uses datePicker.
        setInitialDate();
        bindClickListener();
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogLayoutHelper.setBottomDialogLayout(getDialog(), getResources());
    }
}
