/*
 * Pushes the app's screens onto a FragmentManager container and keeps their listeners attached.
 * The add*Fragment methods for browsing screens build a fresh fragment under a tag made from the
 * current millisecond, add it on the back stack with a fade or slide animation, and return the
 * tag. The show* and addIndependent* methods use a fixed or caller-given tag and add a fragment
 * only when none is registered under it. Listeners go in through setters, not newInstance, so
 * refreshFragments can set them again on fragments found under kept tags. The begin*Transaction
 * helpers only set animations; each caller commits.
 */
package com.bravano.vvportal.worker;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.text.TextUtils;

import com.bravano.vvportal.R;

import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.fragment.AboutUsFragment;
import com.bravano.vvportal.fragment.ActivateFragment;
import com.bravano.vvportal.fragment.AgreementFragment;
import com.bravano.vvportal.fragment.BookDetailFragment;
import com.bravano.vvportal.fragment.CategoryFragment;
import com.bravano.vvportal.fragment.EditInfoFragment;
import com.bravano.vvportal.fragment.MessageFragment;
import com.bravano.vvportal.fragment.MoreFragment;
import com.bravano.vvportal.fragment.PurchaseFragment;
import com.bravano.vvportal.fragment.SearchFragment;
import com.bravano.vvportal.fragment.SeriesChannelFragment;
import com.bravano.vvportal.fragment.SeriesDetailFragment;
import com.bravano.vvportal.fragment.ServiceFragment;
import com.bravano.vvportal.fragment.SettingFragment;
import com.bravano.vvportal.fragment.WebUrlFragment;
import com.bravano.vvportal.account.dialog.ModifyPasswordDialog;
import com.bravano.vvportal.account.dialog.NickNameDialog;
import com.bravano.vvportal.listener.BookClickListener;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.callback.BookStoreCallback;
import com.bravano.vvportal.listener.BookmarkListener;
import com.bravano.vvportal.listener.CallbackHandler;
import com.bravano.vvportal.listener.CategoryItemListener;
import com.bravano.vvportal.listener.CategoryListener;
import com.bravano.vvportal.listener.ClickHandler;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.statistic.StatisticHelper;

import java.util.ArrayList;

/**
 * Holds only static methods and no state; every call works on the FragmentManager it is given.
 */
public class FragmentNavigator {

    /**
     * Adds a BookDetailFragment over the container and records a view of the book for the current
     * user. The timestamp t is both the tag suffix and a newInstance argument, e.g. t = 123 gives
     * tag "frag_detail123". The tag is returned so the caller can find the fragment again or pass
     * it to refreshFragments.
     */
    public static String addDetailFragment(FragmentManager fm,
                                           int bookID,
                                           int bookType,
                                           String bookInfo,
                                           String authorDes,
                                           int containerId,
                                           BookmarkListener bookmarkListener,
                                           BookClickListener bookClickListener,
                                           CategoryListener categoryListener,
                                           BookStoreCallback callback) {
        long t = System.currentTimeMillis();
        String tag =  "frag_detail" + t;

        FragmentTransaction fragmentTransaction = beginFadeTransaction(fm);

        BookDetailFragment bookDetailFragment = BookDetailFragment.newInstance(bookID, bookType, bookInfo, authorDes, t);
        bookDetailFragment.setCallbacks(bookmarkListener, bookClickListener, categoryListener, callback);
        // addToBackStack(null) records this add without a name, so Back pops it and the pop
        // animations set in beginFadeTransaction play in reverse.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.add(containerId, bookDetailFragment, tag);
        // commit() schedules the transaction rather than running it at once, and throws if the
        // manager's state has already been saved; removeFragment uses commitAllowingStateLoss
        // instead.
        fragmentTransaction.commit();

        // Runs right after commit, before the fragment is on screen; it reads
        // VVPApplication.instance.user.id, so a user object must be set, which after logout is the
        // guest member.
        StatisticHelper.recordView(bookID, VVPApplication.instance.user.id, 1);

        return tag;
    }

