/*
 * Stores and reads the local SQLite records for books and courses: book metadata, download
 * progress, the per-book list of files to fetch, page links with their media, menus, bookmarks and
 * reading positions. Methods take the DatabaseHelper to run on, so the shared instance keeps no
 * state of its own and callers choose the connection. Download planning runs in order: a book row
 * is stored, then insertDownloadFileList or updateCourseLesson rebuilds file_info from book_info,
 * book_link, book_page_bgm, media_list or lesson_info. getFileRecords and the other file readers
 * then choose which rows still need fetching, and updateFileDownloadStatus marks them done. For
 * viewing, getMediaMap and getLinkSettings are built once per book and passed into loadPageLinks
 * for each page, which turns link rows into MediaControlProvider objects.
 */
package com.bravano.vvportal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.util.CourseMenuHelper;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.CourseItem;
import com.bravano.vvportal.viewer.course.model.CourseMenuItem;
import com.bravano.vvportal.viewer.epub.model.EpubChapter;
import com.bravano.vvportal.viewer.epub.model.EpubPosition;
import com.bravano.vvportal.viewer.pdf.outline.MenuItem;
import com.bravano.vvportal.viewer.pdf.info.BgmItem;
import com.bravano.vvportal.viewer.pdf.info.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.info.FileInfo;
import com.bravano.vvportal.viewer.pdf.info.LinkItem;
import com.bravano.vvportal.viewer.pdf.info.MediaItem;
import com.bravano.vvportal.viewer.pdf.info.PdfPageInfo;
import com.bravano.vvportal.viewer.pdf.mediacontroll.helper.LinkSettingHelper;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.LinkDetailItem;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaControlProvider;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.PageLinks;
import com.bravano.vvportal.viewer.questionbank.section.QuestionSection;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One lazily created instance is shared. Several methods call getInstance() on themselves, so the
 * object serves only as a holder for queries over the helper passed in.
 */
public class BookDao2 {
    /**
     * volatile makes the fully built instance visible to other threads once the double-checked
     * lock in getInstance assigns it.
     */
    private static volatile BookDao2 instance = null;

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private BookDao2() {
    }

    /**
     * Double-checked locking. The unsynchronized test skips the lock once the instance exists. The
     * second test inside the lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static BookDao2 getInstance() {
        if (instance == null) {
            synchronized (BookDao2.class) {
                if (instance == null) {
                    instance = new BookDao2();
                }
            }
        }
        return instance;
    }

    /**
     * Builds a DownloadInfo from the current cursor row, which must contain every column named by
     * getDownloadColumns. download_is_offline becomes true only when it equals 1, so the value 2
     * written by updateDownloadOffline, or by insertDownloadInfo for a non-update, reads back as
     * false. The ninth constructor argument is always false here. The book url, code, read type
     * and download type come from the caller, not from the row.
     */
    private DownloadInfo readDownloadInfo(Cursor cursor, String bookUrl, String bookCode, int readType, int downloadType) {
        return new DownloadInfo(
                cursor.getInt(cursor.getColumnIndex("download_book_id")),
                downloadType,
                cursor.getInt(cursor.getColumnIndex("download_member_id")),
                cursor.getInt(cursor.getColumnIndex("download_media_progress")),
                cursor.getInt(cursor.getColumnIndex("download_pdf_progress")),
                cursor.getInt(cursor.getColumnIndex("download_media_status")),
                cursor.getInt(cursor.getColumnIndex("download_pdf_status")),
                cursor.getInt(cursor.getColumnIndex("download_is_offline")) == 1,
                false,
                bookUrl,
                bookCode,
                readType);
    }

    /**
     * Deletes the rows of each table whose id column equals id. tables and idColumns are parallel
     * arrays: idColumns must be at least as long as tables, and entry i must name a column of
     * table i.
     */
    private void deleteRowsByIds(DatabaseHelper dh, String[] tables, String[] idColumns, int id) {
        for (int i = 0; i < tables.length; i++) {
            dh.delete(tables[i], idColumns[i] + " =?", new String[]{String.valueOf(id)});
        }
    }

    /**
     * The where clause 1=1 matches every row, so each listed table is emptied while its schema
     * remains.
     */
    private void clearTables(DatabaseHelper dh, String[] tables) {
        for (String table : tables) {
            dh.delete(table, "1=1", (String[]) null);
        }
    }

    /**
     * The column list shared by getDownloadInfo and getOrCreateDownloadInfo, matching what
     * readDownloadInfo reads. A column dropped here makes getColumnIndex return -1 in
     * readDownloadInfo.
     */
    private String[] getDownloadColumns() {
        return new String[]{"download_book_id", "download_member_id", "download_media_progress",
                "download_pdf_progress", "download_media_status", "download_pdf_status", "download_is_offline"};
    }

    /**
     * Reads one file_info row into a FileInfo, including the row's media id. The cursor must
     * include file_type, file_page_no, file_media_id, file_size and file_url. The download status
     * comes from the caller, not from the row.
     */
    private FileInfo readFileRecord(Cursor cursor, int bookId, int downloadStatus) {
        int type = cursor.getInt(cursor.getColumnIndex("file_type"));
        int pageNo = cursor.getInt(cursor.getColumnIndex("file_page_no"));
        int mediaId = cursor.getInt(cursor.getColumnIndex("file_media_id"));
        long fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
        String url = cursor.getString(cursor.getColumnIndex("file_url"));
        return new FileInfo(bookId, type, pageNo, mediaId, fileSize, url, downloadStatus);
    }

    /**
     * Like readFileRecord, but without file_media_id, which stays 0. getLessonFileRecords uses it
     * because its joined query does not select that column.
     */
    private FileInfo readFileInfo(Cursor cursor, int bookId, int downloadStatus) {
        int type = cursor.getInt(cursor.getColumnIndex("file_type"));
        int pageNo = cursor.getInt(cursor.getColumnIndex("file_page_no"));
        long fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
        String url = cursor.getString(cursor.getColumnIndex("file_url"));
        return new FileInfo(bookId, type, pageNo, 0, fileSize, url, downloadStatus);
    }

