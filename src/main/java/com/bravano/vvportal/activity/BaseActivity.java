package com.bravano.vvportal.activity;

import android.app.Activity;
import android.os.Bundle;
import android.content.IntentFilter;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.bravano.vvportal.R;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.account.dialog.LoginDialog;
import com.bravano.vvportal.account.dialog.PayDialogFragment;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.KickMemberData;
import com.bravano.vvportal.entity.PeriodGoods;
import com.bravano.vvportal.database.BookDao;
import com.bravano.vvportal.listener.BookClickListener;
import com.bravano.vvportal.listener.BookmarkListener;
import com.bravano.vvportal.listener.CategoryListener;
import com.bravano.vvportal.worker.FragmentNavigator;
import com.bravano.vvportal.callback.BookStoreCallback;
import com.bravano.vvportal.callback.PersonalRefreshListener;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.filecache.AppFileUtil;
import com.bravano.vvportal.filecache.CourseMenuUtil;
import com.bravano.vvportal.util.StorageUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.worker.QqLoginHelper;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.UUID;
import java.util.ArrayList;

/**
 * Common host of the store screens: it shows messages and routes the screens' requests.
 */
public class BaseActivity extends Activity implements CategoryListener {

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void showNetworkError() {
        showToast(R.string.network_error);
    }

    /** The container of the personal sub-pages (purchases, messages, settings ...). */
    public int containerId = R.id.fl_personal_panel;
    private boolean personalMode;

    public void showNoNetworkDialog() {
        showToast(R.string.sts_14022);
    }

    /** Whether the personal page is the one shown (hosts with a separate personal page). */
    public boolean isPersonalMode() {
        return personalMode;
    }

    public void switchPersonalMode(boolean personal, boolean anim) {
        personalMode = personal;
    }

    private PersonalRefreshListener personalFragment;
    private int messageCount;

    /** Closes the page on top of the host's stack (the callback the pages it opens are given). */
    protected final BookStoreCallback popCallback = new BookStoreCallback() {
        @Override
        public void onClose() {
            getFragmentManager().popBackStack();
        }
    };

    /** Where the detail, series and activation pages open; hosts with a page area of their own override it. */
    public int getPageContainerId() {
        return containerId;
    }

    /** The item must be bought before it opens. */
    public void showBuyDialog() {
        showToast(R.string.screens_need_buy);
    }

    /** The personal page registers once its views exist; it then reads the cache size and the badge. */
    public void setPersonalFragment(PersonalRefreshListener fragment) {
        personalFragment = fragment;
        if (fragment != null) fragment.onViewReady();
    }

    /** Back on the host: the personal page reloads the account, the badge and its open page. */
    @Override
    protected void onResume() {
        super.onResume();
        if (isParentAlive()) personalFragment.onPersonalRefresh();
    }

    /** Whether the personal page is there to take a purchase refresh. */
    public boolean isParentAlive() {
        return personalFragment instanceof Fragment && ((Fragment) personalFragment).isAdded();
    }

