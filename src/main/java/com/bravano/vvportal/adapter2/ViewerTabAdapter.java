/*
 * Gives a ViewPager two fixed pages: the multimedia main page at position 0 and the lyrics page at
 * position 1.
 */
package com.bravano.vvportal.adapter2;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.bravano.vvportal.viewer.audio.MultimediaLrcFragment;
import com.bravano.vvportal.viewer.audio.MultimediaMainFragment;

public class ViewerTabAdapter extends FragmentPagerAdapter {

    public ViewerTabAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 yields the lyrics page; getCount keeps positions to 0 and 1.
        return position == 0 ? MultimediaMainFragment.newInstance() : MultimediaLrcFragment.newInstance();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