    /**
     * Builds an SQL fragment that restricts column to the given values and is appended after
     * another condition. [3] gives " AND col = 3"; [3,5,7] gives " AND (col = 3 OR col = 5 OR col
     * = 7)". The values are Integers turned into text, so no quoting is needed. An empty list
     * skips the loop and yields "", which getFileRecordsByPageNos avoids by checking the size
     * first.
     */
    private String buildAndCondition(ArrayList<Integer> list, String column) {
        StringBuilder sb = new StringBuilder();
        int size = list.size();

        // A single value needs no parentheses. With two or more, the first value opens the group
        // and the last closes it, so the OR chain stays inside the preceding AND.
        if (size == 1) {
            String s = String.valueOf(list.get(0));
            sb.append(" AND ").append(column).append(" = ").append(s);
        } else {
            for (int i = 0; i < size; i++) {
                String s = String.valueOf(list.get(i));

                if (i == 0) {
                    sb.append(" AND ").append("(").append(column).append(" = ").append(s);
                } else if (i == size - 1) {
                    sb.append(" OR ").append(column).append(" = ").append(s).append(")");
                } else {
                    sb.append(" OR ").append(column).append(" = ").append(s);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Same shape as buildAndCondition but without the leading AND. For example, [2,9] gives "(col
     * = 2 OR col = 9)". An empty list gives "", so callers skip the update in that case.
     */
    private String buildOrCondition(ArrayList<Integer> list, String column) {
        StringBuilder sb = new StringBuilder();
        int size = list.size();

        if (size == 1) {
            String s = String.valueOf(list.get(0));
            sb.append(column).append(" = ").append(s);
        } else {
            for (int i = 0; i < size; i++) {
                String s = String.valueOf(list.get(i));

                if (i == 0) {
                    sb.append("(").append(column).append(" = ").append(s);
                } else if (i == size - 1) {
                    sb.append(" OR ").append(column).append(" = ").append(s).append(")");
                } else {
                    sb.append(" OR ").append(column).append(" = ").append(s);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Records pageNo for key unless a smaller page is already stored, so each media id ends up at
     * the lowest page that refers to it. For example, pages 8, then 3, then 5 for the same key
     * leave 3.
     */
    private void putMinPage(SparseArray<Integer> map, int key, int pageNo) {
        Integer existingPage = map.get(key);
        if (existingPage == null || pageNo < existingPage) {
            map.put(key, pageNo);
        }
    }

    /**
     * Maps each page background-music media id to its page. It uses put instead of putMinPage, so
     * it overwrites any page fillLinkPages or fillEventPages stored for that id. Rows arrive in
     * descending page order, so the last and therefore lowest bgm page wins. For example, media 7
     * linked on page 5 with bgm rows on pages 9 and 3 ends at 3. Media 7 linked on page 2 with a
     * single bgm row on page 9 ends at 9.
     */
    private void fillBgmPages(DatabaseHelper dh, int bookId, SparseArray<Integer> map) {
        Cursor cursor = dh.query("book_page_bgm", new String[]{"bgm_book_page", "bgm_media_id"},
                "bgm_book_id =?", new String[]{String.valueOf(bookId)}, null, null, "bgm_book_page DESC ");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int page = cursor.getInt(cursor.getColumnIndex("bgm_book_page"));
                String mediaIdStr = cursor.getString(cursor.getColumnIndex("bgm_media_id"));
                try {
                    // bgm_media_id is read as text. A value that is not a number is logged and
                    // that row is skipped.
                    map.put(Integer.parseInt(mediaIdStr), page);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        dh.closeCursor(cursor);
    }

    /**
     * Adds media shown directly on a page (link_show_type 3), keyed by the number in
     * link_show_value and keeping the lowest page for each key.
     */
    private void fillLinkPages(DatabaseHelper dh, int bookId, SparseArray<Integer> map) {
        Cursor cursor = dh.query("book_link", new String[]{"link_page", "link_show_value"},
                "link_show_type =? AND link_book_id =?",
                new String[]{String.valueOf(3), String.valueOf(bookId)}, null, null, "link_page DESC ");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int page = cursor.getInt(cursor.getColumnIndex("link_page"));
                String showValue = cursor.getString(cursor.getColumnIndex("link_show_value"));
                if (!TextUtils.isEmpty(showValue)) {
                    int viewIndex;
                    try {
                        viewIndex = Integer.parseInt(showValue);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        // A show value that is not a number is filed under key 0 rather than
                        // dropped, unlike in fillBgmPages and fillEventPages.
                        viewIndex = 0;
                    }
                    putMinPage(map, viewIndex, page);
                }
            }
        }

        dh.closeCursor(cursor);
    }

    /**
     * Adds media started by link events of types 2, 3 and 4, again keeping the lowest page for
     * each id.
     */
    private void fillEventPages(DatabaseHelper dh, int bookId, SparseArray<Integer> map) {
        Cursor cursor = dh.query("book_link",
                new String[]{"link_page", "link_event_value", "link_event_type"},
                "(link_event_type =? OR link_event_type =? OR link_event_type =?) AND link_book_id =?",
                new String[]{String.valueOf(2), String.valueOf(3), String.valueOf(4), String.valueOf(bookId)}, null, null, "link_page DESC ");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int page = cursor.getInt(cursor.getColumnIndex("link_page"));
                String eventValue = cursor.getString(cursor.getColumnIndex("link_event_value"));

                if (!TextUtils.isEmpty(eventValue)) {
                    // An event value containing an underscore is a list of entries separated by
                    // the vertical bar, each of the form id_start_end. Only entries with exactly
                    // three parts count, and the first part is the media id. For example,
                    // "12_0_30|15_30_60" on page 4 records ids 12 and 15 at page 4 or lower.
                    // Without an underscore, the whole value is one media id.
                    if (eventValue.contains("_")) {
                        String[] mediaArray = eventValue.split("\\u007c");
                        for (String mediaPart : mediaArray) {
                            String[] parts = mediaPart.split("_");
                            if (parts.length == 3) {
                                String mediaStr = parts[0];
                                try {
                                    putMinPage(map, Integer.parseInt(mediaStr), page);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        try {
                            putMinPage(map, Integer.parseInt(eventValue), page);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        dh.closeCursor(cursor);
    }

    /**
     * Decides whether one file_info row read by getFileRecords goes into fileList. Rows of types
     * -1, 11, 15 and 12 take the last branch and keep their stored status: with fetchAll every one
     * but type 11 is kept, without it every one but type -1. Types 8 and 23 are kept whatever
     * their status. Any other type is kept only while its status is 0.
     */
    private void filterFileRecord(int bookId, boolean isDefaultWeb, ArrayList<Integer> calcAudioVideoList,
                                  ArrayList<FileInfo> fileList, Cursor cursor, int status, int fileType, boolean fetchAll) {
        if (fileType != -1 && fileType != 11 && fileType != 15 && fileType != 12) {
            if (fileType == 8 || fileType == 23) {
                boolean isDownload = true;
                // When isDefaultWeb is false, a type 8 or 23 row is kept only if its media id is
                // among the ids getFileRecords loaded with media state 4.
                if (!isDefaultWeb) {
                    int mediaId = cursor.getInt(cursor.getColumnIndex("file_media_id"));
                    isDownload = false;

                    for (Integer id : calcAudioVideoList) {
                        if (mediaId == id) {
                            isDownload = true;
                            break;
                        }
                    }
                }

                if (isDownload) {
                    // These rows are added with download status 0, whatever the stored status.
                    fileList.add(readFileRecord(cursor, bookId, 0));
                }
            } else if (status == 0) {
                fileList.add(readFileRecord(cursor, bookId, 0));
            }
        } else if (fetchAll && fileType != 11 || !fetchAll && fileType != -1) {
            fileList.add(readFileRecord(cursor, bookId, status));
        }
    }

    /**
     * Builds the media id to page map used for file planning. Link show values go in first, then
     * link events, both keeping minimum pages; page bgm rows follow and overwrite. The call order
     * matters because fillBgmPages replaces what the two link fills stored, and the book bgm entry
     * is put last so nothing replaces it.
     */
    private SparseArray<Integer> buildPageMap(DatabaseHelper dh, int bookId, int bgmMediaId) {
        SparseArray<Integer> map = new SparseArray<>();
        fillLinkPages(dh, bookId, map);
        fillEventPages(dh, bookId, map);
        fillBgmPages(dh, bookId, map);
        if (bgmMediaId > 0) {
            //书籍bgm项强制对应第0页
            map.put(bgmMediaId, 0);
        }
        return map;
    }

    /**
     * Returns the status of the last matching row, or 0 when the book has no row.
     */
    public int getBookUpdateStatus(DatabaseHelper dh, int bookId) {
        Cursor cursor = dh.query("book_info", new String[]{"book_update_status"},
                "book_id =?", new String[]{String.valueOf(bookId)}, null, null, null);
        int result = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex("book_update_status"));
            }
        }

        dh.closeCursor(cursor);
        return result;
    }

    /**
     * Returns 0 when no book row exists.
     */
    public long getBookUpdateTime(DatabaseHelper dh, int bookId) {
        Cursor cursor = dh.query("book_info", new String[]{"book_update_time"},
                "book_id =?", new String[]{String.valueOf(bookId)}, null, null, null);
        long t = 0L;

        if (cursor != null) {
            while (cursor.moveToNext()) {
                t = cursor.getLong(cursor.getColumnIndex("book_update_time"));
            }
        }

        dh.closeCursor(cursor);
        return t;
    }

    /**
     * Collects the ids of every book_info row whose book_type equals type, in the order the
     * database returns them.
     */
    public ArrayList<Integer> getBookIdsByType(DatabaseHelper dh, int type) {
        ArrayList<Integer> list = new ArrayList<>();

        Cursor cursor = dh.query("book_info", new String[]{"book_id"},
                "book_type =?", new String[]{String.valueOf(type)}, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(cursor.getInt(cursor.getColumnIndex("book_id")));
            }
        }
        dh.closeCursor(cursor);
        return list;
    }

    /**
     * Uses only the first matching row and returns null when there is none. The url and code are
     * blank, the read type is 0 and the download type is -1, because no book item is loaded here.
     */
    public DownloadInfo getDownloadInfo(DatabaseHelper dh, int bookId, int memberId) {
        DownloadInfo di = null;

        Cursor cursor = dh.query("download_info", getDownloadColumns(),
                "download_book_id =? AND download_member_id =?",
                new String[]{String.valueOf(bookId), String.valueOf(memberId)}, null, null, null);

        if (cursor != null && cursor.moveToNext()) {
            di = readDownloadInfo(cursor, "", "", 0, -1);
        }

        dh.closeCursor(cursor);
        return di;
    }

    /**
     * Reads the whole book_info row into a PdfPageInfo, or returns null when there is none. If
     * several rows share the id, the loop keeps the last. Constructor arguments are positional, so
     * a new column must be matched to the PdfPageInfo constructor argument for argument. jsCode is
     * read from book_font_url and previewUrl from book_file_url, and jsCode comes before
     * previewUrl in the call.
     */
    public PdfPageInfo getBookInfo(DatabaseHelper dh, int bookId) {
        PdfPageInfo pdfPageInfo = null;

        Cursor cursor = dh.query("book_info",
                new String[]{"book_page", "book_free_page", "book_size", "book_width", "book_height", "book_bgm",
                        "book_bgm_start", "book_bgm_end", "book_bgm_loop", "book_page_bgm_loop", "book_display",
                        "book_menu_visible", "book_file_url", "book_font_url", "book_type", "book_update_time",
                        "book_big_zip_url", "book_big_pdf_url", "book_big_pdf_map_url", "book_first_pdf_url",
                        "book_big_auth_url", "book_big_auth_map_url", "book_orientation", "book_type_setting",
                        "book_page_show_type", "ppt_page_show_type", "bgm_play_state", "read_auth_ts", "question_text_size"},
                "book_id =?", new String[]{String.valueOf(bookId)}, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int pageCount = cursor.getInt(cursor.getColumnIndex("book_page"));
                int limitPage = cursor.getInt(cursor.getColumnIndex("book_free_page"));
                long bookSize = cursor.getLong(cursor.getColumnIndex("book_size"));
                int width = cursor.getInt(cursor.getColumnIndex("book_width"));
                int height = cursor.getInt(cursor.getColumnIndex("book_height"));
                int bgmId = cursor.getInt(cursor.getColumnIndex("book_bgm"));
                String bgmStart = cursor.getString(cursor.getColumnIndex("book_bgm_start"));
                String bgmEnd = cursor.getString(cursor.getColumnIndex("book_bgm_end"));
                int isBgmLoop = cursor.getInt(cursor.getColumnIndex("book_bgm_loop"));
                int isBgmLoopPage = cursor.getInt(cursor.getColumnIndex("book_page_bgm_loop"));
                int isPreview = cursor.getInt(cursor.getColumnIndex("book_display"));
                int isShowToc = cursor.getInt(cursor.getColumnIndex("book_menu_visible"));
                String previewUrl = cursor.getString(cursor.getColumnIndex("book_file_url"));
                String jsCode = cursor.getString(cursor.getColumnIndex("book_font_url"));
                int readType = cursor.getInt(cursor.getColumnIndex("book_type"));
                long uploadTs = cursor.getLong(cursor.getColumnIndex("book_update_time"));
                String zipUrl = cursor.getString(cursor.getColumnIndex("book_big_zip_url"));
                String pdfUrl = cursor.getString(cursor.getColumnIndex("book_big_pdf_url"));
                String defaultPdfUrl = cursor.getString(cursor.getColumnIndex("book_first_pdf_url"));
                String pdfMapUrl = cursor.getString(cursor.getColumnIndex("book_big_pdf_map_url"));
                String authUrl = cursor.getString(cursor.getColumnIndex("book_big_auth_url"));
                String authMapUrl = cursor.getString(cursor.getColumnIndex("book_big_auth_map_url"));
                int bookOrientation = cursor.getInt(cursor.getColumnIndex("book_orientation"));
                int bookTypeSetting = cursor.getInt(cursor.getColumnIndex("book_type_setting"));
                int pdfShowType = cursor.getInt(cursor.getColumnIndex("book_page_show_type"));
                int pptShowType = cursor.getInt(cursor.getColumnIndex("ppt_page_show_type"));
                int bgmPlayState = cursor.getInt(cursor.getColumnIndex("bgm_play_state"));
                long tokenTs = cursor.getLong(cursor.getColumnIndex("read_auth_ts"));
                int questionSize = cursor.getInt(cursor.getColumnIndex("question_text_size"));
                pdfPageInfo = new PdfPageInfo(bookId,
                        pageCount, limitPage, bookSize, width, height, bgmId, bgmStart, bgmEnd,
                        isBgmLoop, isBgmLoopPage, isPreview, isShowToc, jsCode, previewUrl,
                        readType, uploadTs, zipUrl, pdfUrl, defaultPdfUrl, pdfMapUrl,
                        authUrl, authMapUrl, bookOrientation, bookTypeSetting, pdfShowType,
                        pptShowType, bgmPlayState, tokenTs, questionSize);
            }
        }

        dh.closeCursor(cursor);
        return pdfPageInfo;
    }

    /**
     * Writes only the columns built by bookInfoToValues. Page count, size, dimensions, file, font,
     * zip and pdf urls, bgm_play_state, update time and read_auth_ts keep their stored values;
     * replaceBookInfo rewrites the whole row instead. A null argument does nothing.
     */
    public void updateBookInfo(DatabaseHelper dh, PdfPageInfo pdfPageInfo) {
        if (pdfPageInfo != null) {
            String[] args = {String.valueOf(pdfPageInfo.bookId)};
            dh.update("book_info", bookInfoToValues(pdfPageInfo), "book_id =?", args);
        }
    }

    /**
     * Stores the read-permission timestamp, which isAuthorized and getTokenTs read back.
     */
    public void updateBookAuthTs(DatabaseHelper dh, int bookId, long tokenTs) {
        String[] whereArgs = {String.valueOf(bookId)};
        ContentValues v = new ContentValues();
        v.put("read_auth_ts", tokenTs);
        dh.update("book_info", v, "book_id =?", whereArgs);
    }

    /**
     * Only 0 and 1 are written. Any other state is ignored without error.
     */
    public void updateBgmPlayState(DatabaseHelper dh, int bookId, int state) {
        if (state == 0 || state == 1) {
            ContentValues v = new ContentValues();
            v.put("bgm_play_state", state);
            dh.update("book_info", v, "book_id =?", new String[]{String.valueOf(bookId)});
        }
    }

    public void updateBookUpdateStatus(DatabaseHelper dh, int bookId, int status) {
        String[] args = {String.valueOf(bookId)};
        ContentValues v = new ContentValues();
        v.put("book_update_status", status);
        dh.update("book_info", v, "book_id =?", args);
    }

    /**
     * An empty list returns before the where clause is built, since buildOrCondition would yield
     * an empty clause. The ids are inlined into the clause, so the update passes no arguments.
     */
    public void updateBookUpdateStatusList(DatabaseHelper dh, ArrayList<Integer> list, int status) {
        if (list.isEmpty()) {
            return;
        }
        String condition = buildOrCondition(list, "book_id");
        ContentValues v = new ContentValues();
        v.put("book_update_status", status);
        dh.update("book_info", v, condition, null);
    }

    /**
     * Status 1 is the same value setItemUpdateStatus uses to flag an item.
     */
    public void markBooksNeedUpdate(DatabaseHelper dh, ArrayList<Integer> list) {
        getInstance().updateBookUpdateStatusList(dh, list, 1);
    }

    public void updateBookUpdateTime(DatabaseHelper dh, int bookId, long updateTime) {
        String[] args = {String.valueOf(bookId)};
        ContentValues cv = new ContentValues();
        cv.put("book_update_time", updateTime);
        dh.update("book_info", cv, "book_id =?", args);
    }

    /**
     * Sets book_update_time to 0 for every listed book. An empty list does nothing.
     */
    public void resetBookUpdateTime(DatabaseHelper dh, ArrayList<Integer> list) {
        if (list.isEmpty()) {
            return;
        }
        String condition = buildOrCondition(list, "book_id");
        ContentValues cv = new ContentValues();
        cv.put("book_update_time", 0);
        dh.update("book_info", cv, condition, null);
    }

    /**
     * Item types 0 and 1 are flagged in book_info, and any other type in course_info, both with
     * status 1.
     */
    public void setItemUpdateStatus(DatabaseHelper dh, BookItem item) {
        if (item.type != 0 && item.type != 1) {
            getInstance().updateCourseUpdateStatus(dh, item.id, 1);
        } else {
            getInstance().updateBookUpdateStatus(dh, item.id, 1);
        }
    }

    public void deleteDownloadInfo(DatabaseHelper dh, int bookId) {
        dh.delete("download_info", "download_book_id =?", new String[]{String.valueOf(bookId)});
    }

    /**
     * Writes 2, which readDownloadInfo turns into false because it tests for 1.
     */
    public void updateDownloadOffline(DatabaseHelper dh, int bookId, int memberId) {
        ContentValues v = new ContentValues();
        v.put("download_is_offline", 2);
        dh.update("download_info", v, "download_book_id =? AND download_member_id =?",
                new String[]{String.valueOf(bookId), String.valueOf(memberId)});
    }

    public void updateDownloadPdfStatus(DatabaseHelper dh, int bookId, int memberId, int status) {
        ContentValues values = new ContentValues();
        values.put("download_pdf_status", status);
        dh.update("download_info", values,
                "download_book_id =? AND download_member_id =?",
                new String[]{String.valueOf(bookId), String.valueOf(memberId)});
    }

    public void updateDownloadPdfProgress(DatabaseHelper dh, int bookId, int memberId, int progress) {
        ContentValues values = new ContentValues();
        values.put("download_pdf_progress", progress);
        dh.update("download_info", values,
                "download_book_id =? AND download_member_id =?",
                new String[]{String.valueOf(bookId), String.valueOf(memberId)});
    }

    /**
     * Moves every download at pdf status 1 or 4, across all books and members, to status 2, so
     * isDownloading returns false for them afterwards.
     */
    public void pausePdfDownloads(DatabaseHelper dh) {
        ContentValues values = new ContentValues();
        values.put("download_pdf_status", 2);
        dh.update("download_info", values, "download_pdf_status =? OR download_pdf_status =?",
                new String[]{String.valueOf(1), String.valueOf(4)});
    }

    /**
     * Matches on both book and media id, so rows of other books that share the media id are left
     * untouched.
     */
    public void updateMediaFileState(DatabaseHelper dh, int status, int bookId, int mediaId) {
        ContentValues v = new ContentValues();
        v.put("media_file_state", status);
        dh.update("media_list", v, "media_book_id =? AND media_id =?",
                new String[]{String.valueOf(bookId), String.valueOf(mediaId)});
    }

    public void updateLessonDownloadProgress(DatabaseHelper dh, int courseId, int lessonNo, int progress) {
        ContentValues v = new ContentValues();
        v.put("lesson_file_download_progress", progress);
        dh.update("lesson_info", v,
                "lesson_course_id =? AND lesson_no =?",
                new String[]{String.valueOf(courseId), String.valueOf(lessonNo)});
    }

    public void updateLessonStatusByNo(DatabaseHelper dh, int status, int courseId, int lessonNo) {
        ContentValues v = new ContentValues();
        v.put("lesson_file_status", status);
        dh.update("lesson_info", v,
                "lesson_course_id =? AND lesson_no =?",
                new String[]{String.valueOf(courseId), String.valueOf(lessonNo)});
    }

    /**
     * Makes two passes over one course. Type 2 lessons at status 1 go to 4, then type 3 lessons at
     * 1 or 4 go to 2. The ContentValues is cleared between passes so only the new status is
     * written.
     */
    public void resetCourseLessonStatus(DatabaseHelper dh, int courseId) {
        String[] args = {String.valueOf(courseId)};
        ContentValues v = new ContentValues();

        v.put("lesson_file_status", 4);
        dh.update("lesson_info", v,
                "lesson_course_id =? AND lesson_course_type = 2 AND lesson_file_status = 1", args);

        v.clear();
        v.put("lesson_file_status", 2);
        dh.update("lesson_info", v,
                "lesson_course_id =? AND lesson_course_type = 3 AND (lesson_file_status = 1 OR lesson_file_status = 4)",
                args);
    }

    /**
     * Applies to every course: any lesson at status 1 becomes 4.
     */
    public void resetLessonFileStatus(DatabaseHelper dh) {
        ContentValues values = new ContentValues();
        values.put("lesson_file_status", 4);
        dh.update("lesson_info", values, "lesson_file_status =?", new String[]{String.valueOf(1)});
    }

    /**
     * Loads the links on one page in link_page, link_audio_order, link_id order and sorts them
     * into pageLinks. Only pageLinks.links is created when missing; eventLinks, mediaEventLinks
     * and imageEventLinks must already exist. mediaMap comes from getMediaMap and linkSettingMap
     * from getLinkSettings, both built once per book. Every link goes into links and joins at most
     * one other list: event type 2, show type 4 with event type 3, or show type 1 with event type
     * 3.
     */
    public void loadPageLinks(DatabaseHelper dh, int bookId, int pageNo, PageLinks pageLinks,
                              HashMap<String, ArrayList<Object>> mediaMap, HashMap<String, QuestionSection> questionMap,
                              HashMap<Integer, LinkDetailItem> linkSettingMap) {
        if (pageLinks.links == null) {
            pageLinks.links = new ArrayList<>();
        }

        Cursor cursor = dh.query("book_link",
                new String[]{"link_id", "link_pos_x", "link_pos_y", "link_pos_w", "link_pos_h", "link_image_show_icon",
                        "link_show_type", "link_show_value", "link_event_type", "link_event_value", "link_show_font_color",
                        "link_show_font_size", "link_audio_order", "link_event_font_color", "link_event_font_size"},
                "link_book_id =? AND link_page =?",
                new String[]{String.valueOf(bookId), String.valueOf(pageNo)}, null, null,
                "link_page,link_audio_order,link_id");

        MediaControlProvider mc;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                mc = this.readBookLink(pageNo, mediaMap, questionMap, cursor);
                mc.linkSetting = LinkSettingHelper.findSetting(mc, linkSettingMap);
                pageLinks.links.add(mc);

                if (mc.eventType == 2) {
                    pageLinks.eventLinks.add(mc);
                }

                if (mc.showType == 4 && mc.eventType == 3) {
                    pageLinks.mediaEventLinks.add(mc);
                }

                if (mc.showType == 1 && mc.eventType == 3) {
                    pageLinks.imageEventLinks.add(mc);
                }
            }
        }

        dh.closeCursor(cursor);
    }

    /**
     * Builds one MediaControlProvider from the cursor row. Its media is resolved by show type and
     * by event type independently, so one link can carry both a shown media file and an event
     * media list.
     */
    private MediaControlProvider readBookLink(int pageNo, HashMap<String, ArrayList<Object>> mediaMap,
                                              HashMap<String, QuestionSection> questionMap, Cursor cursor) {
        MediaControlProvider mc = new MediaControlProvider();
        mc.page = pageNo;
        mc.id = cursor.getInt(cursor.getColumnIndex("link_id"));
        // Positions and sizes are stored scaled by one million, so a stored 250000 becomes 0.25.
        mc.x = cursor.getFloat(cursor.getColumnIndex("link_pos_x")) / 1E06F;
        mc.y = cursor.getFloat(cursor.getColumnIndex("link_pos_y")) / 1E06F;
        mc.width = cursor.getFloat(cursor.getColumnIndex("link_pos_w")) / 1E06F;
        mc.height = cursor.getFloat(cursor.getColumnIndex("link_pos_h")) / 1E06F;
        mc.imageShowIcon = cursor.getInt(cursor.getColumnIndex("link_image_show_icon"));
        mc.showType = cursor.getInt(cursor.getColumnIndex("link_show_type"));
        mc.showValue = cursor.getString(cursor.getColumnIndex("link_show_value"));
        mc.eventType = cursor.getInt(cursor.getColumnIndex("link_event_type"));
        mc.eventValue = cursor.getString(cursor.getColumnIndex("link_event_value"));
        String showFontColor = cursor.getString(cursor.getColumnIndex("link_show_font_color"));
        int showFontSize = cursor.getInt(cursor.getColumnIndex("link_show_font_size"));
        String eventFontColor = cursor.getString(cursor.getColumnIndex("link_event_font_color"));
        int eventFontSize = cursor.getInt(cursor.getColumnIndex("link_event_font_size"));

        // Show types 3, 4 and 5 look up media by showValue, and show type 7 looks up a question
        // section. Other show types attach nothing.
        if (3 != mc.showType && 4 != mc.showType && 5 != mc.showType) {
            if (7 == mc.showType) {
                setQuestionLink(questionMap, mc);
            }
        } else {
            setShowEventMedia(mediaMap, mc, showFontColor, showFontSize);
        }

        // Event types 2 and 3 build mediaList: from an id_start_end list when the value contains
        // an underscore, otherwise from a single id. Event types 4, 5 and 6 attach one event file,
        // and other event types attach nothing. For types 2 and 3, eventValue must be non-null,
        // since contains is called on it.
        if (2 != mc.eventType && 3 != mc.eventType) {
            if (4 == mc.eventType || 5 == mc.eventType || 6 == mc.eventType) {
                setLinkEventMedia(mediaMap, mc, eventFontColor, eventFontSize);
            }
        } else if (mc.eventValue.contains("_")) {
            setMultiMediaList(mediaMap, mc);
        } else {
            setBgmEntry(mediaMap, mc);
        }

        return mc;
    }

    /**
     * Entries in mediaMap are four-element lists of path, password, subtitle url and file state,
     * as built by getMediaMap; any other entry is ignored. Show type 3 also takes the subtitle and
     * state, and show type 5 also takes the show font color and size.
     */
    private void setShowEventMedia(HashMap<String, ArrayList<Object>> mediaMap, MediaControlProvider mc, String showFontColor, int showFontSize) {
        ArrayList<Object> fileList = mediaMap.get(mc.showValue);
        if (fileList != null && fileList.size() == 4) {
            mc.showFilePath = (String) fileList.get(0);
            mc.password = (String) fileList.get(1);

            if (3 == mc.showType) {
                mc.subtitleUrl = (String) fileList.get(2);
                mc.fileState = (Integer) fileList.get(3);
            }

            if (5 == mc.showType) {
                mc.showFontColor = showFontColor;
                mc.showFontSize = showFontSize;
            }
        }
    }

    /**
     * Always gives the link a new mediaList. The list is empty when the id is not in mediaMap;
     * otherwise it holds one entry whose start and end times are "0".
     */
    private void setBgmEntry(HashMap<String, ArrayList<Object>> mediaMap, MediaControlProvider mc) {
        mc.mediaList = new ArrayList<>();
        ArrayList<Object> fileList = mediaMap.get(mc.eventValue);
        if (fileList != null && fileList.size() == 4) {
            HashMap<String, String> fileInfo = new HashMap<>();
            fileInfo.put("KEY_MEDIA_ID", mc.eventValue);
            fileInfo.put("KEY_START_TIME", "0");
            fileInfo.put("KEY_END_TIME", "0");
            fileInfo.put("KEY_FILE_NAME", String.valueOf(fileList.get(0)));
            fileInfo.put("KEY_MEDIA_PWD", String.valueOf(fileList.get(1)));
            mc.mediaList.add(fileInfo);
        }
    }

    /**
     * Splits eventValue on the vertical bar into id_start_end groups and adds one entry per group
     * whose id is in mediaMap, each with that group's own start and end. For "12_0_30|15_30_60"
     * with both ids known, the list gets two entries in that order. A group with a different
     * number of parts, or with an unknown id, is skipped.
     */
    private void setMultiMediaList(HashMap<String, ArrayList<Object>> mediaMap, MediaControlProvider mc) {
        mc.mediaList = new ArrayList<>();
        String[] mediaArray = mc.eventValue.split("\\u007c");

        for (String mediaGroup : mediaArray) {
            HashMap<String, String> multiFileInfo = new HashMap<>();
            String[] parts = mediaGroup.split("_");
            if (parts.length == 3) {
                String mId = String.valueOf(parts[0]);
                ArrayList<Object> fileList = mediaMap.get(mId);
                if (fileList != null && fileList.size() == 4) {
                    multiFileInfo.put("KEY_MEDIA_ID", mId);
                    multiFileInfo.put("KEY_START_TIME", String.valueOf(parts[1]));
                    multiFileInfo.put("KEY_END_TIME", String.valueOf(parts[2]));
                    multiFileInfo.put("KEY_FILE_NAME", String.valueOf(fileList.get(0)));
                    multiFileInfo.put("KEY_MEDIA_PWD", String.valueOf(fileList.get(1)));
                    mc.mediaList.add(multiFileInfo);
                }
            }
        }
    }

    /**
     * Null when the show value is not a key of questionMap.
     */
    private void setQuestionLink(HashMap<String, QuestionSection> questionMap, MediaControlProvider mc) {
        mc.questionSection = questionMap.get(mc.showValue);
    }

    /**
     * Same lookup as setShowEventMedia, but keyed by eventValue and written to the event fields.
     * Event type 4 also takes the subtitle and state, and event type 6 the event font color and
     * size. Path and password go through String.valueOf here, so a null entry becomes the text
     * "null" rather than null.
     */
    private void setLinkEventMedia(HashMap<String, ArrayList<Object>> mediaMap, MediaControlProvider mc, String eventFontColor, int eventFontSize) {
        ArrayList<Object> fileList = mediaMap.get(mc.eventValue);
        if (fileList != null && fileList.size() == 4) {
            mc.eventFilePath = String.valueOf(fileList.get(0));
            mc.password = String.valueOf(fileList.get(1));

            if (4 == mc.eventType) {
                mc.subtitleUrl = (String) fileList.get(2);
                mc.fileState = (Integer) fileList.get(3);
            }

            if (6 == mc.eventType) {
                mc.eventFontColor = eventFontColor;
                mc.eventFontSize = eventFontSize;
            }
        }
    }

    /**
     * Builds the provider for the book-level background music, or returns null when the book row
     * is missing or its bgm id is 0. The provider uses the book id as its id, event type 8, and
     * the book's bgm start and end times. The file path is empty when media_list has no url for
     * that id. The password entry comes from the same DemoTool call that getMediaMap uses.
     */
    public MediaControlProvider getBookMediaInfo(DatabaseHelper dh, int bookId) {
        PdfPageInfo pdfPageInfo = this.getBookInfo(dh, bookId);
        MediaControlProvider mcp;
        if (pdfPageInfo != null && pdfPageInfo.bgmId != 0) {
            String path = this.getMediaPath(dh, bookId, pdfPageInfo.bgmId);
            mcp = new MediaControlProvider();
            mcp.id = bookId;
            mcp.mediaList = new ArrayList<>();
            HashMap<String, String> fileInfo = new HashMap<>();
            String pwd = DemoTool.socialEIrelia(new int[]{0});
            fileInfo.put("KEY_MEDIA_ID", String.valueOf(pdfPageInfo.bgmId));
            fileInfo.put("KEY_FILE_NAME", path);
            fileInfo.put("KEY_MEDIA_PWD", pwd);
            fileInfo.put("KEY_START_TIME", pdfPageInfo.bgmStart);
            fileInfo.put("KEY_END_TIME", pdfPageInfo.bgmEnd);
            mcp.mediaList.add(fileInfo);
            mcp.eventType = 8;
            mcp.eventValue = String.valueOf(pdfPageInfo.bgmId);
        } else {
            mcp = null;
        }

        return mcp;
    }

    /**
     * Same shape as getBookMediaInfo but for one page. Only the first book_page_bgm row for the
     * page is used; the provider id is that row's bgm_id, the event type is 9, and the page is
     * set. Returns null when the page has no row.
     */
    public MediaControlProvider getBgmMediaProvider(DatabaseHelper dh, int bookId, int pageNo) {
        MediaControlProvider mc = null;
        Cursor cursor = dh.query("book_page_bgm",
                new String[]{"bgm_id", "bgm_media_id", "bgm_start", "bgm_end"},
                "bgm_book_id =? AND bgm_book_page =?", new String[]{String.valueOf(bookId), String.valueOf(pageNo)}, null, null, null);

        if (cursor != null && cursor.moveToNext()) {
            int bgmId = cursor.getInt(cursor.getColumnIndex("bgm_id"));
            int mediaId = cursor.getInt(cursor.getColumnIndex("bgm_media_id"));
            String startTime = cursor.getString(cursor.getColumnIndex("bgm_start"));
            String endTime = cursor.getString(cursor.getColumnIndex("bgm_end"));
            String path = this.getMediaPath(dh, bookId, mediaId);
            mc = new MediaControlProvider();
            mc.id = bgmId;
            mc.page = pageNo;
            mc.mediaList = new ArrayList<>();
            HashMap<String, String> fileInfo = new HashMap<>();
            String pwd = DemoTool.socialEIrelia(new int[]{0});
            fileInfo.put("KEY_MEDIA_ID", String.valueOf(mediaId));
            fileInfo.put("KEY_FILE_NAME", path);
            fileInfo.put("KEY_MEDIA_PWD", pwd);
            fileInfo.put("KEY_START_TIME", startTime);
            fileInfo.put("KEY_END_TIME", endTime);
            mc.mediaList.add(fileInfo);
            mc.eventType = 9;
            mc.eventValue = String.valueOf(mediaId);
        }

        dh.closeCursor(cursor);
        return mc;
    }

    /**
     * Maps each media id of the book, as text, to a four-element list: cache path, password,
     * subtitle url and file state. setShowEventMedia, setBgmEntry, setMultiMediaList and
     * setLinkEventMedia check this size and index this order, so they must change together with
     * it.
     */
    public HashMap<String, ArrayList<Object>> getMediaMap(DatabaseHelper dh, int bookId) {
        HashMap<String, ArrayList<Object>> mediaMap = new HashMap<>();

        Cursor cursor = dh.query("media_list", new String[]{"media_id", "media_url",
                        "media_subtitle_url", "media_file_state"},
                "media_book_id =?", new String[]{String.valueOf(bookId)}, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                ArrayList<Object> fileList = new ArrayList<>();
                String url = cursor.getString(cursor.getColumnIndex("media_url"));
                int mediaId = cursor.getInt(cursor.getColumnIndex("media_id"));
                String subtitleUrl = cursor.getString(cursor.getColumnIndex("media_subtitle_url"));
                int state = cursor.getInt(cursor.getColumnIndex("media_file_state"));
                // Builds a file path under the cache for every row.
                String path = FileCacheHelper.getHashedBookFile(bookId, url).getAbsolutePath();
                String pwd = DemoTool.socialEIrelia(new int[]{0});
                fileList.add(path);
                fileList.add(pwd);
                fileList.add(subtitleUrl);
                fileList.add(state);
                // Keys are strings because link show and event values are looked up as text.
                mediaMap.put(String.valueOf(mediaId), fileList);
            }
        }

        dh.closeCursor(cursor);
        return mediaMap;
    }

    /**
     * Returns two results in one SparseArray. Key 0 holds the MenuItem list in menu_order; key 1
     * maps a page number to that item's index in the list. When several items point at the same
     * page, the later one in order keeps the index. Both are empty when the book has no menu rows.
     */
    public SparseArray<Object> getBookMenus(DatabaseHelper dh, int bookId) {

        ArrayList<MenuItem> menuList = new ArrayList<>();
        HashMap<Integer, Integer> menuInfo = new HashMap<>();

        Cursor cursor = dh.query("book_menu", new String[]{"menu_order", "menu_level",
                        "menu_page", "menu_value"},
                "menu_book_id =?", new String[]{String.valueOf(bookId)}, null, null, "menu_order");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int menuOrder = cursor.getInt(cursor.getColumnIndex("menu_order"));
                int menuLevel = cursor.getInt(cursor.getColumnIndex("menu_level"));
                int menuPage = cursor.getInt(cursor.getColumnIndex("menu_page"));
                String menuName = cursor.getString(cursor.getColumnIndex("menu_value"));
                menuList.add(new MenuItem(bookId, menuLevel, menuPage, menuOrder, menuName));
                menuInfo.put(menuPage, menuList.size() - 1);
            }
        }

        dh.closeCursor(cursor);
        SparseArray<Object> menuSparseArray = new SparseArray<>();
        menuSparseArray.put(0, menuList);
        menuSparseArray.put(1, menuInfo);
        return menuSparseArray;
    }

    /**
     * Maps lesson number to saved position for one member in one course.
     */
    private SparseArray<Integer> getReadPositions(DatabaseHelper dh, int courseId, int memberId) {
        SparseArray<Integer> positions = new SparseArray<>();
        // Oldest first, so each lesson keeps its most recent position.
        Cursor cursor = dh.query("course_read_record", new String[]{"lesson_no", "position"},
                "course_id =? AND member_id =?",
                new String[]{String.valueOf(courseId), String.valueOf(memberId)}, null, null, "last_read_time");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                positions.put(cursor.getInt(cursor.getColumnIndex("lesson_no")),
                        cursor.getInt(cursor.getColumnIndex("position")));
            }
        }

        dh.closeCursor(cursor);
        return positions;
    }

