/*
 * Builds the epub reader's contents menu from the host activity's section list and bookmarks, then
 * hands both lists to the pager base class and reacts to its callbacks. Each list is a pair of
 * parallel lists, with a label and a section number at the same index, so a chosen row maps
 * straight to a section. The page last shown is stored in the app preferences and restored the
 * next time the menu is created.
 */
package com.bravano.vvportal.viewer.epub.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.filecache.AppPreferences;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.audio.MenuPagerFragment;
import com.bravano.vvportal.viewer.epub.model.EpubChapter;
import com.bravano.vvportal.viewer.epub.model.SectionItem;

import java.util.ArrayList;

/**
 * The epub table of contents: two pages, the book's sections and the member's bookmarks, opening
 * on the page last used; choosing one shows its section.
 */
public class EpubMenuFragment extends MenuPagerFragment {

    public static EpubMenuFragment newInstance() {
        return new EpubMenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be attached to an EpubActivity, because the cast fails for any other
        // host.
        EpubActivity activity = (EpubActivity) getActivity();
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<Integer> sections = new ArrayList<>();
        // Titles and section numbers are added together, so index i of one always matches index i
        // of the other.
        for (SectionItem item : activity.viewerSettings.sectionList) {
            titles.add(item.title);
            sections.add(item.index);
        }
        ArrayList<String> marks = new ArrayList<>();
        ArrayList<Integer> markSections = new ArrayList<>();
        for (EpubChapter mark : activity.getBookmarks()) {
            // Each bookmark row shows the localised bookmark word and the excerpt, and leads only
            // to the bookmark's section; its place within the section is not passed on.
            marks.add(getString(R.string.viewer_bookmark) + ": " + mark.text);
            markSections.add(mark.sectionNo);
        }
        // The array order gives the order of the pages, and the saved page from preferences picks
        // the one shown first.
        return showLists(new ListView[]{
                buildList(R.string.viewer_contents, titles, sections),
                buildList(R.string.viewer_bookmarks, marks, markSections)}, AppPreferences.getViewerEpubMenuPage());
    }

    @Override
    protected void onPageShown(int page) {
        // Saving on every page change lets the next menu open where this one was left.
        AppPreferences.setViewerEpubMenuPage(page);
    }

    /**
     * Receives the section number stored beside the chosen row and asks the activity to show that
     * section.
     */
    @Override
    protected void onEntryChosen(int section) {
        ((EpubActivity) getActivity()).showSection(section);
    }
}
