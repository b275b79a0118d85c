/*
 * A DefaultItemAnimator configured once in its constructor, so every list that sets it behaves the
 * same way.
 */
package com.bravano.vvportal.recyclerview;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * The lists' item animator: the default add, remove and move animations, without the cross-fade
 * on a changed item, so a row that is rebound in place (a price, a download state) does not flash.
 */
public class CustomItemAnimator extends DefaultItemAnimator {

    public CustomItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
