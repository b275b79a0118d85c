package com.bravano.vvportal.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.browser.BrowserLauncher;
import com.bravano.vvportal.callback.MessageCountCallback;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.NewsItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.listener.BookshelfListener;
import com.bravano.vvportal.listener.CallbackHandler;
import com.bravano.vvportal.listener.CategoryItemListener;
import com.bravano.vvportal.listener.CategoryListener;
import com.bravano.vvportal.listener.ClickHandler;
import com.bravano.vvportal.listener.DiscoverCallback;

import java.util.ArrayList;

/**
 * The launcher: the store with its main tabs (Recommend, Discover, Bookshelf, Personal) in a pager
 * and the tab bar below.
 */
public class BookStoreActivity extends BaseActivity2 implements BaseFragment.FragmentListener,
        BookItemListener, CategoryListener, ClickHandler, CategoryItemListener, CallbackHandler {

    private ViewPager mainPager;
    private ViewGroup tabBar;
    /** Answers the shelf, personal and search pages' data requests. */
    private final StoreDataResponder dataResponder = new StoreDataResponder();
    /** The Recommend tab's title bar badge. */
    private MessageCountCallback messageCountCallback;
    /** The Discover tab, once it is made; refreshed with the store. */
    private DiscoverCallback discoverCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_store);
        dataResponder.register(this);
        mainPager = findViewById(R.id.vp_main);
        tabBar = findViewById(R.id.ll_tabs);
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            final int page = i;
            tabBar.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(page);
                }
            });
        }
        selectTab(0);
    }

    private void selectTab(int page) {
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            tabBar.getChildAt(i).setSelected(i == page);
        }
        if (mainPager.getAdapter() != null) mainPager.setCurrentItem(page, false);
    }

    @Override
    public void onFragmentCreated(Fragment fragment) {
        if (fragment instanceof DiscoverCallback) discoverCallback = (DiscoverCallback) fragment;
    }

    /** The unread-message badge of the Recommend tab's title bar; it gets the current count at once. */
    public void setMessageCountCallback(MessageCountCallback callback) {
        messageCountCallback = callback;
        if (callback != null) callback.setMessageCount(getMessageCount());
    }

    /** The number of unread messages, also shown on the Recommend tab's badge. */
    @Override
    public void setMessageCount(int count) {
        super.setMessageCount(count);
        if (messageCountCallback != null) messageCountCallback.setMessageCount(count);
    }

    /** The Recommend tab was refreshed: the Discover tab follows. */
    public void refreshBookStore() {
        if (discoverCallback != null) discoverCallback.refreshContent();
    }

    /** The title bar's home button: closes the pages opened over the tabs and shows the first tab. */
    public void goHome() {
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        selectTab(0);
    }

    /** The title bar's menu button: the member's own page, the last tab. */
    public void showMenu() {
        selectTab(tabBar.getChildCount() - 1);
    }

    /** The title bar's back button: closes the top page, or leaves the store on the tabs. */
    public void handleTitleBack() {
        onBackPressed();
    }

    /** A journal row finished loading; the tabs show nothing for it. */
    public void updateJournalState(boolean loaded) {
    }

    @Override
    public void onBookClick(BookItem book) {
        openSeriesDetail(book.id, 1, book.type, book.name, book.companyIdentifier, book.identifier, book.companyId,
                book.type, book.chargeType, null, null);
    }

    @Override
    public void onCategoryClick(Channel channel, Category category) {
        openCategory(category.id, "", 1, category.name, channel);
    }

    @Override
    public void onNewsClick(Channel channel, Series series, NewsItem news) {
        if (news.url != null && !news.url.isEmpty()) BrowserLauncher.openUrl(this, news.url);
    }

    /** The detail, series and activation pages open over the tabs. */
    @Override
    public int getPageContainerId() {
        return R.id.fl_store_page;
    }

    /** The shelf tab, told when the shelf should sync. */
    private BookshelfListener bookshelfListener;
    private final BitmapHolder bitmapHolder = new BitmapHolder();
    private final BookCache bookCache = new BookCache();

    public void setBookshelfListener(BookshelfListener listener) {
        bookshelfListener = listener;
    }

    /** A book on the shelf changed (downloaded, bought ...): the pages showing it reload. */
    public void onBookshelfItemChanged(int bookId, boolean complete) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("update_item_success").putExtra("key_detail_item_id", bookId));
    }

    /** Keeps the shelf's blurred header across the shelf's recreation. */
    public BitmapHolder getBitmapHolder() {
        return bitmapHolder;
    }

    /** Keeps a category's loaded books across the category page's recreation. */
    public BookCache getBookCache() {
        return bookCache;
    }

    public static class BitmapHolder {
        private Bitmap bitmap;

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void clearBitmap() {
            bitmap = null;
        }
    }

    public static class BookCache {
        private ArrayList<BookItem> books;

        public ArrayList<BookItem> load() {
            return books;
        }

        public void save(ArrayList<BookItem> books) {
            this.books = books;
        }
    }

    @Override
    protected void onDestroy() {
        dataResponder.unregister(this);
        super.onDestroy();
    }
}
