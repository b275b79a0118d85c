package com.bravano.vvportal.viewer.epub.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.epub.model.EpubChapter;
import com.bravano.vvportal.viewer.epub.model.SectionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The epub table of contents: the book's sections, then the member's bookmarks; choosing one shows
 * its section.
 */
public class EpubMenuFragment extends BaseDialogFragment {

    public static EpubMenuFragment newInstance() {
        return new EpubMenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final EpubActivity activity = (EpubActivity) getActivity();
        final List<SectionItem> sections = activity.viewerSettings.sectionList;
        final ArrayList<EpubChapter> bookmarks = activity.getBookmarks();
        ArrayList<String> titles = new ArrayList<>();
        for (SectionItem item : sections) titles.add(item.title);
        for (EpubChapter mark : bookmarks) titles.add(getString(R.string.viewer_bookmark) + ": " + mark.text);
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                activity.showSection(position < sections.size() ? sections.get(position).index
                        : bookmarks.get(position - sections.size()).sectionNo);
                dismissAllowingStateLoss();
            }
        });
        return list;
    }
}
