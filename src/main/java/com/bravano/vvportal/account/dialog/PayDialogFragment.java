/*
 * Shows a modal purchase dialog for a book or series item: it loads the item's details from the
 * server, lets the user choose Alipay or WeChat Pay, and carries the order through to a result.
 * onCreate reads the arguments and registers a broadcast receiver, onCreateView starts a detail
 * request, and the detail result arrives by broadcast to onBookInfo or onSeriesInfo, whose
 * applyOrder fills the hidden view and reveals it. Buying goes through PayHelper.submitPayOrder,
 * and the order info returns by broadcast; handlePayResult then dispatches on payType to runAlipay
 * or launchWxPay. A payment-success broadcast starts a PayOrderTask, which is kept in the host's
 * TaskHolder so a recreated dialog can reattach to it, and the final success broadcasts close the
 * dialog once through the listener.
 */
package com.bravano.vvportal.account.dialog;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.alipay.sdk.app.PayTask;
import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.account.holder.TaskHolder;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.customview.PayMethodButton;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.database.MediaStore;
import com.bravano.vvportal.entity.BookInfo;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.BookItem2;
import com.bravano.vvportal.entity.DetailData;
import com.bravano.vvportal.entity.OrderInfo;
import com.bravano.vvportal.entity.PeriodGoods;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.filecache.AppPreferences;
import com.bravano.vvportal.filecache.BookTypes;
import com.bravano.vvportal.filecache.CourseMenuUtil;
import com.bravano.vvportal.worker.DetailWorker;
import com.bravano.vvportal.worker.LoginConfig;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.helper.DialogLayoutHelper;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.imagecache.DeviceUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.pay.AlipayResult;
import com.bravano.vvportal.pay.PayHelper;
import com.bravano.vvportal.task.PayOrderTask;
import com.bravano.vvportal.viewer.activity.ViewerBaseActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Acts as its own click listener and as the PayOrderTask callback, so a running task reports back
 * through onPayFinished.
 */
public class PayDialogFragment extends BaseDialogFragment implements View.OnClickListener, PayOrderTask.PayOrderCallback {
    /**
     * Bundle keys for both arguments and saved state. The KEY_RESTORE_* values hold data refreshed
     * from the server detail, and on recreation they replace what the arguments gave.
     */
    private static final String KEY_COMPANY_ID = "KEY_COMPANY_ID";
    private static final String KEY_COMPANY_IDENTIFIER = "KEY_COMPANY_IDENTIFIER";
    private static final String KEY_IDENTIFIER = "KEY_IDENTIFIER";
    private static final String KEY_NAME = "KEY_NAME";
    private static final String KEY_ID = "KEY_ID";
    private static final String KEY_TYPE = "KEY_TYPE";
    private static final String KEY_BOOK_TYPE = "KEY_BOOK_TYPE";
    private static final String KEY_COVER = "KEY_COVER";
    private static final String KEY_AUTHOR = "KEY_AUTHOR";
    private static final String KEY_CATEGORY = "KEY_CATEGORY";
    private static final String KEY_RESTORE_NAME = "KEY_RESTORE_NAME";
    private static final String KEY_RESTORE_COVER = "KEY_RESTORE_COVER";
    private static final String KEY_RESTORE_AUTHOR = "KEY_RESTORE_AUTHOR";
    private static final String KEY_RESTORE_CATEGORY = "KEY_RESTORE_CATEGORY";
    private static final String KEY_RESTORE_PRICE = "KEY_RESTORE_PRICE";
    private static final String KEY_FULL_SCREEN = "KEY_FULL_SCREEN";
    private static final String KEY_PERIOD_GOODS_LIST = "KEY_PERIOD_GOODS_LIST";
    private static final String KEY_PERIOD_GOODS = "KEY_PERIOD_GOODS";
    private static final String KEY_WX_PAY_ENTITY = "KEY_WX_PAY_ENTITY";
    private static final String KEY_VOLLEY_TAG = "KEY_VOLLEY_TAG";
    private static final String KEY_PAY_METHOD_INDEX = "KEY_PAY_METHOD_INDEX";

    /**
     * Set in onContextAttached and used for toasts, tips, the TaskHolder and the fragment manager,
     * so the host must be a BaseActivity2.
     */
    private BaseActivity2 hostActivity;
    private int itemType;
    private OrderInfo payEntity;
    private double price;
    private int bookType;
    private String category;
    private String author;
    private String itemCover;
    private String identifier;
    private String companyIdentifier;
    private String itemName;
    private String requestTag;
    private boolean fullScreen;
    private int companyId;
    private PeriodGoods periodGoods;
    private int itemId;
    /**
     * True when the host is not a ViewerBaseActivity; it is passed on to the DetailWorker queries.
     */
    private boolean notInViewer;
    /**
     * Guards the three pay-success actions so that only the first one dismisses the dialog and
     * notifies the listener.
     */
    private boolean resultHandled;
    /**
     * Set by refreshPayUi: 1 when the user's type is 2, otherwise 0. With 0 the member-buy button
     * submits an order itself; with 1 it hands off to onMemberBuy.
     */
    private int memberType;
    private PayDialogListener listener;

