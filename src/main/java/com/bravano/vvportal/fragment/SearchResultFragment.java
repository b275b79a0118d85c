/*
 * Runs a keyword search against the server on a background executor and shows the returned books
 * in a grid with a result count. A search starts in onCreateView when a word came from the
 * arguments or saved state, through the public search method, or again on login and logout
 * broadcasts. Results arrive as broadcasts carrying this instance's tag and are handled by
 * SearchResultReceiver, which fills the adapter and the count text. A successful search also saves
 * the keyword as a search record. onDestroy cancels tagged requests and unregisters the receiver.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.adapter.SearchResultAdapter;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.database.BookDetailDao;
import com.bravano.vvportal.filecache.CourseMenuUtil;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.listener.BookClickListener;
import com.bravano.vvportal.recyclerview.CustomItemAnimator;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.worker.StatisticsLogger;

import java.util.ArrayList;

public class SearchResultFragment extends BaseFragment {

    /**
     * Key for the saved-state bundle. It is separate from the "data" argument key that newInstance
     * uses.
     */
    private static final String WORD = "word";

    private String tag;

    /**
     * The last searched keyword, taken from the arguments, the saved state or search().
     * runSearchIfKeyword repeats it.
     */
    private String word;

    private BaseActivity2 activity;

    private RecyclerView rvSearchResult;

    private TextView tvSearchResultCount;

    private SearchResultAdapter adapter;

    private SearchResultReceiver searchResultReceiver;

    /**
     * Handed to the adapter in onCreateView. A setListener call after that replaces only this
     * field, not the reference the adapter was given.
     */
    private BookClickListener listener;

    public SearchResultFragment() {

    }

    public static SearchResultFragment newInstance(String word, long tag) {
        SearchResultFragment fragment = new SearchResultFragment();
        Bundle args = new Bundle();
        args.putString("data", word);
        args.putLong("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long tagPassed;
        Bundle bundle = getArguments();
        if (bundle != null) {
            word = bundle.getString("data");
            tagPassed = bundle.getLong("tag");
        } else {
            tagPassed = System.currentTimeMillis();
        }
        // For example, tag 7 gives "SearchResultFragment7". The same string suffixes the
        // receiver's actions and is passed to searchByKeyWord and cancelRequests.
        tag = this.getClass().getSimpleName() + tagPassed;
        registerReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search_result, container, false);
        rvSearchResult = (RecyclerView) v.findViewById(R.id.rv_search_result);
        tvSearchResultCount = (TextView) v.findViewById(R.id.tv_search_result_count);
        //列表内容变化不影响RecyclerView自身尺寸时，设置这个选项可以提高性能
        rvSearchResult.setHasFixedSize(true);
        // Needs activity to be assigned already by onContextAttached.
        GridLayoutManager glm = CourseMenuUtil.createGridLayoutManager((Context) activity);
        rvSearchResult.setLayoutManager(glm);

        // The adapter starts with no data; setData in the receiver fills it.
        adapter = new SearchResultAdapter(activity, null, listener);
        rvSearchResult.setItemAnimator(new CustomItemAnimator());
        rvSearchResult.setAdapter(adapter);

        // A saved word overrides the argument word, so a keyword searched later survives
        // recreation.
        if (savedInstanceState != null) {
            word = savedInstanceState.getString(WORD);
        }

        // A null or empty word runs no search and leaves the grid empty.
        if (!TextUtils.isEmpty(word)) search(word);

        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // 消费触摸事件，防止点击穿透
                return true;
            }
        });
        return v;
    }

    private void registerReceiver() {
        searchResultReceiver = new SearchResultReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("search_search_success" + tag);
        intentFilter.addAction("search_search_fail" + tag);
        intentFilter.addAction("login_success");
        intentFilter.addAction("logout_success");
        BroadcastHelper.registerReceiver(searchResultReceiver, intentFilter);
    }

    /**
     * Repeats the last search for the login and logout broadcasts; it does nothing if no word is
     * set.
     */
    private void runSearchIfKeyword() {
        if(!TextUtils.isEmpty(word)) search(word);
    }

    /**
     * Empties the grid and the count but keeps word, so a later login or logout broadcast searches
     * again.
     */
    public void clearResults() {
        adapter.clearItems();
        tvSearchResultCount.setText("");
    }
    
    @Override
    protected void onContextAttached(Context context) {
        this.activity = (BaseActivity2) getActivity();
    }

    public void setListener(BookClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(WORD, word);
    }

    @Override
    public void onDestroy() {
        VVPApplication.instance.cancelRequests(this.tag);
        BroadcastHelper.unregisterReceiver(searchResultReceiver);
        super.onDestroy();
    }

    /**
     * word is updated only when online. Offline, the previous word is kept and only an error is
     * shown.
     */
    public void search(final String keyword) {
        if (ServerApi.isNetworkAvailable()) {
            word = keyword;
            VVPApplication.instance.executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The receiver matches success and fail actions suffixed with the same tag
                        // that is passed here.
                        ServerApi.searchByKeyWord(tag, keyword, new ApiCallback() {
                            @Override
                            public void onFail() {
                                activity.showNetworkError();
                            }

                            @Override
                            public void onSuccess(String localMD5) {
                                // Only a successful search stores the keyword as a search record.
                                BookDetailDao.saveSearchRecord(keyword);

                                StatisticsLogger.recordSearchResultEvent(91, localMD5, tag);
                            }
                        });
                    } catch (Exception e) {
                        // An exception thrown while starting the search is reported as a network
                        // error.
                        activity.showNetworkError();
                    }
                }
            });
        } else {
            activity.showNetworkError();
        }
    }

    class SearchResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastHelper.isActivityDestroyed(activity)) return;
            String action = intent.getAction();
            if (action.equals("search_search_success" + tag)) {
                // Raw ArrayList from the worker extra. A null list skips the update, so the
                // previous results and count stay.
                ArrayList infoList = (ArrayList) intent.getSerializableExtra("key_worker_data");
                if (infoList != null) {
                    adapter.setData(infoList);
                    Resources res = getResources();
                    // The count is formatted into string resource sts_19016 with the list size; 3
                    // books supply the value 3.
                    String count = String.format(res.getString(R.string.sts_19016), infoList.size());
                    ViewTextHelper.setTextOrEmpty(tvSearchResultCount, count);
                }
            } else if (action.equals("search_search_fail" + tag)) {
                // Failure shows an error but leaves the current results in place.
                activity.showNetworkError();
            } else if (action.equals("login_success")) {
                runSearchIfKeyword();
            } else if (action.equals("logout_success")) {
                runSearchIfKeyword();
            }
        }
    }
}
