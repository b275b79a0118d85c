/*
 * Shows the info section of a book's detail page. It holds an intro collapsed to three lines with
 * a "more" button, bookmark tags, a pager of related books, and a block of book details. The
 * BookInfo comes from the arguments, from saved state, or later from updateGoodsDetail, and
 * bindDetail posts all binding to a main-thread Handler. expanded and the detail survive
 * recreation through onSaveInstanceState. onDestroy clears pending posts, including the intro's
 * layout retry loop. Category and bookmark taps are passed to listeners supplied with
 * setListeners.
 */
package com.bravano.vvportal.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.customview.FlowLayout;
import com.bravano.vvportal.entity.BookInfo;
import com.bravano.vvportal.filecache.CourseMenuUtil;
import com.bravano.vvportal.listener.BookClickListener;
import com.bravano.vvportal.listener.BookmarkListener;
import com.bravano.vvportal.listener.CategoryListener;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.adapter2.PackagePagerAdapter;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.worker.DetailWorker;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.viewpagerindicator.CirclePageIndicator;

public class GoodsDetailBookInfoFragment extends BaseFragment implements View.OnClickListener {
    private TextView introText;
    private ImageView moreButton;

    private View infoLayout1;
    private TextView bookmarkText;
    private FlowLayout flowLayout;

    private View infoLayout2;
    private TextView moreBooksText;
    private View moreBooksLayout;
    private ViewPager relatedPager;
    private CirclePageIndicator relatedIndicator;

    private View infoLayout3;
    private TextView moreDetailText;
    private View moreDetailLayout;
    private TextView publisherRightText;
    private TextView sizeText;
    private TextView numText;
    private TextView pageText;
    private TextView categoryText;
    private TextView validPeriodText;

    /**
     * True once the intro is shown in full. It starts true on tablets, so the intro never
     * collapses there. It is saved with instance state.
     */
    private boolean expanded;
    private Handler handler;

    private BaseActivity bookStoreActivity;

    private BookClickListener bookClickListener;
    private BookmarkListener bookmarkListener;
    private CategoryListener categoryListener;

    private BookInfo goodsDetail;

    public static GoodsDetailBookInfoFragment newInstance(BookInfo goodsDetail) {
        Bundle args = new Bundle();
        // The argument key "2" is separate from the saved-state keys "1" and "3".
        args.putSerializable("2", goodsDetail);
        GoodsDetailBookInfoFragment goodsDetailBookInfoFragment = new GoodsDetailBookInfoFragment();
        goodsDetailBookInfoFragment.setArguments(args);
        return goodsDetailBookInfoFragment;
    }

