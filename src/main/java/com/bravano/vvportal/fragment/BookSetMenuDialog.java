/*
 * Shows a two-button side menu as a dialog and hands the chosen option to a listener. onCreateView
 * inflates the layout and wires both buttons to onClick. onStart then sizes and places the dialog
 * window, which slides in from the start edge at full screen height. A click reports the choice to
 * the listener and dismisses the dialog. setListener must be called before a button can be
 * clicked, because onClick calls the listener without a null check.
 */
package com.bravano.vvportal.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.bravano.vvportal.R;

import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.helper.DialogLayoutHelper;

public class BookSetMenuDialog extends BaseDialogFragment implements View.OnClickListener{
    private View primaryButton, personalButton;
    private BookSetMenuListener listener;

    public static BookSetMenuDialog newInstance() {
        return new BookSetMenuDialog();
    }

    @Override
    protected void onContextAttached(Context context) {

    }

    private void bindViews(View view){
        personalButton = view.findViewById(R.id.btn_book_set_menu_personal);
        primaryButton = view.findViewById(R.id.btn_book_set_menu_primary);
    }

    private void setClickListeners(){
        personalButton.setOnClickListener(this);
        primaryButton.setOnClickListener(this);
    }

    /**
     * Runs from onStart because the dialog window is only needed once the dialog is shown. On a
     * phone the width is 70% of the screen, so a 1080-pixel-wide display gives (int) 756.0 = 756.
     * On a tablet the width comes from a fixed dimension resource instead.
     */
    private void adjustWindow() {
        DisplayMetrics dm = ScreenUtil.getDisplayMetrics();
        Resources r = getResources();
        Window w = getDialog().getWindow();
        if (w != null) {
            w.setWindowAnimations(R.style.WindowAnimSlideLeft);
            w.setGravity(Gravity.START);
            int width;
            final int height = dm.heightPixels;
            if (!ScreenUtil.isTablet()) {
                width = (int) (dm.widthPixels * 0.7);
            } else {
                width = (int) r.getDimension(R.dimen.window_book_set_menu_width);
            }
            w.setLayout(width, height);
        }
    }

    public void setListener(BookSetMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Repeated taps that ClickUtil judges too fast are dropped, so one selection cannot fire
        // the listener twice.
        if (ClickUtil.isFastClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.btn_book_set_menu_primary:
                listener.onPrimarySelected();
                dismissAllowingStateLoss();
                break;
            case R.id.btn_book_set_menu_personal:
                listener.onPersonalSelected();
                dismissAllowingStateLoss();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog background is made transparent before inflating, so only the menu layout is
        // drawn.
        DialogLayoutHelper.setTransparentDialog(getDialog(), true);
        View view = inflater.inflate(R.layout.fragment_book_set_menu, container, false);
        bindViews(view);
        setClickListeners();
        // Returning true consumes every touch on the root, so touches on empty areas go no
        // further.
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
        adjustWindow();
    }

    public interface BookSetMenuListener{
        void onPrimarySelected();
        void onPersonalSelected();
    }
}
