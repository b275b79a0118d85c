/*
 * Equal tabs with fixed colours and a text underline; the library's XML attributes and its drawn
 * indicator are absent.
 */
package com.flyco.tablayout;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A stand-in for FlycoTabLayout's SlidingTabLayout (not served by Maven Central here): a row of
 * equal tabs, one per page title, tied to a ViewPager. Tapping a tab shows its page; the tab of
 * the shown page is selected (bold, with an underline).
 */
public class SlidingTabLayout extends LinearLayout {

    private static final int SELECTED = 0xFF2F7DE0, NORMAL = 0xFF555555;

    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Unlike the library, nothing throws when the adapter is missing, the titles are empty or
     * their count differs.
     */
    public void setViewPager(ViewPager pager, String[] titles) {
        this.viewPager = pager;
        removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            final int page = i;
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(page);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabs(position);
            }
        });
        updateTabs(pager.getCurrentItem());
    }

    private void updateTabs(int selected) {
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            boolean on = i == selected;
            tab.setSelected(on);
            tab.setTextColor(on ? SELECTED : NORMAL);
            tab.getPaint().setFakeBoldText(on);
            tab.setPaintFlags(on ? tab.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG
                    : tab.getPaintFlags() & ~android.graphics.Paint.UNDERLINE_TEXT_FLAG);
            tab.setPadding(0, 0, 0, (int) (4 * density));
        }
    }
}
