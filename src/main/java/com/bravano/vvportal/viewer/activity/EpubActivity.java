/*
 * Unpacks an epub into the book's media cache and reads its container and package documents to
 * build an ordered list of section files, then shows one file at a time in a web view. onCreate
 * picks the starting section, opens the book, gives the EpubHelper a page count for each section
 * and attaches the toolbar. onPostCreate then shows that section, because only then does the
 * toolbar have a view. Every section load is restyled once the page finishes loading. Toolbar
 * callbacks move between sections, seek, and add or remove bookmarks in the extra database. A
 * finishing activity stores the shown section as the member's reading progress.
 */
package com.bravano.vvportal.viewer.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.viewer.epub.EpubCallback;
import com.bravano.vvportal.viewer.epub.EpubHelper;
import com.bravano.vvportal.viewer.epub.brightness.ScreenBrightness;
import com.bravano.vvportal.viewer.epub.model.EpubChapter;
import com.bravano.vvportal.viewer.epub.model.EpubPosition;
import com.bravano.vvportal.viewer.epub.model.SectionItem;
import com.bravano.vvportal.viewer.epub.settings.ViewerSettings;
import com.bravano.vvportal.viewer.epub.toolbar.EpubToolBarFragment;
import com.bravano.vvportal.viewer.questionbank.section.QuestionSection;
import com.bravano.vvportal.worker.ContentDialogs;
import com.bravano.vvportal.worker.ViewerManager;
import com.bravano.vvportal.worker.ViewerSettingStat;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The epub reader: unpacks the book (the file in the extra KEY_EPUB_PATH, else the one the
 * downloader merged) and shows one section (a spine item) at a time in a web view, styled by the
 * reader settings, under the epub toolbar. Each section counts as one page.
 */
public class EpubActivity extends ViewerBaseActivity implements EpubToolBarFragment.ToolBarCallback, EpubCallback {

    /**
     * Holds the book, the style values and the section list that readSpine fills; sectionList and
     * sectionFiles are always appended together, so a section's index is the same in both.
     */
    public ViewerSettings viewerSettings = new ViewerSettings();

