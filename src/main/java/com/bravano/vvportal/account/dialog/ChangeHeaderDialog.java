/*
 * A bottom sheet that offers camera, photo or cancel for changing the header image. A tap on
 * camera or photo calls the matching method on the listener given to setListener, and every
 * accepted tap then dismisses the sheet. Views are found and wired in onCreateView, and the bottom
 * layout is applied in onStart, once the dialog window exists.
 */
package com.bravano.vvportal.account.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;

import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.helper.DialogLayoutHelper;

public class ChangeHeaderDialog extends BaseDialogFragment implements View.OnClickListener {
    private View cameraButton, photoButton, cancelButton;
    private HeadDialogListener listener;

    public static ChangeHeaderDialog newInstance() {
        return new ChangeHeaderDialog();
    }

    @Override
    protected void onContextAttached(Context context) {
    }

    private void initViews(View root) {
        cameraButton = root.findViewById(R.id.btn_head_dialog_camera);
        photoButton = root.findViewById(R.id.btn_head_dialog_photo);
        cancelButton = root.findViewById(R.id.btn_head_dialog_cancel);
    }

    /**
     * All three buttons are toggled as a group, so they always share one clickable state.
     */
    private void setButtonsClickable(boolean clickable) {
        cameraButton.setClickable(clickable);
        photoButton.setClickable(clickable);
        cancelButton.setClickable(clickable);
    }

    private void bindClickListeners() {
        cameraButton.setOnClickListener(this);
        photoButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        setButtonsClickable(true);
    }

    /**
     * Must be called before the user can tap camera or photo, because onClick calls the listener
     * directly.
     */
    public void setListener(HeadDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Repeated fast taps are dropped before any action, so a double tap cannot fire the
        // listener twice.
        if (ClickUtil.isFastClick()) return;
        switch (v.getId()) {
            case R.id.btn_head_dialog_camera:
                listener.onCameraClick();
                break;
            case R.id.btn_head_dialog_photo:
                listener.onPhotoClick();
                break;
        }
        dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        DialogLayoutHelper.setTransparentDialog(getDialog(), true);
        View view = inflater.inflate(R.layout.dialog_change_header, container, false);
        initViews(view);
        bindClickListeners();
        // Consumes touches on the sheet's content so they stop at the sheet.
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
        // Runs in onStart because the dialog window is available by then. It pins the sheet to the
        // bottom of the screen.
        DialogLayoutHelper.setBottomDialogLayout(getDialog(), getResources());
    }

    public interface HeadDialogListener {
        void onCameraClick();

        void onPhotoClick();
    }
}
