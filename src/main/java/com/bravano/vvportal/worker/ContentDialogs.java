/*
 * Opens the sign-in and registration pages. Each page is built by its own factory, given its
 * listener and pushed through push, so the pages stack in order and back unwinds them one at a
 * time. The other helpers serve the reader: they show the playlist dialog again, check whether
 * another book's files are on disk, read the share address from the local database, and pass a
 * book's name and address to the system share sheet.
 */
package com.bravano.vvportal.worker;

import android.app.Fragment;
import android.app.FragmentManager;

import com.bravano.vvportal.R;
import com.bravano.vvportal.account.dialog.LoginFragment;
import com.bravano.vvportal.account.dialog.RegisterOneFragment;
import com.bravano.vvportal.account.dialog.RegisterTwoFragment;
import com.bravano.vvportal.account.dialog.RegisterResultFragment;
import com.bravano.vvportal.database.MediaStore;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;

/**
 * Shows the pages of the login dialog: each one slides in over the dialog's container
 * (rl_login_dialog_root) and goes on the back stack, so back in the dialog pops it again.
 */
public class ContentDialogs {

    public static void showVvpLogin(FragmentManager fm, String tag, LoginFragment.LoginListener listener) {
        LoginFragment fragment = LoginFragment.newInstance();
        fragment.setListener(listener);
        push(fm, fragment, tag);
    }

    /** Mode 1 register, 2 reset a forgotten password, 3 bind a phone after a third-party sign-in. */
    public static void showRegisterOne(FragmentManager fm, String tag, int mode, RegisterOneFragment.Callback callback,
                                       boolean forceLogin) {
        RegisterOneFragment fragment = RegisterOneFragment.newInstance(mode);
        fragment.setListener(callback);
        push(fm, fragment, tag);
    }

    public static void showRegisterTwo(String phone, FragmentManager fm, String tag, int mode,
                                       RegisterTwoFragment.Callback callback, boolean forceLogin) {
        // The phone entered on the first page is carried into the second, together with the same
        // mode.
        RegisterTwoFragment fragment = RegisterTwoFragment.newInstance(phone, mode);
        fragment.setListener(callback);
        push(fm, fragment, tag);
    }

    public static void showRegisterResult(FragmentManager fm, String tag, int result, RegisterResultFragment.Callback callback,
                                          boolean forceLogin) {
        // forceLogin is handed to the result page together with the outcome code.
        RegisterResultFragment fragment = RegisterResultFragment.newInstance(result, forceLogin);
        fragment.setListener(callback);
        push(fm, fragment, tag);
    }

    private static void push(FragmentManager fm, Fragment fragment, String tag) {
        // The page is added rather than swapped in, so the earlier page stays beneath the new one.
        // addToBackStack(null) records the transaction without a name, so one back press reverses
        // just this add. commit() runs the transaction later on the main thread and throws if the
        // activity has already saved its state.
        FragmentNavigator.beginSlideRightTransaction(fm)
                .add(R.id.rl_login_dialog_root, fragment, tag)
                .addToBackStack(null)
                .commit();
    }

    /** Shows again the course playlist dialog that the screen has added and hidden, if there is one. */
    public static void showPlaylistDialog(FragmentManager fm) {
        // Only a hidden dialog is shown again; a missing dialog or one that is already visible is
        // left alone.
        Fragment dialog = fm.findFragmentByTag("tag_frag_audio_playlist");
        if (dialog != null && dialog.isHidden()) {
            // commitAllowingStateLoss lets the show go through even after the activity has saved
            // its state, at the cost that the change may be lost when that state is restored.
            fm.beginTransaction().show(dialog).commitAllowingStateLoss();
        }
    }

    /**
     * For another book offered in the reader: whether its files are already in the book folder,
     * so it can be opened at once.
     */
    public static boolean showBookDialog(String coverPath, String identifier, String name, FragmentManager fm,
                                         int id, int companyId, int index, long timestamp) {
        // The book's folder is named by its id under the book directory. File.list returns null
        // when that folder is missing or unreadable and an empty array when it holds no files;
        // both count as not present.
        String[] files = new java.io.File(com.bravano.vvportal.helper.FileCacheHelper.getBookDir(), String.valueOf(id)).list();
        return files != null && files.length > 0;
    }

    /** The share address the app info stores, that the book's address (its id) follows. */
    public static String shareDomain() {
        // openDatabase and closeDatabase are paired through finally, so the session is released
        // even when reading the share address throws.
        DbConnection conn = DbSessionManager.getInstance().openDatabase();
        try {
            return MediaStore.getInstance().getShareUrl(conn);
        } finally {
            DbSessionManager.getInstance().closeDatabase();
        }
    }

    /** Offers the book to other apps: its name and address (shareDomain followed by bookUrl) as text. */
    public static void showShareDialog(String coverUrl, int bookId, String name, FragmentManager fm, int companyId,
                                       int type, String shareDomain, String bookUrl) {
        android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(android.content.Intent.EXTRA_SUBJECT, name);
        // Null parts become empty text. For name N, domain D and bookUrl 12 the text is "N D12": a
        // space follows the name, but nothing separates the domain from bookUrl.
        send.putExtra(android.content.Intent.EXTRA_TEXT, name + " " + (shareDomain == null ? "" : shareDomain)
                + (bookUrl == null ? "" : bookUrl));
        android.content.Intent chooser = android.content.Intent.createChooser(send, name);
        chooser.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        // The chooser is started from the application object rather than from an activity, and
        // Android requires FLAG_ACTIVITY_NEW_TASK for that.
        com.bravano.vvportal.VVPApplication.instance.startActivity(chooser);
    }
}
