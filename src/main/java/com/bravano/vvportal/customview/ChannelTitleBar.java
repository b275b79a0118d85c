/*
 * Builds a store row's header entirely in code: a one-line title that takes the spare width and a
 * "More" text link, sized from the density and scaled sp units. Taps on the link are passed to the
 * listener if one is set, and an empty title collapses the bar.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravano.vvportal.R;

/**
 * The title line of a store row: the channel's name on the left and a "More" link on the right,
 * which reports taps to its listener.
 */
public class ChannelTitleBar extends LinearLayout implements View.OnClickListener {

    /** Told when the "More" link is tapped. */
    public interface OnChannelMoreClickListener {
        void onMoreClick();
    }

    private final TextView titleView;
    private final TextView moreView;
    private OnChannelMoreClickListener listener;

    public ChannelTitleBar(Context context) {
        this(context, null);
    }

    public ChannelTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 12 dp on the sides and half that above and below; at density 2 that is 24 px and 12 px.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);
        titleView = new TextView(context);
        titleView.setTextColor(getResources().getColor(R.color.store_title_text));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setSingleLine(true);
        // Width 0 with weight 1 gives the title all the space the link does not use, so the link
        // stays at the right edge.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        moreView = new TextView(context);
        moreView.setText(R.string.store_more);
        moreView.setTextColor(getResources().getColor(R.color.store_sub_text));
        moreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        moreView.setOnClickListener(this);
        addView(moreView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setChannelTitleMoreClickListener(OnChannelMoreClickListener listener) {
        this.listener = listener;
    }

    /** Shows the title; an empty title hides the whole bar. */
    public void setTitle(String title) {
        titleView.setText(title);
        // Null and empty both hide the bar, and setText still runs first so the old title is
        // cleared.
        setVisibility(title == null || title.isEmpty() ? GONE : VISIBLE);
    }

    public void setMoreVisible(boolean visible) {
        moreView.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View v) {
        // Only the link registers this view as its click listener, so every click here is a "More"
        // tap; with no listener the tap is ignored.
        if (listener != null) listener.onMoreClick();
    }
}
