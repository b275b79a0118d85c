/*
 * Builds the contents list from activity.pageInfo.outlines and the bookmark list from
 * activity.bookmarkPages, then hands both to showLists with the stored page. onPageShown saves
 * whichever list page is visible. onEntryChosen asks the activity to go to the chosen page.
 */
package com.bravano.vvportal.viewer.pdf.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.filecache.AppPreferences;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.audio.MenuPagerFragment;
import com.bravano.vvportal.viewer.pdf.outline.MenuItem;

import java.util.ArrayList;

/**
 * The pdf reader's menu: two pages, the book's contents and the member's bookmarked pages, opening
 * on the page last used; choosing an entry goes to its page.
 */
public class PdfMenuFragment extends MenuPagerFragment {

    public static PdfMenuFragment newInstance() {
        return new PdfMenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast only works when the fragment is hosted by BookActivity.
        BookActivity activity = (BookActivity) getActivity();
        ArrayList<String> contents = new ArrayList<>();
        ArrayList<Integer> contentPages = new ArrayList<>();
        // Titles and target pages are kept as parallel lists, so the title at index i goes to
        // contentPages at index i.
        for (MenuItem item : activity.pageInfo.outlines) {
            contents.add(item.value);
            contentPages.add(item.page);
        }
        ArrayList<String> marks = new ArrayList<>();
        // Only the labels are built here; the bookmark page numbers themselves serve as the
        // targets.
        for (Integer page : activity.bookmarkPages) marks.add(getString(R.string.viewer_page, page));
        // Page index 0 is the contents list and 1 is the bookmarks list, following the array
        // order.
        return showLists(new ListView[]{
                buildList(R.string.viewer_contents, contents, contentPages),
                buildList(R.string.viewer_bookmarks, marks, activity.bookmarkPages)}, AppPreferences.getViewerMenuPage(0));
    }

    @Override
    protected void onPageShown(int page) {
        // Saved so the next opening shows the list the member last looked at.
        AppPreferences.setViewerMenuPage(page);
    }

    @Override
    protected void onEntryChosen(int page) {
        ((BookActivity) getActivity()).gotoPage(page);
    }
}
