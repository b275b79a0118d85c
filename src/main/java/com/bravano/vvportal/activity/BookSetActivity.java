/*
 * Hosts the book set page fragment and the personal page fragment in two containers and swaps
 * their visibility from a side menu. Page data flows by local broadcast. The page sends
 * get_book_set_data, and this activity asks PageDataWorker to load page 5 under its own
 * requestTag. When return_page_data plus that tag arrives, the activity stores the channels in
 * bookSetData and rebroadcasts the extras as return_book_set_data. The page registers an
 * EventListener and a DataListener, through which the activity forwards menu, refresh, reload and
 * header events. requestTag and the personal mode survive recreation through the saved state, and
 * requests under the tag are cancelled on destroy.
 */
package com.bravano.vvportal.activity;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseIntArray;
import android.view.View;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.PeriodGoods;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.fragment.BookSetMenuDialog;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.listener.ClickHandler;
import com.bravano.vvportal.worker.FragmentNavigator;
import com.bravano.vvportal.worker.PageDataWorker;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The home of the single-book and series app types: the book set page (page 5 of the store
 * data) with a side menu that switches to the personal page. pageType 0 shows the package
 * covers; a package opened from it comes up in a new BookSetActivity showing its content
 * (pageType 1). It answers the page's get_book_set_data with return_book_set_data.
 */
public class BookSetActivity extends BaseActivity2 implements ClickHandler, BookSetMenuDialog.BookSetMenuListener {

    /** The store page that holds the book sets. */
    public static final int BOOK_SET_PAGE_ID = 5;
    /**
     * onCreate reads this into pageType, and a missing extra gives 0, the cover page. openSeries
     * and openBookSet put 1.
     */
    public static final String EXTRA_PAGE_TYPE = "extra_book_set_page_type";
    /**
     * After recreation, the page and personal fragments are found again by these tags. The menu
     * tag keeps a single menu dialog.
     */
    private static final String TAG_PAGE = "FRAG_BOOK_SET_PAGE", TAG_PERSONAL = "FRAG_PERSONAL", TAG_MENU = "FRAG_BOOK_SET_MENU";
    /** The two pages the activity switches between. */
    private static final String PAGE_CLASS = "com.bravano.vvportal.fragment.BookSetPageFragment",
            PERSONAL_CLASS = "com.bravano.vvportal.fragment.PersonalFragment";

    /** Page actions the host passes to the book set page. */
    public interface EventListener {
        void onMenuClick();

        /** The app settings changed: the page asks the host to rebuild itself. */
        void onActivityRefresh();

        /** Back on the page: re-read the stored book sets. */
        void onReloadData();
    }

    /** Header changes the host passes to the book set page. */
    public interface DataListener {
        void onHeaderUpdated();

        void onHeaderChanged();
    }

    /** The book sets shown, the page of each pager (by channel id) and the blurred covers. */
    public static class BookSetData {
        /**
         * Guarded by the object's lock. Readers get a copy, so a page iterating its list is not
         * affected by a later setBookSets.
         */
        private final ArrayList<Channel> bookSets = new ArrayList<>();
        /**
         * Null until the page saves positions. Unlike the list and the bitmap map, it is read and
         * written without the lock.
         */
        private SparseIntArray pagerPositions;
        /**
         * Keyed by cover url. Nothing here removes entries, so each blurred cover stays for the
         * life of this object.
         */
        private final HashMap<String, Bitmap> blurBitmaps = new HashMap<>();

        public synchronized ArrayList<Channel> getBookSets() {
            return new ArrayList<>(bookSets);
        }

        /**
         * Package-private, so only this activity's receiver replaces the list. A null argument
         * leaves the list empty rather than null.
         */
        synchronized void setBookSets(ArrayList<Channel> channels) {
            bookSets.clear();
            if (channels != null) bookSets.addAll(channels);
        }

        public SparseIntArray getPagerPositions() {
            return pagerPositions;
        }

        public void savePagerPositions(SparseIntArray positions) {
            pagerPositions = positions;
        }

        public synchronized Bitmap getBlurBitmap(String url) {
            return blurBitmaps.get(url);
        }

        public synchronized void putBlurBitmap(Bitmap bitmap, String url) {
            blurBitmaps.put(url, bitmap);
        }
    }

    /** 0 the package cover page, otherwise a package's content page. */
    public int pageType;
    /** Tags this activity's requests, so they can be dropped when it goes. */
    public String requestTag;

    private EventListener eventListener;
    private DataListener dataListener;
    private final BookSetData bookSetData = new BookSetData();
    private final StoreDataResponder dataResponder = new StoreDataResponder();
    private int appType;
    private View pageContainer, personalContainer, loadingView;

