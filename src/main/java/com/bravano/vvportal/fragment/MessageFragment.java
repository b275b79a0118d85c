/*
 * Shows the signed-in user's messages in a pull-to-refresh list and reacts to their buttons: book,
 * read, link, question, buy and activate. Most data arrives through local broadcasts rather than
 * direct returns. The fragment broadcasts per_get_msg, and the list comes back on per_return_msg.
 * Server loads go through MessageRequests under requestTag, and their outcome also reaches
 * MessageReceiver as broadcasts. requestTag is shared state: it names this fragment's requests so
 * onDestroy can cancel them, and it tags decrease_msg_count broadcasts so each instance can spot
 * its own. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.browser.BrowserLauncher;
import com.bravano.vvportal.callback.BookStoreCallback;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefresh;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.database.BookDetailDao;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.ListItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.recyclerfragment.ScrollPositionFragment;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.worker.MessageRequests;
import com.bravano.vvportal.worker.ViewerManager;
import com.bravano.vvportal.recyclerview.CustomItemAnimator;
import com.bravano.vvportal.adapter.MessageAdapter;
import com.bravano.vvportal.holder.MessageApi;
import com.bravano.vvportal.holder.PurchaseApi;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.helper.BroadcastHelper;

import java.util.ArrayList;

public class MessageFragment extends ScrollPositionFragment implements
        PullRefresh.OnRefreshListener, MessageApi.MessageCallback, PurchaseApi.PurchaseCallback {
    /**
     * request tag
     */
    private String requestTag;
    /**
     * Cast from the host in onContextAttached; every toast, navigation and purchase call goes
     * through it.
     */
    private BaseActivity activity;
    /**
     * Chooses how refreshAfterPurchase reacts: true closes through callback and refreshes the
     * parent, false notifies a switch to the purchase view.
     */
    private boolean independent;
    /**
     * 是否强刷数据
     */
    private boolean forceGetData;
    /**
     * May stay null; refreshCallback checks it before use.
     */
    private BookStoreCallback callback;
    private PopupFragmentTitle titleView;
    private RecyclerView recyclerView;
    private PullRefreshRecyclerView pullRefreshView;
    private View rootView;
    private MessageAdapter adapter;
    private LinearLayoutManager layoutManager;
    private MessageReceiver receiver;

    /**
     * The flags are stored as arguments and read back in onCreate. forceGetData true makes the
     * first load skip the cache check, because loadMessages gets !forceGetData.
     */
    public static MessageFragment newInstance(boolean independent, boolean forceGetData) {
        android.os.Bundle args = new android.os.Bundle();

        args.putBoolean("KEY_INDEPENDENT", independent);
        args.putBoolean("KEY_WHETHER_FORCE_GET_DATA", forceGetData);

        MessageFragment frag = new MessageFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = (BaseActivity) getActivity();
    }

    public void setCallback(BookStoreCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and removed in onDestroy, so the receiver covers the fragment's whole
        // lifetime, not just its view.
        registerReceiver();

        Bundle bundle = getArguments();
        if (bundle != null) {
            independent = bundle.getBoolean("KEY_INDEPENDENT");
            forceGetData = bundle.getBoolean("KEY_WHETHER_FORCE_GET_DATA");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_message, container, false);

        // Must run before any load or decrease broadcast, since both use requestTag.
        initRequestTag(savedInstanceState);

        bindViews(rootView);

        setupRecyclerView();

        // Asks for the current list at once. The reply is handled in handleReturnedMessages.
        sendPerGetMsgBroadcast(false);

        // First load: checkCache follows !forceGetData, embedData is true, and cache is false. A
        // failure here only stops the refresh indicator and shows no network error.
        loadMessages(!forceGetData, true, false);

        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so initRequestTag reuses the same tag after the fragment is recreated.
        outState.putString("key_frag_volley_tag", requestTag);
    }

    @Override
    public void onDestroy() {
        // Cancels any unfinished request under this fragment's tag before the receiver goes away.
        VVPApplication.instance.cancelRequests(requestTag);
        BroadcastHelper.unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void sendPerGetMsgBroadcast(boolean scrollToTop) {
        Intent intent = new Intent("per_get_msg");
        intent.putExtra("bundle_key_whether_scroll_rv", scrollToTop);
        LocalBroadcastManager.getInstance(VVPApplication.instance).sendBroadcast(intent);
    }

    private void sendDecreaseMsgCountBroadcast(int position) {
        // Every registered MessageFragment receives this, including the sender, so the sender's
        // tag travels with the position.
        Intent intent = new Intent("decrease_msg_count");
        intent.putExtra("MESSAGE_FRAGMENT_TAG", requestTag);
        intent.putExtra("MESSAGE_FRAGMENT_POSITION", position);
        BroadcastHelper.sendBroadcast(intent);
    }

    private void handleDecreaseMsgCount(Intent data) {
        String tag = data.getStringExtra("MESSAGE_FRAGMENT_TAG");
        int position = data.getIntExtra("MESSAGE_FRAGMENT_POSITION", -1);

        // The sender skips its own broadcast because onMessageClick has already marked the item.
        // Other instances mark the same position. A missing position gives -1 and is ignored. For
        // example, fragment A sends position 3; fragment B marks row 3 read and A does nothing.
        if (!TextUtils.equals(tag, requestTag) && position != -1) {
            adapter.markItemRead(position);
        }
    }

    private void initRequestTag(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            requestTag = savedInstanceState.getString("key_frag_volley_tag");
        } else {
            // A fresh tag is the class's simple name followed by the current time in milliseconds.
            requestTag = getClass().getSimpleName() + System.currentTimeMillis();
        }
    }

    private void bindViews(View rootView) {
        pullRefreshView = (PullRefreshRecyclerView) rootView.findViewById(R.id.ptr_message);
        titleView = (PopupFragmentTitle) rootView.findViewById(R.id.pft_message);
        // The RecyclerView is the inner view owned by the pull-refresh container, not a separate
        // view in the layout.
        recyclerView = (RecyclerView) pullRefreshView.getRefreshView();
    }

    private void loadMessages(
            final boolean checkCache, final boolean embedData, final boolean cache) {
        // With no signed-in user or no network, no request is made and the failure path runs at
        // once.
        if (VVPApplication.instance.user != null) {
            final int uid = VVPApplication.instance.user.id;
            final int org = VVPApplication.instance.user.orgId;
            if (ServerApi.isNetworkAvailable()) {
                MessageRequests.getMessages(checkCache, uid, requestTag, new ApiCallback() {
                    @Override
                    public void onFail() {
                        // The failure handler is posted to the UI thread because it touches the
                        // refresh view and may show an error.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleLoadFailure(cache);
                            }
                        });
                    }

                    @Override
                    public void onSuccess(String response) {
                        // The parsed list is not applied here. Views change only through
                        // broadcasts handled by MessageReceiver.
                        MessageRequests.parseMessages(response, 81, embedData, uid, org);
                    }
                });
            } else {
                handleLoadFailure(cache);
            }
        } else {
            handleLoadFailure(cache);
        }
    }

    private void registerReceiver() {
        receiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("personal_message_message_success");
        filter.addAction("personal_message_message_fail");
        filter.addAction("per_return_msg");
        filter.addAction("activate_fail");
        filter.addAction("activate_success");
        filter.addAction("update_item_success");
        filter.addAction("update_item_list_success");
        filter.addAction("book_pay_success");
        filter.addAction("series_pay_success");
        filter.addAction("has_got_purchase");
        filter.addAction("decrease_msg_count");
        filter.addAction("login_success");
        filter.addAction("logout_success");
        BroadcastHelper.registerReceiver(receiver, filter);
    }

    private void handleReturnedMessages(Intent data) {
        ArrayList<ListItem> messages =
                (ArrayList<ListItem>) data.getSerializableExtra("key_data_frag_data");
        boolean whetherScrollToTop = data.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        stopRefreshing();
        if (messages != null) {
            adapter.setData(messages);
            // Scrolls back to the last recorded first-visible row, but only when the sender asked
            // for it or resetScrollPosition is set.
            if (whetherScrollToTop || resetScrollPosition) recyclerView.scrollToPosition(getScrollPosition());
        }
    }

    private void handleLoadFailure(boolean cache) {
        stopRefreshing();
        // cache is true for a pull refresh and for the personal_message_message_fail broadcast.
        // Only then does the user see a network error.
        if (cache) {
            activity.showNetworkError();
        }
    }

    private void setupRecyclerView() {
        titleView.setPTFLis(new PopupFragmentTitle.OnBackClickListener() {
            @Override
            public void onBackClick() {
                // Back on the title closes through callback, if one is set.
                refreshCallback();
            }
        });

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new MessageAdapter(activity, this, this);

        recyclerView.setItemAnimator(new CustomItemAnimator());

        recyclerView.setAdapter(adapter);

        pullRefreshView.setOnRefreshListener(this);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (layoutManager != null) {
                    // Records the first visible row after each scroll so handleReturnedMessages
                    // can restore it.
                    setScrollPosition(layoutManager.findFirstVisibleItemPosition());
                }
            }
        });
    }

    @Override
    public int getContentHeight() {
        return rootView.getHeight();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (adapter != null) {
            // Refreshes the rows each time the fragment starts. The adapter is null until
            // onCreateView has run.
            adapter.refreshItems();
        }
    }

    private void handleMessageSuccess(Intent intent) {
        ArrayList<ListItem> list = (ArrayList<ListItem>) intent.getSerializableExtra("key_worker_data");
        // A non-empty list from key_worker_data also asks for an updated message count. The list
        // is re-requested either way.
        if (!list.isEmpty()) {
            requestMsgCountUpdate();
        }
        sendPerGetMsgBroadcast(false);
    }

    private void handleActivateFailure(Intent intent) {
        // 4005 and 5002 each show their own message. 1215 shows nothing. Any other code, including
        // a missing extra read as 0, shows sts_16007.
        int result = intent.getIntExtra("bundle_key_api_result", 0);
        if (result == 4005) {
            activity.showToast(R.string.sts_13027);
        } else if (result == 5002) {
            activity.showToast(R.string.sts_16008);
        } else if (result != 1215) {
            activity.showToast(R.string.sts_16007);
        }
    }

    private void refreshCallback() {
        if (callback != null) callback.onClose();
    }

    @Override
    public void onPullProgress(float percent) {

    }

    private void stopRefreshing() {
        if (pullRefreshView != null) {
            pullRefreshView.finishRefresh();
        }
    }

    @Override
    public void onBookClick(ListItem listItem) {
        activity.openBookDetail(listItem.item.id, listItem.item.displayStyle);
        if (VVPApplication.instance.user != null) {
            // The access is written to the local database only when a user is signed in.
            BookDetailDao.recordBookAccess(VVPApplication.instance.user.id, listItem.item.id, 2, listItem.item.companyId,
                    listItem.item.companyIdentifier, listItem.item.identifier, null); // 数据库记录
        }
    }

    @Override
    public void onMessageClick(final int position, final ListItem listItem) {
        if (VVPApplication.instance.user != null) {
            // Marks the message read locally first, then calls the server on the shared executor
            // so the UI thread is not blocked. A server exception is only logged, and the local
            // state stays as it is.
            BookDetailDao.updateMessageState(listItem.id, VVPApplication.instance.user.id);
            VVPApplication.instance.executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ServerApi.setMessageRead(null, listItem.id, null);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            });// 修改阅读状态
            // Only items with status 1 lower the unread count for other instances. The row is
            // marked read either way.
            if (listItem.status == 1) sendDecreaseMsgCountBroadcast(position);
            adapter.markItemRead(position);
        }
    }

    @Override
    public void onReadClick(ListItem listItem) {
        // Assumes the item behind a read button is a BookItem; its type is passed to the viewer.
        BookItem bookItem = (BookItem) listItem.item;
        ViewerManager.getInstance().openViewer(activity, listItem.item.id, true, listItem.item.companyId,
                listItem.item.companyIdentifier, listItem.item.identifier, bookItem.type);
    }

    @Override
    public void onLinkClick(ListItem listItem) {
        BrowserLauncher.openUrl(activity, listItem.link);
    }

    @Override
    public void onRefresh() {
        // A user pull always refreshes from the server (checkCache false) and reports network
        // errors (cache true).
        loadMessages(false, true, true);
    }

    @Override
    public void onQuestionClick(ListItem listItem) {
        // params must split into exactly two non-empty parts on the literal token &qiuheti&. It
        // has no regex metacharacters. The first part is the integer id and the second the URL,
        // while link holds an integer type code. For example, "12&qiuheti&page" gives qid 12 and
        // url "page". A non-numeric part is logged and nothing opens.
        String uidAndBagId[] = listItem.params.split("&qiuheti&");
        if (uidAndBagId.length == 2) {
            try {
                if (!TextUtils.isEmpty(uidAndBagId[0]) && !TextUtils.isEmpty(uidAndBagId[1])) {
                    int qid = Integer.parseInt(uidAndBagId[0]);
                    String url = uidAndBagId[1];
                    int typeCode = Integer.parseInt(listItem.link);
                    BrowserLauncher.openQuestionUrl(activity, url, typeCode, qid, null);
                }
            } catch (NumberFormatException e) {
                ErrorLogger.log(e);
            }
        }
    }

    @Override
    public void onRefreshFinish() {

    }

    @Override
    public void onBuyClick(final ListItem listItem) {
        if (ServerApi.isNetworkAvailable()) {
            if (listItem.item != null) {
                // Type 1 is a book: code 1, its name and its book type. Any other type is treated
                // as a Series, with code 2 and book type -1.
                int typeCode = listItem.type == 1 ? 1 : 2;
                String itemName = listItem.type == 1 ? ((BookItem) listItem.item).name : ((Series) listItem.item).name;
                int bookTypeCode = listItem.type == 1 ? ((BookItem) listItem.item).type : -1;
                activity.startPurchase(listItem.item.id, typeCode, bookTypeCode,
                        listItem.item.chargeType, listItem.item.companyIdentifier, listItem.item.identifier,
                        listItem.item.companyId, itemName, listItem.item.coverUrl, null, "", "");
            }
        } else {
            activity.showNetworkError();
        }
    }

    @Override
    public void onActivateClick(ListItem listItem) {
        activity.showActivateDialog();
    }

    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after the host activity is destroyed are dropped before they
            // can touch views.
            if (BroadcastHelper.isActivityDestroyed(activity)) {
                return;
            }
            switch (intent.getAction()) {
                case "per_return_msg":
                    handleReturnedMessages(intent);
                    break;
                case "personal_message_message_success":
                    handleMessageSuccess(intent);
                    break;
                case "personal_message_message_fail":
                    handleLoadFailure(true);
                    break;
                case "activate_fail":
                    handleActivateFailure(intent);
                    break;
                case "activate_success":
                    activity.showToast(R.string.sts_16005);
                    refreshAfterPurchase();
                    break;
                case "book_pay_success":
                case "series_pay_success":
                    refreshAfterPurchase();
                    break;
                case "update_item_success":
                case "update_item_list_success":
                    // An update re-requests the list unless the sender set the not-refresh flag.
                    if (!intent.getBooleanExtra("update_item_list_success_not_refresh_view", false)) {
                        sendPerGetMsgBroadcast(false);
                    }
                    break;
                case "has_got_purchase":
                    sendPerGetMsgBroadcast(false);
                    break;
                case "decrease_msg_count":
                    handleDecreaseMsgCount(intent);
                    break;
                case "login_success":
                case "logout_success":
                    sendPerGetMsgBroadcast(false);
                    break;
            }
        }
    }

    private void refreshAfterPurchase() {
        // Independent: close through the callback, then refresh the parent, passing whether it is
        // no longer alive.
        if (independent) {
            refreshCallback();
            boolean isParentAlive = activity.isParentAlive();
            activity.refreshParent(!isParentAlive, false);
        } else {
            BroadcastHelper.notifyPersonalSwitchToPurchase(false);
        }
    }

    private void requestMsgCountUpdate() {
        // Asks, by broadcast, for the message count to be fetched again.
        BroadcastHelper.sendBroadcast(new Intent("get_msg_count"));
    }
}