    /**
     * Same pattern as addDetailFragment with tag prefix "frag_category" and no view statistic. The
     * fragment is built before the transaction begins, which changes nothing since nothing happens
     * until commit.
     */
    public static String addCategoryFragment(FragmentManager fm,
                                             int containerId,
                                             Category category,
                                             BookStoreCallback callback,
                                             BookItemListener bookItemListener,
                                             BookmarkListener bookmarkListener,
                                             Channel parentChannel) {
        long t = System.currentTimeMillis();
        String tag = "frag_category" + t;

        CategoryFragment categoryFragment = CategoryFragment.newInstance(category, t, parentChannel);

        FragmentTransaction fragmentTransaction = beginFadeTransaction(fm);
        categoryFragment.setCallbacks(bookItemListener, callback, bookmarkListener);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.add(containerId, categoryFragment, tag);
        fragmentTransaction.commit();

        return tag;
    }

    /**
     * Shared by the find-or-add methods: always adds into the container with a fade and a back
     * stack entry, whatever the screen size, unlike showFragment.
     */
    private static void addFragment(FragmentManager fm, Fragment fragment, String tag, int containerId) {
        FragmentTransaction fragmentTransaction = beginFadeTransaction(fm);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.add(containerId, fragment, tag);
        fragmentTransaction.commit();
    }

    /**
     * Adds at most one independent MessageFragment: if one is already registered under
     * "FRAG_INDEPENDENT_MESSAGE", nothing is added and its callback is left as it was. The tag is
     * returned either way. newInstance(true, false) differs from showIndependentMessage, which
     * passes false and the banner flag.
     */
    public static String addIndependentMessageFragment(FragmentManager fm, int containerId, BookStoreCallback callback) {
        MessageFragment fragment = (MessageFragment) fm.findFragmentByTag("FRAG_INDEPENDENT_MESSAGE");
        if (fragment == null) {
            MessageFragment messageFragment = MessageFragment.newInstance(true, false);
            messageFragment.setCallback(callback);
            addFragment(fm, messageFragment, "FRAG_INDEPENDENT_MESSAGE", containerId);
        }
        return "FRAG_INDEPENDENT_MESSAGE";
    }

    /**
     * Same single-instance rule under "FRAG_INDEPENDENT_ACTIVATE"; newInstance(true) here, where
     * showActivateFragment passes false and uses the caller's tag instead of a fixed one.
     */
    public static String addIndependentActivateFragment(FragmentManager fm, int containerId, BookStoreCallback callback) {
        ActivateFragment fragment = (ActivateFragment) fm.findFragmentByTag("FRAG_INDEPENDENT_ACTIVATE");
        if (fragment == null) {
            ActivateFragment activateFragment = ActivateFragment.newInstance(true);
            activateFragment.setListener(callback);
            addFragment(fm, activateFragment, "FRAG_INDEPENDENT_ACTIVATE", containerId);
        }
        return "FRAG_INDEPENDENT_ACTIVATE";
    }

    /**
     * Single instance under "FRAG_WEB_URL": while one is registered, a later call with another
     * linkChannel or linkSeries adds nothing, so the shown content stays that of the earlier call.
     */
    public static String addWebUrlFragment(FragmentManager fm,
                                           int containerId,
                                           BookStoreCallback callback,
                                           ClickHandler clickHandler,
                                           Channel linkChannel,
                                           Series linkSeries) {

        WebUrlFragment fragment = (WebUrlFragment) fm.findFragmentByTag("FRAG_WEB_URL");
        if (fragment == null) {
            WebUrlFragment webUrlFragment = WebUrlFragment.newInstance(linkChannel, linkSeries);
            webUrlFragment.setListeners(callback, clickHandler);
            addFragment(fm, webUrlFragment, "FRAG_WEB_URL", containerId);
        }
        return "FRAG_WEB_URL";
    }

