/*
 * A single callback through which the discover page's content is reloaded.
 */
package com.bravano.vvportal.listener;

/**
 * Reloads the discover page.
 */
public interface DiscoverCallback {

    void refreshContent();
}
