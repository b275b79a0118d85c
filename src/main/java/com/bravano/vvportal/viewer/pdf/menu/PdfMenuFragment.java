package com.bravano.vvportal.viewer.pdf.menu;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.audio.MenuPagerFragment;
import com.bravano.vvportal.viewer.pdf.outline.MenuItem;

import java.util.ArrayList;

/**
 * The pdf reader's menu: two pages, the book's contents and the member's bookmarked pages;
 * choosing an entry goes to its page.
 */
public class PdfMenuFragment extends MenuPagerFragment {

    public static PdfMenuFragment newInstance() {
        return new PdfMenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BookActivity activity = (BookActivity) getActivity();
        ArrayList<String> contents = new ArrayList<>();
        ArrayList<Integer> contentPages = new ArrayList<>();
        for (MenuItem item : activity.pageInfo.outlines) {
            contents.add(item.value);
            contentPages.add(item.page);
        }
        ArrayList<String> marks = new ArrayList<>();
        for (Integer page : activity.bookmarkPages) marks.add(getString(R.string.viewer_page, page));
        final ListView[] lists = {
                buildList(activity, R.string.viewer_contents, contents, contentPages),
                buildList(activity, R.string.viewer_bookmarks, marks, activity.bookmarkPages)};

        pager = new ViewPager(activity);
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
        }, 0);
        return pager;
    }

    private ListView buildList(final BookActivity activity, int title, ArrayList<String> titles, final ArrayList<Integer> pages) {
        final ListView list = new ListView(activity);
        TextView header = new TextView(activity);
        header.setText(title);
        list.addHeaderView(header, null, false);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                activity.gotoPage(pages.get(position - list.getHeaderViewsCount()));
                dismissAllowingStateLoss();
            }
        });
        return list;
    }
}
