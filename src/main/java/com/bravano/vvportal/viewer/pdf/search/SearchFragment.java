/*
 * A search popup that scans a book one page at a time for a keyword and lists the matches.
 * performSearch resets the old state and starts a SearchTask on the viewer's current page. Each
 * onSearchResult merges the hits into the retained data fragment, records the scanned page in
 * currentPage, and uses nextPageIndex to pick the next page. That order wraps from the last page
 * back to page 1 and stops just before startPage. Once a batch reaches 20 or more hits, scanning
 * pauses and a list footer lets loadMore resume it. The running task is stored in the retained
 * fragment, so restoreState can reattach to it after recreation.
 */
package com.bravano.vvportal.viewer.pdf.search;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.audio.ViewerRetainFragment;
import com.bravano.vvportal.viewer.pdf.listener.ViewerPopupListener;
import com.bravano.vvportal.viewer.pdf.util.TextNormalizer;
import com.bravano.vvportal.viewer.pdf.info.PdfPageInfo;
import com.bravano.vvportal.viewer.pdf.search.model.SearchHit;
import com.bravano.vvportal.viewer.pdf.search.model.SearchPage;

/**
 * Search Fragment
 */
public class SearchFragment extends BaseFragment {

    private ListView resultList;

    /**
     * The task for the page being scanned. It is also stored in the retained data fragment and is
     * set to null by detachSearchTask as soon as each page's result arrives.
     */
    private SearchTask searchTask;

    private SearchResultAdapter resultAdapter;
    private CustomSearchView searchView;
    private TextView countText;
    private TextView clearButton;
    private ImageButton backButton;
    private View backLayout;
    private View popupLayout;

    private BookActivity activity;

    /**
     * Footer row that resumes a paused scan. updateFooter adds it only when no scan is running and
     * pages remain.
     */
    private View footerView;

    /**
     * Page state owned by the activity. Its searchKeyword holds the keyword of the active search,
     * and resetSearchState blanks it.
     */
    private PdfPageInfo viewerConfig;

    private SearchHostListener hostListener;

    /**
     * Is searching.
     */
    private boolean searching;

    /**
     * Start page.
     */
    private int startPage;

    /**
     * Current page No.
     */
    private int currentPage;

    /**
     * Last page No.
     */
    private int lastPage;

    /**
     * Result count.
     */
    private int resultCount;

