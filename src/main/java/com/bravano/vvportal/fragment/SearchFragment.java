/*
 * Hosts a search bar above two child fragments, a primary keyword view and a result view, and
 * switches between them with searchState: 0 shows the primary child and 1 shows results. The
 * search button's text doubles as its mode: under the sts_19008 label it searches, and under the
 * sts_14027 label or with no text it closes the screen. afterTextChanged keeps that label in step
 * with the input. Child fragments are found by tags ending in this instance's tag value, so their
 * listeners can be re-attached after recreation, and searchState, hintShown and any unconsumed
 * starting word are saved across recreation.
 */
package com.bravano.vvportal.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.listener.BookClickListener;
import com.bravano.vvportal.worker.FragmentNavigator;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.helper.ViewTextHelper;

public class SearchFragment extends BaseFragment implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener, SearchPrimaryFragment.OnKeywordSelectedListener {

    private TextView searchButton;
    private EditText searchInput;
    private View deleteButton;
    private BaseActivity2 activity;
    private BookClickListener listener;

    private String initialWord;
    /**
     * 0 while the primary child is shown, 1 while results are shown.
     */
    private int searchState;
    /**
     * Set once the search label has been shown for the current edit, so afterTextChanged keeps
     * that label after the input loses focus.
     */
    private boolean hintShown;
    /**
     * Suffix for both child fragment tags; it comes from the arguments, or from the creation time
     * when there are none.
     */
    private long tag;
    private String fragTag;

    /**
     * 初始化搜索界面
     *
     * @param word 初始化填入的搜索词
     */
    public static SearchFragment newInstance(String word, long tag, String fragTag) {
        // tag becomes the suffix of both child fragment tags.
        SearchFragment frag = new SearchFragment();
        Bundle bundle = new Bundle();
        bundle.putString("word", word);
        bundle.putLong("tag", tag);
        bundle.putString("FRAG_TAG", fragTag);
        frag.setArguments(bundle);
        return frag;
    }

    private void initListeners() {
        searchButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        searchInput.setOnEditorActionListener(this);
        searchInput.addTextChangedListener(this);
        setButtonsClickable(true);
    }