    /**
     * Lists the course's lessons in lesson number order, each with the logged-in member's saved
     * position. The position is 0 when there is no user or no record. The 0 passed after position
     * in the CourseItem call is a fixed argument, not a column.
     */
    private ArrayList<CourseItem> getCourseLessons(DatabaseHelper dh, int courseId) {
        SparseArray<Integer> positions = VVPApplication.instance.user != null ?
                getInstance().getReadPositions(dh, courseId, VVPApplication.instance.user.id) :
                new SparseArray<>();
        ArrayList<CourseItem> list = new ArrayList<>();

        Cursor cursor = dh.query("lesson_info",
                new String[]{"lesson_id", "lesson_course_type", "lesson_no", "lesson_name", "lesson_file_url",
                        "lesson_subtitle_url", "lesson_has_subtitle", "lesson_duration", "lesson_size", "lesson_width",
                        "lesson_height", "lesson_file_download_progress", "lesson_file_status"},
                "lesson_course_id =?", new String[]{String.valueOf(courseId)}, null, null, "lesson_no");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("lesson_id"));
                int courseType = cursor.getInt(cursor.getColumnIndex("lesson_course_type"));
                int lessonNo = cursor.getInt(cursor.getColumnIndex("lesson_no"));
                String name = cursor.getString(cursor.getColumnIndex("lesson_name"));
                String fileUrl = cursor.getString(cursor.getColumnIndex("lesson_file_url"));
                String subtitleUrl = cursor.getString(cursor.getColumnIndex("lesson_subtitle_url"));
                int hasSubtitle = cursor.getInt(cursor.getColumnIndex("lesson_has_subtitle"));
                int duration = cursor.getInt(cursor.getColumnIndex("lesson_duration"));
                long fileSize = cursor.getLong(cursor.getColumnIndex("lesson_size"));
                int progress = cursor.getInt(cursor.getColumnIndex("lesson_file_download_progress"));
                int status = cursor.getInt(cursor.getColumnIndex("lesson_file_status"));
                int width = cursor.getInt(cursor.getColumnIndex("lesson_width"));
                int height = cursor.getInt(cursor.getColumnIndex("lesson_height"));
                Integer pos = positions.get(lessonNo);
                int position = pos == null ? 0 : pos;

