/*
 * Rebuilds the tag that FragmentPagerAdapter gives the fragment it adds, from the pager's view id
 * and the position, and looks that tag up in the FragmentManager.
 */
package com.bravano.vvportal.util;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Finds the page fragment a FragmentPagerAdapter added for a ViewPager position.
 */
public final class PagerFragmentHelper {

    private PagerFragmentHelper() {
    }

    /** Null when the page was not created yet. */
    public static Fragment getFragment(FragmentManager fm, ViewPager viewPager, int position) {
        // Finds only fragments that were added under FragmentPagerAdapter's own tag for this pager
        // id.
        return fm.findFragmentByTag(FragmentPagerAdapter.makeFragmentName(viewPager.getId(), position));
    }
}
