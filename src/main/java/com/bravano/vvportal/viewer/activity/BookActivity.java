/*
 * Runs the pdf reader screen. onCreate reads the page display state and the book's links from the
 * extra database, attaches the page and toolbar fragments (reusing them after recreation) and
 * starts PageDataLoader; onDataReady then fills in the bookmarks and questions. pageInfo is the
 * shared state: currentPageNo drives the toolbar number, the bookmark button, the page music and
 * the download request, while leftPage and rightPage decide which reports redraw the page. Audio
 * goes through PDFMediaService, which is started with intents, stopped, and heard through its
 * position broadcasts. Receivers are registered in onCreate and always removed in onDestroy.
 */
package com.bravano.vvportal.viewer.activity;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.download.DownloadUtils;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.viewer.ViewerItem;
import com.bravano.vvportal.viewer.audio.AudioProgressDialog;
import com.bravano.vvportal.viewer.audio.MediaControlFragment;
import com.bravano.vvportal.viewer.pdf.PageDataLoader;
import com.bravano.vvportal.viewer.pdf.PdfPageFragment;
import com.bravano.vvportal.viewer.pdf.info.PdfPageInfo;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.PDFMediaService;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.LinkDetailItem;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaControlProvider;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.PageLinks;
import com.bravano.vvportal.viewer.pdf.outline.MenuItem;
import com.bravano.vvportal.viewer.pdf.search.SearchFragment;
import com.bravano.vvportal.viewer.pdf.toolbar.PdfToolBarFragment;
import com.bravano.vvportal.viewer.pdf.util.PdfPageLayout;
import com.bravano.vvportal.viewer.questionbank.section.QuestionSection;
import com.bravano.vvportal.worker.BookshelfWorker;
import com.bravano.vvportal.worker.ViewerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The pdf reader: shows a book's pages under its toolbar, loads the book record with its questions
 * and the member's bookmarks, opens the page links (a web page, a video, an audio played by
 * PDFMediaService with its seek dialog), plays the page music, and hosts the search popup.
 */