    private NetworkImageView coverImage;
    private TextView itemNameText;
    private TextView priceText;
    private TextView tipsText;
    private TextView memberBuyButton;
    private TextView guestBuyText;

    private PayMethodButton alipayButton;
    private PayMethodButton wxButton;
    private View rootView;
    /**
     * Non-null only while this dialog owns a running PayOrderTask; the same task is also held by
     * the host's TaskHolder.
     */
    private PayOrderTask orderTask;
    private View dismissButton;

    //微信
    private IWXAPI wxApi;
    /**
     * Read from LoginConfig in onCreate. When false, wxApi stays null and the WeChat button is
     * hidden.
     */
    private boolean wxAvailable;
    /**
     * 0 selects Alipay and 1 selects WeChat; updatePayMethodButtons resets any other value to 0.
     */
    private int payMethod;
    private PayResultReceiver payResultReceiver;

    /**
     * readArguments later needs either periodGoods or a non-empty items list, plus valid itemId
     * and itemType. Without them the dialog dismisses itself with an error as soon as it is
     * created.
     */
    public static PayDialogFragment newInstance(int itemId, int itemType, int bookType, int companyId, String companyIdentifier,
                                                String identifier, String name, String cover, boolean fullScreen, ArrayList<PeriodGoods> items, PeriodGoods periodGoods, String author, String category) {
        PayDialogFragment frag = new PayDialogFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_ID, itemId);
        args.putInt(KEY_TYPE, itemType);
        args.putInt(KEY_BOOK_TYPE, bookType);
        args.putInt(KEY_COMPANY_ID, companyId);
        args.putString(KEY_COMPANY_IDENTIFIER, companyIdentifier);
        args.putString(KEY_IDENTIFIER, identifier);

        args.putString(KEY_NAME, name);
        args.putString(KEY_COVER, cover);
        args.putBoolean(KEY_FULL_SCREEN, fullScreen);
        args.putSerializable(KEY_PERIOD_GOODS_LIST, items);
        args.putSerializable(KEY_PERIOD_GOODS, periodGoods);
        args.putString(KEY_AUTHOR, author);
        args.putString(KEY_CATEGORY, category);
        frag.setArguments(args);

