/*
 * Builds the store's tab pager from the stored app info, with three or four tabs depending on
 * categoryType, and keeps the tab bar in step with the pager. Store pages ask for their rows by
 * local broadcast, and this activity forwards those requests to PageDataWorker. Broadcasts that
 * change the shelf are passed on to the shelf tab's listener. StartupSteps runs at creation; once
 * the member is known, it reloads the shown tab and checks the forced sign-in. Pages over the tabs
 * (categories, series, news and search) go into fl_store_page on the back stack. If the launch
 * intent resolves to another activity, this one starts it and finishes.
 */
package com.bravano.vvportal.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.adapter2.ViewerMenuAdapter;
import com.bravano.vvportal.browser.BrowserLauncher;
import com.bravano.vvportal.callback.BookStoreCallback;
import com.bravano.vvportal.callback.MessageCountCallback;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.NewsItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.filecache.AppPreferences;
import com.bravano.vvportal.fragment.PersonalFragment;
import com.bravano.vvportal.fragment.SeriesChannelFragment;
import com.bravano.vvportal.listener.BookClickListener;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.listener.BookshelfListener;
import com.bravano.vvportal.listener.CallbackHandler;
import com.bravano.vvportal.listener.CategoryItemListener;
import com.bravano.vvportal.listener.CategoryListener;
import com.bravano.vvportal.listener.ClickHandler;
import com.bravano.vvportal.listener.DiscoverCallback;
import com.bravano.vvportal.util.PagerFragmentHelper;
import com.bravano.vvportal.worker.FragmentNavigator;
import com.bravano.vvportal.worker.PageDataWorker;

/**
 * The launcher: the store with its main tabs (Recommend, Discover, Bookshelf, Personal) in a pager
 * and the tab bar below.
 */