    private void focusInput(Bundle savedInstanceState) {
        // Focuses the input on first creation if it is not already focused, or whenever the
        // primary child is showing, for example after recreation in state 0.
        if ((savedInstanceState == null && !searchInput.isFocused()) || searchState == 0) {
            searchInput.requestFocus();

            // The keyboard is requested 500 ms later on the input's own queue rather than at once.
            searchInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) VVPApplication.instance.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 500);
        }
    }

    private void setButtonsClickable(boolean clickable) {
        searchButton.setClickable(clickable);
        deleteButton.setClickable(clickable);
    }

    private void showFragments() {
        FragmentManager fragmentManager = getChildFragmentManager();
        SearchPrimaryFragment primaryFragment = (SearchPrimaryFragment) fragmentManager.findFragmentByTag("frag_search_prim" + tag);
        SearchResultFragment resultFragment = (SearchResultFragment) fragmentManager.findFragmentByTag("frag_search_result" + tag);

        FragmentTransaction fragmentTransaction = FragmentNavigator.beginFadeTransaction(fragmentManager);

        // searchState picks the branch: 0 builds or shows the primary child, and 1 shows results.
        if (searchState == 0) {
            // No primary child means the screen is new: the primary child is added, and if a
            // starting word is present, the result child is added for it with the primary child
            // hidden, all in one commit.
            if (primaryFragment == null) {
                primaryFragment = SearchPrimaryFragment.newInstance(tag);
                primaryFragment.setListener(this);
                fragmentTransaction.add(R.id.search_container, primaryFragment, "frag_search_prim" + tag);

                // Setting the text fires afterTextChanged while still in state 0, which shows the
                // search label and sets hintShown; showNoResultHint(true) and the resets below
                // then override that, leaving the sts_14027 label with the delete button hidden.
                if (!TextUtils.isEmpty(initialWord)) {
                    ViewTextHelper.setTextOrEmpty(searchInput, initialWord);
                    showNoResultHint(true);
                    if (resultFragment == null) {
                        resultFragment = SearchResultFragment.newInstance(initialWord, tag);
                        resultFragment.setListener(listener);
                        fragmentTransaction.add(R.id.search_container, resultFragment, "frag_search_result" + tag).hide(primaryFragment);
                    }

                    hintShown = false;
                    searchState = 1;
                    // Clearing initialWord makes onSaveInstanceState store null, so a recreated
                    // fragment does not search the word again.
                    initialWord = null;
                }
                fragmentTransaction.commit();
            } else {
                // Recreated in state 0: the framework restores the children as new objects without
                // listeners, so the listeners are set again here.
                if (resultFragment != null) {
                    fragmentTransaction.show(primaryFragment).hide(resultFragment).commit();
                    resultFragment.setListener(listener);
                }
                primaryFragment.setListener(this);
            }
        } else {
            // In state 1, nothing changes unless both children exist.
            if (primaryFragment != null && resultFragment != null) {
                fragmentTransaction.hide(primaryFragment).show(resultFragment).commit();
                primaryFragment.setListener(this);
                resultFragment.setListener(listener);
            }
        }
    }

    private void showResultFragment(String keyword) {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment primaryFragment = fragmentManager.findFragmentByTag("frag_search_prim" + tag);
        SearchResultFragment resultFragment = (SearchResultFragment) fragmentManager.findFragmentByTag("frag_search_result" + tag);
        // A search happens only if the primary child exists; otherwise searchState stays
        // unchanged.
        if (primaryFragment != null) {
            FragmentTransaction fragmentTransaction = FragmentNavigator.beginFadeTransaction(fragmentManager);
            // The first search creates the result child with the keyword; later searches clear its
            // old results and search again in the existing child.
            if (resultFragment == null) {
                resultFragment = SearchResultFragment.newInstance(keyword, tag);
                resultFragment.setListener(listener);
                fragmentTransaction.add(R.id.search_container, resultFragment, "frag_search_result" + tag).hide(primaryFragment).commit();
            } else {
                resultFragment.clearResults();
                fragmentTransaction.hide(primaryFragment).show(resultFragment).commit();
                resultFragment.search(keyword);
            }
            searchState = 1;
        }
    }

    private void showNoResultHint(boolean force) {
        ViewTextHelper.setTextOrEmpty(searchButton, getString(R.string.sts_14027));
        // INVISIBLE hides the delete button but keeps its space; performSearch passes false, so
        // the button stays visible after a search.
        if (force) deleteButton.setVisibility(View.INVISIBLE);
    }

    private void showHint() {
        ViewTextHelper.setTextOrEmpty(searchButton, getString(R.string.sts_19008));
        deleteButton.setVisibility(View.VISIBLE);
    }

    private void performSearch(String keyword) {
        // Focus is dropped first, so later text changes in state 1 take the unfocused branch of
        // afterTextChanged.
        searchInput.clearFocus();
        if (TextUtils.isEmpty(keyword)) {
            activity.showToast(R.string.sts_19004);
            // Clearing a blank input, such as one holding only spaces, fires afterTextChanged,
            // which shows the primary child again.
            searchInput.getText().clear();
        } else {
            if (ServerApi.isNetworkAvailable()) {
                showResultFragment(keyword);
                showNoResultHint(false);
                hintShown = false;
            } else {
                activity.showNoNetworkDialog();
            }
        }
    }

    private void showPrimaryFragment() {
        // Leaves state 1 only, and only when both children exist; requestRecords asks the primary
        // child to reload its records.
        if (searchState != 0) {
            FragmentManager fragmentManager = getChildFragmentManager();
            SearchPrimaryFragment primaryFragment = (SearchPrimaryFragment) fragmentManager.findFragmentByTag("frag_search_prim" + tag);
            Fragment resultFragment = fragmentManager.findFragmentByTag("frag_search_result" + tag);
            if (primaryFragment != null && resultFragment != null) {
                FragmentTransaction fragmentTransaction = FragmentNavigator.beginFadeTransaction(fragmentManager);
                fragmentTransaction.show(primaryFragment).hide(resultFragment).commit();
                primaryFragment.requestRecords();
                searchState = 0;
            }
        }
    }

    private void closeSearch() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction ft = FragmentNavigator.beginFadeTransaction(childFragmentManager);
        SearchPrimaryFragment primaryFragment = (SearchPrimaryFragment) childFragmentManager.findFragmentByTag("frag_search_prim" + tag);
        Fragment fragment = childFragmentManager.findFragmentByTag("frag_search_result" + tag);
        // Each child is removed if present, then the parent fragment manager's back stack is
        // popped.
        if (primaryFragment != null) ft.remove(primaryFragment);
        if (fragment != null) ft.remove(fragment);
        ft.commit();
        getFragmentManager().popBackStack();
    }

    @Override
    protected void onContextAttached(Context context) {
        // The host must be a BaseActivity2.
        activity = (BaseActivity2) getActivity();
    }

    public void setSearchListener(BookClickListener _listener) {
        listener = _listener;
    }

    @Override
    public void onKeywordSelected(String keyword) {
        // The network is checked here and again in performSearch; the keyword is trimmed and
        // written into the input first, which runs afterTextChanged before the search starts.
        if (ServerApi.isNetworkAvailable()) {
            keyword = keyword.trim();
            ViewTextHelper.setTextOrEmpty(searchInput, keyword);
            performSearch(keyword);
        } else {
            activity.showNoNetworkDialog();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        String keyword = searchInput.getText().toString();
        // Example: deleting the last character shows the sts_14027 label, hides the delete button
        // and returns to the primary child.
        if (TextUtils.isEmpty(keyword)) {
            showNoResultHint(true);
            showPrimaryFragment();
            hintShown = false;
        } else if (searchState == 1) {
            if (hintShown) {
                showHint();
            } else {
                if (searchInput.isFocused()) {
                    showHint();
                    hintShown = true;
                } else {
                    showNoResultHint(true);
                    hintShown = false;
                }
            }
        } else {
            // In state 0, any non-empty text shows the search label.
            showHint();
            hintShown = true;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onClick(View v) {
        // Repeated taps within ClickUtil's interval are ignored.
        if (ClickUtil.isFastClick()) return;

        switch (v.getId()) {
            case R.id.btn_search_search:
                String input = searchInput.getText().toString();
                String buttonText = searchButton.getText().toString();
                String keyword = input.trim();
                // The button's current text picks the action, so it must match the labels set by
                // afterTextChanged exactly; with the close label shown, the input is not searched.
                if (TextUtils.isEmpty(buttonText)) {
                    closeSearch();
                } else if (buttonText.equals(getString(R.string.sts_14027))) {
                    closeSearch();
                } else if (buttonText.equals(getString(R.string.sts_19008))) {
                    performSearch(keyword);
                }
                break;

            case R.id.btn_search_delete:
                // Clearing the text goes through afterTextChanged, which restores the primary
                // child.
                searchInput.getText().clear();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // A saved word takes priority over the argument, so once showFragments has consumed
            // the word and saved null, it is not replayed.
            if (savedInstanceState != null) {
                initialWord = savedInstanceState.getString("word");
            } else {
                initialWord = args.getString("word");
            }
            // getLong returns 0 when the argument bundle has no tag.
            tag = args.getLong("tag");
            fragTag = args.getString("FRAG_TAG");
        } else {
            // Without arguments, the tag falls back to the creation time.
            tag = System.currentTimeMillis();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        searchButton = (TextView) view.findViewById(R.id.btn_search_search);
        searchInput = (EditText) view.findViewById(R.id.et_search_search);
        deleteButton = view.findViewById(R.id.btn_search_delete);

        initListeners();

        if (savedInstanceState != null) {
            // searchState must be restored before showFragments, which branches on it; a fresh
            // view starts in state 0.
            searchState = savedInstanceState.getInt("KEY_CUR_FRAG");
            hintShown = savedInstanceState.getBoolean("KEY_TEXT_FLAG");
        } else {
            searchState = 0;
        }

        showFragments();

        focusInput(savedInstanceState);

        // Consumes every touch that reaches the root, so touches cannot pass through to views
        // stacked beneath this fragment.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard is hidden for any editor action; only the search action runs a search and
        // is reported as handled.
        ClickUtil.hideSoftInput(activity);
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String keyword = searchInput.getText().toString().trim();
            performSearch(keyword);
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreateView reads the state and hint flag back, and onCreate reads the word.
        outState.putInt("KEY_CUR_FRAG", searchState);
        outState.putBoolean("KEY_TEXT_FLAG", hintShown);
        outState.putString("word", initialWord);
    }
}
