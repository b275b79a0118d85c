package com.bravano.vvportal.viewer.audio;

import android.support.v4.view.ViewPager;

import com.bravano.vvportal.R;

import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.widget.ViewPagerScroller;

import java.lang.reflect.Field;

/**
 * Base for dialogs that page through menus with a slower, custom page scroll.
 */
public abstract class MenuPagerFragment extends BaseDialogFragment {

    protected ViewPager pager;

    //ScrollDuration
    protected ViewPagerScroller scroller;

    protected void setPagerAdapter(android.support.v4.view.PagerAdapter adapter, int initPos) {
        //ViewPager
        pager.setOffscreenPageLimit(2);
        pager.setPageMargin((int) getResources().getDimension(R.dimen.viewer_menu_pager_margin));

        // The scroller is installed before the adapter is set and the first page is chosen.
        installScroller();

        pager.setAdapter(adapter);
        pager.setCurrentItem(initPos);
    }

    protected void installScroller() {
        //ScrollDuration
        try {
            // Swaps the pager's private scroller field found by reflection. If the field cannot be
            // found or set, the error is printed, scroller stays null and the default scroll is
            // used.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            scroller = new ViewPagerScroller(pager.getContext());
            mScroller.set(pager, scroller);
            // Page changes animate over 400 ms.
            scroller.scrollDuration = 400;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