    /**
     * List view footer click listener.
     */
    private class FooterViewClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            loadMore();
        }
    }

    /**
     * Back btn click listener.
     */
    private class BackButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            hidePopup();
        }
    }

    /**
     * List view item click listener.
     */
    private class ResultItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos,
                                long id) {

            if (activity == null)
                return;

            ViewerRetainFragment viewerRetainFragment = activity.getDataFragment();
            // pos indexes the retained result list, which is the list the adapter was built on in
            // setupViews.
            SearchHit result = viewerRetainFragment.getSearchResults().get(pos);
            int pageNo = result.getIndex();
            // On phones the popup is hidden and marked as not shown before jumping; on tablets it
            // stays open.
            if (!ScreenUtil.isTablet()) {
                hidePopup();
                viewerConfig.searchShown = false;
            }

            if (hostListener != null) {

                // The chosen hit becomes the current search result before the host is asked to
                // move to its page.
                viewerRetainFragment.setCurrentSearchResult(result);
                hostListener.gotoPage(pageNo);
            }
        }
    }

    /**
     * Clear button click listener.
     */
    private class ClearClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            closePopup();
        }
    }

    private class SearchViewListener implements CustomSearchView.OnSearchTextListener {

        @Override
        public void onSearchCleared() {
            closePopup();
        }

        @Override
        public void onSearchTextChanged() {
            String keyword = searchView.getText().toString().trim();
            keyword = TextNormalizer.normalize(keyword);
            // Typing a keyword that differs from the last searched one drops the load-more footer,
            // since that footer would continue the old search.
            if (!keyword.equals(viewerConfig.searchKeyword))
                removeFooter();
        }
    }

    /**
     * Enter key listener.
     */
    private class EnterKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Enter on key-down starts a search. Returning false lets the EditText still
                    // handle the key itself.
                    SearchFragment.this.performSearch();
                }
            }
            return false;
        }
    }

    /**
     * Clear the search text.
     */
    private void clearSearchText() {
        if (searchView != null) {
            searchView.setText("");
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    /**
     * Restores the scan counters and the count label, then redraws the list. The adapter was just
     * built on the retained result list, so the old hits reappear. It then reattaches to any task
     * the retained fragment still holds. If that task finished while detached, setListener
     * delivers its result at once.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (null != savedInstanceState) {

            searching = savedInstanceState
                    .getBoolean("KEY_SEARCH_STATE", false);

            String label = savedInstanceState.getString("KEY_SEARCH_LABEL", "");
            if (label == null) {
                label = "";
            }

            startPage = savedInstanceState.getInt("KEY_SEARCH_START_PAGE_NO");
            currentPage = savedInstanceState.getInt("KEY_SEARCH_PAGE_NO");
            resultCount = savedInstanceState.getInt("KEY_SEARCH_RESULT_COUNT");

            countText.setText(label);
            resultList.invalidateViews();
            resultAdapter.notifyDataSetChanged();
        }

        searchTask = activity.getDataFragment().getSearchTask();

        if (searchTask != null) {
            searchTask.setListener(this);
        }
    }

    private void bindViews(View view) {
        backLayout = view.findViewById(R.id.back_search_layout);
        popupLayout = view.findViewById(R.id.popup_search_layout);
        searchView = view
                .findViewById(R.id.search_text_field);
        resultList = view
                .findViewById(R.id.search_list_view);
        backButton = view
                .findViewById(R.id.popup_search_back);
        clearButton = view
                .findViewById(R.id.popup_search_clear);
        countText = view
                .findViewById(R.id.viewer_tv_search_count);
    }

    private void setHostListener(SearchHostListener hostListener) {
        this.hostListener = hostListener;
    }

    private void updateFooter() {
        // The footer shows only when at least one page has been scanned (currentPage is not 0), no
        // scan is running, and nextPageIndex still has a page to offer.
        if (currentPage != 0 && !searching && nextPageIndex() != -1) {
            resultList.addFooterView(footerView);
        } else {
            resultList.removeFooterView(footerView);
        }
    }

    private void removeFooter() {
        resultList.removeFooterView(footerView);
    }

    private void setupViews() {
        adjustPopupLayout();
        EnterKeyListener enterKeyListener = new EnterKeyListener();
        searchView.setOnKeyListener(enterKeyListener);
        searchView.setText(viewerConfig.searchKeyword);
        searchView.setFocusable(true);
        searchView.setSearchTextListener(new SearchViewListener());
        resultAdapter = new SearchResultAdapter(activity,
                R.layout.viewer_item_search_result, activity.getDataFragment().getSearchResults(), viewerConfig.outlines);
        resultList.setAdapter(resultAdapter);
        updatePageRange();

        setupBackButton();
        setupItemClick();
        setupFooterClick();
        setupClearClick();
        setupPopupClicks();
        setHostListener((SearchHostListener) activity);
    }

    /**
     * With skipLastPage the final page is left out of the search range. For example, pageCount 100
     * gives lastPage 99, and the adapter also shows 99 as the total, as in "5/99".
     */
    private void updatePageRange() {
        if (viewerConfig.skipLastPage) {
            lastPage = viewerConfig.pageCount - 1;
        } else {
            lastPage = viewerConfig.pageCount;
        }
        resultAdapter.setPageCount(lastPage);
    }

    private void adjustPopupLayout() {
        // On tablets the popup becomes a right-aligned panel below the header bar, sized from
        // dimension resources. On phones the layout's own parameters are kept.
        if (ScreenUtil.isTablet()) {
            Resources resources = getResources();
            float searchViewWidth = resources.getDimension(R.dimen.viewer_search_view_width);
            float searchViewHeight = resources.getDimension(R.dimen.viewer_search_view_height);
            float headerHeight = resources.getDimension(R.dimen.viewer_header_bar_height);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) popupLayout.getLayoutParams();
            params.rightMargin = (int) resources.getDimension(R.dimen.viewer_search_right_margin);
            params.topMargin = (int) headerHeight;
            params.width = (int) searchViewWidth;
            params.height = (int) searchViewHeight;
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
    }

    private void setupBackButton() {
        backButton
                .setOnClickListener(new BackButtonClickListener());
    }

    private void setupItemClick() {
        resultList.setOnItemClickListener(new ResultItemClickListener());
    }

    private void setupFooterClick() {
        footerView.setOnClickListener(new FooterViewClickListener());
    }

    private void setupClearClick() {
        clearButton.setOnClickListener(new ClearClickListener());
    }

    private void setupPopupClicks() {
        // A click handler that does nothing makes the popup clickable, so taps on it are consumed
        // there instead of reaching the views beneath.
        popupLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Tapping the surrounding area dismisses the popup only on tablets.
                if (ScreenUtil.isTablet()) {
                    hidePopup();
                }
            }
        });
    }

    private void performSearch() {
        hideKeyboard();

        String keyword = searchView.getText().toString().trim();
        keyword = TextNormalizer.normalize(keyword);

        boolean keywordSame = keyword.equals(viewerConfig.searchKeyword);

        // Pages are numbered from 1, so a current page below 1 starts the search at page 1.
        int sp = viewerConfig.currentPageNo < 1 ? 1 : viewerConfig.currentPageNo;

        boolean pageNoSame = startPage == sp;

        // empty keyword or unchanged search
        if (keyword.equals("") || (keywordSame && pageNoSame))
            return;

        // With skipLastPage, starting on the excluded final page does nothing and the previous
        // results stay. For example, with pageCount 100, lastPage is 99 and currentPageNo 100 is
        // skipped.
        if(!(viewerConfig.skipLastPage && sp > lastPage)){

            // reset old search task.
            resetSearchState();

            // The keyword and startPage are set only after resetSearchState, because that call
            // blanks both.
            viewerConfig.searchKeyword = keyword;
            startPage = sp;

            searching = true;

            searchView.clearFocus();
            countText.setText(activity.getString(R.string.sts_19011));
            resultCount = 0;
            // With currentPage at 0, nextPageIndex returns startPage, so the first task scans the
            // start page.
            currentPage = 0;
            startSearchTask();
        }
    }

    /**
     * Resumes a paused scan with a fresh 20-hit batch. resultCount is reset but currentPage is
     * kept, so scanning continues after the last page scanned, and the hits already listed stay.
     */
    private void loadMore() {
        if (nextPageIndex() != -1) {
            // set flags
            resultCount = 0;
            searching = true;
            // update UI
            searchView.clearFocus();
            countText.setText(activity.getString(R.string.sts_19011));
            searchView.clearFocus();

            startSearchTask();
        } else {
            // With no pages left, this only refreshes the list and the count label.
            searching = false;
            showResults();
        }
    }

    /**
     * Start search task.
     */
    private void startSearchTask() {
        // searching is already true here, so this call removes the footer for the duration of the
        // scan.
        updateFooter();

        // The task carries startPage and the keyword so that onSearchResult can drop results from
        // a task that belongs to an earlier search.
        searchTask = new SearchTask(viewerConfig.bookId, startPage, nextPageIndex(),
                viewerConfig.searchKeyword, this);
        // The task runs on the application's executor. The retained fragment keeps a reference to
        // it so the task outlives a recreated view.
        searchTask.executeOnExecutor(VVPApplication.instance.executor);
        activity.getDataFragment().setSearchTask(searchTask);
    }

    /**
     * Get next page index
     *
     * @return next page index
     */
    private int nextPageIndex() {
        // Scan order, traced for startPage 5 and lastPage 8: 0→5, 5→6, 7→8, 8→1 (wrap), 1→2, 3→4,
        // 4→-1 (done). With startPage 1, the order stops after lastPage, because the wrap branch
        // needs startPage above 1.
        int next = -1;
        if (currentPage == 0) {
            // first page
            next = startPage;
        } else if (currentPage >= startPage && currentPage < lastPage) {
            // search, normal page.
            next = currentPage + 1;
        } else if (currentPage == lastPage && startPage > 1) {
            // search last page
            next = 1;
        } else if (currentPage > 0 && currentPage < startPage - 1) {
            // scroll last page
            next = currentPage + 1;
        }

        return next;
    }

    /**
     * Show result or message at footer.
     */
    private void showResults() {
        // set result footer
        updateFooter();

        // update results
        resultList.invalidateViews();
        resultAdapter.notifyDataSetChanged();

        // getCount is the size of the whole result list, so the label shows the total across all
        // batches, not resultCount.
        if (resultAdapter.getCount() == 0) {
            countText.setText(getString(R.string.sts_19002));
        } else {
            countText.setText(String.format(getString(R.string.sts_19009),
                    resultAdapter.getCount()));
        }
    }

    /**
     * Hide soft keyboard.
     */
    private void hideKeyboard() {
        ClickUtil.hideSoftInput(activity);
    }

    /**
     * Detach current search task.
     */
    private void detachSearchTask() {
        // Clears both references to the task; the listener set on the task itself is left
        // unchanged.
        activity.getDataFragment().setSearchTask(null);
        searchTask = null;
    }

    /**
     * Reset search state.
     */
    private void resetSearchState() {
        // stopSearch first removes the old task's listener, so a result it delivers later is
        // dropped.
        stopSearch();

        /* clean old results */
        if (resultAdapter != null) {
            resultAdapter.clear();
        }

        if (activity != null) {
            ViewerRetainFragment viewerRetainFragment = activity.getDataFragment();
            viewerRetainFragment.clearSearchResults();
            viewerRetainFragment.clearCurrentSearchResult();
            viewerRetainFragment.clearPageRects();
            viewerRetainFragment.clearRects();
        }

        if (countText != null) {
            countText.setText("");
        }

        // Clearing searching, the keyword and startPage makes any late result from an older task
        // fail the checks in onSearchResult.
        searching = false;
        viewerConfig.searchKeyword = "";
        startPage = 0;
        resultCount = 0;
        currentPage = 0;
    }

    /**
     * Stop current search.
     */
    public void stopSearch() {
        cancelSearchTask();
        detachSearchTask();
    }

    /**
     * Cancel current search task.
     */
    public void cancelSearchTask() {
        // Only removes the listener. The task keeps running, and its finished result stays in the
        // task for a later setListener.
        if (searchTask != null) {
            searchTask.setListener(null);
        }
    }

    /**
     * Recomputes lastPage from the current page info, then closes the search, discarding results
     * gathered for the old range.
     */
    public void refreshSearch() {
        updatePageRange();
        closePopup();
    }

    /**
     * Close the search popup
     */
    public void closePopup() {
        // Discards the results and the typed text and tells the host. Hiding the fragment itself
        // is left to hidePopup.
        clearSearch();

        if (hostListener != null) {
            hostListener.onSearchClosed();
        }

        removeFooter();
    }

    public void clearSearch() {
        resetSearchState();
        clearSearchText();
    }

    public void dismissSearch() {
        viewerConfig.searchShown = false;
        closePopup();
        hidePopup();
    }

    /**
     * Called from SearchTask on the main thread. Results are ignored when their book, start page
     * or keyword differ from the current search, or when no scan is running. This is how results
     * from earlier searches are filtered out.
     */
    public void onSearchResult(int bookId, int pageNo, int scanPage,
                               String keyword, SearchPage result) {

        if (bookId != viewerConfig.bookId
                || pageNo != startPage || !searching
                || !keyword.equals(viewerConfig.searchKeyword)) {
            // not current search task, do not show results.
            return;
        }

        if (activity != null) {
            if (!result.getHits().isEmpty()) {
                // merge results
                activity.getDataFragment().addSearchResults(result.getHits());
                // The page's rects and media box are stored under the scanned page number, but
                // only for pages that had hits.
                activity.getDataFragment().putPageRects(scanPage, result.getRects());
                activity.getDataFragment().putRect(scanPage, result.getMediaBox());
                resultCount += result.getHits().size();
            }
        }

        // mark search position.
        if (activity != null && hostListener != null
                && hostListener.isPageShown(scanPage)) {
            hostListener.markSearchPage(scanPage);
        }

        // detach current search task.
        detachSearchTask();

        // The page just scanned becomes currentPage, which nextPageIndex uses to choose the
        // following page.
        currentPage = scanPage;

        if (nextPageIndex() != -1) {
            // not complete
            // scan the next page.
            int remain = 20 - resultCount;
            // The batch limit is checked only after a page is merged, so a batch can exceed 20.
            // For example, 18 hits followed by a page with 3 gives 21, so remain is -1 and the
            // scan pauses with the footer shown.
            if (remain > 0) {
                startSearchTask();
            } else {
                // max count of results achieved, stop searching.
                searching = false;
                showResults();
            }
        } else {
            // complete
            searching = false;
            showResults();
        }
    }

    @Override
    protected void onContextAttached(Context context) {
        // The host must be a BookActivity; setupViews also casts it to SearchHostListener.
        this.activity = (BookActivity) getActivity();
    }

    /**
     * HidePopup popup search layout.
     */
    public void hidePopup() {
        // Hides the fragment through a transaction without removing it, so its state and any
        // running task remain.
        if (activity != null && activity.getFragmentManager() != null) {
            activity.getFragmentManager().beginTransaction()
                    .hide(this)
                    .commit();
            viewerConfig.searchShown = false;
            hideKeyboard();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer_layout_search_popup, container, false);
        // The footer is inflated without a parent so the list can add and remove it freely.
        footerView = inflater.inflate(R.layout.viewer_layout_search_list_footer, null);
        // viewerConfig must be set before setupViews, which reads the keyword, page count and
        // outlines from it.
        viewerConfig = activity.pageInfo;
        bindViews(view);
        setupViews();

        // restoreState runs after setupViews because it uses countText, resultList and
        // resultAdapter, which are set up there.
        restoreState(savedInstanceState);

        /**
         * update search result footer when open search menu.
         */
        if (viewerConfig.searchShown) {
            updateFooter();
        } else {
            hidePopup();
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("KEY_SEARCH_STATE", searching);
        outState.putString("KEY_SEARCH_LABEL", (String) countText.getText());
        outState.putInt("KEY_SEARCH_START_PAGE_NO", startPage);
        outState.putInt("KEY_SEARCH_PAGE_NO", currentPage);
        outState.putInt("KEY_SEARCH_RESULT_COUNT", resultCount);
    }

    @Override
    public void onDestroyView() {
        // Removes the listener so a task finishing after the view is gone does not touch dead
        // views. The task stays in the retained fragment for restoreState to pick up.
        cancelSearchTask();
        super.onDestroyView();
    }

    /**
     * Implemented by the host activity, which setupViews casts to this type.
     */
    public interface SearchHostListener extends ViewerPopupListener {
        void onSearchClosed();

        boolean isPageShown(int pageNo);

        void markSearchPage(int pageNo);
    }
}
