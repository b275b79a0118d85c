/*
 * Builds the bar in code: a centred one-line title read from the layout's android:text, and a back
 * text button pinned to the start edge that forwards taps to the listener. The title can be
 * replaced later, and the back button can be hidden.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bravano.vvportal.R;

/**
 * The title bar of the pop-up pages: a back button on the left and the page title (the layout's
 * android:text) in the middle.
 */
public class PopupFragmentTitle extends FrameLayout {

    /** Told when the back button is tapped. */
    public interface OnBackClickListener {
        void onBackClick();
    }

    private final TextView backButton;
    private final TextView titleView;
    private OnBackClickListener listener;

    public PopupFragmentTitle(Context context) {
        this(context, null);
    }

    public PopupFragmentTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        int pad = (int) (12 * density);
        // Minimum height 48 dp; at density 3 that is 144 px.
        setMinimumHeight((int) (48 * density));
        setBackgroundColor(getResources().getColor(R.color.title_bar_bg));

        titleView = new TextView(context);
        titleView.setTextColor(getResources().getColor(R.color.title_bar_text));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setSingleLine(true);
        if (attrs != null) {
            // A one-entry attribute array, so the title is read at index 0; recycle hands the
            // TypedArray back and must follow its use.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            titleView.setText(a.getText(0));
            a.recycle();
        }
        // Centred in the whole frame, so the title stays centred whether or not the back button
        // shows.
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        backButton = new TextView(context);
        backButton.setText(R.string.title_back);
        backButton.setTextColor(getResources().getColor(R.color.title_bar_text));
        backButton.setGravity(Gravity.CENTER);
        backButton.setPadding(pad, 0, pad, 0);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a back tap does nothing.
                if (listener != null) listener.onBackClick();
            }
        });
        // Added after the title, so it sits on top and gets touches first where the two overlap.
        addView(backButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL));
    }

    public void setPTFLis(OnBackClickListener listener) {
        this.listener = listener;
    }

    public void hideBackButton() {
        // No method here shows the button again once it is gone.
        backButton.setVisibility(View.GONE);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }
}