public class BookStoreActivity extends BaseActivity2 implements BaseFragment.FragmentListener,
        BookItemListener, CategoryListener, ClickHandler, CategoryItemListener, CallbackHandler, BookStoreCallback,
        ForceLoginHostActivity {

    private ViewPager mainPager;
    /**
     * Started in onCreate and stopped in onDestroy. Its callback runs once the member is set.
     */
    private StartupSteps startupSteps;
    /**
     * Child i of the tab bar is the button of pager page i. With three tabs, the Discover button
     * is removed so the indexes still line up.
     */
    private ViewGroup tabBar;
    /** Answers the shelf, personal and search pages' data requests. */
    private final StoreDataResponder dataResponder = new StoreDataResponder();
    /** The Recommend tab's title bar badge. */
    private MessageCountCallback messageCountCallback;
    /** The Discover tab, once it is made; refreshed with the store. */
    private DiscoverCallback discoverCallback;
    /**
     * Answers a store page's get_rec_data with return_page_data plus the page's tag: its rows, read
     * by the page-data worker from the local cache.
     */
    private final BroadcastReceiver pageDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent request) {
            // Every value comes from the request: a missing page id gives 0 and a missing tag
            // null. Stored rows are read unless the request says otherwise.
            PageDataWorker.getInstance().loadPage(request.getIntExtra("bundle_key_page_data_id", 0),
                    request.getStringExtra("bundle_key_page_data_page_volley_tag"),
                    request.getBooleanExtra("bundle_key_whether_get_db_data", true),
                    request.getBooleanExtra("bundle_key_whether_clear_pager_position_array", false),
                    request.getBooleanExtra("bundle_key_whether_scroll_rv", false));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_store);
        dataResponder.register(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(pageDataReceiver, new IntentFilter("get_rec_data"));
        mainPager = findViewById(R.id.vp_main);
        tabBar = findViewById(R.id.ll_tabs);
        // The Discover tab is there when the config has four tabs: a category type other than 0. The
        // config is the stored one, from the last app info the server gave.
        AppPreferences.syncAppInfoToApp();
        AppPreferences.syncStoreTitle();
        // With categoryType 0 there are three tabs. All four names are set on the four bar
        // children, then child 1 (Discover) is removed. That leaves Recommend, Bookshelf and
        // Personal at 0, 1 and 2.
        boolean threeTabs = VVPApplication.instance.appInfo.categoryType == 0;
        // The tab names the app info gave (the bundled ones until it has).
        String[] tabNames = {AppPreferences.getPageRecName(), AppPreferences.getPageDisName(),
                AppPreferences.getPageBsName(), AppPreferences.getPagePerName()};
        // The names are set before the removal, so index i always matches the four-entry array.
        for (int i = 0; i < tabNames.length; i++) ((TextView) tabBar.getChildAt(i)).setText(tabNames[i]);
        if (threeTabs) tabBar.removeViewAt(1);
        // The adapter gets the same three-or-four choice, so its pages match the bar's children.
        ViewerMenuAdapter pages = new ViewerMenuAdapter(getFragmentManager(), threeTabs);
        mainPager.setAdapter(pages);
        // The personal page (the last) is made at the start, so that it answers a session ended on
        // another device whichever tab is shown.
        pages.instantiateItem(mainPager, pages.getCount() - 1);
        pages.finishUpdate(mainPager);
        mainPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // This keeps the bar in step when the page changes by swipe as well as by tap.
                for (int i = 0; i < tabBar.getChildCount(); i++) tabBar.getChildAt(i).setSelected(i == position);
                // The shelf syncs with the server when its tab is first shown.
                Fragment tab = PagerFragmentHelper.getFragment(getFragmentManager(), mainPager, position);
                // shelfShown limits this to the first showing; later shelf syncs come from
                // shelfReceiver.
                if (!shelfShown && tab instanceof BookshelfListener) {
                    shelfShown = true;
                    ((BookshelfListener) tab).onBookshelfChanged(false, -1, false);
                }
                // The personal page, made at the start, shows the member as it is now.
                if (tab instanceof PersonalFragment) ((PersonalFragment) tab).refreshContent();
            }
        });
        // page is a final copy of i for the listener, so each button selects its own index.
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            final int page = i;
            tabBar.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(page);
                }
            });
        }
        // The pager already shows page 0, so selectTab also calls refreshTab(0). That reloads the
        // first tab only if its fragment is already added.
        selectTab(0);
        // Identity, app info and member; once a member is set the shown tab reloads with it.
        startupSteps = new StartupSteps(new Runnable() {
            @Override
            public void run() {
                refreshTab(mainPager.getCurrentItem());
                checkForceLogin();
            }
        });
        startupSteps.start();
        IntentFilter shelfChanges = new IntentFilter("login_success");
        // Sign-in, sign-out, collect and the two pay actions all reach shelfReceiver.
        for (String action : new String[]{"logout_success", "add_coll_to_bs", "book_pay_success", "series_pay_success"}) {
            shelfChanges.addAction(action);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(shelfReceiver, shelfChanges);
        // A book-set app type has its own home, which the launch goes on to.
        Intent home = new Intent();
        VVPApplication.instance.setupLaunchIntent(home);
        // When setupLaunchIntent names another class, the store starts it and finishes itself. The
        // receivers registered above are still removed in onDestroy.
        if (!getClass().getName().equals(home.getComponent().getClassName())) {
            startActivity(home);
            finish();
        }
    }

    /**
     * The app info from the server asks for sign-in (login_page_state 1) and nobody is signed in
     * (the guest member): the forced sign-in shows over the store. Asked once the member is set and
     * once the app info has come.
     */
    public void checkForceLogin() {
        VVPApplication app = VVPApplication.instance;
        // All four conditions must hold: loginPageState 1, a stored app info time other than 0, a
        // member present, and a member of type 2. For example, a type 2 member with loginPageState
        // 0 gets no dialog.
        if (app.appInfo.loginPageState == 1 && AppPreferences.getAppInfoTime() != 0 && app.user != null && app.user.type == 2) {
            showLoginDialog(true);
            // Both askers may come in one pass of the main thread: the second finds the dialog.
            getFragmentManager().executePendingTransactions();
        }
    }

    /** Back on the forced sign-in leaves the store. */
    @Override
    public void onForceLoginBackPressed() {
        // Finishing here means the forced sign-in cannot be dismissed back into the store.
        finish();
    }

    /** A tab chosen again reloads its page (from the server when its data has expired). */
    private void selectTab(int page) {
        // Tapping the tab already shown reloads it. The adapter check skips this before setAdapter
        // has run.
        if (page == mainPager.getCurrentItem() && mainPager.getAdapter() != null) refreshTab(page);
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            tabBar.getChildAt(i).setSelected(i == page);
        }
        // false switches pages without the scroll animation.
        if (mainPager.getAdapter() != null) mainPager.setCurrentItem(page, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The badge follows the stored unread messages.
        requestMessageCount();
        // Once the tabs are laid out, the shown tab reloads: its stored rows at once, then the server
        // when they have expired.
        mainPager.post(new Runnable() {
            @Override
            public void run() {
                // Posting runs this after the pager's pending layout, when the current page's
                // fragment can exist.
                refreshTab(mainPager.getCurrentItem());
            }
        });
    }

    private void refreshTab(int page) {
        // Only a tab that is a BaseFragment and is already added is refreshed. A page the pager
        // has not made yet is skipped.
        Fragment tab = PagerFragmentHelper.getFragment(getFragmentManager(), mainPager, page);
        if (tab instanceof BaseFragment && tab.isAdded()) ((BaseFragment) tab).refreshContent();
    }

    @Override
    public void onFragmentCreated(Fragment fragment) {
        // Fragments report themselves as they are created. With three tabs, no DiscoverCallback
        // may arrive, and refreshBookStore then does nothing.
        if (fragment instanceof DiscoverCallback) discoverCallback = (DiscoverCallback) fragment;
    }

    /** The unread-message badge of the Recommend tab's title bar; it gets the current count at once. */
    public void setMessageCountCallback(MessageCountCallback callback) {
        messageCountCallback = callback;
        // A new badge is brought up to date at once instead of waiting for the next count.
        if (callback != null) callback.setMessageCount(getMessageCount());
    }

    /** The number of unread messages, also shown on the Recommend tab's badge. */
    @Override
    public void setMessageCount(int count) {
        // After the inherited handling, the badge gets the same count if one is registered.
        super.setMessageCount(count);
        if (messageCountCallback != null) messageCountCallback.setMessageCount(count);
    }

    /** The Recommend tab was refreshed: the Discover tab follows. */
    public void refreshBookStore() {
        if (discoverCallback != null) discoverCallback.refreshContent();
    }

    /** The title bar's home button: closes the pages opened over the tabs and shows the first tab. */
    public void goHome() {
        // popBackStack with a null name and POP_BACK_STACK_INCLUSIVE removes every entry, closing
        // all pages added over the tabs.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        selectTab(0);
    }

    /** The title bar's menu button: the member's own page, the last tab. */
    public void showMenu() {
        // The last bar child is Personal in both the three-tab and four-tab layouts.
        selectTab(tabBar.getChildCount() - 1);
    }

    /** Back on the personal tab goes to its page first, which closes its own page and keeps track of it. */
    @Override
    public void onBackPressed() {
        Fragment tab = PagerFragmentHelper.getFragment(getFragmentManager(), mainPager, mainPager.getCurrentItem());
        // Any other tab goes straight to the default back. On Personal, the default back runs only
        // when popBackStackIfNeeded returns true.
        if (!(tab instanceof PersonalFragment) || ((PersonalFragment) tab).popBackStackIfNeeded()) super.onBackPressed();
    }

    /** The title bar's back button: closes the top page, or leaves the store on the tabs. */
    public void handleTitleBack() {
        onBackPressed();
    }

    /** A journal row finished loading; the tabs show nothing for it. */
    public void updateJournalState(boolean loaded) {
    }

    /** A series shown as a channel page over the tabs (its own page of rows). */
    @Override
    public void openSeries(int seriesId, String identifier, int mode, String title, Channel channel) {
        Series series = null;
        if (channel != null) {
            // Looks the series up in the row's channel; when ids repeat, the last match wins.
            for (Series s : channel.seriesList) if (s.id == seriesId) series = s;
        }
        // Without a channel or a match, the Series is built from the id, identifier and title
        // alone.
        if (series == null) {
            series = new Series();
            series.id = seriesId;
            series.identifier = identifier;
            series.name = title;
        }
        SeriesChannelFragment page = SeriesChannelFragment.newInstance(channel, series, System.currentTimeMillis());
        page.setDependencies(this, this, this, this, new SeriesChannelFragment.SeriesChannelListener() {
            @Override
            public void onDataReady() {
                // When the series page's data is ready, the search page opens with a null
                // category.
                showSearch(null);
            }
        }, this, this);
        // The page is added over the tabs, not replacing them, and put on the back stack, so back
        // or onClose pops it.
        getFragmentManager().beginTransaction().add(getPageContainerId(), page).addToBackStack(null).commit();
    }

    /** A page opened over the tabs asks to be closed. */
    @Override
    public void onClose() {
        getFragmentManager().popBackStack();
    }

    /** The home button of a page opened over the tabs. */
    @Override
    public void onMoreClick() {
        goHome();
    }

    /** A book cell of a store row opens the book's detail. */
    @Override
    public void onBookClick(BookItem book) {
        openBookDetail(book.id, book.type);
    }

    /** A series cell of a store row opens the series' page (itemType 2); a book its detail. */
    @Override
    public void openSeriesDetail(int id, int itemType, int type, String name, String companyIdentifier, String identifier,
                                 int companyId, int bookType, int chargeType, String extraInfo, String customInfo) {
        // itemType 2 is a series and goes to openPage with its id and name. Every other value
        // opens a book detail with the given type.
        if (itemType == 2) openPage(id, name);
        else openBookDetail(id, type);
    }

    /**
     * A category's page over the tabs, with the children the row's category has (a category known
     * only by its id, as a book's category link gives it, has none). The page is given its own
     * copy: it adds the whole-category entry to the children it is given.
     */
    @Override
    public void openCategory(int categoryId, String identifier, int mode, String name, Channel channel) {
        Category category = new Category();
        category.id = categoryId;
        category.name = name;
        if (channel != null) {
            // The children are copied into the new Category's own list, so the page's addition
            // does not change the channel's list. Several categories with the same id would all
            // add their children.
            for (Category c : channel.categories) if (c.id == categoryId) category.children.addAll(c.children);
        }
        FragmentNavigator.addCategoryFragment(getFragmentManager(), getPageContainerId(), category, this, this,
                bookmarkListener, channel);
    }

    @Override
    public void onCategoryClick(Channel channel, Category category) {
        // A category cell opens its category with mode 1 and an empty identifier.
        openCategory(category.id, "", 1, category.name, channel);
    }

    /**
     * A news or journal row opens its address in the app's web page when the app info's
     * open_web_status is 1, else in the browser. The web page loads the first row of the series it
     * is handed: here a series of the tapped row alone.
     */
    @Override
    public void onNewsClick(Channel channel, Series series, NewsItem news) {
        // A news item with no url does nothing.
        if (news.url == null || news.url.isEmpty()) return;
        if (VVPApplication.instance.appInfo.openWebStatus != 1) {
            BrowserLauncher.openUrl(this, news.url);
            return;
        }
        // A throwaway Series holds only the tapped news, so that news is the web page's first row.
        Series page = new Series();
        page.name = news.title;
        page.newsList.add(news);
        FragmentNavigator.addWebUrlFragment(getFragmentManager(), getPageContainerId(), this, this, channel, page);
    }

    /** The detail, series and activation pages open over the tabs. */
    @Override
    public int getPageContainerId() {
        return R.id.fl_store_page;
    }

    /** The shelf tab, told when the shelf should sync. */
    private BookshelfListener bookshelfListener;
    /**
     * False until the shelf tab is first shown; onPageSelected sets it and never clears it.
     */
    private boolean shelfShown;
    /** Where the shelf changes (a sign-in or sign-out, an item collected, a purchase of an item) it syncs. */
    private final BroadcastReceiver shelfReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before the shelf tab registers are dropped; its first showing
            // syncs anyway.
            if (bookshelfListener == null) return;
            int itemId = intent.getIntExtra("key_detail_item_id", -1);
            // String.valueOf turns a null action into the text null instead of throwing. Only
            // book_pay_success and series_pay_success count as paid. For example, book_pay_success
            // for item 7 gives (true, 7, true), while login_success gives (false, -1, false).
            boolean paid = String.valueOf(intent.getAction()).endsWith("_pay_success");
            bookshelfListener.onBookshelfChanged(paid, paid ? itemId : -1, paid);
        }
    };
    /**
     * Kept per activity instance, so a shelf fragment recreated while this activity lives finds
     * its header bitmap again.
     */
    private final BitmapHolder bitmapHolder = new BitmapHolder();

    public void setBookshelfListener(BookshelfListener listener) {
        bookshelfListener = listener;
    }

    /** A book on the shelf changed (downloaded, bought ...): the pages showing it reload. */
    public void onBookshelfItemChanged(int bookId, boolean complete) {
        // Pages listening for update_item_success pick out the changed book by key_detail_item_id.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("update_item_success").putExtra("key_detail_item_id", bookId));
    }

    /** Keeps the shelf's blurred header across the shelf's recreation. */
    public BitmapHolder getBitmapHolder() {
        return bitmapHolder;
    }

    /** The title bar's search: the search page over the tabs; a book found opens its detail. */
    public void showSearch(String cateId) {
        // A null cateId, as onDataReady passes, opens the search without a category.
        FragmentNavigator.addSearchFragment(getFragmentManager(), cateId, getPageContainerId(), new BookClickListener() {
            @Override
            public void onBookClick(BookItem book) {
                openBookDetail(book.id, book.type);
            }
        });
    }

    /** A bought series opens its page over the store. */
    public void openBookFromStore(int id, String title, String identifier, int companyId, String companyIdentifier) {
        // Only the id and the title reach openPage.
        openPage(id, title);
    }

    /**
     * Holds a single bitmap reference with no copying; clearBitmap only drops the reference.
     */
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

    @Override
    protected void onDestroy() {
        // The receivers and the responder are removed before startupSteps stops, and only then is
        // the activity destroyed.
        dataResponder.unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pageDataReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(shelfReceiver);
        startupSteps.stop();
        super.onDestroy();
    }
}
