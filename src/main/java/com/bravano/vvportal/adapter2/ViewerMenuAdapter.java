/*
 * Builds the main tab fragments for a ViewPager. With fullTabs true there are three tabs:
 * Recommend, Bookshelf and Personal. With it false there are four, with Discover inserted at
 * position 1 and the rest shifted right.
 */
package com.bravano.vvportal.adapter2;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.fragment.BookshelfFragment;
import com.bravano.vvportal.fragment.DiscoverFragment;
import com.bravano.vvportal.fragment.PersonalFragment;
import com.bravano.vvportal.fragment.RecommendFragment;

public class ViewerMenuAdapter extends FragmentPagerAdapter {

    private final boolean fullTabs;

    public ViewerMenuAdapter(FragmentManager fm, boolean fullTabs) {
        super(fm);
        this.fullTabs = fullTabs;
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment f = null;
        if (fullTabs) {
            switch (position) {
                case 0:
                    f = RecommendFragment.newInstance();
                    break;
                case 1:
                    f = BookshelfFragment.newInstance();
                    break;
                case 2:
                    f = PersonalFragment.newInstance();
                    break;
                // Not reached while the pager asks only for positions below getCount, which
                // matches each branch's case count; any other position returns null.
                default:
                    break;
            }
        } else {
            switch (position) {
                case 0:
                    f = RecommendFragment.newInstance();
                    break;
                case 1:
                    f = DiscoverFragment.newInstance();
                    break;
                case 2:
                    f = BookshelfFragment.newInstance();
                    break;
                case 3:
                    f = PersonalFragment.newInstance();
                    break;
                default:
                    break;
            }
        }
        return f;
    }

    @Override
    public int getCount() {
        // Must stay in step with the switch cases above: adding a tab means changing both.
        return fullTabs ? 3 : 4;
    }
}
