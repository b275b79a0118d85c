/*
 * Shows a list page for one store row. newInstance packs the row's request data into the
 * arguments, onCreate registers a receiver for this page's success and fail broadcasts, and
 * onCreateView builds the list and starts the request. The server body is handed to MoreWorker,
 * and the receiver fills the book list and the adapter's names in the same order. A tap maps the
 * list position back to its book. onDestroy unregisters the receiver and cancels the requests
 * tagged with this page's action.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.callback.BookStoreCallback;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.listener.BookClickListener;
import com.bravano.vvportal.listener.BookmarkListener;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.worker.MoreWorker;

import java.util.ArrayList;

/**
 * The "more" page of a store row: every book of the row's category (resourceId) in its channel,
 * fetched from the server and listed by name under the row's title. A tap opens the book's detail;
 * back closes the page.
 */
public class MoreFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Keys of the arguments bundle that newInstance writes and the lifecycle methods read back.
     */
    private static final String KEY_URL_CODE = "KEY_URL_CODE";
    private static final String KEY_TITLE = "KEY_TITLE";
    private static final String KEY_RESOURCE_ID = "KEY_RESOURCE_ID";
    private static final String KEY_URL = "KEY_URL";
    private static final String KEY_TAG = "KEY_TAG";
    private static final String KEY_CHANNEL = "KEY_CHANNEL";

    private BookmarkListener bookmarkListener;
    private BookClickListener bookClickListener;
    private BookStoreCallback callback;
    private BaseActivity activity;
    /**
     * Made unique per page by the tag, it names both the broadcasts this page listens for and its
     * request tag, so two open pages don't receive or cancel each other's results.
     */
    private String action;
    private final ArrayList<BookItem> books = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    /**
     * The arguments are kept when the fragment is re-created; the channel is stored whole as a
     * Serializable.
     */
    public static MoreFragment newInstance(int urlCode, String title, int resourceId, String url, long tag, Channel channel) {
        MoreFragment fragment = new MoreFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_URL_CODE, urlCode);
        args.putString(KEY_TITLE, title);
        args.putInt(KEY_RESOURCE_ID, resourceId);
        args.putString(KEY_URL, url);
        args.putLong(KEY_TAG, tag);
        args.putSerializable(KEY_CHANNEL, channel);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The callback must be set before back is tapped, since the back button calls it without a
     * null check.
     */
    public void setCallbacks(BookmarkListener bookmarkListener, BookClickListener bookClickListener, BookStoreCallback callback) {
        this.bookmarkListener = bookmarkListener;
        this.bookClickListener = bookClickListener;
        this.callback = callback;
    }

    @Override
    protected void onContextAttached(Context context) {
        // The host must be a BaseActivity; it shows the network errors and serves as the adapter's
        // context.
        activity = (BaseActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered here rather than in onCreateView, so it lives as long as the
        // fragment and matches the unregister call in onDestroy.
        action = "frag_more" + getArguments().getLong(KEY_TAG);
        IntentFilter filter = new IntentFilter("more_success" + action);
        filter.addAction("more_fail" + action);
        BroadcastHelper.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        PopupFragmentTitle title = (PopupFragmentTitle) view.findViewById(R.id.pft_more);
        title.setTitle(getArguments().getString(KEY_TITLE));
        title.setPTFLis(new PopupFragmentTitle.OnBackClickListener() {
            @Override
            public void onBackClick() {
                callback.onClose();
            }
        });
        ListView list = (ListView) view.findViewById(R.id.lv_more);
        // The rows show only the book names; the adapter starts empty and the receiver fills it.
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // This runs every time the view is created, so returning to the page fetches the list
        // again.
        loadBooks();
        return view;
    }

    private void loadBooks() {
        // Without a network no request is made and the list stays as it was.
        if (!ServerApi.isNetworkAvailable()) {
            activity.showNetworkError();
            return;
        }
        Channel channel = (Channel) getArguments().getSerializable(KEY_CHANNEL);
        try {
            // A null channel sends id 0, and the page number is always 1, so only the first page
            // of the category is requested.
            ServerApi.getCategoryBook(channel == null ? 0 : channel.id, getArguments().getInt(KEY_RESOURCE_ID), 1, false,
                    action, new ApiCallback() {
                        @Override
                        public void onSuccess(String body) {
                            // The body is handed on with this page's action; the receiver below
                            // waits for the broadcasts tagged with that same action.
                            MoreWorker.fetchMoreData(action, body);
                        }

                        @Override
                        public void onFail() {
                            activity.showNetworkError();
                        }
                    });
        } catch (Exception e) {
            // Any exception while building the request is logged and reported like a failed fetch.
            ErrorLogger.log(e);
            activity.showNetworkError();
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before the view exists, or after the activity is gone, are
            // ignored.
            if (adapter == null || BroadcastHelper.isActivityDestroyed(activity)) return;
            if (intent.getAction().equals("more_success" + action)) {
                @SuppressWarnings("unchecked")
                ArrayList<BookItem> list = (ArrayList<BookItem>) intent.getSerializableExtra("key_worker_data");
                // Both lists are cleared and refilled together, so each adapter row keeps the same
                // index as its book, which onItemClick relies on.
                books.clear();
                adapter.clear();
                if (list != null) {
                    books.addAll(list);
                    for (BookItem book : list) adapter.add(book.name);
                }
            } else {
                // The only other action registered is the fail broadcast.
                activity.showNetworkError();
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes books directly, because the rows were added in the same order.
        if (bookClickListener != null) bookClickListener.onBookClick(books.get(position));
    }

    @Override
    public void onDestroy() {
        // The receiver registration and any pending requests end with the fragment, not with its
        // view.
        BroadcastHelper.unregisterReceiver(receiver);
        VVPApplication.instance.cancelRequests(action);
        super.onDestroy();
    }
}
