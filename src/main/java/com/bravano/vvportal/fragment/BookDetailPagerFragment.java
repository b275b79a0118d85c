/*
 * Shows one page of up to five book cards from a list of BookItem passed in the arguments: three
 * cards on normal screens and five when ScreenUtil reports a large screen. onCreate reads the list
 * and pixel sizes and allocates five-slot arrays. onCreateView binds the slots that exist in the
 * layout, fills covers, titles and type flags, then attaches click handling. Slots at or past the
 * book count are hidden, and slots missing on small screens stay null and are skipped. A click
 * maps the slot's view id back to a list index and hands that book to the BookClickListener.
 */
package com.bravano.vvportal.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.listener.BookClickListener;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.filecache.BookTypes;
import com.bravano.vvportal.filecache.CourseMenuUtil;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.imagecache.DeviceUtil;

import java.util.ArrayList;

public class BookDetailPagerFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Deserialized from the "data" argument; slot i shows books.get(i).
     */
    private ArrayList<BookItem> books;
    private BookClickListener listener;
    /**
     * Size of books, or 0 when the argument is missing, which leaves every slot hidden.
     */
    private int bookCount;

    private int bookWidth;
    private int bookHeight;
    private int shadowWidth;
    private int shadowHeight;
    /**
     * True only when every book passes BookTypes.isTwoToFour; recomputed in updatePages.
     */
    private boolean allCoversCached;

    /**
     * These five-entry arrays are indexed by slot; entries for slots absent from the layout stay
     * null.
     */
    private View[] bookViews;
    private View[] cardViews;
    private NetworkImageView[] coverViews;
    private TextView[] titleViews;
    private ImageView[] typeFlagViews;

    /**
     * 初始化
     */
    public static BookDetailPagerFragment newInstance(ArrayList<BookItem> books) {
        BookDetailPagerFragment fragment = new BookDetailPagerFragment();
        Bundle args = new Bundle();
        args.putSerializable("data", books);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 更新分页列表
     */
    private void updatePages() {
        // 隐藏未使用书籍
        for (int i = 4; i >= bookCount; i--) {
            // Walks down from the last slot to bookCount: with 2 books it hides slots 4, 3 and 2,
            // and with 5 books it hides none.
            View bookView = bookViews[i];
            if (bookView != null) {
                bookView.setVisibility(View.INVISIBLE);
            }
        }

        // 检查是否全部书籍都属于该类型
        allCoversCached = true;
        // One book that fails isTwoToFour sets the flag to false for the whole page.
        for (int i = 0; i < bookCount; i++) {
            if (!BookTypes.isTwoToFour(books.get(i).type)) {
                allCoversCached = false;
            }
        }

        // 显示书籍
        for (int i = 0; i < bookCount; i++) {
            NetworkImageView coverView = coverViews[i];
            TextView titleView = titleViews[i];
            ImageView typeFlagView = typeFlagViews[i];
            // A book whose slot is not in the layout, such as a fourth book on a small screen, is
            // not shown.
            if (coverView != null && titleView != null) {
                BookItem book = books.get(i);

                // 设置封面
                String coverUrl = DeviceUtil.getCoverUrl(book.type, book.companyIdentifier, book.identifier, book.coverUrl, false);
                // The URL is built by DeviceUtil.getCoverUrl from the book's type and identifiers,
                // and the type is also passed to the image load.
                DeviceUtil.loadImage(coverView, coverUrl, book.type);

                // 设置书名
                ViewTextHelper.setTextOrEmpty(titleView, book.name);

                // 设置封面尺寸
                resizeCover(book, coverView);

                // 设置类型标签
                CourseMenuUtil.setTypeFlag(typeFlagView, book.typeFlag);
            }
        }

        // 如果全部书籍都属于该类型，卡片宽高都使用阴影宽度
        if (allCoversCached) {
            // Every card, hidden ones included, becomes a square shadowWidth pixels on a side;
            // otherwise cards keep their layout size.
            for (View cardView : cardViews) {
                if (cardView != null) {
                    ViewGroup.LayoutParams lp = cardView.getLayoutParams();
                    lp.width = shadowWidth;
                    lp.height = shadowWidth;
                }
            }
        }
    }

    /**
     * 绑定视图
     */
    private void bindViews(View rootView) {
        bookViews[0] = rootView.findViewById(R.id.book_detail_pager_book1);
        bookViews[1] = rootView.findViewById(R.id.book_detail_pager_book2);
        bookViews[2] = rootView.findViewById(R.id.book_detail_pager_book3);

        // Slots 4 and 5 are looked up only on large screens; elsewhere they stay null in every
        // array.
        if (ScreenUtil.isLargeScreen()) {
            bookViews[3] = rootView.findViewById(R.id.book_detail_pager_book4);
            bookViews[4] = rootView.findViewById(R.id.book_detail_pager_book5);
        }

        for (int i = 0; i < bookViews.length; i++) {
            View bookView = bookViews[i];
            if (bookView != null) {
                // Children are looked up inside each slot because the same ids repeat in every
                // slot.
                coverViews[i] = (NetworkImageView) bookView.findViewById(R.id.iv_book_detail_pager);
                titleViews[i] = (TextView) bookView.findViewById(R.id.tv_book_detail_pager);
                typeFlagViews[i] = (ImageView) bookView.findViewById(R.id.iv_book_type_flag);
                cardViews[i] = bookView.findViewById(R.id.rl_book_detail_pager_card);
            }
        }
    }

    /**
     * 调整封面尺寸
     */
    private void resizeCover(BookItem book, NetworkImageView coverView) {
        // 该类型书籍的高度与宽度相同
        int bookHeight = BookTypes.isTwoToFour(book.type) ? bookWidth : this.bookHeight;
        // Covers for isTwoToFour types become square, bookWidth by bookWidth; other types get
        // bookWidth by bookHeight, all in pixels.
        ViewGroup.LayoutParams lp = coverView.getLayoutParams();
        lp.width = bookWidth;
        lp.height = bookHeight;
    }

    /**
     * 设置监听器
     */
    private void bindClicks() {
        for (View bookView : bookViews) {
            if (bookView != null) {
                bookView.setOnClickListener(this);
            }
        }
    }

    @Override
    protected void onContextAttached(Context context) {
    }

    /**
     * 设置点击监听器
     */
    public void setListener(BookClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (!ClickUtil.isFastClick()) {
            // Only visible slots, which are below bookCount, take taps (INVISIBLE views receive
            // none), so books.get stays in range.
            int bookIndex;
            switch (v.getId()) {
            case R.id.book_detail_pager_book1:
            default:
                // An id that matches no slot falls back to index 0.
                bookIndex = 0;
                break;
            case R.id.book_detail_pager_book2:
                bookIndex = 1;
                break;
            case R.id.book_detail_pager_book3:
                bookIndex = 2;
                break;
            case R.id.book_detail_pager_book4:
                bookIndex = 3;
                break;
            case R.id.book_detail_pager_book5:
                bookIndex = 4;
                break;
            }
            // 回调被点击的书籍
            BookItem book = books.get(bookIndex);
            listener.onBookClick(book);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Unchecked cast of the serialized list; a missing argument leaves books null and
            // bookCount at 0.
            books = (ArrayList<BookItem>) args.getSerializable("data");
            if (books != null) {
                bookCount = books.size();
            }
        }

        Resources resources = getResources();
        // Dimension resources are converted to whole pixels.
        bookWidth = resources.getDimensionPixelSize(R.dimen.book_detail_pager_book_width);
        bookHeight = resources.getDimensionPixelSize(R.dimen.book_detail_pager_book_height);
        shadowWidth = resources.getDimensionPixelSize(R.dimen.book_detail_pager_book_width_shadow);
        shadowHeight = resources.getDimensionPixelSize(R.dimen.book_detail_pager_book_height_shadow);

        // Sized for the largest layout; smaller layouts fill only the first three entries.
        bookViews = new View[5];
        titleViews = new TextView[5];
        coverViews = new NetworkImageView[5];
        typeFlagViews = new ImageView[5];
        cardViews = new View[5];
        allCoversCached = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加载布局
        View rootView = inflater.inflate(R.layout.fragment_book_detail_pager, container, false);
        // 绑定视图
        bindViews(rootView);
        // 更新分页列表
        updatePages();
        // 设置监听器
        bindClicks();
        // 禁止穿透事件
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes all touches so that they do not pass to views underneath.
                return true;
            }
        });
        return rootView;
    }

}
