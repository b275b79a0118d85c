/*
 * Runs the member's personal page: it shows the account name and head image of
 * VVPApplication.instance.user and opens sub pages into the host's container through
 * FragmentNavigator. currentPage records which sub page is open, with Integer.MIN_VALUE meaning
 * none, and the host panel is shown or hidden to match it through CourseMenuUtil. Child pages and
 * dialogs report back through the listener interfaces this class implements, and most of those
 * callbacks pop one entry off the back stack. Local broadcasts registered in onCreate refresh the
 * account, the message badge, or reset the page after login, logout and a kick. onCreate reads
 * host, so onContextAttached has to have run before it.
 */
package com.bravano.vvportal.fragment;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.callback.BookStoreCallback;
import com.bravano.vvportal.callback.PersonalRefreshListener;
import com.bravano.vvportal.callback.SimpleDialogCallback;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.account.dialog.ClearCacheDialog;
import com.bravano.vvportal.account.dialog.ModifyPasswordDialog;
import com.bravano.vvportal.account.dialog.NickNameDialog;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.imagecache.DeviceUtil;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.filecache.CourseMenuUtil;
import com.bravano.vvportal.worker.EditInfoDispatcher;
import com.bravano.vvportal.worker.FragmentNavigator;
import com.bravano.vvportal.worker.LoginWorker;
import com.bravano.vvportal.worker.MessageRequests;
import com.bravano.vvportal.worker.ViewerManager;

import java.text.DecimalFormat;

/**
 * Implements the listener interface of each child page so that every page opened from here reports
 * back to this one instance; after recreation bindRestoredFragments reattaches these listeners by
 * tag.
 */
public class PersonalFragment extends BaseFragment implements View.OnClickListener, NickNameDialog.NickNameListener, ModifyPasswordDialog.ModifyPasswordListener, EditInfoFragment.EditInfoActionListener, SettingFragment.SettingListener, BookStoreCallback, PersonalRefreshListener {

    /**
     * Set only by updateAccountText; goLogin opens the login dialog only while this is true, so
     * tapping the account name does nothing for a member who is already logged in.
     */
    private boolean needLogin;
    /**
     * Becomes true in onViewReady; from then on onPersonalRefresh asks the host to refresh the
     * personal page again as its last step.
     */
    private boolean refreshPending;

    /**
     * Holds one of the PAGE_N constants below, or Integer.MIN_VALUE when no sub page is open; the
     * click handlers compare against it so that the page already open is not pushed a second time.
     */
    public int currentPage;
    /**
     * Codes 4 and 5 are opened from the setting page and codes 8 and 9 from edit info, so
     * popOneFragment sends those back to their parent page instead of to the root.
     */
    private static final int PAGE_N_FRAG_PURCHASE = 0;
    private static final int PAGE_N_FRAG_MESSAGE = 1;
    private static final int PAGE_N_FRAG_SETTING = 2;

    private static final int PAGE_N_FRAG_EDIT_INFO = 3;
    private static final int PAGE_N_FRAG_TERM = 4;
    private static final int PAGE_N_FRAG_ABOUT = 5;

    private static final int PAGE_N_FRAG_SERVICE = 6;
    private static final int PAGE_N_FRAG_ACTIVATE = 7;

    private static final int PAGE_N_MODIFY_NICK_NAME = 8;
    private static final int PAGE_N_MODIFY_PASSWORD = 9;

    // views
    private NetworkImageView headImage;
    private TextView accountView;
    private View messageButton, serviceButton, activateButton, purchaseButton, settingButton, redDot;

    private ImageView background;
    private ImageView headCamIcon;

    /**
     * Used by popAllToRoot to post each further pop; onDestroy removes every pending post.
     */
    private Handler handler;

    // action
    private ClearCacheCallback clearCacheCallback;

    private PersonalReceiver personalReceiver;

    /**
     * The attached activity cast to BaseActivity; the cast throws if the activity is of any other
     * type.
     */
    private BaseActivity host;

    /**
     * The host's own manager, not a child manager: every sub page is added to host.containerId and
     * looked up by its fixed tag string.
     */
    private FragmentManager fragmentManager;
    /**
     * Class name plus the current time, distinct per instance; every request is tagged with it so
     * onDestroy cancels only this instance's requests.
     */
    private String fragmentTag;