    /**
     * Registered in onCreate for two actions: the page's request, and the worker's answer tagged
     * with requestTag. Answers under other activities' tags never reach it.
     */
    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When the page asks, the worker loads page 5 under this activity's tag. All three
            // flags default to false when absent, whereas BookStoreActivity's receiver defaults
            // the stored-rows flag to true.
            if ("get_book_set_data".equals(action)) {
                // Stored rows are read only when asked; otherwise the rows already read are sent again.
                PageDataWorker.getInstance().loadPage(BOOK_SET_PAGE_ID, requestTag,
                        intent.getBooleanExtra("bundle_key_whether_get_db_data", false),
                        intent.getBooleanExtra("bundle_key_whether_clear_pager_position_array", false),
                        intent.getBooleanExtra("bundle_key_whether_scroll_rv", false));
            } else if (("return_page_data" + requestTag).equals(action)) {
                // The channels are read from the shared Channel cache that the worker filled, not
                // from the intent.
                bookSetData.setBookSets(Channel.getCache().getChannels(BOOK_SET_PAGE_ID));
                loadingView.setVisibility(View.GONE);
                Intent reply = new Intent("return_book_set_data");
                // putExtras copies every extra of the worker's answer, so whatever the worker put
                // there reaches the page unchanged under the new action.
                reply.putExtras(intent);
                LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_set);
        pageType = getIntent().getIntExtra(EXTRA_PAGE_TYPE, 0);
        // A fresh start builds the tag from the class name and the current time, so a cover page
        // and a content page listen for different answers. A recreated activity takes the saved
        // tag back, so it still hears answers to requests made before.
        requestTag = savedInstanceState == null ? getClass().getSimpleName() + System.currentTimeMillis()
                : savedInstanceState.getString("key_frag_volley_tag");
        // A snapshot of the app type at creation. onAppInfoLoaded compares the newer value against
        // it.
        appType = VVPApplication.instance.appInfo.type;
        containerId = R.id.fl_personal_panel;
        pageContainer = findViewById(R.id.fl_book_set_page);
        personalContainer = findViewById(R.id.fl_book_set_personal);
        loadingView = findViewById(R.id.pb_book_set_loading);
        findViewById(R.id.btn_book_set_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) eventListener.onMenuClick();
            }
        });

        // The receiver is registered before the page fragment is added, so the page's first
        // request is heard.
        IntentFilter filter = new IntentFilter("get_book_set_data");
        filter.addAction("return_page_data" + requestTag);
        LocalBroadcastManager.getInstance(this).registerReceiver(dataReceiver, filter);
        // The shared responder answers other pages' data requests while this activity lives;
        // onDestroy unregisters it.
        dataResponder.register(this);

        // On recreation, the FragmentManager restores the page fragment itself. Adding it again
        // would put a second page in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.fl_book_set_page, Fragment.instantiate(this, PAGE_CLASS), TAG_PAGE).commit();
        }
        // Restores the saved mode without animation; a fresh start gives false, the book set page.
        // This first call also adds the personal fragment.
        switchPersonalMode(savedInstanceState != null && savedInstanceState.getBoolean("key_personal_mode"), false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that the recreated activity keeps its tag, and its receiver filter matches
        // answers to requests already made.
        outState.putString("key_frag_volley_tag", requestTag);
        outState.putBoolean("key_personal_mode", isPersonalMode());
    }

    @Override
    protected void onDestroy() {
        // Undoes the registrations from onCreate, then cancels requests still tagged with
        // requestTag, so no answer is processed for this instance.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dataReceiver);
        dataResponder.unregister(this);
        VVPApplication.instance.cancelRequests(requestTag);
        super.onDestroy();
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    public BookSetData getBookSetData() {
        return bookSetData;
    }

    /** The page's data round is over: the loading mark goes. */
    public void onPageDataFinished() {
        loadingView.setVisibility(View.GONE);
    }

    /** New app info: a changed app type rebuilds the page, otherwise only its header is redrawn. */
    public void onAppInfoLoaded() {
        // Suppose the type was 1 at creation. A new type of 2 calls onActivityRefresh, while a
        // type still 1 only calls onHeaderUpdated. A missing listener means nothing happens.
        if (VVPApplication.instance.appInfo.type != appType) {
            if (eventListener != null) eventListener.onActivityRefresh();
        } else if (dataListener != null) {
            dataListener.onHeaderUpdated();
        }
    }

    public void refreshPage() {
        // recreate goes through onSaveInstanceState, so requestTag and the personal mode carry
        // over to the rebuilt activity.
        recreate();
    }

    public void openMenu() {
        // The tag lookup keeps a single menu open. The activity listens for the menu's two
        // choices.
        if (getFragmentManager().findFragmentByTag(TAG_MENU) == null) {
            BookSetMenuDialog menu = BookSetMenuDialog.newInstance();
            menu.setListener(this);
            menu.show(getFragmentManager(), TAG_MENU);
        }
    }

    @Override
    public void onPrimarySelected() {
        switchPersonalMode(false, true);
    }

    @Override
    public void onPersonalSelected() {
        switchPersonalMode(true, true);
        // The personal page, made at the start, shows the member as it is now.
        ((BaseFragment) getFragmentManager().findFragmentByTag(TAG_PERSONAL)).refreshContent();
    }

    /**
     * Shows the personal page or the book set page. The personal page is added at the start, so
     * that it answers a session ended on another device whichever page is shown.
     */
    @Override
    public void switchPersonalMode(boolean personal, boolean anim) {
        super.switchPersonalMode(personal, anim);
        Fragment personalPage = getFragmentManager().findFragmentByTag(TAG_PERSONAL);
        // Added once per activity. After recreation, the restored fragment is found by its tag and
        // not added again.
        if (personalPage == null) {
            getFragmentManager().beginTransaction().add(R.id.fl_book_set_personal, Fragment.instantiate(this, PERSONAL_CLASS), TAG_PERSONAL).commit();
        }
        // Exactly one of the two containers is visible at any time.
        personalContainer.setVisibility(personal ? View.VISIBLE : View.GONE);
        pageContainer.setVisibility(personal ? View.GONE : View.VISIBLE);
        // Returning to the book set page reloads its data, but only once the page has registered
        // both listeners.
        if (!personal && dataListener != null && eventListener != null) eventListener.onReloadData();
    }

    /** A book's detail opens over the whole screen (the page shown and its menu button). */
    @Override
    public int getPageContainerId() {
        // The window's root content view lies above both containers, so pages added there cover
        // the whole screen.
        return android.R.id.content;
    }

    /** A book's category link: the category's page over the whole screen, as in the store; its books open their detail. */
    @Override
    public void openCategory(int categoryId, String identifier, int mode, String name, Channel channel) {
        // The Category is built from the id and name only. Unlike in BookStoreActivity, it gets no
        // children from the channel.
        Category category = new Category();
        category.id = categoryId;
        category.name = name;
        // Back from the category uses the inherited popCallback. A book tap opens its detail with
        // the book's id and type.
        FragmentNavigator.addCategoryFragment(getFragmentManager(), getPageContainerId(), category, popCallback,
                new BookItemListener() {
                    @Override
                    public void onBookClick(BookItem book) {
                        openBookDetail(book.id, book.type);
                    }
                }, bookmarkListener, channel);
    }

    /** A series of the page opens in a content page of its own. */
    public void openSeries(Channel channel, Series series) {
        // Each series gets a new BookSetActivity with page type 1 and the channel and series as
        // extras. The new instance makes its own requestTag.
        Intent intent = new Intent(this, BookSetActivity.class);
        intent.putExtra(EXTRA_PAGE_TYPE, 1);
        intent.putExtra("extra_book_set_channel", channel);
        intent.putExtra("extra_book_set_series", series);
        startActivity(intent);
    }

    /** A package opens in a content page of its own, with what the page knows of it. */
    public void openBookSet(int position, int groupPosition, int cId, String cIdentifier, String cName, String cImgUrl,
                            int seriesId, String seriesName, ArrayList<PeriodGoods> pgs, String accessUrl, String intro) {
        // The new content page gets every argument as an extra; this activity keeps none of them.
        Intent intent = new Intent(this, BookSetActivity.class);
        intent.putExtra(EXTRA_PAGE_TYPE, 1);
        intent.putExtra("extra_book_set_position", position);
        intent.putExtra("extra_book_set_group_position", groupPosition);
        intent.putExtra("extra_book_set_category_id", cId);
        intent.putExtra("extra_book_set_category_identifier", cIdentifier);
        intent.putExtra("extra_book_set_category_name", cName);
        intent.putExtra("extra_book_set_category_image", cImgUrl);
        intent.putExtra("extra_book_set_series_id", seriesId);
        intent.putExtra("extra_book_set_series_name", seriesName);
        intent.putExtra("extra_book_set_period_goods", pgs);
        intent.putExtra("extra_book_set_access_url", accessUrl);
        intent.putExtra("extra_book_set_intro", intro);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back in personal mode never leaves the activity. It pops one back stack entry or, when
        // the stack is empty, switches to the book set page.
        if (isPersonalMode()) {
            // An open personal sub-page closes first; then the book set page comes back.
            if (getFragmentManager().getBackStackEntryCount() > 0) getFragmentManager().popBackStack();
            else switchPersonalMode(false, true);
            return;
        }
        super.onBackPressed();
    }
}