    /**
     * Does nothing while goodsDetail is null, and updateGoodsDetail triggers it again later. The
     * third block is hidden only when the bookmarks, intro and related books are all empty, so any
     * one of them being present keeps it visible.
     */
    private void bindDetail() {
        if (goodsDetail != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    boolean isIntroEmpty = bindIntro(goodsDetail);
                    adjustIntroLines();

                    boolean isRelateEmpty = bindRelatedBooks(goodsDetail);
                    boolean isBookmarkEmpty = DetailWorker.bindBookmarkViews(goodsDetail, bookStoreActivity, flowLayout, infoLayout1, bookmarkText, GoodsDetailBookInfoFragment.this);

                    if (isBookmarkEmpty && isIntroEmpty && isRelateEmpty) {
                        infoLayout3.setVisibility(View.GONE);
                    } else {
                        infoLayout3.setVisibility(View.VISIBLE);
                    }

                    Resources res = getResources();

                    CourseMenuUtil.setMoreDetail(moreDetailText, goodsDetail, res);
                    CourseMenuUtil.setBookDetails(pageText, numText, sizeText, publisherRightText, categoryText, validPeriodText, goodsDetail, res);
                }
            });
        }
    }

    /**
     * Runs after the arguments are read, so a saved detail overrides the one in the arguments.
     * This keeps a detail that arrived later through updateGoodsDetail.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            expanded = savedInstanceState.getBoolean("1");
            goodsDetail = (BookInfo) savedInstanceState.getSerializable("3");
        }
    }

    private void bindViews(View rootView) {
        introText = rootView.findViewById(R.id.tv_goods_detail_book_info_intro);
        moreButton = rootView.findViewById(R.id.iv_goods_detail_book_more);

        infoLayout1 = rootView.findViewById(R.id.bl_goods_detail_book_info_1);
        bookmarkText = rootView.findViewById(R.id.tv_goods_detail_book_bookmark);
        flowLayout = rootView.findViewById(R.id.flow_layout_goods_detail_book);

        infoLayout2 = rootView.findViewById(R.id.bl_goods_detail_book_info_2);
        moreBooksText = rootView.findViewById(R.id.tv_goods_detail_book_more_book);
        moreBooksLayout = rootView.findViewById(R.id.rl_goods_detail_book_more_book);
        relatedPager = rootView.findViewById(R.id.pager_goods_detail_book_relative);
        relatedIndicator = rootView.findViewById(R.id.indicator_goods_detail_book_relative);

        infoLayout3 = rootView.findViewById(R.id.bl_goods_detail_book_info_3);
        moreDetailText = rootView.findViewById(R.id.tv_goods_detail_book_more_detail);
        moreDetailLayout = rootView.findViewById(R.id.rl_goods_detail_book_more_detail);
        publisherRightText = rootView.findViewById(R.id.tv_goods_detail_publish_right);
        sizeText = rootView.findViewById(R.id.tv_goods_detail_book_size);
        numText = rootView.findViewById(R.id.tv_goods_detail_book_num);
        pageText = rootView.findViewById(R.id.tv_goods_detail_book_page);
        categoryText = rootView.findViewById(R.id.tv_goods_detail_book_category);
        validPeriodText = rootView.findViewById(R.id.tv_goods_detail_book_valid_period);
    }

    private void initViews() {
        moreBooksText.setVisibility(View.GONE);
        moreBooksLayout.setVisibility(View.GONE);

        infoLayout1.setVisibility(View.GONE);
        infoLayout2.setVisibility(View.GONE);
        infoLayout3.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);
        categoryText.setOnClickListener(this);

        moreButton.setOnClickListener(this);
    }

    /**
     * getLineCount is 0 until the TextView is laid out, so the check re-posts itself until a count
     * is available. More than 3 lines clamps the intro to 3 and shows the more button. For
     * example, 5 lines show 3 plus the button, while 2 lines expand at once and set expanded.
     */
    private void adjustIntroLines() {
        if (!expanded) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int lineNum = introText.getLineCount();
                    if (lineNum > 3) {
                        introText.setMaxLines(3);
                        moreButton.setVisibility(View.VISIBLE);
                    } else if (lineNum == 0 && introText.getVisibility() == View.VISIBLE) {
                        // not laid out yet, check again later (a hidden intro never is)
                        handler.post(this);
                    } else {
                        expandIntro();
                    }
                }
            });
        } else {
            expandIntro();
        }
    }

    /**
     * relatedBooks must not be null, since size() is called directly. The indicator appears only
     * when the count exceeds maxRowNumber (3 on phones, 5 on tablets). For example, 4 related
     * books show the indicator on a phone but hide it on a tablet.
     */
    private boolean bindRelatedBooks(BookInfo goodsDetail) {
        boolean isRelateEmpty;
        int relatedVStoreNum = goodsDetail.relatedBooks.size();

        if (relatedVStoreNum != 0) {
            isRelateEmpty = false;

            moreBooksText.setVisibility(View.VISIBLE);
            moreBooksLayout.setVisibility(View.VISIBLE);
            infoLayout2.setVisibility(View.VISIBLE);

            int maxRowNumber = 3;
            if (ScreenUtil.isTablet()) maxRowNumber = 5;

            // The adapter gets the child fragment manager, so its pages are tied to this fragment
            // rather than to the activity.
            PackagePagerAdapter pagerAdapter = new PackagePagerAdapter(getChildFragmentManager(), goodsDetail.relatedBooks, maxRowNumber, bookClickListener);
            relatedPager.setAdapter(pagerAdapter);
            relatedIndicator.setViewPager(relatedPager);

            if(relatedVStoreNum <= maxRowNumber) {
                relatedIndicator.setVisibility(View.GONE);
            } else {
                relatedIndicator.setVisibility(View.VISIBLE);
            }
        } else {
            isRelateEmpty = true;

            moreBooksText.setVisibility(View.GONE);
            moreBooksLayout.setVisibility(View.GONE);
            infoLayout2.setVisibility(View.GONE);
        }
        return isRelateEmpty;
    }

    /**
     * Setting expanded keeps later rebinds and restored state from collapsing the intro again.
     */
    private void expandIntro() {
        expanded = true;
        introText.setMaxLines(Integer.MAX_VALUE);
        moreButton.setVisibility(View.GONE);
    }

    /**
     * Returns true when the description is null or empty. A hidden intro is also what stops
     * adjustIntroLines from re-posting.
     */
    private boolean bindIntro(BookInfo goodsDetail) {
        boolean isIntroEmpty;
        if (TextUtils.isEmpty(goodsDetail.description)) {
            isIntroEmpty = true;
            introText.setVisibility(View.GONE);
        } else {
            isIntroEmpty = false;
            ViewTextHelper.setTextOrEmpty(introText, goodsDetail.description);
            introText.setVisibility(View.VISIBLE);
        }
        return isIntroEmpty;
    }

    @Override
    protected void onContextAttached(Context context) {
        // Hosted by the store or by the book set home, whose books open their detail too.
        bookStoreActivity = (BaseActivity) context;
    }

    public void setListeners(BookClickListener bookClickListener, BookmarkListener bookmarkListener, CategoryListener categoryListener) {
        this.bookClickListener = bookClickListener;
        this.bookmarkListener = bookmarkListener;
        this.categoryListener = categoryListener;
    }

    public void updateGoodsDetail(BookInfo goodsDetail) {
        // Replaces the detail, which is also the one saved with instance state, and rebinds every
        // section.
        this.goodsDetail = goodsDetail;
        bindDetail();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_goods_detail_book_more:
                // The more button only expands, and there is no collapse back to three lines.
                if (!expanded) expandIntro();
                break;
            case R.id.tv_goods_detail_book_category:
                // Needs both the listener and a detail. Otherwise the tap is only logged as an
                // error.
                if (categoryListener != null && goodsDetail != null) {
                    categoryListener.openCategory(goodsDetail.categoryId, "", 1, goodsDetail.categoryName, null);
                } else {
                    ErrorLogger.log(new IllegalAccessException(""));
                }
                break;
            // The bookmark views bound through DetailWorker receive this fragment as their click
            // handler. The clicked TextView's text is passed on as the bookmark, and empty text is
            // ignored.
            case R.id.book_detail_book_mark:
                // 点击书签跳转
                if (ServerApi.isNetworkAvailable()) {
                    String bookMark = ((TextView) v).getText().toString();
                    if (!TextUtils.isEmpty(bookMark)) {
                        bookmarkListener.onBookmarkClick(bookMark);
                    }
                } else {
                    bookStoreActivity.showNetworkError();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate on the main thread, so every posted bind runs on the UI thread.
        handler = new Handler();
        // The tablet default is set first, then the arguments are read, and restoreState can
        // override both.
        expanded = ScreenUtil.isTablet();

        Bundle args = getArguments();
        if (args != null) {
            goodsDetail = (BookInfo) args.getSerializable("2");
        }

        restoreState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_goods_detail_book_info, container, false);

        bindViews(view);
        initViews();
        bindDetail();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes pending binds and the adjustIntroLines retry so none of them touch views after
        // destruction.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Key "3" holds the latest detail, so restoreState prefers it over the argument stored
        // under "2".
        outState.putBoolean("1", expanded);
        outState.putSerializable("3", goodsDetail);
    }
}
