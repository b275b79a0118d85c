/*
 * Holds only the callback interface; the private constructor keeps the class from being
 * instantiated.
 */
package com.bravano.vvportal.holder;

import com.bravano.vvportal.entity.ListItem;

/**
 * What the message list's rows report to their page (MessageFragment): a tap on a message, on
 * its book, its read, link, question, buy or activate button.
 */
public final class MessageApi {

    private MessageApi() {
    }

    public interface MessageCallback {
        void onBookClick(ListItem item);

        /**
         * Only the message tap carries the row position along with the item.
         */
        void onMessageClick(int position, ListItem item);

        void onReadClick(ListItem item);

        void onLinkClick(ListItem item);

        void onQuestionClick(ListItem item);

        void onBuyClick(ListItem item);

        void onActivateClick(ListItem item);
    }
}
