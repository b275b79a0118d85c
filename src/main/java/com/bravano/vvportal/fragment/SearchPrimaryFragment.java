/*
 * Shows a grid of suggested keywords and a list of past searches, both filled only through local
 * broadcasts rather than direct calls. onCreate builds a per-instance tag and registers a receiver
 * for keyword results carrying that tag, plus untagged keyword and record replies. onCreateView
 * binds the views, sends the two request broadcasts and, when online, starts a background server
 * fetch keyed by the tag. Taps on a keyword or record go to the listener set by setListener, and
 * the clear button wipes both the shown and the stored records. onDestroy cancels the tagged
 * requests and unregisters the receiver.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.database.BookDetailDao;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.worker.StatisticsLogger;

import java.util.ArrayList;

public class SearchPrimaryFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Simple class name plus the tag argument, e.g. tag 42 gives "SearchPrimaryFragment42". It is
     * appended to the success and fail actions and passed to getKeyword and cancelRequests, so
     * only this instance's keyword replies match.
     */
    private String tagKey;
    private LinearLayout keywordContainer;
    private LinearLayout lastSearchContainer;
    private View clearButton;
    /**
     * Set to 4 in onCreate. It must be nonzero before showKeywords runs, because that method
     * divides by it and takes the remainder.
     */
    private int maxKeywordPerLine;
    private OnKeywordSelectedListener listener;
    private KeywordReceiver receiver;
    /**
     * Assigned in onContextAttached. It is used for inflating views and for showing network
     * errors, so it is null until the fragment is attached.
     */
    private BaseActivity2 activity;

    public SearchPrimaryFragment() {
    }

    public static SearchPrimaryFragment newInstance(long tag) {
        SearchPrimaryFragment fragment = new SearchPrimaryFragment();
        Bundle args = new Bundle();
        args.putLong("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstance) {
        super.onCreate(savedInstance);
        Bundle bundle = getArguments();
        // Without arguments, the current time in milliseconds serves as the tag.
        long tag = bundle != null ? bundle.getLong("tag") : System.currentTimeMillis();
        this.tagKey = this.getClass().getSimpleName() + tag;

        maxKeywordPerLine = 4;
        // Registration happens in onCreate, before onCreateView sends the request broadcasts, so
        // the receiver is already listening when the requests go out.
        registerKeywordReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search_primary, container, false);
        bindViews(v);
        // showKeywords(null) changes nothing, but showLastSearchRecords(null) empties the record
        // list. Only the record container starts out blank.
        clearResults();
        setupClearButton();
        // Nothing is returned here; the lists change only when KeywordReceiver gets a matching
        // broadcast.
        requestKeywords();
        requestRecords();
        loadKeywordsFromServer();

        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // 消费触摸事件，防止点击穿透
                return true;
            }
        });
        return v;
    }

    private void bindViews(View view) {
        keywordContainer = (LinearLayout) view.findViewById(R.id.ll_search_primary_key_word);
        lastSearchContainer = (LinearLayout) view.findViewById(R.id.ll_search_primary_last_search);
        clearButton = view.findViewById(R.id.tv_search_clear);
    }

    private void clearResults() {
        showKeywords(null);
        showLastSearchRecords(null);
    }

    private void setupClearButton() {
        clearButton.setOnClickListener(this);
        setClearEnabled(true);
    }

    /**
     * A local broadcast with no tag, delivered within the app process to any receiver registered
     * for this action.
     */
    private void requestKeywords() {
        Intent intent = new Intent("search_get_keyword");
        LocalBroadcastManager.getInstance(VVPApplication.instance).sendBroadcast(intent);
    }

    /**
     * Public, unlike requestKeywords, so code outside the fragment can ask for the record list
     * again.
     */
    public void requestRecords() {
        Intent intent = new Intent("search_get_record");
        LocalBroadcastManager.getInstance(VVPApplication.instance).sendBroadcast(intent);
    }

    /**
     * Removes the rows first, then deletes the stored records. Records are not requested again, so
     * the list stays empty until the next record broadcast arrives.
     */
    private void clearSearchRecords() {
        lastSearchContainer.removeAllViews();
        BookDetailDao.deleteAllSearchRecords();
    }

    /**
     * A null or empty list returns without touching the container, so the keywords already shown
     * stay in place.
     */
    private synchronized void showKeywords(ArrayList<String> keywords) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        if (keywords != null && !keywords.isEmpty()) {
            keywordContainer.removeAllViews();
            int size = keywords.size();
            // Ceiling division. With 10 keywords and 4 per line, 10 % 4 = 2, so lineCount = 10 / 4
            // + 1 = 3.
            int lineCount = size % maxKeywordPerLine == 0 ? size / maxKeywordPerLine : size / maxKeywordPerLine + 1;
            for (int i = 0; i < lineCount; i++) {
                LinearLayout ll = (LinearLayout) layoutInflater.inflate(R.layout.layout_view_group_linear_layout, null);
                for (int j = 0; j < maxKeywordPerLine; j++) {
                    int index = i * maxKeywordPerLine + j;
                    // Cells past the end get an empty string. For 10 keywords, the third line
                    // holds indices 8 and 9, while 10 and 11 become blank cells.
                    String intro = index < size ? keywords.get(index) : "";
                    View inflater = layoutInflater.inflate(R.layout.item_search_key_word, null);
                    // Every cell gets weight 1.0, so each row is split into equal columns.
                    ll.addView(inflater, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                    TextView keyword = (TextView) inflater.findViewById(R.id.tv_search_keyword);
                    if (TextUtils.isEmpty(intro)) {
                        // Only the inner TextView is hidden, not the cell itself. A blank cell
                        // still takes its weighted share, which keeps a short last row aligned
                        // with the full rows above it.
                        keyword.setVisibility(View.GONE);
                    } else {
                        // Only non-blank cells are clickable. The keyword text is stored as the
                        // view tag, and onClick reads it back.
                        inflater.setOnClickListener(this);
                        inflater.setTag(intro);
                        ViewTextHelper.setTextOrEmpty(keyword, intro);
                    }
                }

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                keywordContainer.addView(ll, lp);
            }
        }
    }

    private void showLastSearchRecords(ArrayList<String> records) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Unlike showKeywords, this clears the container first, so a null or empty list leaves the
        // record list empty.
        lastSearchContainer.removeAllViews();
        if (records != null && !records.isEmpty()) {
            for (int i = 0; i < records.size(); i++) {
                String keyword = records.get(i);
                LinearLayout itemOfSearchRecord = (LinearLayout) inflater.inflate(R.layout.item_search_last_search, null);
                TextView search_record = (TextView) itemOfSearchRecord.findViewById(R.id.tv_search_record);
                itemOfSearchRecord.setOnClickListener(this);
                // The record text stored as the tag is what onClick passes to searchKeyword.
                itemOfSearchRecord.setTag(keyword);
                ViewTextHelper.setTextOrEmpty(search_record, keyword);

                lastSearchContainer.addView(itemOfSearchRecord, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Only toggles clickability. The shown code calls it only with true.
     */
    private void setClearEnabled(boolean enabled) {
        this.clearButton.setClickable(enabled);
    }

    private void loadKeywordsFromServer() {
        // When offline, nothing is fetched and no error is shown.
        if (ServerApi.isNetworkAvailable()) {
            VVPApplication.instance.executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The connection is opened on the executor thread and closed in the finally
                    // block, even when isExpired or getKeyword throws.
                    final DbConnection connection = DbSessionManager.getInstance().openDatabase();
                    try {
                        // The server is asked only when ServerApi.isExpired returns true for this
                        // connection; otherwise the keywords already shown remain.
                        if (ServerApi.isExpired(connection, 6)) {
                            // The receiver listens for success and fail actions suffixed with the
                            // same tagKey that is passed here.
                            ServerApi.getKeyword(tagKey, new ApiCallback() {
                                @Override
                                public void onFail() {
                                    activity.showNetworkError();
                                }

                                @Override
                                public void onSuccess(String localMD5) {
                                    // Success only records a statistics event with localMD5. The
                                    // keywords appear when the receiver gets the tagged success
                                    // broadcast.
                                    StatisticsLogger.recordSearchEvent(90, localMD5, tagKey);
                                }
                            });
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    } finally {
                        DbSessionManager.getInstance().closeDatabase();
                    }
                }
            });
        }
    }

    private void registerKeywordReceiver() {
        receiver = new KeywordReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Tagged actions match only this instance. The two untagged return actions reach every
        // instance that is registered.
        intentFilter.addAction("search_keyword_success" + tagKey);
        intentFilter.addAction("search_keyword_fail" + tagKey);
        intentFilter.addAction("search_return_keyword");
        intentFilter.addAction("search_return_record");
        BroadcastHelper.registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onContextAttached(Context context) {
        // The host activity must be a BaseActivity2; any other host makes this cast throw
        // ClassCastException.
        this.activity = (BaseActivity2) getActivity();
    }

    /**
     * Must be set before a keyword or record is tapped while online, because searchKeyword calls
     * it directly.
     */
    public void setListener(OnKeywordSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroy() {
        // Pending requests tagged with tagKey are cancelled, and the receiver registered in
        // onCreate is removed before super.onDestroy.
        VVPApplication.instance.cancelRequests(this.tagKey);

        BroadcastHelper.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // When ClickUtil.isFastClick reports a fast repeat tap, the click is dropped entirely.
        if (!ClickUtil.isFastClick()) {
            if (view.getId() == R.id.tv_search_clear) {
                clearSearchRecords();
            } else {
                // Any other clicked view is a keyword cell or a record row, and its tag holds the
                // text to search.
                searchKeyword((String) view.getTag());
            }
        }
    }

    // 搜索
    private void searchKeyword(String keywords) {
        // Offline, the listener is not called and a network error is shown instead.
        if (ServerApi.isNetworkAvailable()) {
            listener.onKeywordSelected(keywords);
        } else {
            activity.showNetworkError();
        }
    }

    public interface OnKeywordSelectedListener {
        void onKeywordSelected(String keyword);
    }

    /**
     * A non-static inner class, so it reads the fragment's activity, tagKey and containers
     * directly.
     */
    class KeywordReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored once BroadcastHelper reports the host activity destroyed.
            if (BroadcastHelper.isActivityDestroyed(activity)) return;
            String action = intent.getAction();
            // Tagged success reads "key_worker_data", while the untagged replies read
            // "key_data_frag_data". The tagged fail action is matched but does nothing, so the
            // current keywords stay.
            if (action.equals("search_keyword_success" + tagKey)) {
                ArrayList<String> keywords = (ArrayList<String>) intent.getSerializableExtra("key_worker_data");
                showKeywords(keywords);
            } else if (action.equals("search_keyword_fail" + tagKey)) {
            } else if (action.equals("search_return_keyword")) {
                ArrayList<String> keywords = (ArrayList<String>) intent.getSerializableExtra("key_data_frag_data");
                showKeywords(keywords);
            } else if (action.equals("search_return_record")) {
                ArrayList<String> keywords = (ArrayList<String>) intent.getSerializableExtra("key_data_frag_data");
                showLastSearchRecords(keywords);
            }
        }
    }
}
