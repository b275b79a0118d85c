package com.bravano.vvportal.viewer.activity;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.viewer.ViewerItem;
import com.bravano.vvportal.viewer.pdf.PageDataLoader;
import com.bravano.vvportal.viewer.pdf.PdfPageFragment;
import com.bravano.vvportal.viewer.pdf.info.PdfPageInfo;
import com.bravano.vvportal.viewer.pdf.search.SearchFragment;
import com.bravano.vvportal.viewer.questionbank.section.QuestionSection;

import java.util.HashMap;

/**
 * The pdf reader: shows a book's pages, loads the book record with its questions, and hosts the
 * search popup and the audio seek dialog of the page's audio links.
 */
public class BookActivity extends ViewerBaseActivity implements SearchFragment.SearchHostListener {

    /** Broadcast by the audio link player with its position; the seek dialog follows it too. */
    private static final String ACTION_AUDIO_PROGRESS = "com.bravano.vvportal.viewer.media.audio.progress.response";
    /** Sent to the audio link player to seek. */
    private static final String ACTION_AUDIO_SEEK = "com.bravano.vvportal.viewer.media.audio.seek.request";

    public ViewerItem viewerState = new ViewerItem();
    public PdfPageInfo pageInfo;
    public HashMap<String, QuestionSection> questionMap;