    /** After a purchase on a page opened on its own: the lists reload, or a live personal page shows the purchases. */
    public void refreshParent(boolean reload, boolean anim) {
        if (reload || personalFragment == null) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("has_got_purchase"));
        } else {
            personalFragment.onShowPurchase();
        }
    }

    /** Pops the personal sub-pages and hides their panel. */
    public void closePersonalPage() {
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        CourseMenuUtil.hidePanel(this);
    }

    public void showKickedOutNotice() {
        showToast(R.string.screens_kicked_out);
    }

    /** Counts the signed-in member's unread messages (read status 0) off the UI thread, for the badge. */
    public void requestMessageCount() {
        if (VVPApplication.instance.user == null) return;
        final int memberId = VVPApplication.instance.user.id;
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                DbConnection db = DbSessionManager.getInstance().openDatabase();
                try {
                    Cursor c = db.rawQuery("SELECT COUNT(*) FROM message WHERE member_id =? AND message_read_status =?",
                            new String[]{String.valueOf(memberId), "0"});
                    if (c.moveToFirst()) count = c.getInt(0);
                    db.closeCursor(c);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                }
                final int unread = count;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (personalFragment != null) personalFragment.onRedDotCount(unread);
                        else setMessageCount(unread);
                    }
                });
            }
        });
    }

    /** The camera permission the profile page asked for (203) was granted: it takes the picture. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 203 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && personalFragment != null) {
            personalFragment.reloadEditInfo();
        }
    }

    public void setMessageCount(int count) {
        messageCount = count;
    }

    public int getMessageCount() {
        return messageCount;
    }

    /**
     * Reads the size of the book folder (the cache that Clear empties) for the settings page and
     * the unread count for the badge.
     */
    public void refreshPersonalPage() {
        final File cacheDir = StorageUtil.getBookDir();
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                final long size = AppFileUtil.directorySize(cacheDir, null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (personalFragment != null) personalFragment.updateCacheSize(size);
                    }
                });
            }
        });
        requestMessageCount();
    }

    /** Deletes the cached files off the UI thread, then tells the pages (clear_cache_success). */
    public void onCacheCleared() {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                AppFileUtil.clearFileCache();
                LocalBroadcastManager.getInstance(VVPApplication.instance).sendBroadcast(new Intent("clear_cache_success"));
            }
        });
    }

    public void showLoginDialog() {
        showLoginDialog(false);
    }

    /** The sign-in dialog; forced, it shows the forced sign-in (ForceLoginFragment) as its first page. */
    public void showLoginDialog(boolean forceLogin) {
        if (getFragmentManager().findFragmentByTag("FRAG_LOGIN") != null) return;
        final LoginDialog dialog = LoginDialog.newInstance(true, forceLogin);
        dialog.setListener(new LoginDialog.Callback() {
            public void onMemberKicked(KickMemberData kickMemberData) {
                dialog.dismissAllowingStateLoss();
                showKickedOutNotice();
            }

            public void onCredentialsSubmitted(String account, String pwd) {
            }

            /** The register form's QQ choice: the QQ sign-in, whose refusal the dialog shows. */
            public void onQqLoginClicked() {
                final Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", VVPApplication.instance);
                tencent.login(BaseActivity.this, "all", new IUiListener() {
                    public void onComplete(Object response) {
                        QqLoginHelper.handleQqLogin(tencent);
                    }

                    public void onError(UiError error) {
                        dialog.setLoginButtonsEnabled(true);
                    }

                    public void onCancel() {
                        dialog.setLoginButtonsEnabled(true);
                    }
                });
            }

            /** The register form's WeChat choice (shown only while WeChat is on): WeChat's sign-in. */
            public void onWeixinLoginClicked() {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = UUID.randomUUID().toString();
                WXAPIFactory.createWXAPI(VVPApplication.instance, "-1", true).sendReq(req);
            }

            public void onLoginFromRegister() {
                dialog.dismissAllowingStateLoss();
            }

            public void onNewLoginClicked() {
                dialog.dismissAllowingStateLoss();
            }

            public void onOtherLoginClicked() {
                dialog.dismissAllowingStateLoss();
            }
        });
        dialog.show(getFragmentManager(), "FRAG_LOGIN");
    }

    /**
     * A password sign-in that succeeded (LoginWorker's status 1): the login dialog closes and the
     * pages hear of the new member (login_success).
     */
    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("key_worker_data", -1) != 1) return;
            Fragment dialog = getFragmentManager().findFragmentByTag("FRAG_LOGIN");
            if (dialog != null) ((LoginDialog) dialog).dismissAllowingStateLoss();
            BroadcastHelper.notifyLoginSuccess();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BroadcastHelper.registerReceiver(loginReceiver, new IntentFilter("login_worker_success"));
        // The home a tapped push notification opens ends the count of new messages, as a swipe does.
        if (savedInstanceState == null && getIntent().getBooleanExtra("START_FROM_NOTIFICATION", false)) {
            sendBroadcast(new Intent("com.bravano.vvportal.notification.del").setPackage(getPackageName()));
        }
    }

    @Override
    protected void onDestroy() {
        BroadcastHelper.unregisterReceiver(loginReceiver);
        super.onDestroy();
    }

    /** A member mode that needs a signed-in account asks for it again when signed out. */
    public void updateLoginState(boolean signedIn) {
        if (!signedIn) showLoginDialog();
    }

    public void openBookDetail(int id, int displayStyle) {
        FragmentNavigator.addDetailFragment(getFragmentManager(), id, displayStyle, "", "", getPageContainerId(),
                bookmarkListener, bookClickListener, this, popCallback);
    }

    public void openBookDetail(int id, int type, int categoryId, int companyId, String companyIdentifier, String identifier,
                               String coverUrl, String title, int displayStyle, Object unused, String author, String extra) {
        FragmentNavigator.addDetailFragment(getFragmentManager(), id, type, title, author, getPageContainerId(),
                bookmarkListener, bookClickListener, this, popCallback);
    }

    /** A series page. */
    public void openPage(int id, String title) {
        FragmentNavigator.addSeriesFragment(getFragmentManager(), id, "", title, getPageContainerId(),
                bookClickListener, bookmarkListener, popCallback);
    }

    private final BookClickListener bookClickListener = new BookClickListener() {
        @Override
        public void onBookClick(BookItem book) {
            openBookDetail(book.id, book.type);
        }
    };

    /** A tag label (or null, the member's own marks) opens a search for it. */
    protected final BookmarkListener bookmarkListener = new BookmarkListener() {
        @Override
        public void onBookmarkClick(String tag) {
            FragmentNavigator.addSearchFragment(getFragmentManager(), tag, getPageContainerId(), bookClickListener);
        }
    };

    public void showPurchaseDialog(int id, int itemType, int type, String name, String companyIdentifier, String identifier,
                                   int companyId, String coverUrl, double price, Object unused, String payParam, String extra) {
        showPayDialog(id, itemType, type, companyId, companyIdentifier, identifier, name, coverUrl);
    }

    public void startPurchase(int id, int itemType, int type, int chargeType, String companyIdentifier, String identifier,
                              int companyId, String name, String coverUrl, Object unused, String author, String extra) {
        showPayDialog(id, itemType, type, companyId, companyIdentifier, identifier, name, coverUrl);
    }

    /** The pay dialog of an item (itemType 1 book, 2 series). */
    protected void showPayDialog(int id, int itemType, int type, int companyId, String companyIdentifier, String identifier,
                                 String name, String coverUrl) {
        if (getFragmentManager().findFragmentByTag("FRAG_PAY") != null) return;
        // The callers hold no periods: the dialog sells those that the item's page data or detail saved.
        ArrayList<PeriodGoods> goods;
        DbConnection db = DbSessionManager.getInstance().openDatabase();
        try {
            goods = BookDao.getInstance().getPeriodGoods(db, id, itemType);
        } finally {
            DbSessionManager.getInstance().closeDatabase();
        }
        PayDialogFragment dialog = PayDialogFragment.newInstance(id, itemType, type, companyId, companyIdentifier, identifier,
                name, coverUrl, false, goods, null, "", "");
        dialog.setListener(new PayDialogFragment.PayDialogListener() {
            public void onPayDismiss() {
            }

            public void onPaySuccessDismiss() {
            }

            public void onPayErrorDismiss() {
            }

            public void onMemberBuy(boolean fullScreen) {
                showLoginDialog();
            }
        });
        dialog.show(getFragmentManager(), "FRAG_PAY");
    }

    public void showActivateDialog() {
        FragmentNavigator.addIndependentActivateFragment(getFragmentManager(), getPageContainerId(), popCallback);
    }
}