                list.add(new CourseItem(id, courseId, courseType, lessonNo, name, fileUrl, subtitleUrl, hasSubtitle, duration, fileSize, progress, status, position, 0, width, height));
            }
        }
        dh.closeCursor(cursor);
        return list;
    }

    /**
     * Lessons, menus and the last lesson number are read before the course row, so those queries
     * run even when the course is missing and null is returned. With no logged-in user the last
     * lesson number is 0; with a user but no read record, getCourseLastReadLessonNo gives 1.
     */
    public CourseData getCourseData(DatabaseHelper dh, int courseId) {
        ArrayList<CourseItem> lessons = getCourseLessons(dh, courseId);
        ArrayList<CourseMenuItem> menus = getCourseMenus(dh, courseId);
        int lastLessonNo = VVPApplication.instance.user != null ?
                getInstance().getCourseLastReadLessonNo(dh, courseId, VVPApplication.instance.user.id) : 0;
        Cursor cursor = dh.query("course_info",
                new String[]{"course_type", "course_name", "course_author", "course_cover_url", "course_media_url",
                        "course_size", "course_trial", "course_lesson_count", "course_update_time"}, "course_id =?",
                new String[]{String.valueOf(courseId)}, null, null, null);
        CourseData courseData;
        if (cursor != null && cursor.moveToNext()) {
            int type = cursor.getInt(cursor.getColumnIndex("course_type"));
            String name = cursor.getString(cursor.getColumnIndex("course_name"));
            String author = cursor.getString(cursor.getColumnIndex("course_author"));
            String coverUrl = cursor.getString(cursor.getColumnIndex("course_cover_url"));
            String mediaUrl = cursor.getString(cursor.getColumnIndex("course_media_url"));
            long size = cursor.getLong(cursor.getColumnIndex("course_size"));
            int trial = cursor.getInt(cursor.getColumnIndex("course_trial"));
            int lessonCount = cursor.getInt(cursor.getColumnIndex("course_lesson_count"));
            long updateTime = cursor.getLong(cursor.getColumnIndex("course_update_time"));
            courseData = new CourseData(courseId, type, name, author, coverUrl, mediaUrl, size, trial, lessonCount,
                    updateTime, lessons, menus, lastLessonNo);
        } else {
            courseData = null;
        }
        dh.closeCursor(cursor);
        return courseData;
    }

    /**
     * Maps link type to its display setting for the book. If two rows share a type, the later row
     * replaces the earlier one.
     */
    public HashMap<Integer, LinkDetailItem> getLinkSettings(DatabaseHelper dh, int bookId) {
        HashMap<Integer, LinkDetailItem> map = new HashMap<>();

        Cursor cursor = dh.query("book_link_setting",
                new String[]{"link_blink", "link_type", "link_display",
                        "link_border_color", "link_fill_color", "link_border_opacity", "link_fill_opacity"},
                "link_book_id =?", new String[]{String.valueOf(bookId)}, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int type = cursor.getInt(cursor.getColumnIndex("link_type"));
                int display = cursor.getInt(cursor.getColumnIndex("link_display"));
                String borderColor = cursor.getString(cursor.getColumnIndex("link_border_color"));
                String fillColor = cursor.getString(cursor.getColumnIndex("link_fill_color"));
                int borderOpacity = cursor.getInt(cursor.getColumnIndex("link_border_opacity"));
                int fillOpacity = cursor.getInt(cursor.getColumnIndex("link_fill_opacity"));
                int blink = cursor.getInt(cursor.getColumnIndex("link_blink"));
                LinkDetailItem detailItem = new LinkDetailItem(bookId, type, display, borderColor, fillColor, borderOpacity, fillOpacity, blink);
                map.put(detailItem.getType(), detailItem);
            }
        }

        dh.closeCursor(cursor);
        return map;
    }

    /**
     * Only media_type 2 rows are considered. getFileRecords calls this with state 4.
     */
    public ArrayList<Integer> getMediaIdsByState(DatabaseHelper dh, int bookId, int state) {
        ArrayList<Integer> list = new ArrayList<>();
        String[] columns = new String[]{"media_id"};
        Cursor cursor = dh.query("media_list", columns, "media_type = 2 AND media_book_id =? AND media_file_state =?",
                new String[]{String.valueOf(bookId), String.valueOf(state)}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(cursor.getInt(cursor.getColumnIndex("media_id")));
            }
        }

        dh.closeCursor(cursor);
        return list;
    }

    /**
     * Returns the state of the first matching media_type 2 row, or 0 when there is none.
     */
    public int getMediaFileState(DatabaseHelper dh, int bookId, int mediaId) {
        String[] columns = new String[]{"media_file_state"};
        Cursor cursor = dh.query("media_list", columns, "media_type = 2 AND media_id =? AND media_book_id =?",
                new String[]{String.valueOf(mediaId), String.valueOf(bookId)}, null, null, null);
        int state = cursor != null && cursor.moveToNext() ? cursor.getInt(cursor.getColumnIndex("media_file_state")) : 0;

        dh.closeCursor(cursor);
        return state;
    }

    /**
     * Returns "" when there is no book row, and the last row's url if several match.
     */
    public String getBigPdfUrl(DatabaseHelper dh, int bookId) {
        String[] columns = new String[]{"book_big_pdf_url"};
        Cursor cursor = dh.query("book_info", columns, "book_id =?", new String[]{String.valueOf(bookId)}, null, null, null);
        String url = "";
        if (cursor != null) {
            while (cursor.moveToNext()) {
                url = cursor.getString(cursor.getColumnIndex("book_big_pdf_url"));
            }
        }

        dh.closeCursor(cursor);
        return url;
    }

    /**
     * Gives the same result as getBigPdfUrl for a single row, but reads only the first match.
     */
    public String getBigPdfUrl2(DatabaseHelper dh, int bookId) {
        Cursor cursor = dh.query("book_info", new String[]{"book_big_pdf_url"},
                "book_id =?", new String[]{String.valueOf(bookId)}, null, null, null);
        String url = cursor != null && cursor.moveToNext()
                ? cursor.getString(cursor.getColumnIndex("book_big_pdf_url")) : "";

        dh.closeCursor(cursor);
        return url;
    }

    /**
     * Returns {big pdf url, first pdf url} in that order, each "" when the book has no row.
     */
    public String[] getPdfUrls(DatabaseHelper dh, int bookId) {
        Cursor cursor = dh.query("book_info", new String[]{"book_big_pdf_url", "book_first_pdf_url"}, "book_id =?",
                new String[]{String.valueOf(bookId)}, null, null, null);
        String firstPdfUrl = "";
        String bigPdfUrl = "";
        if (cursor != null) {
            while (cursor.moveToNext()) {
                bigPdfUrl = cursor.getString(cursor.getColumnIndex("book_big_pdf_url"));
                firstPdfUrl = cursor.getString(cursor.getColumnIndex("book_first_pdf_url"));
            }
        }
        dh.closeCursor(cursor);
        return new String[]{bigPdfUrl, firstPdfUrl};
    }

    /**
     * Pages of this member's bookmarks for the book, in the order the database returns them; empty
     * when there are none.
     */
    public ArrayList<Integer> getBookmarkPages(DatabaseHelper dh, int bookId, int memberId) {
        ArrayList<Integer> list = new ArrayList<>();
        String[] columns = new String[]{"bookmark_book_page"};
        Cursor cursor = dh.query("bookmark", columns, "bookmark_book_id =? AND bookmark_member_id =?",
                new String[]{String.valueOf(bookId), String.valueOf(memberId)}, null, null, null);
        int page;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                page = cursor.getInt(cursor.getColumnIndex("bookmark_book_page"));
                list.add(page);
            }
        }

        dh.closeCursor(cursor);
        return list;
    }

    /**
     * Resolves a media id to its cache file through the same FileCacheHelper call getMediaMap
     * uses. Returns "" when media_list has no url, so callers get an empty file name instead of a
     * path built from a blank url.
     */
    private String getMediaPath(DatabaseHelper dh, int id, int mediaId) {
        String mediaPath = "";
        String mediaUrl = this.getMediaUrl(dh, id, mediaId);

        if (!TextUtils.isEmpty(mediaUrl)) {
            mediaPath = FileCacheHelper.getHashedBookFile(id, mediaUrl).getAbsolutePath();
        }

        return mediaPath;
    }

    /**
     * Returns an empty string when the media is not found.
     */
    public String getMediaUrl(DatabaseHelper dh, int id, int mediaId) {
        String[] columns = new String[]{"media_url"};
        Cursor cursor = dh.query("media_list", columns, "media_id =? AND media_book_id =?",
                new String[]{String.valueOf(mediaId), String.valueOf(id)}, null, null, null);
        String mediaUrl = cursor != null && cursor.moveToNext() ? cursor.getString(cursor.getColumnIndex("media_url")) : "";

        dh.closeCursor(cursor);
        return mediaUrl;
    }

    /**
     * Unlike the other url getters, returns null rather than "" when the course is missing.
     */
    public String getCourseCoverUrl(DatabaseHelper dh, int courseId) {
        String[] columns = new String[]{"course_cover_url"};
        Cursor cursor = dh.query("course_info", columns, "course_id =?", new String[]{String.valueOf(courseId)}, null, null, null);
        String url = cursor != null && cursor.moveToNext() ? cursor.getString(cursor.getColumnIndex("course_cover_url")) : null;

        dh.closeCursor(cursor);
        return url;
    }

    /**
     * Lists the file_info rows up to and including page, ordered by file_order_no then file_type,
     * and applies filterFileRecord to each. With 10 pages, the order numbers run: first pdf -8,
     * auth -7, zip -6, font -5, page-1 link media -4 to -2, big pdf -1, link media on page 3 at 3,
     * audio 11, video 12, page files 13. When isDefaultWeb is false, the video media ids at state
     * 4 are loaded once here, so filterFileRecord needs no query per row.
     */
    public ArrayList<FileInfo> getFileRecords(DatabaseHelper dh, int bookId, int page, boolean isDefaultWeb, boolean fetchAll) {

        ArrayList<Integer> calcAudioVideoList = new ArrayList<>();
        int status;
        if (!isDefaultWeb) {
            calcAudioVideoList = this.getMediaIdsByState(dh, bookId, 4);
        }

        ArrayList<FileInfo> fileList = new ArrayList<>();

        String[] columns = new String[]{"file_type", "file_page_no", "file_media_id",
                "file_size", "file_download_status", "file_url"};
        Cursor cursor = dh.query("file_info", columns, "file_book_id =? AND file_page_no <=?",
                new String[]{String.valueOf(bookId), String.valueOf(page)},
                null, null, "file_order_no,file_type");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                status = cursor.getInt(cursor.getColumnIndex("file_download_status"));
                int fileType = cursor.getInt(cursor.getColumnIndex("file_type"));
                this.filterFileRecord(bookId, isDefaultWeb, calcAudioVideoList, fileList, cursor, status, fileType, fetchAll);
            }
        }

        dh.closeCursor(cursor);
        return fileList;
    }

    /**
     * Returns the unfetched (status 0) link media rows of types 4, 5 and 6 on the listed pages. An
     * empty list returns an empty result without querying. For pages [2,5] the selection becomes
     * file_book_id =? AND (file_page_no = 2 OR file_page_no = 5) AND file_download_status = 0 AND
     * the type group.
     */
    public ArrayList<FileInfo> getFileRecordsByPageNos(DatabaseHelper dh, int bookId, ArrayList<Integer> numList) {
        ArrayList<FileInfo> fileList = new ArrayList<>();

        if (numList.size() > 0) {
            String condition = this.buildAndCondition(numList, "file_page_no");
            String selection = "file_book_id =?" + condition
                    + " AND file_download_status = 0 AND (file_type = 4 OR file_type = 5 OR file_type = 6)";

            String[] columns = new String[]{"file_type", "file_page_no", "file_media_id", "file_size", "file_url"};
            Cursor cursor = dh.query("file_info", columns, selection, new String[]{String.valueOf(bookId)},
                    null, null, "file_page_no,file_type");

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    fileList.add(this.readFileRecord(cursor, bookId, 0));
                }
            }

            dh.closeCursor(cursor);
        }

        return fileList;
    }

    /**
     * Keeps only rows of types 21 and 22, the lesson file types addLessonFiles writes, for one
     * page, whatever their download status.
     */
    public ArrayList<FileInfo> getMediaFilesByPage(DatabaseHelper dh, int id, int page) {
        ArrayList<FileInfo> fileList = new ArrayList<>();
        String[] columns = new String[]{"file_type", "file_page_no", "file_media_id", "file_size", "file_url"};
        Cursor cursor = dh.query("file_info", columns, "file_book_id =? AND file_page_no =?",
                new String[]{String.valueOf(id), String.valueOf(page)}, null, null, "file_page_no,file_type");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int fileType = cursor.getInt(cursor.getColumnIndex("file_type"));

                if (fileType == 21 || fileType == 22) {
                    fileList.add(this.readFileRecord(cursor, id, 0));
                }
            }
        }

        dh.closeCursor(cursor);
        return fileList;
    }

    /**
     * All files tied to one media id, fetched or not, with status reported as 0.
     */
    public ArrayList<FileInfo> getFileRecordsByMediaId(DatabaseHelper dh, int bookId, int mediaId) {
        ArrayList<FileInfo> fileList = new ArrayList<>();
        String[] columns = new String[]{"file_type", "file_page_no", "file_media_id", "file_size", "file_url"};
        Cursor cursor = dh.query("file_info", columns, "file_book_id =? AND file_media_id =?",
                new String[]{String.valueOf(bookId), String.valueOf(mediaId)}, null, null, "file_page_no,file_type");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                fileList.add(this.readFileRecord(cursor, bookId, 0));
            }
            dh.closeCursor(cursor);
        }

        return fileList;
    }

    /**
     * Builds type 14 entries in memory, one per page, all pointing at the book's big pdf url;
     * nothing is read from or written to file_info. An empty page list still runs the url query
     * and returns an empty list.
     */
    public ArrayList<FileInfo> getCoverFileRecords(DatabaseHelper dh, int bookId, ArrayList<Integer> pageList) {
        ArrayList<FileInfo> fileList = new ArrayList<>();
        String url = this.getBigPdfUrl(dh, bookId);

        for (Integer page : pageList) {
            FileInfo fi = new FileInfo(bookId, 14, page.intValue(), 0, 0L, url, 0, 0, 0);
            fileList.add(fi);
        }

        return fileList;
    }

    /**
     * Joins each file row to its lesson by course id and lesson number, so the lesson's file
     * status can decide whether the file is listed. Type 18 rows are always kept, before the
     * status is looked at.
     */
    public ArrayList<FileInfo> getLessonFileRecords(DatabaseHelper dh, int id, boolean download, int type) {
        ArrayList<FileInfo> list = new ArrayList<>();

        String sql = "SELECT file_type,file_page_no,file_size,file_url,lesson_file_status FROM file_info LEFT JOIN lesson_info ON lesson_info.lesson_course_id = file_info.file_book_id AND lesson_info.lesson_no = file_info.file_page_no WHERE file_book_id =? ORDER BY file_order_no,file_type";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        Cursor cursor = dh.rawQuery(sql, selectionArgs);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int st = cursor.getInt(cursor.getColumnIndex("lesson_file_status"));
                FileInfo fi = readFileInfo(cursor, id, 0);
                if (fi.fileType == 18) {
                    list.add(fi);
                    continue;
                }
                // && binds tighter than ||. A row is kept either when download is true and the
                // lesson status is not 3, or when download is false, the status is 4 and fileId is
                // at most type.
                if (download && st != 3 || !download && st == 4 && fi.fileId <= type) {
                    list.add(fi);
                }
            }
        }

        dh.closeCursor(cursor);
        return list;
    }

    /**
     * Returns every file row of the book except one layout's entries: with fixedLayout, types 16
     * and 17 are skipped; otherwise type 24 is skipped. These three are the types addLinkFiles
     * writes. Status is always reported as 0.
     */
    public ArrayList<FileInfo> getFileRecordsFiltered(DatabaseHelper dh, int bookId, boolean fixedLayout) {
        ArrayList<FileInfo> fileList = new ArrayList<>();

        String[] columns = new String[]{"file_type", "file_page_no", "file_media_id", "file_size", "file_download_status", "file_url"};
        Cursor cursor = dh.query("file_info", columns, "file_book_id =?", new String[]{String.valueOf(bookId)}, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int fileType = cursor.getInt(cursor.getColumnIndex("file_type"));

                if (fixedLayout) {
                    if (fileType == 16 || fileType == 17) {
                        continue;
                    }
                } else if (fileType == 24) {
                    continue;
                }

                fileList.add(this.readFileRecord(cursor, bookId, 0));
            }
        }

        dh.closeCursor(cursor);
        return fileList;
    }

    /**
     * This member's bookmarks for an epub book, in database order.
     */
    public ArrayList<EpubChapter> getEpubBookmarks(DatabaseHelper dh, int bookId, int memberId) {
        ArrayList<EpubChapter> list = new ArrayList<>();
        String[] columns = new String[]{"bookmark_section_no", "bookmark_percent", "bookmark_text", "bookmark_add_time"};
        Cursor cursor = dh.query("epub_bookmark", columns, "bookmark_book_id =? AND bookmark_member_id =?",
                new String[]{String.valueOf(bookId), String.valueOf(memberId)}, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int sectionNo = cursor.getInt(cursor.getColumnIndex("bookmark_section_no"));
                int percent = cursor.getInt(cursor.getColumnIndex("bookmark_percent"));
                String text = cursor.getString(cursor.getColumnIndex("bookmark_text"));
                int addTime = cursor.getInt(cursor.getColumnIndex("bookmark_add_time"));
                list.add(new EpubChapter(sectionNo, percent, text, addTime));
            }
        }

        dh.closeCursor(cursor);
        return list;
    }

    /**
     * Returns {sectionNo as Integer, percent as Float}, both 0 when there is no record. Only the
     * first row is read.
     */
    public Object[] getEpubReadRecord(DatabaseHelper dh, int bookId, int memberId) {
        String[] columns = new String[]{"read_record_section_no", "read_record_percent"};
        Cursor cursor = dh.query("epub_read_record", columns, "read_record_book_id =? AND read_record_member_id =?",
                new String[]{String.valueOf(bookId), String.valueOf(memberId)}, null, null, null);

        float percent = 0.0F;
        int sectionNo = 0;

        if (cursor != null && cursor.moveToNext()) {
            sectionNo = cursor.getInt(cursor.getColumnIndex("read_record_section_no"));
            percent = cursor.getFloat(cursor.getColumnIndex("read_record_percent"));
        }

        dh.closeCursor(cursor);
        return new Object[]{sectionNo, percent};
    }

    /**
     * Deletes this member's bookmarks that fall on the page described by pos. The page covers
     * (page-1)/pageCount up to page/pageCount of its section, scaled by 100000 and truncated to
     * int. For page 3 of 10 that is 20000 up to, but not including, 30000. With pos null both
     * bounds are 0, so the range is empty and nothing is deleted. Returns the number of rows
     * removed.
     */
    public int deleteEpubBookmark(DatabaseHelper dh, int bookId, EpubPosition pos, int memberId) {
        float sectionPercent = 0.0F;
        float nextSectionPercent = 0.0F;
        int sectionNo = 0;

        if (pos != null) {
            sectionNo = pos.sectionNo;
            sectionPercent = (float) (pos.page - 1) / pos.pageCount;
            nextSectionPercent = (float) pos.page / pos.pageCount;
        }

        int percent = (int) (sectionPercent * 100000.0F);
        int nextSectionPercentToInt = (int) (nextSectionPercent * 100000.0F);
        return dh.delete("epub_bookmark",
                "bookmark_book_id =? AND bookmark_member_id =? AND bookmark_section_no =? AND bookmark_percent >=? AND bookmark_percent <?",
                new String[]{String.valueOf(bookId), String.valueOf(memberId), String.valueOf(sectionNo), String.valueOf(percent), String.valueOf(nextSectionPercentToInt)});
    }

    /**
     * Returns the number of rows removed.
     */
    public int deleteEpubReadRecord(DatabaseHelper dh, int bookId, int memberId) {
        return dh.delete("epub_read_record", "read_record_book_id =? AND read_record_member_id =?",
                new String[]{String.valueOf(bookId), String.valueOf(memberId)});
    }

    /**
     * Returns the member's download record for the book, inserting one when none exists. It needs
     * a logged-in user and a BookItem from BookDao, since both are dereferenced. For an existing
     * record, isUpdate stays true once set and otherwise takes offline, and openAfterDownload
     * takes localFile. These changes live on the returned object only and are not written back. If
     * several rows match, the last one read wins.
     */
    public DownloadInfo getOrCreateDownloadInfo(DatabaseHelper dh, DbConnection dbConnection, int bookId, int downloadType, boolean offline, boolean localFile) {
        DownloadInfo downloadInfo = null;
        String[] whereArgs = new String[]{String.valueOf(bookId), String.valueOf(VVPApplication.instance.user.id)};

        String[] pdfColumns = getDownloadColumns();
        BookItem bookItem = BookDao.getInstance().getBookItem(dbConnection, dh, bookId);
        Cursor cursor = dh.query("download_info", pdfColumns, "download_book_id =? AND download_member_id =?", whereArgs, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                downloadInfo = readDownloadInfo(cursor, bookItem.identifier, bookItem.companyIdentifier, bookItem.readType, downloadType);
            }
        }

        dh.closeCursor(cursor);
        if (downloadInfo == null) {
            downloadInfo = insertDownloadInfo(dh, bookId, downloadType, offline, localFile, bookItem.identifier, bookItem.companyIdentifier, bookItem.readType);
        } else {
            if (!downloadInfo.isUpdate) {
                downloadInfo.isUpdate = offline;
            }

            downloadInfo.openAfterDownload = localFile;
        }

        return downloadInfo;
    }

    /**
     * Creates the record with zero progress and statuses and writes it. download_is_offline
     * becomes 1 when isUpdate is true and 2 otherwise, which matches readDownloadInfo's test for
     * 1. The member column is written from di.companyId and the pdf progress from di.pageType.
     */
    private DownloadInfo insertDownloadInfo(DatabaseHelper dh, int bookId, int downloadType, boolean offline, boolean localFile, String bookUrl, String bookCode, int readType) {
        DownloadInfo di = new DownloadInfo(bookId, downloadType, VVPApplication.instance.user.id, 0, 0, 0, 0, offline, localFile, bookUrl, bookCode, readType);
        ContentValues values = new ContentValues();
        values.put("download_book_id", di.bookId);
        values.put("download_member_id", di.companyId);
        values.put("download_media_progress", di.mediaProgress);
        values.put("download_pdf_progress", di.pageType);
        values.put("download_media_status", di.mediaStatus);
        values.put("download_pdf_status", di.downloadState);
        values.put("download_is_offline", di.isUpdate ? 1 : 2);
        dh.insert("download_info", "download_book_id", values);
        return di;
    }

    /**
     * Adds a new row rather than updating one. getEpubReadRecord reads just the first match with
     * no ordering, so deleteEpubReadRecord is the way to clear earlier rows.
     */
    public long insertEpubReadRecord(DatabaseHelper dh, int bookId, int memberId, int sectionNo, float percent, long now) {
        ContentValues cv = new ContentValues();
        cv.put("read_record_book_id", bookId);
        cv.put("read_record_member_id", memberId);
        cv.put("read_record_section_no", sectionNo);
        cv.put("read_record_percent", percent);
        cv.put("read_record_last_read_time", now);
        return dh.insert("epub_read_record", "read_record_book_id", cv);
    }

    /**
     * Precedence groups the clause as (type 2 and status not 3) or (type 3 and status 1). Both
     * groups become status 4, for this course only.
     */
    public void updateVideoLessonStatus(DatabaseHelper dh, int courseId) {
        String condition = "lesson_course_id =? AND (lesson_course_type = 2 AND lesson_file_status <> 3 OR lesson_course_type = 3 AND lesson_file_status = 1)";
        ContentValues values = new ContentValues();
        values.put("lesson_file_status", 4);
        dh.update("lesson_info", values, condition, new String[]{String.valueOf(courseId)});
    }

    /**
     * Every lesson of the course not at status 3 becomes 4.
     */
    public void resetUnfinishedLessons(DatabaseHelper dh, int courseId) {
        ContentValues values = new ContentValues();
        values.put("lesson_file_status", 4);
        dh.update("lesson_info", values, "lesson_course_id =? AND lesson_file_status <> 3",
                new String[]{String.valueOf(courseId)});
    }

    /**
     * Lessons at 1 or 4 become 2. resetCourseLessonStatus makes the same move, but for type 3
     * lessons only.
     */
    public void stopCourseLessons(DatabaseHelper dh, int courseId) {
        ContentValues values = new ContentValues();
        values.put("lesson_file_status", 2);
        dh.update("lesson_info", values, "lesson_course_id =? AND (lesson_file_status = 1 OR lesson_file_status = 4)",
                new String[]{String.valueOf(courseId)});
    }

    /**
     * Video media (media_type 2) of the book not at state 3 move to state 4.
     */
    public void resetVideoMediaState(DatabaseHelper dh, int bookId) {
        String condition = "media_book_id =? AND media_type = 2 AND media_file_state <> 3";
        ContentValues values = new ContentValues();
        values.put("media_file_state", 4);

        dh.update("media_list", values, condition, new String[]{String.valueOf(bookId)});
    }

    /**
     * Uses the same media_type 2 filter as resetVideoMediaState but sets state 2.
     */
    public void updateAudioMediaState(DatabaseHelper dh, int bookId) {
        String condition = "media_book_id =? AND media_type = 2 AND media_file_state <> 3";
        ContentValues values = new ContentValues();
        values.put("media_file_state", 2);
        dh.update("media_list", values, condition, new String[]{String.valueOf(bookId)});
    }

    /**
     * Rebuilds the course's file_info rows. All old rows for the id are deleted; then a type 18
     * cover row is added for course types 2 and 4 that have a cover url; then the lesson files.
     * lesson_info must already hold the lessons, since addLessonFiles reads them from there.
     */
    public void updateCourseLesson(DatabaseHelper dh, int bookId, CourseData courseData) {
        deleteFileInfo(dh, bookId);
        if ((courseData.type == 2 || courseData.type == 4) && !TextUtils.isEmpty(courseData.coverUrl)) {
            addCourseCoverFile(dh, courseData);
        }
        addLessonFiles(dh, courseData.courseId);
    }

    private void addCourseCoverFile(DatabaseHelper dh, CourseData courseData) {
        // Order number -1 keeps the cover ahead of lesson files, whose order numbers are their
        // lesson numbers.
        this.insertFileRecord(dh, new ContentValues(), courseData.courseId, 18, 0, 0, 0L, courseData.coverUrl, 0, -1);
    }

    /**
     * Replaces the course row by deleting and then inserting. course_update_time and
     * course_update_status are not in the new values, so whatever they held is not carried over.
     */
    public void updateCourseInfo(DatabaseHelper dh, CourseData courseData) {
        if (courseData != null) {
            dh.delete("course_info", "course_id =?", new String[]{String.valueOf(courseData.courseId)});
            ContentValues values = new ContentValues();
            values.put("course_id", courseData.courseId);
            values.put("course_type", courseData.type);
            values.put("course_name", courseData.name);
            values.put("course_author", courseData.author);
            values.put("course_cover_url", courseData.coverUrl);
            values.put("course_media_url", courseData.mediaUrl);
            values.put("course_size", courseData.size);
            values.put("course_trial", courseData.trialCount);
            values.put("course_lesson_count", courseData.lessonCount);
            dh.insert("course_info", "course_id", values);
        }
    }

    /**
     * Inserts a new row on each call. getReadPositions and getCourseLastReadLessonNo pick the
     * latest one by last_read_time.
     */
    public long updateCourseReadRecord(DatabaseHelper dh, int courseId, int memberId, int lessonNo, int position, long time) {
        ContentValues values = new ContentValues();
        values.put("course_id", courseId);
        values.put("member_id", memberId);
        values.put("lesson_no", lessonNo);
        values.put("position", position);
        values.put("last_read_time", time);
        return dh.insert("course_read_record", "course_id", values);
    }

    /**
     * Adds one bookmark row. deleteBookmark removes by the same three values.
     */
    public long insertBookmark(DatabaseHelper dh, int id, int bookPageNo, int memberId) {
        ContentValues values = new ContentValues();
        values.put("bookmark_book_id", id);
        values.put("bookmark_member_id", memberId);
        values.put("bookmark_book_page", bookPageNo);
        return dh.insert("bookmark", "bookmark_book_id", values);
    }

    public long insertEpubBookmark(DatabaseHelper dh, int bookId, EpubChapter chapter, int memberId) {
        ContentValues values = new ContentValues();
        values.put("bookmark_book_id", bookId);
        values.put("bookmark_member_id", memberId);
        values.put("bookmark_section_no", chapter.sectionNo);
        values.put("bookmark_percent", chapter.percent);
        values.put("bookmark_text", chapter.text);
        values.put("bookmark_add_time", chapter.addTime);
        return dh.insert("epub_bookmark", "bookmark_book_id", values);
    }

    /**
     * Stores one value per book page. getTokenTs joins it with book_info, and deleteParserData
     * removes it.
     */
    public long insertParserData(DatabaseHelper dh, int bookId, int pageNo, int value) {
        ContentValues values = new ContentValues();
        values.put("parser_book_id", bookId);
        values.put("parser_page_no", pageNo);
        values.put("parser_value", value);
        return dh.insert("parser_encrypt_info", "parser_book_id", values);
    }

    /**
     * The raw list must hold MediaItem objects, since each one is cast. One ContentValues is
     * cleared and reused for every row.
     */
    public void insertMediaList(DatabaseHelper dh, ArrayList list) {
        if (list != null && !list.isEmpty()) {
            ContentValues values = new ContentValues();
            int count = list.size();

            for (int i = 0; i < count; i++) {
                MediaItem mediaItem = (MediaItem) list.get(i);
                values.clear();
                values.put("media_id", mediaItem.getMediaId());
                values.put("media_book_id", mediaItem.getBookId());
                values.put("media_type", mediaItem.getType());
                values.put("media_file_size", mediaItem.getFileSize());
                values.put("media_url", mediaItem.getUrl());
                values.put("media_subtitle_url", mediaItem.getSubtitleUrl());
                values.put("media_file_state", mediaItem.getFileState());
                dh.insert("media_list", "media_id", values);
            }
        }
    }

    /**
     * Elements must be MenuItem. getBookMenus reads these rows back ordered by menu_order.
     */
    public void insertBookmenus(DatabaseHelper dh, ArrayList list) {
        if (list != null && !list.isEmpty()) {
            ContentValues values = new ContentValues();
            int count = list.size();

            for (int i = 0; i < count; i++) {
                MenuItem menuItem = (MenuItem) list.get(i);
                values.clear();
                values.put("menu_book_id", menuItem.bookId);
                values.put("menu_level", menuItem.level);
                values.put("menu_page", menuItem.page);
                values.put("menu_order", menuItem.order);
                values.put("menu_value", menuItem.value);
                dh.insert("book_menu", "menu_book_id", values);
            }
        }
    }

    /**
     * Elements must be BgmItem. These rows feed fillBgmPages and getBgmMediaProvider.
     */
    public void insertBgms(DatabaseHelper dh, ArrayList list) {
        if (list != null && !list.isEmpty()) {
            ContentValues values = new ContentValues();
            int count = list.size();

            for (int i = 0; i < count; i++) {
                BgmItem bgmItem = (BgmItem) list.get(i);
                values.clear();
                values.put("bgm_id", bgmItem.getBgmId());
                values.put("bgm_book_id", bgmItem.getBookId());
                values.put("bgm_book_page", bgmItem.getPage());
                values.put("bgm_media_id", bgmItem.getMediaId());
                values.put("bgm_start", bgmItem.getStart());
                values.put("bgm_end", bgmItem.getEnd());
                dh.insert("book_page_bgm", "bgm_book_id", values);
            }
        }
    }

    public int deleteParserData(DatabaseHelper dh, int bookId, int pageNo) {
        return dh.delete("parser_encrypt_info", "parser_book_id =? AND parser_page_no =?",
                new String[]{String.valueOf(bookId), String.valueOf(pageNo)});
    }

    /**
     * Download progress always starts at 0. The initial file status comes from the item's state.
     */
    public void insertLessons(DatabaseHelper dh, ArrayList<CourseItem> list) {
        if (list != null && !list.isEmpty()) {
            ContentValues values = new ContentValues();
            int count = list.size();

            for (int i = 0; i < count; i++) {
                CourseItem courseItem = list.get(i);
                values.clear();
                values.put("lesson_id", courseItem.lessonId);
                values.put("lesson_course_id", courseItem.courseId);
                values.put("lesson_course_type", courseItem.mediaType);
                values.put("lesson_no", courseItem.lessonNo);
                values.put("lesson_name", courseItem.name);
                values.put("lesson_file_url", courseItem.fileUrl);
                values.put("lesson_subtitle_url", courseItem.subtitleUrl);
                values.put("lesson_has_subtitle", courseItem.subtitleFlag);
                values.put("lesson_duration", courseItem.duration);
                values.put("lesson_size", courseItem.size);
                values.put("lesson_file_download_progress", 0);
                values.put("lesson_file_status", courseItem.state);
                values.put("lesson_width", courseItem.width);
                values.put("lesson_height", courseItem.height);
                dh.insert("lesson_info", "lesson_id", values);
            }
        }
    }

    /**
     * Elements must be LinkDetailItem. getLinkSettings keys these rows by link_type.
     */
    public void insertLinkSettings(DatabaseHelper dh, ArrayList list) {
        if (list != null && !list.isEmpty()) {
            ContentValues values = new ContentValues();
            int count = list.size();

            for (int i = 0; i < count; i++) {
                LinkDetailItem setting = (LinkDetailItem) list.get(i);
                values.clear();
                values.put("link_book_id", setting.getBookId());
                values.put("link_type", setting.getType());
                values.put("link_display", setting.getDisplay());
                values.put("link_border_color", setting.getBorderColor());
                values.put("link_fill_color", setting.getFillColor());
                values.put("link_border_opacity", setting.getBorderOpacity());
                values.put("link_fill_opacity", setting.getFillOpacity());
                values.put("link_blink", setting.getBlink());
                dh.insert("book_link_setting", "link_book_id", values);
            }
        }
    }

    /**
     * Positions are stored as given; readBookLink divides them by one million when reading.
     */
    public void insertLinks(DatabaseHelper dh, ArrayList<LinkItem> list) {
        if (list != null && !list.isEmpty()) {
            ContentValues values = new ContentValues();
            int count = list.size();

            for (int i = 0; i < count; i++) {
                LinkItem link = list.get(i);
                values.clear();
                values.put("link_id", link.getLinkId());
                values.put("link_book_id", link.getBookId());
                values.put("link_page", link.getPage());
                values.put("link_pos_x", link.getPosX());
                values.put("link_pos_y", link.getPosY());
                values.put("link_pos_w", link.getPosW());
                values.put("link_pos_h", link.getPosH());
                values.put("link_image_show_icon", link.getImageShowIcon());
                values.put("link_show_type", link.getShowType());
                values.put("link_show_value", link.getShowValue());
                values.put("link_event_type", link.getEventType());
                values.put("link_event_value", link.getEventValue());
                values.put("link_show_font_color", link.getShowFontColor());
                values.put("link_show_font_size", link.getShowFontSize());
                values.put("link_event_font_color", link.getEventFontColor());
                values.put("link_event_font_size", link.getEventFontSize());
                values.put("link_audio_order", link.getAudioOrder());
                dh.insert("book_link", "link_book_id", values);
            }
        }
    }

    /**
     * Rebuilds the file_info plan for a book download. For di.userId 0, the font file's status is
     * read before the old rows are deleted, so a finished font keeps its status in the new rows.
     * di.userId 1 writes only the three link files; any other value writes the full download set.
     * addBookFiles then adds the page media in every case.
     */
    public void insertDownloadFileList(DatabaseHelper dh, DownloadInfo di, PdfPageInfo pdfPageInfo) {
        int fontFileStatus = 0;
        if (di.userId == 0) {
            fontFileStatus = getFontFileStatus(dh, di.bookId);
        }

        deleteFileInfo(dh, di.bookId);

        if (di.userId == 1) {
            this.addLinkFiles(dh, di, pdfPageInfo);
        } else {
            this.addDownloadFiles(dh, di, pdfPageInfo, fontFileStatus);
        }

        this.addBookFiles(dh, di.bookId, pdfPageInfo);
    }

    /**
     * Status of the type 1 row. The last row wins, and 0 means there is none.
     */
    private int getFontFileStatus(DatabaseHelper dh, int bookId) {
        Cursor cursor = dh.query("file_info", new String[]{"file_download_status"}, "file_book_id =? AND file_type = 1",
                new String[]{String.valueOf(bookId)}, null, null, null);
        int status = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                status = cursor.getInt(cursor.getColumnIndex("file_download_status"));
            }
        }
        dh.closeCursor(cursor);
        return status;
    }

    private void deleteFileInfo(DatabaseHelper dh, int id) {
        dh.delete("file_info", "file_book_id =?", new String[]{String.valueOf(id)});
    }

    /**
     * Writes the book-level files with negative order numbers: first pdf -8, auth -7, zip -6, font
     * -5 and big pdf -1. The font row keeps the status passed in; every other row starts at 0. One
     * ContentValues is shared, and insertFileRecord clears it each time.
     */
    private void addDownloadFiles(DatabaseHelper dh, DownloadInfo downloadInfo, PdfPageInfo pdfPageInfo, int fontFileStatus) {
        ContentValues cv = new ContentValues();

        this.insertFileRecord(dh, cv, downloadInfo.bookId, -1, 0, 0, 0L, pdfPageInfo.firstPdfUrl, 0, -8);
        this.insertFileRecord(dh, cv, downloadInfo.bookId, 11, 0, 0, 0L, pdfPageInfo.bigAuthUrl, 0, -7);
        this.insertFileRecord(dh, cv, downloadInfo.bookId, 15, 0, 0, 0L, pdfPageInfo.bigZipUrl, 0, -6);
        this.insertFileRecord(dh, cv, downloadInfo.bookId, 1, 0, 0, 0L, pdfPageInfo.fontUrl, fontFileStatus, -5);
        this.insertFileRecord(dh, cv, downloadInfo.bookId, 12, 0, 0, 0L, pdfPageInfo.bigPdfUrl, 0, -1);
        this.addPageFiles(dh, downloadInfo.bookId, pdfPageInfo, cv);
    }

    /**
     * Writes one type 13 row per page from 1 to pageCount, each with the big pdf url and order
     * pageCount+3. With 10 pages they get order 13, after audio at 11 and video at 12.
     */
    private void addPageFiles(DatabaseHelper dh, int id, PdfPageInfo pdfPageInfo, ContentValues cv) {
        for (int i = 1; i <= pdfPageInfo.pageCount; i++) {
            this.insertFileRecord(dh, cv, id, 13, i, 0, 0L, pdfPageInfo.bigPdfUrl, 0, pdfPageInfo.pageCount + 3);
        }
    }

    /**
     * Adds the media files a book needs. Link media come first, through fillMediaInfo. Audio
     * (media type 1, file type 7) and video (media type 2, file type 8) follow, at the pages
     * buildPageMap assigns, with order numbers pageCount+1 and pageCount+2.
     */
    private void addBookFiles(DatabaseHelper dh, int id, PdfPageInfo pdfPageInfo) {
        ArrayList<LinkItem> items = this.buildLinkFileList(dh, id);
        this.fillMediaInfo(dh, id, items);
        SparseArray<Integer> map = this.buildPageMap(dh, id, pdfPageInfo.bgmId);
        this.fillMediaPages(dh, id, map, pdfPageInfo.pageCount + 1, 1, 7);
        this.fillMediaPages(dh, id, map, pdfPageInfo.pageCount + 2, 2, 8);
    }

    private void addLessonFiles(DatabaseHelper dh, int id) {
        Cursor cursor = dh.query("lesson_info",
                new String[]{"lesson_no", "lesson_size", "lesson_file_url", "lesson_subtitle_url",
                        "lesson_has_subtitle", "lesson_course_type"},
                "lesson_course_id =?", new String[]{String.valueOf(id)}, null, null, null);

        if (cursor != null) {
            ContentValues cv = new ContentValues();

            while (cursor.moveToNext()) {
                int lessonNo = cursor.getInt(cursor.getColumnIndex("lesson_no"));
                int hasSubtitle = cursor.getInt(cursor.getColumnIndex("lesson_has_subtitle"));
                int courseType = cursor.getInt(cursor.getColumnIndex("lesson_course_type"));
                long fileSize = cursor.getLong(cursor.getColumnIndex("lesson_size"));
                String fileUrl = cursor.getString(cursor.getColumnIndex("lesson_file_url"));
                String subtitleUrl = cursor.getString(cursor.getColumnIndex("lesson_subtitle_url"));
                String coverUrl = "";
                // The cover url is the lesson url with its extension replaced by .jpg; for
                // example, lessons/7.mp4 gives lessons/7.jpg. A dot at index 0, or no dot at all,
                // leaves it empty.
                int lastDotIndex = fileUrl != null ? fileUrl.lastIndexOf(".") : -1;
                if (lastDotIndex > 0) {
                    coverUrl = fileUrl.substring(0, lastDotIndex) + ".jpg";
                }

                if (!TextUtils.isEmpty(fileUrl)) {
                    int fileType = -1;

                    // Course type 2 writes an optional type 20 subtitle, then the type 21 file.
                    // Course type 3 writes an optional type 19 cover and an optional type 25
                    // subtitle, then the type 22 file. Other course types write nothing for the
                    // lesson.
                    if (courseType == 2) {
                        fileType = 21;
                        if (hasSubtitle == 1 && !TextUtils.isEmpty(subtitleUrl)) {
                            this.insertFileRecordSimple(dh, cv, id, 20, lessonNo, 0L, subtitleUrl);
                            fileType = 21;
                        }
                    } else if (courseType == 3) {
                        if (!TextUtils.isEmpty(coverUrl)) {
                            this.insertFileRecordSimple(dh, cv, id, 19, lessonNo, 0L, coverUrl);
                        }

                        fileType = 22;
                        if (hasSubtitle == 1 && !TextUtils.isEmpty(subtitleUrl)) {
                            this.insertFileRecordSimple(dh, cv, id, 25, lessonNo, 0L, subtitleUrl);
                        }
                    }

                    if (fileType != -1) {
                        this.insertFileRecordSimple(dh, cv, id, fileType, lessonNo, fileSize, fileUrl);
                    }
                }
            }
            dh.closeCursor(cursor);
        }
    }

    /**
     * Collects page and media id pairs, first from links that show media without an icon, then
     * from links whose events open media.
     */
    private ArrayList<LinkItem> buildLinkFileList(DatabaseHelper dh, int bookId) {
        ArrayList<LinkItem> fileList = new ArrayList<>();
        addShowLinkItems(dh, bookId, fileList);
        addEventLinkItems(dh, bookId, fileList);
        return fileList;
    }

    /**
     * Show types 3, 4 and 5 with link_image_show_icon 0. Empty show values are skipped.
     */
    private void addShowLinkItems(DatabaseHelper dh, int bookId, ArrayList<LinkItem> fileList) {
        Cursor cursor = dh.query("book_link", new String[]{"link_page", "link_show_value"},
                "(link_show_type =? OR link_show_type =? OR link_show_type =?) AND link_image_show_icon =? AND link_book_id =?",
                new String[]{String.valueOf(4), String.valueOf(5), String.valueOf(3), String.valueOf(0), String.valueOf(bookId)}, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int linkPageNo = cursor.getInt(cursor.getColumnIndex("link_page"));
                String mediaId = cursor.getString(cursor.getColumnIndex("link_show_value"));
                if (!TextUtils.isEmpty(mediaId)) {
                    fileList.add(new LinkItem(linkPageNo, mediaId));
                }
            }
        }

        dh.closeCursor(cursor);
    }

    /**
     * Event types 5 and 6. Both kinds of link go through the same two-argument LinkItem
     * constructor, and fillMediaInfo reads the value back with getShowValue.
     */
    private void addEventLinkItems(DatabaseHelper dh, int bookId, ArrayList<LinkItem> fileList) {
        Cursor cursor = dh.query("book_link", new String[]{"link_page", "link_event_value"},
                "(link_event_type =? OR link_event_type =?) AND link_book_id =?",
                new String[]{String.valueOf(5), String.valueOf(6), String.valueOf(bookId)}, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int linkPageNo = cursor.getInt(cursor.getColumnIndex("link_page"));
                String eventValue = cursor.getString(cursor.getColumnIndex("link_event_value"));
                if (!TextUtils.isEmpty(eventValue)) {
                    fileList.add(new LinkItem(linkPageNo, eventValue));
                }
            }
        }

        dh.closeCursor(cursor);
    }

    /**
     * Looks up each link item's media and writes one file row for it. Media type 3 becomes file
     * type 4; media type 2 becomes type 5, with size 0 and the url's extension replaced by .jpg;
     * anything else becomes type 6. On page 1 the order numbers are -3, -2 and -4 for those three
     * cases, so they sort before the big pdf at -1. On other pages the order is the page number.
     * Links whose media is missing add nothing.
     */
    private void fillMediaInfo(DatabaseHelper dh, int bookId, ArrayList<LinkItem> linkList) {
        String[] columns = {"media_type", "media_file_size", "media_url"};
        String[] whereArgs = {"0", String.valueOf(bookId)};

        for (LinkItem linkItem : linkList) {
            String mediaIdStr = linkItem.getShowValue();
            // whereArgs is reused across links; only the media id slot changes.
            whereArgs[0] = mediaIdStr;
            Cursor cursor = dh.query("media_list", columns, "media_id =? AND media_book_id =?", whereArgs, null, null, null);
            if (cursor != null) {
                ContentValues cv = new ContentValues();

                if (cursor.moveToNext()) {
                    int linkMediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
                    long fileSize = cursor.getLong(cursor.getColumnIndex("media_file_size"));
                    String fileUrl = cursor.getString(cursor.getColumnIndex("media_url"));
                    int fileType;
                    if (linkMediaType == 3) {
                        fileType = 4;
                    } else if (linkMediaType == 2) {
                        fileType = 5;
                        fileSize = 0L;
                        fileUrl = fileUrl.substring(0, fileUrl.lastIndexOf(".")) + ".jpg";
                    } else {
                        fileType = 6;
                    }

                    int mediaId = 0;

                    try {
                        // A value that is not a number is logged and stored as media id 0.
                        mediaId = TextUtils.isEmpty(mediaIdStr) ? 0 : Integer.parseInt(mediaIdStr);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    int linkPage = linkItem.getPage();
                    int orderNo = linkPage == 1 ? (linkMediaType == 3 ? -3 : (linkMediaType == 2 ? -2 : -4)) : linkPage;
                    this.insertFileRecord(dh, cv, bookId, fileType, linkPage, mediaId, fileSize, fileUrl, 0, orderNo);
                }
            }

            dh.closeCursor(cursor);
        }
    }

    /**
     * 把指定类型的媒体文件（视频另加字幕）登记到其对应的页
     */
    private void fillMediaPages(DatabaseHelper dh, int bookId, SparseArray<Integer> pageList, int orderNo, int mediaType, int fileType) {
        Cursor cursor = dh.query("media_list",
                new String[]{"media_id", "media_file_size", "media_url", "media_subtitle_url"},
                "media_book_id =? AND media_type =?", new String[]{String.valueOf(bookId), String.valueOf(mediaType)}, null, null, null);

        if (cursor != null) {
            ContentValues cv = new ContentValues();
            while (cursor.moveToNext()) {
                int mediaId = cursor.getInt(cursor.getColumnIndex("media_id"));
                long fileSize = cursor.getLong(cursor.getColumnIndex("media_file_size"));
                String fileUrl = cursor.getString(cursor.getColumnIndex("media_url"));
                String subtitleUrl = cursor.getString(cursor.getColumnIndex("media_subtitle_url"));
                // Media with no entry in the page map are referenced by no link, page bgm or book
                // bgm, and get no file row.
                Integer page = pageList.get(mediaId);
                if (page != null) {
                    int pageNo = page;
                    this.insertFileRecord(dh, cv, bookId, fileType, pageNo, mediaId, fileSize, fileUrl, 0, orderNo);
                    // A video with a subtitle also gets a type 23 row on the same page. That row
                    // carries the video's file size and is ordered by the page number rather than
                    // pageCount+2.
                    if (fileType == 8 && !TextUtils.isEmpty(subtitleUrl)) {
                        this.insertFileRecord(dh, cv, bookId, 23, pageNo, mediaId, fileSize, subtitleUrl, 0, pageNo);
                    }
                }
            }
        }

        dh.closeCursor(cursor);
    }

    /**
     * Clears cv before filling it, so one ContentValues can be shared across calls without
     * carrying columns over from the previous row.
     */
    private void insertFileRecord(DatabaseHelper dh, ContentValues cv, int id, int type, int page, int mediaId, long fileSize, String url, int downloadStatus, int orderNo) {
        cv.clear();
        cv.put("file_book_id", id);
        cv.put("file_type", type);
        cv.put("file_page_no", page);
        cv.put("file_order_no", orderNo);
        cv.put("file_media_id", mediaId);
        cv.put("file_size", fileSize);
        cv.put("file_url", url);
        cv.put("file_download_status", downloadStatus);
        dh.insert("file_info", "file_book_id", cv);
    }

    /**
     * Uses media id 0, status 0 and the page number as the order number.
     */
    private void insertFileRecordSimple(DatabaseHelper dh, ContentValues cv, int bookId, int fileType, int pageNo, long fileSize, String fileUrl) {
        insertFileRecord(dh, cv, bookId, fileType, pageNo, 0, fileSize, fileUrl, 0, pageNo);
    }

    /**
     * Link-only plan: types 24, 16 and 17 for the first pdf, auth and big pdf, ordered -3, -2 and
     * -1.
     */
    private void addLinkFiles(DatabaseHelper dh, DownloadInfo downloadInfo, PdfPageInfo pdfPageInfo) {
        ContentValues cv = new ContentValues();
        this.insertFileRecord(dh, cv, downloadInfo.bookId, 24, 0, 0, 0L, pdfPageInfo.firstPdfUrl, 0, -3);
        this.insertFileRecord(dh, cv, downloadInfo.bookId, 16, 0, 0, 0L, pdfPageInfo.bigAuthUrl, 0, -2);
        this.insertFileRecord(dh, cv, downloadInfo.bookId, 17, 0, 0, 0L, pdfPageInfo.bigPdfUrl, 0, -1);
    }

    /**
     * Marks one file as fetched by matching book, type, page, size and media id. The page comes
     * from fi.fileId and the media id from fi.partIndex. All five must equal the stored row, so a
     * FileInfo whose size differs from file_info matches nothing.
     */
    public void updateFileDownloadStatus(DatabaseHelper dh, FileInfo fi) {
        ContentValues values = new ContentValues();
        values.put("file_download_status", 1);
        dh.update("file_info", values, "file_book_id =? AND file_type =? AND file_page_no =? AND file_size =? AND file_media_id =?",
                new String[]{String.valueOf(fi.bookId), String.valueOf(fi.fileType), String.valueOf(fi.fileId), String.valueOf(fi.fileSize), String.valueOf(fi.partIndex)});
    }

    /**
     * Empties the same twenty tables that deleteBookData clears for a single id.
     */
    public void clearAllBookTables(DatabaseHelper dh) {
        clearTables(dh, new String[]{"download_info", "file_info", "book_link", "book_link_setting", "book_menu", "book_page_bgm",
                "book_info", "media_list", "bookmark", "epub_bookmark", "epub_read_record", "course_info",
                "lesson_info", "course_menu", "course_read_record", "parser_encrypt_info", "question", "check_status",
                "answer", "member_answer"});
    }

    public void deleteLinkSettings(DatabaseHelper dh, int bookId) {
        dh.delete("book_link_setting", "link_book_id =?", new String[]{String.valueOf(bookId)});
    }

    public void deleteBookLinks(DatabaseHelper dh, int bookId) {
        dh.delete("book_link", "link_book_id =?", new String[]{String.valueOf(bookId)});
    }

    public void deleteBookMenus(DatabaseHelper dh, int bookId) {
        dh.delete("book_menu", "menu_book_id =?", new String[]{String.valueOf(bookId)});
    }

    public void deleteMediaList(DatabaseHelper dh, int bookId) {
        dh.delete("media_list", "media_book_id =?", new String[]{String.valueOf(bookId)});
    }

    /**
     * Sets every row of the given type for the book back to 0, so getFileRecords and the
     * completion checks treat them as not fetched.
     */
    public void resetFileDownloadStatus(DatabaseHelper dh, int id, int type) {
        ContentValues values = new ContentValues();
        values.put("file_download_status", 0);
        dh.update("file_info", values, "file_book_id =? AND file_type =?",
                new String[]{String.valueOf(id), String.valueOf(type)});
    }

    /**
     * Removes everything stored under one id across the book and course tables. Each table is
     * paired by position with its id column, so the same number is matched against course_id in
     * the course tables and against book_id in the question tables.
     */
    public void deleteBookData(DatabaseHelper dh, int bookId) {
        deleteRowsByIds(dh, new String[]{"download_info", "file_info", "book_link", "book_link_setting", "book_menu", "book_page_bgm",
                        "book_info", "media_list", "bookmark", "epub_bookmark", "epub_read_record", "course_info",
                        "lesson_info", "course_menu", "course_read_record", "parser_encrypt_info", "question", "check_status",
                        "answer", "member_answer"},
                new String[]{"download_book_id", "file_book_id", "link_book_id", "link_book_id", "menu_book_id",
                        "bgm_book_id", "book_id", "media_book_id", "bookmark_book_id", "bookmark_book_id", "read_record_book_id",
                        "course_id", "lesson_course_id", "course_id", "course_id", "parser_book_id", "book_id", "book_id",
                        "book_id", "book_id"}, bookId);
    }

    public void deleteBgmEntries(DatabaseHelper dh, int bookId) {
        dh.delete("book_page_bgm", "bgm_book_id =?", new String[]{String.valueOf(bookId)});
    }

    /**
     * Returns the last matching row's status, or 0 when the course has no row.
     */
    public int getCourseUpdateStatus(DatabaseHelper dh, int courseId) {
        Cursor cursor = dh.query("course_info", new String[]{"course_update_status"},
                "course_id =?", new String[]{String.valueOf(courseId)}, null, null, null);
        int result = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex("course_update_status"));
            }
        }

        dh.closeCursor(cursor);
        return result;
    }

    /**
     * Returns 0 when the course has no row.
     */
    public long getCourseUpdateTime(DatabaseHelper dh, int courseId) {
        Cursor cursor = dh.query("course_info", new String[]{"course_update_time"},
                "course_id =?", new String[]{String.valueOf(courseId)}, null, null, null);
        long t = 0L;

        if (cursor != null) {
            while (cursor.moveToNext()) {
                t = cursor.getLong(cursor.getColumnIndex("course_update_time"));
            }
        }

        dh.closeCursor(cursor);
        return t;
    }

    public void updateCourseUpdateStatus(DatabaseHelper dh, int courseId, int status) {
        String[] args = new String[]{String.valueOf(courseId)};
        ContentValues v = new ContentValues();
        v.put("course_update_status", status);
        dh.update("course_info", v, "course_id =?", args);
    }

    public void updateCourseUpdateTime(DatabaseHelper dh, int courseId, long updateTime) {
        String[] args = new String[]{String.valueOf(courseId)};
        ContentValues cv = new ContentValues();
        cv.put("course_update_time", updateTime);
        dh.update("course_info", cv, "course_id =?", args);
    }

    /**
     * Removes one lesson's read records for the member and returns how many were removed.
     */
    public int deleteCourseReadRecord(DatabaseHelper dh, int id, int memberId, int lessonNo) {
        return dh.delete("course_read_record", "course_id =? AND member_id =? AND lesson_no =?",
                new String[]{String.valueOf(id), String.valueOf(memberId), String.valueOf(lessonNo)});
    }

    public int deleteCourseReadRecords(DatabaseHelper dh, int courseId, int memberId) {
        return dh.delete("course_read_record", "course_id =? AND member_id =?",
                new String[]{String.valueOf(courseId), String.valueOf(memberId)});
    }

    /**
     * Loads menu nodes in node_order, then passes the list to CourseMenuHelper.sortMenu before
     * returning it.
     */
    private ArrayList<CourseMenuItem> getCourseMenus(DatabaseHelper dh, int courseId) {
        ArrayList<CourseMenuItem> list = new ArrayList<>();
        String[] columns = new String[]{"course_id", "parent_node_id", "node_id", "menu_node_name", "node_level", "node_order",
                "node_type", "lesson_id", "lesson_no"};
        Cursor cursor = dh.query("course_menu", columns, "course_id =?", new String[]{String.valueOf(courseId)}, null, null, "node_order");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int parentMenuId = cursor.getInt(cursor.getColumnIndex("parent_node_id"));
                int menuNodeId = cursor.getInt(cursor.getColumnIndex("node_id"));
                String menuNodeName = cursor.getString(cursor.getColumnIndex("menu_node_name"));
                int menuNodeLevel = cursor.getInt(cursor.getColumnIndex("node_level"));
                int menuNodeOrder = cursor.getInt(cursor.getColumnIndex("node_order"));
                int menuNodeType = cursor.getInt(cursor.getColumnIndex("node_type"));
                int lessonId = cursor.getInt(cursor.getColumnIndex("lesson_id"));
                int lessonNo = cursor.getInt(cursor.getColumnIndex("lesson_no"));
                CourseMenuItem item = new CourseMenuItem(courseId, parentMenuId, menuNodeId, menuNodeName, menuNodeLevel, menuNodeOrder, menuNodeType, lessonId, lessonNo);
                list.add(item);
            }
        }

        dh.closeCursor(cursor);
        CourseMenuHelper.sortMenu(list);
        return list;
    }

    public void deleteCourseMenus(DatabaseHelper dh, int id) {
        dh.delete("course_menu", "course_id =?", new String[]{String.valueOf(id)});
    }

    public void deleteLessonList(DatabaseHelper dh, int courseId) {
        dh.delete("lesson_info", "lesson_course_id =?", new String[]{String.valueOf(courseId)});
    }

    public void insertCourseMenus(DatabaseHelper dh, ArrayList<CourseMenuItem> list) {
        if (list != null && !list.isEmpty()) {
            ContentValues values = new ContentValues();
            int count = list.size();

            for (int i = 0; i < count; i++) {
                CourseMenuItem courseMenuItem = list.get(i);
                values.clear();
                values.put("course_id", courseMenuItem.courseId);
                values.put("parent_node_id", courseMenuItem.parentNodeId);
                values.put("node_id", courseMenuItem.nodeId);
                values.put("menu_node_name", courseMenuItem.name);
                values.put("node_level", courseMenuItem.level);
                values.put("node_order", courseMenuItem.order);
                values.put("node_type", courseMenuItem.type);
                values.put("lesson_id", courseMenuItem.lessonId);
                values.put("lesson_no", courseMenuItem.lessonNo);
                dh.insert("course_menu", "course_id", values);
            }
        }
    }

    public int deleteBookmark(DatabaseHelper dh, int id, int bookPage, int memberId) {
        return dh.delete("bookmark", "bookmark_book_id =? AND bookmark_book_page =? AND bookmark_member_id =?",
                new String[]{String.valueOf(id), String.valueOf(bookPage), String.valueOf(memberId)});
    }

    /**
     * Returns the most recent lesson number by last_read_time, or 1 when the member has no record.
     */
    private int getCourseLastReadLessonNo(DatabaseHelper dh, int courseId, int memberId) {
        Cursor cursor = dh.query("course_read_record", new String[]{"lesson_no"}, "course_id =? AND member_id =?",
                new String[]{String.valueOf(courseId), String.valueOf(memberId)}, null, null, "last_read_time DESC ");
        int lessonNo = cursor != null && cursor.moveToNext() ? cursor.getInt(cursor.getColumnIndex("lesson_no")) : 1;

        dh.closeCursor(cursor);
        return lessonNo;
    }

    /**
     * Joins the member's latest read record with its lesson to express the position as a fraction
     * of the duration; position 90 in a lesson of 360 gives 0.25. Returns {0, 0} when nothing is
     * found, and a fraction of 0 when the duration is 0 or less. Read records with no matching
     * lesson row are dropped by the inner join.
     */
    Object[] getCourseLastReadPosition(DatabaseHelper dh, int courseId, int memberId) {
        String sql = "SELECT course_read_record.lesson_no,position,lesson_duration FROM lesson_info INNER JOIN course_read_record ON lesson_info.lesson_course_id = course_read_record.course_id AND lesson_info.lesson_no = course_read_record.lesson_no WHERE course_id =? AND member_id =? ORDER BY last_read_time DESC ";
        Cursor cursor = dh.rawQuery(sql, new String[]{String.valueOf(courseId), String.valueOf(memberId)});
        int lessonNo = 0;
        float percent = 0F;

        if (cursor != null && cursor.moveToNext()) {
            lessonNo = cursor.getInt(cursor.getColumnIndex("lesson_no"));
            int position = cursor.getInt(cursor.getColumnIndex("position"));
            int courseDuration = cursor.getInt(cursor.getColumnIndex("lesson_duration"));

            if (courseDuration > 0) {
                percent = (float) position / courseDuration;
            }
        }

        dh.closeCursor(cursor);
        return new Object[]{lessonNo, percent};
    }

    /**
     * Moves this course's lessons from currentStatus to status and leaves all others alone.
     */
    public void resetLessonCommitStatus(DatabaseHelper dh, int status, int courseId, int currentStatus) {
        ContentValues values = new ContentValues();
        values.put("lesson_file_status", status);
        dh.update("lesson_info", values, "lesson_course_id =? AND lesson_file_status =?",
                new String[]{String.valueOf(courseId), String.valueOf(currentStatus)});
    }

    /**
     * Returns {lesson count, trial flag}, both 0 when the course is missing.
     */
    public int[] getCourseLessonCountAndTrial(DatabaseHelper dh, int id) {
        Cursor cursor = dh.query("course_info", new String[]{"course_lesson_count", "course_trial"}, "course_id =?",
                new String[]{String.valueOf(id)}, null, null, null);
        int count = 0;
        int isTrial = 0;

        if (cursor != null && cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("course_lesson_count"));
            isTrial = cursor.getInt(cursor.getColumnIndex("course_trial"));
        }

        dh.closeCursor(cursor);
        return new int[]{count, isTrial};
    }

    /**
     * False when the book has no file rows at all. Otherwise true once no type 15 row is at status
     * 0. A null cursor gives a count of -1, and so false.
     */
    public boolean isPageFilesComplete(DatabaseHelper dh, int id) {
        boolean finished = false;
        if (this.countFileInfo(dh, id) != 0) {
            Cursor cursor = dh.query("file_info", new String[]{"file_page_no"},
                    "file_book_id =? AND file_type = 15 AND file_download_status = 0",
                    new String[]{String.valueOf(id)}, null, null, null);
            int count = cursor != null ? cursor.getCount() : -1;
            dh.closeCursor(cursor);
            finished = count == 0;
        }

        return finished;
    }

    private int countFileInfo(DatabaseHelper dh, int id) {
        Cursor cursor = dh.query("file_info", new String[]{"file_book_id"}, "file_book_id =?",
                new String[]{String.valueOf(id)}, null, null, null);
        int count = cursor != null ? cursor.getCount() : 0;

        dh.closeCursor(cursor);
        return count;
    }

    /**
     * Unlike isPageFilesComplete, this does not check that the book has any rows, so a book with
     * no file_info rows counts as complete.
     */
    public boolean isFileType13Complete(DatabaseHelper dh, int bookId) {
        Cursor cursor = dh.query("file_info", new String[]{"file_page_no"},
                "file_book_id =? AND file_type = 13 AND file_download_status = 0",
                new String[]{String.valueOf(bookId)}, null, null, null);
        int count = cursor != null ? cursor.getCount() : -1;
        dh.closeCursor(cursor);
        return count == 0;
    }

    /**
     * Same shape as isPageFilesComplete, but counts every pending row except those of types 13,
     * -1, 24 and 11.
     */
    public boolean isAllFilesComplete(DatabaseHelper dh, int id) {
        boolean finished = false;
        if (this.countFileInfo(dh, id) != 0) {
            Cursor cursor = dh.query("file_info", new String[]{"file_page_no"},
                    "file_book_id =? AND file_type <> 13 AND file_type <> -1 AND file_type <> 24 AND file_type <> 11 AND file_download_status = 0",
                    new String[]{String.valueOf(id)}, null, null, null);
            int count = cursor != null ? cursor.getCount() : -1;
            dh.closeCursor(cursor);
            finished = count == 0;
        }

        return finished;
    }

    /**
     * Deletes, then inserts the full row. A null argument does nothing.
     */
    public void replaceBookInfo(DatabaseHelper dh, PdfPageInfo pdfPageInfo) {
        if (pdfPageInfo != null) {
            dh.delete("book_info", "book_id =?", new String[]{String.valueOf(pdfPageInfo.bookId)});
            dh.insert("book_info", "book_id", bookInfoToFullValues(pdfPageInfo));
        }
    }

    /**
     * Covers every column getBookInfo reads except book_update_time and read_auth_ts, and
     * book_update_status is not written either, so a replaced row does not keep those values.
     */
    private ContentValues bookInfoToFullValues(PdfPageInfo pdfPageInfo) {
        ContentValues v = new ContentValues();
        v.put("book_id", pdfPageInfo.bookId);
        v.put("book_page", pdfPageInfo.pageCount);
        v.put("book_free_page", pdfPageInfo.freePage);
        v.put("book_size", pdfPageInfo.bookSize);
        v.put("book_width", pdfPageInfo.width);
        v.put("book_height", pdfPageInfo.height);
        v.put("book_bgm", pdfPageInfo.bgmId);
        v.put("book_bgm_start", pdfPageInfo.bgmStart);
        v.put("book_bgm_end", pdfPageInfo.bgmEnd);
        v.put("book_bgm_loop", pdfPageInfo.bgmLoop);
        v.put("book_page_bgm_loop", pdfPageInfo.pageBgmLoop);
        v.put("book_display", pdfPageInfo.display);
        v.put("book_menu_visible", pdfPageInfo.menuVisible);
        v.put("book_file_url", pdfPageInfo.fileUrl);
        v.put("book_font_url", pdfPageInfo.fontUrl);
        v.put("book_type", pdfPageInfo.bookType);
        v.put("book_big_zip_url", pdfPageInfo.bigZipUrl);
        v.put("book_big_pdf_url", pdfPageInfo.bigPdfUrl);
        v.put("book_first_pdf_url", pdfPageInfo.firstPdfUrl);
        v.put("book_big_pdf_map_url", pdfPageInfo.bigPdfMapUrl);
        v.put("book_big_auth_url", pdfPageInfo.bigAuthUrl);
        v.put("book_big_auth_map_url", pdfPageInfo.bigAuthMapUrl);
        v.put("book_orientation", pdfPageInfo.orientation);
        v.put("book_type_setting", pdfPageInfo.typeSetting);
        v.put("book_page_show_type", pdfPageInfo.pageShowType);
        v.put("ppt_page_show_type", pdfPageInfo.pptPageShowType);
        v.put("bgm_play_state", pdfPageInfo.bgmPlayState);
        v.put("question_text_size", pdfPageInfo.questionTextSize);
        return v;
    }

    private ContentValues bookInfoToValues(PdfPageInfo pdfPageInfo) {
        ContentValues v = new ContentValues();
        v.put("book_free_page", pdfPageInfo.freePage);
        v.put("book_bgm", pdfPageInfo.bgmId);
        v.put("book_bgm_start", pdfPageInfo.bgmStart);
        v.put("book_bgm_end", pdfPageInfo.bgmEnd);
        v.put("book_bgm_loop", pdfPageInfo.bgmLoop);
        v.put("book_page_bgm_loop", pdfPageInfo.pageBgmLoop);
        v.put("book_display", pdfPageInfo.display);
        v.put("book_menu_visible", pdfPageInfo.menuVisible);
        v.put("book_orientation", pdfPageInfo.orientation);
        v.put("book_type_setting", pdfPageInfo.typeSetting);
        v.put("book_page_show_type", pdfPageInfo.pageShowType);
        v.put("ppt_page_show_type", pdfPageInfo.pptPageShowType);
        v.put("book_first_pdf_url", pdfPageInfo.firstPdfUrl);
        v.put("book_big_auth_url", pdfPageInfo.bigAuthUrl);
        v.put("question_text_size", pdfPageInfo.questionTextSize);
        return v;
    }

    /**
     * Returns {read_auth_ts, parser_value} for one page. It returns {-1, 0} when the page has no
     * parser row or its book has no book_info row, since the inner join then yields nothing.
     * parser_value is read as an int and widened.
     */
    public Long[] getTokenTs(DatabaseHelper dh, int bookId, int pageNo) {
        long tokenTs = -1L;
        long tokenValue = 0L;
        String sql = "SELECT book_info.read_auth_ts,parser_encrypt_info.parser_value FROM book_info INNER JOIN parser_encrypt_info ON book_info.book_id = parser_encrypt_info.parser_book_id WHERE parser_book_id =? AND parser_page_no =?";
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(pageNo)};
        Cursor cursor = dh.rawQuery(sql, selectionArgs);
        if (cursor != null && cursor.moveToNext()) {
            tokenTs = cursor.getLong(cursor.getColumnIndex("read_auth_ts"));
            tokenValue = cursor.getInt(cursor.getColumnIndex("parser_value"));
        }

        dh.closeCursor(cursor);
        return new Long[]{tokenTs, tokenValue};
    }

    /**
     * Sums the sizes of media files already marked fetched (status 1) among types 4, 6, 7, 8, 21
     * and 22. Type 5 is not included; fillMediaInfo writes those rows with size 0. The result
     * stays 0 when the query returns no row.
     */
    public long sumDownloadedMediaSize(DatabaseHelper dh, int bookId) {
        long fileSize = 0L;
        String sql = "SELECT  SUM (file_size) AS file_size FROM file_info WHERE file_book_id =? AND file_download_status =? AND (file_type = "
                + String.valueOf(4) + " OR file_type = " + String.valueOf(6) + " OR file_type = " + String.valueOf(7)
                + " OR file_type = " + String.valueOf(8) + " OR file_type = " + String.valueOf(21) + " OR file_type = "
                + String.valueOf(22) + ")";
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(1)};
        Cursor cursor = dh.rawQuery(sql, selectionArgs);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
            }
        }

        dh.closeCursor(cursor);
        return fileSize;
    }

    /**
     * Same types as sumDownloadedMediaSize, fetched or not, giving the total to compare it
     * against.
     */
    public long sumMediaFileSize(DatabaseHelper dh, int bookId) {
        long fileSize = 0L;
        String sql = "SELECT  SUM (file_size) AS file_size FROM file_info WHERE file_book_id =? AND (file_type = "
                + String.valueOf(4) + " OR file_type = " + String.valueOf(6) + " OR file_type = " + String.valueOf(7)
                + " OR file_type = " + String.valueOf(8) + " OR file_type = " + String.valueOf(21) + " OR file_type = "
                + String.valueOf(22) + ")";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor cursor = dh.rawQuery(sql, selectionArgs);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
            }
        }

        dh.closeCursor(cursor);
        return fileSize;
    }

    /**
     * Lesson file types 21 and 22 only, at any status.
     */
    public long sumVideoFileSize(DatabaseHelper dh, int bookId) {
        long fileSize = 0L;
        String sql = "SELECT  SUM (file_size) AS file_size FROM file_info WHERE file_book_id =? AND (file_type = "
                + String.valueOf(21) + " OR file_type = " + String.valueOf(22) + ")";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor cursor = dh.rawQuery(sql, selectionArgs);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
            }
        }

        dh.closeCursor(cursor);
        return fileSize;
    }

    /**
     * Lesson file types 21 and 22, counted only at status 1.
     */
    public long sumLessonFileSize(DatabaseHelper dh, int bookId) {
        long fileSize = 0L;
        String sql = "SELECT  SUM (file_size) AS file_size FROM file_info WHERE file_book_id =? AND file_download_status =? AND (file_type = "
                + String.valueOf(21) + " OR file_type = " + String.valueOf(22) + ")";
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(1)};
        Cursor cursor = dh.rawQuery(sql, selectionArgs);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
            }
        }

        dh.closeCursor(cursor);
        return fileSize;
    }

    /**
     * True while a download of the book is running (a download_info row at pdf status 1).
     */
    public boolean isDownloading(DatabaseHelper dh, int bookId) {
        Cursor cursor = dh.query("download_info", new String[]{"download_book_id"},
                "download_book_id =? AND download_pdf_status =?", new String[]{String.valueOf(bookId), String.valueOf(1)},
                null, null, null);
        boolean downloading = cursor != null && cursor.getCount() > 0;
        dh.closeCursor(cursor);
        return downloading;
    }

    /**
     * True once the book's read permission has been fetched (read_auth_ts set).
     */
    public boolean isAuthorized(DatabaseHelper dh, int bookId) {
        Cursor cursor = dh.query("book_info", new String[]{"read_auth_ts"},
                "book_id =? AND read_auth_ts >?", new String[]{String.valueOf(bookId), String.valueOf(0)},
                null, null, null);
        // Only rows with a positive timestamp match, so a stored 0 or a negative value reads as
        // not authorized.
        boolean authorized = cursor != null && cursor.getCount() > 0;
        dh.closeCursor(cursor);
        return authorized;
    }
}
