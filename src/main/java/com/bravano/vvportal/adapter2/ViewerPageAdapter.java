/*
 * Serves an audio info page and, when two pages are enabled, a lyrics page; pageCount switches
 * between one and two.
 */
package com.bravano.vvportal.adapter2;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import com.bravano.vvportal.viewer.audio.AudioInfoFragment;
import com.bravano.vvportal.viewer.audio.LrcFragment;

public class ViewerPageAdapter extends FragmentStatePagerAdapter {

    private int pageCount = 2;

    public ViewerPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes the pager rebuild its pages on notifyDataSetChanged, so a change of page count
        // takes effect.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public Fragment getItem(int i) {
        return i == 0 ? AudioInfoFragment.newInstance() : LrcFragment.newInstance();
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    /**
     * Only changes the count; the caller must call notifyDataSetChanged for the pager to drop the
     * second page.
     */
    public void setSinglePage() {
        pageCount = 1;
    }

    public void setDoublePage() {
        pageCount = 2;
    }
}
