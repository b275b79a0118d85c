package com.bravano.vvportal.viewer.audio;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.helper.DialogLayoutHelper;
import com.bravano.vvportal.widget.ViewPagerScroller;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Base for dialogs that page through menus with a slower, custom page scroll, shown as a panel on
 * the left.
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

    /** The menu's lists as its pages (its tabs), opening on page initPos; each page turned to is handed to onPageShown. */
    protected ViewPager showLists(final ListView[] lists, int initPos) {
        pager = new ViewPager(getActivity());
        setPagerAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return lists.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(lists[position]);
                return lists[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        }, initPos);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageShown(position);
            }
        });
        return pager;
    }

    /** A list of entries under its title; choosing one hands its target to onEntryChosen and closes the menu. */
    protected ListView buildList(int title, ArrayList<String> titles, final ArrayList<Integer> targets) {
        final ListView list = new ListView(getActivity());
        TextView header = new TextView(getActivity());
        header.setText(title);
        list.addHeaderView(header, null, false);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryChosen(targets.get(position - list.getHeaderViewsCount()));
                dismissAllowingStateLoss();
            }
        });
        return list;
    }

    /** The page turned to, kept for the next opening of the menu. */
    protected abstract void onPageShown(int page);

    /** An entry chosen: its target (a page or section). */
    protected abstract void onEntryChosen(int target);

    @Override
    public void onStart() {
        super.onStart();
        DialogLayoutHelper.setLeftDialogLayout(getDialog(), getResources());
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