    /**
     * Find-or-add under the caller's tag; the fragment is created with false, where
     * addIndependentActivateFragment passes true.
     */
    public static void showActivateFragment(FragmentManager fm, String tag, BookStoreCallback callback, int containerId) {
        ActivateFragment fragment = (ActivateFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            ActivateFragment activateFragment = ActivateFragment.newInstance(false);
            activateFragment.setListener(callback);
            addFragment(fm, activateFragment, tag, containerId);
        }
    }

    /**
     * Same timestamp-tag pattern with prefix "frag_more"; t also goes to newInstance with the url
     * code, title, resource id, url and channel.
     */
    public static String addMoreFragment(FragmentManager fm,
                                         int urlCode,
                                         String title,
                                         int resourceId,
                                         String url,
                                         int containerId,
                                         BookClickListener bookClickListener,
                                         BookmarkListener bookmarkListener,
                                         BookStoreCallback callback,
                                         Channel channel) {

        long t = System.currentTimeMillis();
        String tag =  "frag_more" + t;

        FragmentTransaction fragmentTransaction = beginFadeTransaction(fm);

        MoreFragment moreFragment = MoreFragment.newInstance(urlCode, title, resourceId, url, t, channel);
        moreFragment.setCallbacks(bookmarkListener, bookClickListener, callback);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.add(containerId, moreFragment, tag);
        fragmentTransaction.commit();

        return tag;
    }

    /**
     * Same pattern with prefix "frag_series", followed by a view statistic with 2 as its last
     * argument where addDetailFragment passes 1.
     */
    public static String addSeriesFragment(FragmentManager fm,
                                           int seriesID,
                                           String seriesName,
                                           String seriesDes,
                                           int containerId,
                                           BookClickListener bookClickListener,
                                           BookmarkListener bookmarkListener,
                                           BookStoreCallback callback) {
        long t = System.currentTimeMillis();
        String tag =  "frag_series" + t;

        FragmentTransaction fragmentTransaction = beginFadeTransaction(fm);

        SeriesDetailFragment seriesDetailFragment = SeriesDetailFragment.newInstance(seriesID, seriesName, seriesDes, t);
        seriesDetailFragment.setListeners(bookClickListener, bookmarkListener, callback);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.add(containerId, seriesDetailFragment, tag);
        fragmentTransaction.commit();

        StatisticHelper.recordView(seriesID, VVPApplication.instance.user.id, 2);

        return tag;
    }


    /**
     * Adds a series channel screen; isSlideAnim picks the slide-from-right pair instead of the
     * fade, for both the add and its pop.
     */
    public static String addSeriesChannelFragment(FragmentManager fm,
                                                  Series series,
                                                  Channel channel,
                                                  int containerId,
                                                  BookStoreCallback callback,
                                                  BookItemListener bookClickListener,
                                                  CategoryListener listener,
                                                  CallbackHandler callbackHandler,
                                                  ClickHandler clickHandler,
                                                  SeriesChannelFragment.SeriesChannelListener seriesChannelListener,
                                                  CategoryItemListener categoryItemListener,
                                                  boolean isSlideAnim) {

        long t = System.currentTimeMillis();
        String tag =  "frag_series_channel" + t;

        FragmentTransaction fragmentTransaction = isSlideAnim ? beginSlideRightTransaction(fm) : beginFadeTransaction(fm);

        // newInstance takes channel before series.
        SeriesChannelFragment seriesChannelFragment = SeriesChannelFragment.newInstance(channel, series, t);

        // Seven dependencies in one call; refreshFragments makes the same call in the same order,
        // so a change to this parameter list must be made in both places.
        seriesChannelFragment.setDependencies(callback, bookClickListener, listener, callbackHandler, seriesChannelListener, clickHandler, categoryItemListener);

        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.add(containerId, seriesChannelFragment, tag);
        fragmentTransaction.commit();

        return tag;
    }