    private int bookId;
    private TextView pageText;
    private PdfPageFragment pageFragment;
    private SearchFragment searchFragment;
    private BroadcastReceiver audioReceiver;
    /** The last position report of the audio link in play: offset, time, duration, ratio, link, url index. */
    private String[] audioParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);
        bookId = getIntent().getIntExtra("KEY_BOOK_ID", -1);
        pageInfo = loadPageInfo(bookId, savedInstanceState == null
                ? getIntent().getIntExtra("KEY_PAGE_NO", 1) : savedInstanceState.getInt("KEY_PAGE_NO", 1));
        pageText = (TextView) findViewById(R.id.tv_book_page);
        findViewById(R.id.btn_book_quit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_book_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearch();
            }
        });

        pageFragment = (PdfPageFragment) getFragmentManager().findFragmentByTag("tag_frag_pdf_page");
        searchFragment = (SearchFragment) getFragmentManager().findFragmentByTag("tag_frag_pdf_search");
        if (pageFragment == null) {
            pageFragment = PdfPageFragment.newInstance();
            getFragmentManager().beginTransaction().add(R.id.frag_container_pdf_page, pageFragment, "tag_frag_pdf_page").commit();
        }
        showPageNumber();

        if (pdfTask == null) loadBookData();

        audioReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                audioParams = new String[]{
                        String.valueOf(intent.getIntExtra("KEY_AUDIO_PARAM_START_OFFSET", 0)),
                        String.valueOf(intent.getIntExtra("KEY_AUDIO_PARAM_CURRENT_TIME", 0)),
                        String.valueOf(intent.getIntExtra("KEY_AUDIO_PARAM_DURATION", 0)),
                        String.valueOf(intent.getFloatExtra("KEY_AUDIO_PARAM_TIME_RATIO", 1f)),
                        String.valueOf(intent.getIntExtra("KEY_AUDIO_PARAM_LINK_ID", 0)),
                        String.valueOf(intent.getIntExtra("KEY_AUDIO_PARAM_URL_INDEX", 0))};
            }
        };
        BroadcastHelper.registerReceiver(audioReceiver, new IntentFilter(ACTION_AUDIO_PROGRESS));
    }

    /** The book's info row with the page display state of this screen. */
    private static PdfPageInfo loadPageInfo(int bookId, int pageNo) {
        DatabaseHelper db = ExtraDbSessionHolder.getInstance().openDatabase();
        PdfPageInfo info;
        try {
            info = BookDao2.getInstance().getBookInfo(db, bookId);
        } finally {
            ExtraDbSessionHolder.getInstance().closeDatabase();
        }
        if (info == null) {
            info = new PdfPageInfo(bookId, 0, 0, 0L, 0, 0, 0, "", "", 0, 0, 0, 0, "", "", 0, 0L, "", "", "", "", "",
                    "", 0, 0, 0, 0, 0, 0L, 0);
        }
        info.totalPages = info.pageCount;
        info.currentPageNo = Math.max(1, Math.min(pageNo, Math.max(1, info.pageCount)));
        info.startPage = 1;
        info.oddNumber = true;
        info.singlePageOnly = !ScreenUtil.isDoublePage();
        info.pageWidth = ScreenUtil.getScreenWidth();
        info.pageHeight = ScreenUtil.getScreenHeight();
        info.thumbPathFormat = FileCacheHelper.getHdImgPathTemplate(bookId);
        info.packageName = info.bigPdfUrl;
        info.packageKey = info.bigPdfUrl;
        info.searchKeyword = "";
        return info;
    }

    /** Loads the book record and, for a signed-in member, the questions of the book. */
    private void loadBookData() {
        pdfTask = new PageDataLoader(this, bookId, 0, true);
        getDataFragment().setPdfTask(pdfTask);
        pdfTask.executeOnExecutor(VVPApplication.instance.executor);
    }

    private void showPageNumber() {
        pageText.setText(pageInfo.currentPageNo + "/" + pageInfo.totalPages);
        pageInfo.leftPage = pageInfo.currentPageNo;
        pageInfo.rightPage = pageInfo.singlePageOnly ? pageInfo.currentPageNo : pageInfo.currentPageNo + 1;
    }

    private void showSearch() {
        pageInfo.searchShown = true;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (searchFragment == null) {
            searchFragment = SearchFragment.newInstance();
            transaction.add(R.id.frag_container_search, searchFragment, "tag_frag_pdf_search");
        } else {
            transaction.show(searchFragment);
        }
        transaction.commit();
    }

    /** Closes the popups over the pages. */
    public void closeMenus() {
        if (searchFragment != null && pageInfo.searchShown) searchFragment.hidePopup();
    }

    /** The six position values of the audio link in play, or null when none has reported. */
    public String[] getAudioProgressParams() {
        return audioParams;
    }

    /** Asks the audio link player to play link linkId (url urlIndex) from absTimeMs. */
    public void seekAudio(int absTimeMs, int linkId, int urlIndex) {
        Intent intent = new Intent(ACTION_AUDIO_SEEK);
        intent.putExtra("KEY_AUDIO_PARAM_CURRENT_TIME", absTimeMs);
        intent.putExtra("KEY_AUDIO_PARAM_LINK_ID", linkId);
        intent.putExtra("KEY_AUDIO_PARAM_URL_INDEX", urlIndex);
        BroadcastHelper.sendBroadcast(intent);
    }

    @Override
    public void gotoPage(int pageNo) {
        if (pageNo < 1 || pageNo > pageInfo.totalPages) return;
        pageInfo.currentPageNo = pageNo;
        lastPageIndex = pageNo;
        showPageNumber();
        if (pageFragment != null && pageFragment.isAdded()) pageFragment.showPage(pageNo);
    }

    @Override
    public void onSearchClosed() {
        getDataFragment().clearCurrentSearchResult();
    }

    @Override
    public boolean isPageShown(int pageNo) {
        return pageNo == pageInfo.leftPage || pageNo == pageInfo.rightPage;
    }

    @Override
    public void markSearchPage(int pageNo) {
        if (pageFragment != null && pageFragment.isAdded()) pageFragment.showPage(pageInfo.currentPageNo);
    }

    @Override
    protected void onLoginSuccess() {
        viewerState.limitedAccess = false;
        loadBookData();
    }

    @Override
    public void onBookDataReady(BookItem bookItem) {
        viewerState.book = bookItem;
    }

    @Override
    protected void onItemPurchased(int id, int type) {
        if (id == bookId) {
            viewerState.limitedAccess = false;
            loadBookData();
        }
    }

    @Override
    public void onDataReady(BookItem pageData, Object extraData, int type, boolean enabled,
                            HashMap<Integer, Boolean> questionAnswerMap, HashMap<String, QuestionSection> questionMap) {
        clearPdfTask();
        if (pageData != null) viewerState.book = pageData;
        if (questionAnswerMap != null) pageInfo.checkedPages = questionAnswerMap;
        this.questionMap = questionMap;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("KEY_PAGE_NO", pageInfo.currentPageNo);
    }

    @Override
    protected void onDestroy() {
        BroadcastHelper.unregisterReceiver(audioReceiver);
        if (isFinishing()) releaseViewer();
        super.onDestroy();
    }
}
