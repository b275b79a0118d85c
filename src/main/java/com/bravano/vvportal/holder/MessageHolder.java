package com.bravano.vvportal.holder;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.ListItem;
import com.bravano.vvportal.worker.BookshelfWorker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One row of the message list: title, text, time and an unread dot, with one action that
 * follows what the message carries (a question, a link, or a book or series to read or buy).
 */
public class MessageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private static final int ACTION_NONE = 0, ACTION_QUESTION = 1, ACTION_LINK = 2, ACTION_READ = 3, ACTION_BUY = 4, ACTION_DETAIL = 5;

    private final MessageApi.MessageCallback callback;
    private final TextView titleText, contentText, timeText, actionButton;
    private final View unreadDot;
    private ListItem item;
    private int action;

    public MessageHolder(View itemView, MessageApi.MessageCallback callback) {
        super(itemView);
        this.callback = callback;
        titleText = (TextView) itemView.findViewById(R.id.tv_message_title);
        contentText = (TextView) itemView.findViewById(R.id.tv_message_content);
        timeText = (TextView) itemView.findViewById(R.id.tv_message_time);
        actionButton = (TextView) itemView.findViewById(R.id.btn_message_action);
        unreadDot = itemView.findViewById(R.id.iv_message_unread);
        itemView.setOnClickListener(this);
        actionButton.setOnClickListener(this);
    }

    public void bind(ListItem item) {
        this.item = item;
        titleText.setText(item.title);
        contentText.setText(item.content);
        timeText.setText(new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date(item.time * 1000L)));
        unreadDot.setVisibility(item.status == 1 ? View.VISIBLE : View.INVISIBLE);
        action = getAction(item);
        actionButton.setVisibility(action == ACTION_NONE ? View.GONE : View.VISIBLE);
        if (action == ACTION_QUESTION) actionButton.setText(R.string.message_answer);
        else if (action == ACTION_LINK) actionButton.setText(R.string.message_open_link);
        else if (action == ACTION_READ) actionButton.setText(R.string.bookshelf_read);
        else if (action == ACTION_BUY) actionButton.setText(R.string.bookshelf_buy);
        else if (action == ACTION_DETAIL) actionButton.setText(R.string.message_detail);
    }

    /** A question carries "id&amp;qiuheti&amp;url"; a book the member may use is read, another book or an unbought series is bought. */
    static int getAction(ListItem item) {
        if (!TextUtils.isEmpty(item.params) && item.params.contains("&qiuheti&")) return ACTION_QUESTION;
        if (item.item == null) return TextUtils.isEmpty(item.link) ? ACTION_NONE : ACTION_LINK;
        if (item.type == 1 && item.item instanceof BookItem) {
            return BookshelfWorker.isLockedBookItem((BookItem) item.item) ? ACTION_READ : ACTION_BUY;
        }
        return item.item.purchased ? ACTION_DETAIL : ACTION_BUY;
    }

    @Override
    public void onClick(View v) {
        if (item == null || callback == null) return;
        if (v != actionButton) {
            callback.onMessageClick(getAdapterPosition(), item);
            if (item.item != null) callback.onBookClick(item);
            return;
        }
        callback.onMessageClick(getAdapterPosition(), item);
        switch (action) {
            case ACTION_QUESTION:
                callback.onQuestionClick(item);
                break;
            case ACTION_LINK:
                callback.onLinkClick(item);
                break;
            case ACTION_READ:
                callback.onReadClick(item);
                break;
            case ACTION_BUY:
                callback.onBuyClick(item);
                break;
            case ACTION_DETAIL:
                callback.onBookClick(item);
                break;
        }
    }
}