        return frag;
    }

    @Override
    protected void onContextAttached(Context context) {
        // The cast throws ClassCastException if the host activity is not a BaseActivity2.
        hostActivity = (BaseActivity2) getActivity();
    }

    public void setListener(PayDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After recreation, a PayOrderTask may still be running in the TaskHolder with its
        // callback removed by onSaveInstanceState; this points it back at the new fragment.
        registerOrderCallback();
    }

    private void registerOrderCallback() {
        TaskHolder holder = hostActivity.getTaskHolder();
        if (holder != null) {
            PayOrderTask task = holder.getPayOrderTask();
            if (task != null) {
                task.setCallback(this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag is restored before anything else so requests started before recreation still
        // share it, and onDestroy cancels them all together.
        restoreVolleyTag(savedInstanceState);

        if (readArguments(savedInstanceState)) {
            // The viewer check and the WeChat setup only run once the arguments have passed
            // validation.
            notInViewer = !(hostActivity instanceof ViewerBaseActivity);

            wxAvailable = LoginConfig.isWxEnabled();
            if (wxAvailable) {
                wxApi = WXAPIFactory.createWXAPI(VVPApplication.instance, null);
                // The same app id string is set on PayReq.appId in launchWxPay.
                wxApi.registerApp("-1");
            }

            // Registered here in onCreate, before onCreateView starts the detail request, so the
            // result broadcasts cannot arrive before a receiver exists. onDestroy unregisters it.
            registerReceiver();
        } else {
            // Also calls listener.onPayErrorDismiss, so setListener must have been called before
            // the fragment is created.
            dismissWithError();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogLayoutHelper.setTransparentDialog(getDialog(), false);
        // Back presses and outside touches don't close the dialog; only the dismiss button and the
        // result paths do.
        setCancelable(false);

        rootView = inflater.inflate(R.layout.dialog_pay, container, false);
        bindViews(rootView);
        // On recreation this overwrites the argument-derived name, cover, author, category and
        // period goods with the saved values.
        restoreState(savedInstanceState);

        // Without a network the dialog closes with the info-error toast and never becomes visible.
        if (ServerApi.isNetworkAvailable()) {
            loadItemInfo();
        } else {
            dismissWithInfoError();
        }

        //为了防止弹出内容穿透到上一层
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch on the root view, so none of them reach the
                // views beneath it.
                return true;
            }
        });

        return rootView;
    }

    private void restoreVolleyTag(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            requestTag = savedInstanceState.getString(KEY_VOLLEY_TAG);
        } else {
            // On a fresh start the current time in milliseconds becomes this dialog's request tag.
            requestTag = String.valueOf(System.currentTimeMillis());
        }
    }

    private boolean readArguments(Bundle savedInstanceState) {
        Bundle args = getArguments();

        if (args != null) {
            itemId = args.getInt(KEY_ID, -1);
            itemType = args.getInt(KEY_TYPE, -1);
            ArrayList<PeriodGoods> ls = (ArrayList<PeriodGoods>) args.getSerializable(KEY_PERIOD_GOODS_LIST);
            periodGoods = (PeriodGoods) args.getSerializable(KEY_PERIOD_GOODS);
            // Any one of these fails the whole read. For example, itemId -1, or periodGoods null
            // together with an empty list, returns false, and onCreate then calls
            // dismissWithError.
            if (itemId == -1 || itemType == -1 || (periodGoods == null && (ls == null || ls.isEmpty()))) {
                return false;
            }

            if (periodGoods == null) {
                // With no goods preselected, PayHelper picks the active entry from the list. If it
                // finds none, the arguments are rejected as well.
                PeriodGoods activePeriodGoods = PayHelper.findActiveItem(ls);

                if (activePeriodGoods == null) {
                    return false;
                } else {
                    periodGoods = activePeriodGoods;
                }
            }

            // The remaining values are optional: the ints default to -1 and most strings to "",
            // while author and category can be null.
            bookType = args.getInt(KEY_BOOK_TYPE, -1);
            companyId = args.getInt(KEY_COMPANY_ID, -1);
            companyIdentifier = args.getString(KEY_COMPANY_IDENTIFIER, "");
            identifier = args.getString(KEY_IDENTIFIER, "");
            fullScreen = args.getBoolean(KEY_FULL_SCREEN);
            author = args.getString(KEY_AUTHOR);

            itemName = args.getString(KEY_NAME, "");
            itemCover = args.getString(KEY_COVER, "");
            category = args.getString(KEY_CATEGORY);
            return true;
        }

        return false;
    }

    private void bindViews(View rootView) {
        dismissButton = rootView.findViewById(R.id.btn_pay_dismiss_dialog);
        coverImage = (NetworkImageView) rootView.findViewById(R.id.iv_pay_cover);
        itemNameText = (TextView) rootView.findViewById(R.id.tv_pay_item_name);
        priceText = (TextView) rootView.findViewById(R.id.tv_pay_item_price);
        tipsText = (TextView) rootView.findViewById(R.id.tv_pay_tips);
        memberBuyButton = (TextView) rootView.findViewById(R.id.tv_pay_login_member_buy);
        guestBuyText = (TextView) rootView.findViewById(R.id.tv_pay_guest_buy);

        alipayButton = (PayMethodButton) rootView.findViewById(R.id.btn_alipay);
        wxButton = (PayMethodButton) rootView.findViewById(R.id.btn_wx);

        // Kept invisible until applyOrder has data to show, so the user never sees an empty
        // dialog.
        rootView.setVisibility(View.INVISIBLE);
    }

    /**
     * Called only from applyOrder, so no button responds before the item detail has loaded.
     */
    private void bindClickListeners() {
        dismissButton.setOnClickListener(this);
        memberBuyButton.setOnClickListener(this);
        guestBuyText.setOnClickListener(this);

        alipayButton.setOnClickListener(this);
        wxButton.setOnClickListener(this);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // A fresh dialog starts with the last method the user chose. setPayMethod writes the
            // value back to preferences as well.
            setPayMethod(AppPreferences.getPayMethodIndex());
        } else {
            setPayMethod(savedInstanceState.getInt(KEY_PAY_METHOD_INDEX));

            // The pending order survives recreation so that a later success broadcast that carries
            // no new entity can still use it in onPaySuccess.
            payEntity = (OrderInfo) savedInstanceState.getSerializable(KEY_WX_PAY_ENTITY);

            itemName = savedInstanceState.getString(KEY_RESTORE_NAME);
            itemCover = savedInstanceState.getString(KEY_RESTORE_COVER);
            author = savedInstanceState.getString(KEY_RESTORE_AUTHOR);
            category = savedInstanceState.getString(KEY_RESTORE_CATEGORY);
            price = savedInstanceState.getDouble(KEY_RESTORE_PRICE);

            periodGoods = (PeriodGoods) savedInstanceState.getSerializable(KEY_PERIOD_GOODS);
        }
    }

    private void loadItemInfo() {
        // itemType 1 requests book detail; every other value uses the callback detail request,
        // whose result is handled as series data.
        if (itemType == 1) {
            loadBookOrder();
        } else {
            loadMemberOrder();
        }
    }

    private void loadBookOrder() {
        // With no logged-in user no request is sent, and the dialog stays invisible.
        if (VVPApplication.instance.user == null) {
            return;
        }

        final int userId = VVPApplication.instance.user.id;
        DetailWorker.requestDetailAsync(true, companyId, companyIdentifier, identifier, itemId, null, new ApiCallback() {
            @Override
            public void onFail() {
                dismissWithInfoError();
            }

            @Override
            public void onSuccess(String response) {
                // Nothing here touches the UI; the screen is filled only when the receiver calls
                // onBookInfo or onSeriesInfo.
                DetailWorker.queryBookInfo(response, userId, notInViewer);
            }
        });
    }

    private void loadMemberOrder() {
        if (VVPApplication.instance.user == null) {
            return;
        }
        final int userId = VVPApplication.instance.user.id;
        DetailWorker.requestDetailCallbackAsync(true, itemId, identifier, null, new ApiCallback() {
            @Override
            public void onFail() {
                dismissWithInfoError();
            }

            @Override
            public void onSuccess(String response) {
                DetailWorker.queryPayInfo(response, userId, notInViewer);
            }
        });
    }

    /**
     * Closes the dialog, shows the info-error toast and tells the listener. This is the common
     * exit for a missing detail or a detail that can't be bought.
     */
    private void dismissWithInfoError() {
        dismissDialog();
        hostActivity.showToast(R.string.sts_13030);
        listener.onPayErrorDismiss();
    }

    private void showPaySuccessTip() {
        hostActivity.showTip(true, hostActivity.getString(R.string.sts_13027));
    }

    private void showPayFailTip() {
        hostActivity.showTip(true, hostActivity.getString(R.string.sts_13033));
    }

    private void showCancelTip() {
        hostActivity.showTip(false, hostActivity.getString(R.string.sts_13035));
    }

    private void dismissWithError() {
        dismissDialog();
        hostActivity.showToast(R.string.sts_14018);
        listener.onPayErrorDismiss();
    }

    /**
     * The order task is cleared before dismissing. dismissAllowingStateLoss lets this run from
     * broadcast callbacks even after state has been saved.
     */
    private void dismissDialog() {
        clearOrderTask();
        dismissAllowingStateLoss();
    }

    /**
     * Removes the task from the TaskHolder too, so a dialog created later does not reattach to
     * this one's task.
     */
    private void clearOrderTask() {
        orderTask = null;
        TaskHolder holder = hostActivity.getTaskHolder();
        if (holder != null) {
            holder.setPayOrderTask(null);
        }
    }

    private void loadCover() {
        String coverUrl;

        // Books build the cover URL with bookType; other items use the overload without it.
        if (itemType == 1) {
            coverUrl = DeviceUtil.getCoverUrl(bookType, companyIdentifier, identifier, itemCover, false);
        } else {
            coverUrl = DeviceUtil.getCoverUrl(companyIdentifier, identifier, itemCover);
        }

        DeviceUtil.loadImage(coverImage, coverUrl, bookType);

        //media size
        Resources res = getResources();
        int height;
        int width;
        // Types that pass isTwoToFour get a square cover sized from the media width; all others
        // use separate width and height.
        if (BookTypes.isTwoToFour(bookType)) {
            width = height = res.getDimensionPixelSize(R.dimen.iv_pay_item_cover_width_media);
        } else {
            width = res.getDimensionPixelSize(R.dimen.iv_pay_item_cover_width);
            height = res.getDimensionPixelSize(R.dimen.iv_pay_item_cover_height);
        }

        ViewGroup.LayoutParams params = coverImage.getLayoutParams();
        params.width = width;
        params.height = height;
    }

    private void showPriceLater() {
        // Posting defers the text until the view's message queue runs. The price is formatted
        // through string resource sts_13006.
        priceText.post(new Runnable() {
            @Override
            public void run() {
                String s = VVPApplication.instance.getResources().getString(R.string.sts_13006, price);
                priceText.setText(s);
            }
        });

    }

    private void updateTips(boolean isMember) {
        if (periodGoods != null) {
            // With selected period goods, the tip is built from those goods; otherwise a generic
            // tip is used.
            CourseMenuUtil.setTipsText(isMember, tipsText, periodGoods, getResources(), 1);
        } else {
            CourseMenuUtil.setTipsText(isMember, tipsText, getResources());
        }
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped, so a double tap cannot submit two orders.
        if (ClickUtil.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_pay_dismiss_dialog:
                dismissDialog();
                listener.onPayDismiss();
                break;
            case R.id.tv_pay_login_member_buy:
                // A user of type 2 (memberType 1) does not order here. The dialog closes and the
                // listener handles the member purchase, passing on the fullScreen flag.
                if (memberType == 0) {
                    submitOrder();
                } else {
                    dismissDialog();
                    listener.onMemberBuy(fullScreen);
                }
                break;
            case R.id.tv_pay_guest_buy:
                submitOrder();
                break;
            case R.id.btn_alipay:
                // Tapping the method that is already selected does nothing; a different one is
                // stored and the buttons are redrawn.
                if (payMethod != 0) {
                    setPayMethod(0);
                    updatePayMethodButtons();
                }
                break;
            case R.id.btn_wx:
                if (payMethod != 1) {
                    setPayMethod(1);
                    updatePayMethodButtons();
                }
                break;
        }
    }

    private void submitOrder() {
        // Missing period goods is reported with the same network-error message as having no
        // connection.
        if (!ServerApi.isNetworkAvailable() || periodGoods == null) {
            hostActivity.showNetworkError();
            return;
        }
        // The buy buttons stay disabled until onPayError, showConfirmDialog or onPayFinished turns
        // them back on.
        disableButtons();
        // Only payMethod 1 sends WeChat (1). Every other value, for example 0 or an out-of-range
        // 5, sends 0.
        int what = payMethod != 1 ? 0 : 1;
        PayHelper.submitPayOrder(getFragmentManagerSafe(), requestTag, what, itemId, identifier, itemType, companyId, companyIdentifier, VVPApplication.instance.user.id, periodGoods, itemName, author, category, itemCover, bookType);
    }

    private void disableButtons() {
        memberBuyButton.setClickable(false);
        guestBuyText.setClickable(false);
    }

    private void enableButtons() {
        memberBuyButton.setClickable(true);
        guestBuyText.setClickable(true);
    }

    /**
     * The hasPta flag picks between two guest-buy labels; applyOrder passes true only for a series
     * whose chargeType passes isThree.
     */
    private void setGuestBuyText(boolean hasPta) {
        if (hasPta) {
            guestBuyText.setText(R.string.sts_13049);
        } else {
            guestBuyText.setText(R.string.sts_13039);
        }
    }

    private void updatePayMethodButtons() {
        // When WeChat is unavailable the choice is forced to Alipay and saved, even if the stored
        // preference was 1.
        if (!wxAvailable) {
            wxButton.setVisibility(View.GONE);

            setPayMethod(0);
            alipayButton.setChecked(true);
            wxButton.setChecked(false);
        } else {
            wxButton.setVisibility(View.VISIBLE);

            if (payMethod == 0) {//ali
                alipayButton.setChecked(true);
                wxButton.setChecked(false);
            } else if (payMethod == 1) {//wx
                alipayButton.setChecked(false);
                wxButton.setChecked(true);
            } else {
                // Any stored index other than 0 or 1 is reset to Alipay and saved, so a bad value
                // corrects itself.
                setPayMethod(0);
                alipayButton.setChecked(true);
                wxButton.setChecked(false);
            }
        }
    }

    /**
     * Every change is written to AppPreferences, so the next dialog opens on the same method.
     */
    private void setPayMethod(int pmIndex) {
        payMethod = pmIndex;
        AppPreferences.setPayMethodIndex(pmIndex);
    }

    private void refreshPayUi() {
        tipsText.setVisibility(View.VISIBLE);
        // A logged-in user of type 2 gets the member tips, the login-style button and a visible
        // guest-buy link. Everyone else gets the member-buy button with the guest link hidden.
        if (VVPApplication.instance.user != null && VVPApplication.instance.user.type == 2) {
            updateTips(true);
            memberType = 1;
            memberBuyButton.setBackground(VVPApplication.instance.getResources().getDrawable(R.drawable.bg_corner_pay_login));
            memberBuyButton.setText(hostActivity.getString(R.string.sts_12006));

            guestBuyText.setVisibility(View.VISIBLE);
        } else {
            updateTips(false);
            memberType = 0;
            memberBuyButton.setBackground(VVPApplication.instance.getResources().getDrawable(R.drawable.bg_corner_pay_member_buy));
            memberBuyButton.setText(hostActivity.getString(R.string.sts_13038));

            guestBuyText.setVisibility(View.GONE);
        }

        // 微信
        updatePayMethodButtons();

        // 刷新界面
        loadCover();
        ViewTextHelper.setTextOrEmpty(itemNameText, itemName);
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogLayoutHelper.setPayDialogLayout(getDialog(), getResources());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The running task is detached so it cannot call back into a fragment that is going away.
        // It stays in the TaskHolder, where registerOrderCallback finds it after recreation.
        super.onSaveInstanceState(outState);
        outState.putString(KEY_VOLLEY_TAG, requestTag);
        outState.putInt(KEY_PAY_METHOD_INDEX, payMethod);
        outState.putSerializable(KEY_WX_PAY_ENTITY, payEntity);
        if (orderTask != null) {
            orderTask.setCallback(null);
            orderTask = null;
        }
        outState.putString(KEY_RESTORE_NAME, itemName);
        outState.putString(KEY_RESTORE_COVER, itemCover);
        outState.putString(KEY_RESTORE_AUTHOR, author);
        outState.putString(KEY_RESTORE_CATEGORY, category);
        outState.putDouble(KEY_RESTORE_PRICE, price);
        outState.putSerializable(KEY_PERIOD_GOODS, periodGoods);
    }

    /**
     * Every step of the flow arrives here as a broadcast: detail loading, order creation, payment
     * outcome and final success.
     */
    class PayResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after the host activity is destroyed are ignored.
            if (!BroadcastHelper.isActivityDestroyed(hostActivity)) {
                String action = intent.getAction();

                if (action.equals("pay_frag_get_series_success")) {
                    onSeriesInfo(intent);
                } else if (action.equals("pay_frag_get_book_success")) {
                    onBookInfo(intent);
                } else if (action.equals("pay_frag_get_info_fail")) {
                    onPayInfoFail(intent);
                }

                else if (action.equals("PAY_BC_GET_ORDER_INFO_SUCCESS")) {
                    onOrderInfo(intent);
                } else if (action.equals("PAY_BC_GET_ORDER_INFO_FAIL")) {
                    onOrderFail();
                }

                else if (action.equals("PAY_BC_PAY_SUCCESS")) {
                    // A confirmed payment starts a PayOrderTask; its result comes back through
                    // onPayFinished.
                    onPaySuccess(intent);
                } else if (action.equals("PAY_BC_PAY_CONFIRM")) {
                    // Sent by runAlipay when the status is "8000". The user gets a confirmation
                    // alert and the dialog stays open.
                    showConfirmDialog();
                } else if (action.equals("PAY_BC_PAY_FAIL")) {
                    onOrderFail();
                }

                else if (
                        action.equals("book_pay_success") ||
                                action.equals("series_pay_success") ||
                                action.equals("viewer_book_pay_success")
                ) {
                    // Any of the three success actions closes the dialog and notifies the
                    // listener, but only the first one acts.
                    if (!resultHandled) {
                        dismissDialog();
                        listener.onPaySuccessDismiss();
                        resultHandled = true;
                    }
                }
            }
        }
    }

    private void onPayInfoFail(Intent intent) {
        // Result code 1215 is deliberately ignored and leaves the dialog as it is; any other code
        // closes it with the info-error toast.
        switch (intent.getIntExtra("bundle_key_api_result", 0)) {
            case 1215:
                break;
            default:
                dismissWithInfoError();
                break;
        }
    }

    private void onBookInfo(Intent intent) {
        BookInfo data = (BookInfo) intent.getSerializableExtra("key_worker_data");
        if (data != null) {
            // chargeType 3 can always be bought here. chargeType 2 needs a logged-in user whose
            // type isn't 2. For example, a type-2 user viewing a chargeType 2 book gets the info
            // error.
            if (data.bookItem.chargeType == 3 || (data.bookItem.chargeType == 2 && VVPApplication.instance.user != null && VVPApplication.instance.user.type != 2)) {
                applyOrder(data.bookItem.name, data.bookItem.coverUrl, data.bookItem.author, data.categoryName, data.bookItem);
            } else {
                dismissWithInfoError();
            }
        } else {
            dismissWithInfoError();
        }
    }

    private void onSeriesInfo(Intent intent) {
        DetailData data = (DetailData) intent.getSerializableExtra("key_worker_data");
        if (data != null) {
            // Only special-mode series with a charge type that passes isTwoOrThree are sold here.
            // The series path has no author or category, so both are set to "".
            if (BookTypes.isSpecialMode(data.item.type) && BookTypes.isTwoOrThree(data.item.chargeType)) {
                applyOrder(data.item.name, data.item.coverUrl, "", "", data.item);
            } else {
                dismissWithInfoError();
            }
        } else {
            dismissWithInfoError();
        }
    }

    private void applyOrder(String itemName, String itemCover, String author, String category, BookItem2 item) {
        // For kind 1 the price comes from the BookItem display price; any other kind is cast to
        // Series and uses its price field.
        price = item.kind == 1 ? ViewTextHelper.getDisplayPrice((BookItem) item) : ((Series) item).price;
        this.itemName = itemName;
        this.itemCover = itemCover;
        this.author = author;
        this.category = category;

        // The selected goods are replaced by the entry with the same id from the fresh item. If no
        // such entry exists, the old goods are kept.
        if (periodGoods != null) {
            PeriodGoods newAv = PayHelper.findItemById(item, periodGoods.id);
            if (newAv != null) {
                periodGoods = newAv;
            }
        }

        // The UI is filled before the listeners are bound, and the view is made visible last, so
        // nothing shows or responds while half-filled.
        refreshPayUi();
        bindClickListeners();
        showPriceLater();

        if (item.kind == 2) {
            setGuestBuyText(BookTypes.isThree(((Series) item).chargeType));
        } else {
            setGuestBuyText(false);
        }

        rootView.setVisibility(View.VISIBLE);
    }

    private void onPayError(int errorResId) {
        // Drops the pending order. An errorResId of -1 means there is no specific message, so the
        // cancel tip is shown instead.
        payEntity = null;
        if (errorResId != -1) {
            hostActivity.showTip(false, hostActivity.getString(errorResId));
        } else {
            showCancelTip();
        }
        PayHelper.dismissProgress(getFragmentManagerSafe());
        enableButtons();
    }

    private void onOrderInfo(Intent intent) {
        OrderInfo data = (OrderInfo) intent.getSerializableExtra("KEY_PAY_ENTITY");
        if (data != null) {
            // The progress dialog is closed before the payment app is launched.
            PayHelper.dismissProgress(getFragmentManagerSafe());
            handlePayResult(data);
        } else {
            onOrderFail();
        }
    }

    private void onOrderFail() {
        onPayError(-1);
    }

    private void onPaySuccess(Intent intent) {
        // Both flags go into the PayOrderTask, which returns them through onPayFinished.
        boolean isDuplicate = intent.getBooleanExtra("KEY_IS_DUPLICATE", false);
        boolean hasNewEntity = intent.getBooleanExtra("KEY_HAS_PAY_ENTITY", false);
        // Without a new entity in the intent, the order saved earlier by launchWxPay or
        // restoreState is used.
        OrderInfo entity = hasNewEntity ? (OrderInfo) intent.getSerializableExtra("KEY_PAY_ENTITY") : payEntity;
        orderTask = new PayOrderTask(isDuplicate, hasNewEntity, entity);
        orderTask.setCallback(this);
        orderTask.executeOnExecutor(VVPApplication.instance.executor);

        // Stored in the holder as well, so the task outlives a recreation of this fragment.
        TaskHolder holder = hostActivity.getTaskHolder();
        if (holder != null) {
            holder.setPayOrderTask(orderTask);
        }
    }

    private void showConfirmDialog() {
        Resources res = VVPApplication.instance.getResources();
        // ClearCacheDialog is reused as a generic alert under the tag "ALERT_PAY_CONFIRM".
        ClearCacheDialog alertDialog = ClearCacheDialog.newInstance("ALERT_PAY_CONFIRM", null, res.getString(R.string.sts_13043), res.getString(R.string.sts_14028), null, true, true);
        FragmentManager fm = getFragmentManagerSafe();
        alertDialog.show(fm, "ALERT_PAY_CONFIRM");
        PayHelper.dismissProgress(fm);
        enableButtons();
    }

    @Override
    public void onPayFinished(boolean isDuplicate, boolean hasPayEntity, OrderInfo payEntity) {
        clearOrderTask();
        if (isDuplicate) {
            showPaySuccessTip();
        } else {
            showPayFailTip();
        }
        PayHelper.dismissProgress(getFragmentManagerSafe());
        enableButtons();

        if (payEntity != null) {
            // Sends the app-wide success notice for the paid item, which can in turn reach this
            // dialog's receiver as a pay-success action.
            BroadcastHelper.notifyPaySuccess(payEntity.itemId, payEntity.itemType, payEntity.periodGoods);
        }
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered and every request tagged with this dialog's requestTag is
        // cancelled.
        BroadcastHelper.unregisterReceiver(payResultReceiver);
        VVPApplication.instance.cancelRequests(requestTag);
        super.onDestroy();
    }

    private void registerReceiver() {
        payResultReceiver = new PayResultReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("viewer_book_pay_success");
        filter.addAction("book_pay_success");
        filter.addAction("series_pay_success");

        filter.addAction("pay_frag_get_book_success");
        filter.addAction("pay_frag_get_series_success");
        filter.addAction("pay_frag_get_info_fail");

        filter.addAction("PAY_BC_GET_ORDER_INFO_SUCCESS");
        filter.addAction("PAY_BC_GET_ORDER_INFO_FAIL");

        filter.addAction("PAY_BC_PAY_SUCCESS");
        filter.addAction("PAY_BC_PAY_CONFIRM");
        filter.addAction("PAY_BC_PAY_FAIL");

        BroadcastHelper.registerReceiver(payResultReceiver, filter);
    }

    /**
     * Child dialogs and the progress indicator use the host activity's fragment manager.
     */
    private FragmentManager getFragmentManagerSafe() {
        return hostActivity.getFragmentManager();
    }

    private void launchWxPay(final OrderInfo entity) {
        // wxApi is null when WeChat was disabled in onCreate, and that case closes the dialog with
        // the info error. A missing WeChat app only shows an error tip.
        if (wxApi != null) {
            if (wxApi.isWXAppInstalled()) {
                // The entity is saved before the request is sent, so a later success broadcast
                // without a new entity, or a recreation, can still reach it.
                payEntity = entity;
                PayReq request = new PayReq();
                request.appId = "-1";
                request.partnerId = entity.partnerId;
                request.prepayId = entity.prepayId;
                request.packageValue = entity.packageValue;
                request.nonceStr = entity.nonceStr;
                // PayReq expects a string, so the numeric timeStamp is converted.
                request.timeStamp = String.valueOf(entity.timeStamp);
                request.sign = entity.sign;
                wxApi.sendReq(request);
            } else {
                onPayError(R.string.sts_13053);
            }
        } else {
            dismissWithInfoError();
        }
    }

    private void runAlipay(final OrderInfo entity) {
        // PayTask.pay blocks until the Alipay flow returns, so it runs on the app executor, and
        // all results go back as broadcasts.
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                // One database connection serves the whole run and is released in finally,
                // whatever the outcome.
                DbConnection connection = DbSessionManager.getInstance().openDatabase();
                try {
                    //组装支付api
                    String orderInfo = entity.orderString + "&sign=\"" + entity.sign + "\"&sign_type=\"" + entity.signType + "\"";
                    //调用支付api
                    PayTask alipay = new PayTask(hostActivity);
                    String result = alipay.pay(orderInfo, true);

                    //解析
                    AlipayResult payResult = new AlipayResult(result);
                    String resultStatus = payResult.getResultStatus();

                    // Status "9000" records the order through processPayEntity and then broadcasts
                    // success; "8000" marks the pay state as 4 and asks for confirmation; anything
                    // else is saved as a failure.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        PayHelper.processPayEntity(connection, entity);
                        PayHelper.sendPaySuccessBroadcast(entity, false, true);
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        //处理中
                        MediaStore.getInstance().updatePayState(connection, entity, 4);
                        PayHelper.sendPayConfirmBroadcast();
                    } else {
                        //失败
                        MediaStore.getInstance().savePayFail(connection, entity);
                        PayHelper.sendPayFailBroadcast();
                    }
                } catch (Exception e) {
                    // Any exception, including one from parsing the result, counts as a failure.
                    // The fail broadcast goes out before the failure is saved.
                    ErrorLogger.log(e);
                    PayHelper.sendPayFailBroadcast();
                    try {
                        MediaStore.getInstance().savePayFail(connection, entity);
                    } catch (SQLException e1) {
                        e1.printStackTrace();
                    }
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    public void handlePayResult(OrderInfo entity) {
        // payType 0 goes to Alipay and 1 to WeChat; any other value closes the dialog with the
        // info error.
        if (entity.payType == 0) {
            runAlipay(entity);
        } else if (entity.payType == 1) {
            launchWxPay(entity);
        } else {
            dismissWithInfoError();
        }
    }

    /**
     * Each dismissal path calls one of these: the close button calls onPayDismiss, a final success
     * calls onPaySuccessDismiss, the error exits call onPayErrorDismiss, and a type-2 user's buy
     * tap calls onMemberBuy.
     */
    public interface PayDialogListener {
        void onPayDismiss();

        void onPaySuccessDismiss();

        void onPayErrorDismiss();

        void onMemberBuy(boolean fullScreen);
    }
}