public class BookActivity extends ViewerBaseActivity implements SearchFragment.SearchHostListener,
        MediaControlFragment.MediaControlListener {

    /** Broadcast by the audio link player with its position; the seek dialog follows it too. */
    private static final String ACTION_AUDIO_PROGRESS = PDFMediaService.ACTION_AUDIO_PROGRESS;
    /** Sent to the audio link player to seek. */
    private static final String ACTION_AUDIO_SEEK = PDFMediaService.ACTION_AUDIO_SEEK;
    /** Sent by the downloader when a page file is done. */
    private static final String ACTION_PAGE_DOWNLOADED = "com.bravano.vvportal.viewer.download.pdf.jump.over";

    /**
     * onCreate always sets book. onDataReady replaces it only with a non-null record, and
     * onBookDataReady replaces it with whatever it receives.
     */
    public ViewerItem viewerState = new ViewerItem();
    /**
     * Built once in onCreate by loadPageInfo and changed in place after that; most methods here
     * read it without a null check.
     */
    public PdfPageInfo pageInfo;
    /**
     * Null until onDataReady; until then loadPageLinks passes an empty map.
     */
    public HashMap<String, QuestionSection> questionMap;
    /** The member's bookmarked pages. */
    public ArrayList<Integer> bookmarkPages = new ArrayList<>();

    /**
     * -1 when the intent carries no book id.
     */
    private int bookId;
    /**
     * Loaded once in onCreate together with linkSettings and handed to every loadPageLinks call,
     * so page links don't query them again.
     */
    private HashMap<String, ArrayList<Object>> mediaMap;
    private HashMap<Integer, LinkDetailItem> linkSettings;
    private PdfToolBarFragment toolbar;
    /**
     * False until onToolbarReady; every toolbar call checks it first.
     */
    private boolean toolbarReady;
    private PdfPageFragment pageFragment;
    private SearchFragment searchFragment;
    private BroadcastReceiver audioReceiver;
    private BroadcastReceiver pageReceiver;
    /** The seek dialog is shown at the first position report of an audio link tapped. */
    private boolean showAudioProgress;
    /** The music playing (a page's bgm id, or the book id for the book's music), 0 for none. */
    private int musicId;
    /** The last position report of the audio link in play: offset, time, duration, ratio, link, url index. */
    private String[] audioParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);
        bookId = getIntent().getIntExtra("KEY_BOOK_ID", -1);
        viewerState.book = (BookItem) getIntent().getSerializableExtra("KEY_BOOK_DATA");
        // Without a passed record, a new BookItem carrying only the id is used until onDataReady
        // supplies the loaded one.
        if (viewerState.book == null) {
            viewerState.book = new BookItem();
            viewerState.book.id = bookId;
        }
        viewerState.limitedAccess = !BookshelfWorker.isLockedBookItem(viewerState.book);
        // A saved page from a recreation wins over the intent's page. Both default to 1, and
        // loadPageInfo clamps the value to the book's pages.
        pageInfo = loadPageInfo(bookId, savedInstanceState == null
                ? getIntent().getIntExtra("KEY_PAGE_NO", 1) : savedInstanceState.getInt("KEY_PAGE_NO", 1));
        // Must follow loadPageInfo, because it writes pageInfo.outlines.
        loadBookLinks();

        // After a recreation the FragmentManager has already restored these fragments, so they are
        // found by tag instead of being added a second time.
        pageFragment = (PdfPageFragment) getFragmentManager().findFragmentByTag("tag_frag_pdf_page");
        toolbar = (PdfToolBarFragment) getFragmentManager().findFragmentByTag("tag_frag_pdf_toolbar");
        searchFragment = (SearchFragment) getFragmentManager().findFragmentByTag("tag_frag_pdf_search");
        if (pageFragment == null) {
            pageFragment = PdfPageFragment.newInstance();
            getFragmentManager().beginTransaction().add(R.id.frag_container_pdf_page, pageFragment, "tag_frag_pdf_page").commit();
        }
        if (toolbar == null) {
            toolbar = PdfToolBarFragment.newInstance();
            getFragmentManager().beginTransaction().add(R.id.frag_container_pdf_toolbar, toolbar, "tag_frag_pdf_toolbar").commit();
        }
        // Runs before the toolbar is ready, so here it only sets leftPage and rightPage, which
        // isPageShown needs.
        showPageNumber();
        fetchPageShown();

        // Skipped when pdfTask is already set, so an earlier load is not started twice.
        // onDataReady calls clearPdfTask.
        if (pdfTask == null) loadBookData();

        audioReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stored as strings in the order documented on audioParams. A missing ratio
                // defaults to 1, and every other missing value defaults to 0.
                audioParams = new String[]{
                        String.valueOf(intent.getIntExtra("KEY_AUDIO_PARAM_START_OFFSET", 0)),
                        String.valueOf(intent.getIntExtra("KEY_AUDIO_PARAM_CURRENT_TIME", 0)),
                        String.valueOf(intent.getIntExtra("KEY_AUDIO_PARAM_DURATION", 0)),
                        String.valueOf(intent.getFloatExtra("KEY_AUDIO_PARAM_TIME_RATIO", 1f)),
                        String.valueOf(intent.getIntExtra("KEY_AUDIO_PARAM_LINK_ID", 0)),
                        String.valueOf(intent.getIntExtra("KEY_AUDIO_PARAM_URL_INDEX", 0))};
                // Cleared at once, so the dialog opens only on the first report after openLink set
                // the flag, not on every later report.
                if (showAudioProgress) {
                    showAudioProgress = false;
                    AudioProgressDialog.newInstance().show(getFragmentManager(), "tag_frag_audio_progress");
                }
            }
        };
        // Registered through BroadcastHelper, the same helper that unregisters it in onDestroy.
        BroadcastHelper.registerReceiver(audioReceiver, new IntentFilter(ACTION_AUDIO_PROGRESS));
        // A page shown while its file was missing is drawn again once the file is there.
        pageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a report for a page now on screen causes a redraw, and isAdded keeps a
                // detached fragment from being asked to draw.
                if (isPageShown(intent.getIntExtra("jumpPageNo", -1)) && pageFragment.isAdded()) {
                    pageFragment.showPage(pageInfo.currentPageNo);
                }
            }
        };
        BroadcastHelper.registerReceiver(pageReceiver, new IntentFilter(ACTION_PAGE_DOWNLOADED));
    }

    /** The book's media files, link drawing settings and contents. */
    private void loadBookLinks() {
        // The session is opened and closed per call; the finally releases it even when a query
        // throws.
        DatabaseHelper db = ExtraDbSessionHolder.getInstance().openDatabase();
        try {
            mediaMap = BookDao2.getInstance().getMediaMap(db, bookId);
            linkSettings = BookDao2.getInstance().getLinkSettings(db, bookId);
            // The first element of the getBookMenus result is taken as the outline list.
            pageInfo.outlines = (ArrayList<MenuItem>) BookDao2.getInstance().getBookMenus(db, bookId).get(0);
        } finally {
            ExtraDbSessionHolder.getInstance().closeDatabase();
        }
    }

    /** The links of a page, with their media files and questions. */
    public PageLinks loadPageLinks(int page) {
        PageLinks links = new PageLinks();
        DatabaseHelper db = ExtraDbSessionHolder.getInstance().openDatabase();
        try {
            // Before onDataReady the question map is null, so an empty map is passed and the page
            // links load without their questions.
            BookDao2.getInstance().loadPageLinks(db, bookId, page, links, mediaMap,
                    questionMap != null ? questionMap : new HashMap<String, QuestionSection>(), linkSettings);
        } finally {
            ExtraDbSessionHolder.getInstance().closeDatabase();
        }
        return links;
    }

    /** A tap on a page link: a web page opens, a video plays in PDFVideoActivity, an audio list plays here. */
    public void openLink(MediaControlProvider link) {
        // Type 1 opens eventValue as an address, types 2 and 3 play the link's media list, and
        // types 4 and 5 open a video. Any other type does nothing.
        if (link.eventType == 1) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.eventValue)));
        } else if (link.eventType == 2 || link.eventType == 3) {
            // Reset because the service now plays the link, so the next playPageMusic starts the
            // page music again instead of assuming it is still running.
            musicId = 0;
            showAudioProgress = true;
            playMedia(link);
        } else if (link.eventType == 4 || link.eventType == 5) {
            startActivity(new Intent(this, PDFVideoActivity.class).putExtra("KEY_VIDEO_PATH", videoPath(link)));
        }
    }

    /** A video link's file once it is downloaded, else its address on the file server. */
    private String videoPath(MediaControlProvider link) {
        // A downloaded file wins. Otherwise eventValue is parsed as the media id, and a
        // non-numeric value throws NumberFormatException.
        if (link.eventFilePath != null && new File(link.eventFilePath).exists()) return link.eventFilePath;
        DatabaseHelper db = ExtraDbSessionHolder.getInstance().openDatabase();
        try {
            return DownloadUtils.getBookPath(BookDao2.getInstance().getMediaUrl(db, bookId, Integer.parseInt(link.eventValue)));
        } finally {
            ExtraDbSessionHolder.getInstance().closeDatabase();
        }
    }

    private void playMedia(MediaControlProvider media) {
        // startService on a PDFMediaService that is already running hands it the new intent, so
        // one service switches between page music and link audio.
        Intent intent = new Intent(this, PDFMediaService.class);
        intent.putExtra("KEY_BOOK_ID", bookId);
        intent.putExtra("KEY_AUDIO_PARAM_LINK_ID", media.id);
        intent.putExtra("KEY_MEDIA_LIST", media.mediaList);
        startService(intent);
    }

    /**
     * Plays the music of the page shown, or the book's music where the page has none, while page
     * music is on (bgm_play_state 0), or stops it.
     */
    private void playPageMusic() {
        MediaControlProvider music;
        DatabaseHelper db = ExtraDbSessionHolder.getInstance().openDatabase();
        try {
            music = BookDao2.getInstance().getBgmMediaProvider(db, bookId, pageInfo.currentPageNo);
            // Falls back to the book's music when the page has none; both may be null.
            if (music == null) music = BookDao2.getInstance().getBookMediaInfo(db, bookId);
        } finally {
            ExtraDbSessionHolder.getInstance().closeDatabase();
        }
        if (pageInfo.bgmPlayState == 0 && music != null) {
            // Playback restarts only when the id differs. Pages 3 and 4 without music of their own
            // both give the book's music, so turning from 3 to 4 keeps it playing.
            if (music.id != musicId) playMedia(music);
            musicId = music.id;
        } else if (musicId != 0) {
            // Stops the service only while page music is what is playing; after openLink has set
            // musicId to 0, link audio keeps running.
            musicId = 0;
            stopService(new Intent(this, PDFMediaService.class));
        }
        // Skipped before the toolbar exists; onToolbarReady calls this method again to set the
        // button.
        if (toolbarReady) toolbar.setPageMusicSelected(pageInfo.bgmPlayState == 0);
    }

    /** Called by the toolbar once its views are there. */
    public void onToolbarReady() {
        // Set first, so that showPageNumber and playPageMusic now reach the toolbar.
        toolbarReady = true;
        showPageNumber();
        playPageMusic();
    }

    public void toggleToolbar() {
        if (toolbarReady) toolbar.toggleBars();
    }

    @Override
    public void onQuitClicked() {
        finish();
    }

    /** Adds or removes the bookmark of the page shown, for the signed-in member. */
    @Override
    public void onBookMarkClicked() {
        if (VVPApplication.instance.user == null) return;
        // Boxed on purpose: remove(Integer) removes the page value, while remove(int) would remove
        // by index, so page 3 would drop the fourth entry.
        Integer page = pageInfo.currentPageNo;
        if (bookmarkPages.remove(page)) {
            // The local list changes first and ViewerManager stores the change. A new bookmark is
            // stored through updateHighlight with the member's id.
            ViewerManager.getInstance().deleteBookmark(bookId, page);
        } else {
            bookmarkPages.add(page);
            ViewerManager.getInstance().updateHighlight(page, bookId, VVPApplication.instance.user.id);
        }
        showPageNumber();
    }

    /** The page music switch. */
    @Override
    public void onMediaControlButtonClicked(View v) {
        // 0 becomes 1 and any other value becomes 0; 0 means the music is on.
        pageInfo.bgmPlayState = pageInfo.bgmPlayState == 0 ? 1 : 0;
        DatabaseHelper db = ExtraDbSessionHolder.getInstance().openDatabase();
        try {
            // Stored for the book before playPageMusic reads the new state.
            BookDao2.getInstance().updateBgmPlayState(db, bookId, pageInfo.bgmPlayState);
        } finally {
            ExtraDbSessionHolder.getInstance().closeDatabase();
        }
        playPageMusic();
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
        // A book with no info row gets an empty record, so the screen opens with zero pages rather
        // than failing.
        if (info == null) {
            info = new PdfPageInfo(bookId, 0, 0, 0L, 0, 0, 0, "", "", 0, 0, 0, 0, "", "", 0, 0L, "", "", "", "", "",
                    "", 0, 0, 0, 0, 0, 0L, 0);
        }
        info.totalPages = info.pageCount;
        // Clamps the page into 1..pageCount, never below 1. With pageCount 10, page 15 gives 10
        // and page 0 gives 1; a pageCount of 0 gives 1.
        info.currentPageNo = Math.max(1, Math.min(pageNo, Math.max(1, info.pageCount)));
        info.startPage = 1;
        info.oddNumber = true;
        info.singlePageOnly = !ScreenUtil.isDoublePage();
        info.pageWidth = ScreenUtil.getScreenWidth();
        info.pageHeight = ScreenUtil.getScreenHeight();
        info.thumbPathFormat = FileCacheHelper.getHdImgPathTemplate(bookId);
        info.packageName = info.fontUrl;
        info.packageKey = info.bigPdfUrl;
        info.searchKeyword = "";
        return info;
    }

    /** Loads the book record and, for a signed-in member, the questions of the book. */
    private void loadBookData() {
        // Always starts a new loader and replaces pdfTask; the task is handed to the data fragment
        // and run on the app's own executor.
        pdfTask = new PageDataLoader(this, bookId, 0, true);
        getDataFragment().setPdfTask(pdfTask);
        pdfTask.executeOnExecutor(VVPApplication.instance.executor);
    }

    private void showPageNumber() {
        pageInfo.leftPage = pageInfo.currentPageNo;
        // In spread mode the right page is the next one, so page 4 shows 4 and 5; in single mode
        // both fields hold the current page.
        pageInfo.rightPage = pageInfo.singlePageOnly ? pageInfo.currentPageNo : pageInfo.currentPageNo + 1;
        // leftPage and rightPage are set before this return, because isPageShown needs them even
        // when there is no toolbar.
        if (!toolbarReady) return;
        toolbar.showPageNumber(pageInfo.currentPageNo + "/" + pageInfo.totalPages);
        toolbar.setBookmarkSelected(bookmarkPages.contains(pageInfo.currentPageNo));
    }

    public void showSearch() {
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
        // Sent as a broadcast, not as a service start, so seeking never launches PDFMediaService.
        Intent intent = new Intent(ACTION_AUDIO_SEEK);
        intent.putExtra("KEY_AUDIO_PARAM_CURRENT_TIME", absTimeMs);
        intent.putExtra("KEY_AUDIO_PARAM_LINK_ID", linkId);
        intent.putExtra("KEY_AUDIO_PARAM_URL_INDEX", urlIndex);
        BroadcastHelper.sendBroadcast(intent);
    }

    @Override
    public void gotoPage(int pageNo) {
        // Pages outside 1..totalPages are ignored; when totalPages is 0, every call is ignored.
        if (pageNo < 1 || pageNo > pageInfo.totalPages) return;
        // A spread starts on a left page.
        if (!pageInfo.singlePageOnly && !PdfPageLayout.hasQuestion(pageInfo.startPage, pageNo, pageInfo.oddNumber)) pageNo--;
        // pageInfo is updated first because showPageNumber, the page fragment, fetchPageShown and
        // playPageMusic all read currentPageNo.
        pageInfo.currentPageNo = pageNo;
        lastPageIndex = pageNo;
        showPageNumber();
        if (pageFragment != null && pageFragment.isAdded()) pageFragment.showPage(pageNo);
        fetchPageShown();
        playPageMusic();
    }

    /**
     * Asks the download for the page shown and the view after it ahead of its order when the
     * page's file is not there yet; the downloader reports each page it has (ACTION_PAGE_DOWNLOADED).
     */
    private void fetchPageShown() {
        // No request is made when the current page's merged file is already on disk. That file
        // name depends on packageKey, which loadPageInfo set from bigPdfUrl.
        if (FileCacheHelper.getMergeFile(bookId, pageInfo.currentPageNo, pageInfo.packageKey).exists()) return;
        // The pages start after currentPageNo - 1; then the download type of a pdf (0) and its zip flag.
        ViewerManager.getInstance().updatePdfMarks(bookId, pageInfo.currentPageNo - 1, !pageInfo.singlePageOnly, 0, 0, false);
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
        // Signing in lifts the limit at once and reloads, so that the member's questions are
        // loaded.
        viewerState.limitedAccess = false;
        loadBookData();
    }

    @Override
    public void onBookDataReady(BookItem bookItem) {
        viewerState.book = bookItem;
    }

    @Override
    protected void onItemPurchased(int id, int type) {
        // Purchases of other items leave this reader unchanged.
        if (id == bookId) {
            viewerState.limitedAccess = false;
            loadBookData();
        }
    }

    @Override
    public void onDataReady(BookItem pageData, Object extraData, int type, boolean enabled,
                            HashMap<Integer, Boolean> questionAnswerMap, HashMap<String, QuestionSection> questionMap) {
        // clearPdfTask runs first, so pdfTask no longer marks the finished load as pending for
        // onCreate.
        clearPdfTask();
        if (pageData != null) viewerState.book = pageData;
        viewerState.limitedAccess = !BookshelfWorker.isLockedBookItem(viewerState.book);
        if (questionAnswerMap != null) pageInfo.checkedPages = questionAnswerMap;
        this.questionMap = questionMap;
        // When given, extraData replaces the whole bookmark list; a null keeps the current list.
        if (extraData != null) bookmarkPages = (ArrayList<Integer>) extraData;
        if (toolbarReady) toolbar.updateAccess();
        showPageNumber();
        // The page's questions are shown now that they are loaded.
        if (pageFragment != null && pageFragment.isAdded()) pageFragment.showPage(pageInfo.currentPageNo);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back, so a rotation reopens on the same page.
        outState.putInt("KEY_PAGE_NO", pageInfo.currentPageNo);
    }

    @Override
    protected void onDestroy() {
        // Receivers are removed on every destroy, recreation included, because onCreate registers
        // new ones each time.
        BroadcastHelper.unregisterReceiver(audioReceiver);
        BroadcastHelper.unregisterReceiver(pageReceiver);
        // Playback and the viewer are released only when the screen is really finishing, so a
        // rotation keeps them.
        if (isFinishing()) {
            // The reader closes the book that the loading screen handed over.
            ViewerManager.getInstance().releaseMediaPlayback();
            releaseViewer();
        }
        super.onDestroy();
    }
}