    /**
     * Tag prefix "frag_search"; unlike the other screens the tag itself is also passed to
     * newInstance, so the fragment is given the tag it is registered under.
     */
    public static String addSearchFragment(FragmentManager fm, String value, int containerId, BookClickListener listener) {
        long t = System.currentTimeMillis();
        String tag =  "frag_search" + t;

        SearchFragment searchFragment = SearchFragment.newInstance(value, t, tag);

        FragmentTransaction fragmentTransaction = beginFadeTransaction(fm);
        searchFragment.setSearchListener(listener);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.add(containerId, searchFragment, tag);
        fragmentTransaction.commit();

        return tag;
    }

    // Re-attaches the listeners to the fragments found under the given tags.
    public static void refreshFragments(FragmentManager fm,
                                        ArrayList<String> fragments,
                                        BookmarkListener bookmarkListener,
                                        CategoryListener categoryListener,
                                        BookClickListener bookClickListener,
                                        BookStoreCallback callback,
                                        BookItemListener bookItemListener,
                                        CallbackHandler callbackHandler,
                                        ClickHandler clickHandler,
                                        SeriesChannelFragment.SeriesChannelListener seriesChannelListener,
                                        CategoryItemListener categoryItemListener) {
        // The list is read by index with its size taken once. Entries that are null or empty, and
        // tags with no registered fragment, are skipped without error.
        int l = fragments.size();
        for (int i = 0; i < l; i++) {
            String tag = fragments.get(i);

            if (!TextUtils.isEmpty(tag)) {

                Fragment fragment = fm.findFragmentByTag(tag);

                if (fragment != null) {

                    // One setter runs per fragment, picked by its class; a fragment of any other
                    // class is left untouched. The first matching instanceof wins, so a subclass
                    // of an earlier class in this chain takes that earlier branch.
                    if (fragment instanceof MoreFragment) {
                        MoreFragment moreFragment = (MoreFragment) fragment;
                        moreFragment.setCallbacks(bookmarkListener, bookClickListener, callback);
                    } else if (fragment instanceof SeriesDetailFragment) {
                        SeriesDetailFragment seriesDetailFragment = (SeriesDetailFragment) fragment;
                        seriesDetailFragment.setListeners(bookClickListener, bookmarkListener, callback);
                    } else if (fragment instanceof BookDetailFragment) {
                        BookDetailFragment bookDetailFragment = (BookDetailFragment) fragment;
                        bookDetailFragment.setCallbacks(bookmarkListener, bookClickListener, categoryListener, callback);
                    } else if (fragment instanceof SearchFragment) {
                        SearchFragment searchFragment = (SearchFragment) fragment;
                        searchFragment.setSearchListener(bookClickListener);
                    } else if (fragment instanceof MessageFragment) {
                        MessageFragment messageFragment = (MessageFragment) fragment;
                        messageFragment.setCallback(callback);
                    } else if (fragment instanceof CategoryFragment) {
                        CategoryFragment categoryFragment = (CategoryFragment) fragment;
                        categoryFragment.setCallbacks(bookItemListener, callback, bookmarkListener);
                    } else if (fragment instanceof SeriesChannelFragment) {
                        SeriesChannelFragment channelFragment = (SeriesChannelFragment) fragment;
                        // bookItemListener, not bookClickListener, goes to the channel fragment,
                        // matching the BookItemListener parameter of addSeriesChannelFragment.
                        channelFragment.setDependencies(callback, bookItemListener, categoryListener, callbackHandler, seriesChannelListener, clickHandler, categoryItemListener);
                    } else if (fragment instanceof ActivateFragment) {
                        ActivateFragment activateFragment = (ActivateFragment) fragment;
                        activateFragment.setListener(callback);
                    } else if (fragment instanceof WebUrlFragment) {
                        WebUrlFragment webUrlFragment = (WebUrlFragment) fragment;
                        webUrlFragment.setListeners(callback, clickHandler);
                    }
                }

            }
        }
    }

