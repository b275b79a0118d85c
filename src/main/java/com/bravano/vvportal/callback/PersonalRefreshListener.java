package com.bravano.vvportal.callback;

/**
 * What the host asks of the personal page.
 */
public interface PersonalRefreshListener {

    /** Reload the account, the message badge and the open sub-page. */
    void onPersonalRefresh();

    /** The page's views are set up. */
    void onViewReady();

    /** Show the purchase list from the page's root. */
    void onShowPurchase();

    /** Show the message list from the page's root. */
    void onShowMessage();

    /** The size of the cached files, in bytes, for the settings page. */
    void updateCacheSize(long size);

    /** The unread message count for the badge. */
    void onRedDotCount(int count);

    /** The camera may be used now: the profile page takes its picture. */
    void reloadEditInfo();
}