    @Override
    protected void onContextAttached(Context context) {
        host = (BaseActivity) getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hands this instance to the host so the host can call back into it.
        host.setPersonalFragment(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = getClass().getSimpleName() + System.currentTimeMillis();

        fragmentManager = host.getFragmentManager();
        // Start at the root; restoreState overwrites this when a saved state exists.
        currentPage = Integer.MIN_VALUE;
        handler = new Handler();
        clearCacheCallback = new ClearCacheCallback();

        restoreState(savedInstanceState);
        // Paired with unregisterReceiver in onDestroy, so the receiver lives from creation to
        // destruction, not just while the view exists.
        registerReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by restoreState; Bundle.getInt gives 0 for a missing key, and 0 equals
        // PAGE_N_FRAG_PURCHASE.
        outState.putInt("KEY_CUR_FRAGMENT", currentPage);
    }

    private void restoreState(Bundle outState) {
        if (outState != null) {
            currentPage = outState.getInt("KEY_CUR_FRAGMENT");
        }
    }

    private void registerReceiver() {
        personalReceiver = new PersonalReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("personal_user_info_success");
        intentFilter.addAction("personal_user_info_fail");
        intentFilter.addAction("personal_message_personal_fail");
        intentFilter.addAction("personal_message_personal_success");
        intentFilter.addAction("login_success");
        intentFilter.addAction("decrease_msg_count");
        intentFilter.addAction("get_msg_count");
        intentFilter.addAction("been_kick");
        intentFilter.addAction("logout_success");
        intentFilter.addAction("personal_switch_to_purchase");

        BroadcastHelper.registerReceiver(personalReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_personal, container, false);
        bindViews(view);
        initViews();
        bindClickListeners();
        // Runs after the views are bound and after onCreate restored currentPage, because
        // syncBackStack shows or hides the panel from that value.
        restoreFragmentListeners();

        // Only a BookSetActivity host triggers a user info reload here; other hosts get it through
        // onPersonalRefresh.
        if (host instanceof BookSetActivity) {
            reloadUserInfo();
        }

        // Returning true consumes every touch on the page so that it never reaches the views
        // underneath in the container.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return view;
    }

    private void bindViews(View view) {
        headImage = view.findViewById(R.id.iv_personal_user_head);
        headCamIcon = view.findViewById(R.id.iv_personal_user_head_cam);
        background = view.findViewById(R.id.iv_user_header_bg);
        accountView = view.findViewById(R.id.tv_personal_account);
        settingButton = view.findViewById(R.id.btn_personal_setting);
        activateButton = view.findViewById(R.id.btn_personal_activate);
        serviceButton = view.findViewById(R.id.btn_personal_service);
        messageButton = view.findViewById(R.id.btn_personal_message);
        purchaseButton = view.findViewById(R.id.btn_personal_purchase);
        redDot = view.findViewById(R.id.iv_per_msg_red_dot);
    }

    private void initViews() {
        headImage.setDefaultImageResId(R.mipmap.ic_member_head_def);
        headImage.setErrorImageResId(R.mipmap.ic_member_head_def);

        refreshAccount();

        if (ScreenUtil.isTablet()) {
            background.setImageResource(R.mipmap.bg_personal_pad);
        } else {
            background.setImageResource(R.mipmap.bg_personal_phone);
        }

    }

    /**
     * The page is shown: the account as it is now (the page may have been made before the member
     * was set).
     */
    @Override
    public void refreshContent() {
        refreshAccount();
    }

    @Override
    public void onViewReady() {
        // Marks that the view is ready so every later onPersonalRefresh repeats the host refresh.
        refreshPending = true;
        host.refreshPersonalPage();
    }

    private void refreshAccount() {
        updateAccountText();
        refreshHeadImage();

    }

    private void updateAccountText() {
        // With no user set, the account text and needLogin keep their earlier values.
        if (VVPApplication.instance.user != null) {
            // type 2: the account still has to log in, tapping it starts the login
            if (VVPApplication.instance.user.type == 2) {
                ViewTextHelper.setTextOrEmpty(accountView, getString(R.string.sts_12013));
                needLogin = true;
            } else {
                ViewTextHelper.setTextOrEmpty(accountView, VVPApplication.instance.user.accountName);
                needLogin = false;
            }
        }
    }

    private void refreshHeadImage() {
        if (VVPApplication.instance.user != null) {
            if (VVPApplication.instance.user.type == 2) {
                // Volley's NetworkImageView shows the default image set in initViews when given an
                // empty URL.
                headImage.setImageUrl("", VVPApplication.instance.imageLoader);
                headCamIcon.setVisibility(View.GONE);
            } else {
                // The image URL comes from DeviceUtil, but the camera icon depends on
                // user.headUrl: it is visible only while the member has no head URL.
                String headUrl = DeviceUtil.getHeadImageUrl();
                headImage.setImageUrl(headUrl, VVPApplication.instance.imageLoader);
                if (TextUtils.isEmpty(VVPApplication.instance.user.headUrl)) {
                    headCamIcon.setVisibility(View.VISIBLE);
                } else {
                    headCamIcon.setVisibility(View.GONE);
                }
            }
        }
    }

    private void bindClickListeners() {
        settingButton.setOnClickListener(this);
        purchaseButton.setOnClickListener(this);
        messageButton.setOnClickListener(this);
        activateButton.setOnClickListener(this);
        serviceButton.setOnClickListener(this);
        headImage.setOnClickListener(this);
        accountView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taps that come too soon after the last one are dropped, so a double tap cannot push the
        // same page twice.
        if (ClickUtil.isFastClick()) return;

        switch (v.getId()) {
            case R.id.iv_personal_user_head:
                // A type 2 account goes to login; any other type opens edit info unless it is
                // already the open page.
                if (VVPApplication.instance.user != null) {
                    if (VVPApplication.instance.user.type == 2) {
                        goLogin();
                    } else if (currentPage != PAGE_N_FRAG_EDIT_INFO) {
                        showEditInfo();
                        refreshHeadImage();
                        currentPage = PAGE_N_FRAG_EDIT_INFO;
                    }
                }
                break;
            case R.id.tv_personal_account:
                goLogin();
                break;
            case R.id.btn_personal_message:
                if (currentPage != PAGE_N_FRAG_MESSAGE) {
                    showMessage(false);
                    currentPage = PAGE_N_FRAG_MESSAGE;
                }
                break;
            case R.id.btn_personal_service:
                if (currentPage != PAGE_N_FRAG_SERVICE) {
                    showService();
                    currentPage = PAGE_N_FRAG_SERVICE;
                }
                break;
            case R.id.btn_personal_activate:
                if (currentPage != PAGE_N_FRAG_ACTIVATE) {
                    showActivate();
                    currentPage = PAGE_N_FRAG_ACTIVATE;
                }
                break;
            case R.id.btn_personal_purchase:
                if (currentPage != PAGE_N_FRAG_PURCHASE) {
                    showPurchase(false);
                    currentPage = PAGE_N_FRAG_PURCHASE;
                }
                break;
            case R.id.btn_personal_setting:
                if (currentPage != PAGE_N_FRAG_SETTING) {
                    showSetting();
                    currentPage = PAGE_N_FRAG_SETTING;
                }
                break;
        }
    }

    /**
     * Requests the user info with isShowDownPage true and no analytics flag, then asks the host
     * for the unread message count.
     */
    public void reloadUserInfo() {
        loadUserInfo(true, false);
        refreshMsgBadge();
    }

    private void goLogin() {
        if (needLogin) {
            host.showLoginDialog();
        }
    }

    /**
     * This instance is passed both as the setting listener and as the callback, matching what
     * bindRestoredFragments sets again after recreation.
     */
    private void showSetting() {
        FragmentNavigator.showSettingFragment(fragmentManager, "FRAG_SETTING", this, this, host.containerId);
        showHost();
        host.refreshPersonalPage();
    }

    @Override
    public void onPageClose() {
        host.closePersonalPage();
    }

    @Override
    public void onPersonalRefresh() {

        refreshUserInfoAsync(true);

        reloadUserInfo();
        resumeEditInfo();
        refreshAccount();

        syncBackStack();
        if (refreshPending) host.refreshPersonalPage();
    }

    @Override
    public void onDestroy() {
        // Cancels this instance's requests, drops any posted popAllToRoot runs and stops the
        // receiver, so no callback touches this fragment after it is destroyed.
        VVPApplication.instance.cancelRequests(fragmentTag);
        handler.removeCallbacksAndMessages(null);
        BroadcastHelper.unregisterReceiver(personalReceiver);
        super.onDestroy();
    }

    class PersonalReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after the host activity is destroyed are ignored.
            if (BroadcastHelper.isActivityDestroyed(host)) {
                return;
            }

            String action = intent.getAction();

            if (action == null) {
                return;
            }

            switch (action) {
                case "personal_user_info_success":
                    refreshAccount();
                    break;
                case "personal_message_personal_success":
                    refreshMsgBadge();
                    break;
                case "login_success":
                    onLoginSuccess();
                    break;
                case "decrease_msg_count":
                    decreaseRedDot();
                    break;
                case "get_msg_count":
                    refreshMsgBadge();
                    break;
                case "been_kick":
                    // The member is signed out and told of it already (checkStatus, once whichever
                    // screens are open): each screen's page goes back to its root.
                    onBeenKicked();
                    break;
                case "logout_success":
                    refreshAccount();
                    break;
                case "personal_switch_to_purchase":
                    switchToPurchase(intent);
                    break;
            }
        }
    }

    private void switchToPurchase(Intent intent) {
        onShowPurchase();
    }

    /**
     * Nothing is requested when no user is set.
     */
    public void refreshMsgBadge() {
        if (VVPApplication.instance.user != null) {
            host.requestMessageCount();
        }
    }

    private void onLoginSuccess() {
        resetToRoot();
    }

    /**
     * The stack is reset while the user is still set, then the user is logged out (a kick has
     * signed them out already). The host login state is only updated in worker or third-party
     * login mode.
     */
    private void onBeenKicked() {
        resetToRoot();
        // The comparison is by reference: when the current user is the guestMember object, logout
        // is skipped.
        if (VVPApplication.instance.user != VVPApplication.instance.guestMember) LoginWorker.logout();

        if (LoginWorker.isWorkerMode() || LoginWorker.isThirdPartyMode()) {
            host.updateLoginState(false);
        }
    }

    /**
     * popAllToRoot must run before currentPage is reset, since it returns at once when currentPage
     * is Integer.MIN_VALUE.
     */
    private void resetToRoot() {
        popAllToRoot();
        hideHost();
        currentPage = Integer.MIN_VALUE;

        refreshAccount();
        reloadUserInfo();
    }

    @Override
    public void onModifyPasswordClick() {
        // Setting code 9 makes the next popOneFragment return to edit info rather than to the
        // root.
        showModPassword();
        currentPage = PAGE_N_MODIFY_PASSWORD;
    }

    private void showModPassword() {
        FragmentNavigator.showModifyPasswordDialog(fragmentManager, "FRAG_MOD_PASSWORD", this, host.containerId);
        showHost();
    }

    @Override
    public void onNickNameClick() {
        showModNickName();
        // Setting code 8 makes the next popOneFragment return to edit info rather than to the
        // root.
        currentPage = PAGE_N_MODIFY_NICK_NAME;
    }

    private void showModNickName() {
        FragmentNavigator.showNickNameDialog(fragmentManager, "FRAG_MOD_NICK_NAME", this, host.containerId);
        showHost();
    }


    /**
     * Reacts only to the clear cache dialog's tag: it shows a size of 0.00M in settings, disables
     * viewer sync and tells the host the cache was cleared.
     */
    class ClearCacheCallback extends SimpleDialogCallback {
        @Override
        public void onDialogButtonClick(String tag, View view) {
            if (tag.equals("FRAG_CLEAR_CACHE")) {
                updateCacheSize(0);
                ViewerManager.getInstance().disableSync();
                host.onCacheCleared();
            }
        }
    }

    @Override
    public void onCacheClick() {
        showClearCacheDialog();
    }

    private void showClearCacheDialog() {
        ClearCacheDialog f = ClearCacheDialog.newInstance("FRAG_CLEAR_CACHE", getString(R.string.sts_15016), getString(R.string.sts_15017), getString(R.string.sts_14028), getString(R.string.sts_14027), true, true);
        f.show(fragmentManager, "FRAG_CLEAR_CACHE");
        // The callback is set after show; bindRestoredFragments sets it again when the dialog is
        // restored after recreation.
        f.setCallback(clearCacheCallback);
    }

    /**
     * The user's id and type are captured when the request starts, so the parse uses the values of
     * the user that was asked about even if the user changes before the answer arrives.
     */
    private void loadUserInfo(final boolean isShowDownPage, final boolean needPalaceAnalytics) {

        if (VVPApplication.instance.user != null) {

            final int userId = VVPApplication.instance.user.id;
            final int userSrc = VVPApplication.instance.user.type;

            MessageRequests.requestUserInfo(isShowDownPage, userId, fragmentTag, new ApiCallback() {
                @Override
                public void onFail() {
                    host.showNetworkError();
                }

                @Override
                public void onSuccess(String url) {
                    MessageRequests.parseUserInfo(url, 83, needPalaceAnalytics, userId, userSrc);
                }
            });
        }
    }

    /**
     * Converts bytes to megabytes with two decimals, for example 5242880 gives "5.00M" and 1572864
     * gives "1.50M"; nothing happens while the setting page is not in the manager.
     */
    public void updateCacheSize(long size) {
        SettingFragment f = (SettingFragment) fragmentManager.findFragmentByTag("FRAG_SETTING");
        if (f != null) {
            f.updateCacheSize(new DecimalFormat("0.00").format(size / 1024d / 1024d) + "M");
        }
    }

    /**
     * Runs only for a set user whose type is not 2 and only when the network is up; the work goes
     * to the application's executor, and with isCheckExpired false the expiry check is skipped and
     * the fetch always happens.
     */
    private void refreshUserInfoAsync(final boolean isCheckExpired) {
        if (VVPApplication.instance.user != null && VVPApplication.instance.user.type != 2 && ServerApi.isNetworkAvailable()) {
            VVPApplication.instance.executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Each openDatabase here is matched by the closeDatabase in finally, whether
                    // the check and request succeed or throw.
                    DbConnection dbConnection = DbSessionManager.getInstance().openDatabase();

                    try {
                        if (!isCheckExpired || ServerApi.isExpired(dbConnection, 3)) {
                            ServerApi.getUserInfo(fragmentTag, new ApiCallback() {
                                @Override
                                public void onFail() {
                                    host.showNetworkError();
                                }

                                @Override
                                public void onSuccess(String url) {
                                    MessageRequests.parseResponse(80, url);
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

    /**
     * The unread count lives as a string in redDot's tag. A tag of "3" becomes 2 and stays
     * visible, "1" hides the dot, and an empty tag or one that does not parse leaves count at 0
     * and hides the dot.
     */
    private void decreaseRedDot() {
        synchronized (this) {
            String countStr = (String) redDot.getTag();
            if (!TextUtils.isEmpty(countStr)) {
                int count = 0;
                try {
                    count = Integer.parseInt(countStr);
                } catch (NumberFormatException e) {
                    ErrorLogger.log(e);
                }
                if (count != 0) {
                    if (count - 1 == 0) {
                        hideRedDot();
                    } else {
                        showRedDot(--count);
                    }
                } else {
                    hideRedDot();
                }
            } else {
                hideRedDot();
            }

        }
    }

    /**
     * Zero hides the dot; any other value is shown and stored as the new count.
     */
    public void onRedDotCount(int count) {
        if (count == 0) {
            hideRedDot();
        } else {
            showRedDot(count);
        }
    }

    private void hideRedDot() {
        if (redDot != null) {
            redDot.setVisibility(View.GONE);
            // Storing "0" keeps decreaseRedDot's parse consistent after hiding.
            redDot.setTag("0");
        }
        // The host's count is updated even when the view is not bound.
        host.setMessageCount(0);
    }

    private void showRedDot(int count) {
        if (redDot != null) {
            redDot.setVisibility(View.VISIBLE);
            redDot.setTag(String.valueOf(count));
        }
        // The host gets the same count that the tag stores.
        host.setMessageCount(count);
    }

    @Override
    public void onNickNameSubmitted(String nickName) {
        // Without a network the nickname is not submitted and the host shows its network error
        // instead.
        if (ServerApi.isNetworkAvailable()) {
            EditInfoDispatcher.submit(3, nickName);
        } else {
            host.showNetworkError();
        }
    }

    @Override
    public void onHeadImageChanged() {
        // 刷新头像
        refreshHeadImage();
    }

    @Override
    public void onNickNameChanged() {
        // Pops the nickname dialog first, which returns currentPage from 8 to edit info, then
        // shows the new name.
        popOneFragment();
        updateAccountText();
    }

    /**
     * Acts only when the edit info page is in the manager.
     */
    public void reloadEditInfo() {
        EditInfoFragment f = getEditInfoFragment();
        if (f != null) {
            f.onCameraClick();
        }
    }

    @Override
    public void onBackRequested() {
        popOneFragment();
    }

    @Override
    public void dismiss() {
        popOneFragment();
    }

    @Override
    public void onSuccess() {
        popOneFragment();
    }

    @Override
    public void onClose() {
        popOneFragment();
    }

    @Override
    public void onAgreementClick() {
        showAgreement();
        currentPage = PAGE_N_FRAG_TERM;
    }

    @Override
    public void onAboutUsClick() {
        showAboutUs();
        currentPage = PAGE_N_FRAG_ABOUT;
    }

    @Override
    public void onLogoutComplete() {
        onBeenKicked();
    }

    @Override
    public void onShowPurchase() {
        if (currentPage != PAGE_N_FRAG_PURCHASE) {
            popAllToRoot();

            // 显示店铺
            showPurchase(true);
            currentPage = PAGE_N_FRAG_PURCHASE;
        }
    }

    @Override
    public void onShowMessage() {
        if (currentPage != PAGE_N_FRAG_MESSAGE) {
            popAllToRoot();

            // 显示消息页
            showMessage(true);
            currentPage = PAGE_N_FRAG_MESSAGE;
        }
    }

    private void showHost() {
        CourseMenuUtil.showPanel(host);
    }

    private void hideHost() {
        CourseMenuUtil.hidePanel(host);
    }

    /**
     * Fragments restored by the manager after recreation no longer hold their listeners, so each
     * one is looked up by tag and given this instance again; pages that are not open come back
     * null and are skipped.
     */
    private void bindRestoredFragments() {
        MessageFragment messageFragment = (MessageFragment) fragmentManager.findFragmentByTag("FRAG_MESSAGE");
        if (messageFragment != null) {
            messageFragment.setCallback(this);
        }

        PurchaseFragment purchaseFragment = (PurchaseFragment) fragmentManager.findFragmentByTag("FRAG_PURCHASE");
        if (purchaseFragment != null) {
            purchaseFragment.setListener(this);
        }

        ActivateFragment activateFragment = (ActivateFragment) fragmentManager.findFragmentByTag("FRAG_ACTIVATE");
        if (activateFragment != null) {
            activateFragment.setListener(this);
        }

        ServiceFragment serviceFragment = (ServiceFragment) fragmentManager.findFragmentByTag("FRAG_SERVICE");
        if (serviceFragment != null) {
            serviceFragment.setBackListener(this);
        }

        AgreementFragment agreementFragment = (AgreementFragment) fragmentManager.findFragmentByTag("FRAG_AGREEMENT");
        if (agreementFragment != null) {
            agreementFragment.setListener(this);
        }

        AboutUsFragment aboutUsFragment = (AboutUsFragment) fragmentManager.findFragmentByTag("FRAG_ABOUT_US");
        if (aboutUsFragment != null) {
            aboutUsFragment.setListener(this);
        }

        SettingFragment settingFragment = (SettingFragment) fragmentManager.findFragmentByTag("FRAG_SETTING");
        if (settingFragment != null) {
            settingFragment.setSettingListener(this);
            settingFragment.setCallback(this);
        }

        ClearCacheDialog cache = (ClearCacheDialog) fragmentManager.findFragmentByTag("FRAG_CLEAR_CACHE");
        if (cache != null) {
            cache.setCallback(clearCacheCallback);
        }

        EditInfoFragment editInfoFragment = getEditInfoFragment();
        if (editInfoFragment != null) {
            editInfoFragment.setPickerListener(this);
            editInfoFragment.setCallback(this);
        }

        ModifyPasswordDialog password = (ModifyPasswordDialog) fragmentManager.findFragmentByTag("FRAG_MOD_PASSWORD");
        if (password != null) {
            password.setListener(this);
        }

        NickNameDialog nickName = (NickNameDialog) fragmentManager.findFragmentByTag("FRAG_MOD_NICK_NAME");
        if (nickName != null) {
            nickName.setListener(this);
        }

    }

    private void restoreFragmentListeners() {

        bindRestoredFragments();

        syncBackStack();
    }

    /**
     * Matches the host panel to currentPage: hidden at the root, shown while any sub page is open.
     */
    private void syncBackStack() {
        if (currentPage == Integer.MIN_VALUE) {
            hideHost();
        } else {
            showHost();
        }
    }


    private void showEditInfo() {
        FragmentNavigator.showEditInfoFragment(fragmentManager, "FRAG_EDIT_INFO", this, this, host.containerId);
        showHost();
    }

    /**
     * Only when edit info is the open page is its head image refreshed.
     */
    private void resumeEditInfo() {
        if (currentPage == PAGE_N_FRAG_EDIT_INFO) {
            EditInfoFragment f = getEditInfoFragment();
            if (f != null) {
                f.refreshHeadImage();
            }
        }
    }

    private void showAgreement() {
        FragmentNavigator.showAgreementFragment(fragmentManager, "FRAG_AGREEMENT", this, host.containerId);
        showHost();
    }

    private void showAboutUs() {
        FragmentNavigator.showAboutUsFragment(fragmentManager, "FRAG_ABOUT_US", this, host.containerId);
        showHost();
    }

    private void showActivate() {
        FragmentNavigator.showActivateFragment(fragmentManager, "FRAG_ACTIVATE", this, host.containerId);
        showHost();
    }

    private void showMessage(boolean needPalaceAnalytics) {
        FragmentNavigator.showIndependentMessage(fragmentManager, "FRAG_MESSAGE", needPalaceAnalytics, this, host.containerId);
        showHost();
    }

    private void showPurchase(boolean needPalaceAnalytics) {
        FragmentNavigator.showPurchaseFragment(fragmentManager, "FRAG_PURCHASE", needPalaceAnalytics, this, host.containerId);
        showHost();
    }

    private void showService() {
        FragmentNavigator.showServiceFragment(fragmentManager, "FRAG_SERVICE", this, host.containerId);
        showHost();
    }

    /**
     * Returns true when the back stack is empty, so the caller handles back itself, and false
     * after popping one page here.
     */
    public boolean popBackStackIfNeeded() {
        boolean b;
        if (fragmentManager.getBackStackEntryCount() == 0) {
            b = true;
        } else {
            popOneFragment();
            b = false;
        }
        return b;
    }

    /**
     * Pops one entry and moves currentPage to the parent page. From about (5) it goes to setting
     * (2) with the panel kept, from password (9) it goes to edit info (3), and from anything else
     * to the root with the panel hidden.
     */
    private void popOneFragment() {
        fragmentManager.popBackStack();

        if (currentPage == PAGE_N_FRAG_TERM || currentPage == PAGE_N_FRAG_ABOUT) {
            showHost();
            currentPage = PAGE_N_FRAG_SETTING;
        } else if (currentPage == PAGE_N_MODIFY_NICK_NAME || currentPage == PAGE_N_MODIFY_PASSWORD) {
            showHost();
            currentPage = PAGE_N_FRAG_EDIT_INFO;
        } else {
            hideHost();
            currentPage = Integer.MIN_VALUE;
        }
    }

    /**
     * FragmentManager.popBackStack only queues the pop, so the count is checked again in a posted
     * rerun after the pop has run. With three entries: pop and post, then two entries: pop and
     * post, then one entry: pop and stop. Each rerun checks currentPage again, and this method
     * never changes it.
     */
    private void popAllToRoot() {
        if (currentPage != Integer.MIN_VALUE) {
            if (fragmentManager.getBackStackEntryCount() <= 1) {
                fragmentManager.popBackStack();
            } else {
                fragmentManager.popBackStack();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        popAllToRoot();
                    }
                });
            }
        }
    }

    public static PersonalFragment newInstance() {
        return new PersonalFragment();
    }

    /**
     * Returns null when the edit info page is not in the manager.
     */
    private EditInfoFragment getEditInfoFragment() {
        return (EditInfoFragment) fragmentManager.findFragmentByTag("FRAG_EDIT_INFO");
    }

}