    /**
     * Pops one entry per call with popBackStackImmediate, which runs at once, so the stack is
     * empty on return. The count is read once before the loop; with no entries nothing happens.
     */
    public static void clearBackStack(FragmentManager fm) {
        int t = fm.getBackStackEntryCount();

        if (t != 0) {
            for (int i = 0; i < t; i++) {
                fm.popBackStackImmediate();
            }
        }
    }

    public static void removeFragment(FragmentManager fm, Fragment fragment) {
        // commitAllowingStateLoss lets the removal go through even after the manager's state was
        // saved, where commit would throw, at the cost that the removal can be lost if that saved
        // state is restored. The removal is not put on the back stack, so Back does not bring the
        // fragment back.
        beginFadeTransaction(fm).remove(fragment).commitAllowingStateLoss();
    }

    /**
     * Looks at the fragment's own child manager, not the manager it was added to; true when that
     * child back stack holds no entries.
     */
    public static boolean hasNoChildBackStack(Fragment fragment) {
        FragmentManager manager = fragment.getChildFragmentManager();
        int backStackEntryCount = manager.getBackStackEntryCount();
        return backStackEntryCount == 0;
    }

    /**
     * Returns an uncommitted transaction. The four animations are enter, exit, pop enter and pop
     * exit, so pushing and popping use the same fade pair.
     */
    public static FragmentTransaction beginFadeTransaction(FragmentManager fm) {
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(R.animator.alpha_in,
                R.animator.alpha_out,
                R.animator.alpha_in,
                R.animator.alpha_out);
        return transaction;
    }

    /**
     * Same as beginFadeTransaction with the slide-right pair; addSeriesChannelFragment uses it
     * when isSlideAnim is set.
     */
    public static FragmentTransaction beginSlideRightTransaction(FragmentManager fm) {
        FragmentTransaction transaction = fm.beginTransaction();

        transaction.setCustomAnimations(R.animator.slide_right_in,
                R.animator.slide_right_out,
                R.animator.slide_right_in,
                R.animator.slide_right_out);
        return transaction;
    }

