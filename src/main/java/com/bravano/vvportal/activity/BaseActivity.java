package com.bravano.vvportal.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.callback.BookStoreCallback;
import com.bravano.vvportal.callback.PersonalRefreshListener;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.filecache.AppFileUtil;
import com.bravano.vvportal.filecache.CourseMenuUtil;
import com.bravano.vvportal.logs.ErrorLogger;

import java.io.File;

/**
 * Common host of the store screens: it shows messages and routes the screens' requests.
 */
public class BaseActivity extends Activity {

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

    public void setPersonalFragment(PersonalRefreshListener fragment) {
        personalFragment = fragment;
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

    /** The member signed in elsewhere: the pages follow the signed-out state. */
    public void onKickedOut() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("logout_success"));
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

    /** Reads the size of the cache folder for the settings page and the unread count for the badge. */
    public void refreshPersonalPage() {
        final File cacheDir = getCacheDir();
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
}
