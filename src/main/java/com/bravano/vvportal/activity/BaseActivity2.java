package com.bravano.vvportal.activity;

/**
 * Host of the detail pages and of most dialogs; a BaseActivity with the reader and purchase
 * routes on top.
 */
public class BaseActivity2 extends BaseActivity {

    /** Hides the loading indicator; hosts that show one override it. */
    public void dismissLoading() {
    }
}