    /**
     * Same shape with the slide-from-bottom pair; the caller commits.
     */
    public static FragmentTransaction beginSlideBottomTransaction(FragmentManager fm) {
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_bot_in,
                R.animator.slide_bot_out,
                R.animator.slide_bot_in,
                R.animator.slide_bot_out);
        return transaction;
    }

    // In dialog layout the fragment is shown as a dialog instead of being added to the container.
    private static void showFragment(FragmentManager fm, Fragment fragment, String tag, int containerId) {
        // The back stack entry is set before the branch, so it applies both to the add into the
        // container and to the transaction handed to show.
        FragmentTransaction fragmentTransaction = FragmentNavigator.beginFadeTransaction(fm);
        fragmentTransaction.addToBackStack(null);
        // On phones the fragment goes into the container; on tablets it is cast to
        // BaseDialogFragment and shown with the same transaction and tag, so on a tablet any
        // fragment passed here must be a BaseDialogFragment or the cast throws.
        if (!ScreenUtil.isTablet()) {
            fragmentTransaction.add(containerId, fragment, tag)
                    .commit();
        } else {
            ((BaseDialogFragment) fragment).show(fragmentTransaction, tag);
        }
    }

    /**
     * Adds the nickname dialog only when no fragment holds the tag, and always into the container
     * through addFragment, unlike showModifyPasswordDialog, which goes through showFragment.
     */
    public static void showNickNameDialog(FragmentManager fm, String tag, NickNameDialog.NickNameListener listener, int containerId) {
        NickNameDialog fragment = (NickNameDialog) fm.findFragmentByTag(tag);
        if (fragment == null) {
            NickNameDialog dialog = NickNameDialog.newInstance();
            dialog.setListener(listener);
            addFragment(fm, dialog, tag, containerId);
        }
    }

    public static void showModifyPasswordDialog(FragmentManager fm, String tag, ModifyPasswordDialog.ModifyPasswordListener listener, int containerId) {
        // The lookup is typed as plain Fragment, so any fragment already under the tag, whatever
        // its class, blocks the add; the new dialog goes through showFragment and is shown as a
        // dialog on tablets.
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            ModifyPasswordDialog fragmentTemp = ModifyPasswordDialog.newInstance();
            fragmentTemp.setListener(listener);
            FragmentNavigator.showFragment(fm, fragmentTemp, tag, containerId);
        }
    }

    /**
     * Find-or-add: if the tag is already registered, the existing fragment keeps its earlier
     * listener and callback.
     */
    public static void showEditInfoFragment(FragmentManager fm, String tag, EditInfoFragment.EditInfoActionListener listener, BookStoreCallback callback, int containerId) {
        EditInfoFragment fragment = (EditInfoFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            EditInfoFragment fragmentTemp = EditInfoFragment.newInstance();
            fragmentTemp.setPickerListener(listener);
            fragmentTemp.setCallback(callback);
            addFragment(fm, fragmentTemp, tag, containerId);
        }
    }

    /**
     * Same find-or-add pattern; both the setting listener and the callback are set before the add.
     */
    public static void showSettingFragment(FragmentManager fm, String tag, SettingFragment.SettingListener listener, BookStoreCallback callback, int containerId) {
        SettingFragment fragment = (SettingFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            SettingFragment fragmentTemp = SettingFragment.newInstance();
            fragmentTemp.setSettingListener(listener);
            fragmentTemp.setCallback(callback);
            addFragment(fm, fragmentTemp, tag, containerId);
        }
    }

    /**
     * Same find-or-add pattern with the callback as the only listener.
     */
    public static void showAboutUsFragment(FragmentManager fm, String tag, BookStoreCallback callback, int containerId) {
        AboutUsFragment fragment = (AboutUsFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            AboutUsFragment fragmentTemp = AboutUsFragment.newInstance();
            fragmentTemp.setListener(callback);
            addFragment(fm, fragmentTemp, tag, containerId);
        }
    }

    /**
     * Same find-or-add pattern with the callback as the only listener.
     */
    public static void showAgreementFragment(FragmentManager fm, String tag, BookStoreCallback callback, int containerId) {
        AgreementFragment fragment = (AgreementFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            AgreementFragment fragmentTemp = AgreementFragment.newInstance();
            fragmentTemp.setListener(callback);
            addFragment(fm, fragmentTemp, tag, containerId);
        }
    }

    /**
     * showPurchase reaches newInstance only when a new fragment is made; an existing one keeps the
     * flag it was created with.
     */
    public static void showPurchaseFragment(FragmentManager fm, String tag, boolean showPurchase, BookStoreCallback callback, int containerId) {
        PurchaseFragment fragment = (PurchaseFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            PurchaseFragment fragmentTemp = PurchaseFragment.newInstance(showPurchase);
            fragmentTemp.setListener(callback);
            addFragment(fm, fragmentTemp, tag, containerId);
        }
    }

    /**
     * Creates a non-independent MessageFragment (first argument false) with the banner flag, under
     * the caller's tag rather than the fixed "FRAG_INDEPENDENT_MESSAGE".
     */
    public static void showIndependentMessage(FragmentManager fm, String tag, boolean isBanner, BookStoreCallback callback, int containerId) {
        MessageFragment fragment = (MessageFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            MessageFragment fragmentTemp = MessageFragment.newInstance(false, isBanner);
            fragmentTemp.setCallback(callback);
            addFragment(fm, fragmentTemp, tag, containerId);
        }
    }

    /**
     * The callback goes in through setBackListener; otherwise the same find-or-add pattern.
     */
    public static void showServiceFragment(FragmentManager fm, String tag, BookStoreCallback callback, int containerId) {
        ServiceFragment fragment = (ServiceFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            ServiceFragment fragmentTemp = ServiceFragment.newInstance();
            fragmentTemp.setBackListener(callback);
            addFragment(fm, fragmentTemp, tag, containerId);
        }
    }
}
