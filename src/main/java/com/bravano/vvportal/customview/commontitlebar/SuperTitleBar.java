/*
 * Builds the whole bar in code and chooses which buttons to show from the listener's own methods.
 * Setting a listener reflects over its classes to show each button whose handler is declared below
 * TitleBarListener and hides the others; taps then go through one click handler that matches the
 * view and calls the listener. Title, subtitle and badge are set separately, and reset clears
 * them.
 */
package com.bravano.vvportal.customview.commontitlebar;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravano.vvportal.R;

/**
 * The store's title bar: back, menu and home buttons on the left, the title and subtitle in the
 * middle, the unread message badge and the search and bookmark buttons on the right. Each button
 * shows only when the listener set by {@link #setTitleClickListener} overrides its method.
 */
public class SuperTitleBar extends LinearLayout implements View.OnClickListener {
    private final TextView backButton;
    private final TextView menuButton;
    private final TextView homeButton;
    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView msgCountView;
    private final TextView searchButton;
    private final TextView rightButton;
    private TitleBarListener listener;

    public SuperTitleBar(Context context) {
        this(context, null);
    }

    public SuperTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        setMinimumHeight((int) (48 * density));
        setBackgroundColor(getResources().getColor(R.color.title_bar_bg));

        // Children are added in screen order, left to right; the weighted title block and the
        // badge go between the left and right button groups.
        backButton = addButton(R.string.title_back);
        menuButton = addButton(R.string.title_menu);
        homeButton = addButton(R.string.title_home);

        LinearLayout titles = new LinearLayout(context);
        titles.setOrientation(VERTICAL);
        titles.setGravity(Gravity.CENTER);
        titleView = new TextView(context);
        titleView.setTextColor(getResources().getColor(R.color.title_bar_text));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView = new TextView(context);
        subtitleView.setTextColor(getResources().getColor(R.color.title_bar_subtext));
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        subtitleView.setSingleLine(true);
        subtitleView.setVisibility(GONE);
        titles.addView(titleView);
        titles.addView(subtitleView);
        // Width 0 with weight 1 lets the titles take every pixel the buttons and badge leave.
        addView(titles, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        msgCountView = new TextView(context);
        msgCountView.setTextColor(getResources().getColor(R.color.title_bar_badge_text));
        msgCountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        msgCountView.setGravity(Gravity.CENTER);
        int badgePad = (int) (5 * density);
        msgCountView.setPadding(badgePad, 0, badgePad, 0);
        GradientDrawable badge = new GradientDrawable();
        badge.setColor(getResources().getColor(R.color.title_bar_badge));
        // A corner radius of 9 dp is half the 18 dp badge height, so the badge is a pill; at
        // density 2 that is 18 px on a 36 px badge.
        badge.setCornerRadius(9 * density);
        msgCountView.setBackground(badge);
        msgCountView.setVisibility(GONE);
        addView(msgCountView, new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (18 * density)));

        searchButton = addButton(R.string.title_search);
        rightButton = addButton(R.string.title_bookmark);
        // Must come last: it touches every button, and with no listener it hides them all until a
        // screen sets one.
        setTitleClickListener(null);
    }

    private TextView addButton(int textRes) {
        TextView button = new TextView(getContext());
        int pad = (int) (10 * getResources().getDisplayMetrics().density);
        button.setText(textRes);
        button.setTextColor(getResources().getColor(R.color.title_bar_text));
        button.setGravity(Gravity.CENTER);
        button.setPadding(pad, 0, pad, 0);
        // Every button shares this view as click listener, and onClick tells them apart by
        // identity.
        button.setOnClickListener(this);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        return button;
    }

    public void setTitleClickListener(TitleBarListener listener) {
        this.listener = listener;
        showIfHandled(backButton, "onBackClick");
        showIfHandled(menuButton, "onMenuClick");
        showIfHandled(homeButton, "onHomeClick");
        showIfHandled(searchButton, "onSearchClick");
        showIfHandled(rightButton, "onRightClick");
    }

    private void showIfHandled(View button, String method) {
        boolean handled = false;
        if (listener != null) {
            // Walks from the listener's class up to, but not including, TitleBarListener, so only
            // a subclass's own declaration counts; the null check stops the walk if the chain
            // ends. Example: an anonymous subclass declaring onBackClick makes only the back
            // button show.
            for (Class<?> c = listener.getClass(); c != TitleBarListener.class && c != null; c = c.getSuperclass()) {
                try {
                    // getDeclaredMethod with no parameter types matches only a no-argument method
                    // declared in that very class, not an inherited one.
                    c.getDeclaredMethod(method);
                    handled = true;
                    break;
                } catch (NoSuchMethodException ignored) {
                    // not overridden at this level
                }
            }
        }
        // No listener means every button is hidden.
        button.setVisibility(handled ? VISIBLE : GONE);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(String title, String subtitle) {
        titleView.setText(title);
        subtitleView.setText(subtitle);
        // A null or empty subtitle hides its line, so the title sits alone in the block.
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
    }

    /** Clears the title, subtitle and message badge. */
    public void reset() {
        // An empty title and a null subtitle also hide the subtitle line.
        setTitle("", null);
        setTVMsgCount(0);
    }

    /** The unread message badge; hidden at 0, "99+" above 99. */
    public void setTVMsgCount(int count) {
        if (count <= 0) {
            msgCountView.setVisibility(GONE);
        } else {
            // Negative counts hide the badge just as 0 does; 100 already shows "99+".
            msgCountView.setText(count > 99 ? "99+" : String.valueOf(count));
            msgCountView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps made before a listener is set are dropped.
        if (listener == null) return;
        if (v == backButton) listener.onBackClick();
        else if (v == menuButton) listener.onMenuClick();
        else if (v == homeButton) listener.onHomeClick();
        else if (v == searchButton) listener.onSearchClick();
        else if (v == rightButton) listener.onRightClick();
    }
}