    private int bookId;
    private WebView webView;
    private EpubToolBarFragment toolbar;
    /**
     * Spine files in reading order; the index is the section number used for paging, bookmarks and
     * saved progress. Stays empty when the book can't be opened, and then showSection ignores
     * every index.
     */
    private final ArrayList<File> sectionFiles = new ArrayList<>();
    private int sectionIndex;
    private boolean pagesReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epub);
        // -1 when the caller passes no book id.
        bookId = getIntent().getIntExtra("KEY_BOOK_ID", -1);
        viewerSettings.book = (BookItem) getIntent().getSerializableExtra("KEY_BOOK_DATA");
        // Without passed book data a bare item carrying only the id is used, so the share and book
        // url below still have an id to read.
        if (viewerSettings.book == null) {
            viewerSettings.book = new BookItem();
            viewerSettings.book.id = bookId;
        }
        viewerSettings.dualPage = ScreenUtil.isDoublePage();
        viewerSettings.fontSize = ViewerSettingStat.getFontSize();
        viewerSettings.bgColor = ViewerSettingStat.getBgColor();
        viewerSettings.brightness = ViewerSettingStat.getBrightness();
        // Fixed at creation from the night flag; applyStyle reads it for every section.
        viewerSettings.textColor = nightMode ? "#666666" : "#333333";
        // The share text's address: the app info's share address followed by the book's id.
        viewerSettings.shareDomain = ContentDialogs.shareDomain();
        // Just the id as text, e.g. book 42 gives "42".
        viewerSettings.bookUrl = String.valueOf(viewerSettings.book.id);
        ScreenBrightness.setBrightness(getWindow(), viewerSettings.brightness);
        // A recreated activity resumes the section saved in onSaveInstanceState; a fresh start
        // uses the member's read record.
        sectionIndex = savedInstanceState != null ? savedInstanceState.getInt("KEY_SECTION", 0) : readRecordSection();

        webView = (WebView) findViewById(R.id.wv_epub);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // loadUrl replaces the whole document, and the inline styles set by
                // evaluateJavascript go with it, so each finished page has to be styled again.
                applyStyle();
            }
        });
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, android.view.MotionEvent event) {
                // Returning false lets the web view still scroll and handle the touch; only the
                // lift of a finger brings up the switch tool.
                if (event.getAction() == android.view.MotionEvent.ACTION_UP && toolbar != null) toolbar.showSwitchTool();
                return false;
            }
        });

        // The helper lives in the data fragment, so a recreated activity reuses it instead of
        // building a new one.
        EpubHelper helper = getDataFragment().getEpubHelper();
        if (helper == null) {
            helper = new EpubHelper();
            getDataFragment().setEpubHelper(helper);
        }
        String epubPath = getIntent().getStringExtra("KEY_EPUB_PATH");
        // Must run before sectionPageCounts, whose list is sized from sectionFiles.
        openBook(epubPath != null ? epubPath : mergedEpubPath());
        helper.setCallback(this);
        // One count per section, e.g. a spine of 12 files gives twelve 1s.
        helper.onSectionsLaidOut(sectionPageCounts());

        // Looking the toolbar up by tag reuses the one the fragment manager restored after
        // recreation instead of adding a second.
        toolbar = (EpubToolBarFragment) getFragmentManager().findFragmentByTag("tag_frag_epub_toolbar");
        if (toolbar == null) {
            toolbar = EpubToolBarFragment.newInstance();
            getFragmentManager().beginTransaction().add(R.id.frag_container_epub_toolbar, toolbar, "tag_frag_epub_toolbar").commit();
        }
        toolbar.setCallback(this);
    }

    /** The toolbar's view exists from here on, so the section shown also gets its page label. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        showSection(sectionIndex);
    }

    /** The section the member's read record holds for this book; 0 when there is none. */
    private int readRecordSection() {
        // With no signed-in member there is no record, so reading starts at section 0 without
        // opening the database.
        if (VVPApplication.instance.user == null) return 0;
        DatabaseHelper db = ExtraDbSessionHolder.getInstance().openDatabase();
        try {
            // Element 0 of the record array holds the section number; the database is closed in
            // finally even if the cast or query throws.
            return (Integer) BookDao2.getInstance().getEpubReadRecord(db, bookId, VVPApplication.instance.user.id)[0];
        } finally {
            ExtraDbSessionHolder.getInstance().closeDatabase();
        }
    }

    private ArrayList<Integer> sectionPageCounts() {
        ArrayList<Integer> counts = new ArrayList<>();
        // Every section counts as a single page, so the helper's total equals the number of
        // sections.
        for (int i = 0; i < sectionFiles.size(); i++) counts.add(1);
        return counts;
    }

    /** The book's epub as the downloader merges it (named after the book's big file url); null for an unknown book. */
    private String mergedEpubPath() {
        DatabaseHelper db = ExtraDbSessionHolder.getInstance().openDatabase();
        try {
            com.bravano.vvportal.viewer.pdf.info.PdfPageInfo info = BookDao2.getInstance().getBookInfo(db, bookId);
            // No book info gives null, and openBook then leaves the book with no sections.
            return info == null ? null : FileCacheHelper.getEpubMergeFile(bookId, info.bigPdfUrl).getAbsolutePath();
        } finally {
            ExtraDbSessionHolder.getInstance().closeDatabase();
        }
    }

    /** Unpacks the epub into the book's media cache and reads its spine; a bad file leaves no sections. */
    private void openBook(String path) {
        if (path == null) return;
        File dir = new File(FileCacheHelper.getMediaCacheDir(bookId), "epub");
        try {
            // container.xml names the package document by a path relative to this extraction
            // folder.
            new ZipFile(path).extractAll(dir.getAbsolutePath());
            String opfPath = readAttribute(new File(dir, "META-INF/container.xml"), "rootfile", "full-path");
            // No rootfile element or no full-path attribute: the book stays empty.
            if (opfPath == null) return;
            File opf = new File(dir, opfPath);
            // Manifest hrefs are relative to the package document's own folder, hence its parent
            // as the base.
            readSpine(opf, opf.getParentFile());
        } catch (ZipException | IOException | XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the parser events and returns the named attribute of the first start tag with that
     * name; null when no such tag exists or it lacks the attribute. The stream is closed in
     * finally.
     */
    private static String readAttribute(File xml, String tag, String attribute) throws IOException, XmlPullParserException {
        InputStream in = new FileInputStream(xml);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && tag.equals(parser.getName())) {
                    return parser.getAttributeValue(null, attribute);
                }
            }
            return null;
        } finally {
            in.close();
        }
    }

    /**
     * The spine items in reading order become the sections, titled as the book's table of contents
     * (its NCX) names them, else by their file names.
     */
    private void readSpine(File opf, File base) throws IOException, XmlPullParserException {
        // Manifest item id to href.
        HashMap<String, String> hrefs = new HashMap<>();
        ArrayList<String> spine = new ArrayList<>();
        String tocId = null;
        InputStream in = new FileInputStream(opf);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // A single pass collects manifest, spine order and toc id; names are resolved only
            // afterwards, so the order of the elements in the file does not matter.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                if ("item".equals(parser.getName())) {
                    hrefs.put(parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "href"));
                } else if ("itemref".equals(parser.getName())) {
                    spine.add(parser.getAttributeValue(null, "idref"));
                } else if ("spine".equals(parser.getName())) {
                    // The toc attribute holds the manifest id of the NCX file.
                    tocId = parser.getAttributeValue(null, "toc");
                }
            }
        } finally {
            in.close();
        }
        // When there is no toc id or it is missing from the manifest, titles stays empty and every
        // section is titled by its href.
        HashMap<String, String> titles = hrefs.get(tocId) == null ? new HashMap<String, String>()
                : readToc(new File(base, hrefs.get(tocId)));
        for (String id : spine) {
            String href = hrefs.get(id);
            // An itemref whose idref is not in the manifest is skipped and uses up no index, e.g.
            // spine a, b (unknown), c gives section 0 for a and section 1 for c.
            if (href == null) continue;
            // The index is the size before the file is added, which keeps SectionItem numbers
            // equal to sectionFiles indexes. The title match is on the exact string, so an NCX src
            // such as "ch1.html#p2" does not title "ch1.html".
            viewerSettings.sectionList.add(new SectionItem(sectionFiles.size(), titles.containsKey(href) ? titles.get(href) : href));
            sectionFiles.add(new File(base, href));
        }
    }

    /** The NCX's entries: each navPoint's label by the file its content points at. */
    private static HashMap<String, String> readToc(File ncx) throws IOException, XmlPullParserException {
        HashMap<String, String> titles = new HashMap<>();
        InputStream in = new FileInputStream(ncx);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Holds the most recent text element, so each content entry takes the label that came
            // before it in the same navPoint; a src listed twice keeps the later label.
            String label = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                if ("text".equals(parser.getName())) {
                    label = parser.nextText();
                } else if ("content".equals(parser.getName())) {
                    titles.put(parser.getAttributeValue(null, "src"), label);
                }
            }
        } finally {
            in.close();
        }
        return titles;
    }

    public boolean isPageReady() {
        return pagesReady;
    }

    @Override
    public void onPagesReady(int totalPages) {
        // A total of 0 (a book with no sections) leaves the pages not ready.
        pagesReady = totalPages > 0;
    }

    /** Shows section index (0-based); indexes outside the book are ignored. */
    public void showSection(int index) {
        // Keeps onPrevSection at section 0 and onNextSection at the last section from doing
        // anything.
        if (index < 0 || index >= sectionFiles.size()) return;
        sectionIndex = index;
        lastPageIndex = index;
        webView.loadUrl("file://" + sectionFiles.get(index).getAbsolutePath());
        // Before onPostCreate the toolbar may be unattached or have no view; the section still
        // loads but gets no labels.
        if (toolbar != null && toolbar.isAdded() && toolbar.getView() != null) {
            // The bar runs from 0 to the last index, and both page numbers are the same because a
            // section is one page, e.g. 10 sections showing index 3 give progress 3 of 9 and pages
            // 4, 4 of 10.
            toolbar.showProgress(sectionFiles.size() - 1, index);
            toolbar.showPageNumber(index + 1, index + 1, sectionFiles.size());
            toolbar.setBookmarkSelected(isBookmarked(index));
        }
    }

    /** Applies the font size and colours of the settings to the section shown. */
    private void applyStyle() {
        // Night mode always uses its dark background and ignores the chosen colour.
        String background = nightMode ? "#222222" : viewerSettings.bgColor;
        webView.setBackgroundColor(Color.parseColor(background));
        // Inline body styles, with the font size in CSS pixels.
        webView.evaluateJavascript("document.body.style.fontSize='" + viewerSettings.fontSize + "px';"
                + "document.body.style.color='" + viewerSettings.textColor + "';"
                + "document.body.style.background='" + background + "';", null);
    }

    /** The signed-in member's bookmarks in this book. */
    public ArrayList<EpubChapter> getBookmarks() {
        if (VVPApplication.instance.user == null) return new ArrayList<>();
        DatabaseHelper db = ExtraDbSessionHolder.getInstance().openDatabase();
        try {
            return BookDao2.getInstance().getEpubBookmarks(db, bookId, VVPApplication.instance.user.id);
        } finally {
            ExtraDbSessionHolder.getInstance().closeDatabase();
        }
    }

    /**
     * Reads the member's full bookmark list from the database on each call and matches on section
     * number only.
     */
    private boolean isBookmarked(int section) {
        for (EpubChapter chapter : getBookmarks()) {
            if (chapter.sectionNo == section) return true;
        }
        return false;
    }

    @Override
    public void onPrevSection() {
        showSection(sectionIndex - 1);
    }

    @Override
    public void onNextSection() {
        showSection(sectionIndex + 1);
    }

    @Override
    public void onBackgroundChanged(String color) {
        // Restyles the shown section from viewerSettings.
        applyStyle();
    }

    @Override
    public void onFontSizeChanged() {
        applyStyle();
    }

    @Override
    public void onPageSeek(int pageIndex) {
        // The page manager counts pages from 1, hence the +1; the section of that position is the
        // one shown.
        showSection(com.bravano.vvportal.viewer.epub.page.EpubPageManager.getInstance().getPositionByPage(pageIndex + 1).sectionNo);
    }

    @Override
    public void onQuitClicked() {
        finish();
    }

    /** Adds or removes the bookmark of the section shown, for the signed-in member. */
    @Override
    public void onBookMarkClicked() {
        // Only a signed-in member can bookmark, and only a section that exists in sectionList.
        if (VVPApplication.instance.user == null || sectionIndex >= viewerSettings.sectionList.size()) return;
        int memberId = VVPApplication.instance.user.id;
        // The current database state decides whether this click removes or adds.
        boolean marked = isBookmarked(sectionIndex);
        DatabaseHelper db = ExtraDbSessionHolder.getInstance().openDatabase();
        try {
            if (marked) {
                EpubPosition position = new EpubPosition();
                position.sectionNo = sectionIndex;
                // The section is one page: its bookmarks lie in page 1 of 1.
                position.page = position.pageCount = 1;
                BookDao2.getInstance().deleteEpubBookmark(db, bookId, position, memberId);
            } else {
                String title = viewerSettings.sectionList.get(sectionIndex).title;
                BookDao2.getInstance().insertEpubBookmark(db, bookId,
                        new EpubChapter(sectionIndex, 0, title, (int) (System.currentTimeMillis() / 1000)), memberId);
            }
        } finally {
            ExtraDbSessionHolder.getInstance().closeDatabase();
        }
        // Flips the icon from the state read before the change, without reading the database
        // again.
        toolbar.setBookmarkSelected(!marked);
    }

    @Override
    public void onMediaControlButtonClicked(View v) {
    }

    @Override
    public void setNightMode(boolean night) {
        super.setNightMode(night);
        applyStyle();
    }

    @Override
    protected void onLoginSuccess() {
        viewerSettings.limitedAccess = false;
    }

    @Override
    public void onBookDataReady(BookItem bookItem) {
        viewerSettings.book = bookItem;
    }

    @Override
    protected void onItemPurchased(int id, int type) {
        // Only a purchase of this book lifts the limit.
        if (id == bookId) viewerSettings.limitedAccess = false;
    }

    @Override
    public void onDataReady(BookItem pageData, Object extraData, int type, boolean enabled,
                            HashMap<Integer, Boolean> questionAnswerMap, HashMap<String, QuestionSection> questionMap) {
        clearPdfTask();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the activity is recreated.
        outState.putInt("KEY_SECTION", sectionIndex);
    }

    @Override
    protected void onDestroy() {
        if (getDataFragment() != null && getDataFragment().getEpubHelper() != null) {
            // The helper outlives this activity in the data fragment, so the callback is dropped
            // to stop it from reaching a destroyed activity.
            getDataFragment().getEpubHelper().setCallback(null);
        }
        // A destroy for recreation saves nothing; only a real exit stores the section, with 0 as
        // the offset and the time in seconds.
        if (isFinishing()) {
            if (VVPApplication.instance.user != null) {
                ViewerManager.getInstance().saveReadingProgress(bookId, VVPApplication.instance.user.id, sectionIndex,
                        0f, System.currentTimeMillis() / 1000);
            }
            releaseViewer();
        }
        super.onDestroy();
    }
}
