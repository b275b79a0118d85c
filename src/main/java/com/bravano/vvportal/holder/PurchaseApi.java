/*
 * Holds only the callback interface; the private constructor keeps the class from being
 * instantiated.
 */
package com.bravano.vvportal.holder;

/**
 * What the list pages (messages, purchases, services) give their adapters: the height of the
 * page's content, which the empty-list row fills.
 */
public final class PurchaseApi {

    private PurchaseApi() {
    }

    public interface PurchaseCallback {
        int getContentHeight();
    }
}
