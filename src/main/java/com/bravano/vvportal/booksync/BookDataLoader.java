/*
 * Turns a server book-detail response into local database records and then hands control back to
 * the download manager so the book can be opened. downloadBookDetail fetches the detail.
 * parseBookResponse saves the book row and branches on info.userId: 0 and 1 go to the readable
 * builders, 2 and 3 to the course builder, and 4 to the media builder. A PDF book that names a
 * media file also fetches five extra lists through downloadBookResources, which are parsed in a
 * fixed order before the task continues. Callbacks that do work move it onto the application
 * executor, open both database sessions, and close both in a finally block. syncBookUpdate and
 * refreshBookInfo compare the first book id in an update response with the expected id.
 */
package com.bravano.vvportal.booksync;

import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.JsonResponseParser;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.listener.BookInfoListener;
import com.bravano.vvportal.database.BookDao;
import com.bravano.vvportal.database.MediaStore;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.exception.SdCardUnmountedException;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.CourseItem;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.LinkDetailItem;
import com.bravano.vvportal.viewer.pdf.outline.MenuItem;
import com.bravano.vvportal.viewer.pdf.info.BgmItem;
import com.bravano.vvportal.viewer.pdf.info.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.info.LinkItem;
import com.bravano.vvportal.viewer.pdf.info.MediaItem;
import com.bravano.vvportal.viewer.pdf.info.PdfPageInfo;
import com.bravano.vvportal.viewer.questionbank.data.dao.AnswerDao;
import com.bravano.vvportal.viewer.questionbank.data.dao.MemberAnswerDao;
import com.bravano.vvportal.viewer.questionbank.data.dao.QuestionDao;
import com.bravano.vvportal.viewer.questionbank.section.Answer;
import com.bravano.vvportal.viewer.questionbank.section.QuestionSection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless singleton: it keeps no fields, so all progress lives in the database sessions and in
 * the DownloadInfo objects passed through each call.
 */
public class BookDataLoader {

    private BookDataLoader() {
    }

    /**
     * Lazy holder idiom. INSTANCE is built when getInstance first touches InstanceHolder, and the
     * JVM runs class initialization once, so concurrent first callers all get the same object.
     */
    private static class InstanceHolder {
        private static final BookDataLoader INSTANCE = new BookDataLoader();
    }

    public static BookDataLoader getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Joins each range object as media_id_start_end, putting the separator literal between entries
     * but not after the last. For example,
     * [{media_id:5,start:"1.0",end:"2.5"},{media_id:7,start:"0",end:"3"}] gives "5_1.0_2.5", then
     * the separator, then "7_0_3". Missing keys become empty strings through optString, so an
     * empty object yields "__". An element that is not an object makes getJSONObject throw
     * JSONException to the caller.
     */
    private String buildMediaRangeString(JSONArray ranges) throws JSONException {
        int len = ranges.length();

        String range = "";

        for (int i = 0; i < len; i++) {
            JSONObject obj = ranges.getJSONObject(i);
            range += obj.optString("media_id")
                    + "_" + obj.optString("start")
                    + "_" + obj.optString("end");
            // Only entries before the last get a trailing separator, so a one-element array
            // produces no separator at all.
            if (i < (len - 1)) {
                range += "\\u007c";
            }
        }

        return range;
    }

    /**
     * Fallback used whenever detail loading cannot finish. It tells listeners to stop waiting on
     * this book, then has the download manager clear and restart the task from startPage using
     * whatever is already stored.
     */
    private void loadBookPage(DbConnection dbConnection,
                              DatabaseHelper db,
                              int bookId,
                              int startPage) {
        // The stop notice is sent before the download is cleared and restarted.
        BroadcastHelper.notifyStopLoadNotOpenBook(bookId);
        DownloadManager.getInstance().clearAndStartDownload(dbConnection, db, bookId, startPage);
    }

    /**
     * EPUB branch (info.userId 1). It stores a PdfPageInfo where most layout and media fields are
     * zero or empty and only the EPUB path, the trial auth path, the two watermark values and the
     * question style are filled in. It then inserts or updates the row and resumes the task.
     */
    private void prepareBookWithAuth(DbConnection dbConnection,
                                     DatabaseHelper db,
                                     DownloadInfo taskInfo,
                                     int bookId,
                                     int bookType,
                                     long bookSize,
                                     int bookTrial,
                                     long updateTime,
                                     String pathRoot,
                                     int bookWatermark,
                                     int bookFullWatermark,
                                     JSONObject file,
                                     int questionStyle) {
        // Missing keys give empty names, so the joined paths become pathRoot followed by a bare
        // slash.
        String trialAuthKeyFileName = file.optString("trial_auth_keya_nm");
        String epubFileName = file.optString("epub_nm");

        String trialAuthPath = pathRoot + "/" + trialAuthKeyFileName;
        String epubPath = pathRoot + "/" + epubFileName;

        PdfPageInfo mPdfPageInfo = new PdfPageInfo(bookId, 0, bookTrial, bookSize,
                0, 0, 0,
                "", "", 0, 0,
                bookWatermark, bookFullWatermark, "",
                pathRoot, bookType, updateTime,
                "", epubPath, trialAuthPath, "", "getAuthKey", "",
                0, 0, 0, 0, 0, 0L, questionStyle);

        // A two-element result is read as [auth path, trial auth path]. Any other length leaves
        // both empty, which sends the code to insertBookInfo below.
        String[] oldPath = BookDao.getInstance().getBookAuthPaths(db, bookId);

        String oldAuthPath = "";
        String oldTrialAuthPath = "";

        if (oldPath.length == 2) {
            oldAuthPath = oldPath[0];
            oldTrialAuthPath = oldPath[1];
        }

        // A recorded auth path is taken to mean the row already exists, so it is updated rather
        // than inserted a second time.
        if (!TextUtils.isEmpty(oldAuthPath)) {
            // The old trial auth file is removed only when the trial path changed and the old one
            // was recorded.
            if (!trialAuthPath.equals(oldTrialAuthPath) && !oldTrialAuthPath.isEmpty()) {
                // The stale file is resolved through the hashed book-file location for this book
                // id, and the whole tree under it is removed.
                FileCacheHelper.deleteRecursively(FileCacheHelper.getHashedBookFile(bookId, oldTrialAuthPath));
            }

            BookDao.getInstance().updateBookInfo(db, mPdfPageInfo);
        } else {
            BookDao.getInstance().insertBookInfo(db, mPdfPageInfo);
        }

        // The task resumes only after the row is written, so the next download step can read the
        // new paths.
        updatePdfBookState(dbConnection, db, taskInfo, mPdfPageInfo.updateTime);
    }

    /**
     * Thin wrapper that resumes the download task at its offset. Despite its name, the EPUB, PDF,
     * course and resource-list paths all end here once their data is stored.
     */
    private void updatePdfBookState(DbConnection connection, DatabaseHelper db, DownloadInfo taskInfo, long updateTime) {
        DownloadManager.getInstance().continueTaskWithOffset(connection, db, taskInfo, updateTime);
    }

    // PDF(0) 与 EPUB(1) 书刊：需要 book_parse_file_name 才能保存书刊信息
    private void buildReadableBook(DbConnection dbConnection,
                                   DatabaseHelper db,
                                   DownloadInfo info,
                                   JSONObject book,
                                   int bookId,
                                   int bookType,
                                   long bookSize,
                                   int bookTrial,
                                   long updateTime,
                                   int bookPage,
                                   String pathRoot) {
        // book_display and book_menu_visible are passed on in the two watermark parameter
        // positions of both builders. Missing keys read as 0.
        int bookDisplay = book.optInt("book_display");
        int menuVisible = book.optInt("book_menu_visible");
        JSONObject fileNames = book.optJSONObject("book_parse_file_name");
        int questionFontSize = book.optInt("book_question_font_size");

        // Without book_parse_file_name there is nothing to build a readable book from, so loading
        // restarts with stored data. A non-null value with a userId other than 0 or 1 does nothing
        // here, but parseBookResponse only calls this method for 0 and 1.
        if (fileNames != null) {
            if (info.userId == 0) {
                buildPdfBook(dbConnection, db, info, book, bookId, bookType, bookSize, bookTrial, updateTime, bookPage, pathRoot, bookDisplay, menuVisible, fileNames, questionFontSize);
            } else if (info.userId == 1) {
                prepareBookWithAuth(dbConnection, db, info, bookId, bookType, bookSize, bookTrial, updateTime, pathRoot, bookDisplay, menuVisible, fileNames, questionFontSize);
            }
        } else {
            loadBookPage(dbConnection, db, info.bookId, info.companyId);
        }
    }

    /**
     * PDF branch (info.userId 0). It gathers page size, background-music settings and file names,
     * and builds a full PdfPageInfo with paths joined to pathRoot. It inserts or updates the row
     * depending on whether a main path is already stored. Then it either downloads the extra
     * resource lists or resumes the task straight away.
     */
    private void buildPdfBook(DbConnection dbConnection,
                              DatabaseHelper db,
                              DownloadInfo info,
                              JSONObject book,
                              int bookId,
                              int bookType,
                              long bookSize,
                              int trial,
                              long updateTime,
                              int bookPage,
                              String pathRoot,
                              int bookWatermark,
                              int bookFullWatermark,
                              JSONObject file,
                              int questionStyle) {

        int bookWidth = book.optInt("book_width");
        int bookHeight = book.optInt("book_height");

        int bdBgm = book.optInt("book_bgm");
        String bookBgmStart = book.optString("book_bgm_start");
        String bookBgmEnd = book.optString("book_bgm_end");
        int bdBgmLoop = book.optInt("book_bgm_loop");
        int bdPageBgmLoop = book.optInt("book_page_bgm_loop");

        // These file names all come from book_parse_file_name. Only the font, key, media and PDF
        // names are joined with pathRoot below; the trial auth key and both mapping names are
        // stored as given.
        String payFlag = file.optString("keya_nm");
        String authMappingFile = file.optString("auth_mapping_nm");
        String pdfMappingFile = file.optString("pdf_mapping_nm");
        String trialAuthKeyFileName = file.optString("trial_auth_keya_nm");
        String bookFileName = file.optString("pdf_nm");
        String fontFileName = file.optString("font_nm");
        String bgmFileName = file.optString("media_nm");

        String fontPath = pathRoot + "/" + fontFileName;
        String payFlagPath = pathRoot + "/" + payFlag;
        String bgmPath = pathRoot + "/" + bgmFileName;
        String bdPath = pathRoot + "/" + bookFileName;

        // Layout settings fall back to 0 when the key is absent.
        int orientation = book.optInt("book_orientation", 0);
        int bookTypeSetting = book.optInt("book_type_setting", 0);
        int pageShowType = book.optInt("book_page_show_type", 0);
        int pptPageShowType = book.optInt("ppt_page_show_type", 0);

        PdfPageInfo pdfPageInfo = new PdfPageInfo(bookId, bookPage, trial, bookSize,
                bookWidth, bookHeight, bdBgm,
                bookBgmStart, bookBgmEnd, bdBgmLoop, bdPageBgmLoop,
                bookWatermark, bookFullWatermark, fontPath,
                pathRoot, bookType, updateTime,
                payFlagPath, bdPath, trialAuthKeyFileName, pdfMappingFile, "getAuthKey", authMappingFile,
                orientation, bookTypeSetting, pageShowType, pptPageShowType, 0, 0L, questionStyle);

        //是否数据库已经保存了
        String authFilePath = BookDao.getInstance().getBookMainPath(db, bookId);

        // A stored main path is the signal that this book already has a row.
        if (!TextUtils.isEmpty(authFilePath)) {
            BookDao.getInstance().updateBookInfo(db, pdfPageInfo);
        } else {
            BookDao.getInstance().insertBookInfo(db, pdfPageInfo);
        }

        // A non-empty media_nm means the book has extra link, BGM, menu, link-group and media
        // lists, so downloadBookResources fetches them and resumes the task itself. If that method
        // finds the task no longer active, it returns and nothing here resumes the task.
        if (!TextUtils.isEmpty(bgmFileName)) {
            downloadBookResources(info, pdfPageInfo, bgmPath);
        } else {
            updatePdfBookState(dbConnection, db, info, pdfPageInfo.updateTime);
        }
    }

    /**
     * The course builder is called with info.bookId and info.userId as its book id and book type,
     * so bookType there is 4. That value makes each lesson pick audio or video by its own file
     * URLs.
     */
    private void buildMediaBook(DbConnection connection, DatabaseHelper db, DownloadInfo info,
                                JSONObject book, long bookSize, int bookTrial, long updateTime, String pathRoot) throws JSONException {
        // Media books store their file list through the shared parser, then their course and
        // lessons as the course types do (the multimedia player reads those), which continues the task.
        // No link, menu or BGM lists are loaded for them.
        JsonResponseParser.parseBookFiles(connection, db, info.bookId, info.userId, true, book, bookSize, bookTrial, pathRoot);

        buildCourseBook(connection, db, info, book, info.bookId, info.userId, bookSize, bookTrial, updateTime, book.optInt("book_page"), pathRoot);
    }

    /**
     * Runs on the executor with both sessions open. A JSONException from malformed text propagates
     * to downloadBookDetail, which logs it and falls back to loadBookPage.
     */
    private void parseBookResponse(DbConnection connection,
                                   DatabaseHelper db,
                                   String result,
                                   DownloadInfo info) throws JSONException {
        JSONObject jo = new JSONObject(result);
        // Status 1 means success; every other status falls back to loadBookPage below.
        int status = JsonResponseParser.checkStatus(connection, jo, true);

        if (status == 1) {
            JSONObject book = jo.optJSONObject("book");

            if (book != null) {
                int bookId = book.optInt("book_id");
                int bookType = book.optInt("book_type");
                long bookSize = book.optLong("book_size");
                int bookTrial = book.optInt("book_trial");

                long updateTime;
                // Readable books (0 and 1) take their change marker from book_bgm_update_time, and
                // all other types from update_time. A missing key reads as 0.
                if (info.userId == 0 || info.userId == 1) {
                    updateTime = book.optLong("book_bgm_update_time");
                } else {
                    updateTime = book.optLong("update_time");
                }

                int bookPage = book.optInt("book_page");
                String companyIdf = book.optString("company_identifier");
                String bookIdf = book.optString("book_identifier");

                // The storage root depends on info.userId. For example, company "c1", book "b9"
                // and userId 2 give "files/c1/audio/b9". Any value outside 0 to 3 gives the media
                // folder, although only 4 goes on to use it.
                String pathRoot;
                if (info.userId == 0) {
                    pathRoot = String.format("files/%s/pdf/%s", companyIdf, bookIdf);
                } else if (info.userId == 1) {
                    pathRoot = String.format("files/%s/epub/%s", companyIdf, bookIdf);
                } else if (info.userId == 2) {
                    pathRoot = String.format("files/%s/audio/%s", companyIdf, bookIdf);
                } else if (info.userId == 3) {
                    pathRoot = String.format("files/%s/video/%s", companyIdf, bookIdf);
                } else {
                    pathRoot = String.format("files/%s/media/%s", companyIdf, bookIdf);
                }

                // Only userId 0 to 4 store anything. Any other value skips saving the book and
                // just restarts loading.
                if (info.userId == 0
                        || info.userId == 1
                        || info.userId == 2
                        || info.userId == 3
                        || info.userId == 4) {
                    BookItem bookItem = JsonResponseParser.parseBook(connection, book);

                    // The parsed item's base path and book row are saved first, so every
                    // type-specific builder below runs after the book itself is recorded.
                    MediaStore.getInstance().saveBasePath(connection, bookItem.basePath);
                    BookDao.getInstance().saveBook(connection, db, bookItem);

                    if (info.userId == 0 || info.userId == 1) {
                        buildReadableBook(connection, db, info, book, bookId, bookType, bookSize, bookTrial, updateTime, bookPage, pathRoot);
                    } else if (info.userId == 2 || info.userId == 3) {
                        buildCourseBook(connection, db, info, book, bookId, bookType, bookSize, bookTrial, updateTime, bookPage, pathRoot);
                    } else if (info.userId == 4) {
                        buildMediaBook(connection, db, info, book, bookSize, bookTrial, updateTime, pathRoot);
                    }
                } else {
                    loadBookPage(connection, db, info.bookId, info.companyId);
                }

            } else {
                loadBookPage(connection, db, info.bookId, info.companyId);
            }
        } else {
            // Status 4012 additionally broadcasts "book_invalid" before the same fallback used for
            // other errors.
            if (status == 4012) {
                Intent intent = new Intent("book_invalid");
                BroadcastHelper.sendBroadcast(intent);
            }

            //服务端返回其他错误信息
            loadBookPage(connection, db, info.bookId, info.companyId);
        }
    }

    /**
     * Replaces this book's link styling list. Clearing happens first and unconditionally, so an
     * empty result leaves the book with no links. A malformed result throws after the old links
     * are already gone.
     */
    private void parseLinkList(DatabaseHelper db, String result, DownloadInfo taskInfo) throws JSONException {
        //先删除已经存在的link
        BookDao.getInstance().clearLinks(db, taskInfo.bookId);

        if (!TextUtils.isEmpty(result)) {
            JSONArray jaLinks = new JSONArray(result);
            ArrayList<LinkDetailItem> linkList = new ArrayList<>();

            int len = jaLinks.length();
            for (int i = 0; i < len; i++) {
                JSONObject jo = jaLinks.optJSONObject(i);
                if (jo != null) {
                    int bookId = jo.optInt("link_book_id");
                    // link_type is stored as the item's index, link_display as its page, and
                    // link_blink as its animation flag. Non-object array elements are skipped.
                    int index = jo.optInt("link_type");
                    int page = jo.optInt("link_display");
                    int animation = jo.optInt("link_blink");

                    String borderColor = jo.optString("link_border_color");
                    String backgroundColor = jo.optString("link_fill_color");
                    int borderAlpha = jo.optInt("link_border_opacity");
                    int backgroundAlpha = jo.optInt("link_fill_opacity");

                    LinkDetailItem linkDetail = new LinkDetailItem(bookId, index, page,
                            borderColor, backgroundColor,
                            borderAlpha, backgroundAlpha, animation);

                    linkList.add(linkDetail);
                }
            }

            BookDao.getInstance().saveLinks(db, linkList);
        }
    }

    /**
     * Fetches the five extra lists for a PDF book, but only while this task is still the manager's
     * last active one. Results are positional: 0 links, 1 BGM, 2 menus, 3 link groups, 4 media.
     * Both outcomes continue on the executor so database work stays off the callback thread.
     */
    private void downloadBookResources(DownloadInfo info, PdfPageInfo pdfPageInfo, String bgmPath) {
        if (!isBookAvailable(info)) {
            return;
        }

        BookDownloader.getInstance().downloadFile(pdfPageInfo, info.bookId, bgmPath, new BookInfoListener() {
            // Failing to get the lists still lets the reader open: loading restarts from the data
            // already saved by buildPdfBook.
            @Override
            public void onFailure() {
                //获得书刊信息失败
                //这里仍然需要进入阅读界面

                VVPApplication.instance.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        //直接进入阅读
                        DbConnection dbConnection = DbSessionManager.getInstance().openDatabase();
                        // Both sessions are closed in finally, so a throwing loadBookPage cannot
                        // leave them open.
                        DatabaseHelper db = ExtraDbSessionHolder.getInstance().openDatabase();

                        try {
                            loadBookPage(dbConnection, db, info.bookId, info.companyId);
                        } finally {
                            DbSessionManager.getInstance().closeDatabase();
                            ExtraDbSessionHolder.getInstance().closeDatabase();
                        }
                    }
                });

            }

            @Override
            public void onSuccess(String[] results) {
                //获得书刊信息成功
                //转到独立线程执行

                VVPApplication.instance.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        DatabaseHelper db = ExtraDbSessionHolder.getInstance().openDatabase();
                        DbConnection dbConnection = DbSessionManager.getInstance().openDatabase();

                        try {
                            // parseMediaList runs after the book row saved by buildPdfBook and
                            // reads its fileUrl as the media base path. If results holds fewer
                            // than five entries, the index throws and the catch below takes the
                            // fallback path. Lists parsed before a failure have already been
                            // passed to BookDao.
                            parseLinkList(db, results[0], info);
                            parseBgmList(db, results[1], info);
                            parseMenuList(db, results[2], info);

                            parseLinkGroups(db, results[3], info);
                            parseMediaList(db, results[4], info);

                            // The task resumes only after all five lists are stored; any exception
                            // skips this line and restarts loading instead.
                            updatePdfBookState(dbConnection, db, info, pdfPageInfo.updateTime);
                        } catch (Exception e) {
                            //直接进入阅读
                            loadBookPage(dbConnection, db, info.bookId, info.companyId);
                            //崩溃
                            ErrorLogger.log(e);
                        } finally {
                            DbSessionManager.getInstance().closeDatabase();
                            ExtraDbSessionHolder.getInstance().closeDatabase();
                        }
                    }
                });
            }
        });
    }

    /**
     * 处理link group里的links
     */
    private void parseLinkItems(JSONArray groupArray,
                                ArrayList<LinkItem> linkList,
                                ArrayList<QuestionSection> questionSections,
                                ArrayList<Answer> answers) throws JSONException {
        // Appends into the three caller-owned lists, which collect one entry per link, per
        // question and per non-blank answer across all groups. A null group adds nothing. An
        // element that is not a JSON object makes getJSONObject throw to the caller.
        if (groupArray != null) {
            int len = groupArray.length();

            for (int i = 0; i < len; i++) {
                JSONObject linkObj = groupArray.getJSONObject(i);
                int linkShowType = linkObj.optInt("link_show_type");
                int intLinkId = linkObj.optInt("link_id");
                int bookId = linkObj.optInt("link_book_id");
                int insertIndex = linkObj.optInt("link_page");
                int posX = linkObj.optInt("link_position_x");
                int posY = linkObj.optInt("link_position_y");
                int posW = linkObj.optInt("link_position_w");
                int posH = linkObj.optInt("link_position_h");
                int iconShow = linkObj.optInt("link_image_show_icon");
                String showVal = linkObj.optString("link_show_value");
                int eventType = linkObj.optInt("link_event_type");

                String contentColor = linkObj.optString("link_font_color");
                int contentSize = linkObj.optInt("link_font_size");

                // The progress colour and size are always copies of the content colour and size.
                String contentProgress = contentColor;
                int contentProgressSize = contentSize;

                int order = linkObj.optInt("link_order");

                // The event value comes from the first available source: a non-empty
                // link_event_audio_value array, then link_event_value as an array, then
                // link_event_value as plain text. For example, an empty audio array with
                // link_event_value "abc" makes optJSONArray return null, so eventVal becomes
                // "abc".
                JSONArray mediaRanges = linkObj.optJSONArray("link_event_audio_value");
                if (mediaRanges == null || mediaRanges.length() <= 0) {
                    mediaRanges = linkObj.optJSONArray("link_event_value");
                }
                String eventVal;
                if (mediaRanges != null && mediaRanges.length() > 0) {
                    eventVal = buildMediaRangeString(mediaRanges);
                } else {
                    eventVal = linkObj.optString("link_event_value");
                }

                // 题目类型的 link
                if (linkShowType == 7) {
                    // Show type 7 marks a question. Its id is the same link_id, its answers go
                    // into the answers list, and a QuestionSection without text is queued for
                    // QuestionDao.
                    int objQuestionId = linkObj.optInt("link_id");
                    int objQuestionType = linkObj.optInt("link_question_type");

                    JSONArray answerArray = linkObj.optJSONArray("link_question_answer");

                    if (answerArray != null) {
                        int asLen = answerArray.length();
                        for (int j = 0; j < asLen; j++) {
                            JSONObject objAnswer = answerArray.optJSONObject(j);
                            String answerText = objAnswer.optString("question_answer_text");

                            // Answers whose text is blank after trimming are dropped, so they get
                            // no row and no order slot.
                            if (!TextUtils.isEmpty(answerText.trim())) {
                                // Only correct_answer equal to 1 counts as right; a missing key or
                                // any other number is false.
                                boolean isRight = objAnswer.optInt("correct_answer") == 1;
                                int answerOrder = objAnswer.optInt("answer_order");
                                Answer answerObj = new Answer(
                                        objQuestionId,
                                        bookId,
                                        answerText,
                                        isRight,
                                        answerOrder);
                                answers.add(answerObj);
                            }
                        }
                    }

                    // Question links overwrite the values read above. For example, link_id 42
                    // makes showVal "42", eventType 11 and eventVal "42", so tapping the link
                    // resolves to question 42.
                    showVal = String.valueOf(intLinkId);
                    eventType = 11;
                    eventVal = String.valueOf(intLinkId);

                    QuestionSection qSection = new QuestionSection(objQuestionId, bookId, objQuestionType, null, null);
                    questionSections.add(qSection);
                }

                // Every link is stored, question links included, with their overridden event
                // fields.
                LinkItem item = new LinkItem(intLinkId,
                        bookId,
                        insertIndex,
                        posX,
                        posY,
                        posW,
                        posH,
                        iconShow,
                        linkShowType,
                        eventType,
                        showVal,
                        eventVal,
                        contentColor,
                        contentSize,
                        contentProgress,
                        contentProgressSize,
                        order);

                linkList.add(item);
            }
        }
    }

    /**
     * Stores a course book and its lessons. The course row is saved with an empty intro, the
     * book's lessons are cleared, and the parsed lessons are saved. The task is then resumed.
     * parseBookResponse calls it with book_type for userId 2 and 3, and buildMediaBook calls it
     * with type 4.
     */
    private void buildCourseBook(DbConnection dbConnection, DatabaseHelper db, DownloadInfo info,
                                 JSONObject book, int bookId, int bookType,
                                 long bookSize, int bookTrial, long updateTime,
                                 int bookPage, String pathRoot) {
        String bookAuthor = book.optString("book_author");
        String bookCover = book.optString("book_cover_url");
        // Only audio books (type 2) with a cover value rewrite it into a local thumbnail path. For
        // example, cover "cov" under root "files/c1/audio/b9" becomes
        // "files/c1/audio/b9/cov/t1.jpg".
        if (bookType == 2 && !TextUtils.isEmpty(bookCover)) {
            bookCover = pathRoot + "/" + book.optString("book_cover_url") + "/t1.jpg";
        }
        String bookName = book.optString("book_name");
        String intro = "";

        CourseData courseData = new CourseData(bookId, bookType, bookName, bookAuthor, bookCover, intro, bookSize, bookTrial, bookPage, updateTime, null, null, 1);
        BookDao.getInstance().saveCourseData(db, courseData);
        // Lessons are cleared even when the response has no lesson array, so a missing array
        // leaves the course empty.
        BookDao.getInstance().clearLessons(db, bookId);

        JSONArray courses = book.optJSONArray("lesson");

        if (courses != null) {
            ArrayList<CourseItem> courseList = new ArrayList<>();
            int clen = courses.length();
            for (int i = 0; i < clen; i++) {
                JSONObject course = courses.optJSONObject(i);


                if (course != null) {
                    int hasLrc = course.optInt("lesson_has_subtitle");

                    int courseId = course.optInt("lesson_id");
                    String courseName = course.optString("lesson_name");
                    int courseOrder = course.optInt("lesson_order");
                    // Play time arrives in seconds and is stored in milliseconds, so 90 becomes
                    // 90000. Values above 2147483 seconds exceed the int range.
                    int duration = course.optInt("lesson_play_time") * 1000;
                    long fileSize = course.optLong("lesson_size");
                    int width = course.optInt("lesson_width");
                    int height = course.optInt("lesson_height");

                    JSONObject fileUrl = course.optJSONObject("lesson_file_url");

                    String fileUrlStr = "";
                    String subtitleUrl = "";
                    int mediaType = 0;
                    int lessonType = -1;
                    // Audio lessons get media type 4, while video lessons keep 0. A multimedia
                    // (type 4) lesson is an audio or a video lesson by the file it has. Any other
                    // book type keeps lesson type -1 and empty URLs.
                    if (bookType == 2 || (bookType == 4 && fileUrl.has("audio_file_url"))) {
                        lessonType = 2;
                        fileUrlStr = fileUrl.optString("audio_file_url");
                        // Subtitle URLs are read only when lesson_has_subtitle is exactly 1;
                        // otherwise they stay empty.
                        if (hasLrc == 1) {
                            subtitleUrl = fileUrl.optString("audio_subtitle_url");
                        }
                        mediaType = 4;
                    } else if (bookType == 3 || bookType == 4) {
                        lessonType = 3;
                        fileUrlStr = fileUrl.optString("vidio_file_url");
                        if (hasLrc == 1) {
                            subtitleUrl = fileUrl.optString("vidia_subtitle_url");
                        }
                    }

                    // Lesson type 2 or 3 and media type 4 or 0 follow from the branch above, and
                    // the remaining zeros start each lesson with no progress state.
                    CourseItem courseItem = new CourseItem(courseId, bookId, lessonType,
                            courseOrder, courseName, fileUrlStr, subtitleUrl, hasLrc,
                            duration, fileSize, 0, mediaType, 0, 0, width, height);
                    courseList.add(courseItem);
                }
            }

            BookDao.getInstance().saveLessons(db, courseList);
        }

        // The task resumes whether or not any lessons were found.
        updatePdfBookState(dbConnection, db, info, updateTime);
    }

    /**
     * Same clear-then-save pattern as the link list: clearing always happens, and an empty result
     * leaves the book with no BGM entries.
     */
    private void parseBgmList(DatabaseHelper db, String result, DownloadInfo taskInfo) throws JSONException {
        BookDao.getInstance().clearBgms(db, taskInfo.bookId);

        if (!TextUtils.isEmpty(result)) {
            JSONArray jaBgms = new JSONArray(result);
            ArrayList<BgmItem> bgmList = new ArrayList<>();

            int len = jaBgms.length();
            for (int i = 0; i < len; i++) {
                JSONObject jo = jaBgms.optJSONObject(i);
                if (jo != null) {
                    int bgmId = jo.optInt("bgm_id");
                    int bookId = jo.optInt("bgm_book_id");
                    int mediaId = jo.optInt("bgm_media_id");
                    String start = jo.optString("bgm_start");
                    String end = jo.optString("bgm_end");
                    int page = jo.optInt("bgm_book_page");

                    BgmItem bgm = new BgmItem(bgmId, bookId, mediaId, start, end, page);

                    bgmList.add(bgm);
                }
            }

            BookDao.getInstance().saveBgms(db, bgmList);
        }
    }

    /**
     * 当前书刊是否可用来显示
     */
    private boolean isBookAvailable(DownloadInfo info) {
        // True only for the download manager's last active task. Entry points and the resource
        // download use it so that work for a superseded book stops before any network request.
        return DownloadManager.getInstance().isLastActiveTask(info);
    }

    /**
     * Replaces the book's outline entries. Clearing is unconditional, and each entry keeps its
     * level, page and order for the outline view.
     */
    private void parseMenuList(DatabaseHelper db, String result, DownloadInfo taskInfo) throws JSONException {
        BookDao.getInstance().clearMenus(db, taskInfo.bookId);

        if (!TextUtils.isEmpty(result)) {
            ArrayList<MenuItem> menuList = new ArrayList<>();
            JSONArray jaMenus = new JSONArray(result);

            int len = jaMenus.length();
            for (int i = 0; i < len; i++) {
                JSONObject jo = jaMenus.optJSONObject(i);
                if (jo != null) {
                    int bookId = jo.optInt("menu_book_id");
                    int level = jo.optInt("menu_level");
                    int page = jo.optInt("menu_page");
                    int order = jo.optInt("menu_order");
                    String menuTitle = jo.optString("menu_value");
                    MenuItem item = new MenuItem(bookId, level, page, order, menuTitle);
                    menuList.add(item);
                }
            }
            BookDao.getInstance().saveMenus(db, menuList);
        }
    }

    /**
     * Unlike the other list parsers, nothing is cleared when the result is empty, and every group
     * is parsed before anything is deleted. A parse error therefore leaves the old links,
     * questions and answers in place. The result is an object whose keys name groups; each array
     * value is flattened into one list, and non-array values are skipped.
     */
    private void parseLinkGroups(DatabaseHelper db, String result, DownloadInfo taskInfo) throws JSONException {
        if (!TextUtils.isEmpty(result)) {
            ArrayList<LinkItem> mLinks = new ArrayList<>();
            ArrayList<QuestionSection> questionSections = new ArrayList<>();
            ArrayList<Answer> answers = new ArrayList<>();

            JSONObject jsonObject = new JSONObject(result);
            Iterator<String> iterator = jsonObject.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();

                JSONArray jsonArray = jsonObject.optJSONArray(key);

                if (jsonArray != null) {
                    parseLinkItems(jsonArray, mLinks, questionSections, answers);
                }
            }

            // Links, questions and answers are each deleted for this book and then rewritten from
            // the freshly parsed lists.
            BookDao.getInstance().clearLinkGroups(db, taskInfo.bookId);
            BookDao.getInstance().saveLinkItems(db, mLinks);

            QuestionDao.getInstance().deleteQuestions(db, taskInfo.bookId);
            QuestionDao.getInstance().saveQuestions(db, questionSections);

            AnswerDao.getInstance().deleteAnswers(db, taskInfo.bookId);
            AnswerDao.getInstance().saveAnswers(db, answers);

            // Member answers are reset against the new question and answer lists, so stored order
            // information follows what was just saved.
            MemberAnswerDao.getInstance().resetAndUpdateOrders(db, taskInfo.bookId, questionSections, answers);
        }

    }

    /**
     * Rebuilds the book's media list, joining each file name onto the fileUrl of the stored page
     * info. If no page info exists, the base is empty and paths start with a slash, as in
     * "/a.mp3".
     */
    private void parseMediaList(DatabaseHelper db, String result, DownloadInfo taskInfo) throws JSONException {
        BookDao.getInstance().clearMediaItems(db, taskInfo.bookId);

        if (!TextUtils.isEmpty(result)) {
            JSONArray mediaArray = new JSONArray(result);

            ArrayList<MediaItem> mediaItems = new ArrayList<>();

            PdfPageInfo pageInfo = BookDao.getInstance().getBookInfo(db, taskInfo.bookId);
            String basePath = "";
            if (pageInfo != null) {
                basePath = pageInfo.fileUrl;
            }

            int len = mediaArray.length();
            JSONObject mediaObj;
            for (int i = 0; i < len; i++) {
                mediaObj = mediaArray.optJSONObject(i);
                if (mediaObj != null) {
                    int mediaBookId = mediaObj.optInt("media_book_id");
                    int mediaId = mediaObj.optInt("media_id");
                    int mediaType = mediaObj.optInt("media_type");
                    long mediaSize = mediaObj.optLong("media_size");

                    String mediaFile = mediaObj.optString("media_file");
                    String mediaFilePath = basePath + "/" + mediaFile;

                    String mediaSbtFile = mediaObj.optString("media_subtitle_file");
                    String mediaSbtFilePath = "";
                    // A subtitle path is built only when a subtitle file is named; otherwise it
                    // stays empty.
                    if (!TextUtils.isEmpty(mediaSbtFile)) {
                        mediaSbtFilePath = basePath + "/" + mediaSbtFile;
                    }

                    MediaItem item = new MediaItem(mediaId, mediaType, mediaFilePath, mediaSize, mediaBookId, mediaSbtFilePath, 0);
                    mediaItems.add(item);
                }
            }

            BookDao.getInstance().saveMediaItems(db, mediaItems);
        }
    }

    /**
     * Re-checks one book's data without the active-task guard and with false for the first fetch
     * flag. A failed fetch is ignored. On success, the stored item is updated only if the
     * response's first book id matches, so a response for another book changes nothing.
     */
    public void refreshBookInfo(final BookItem bookItem, long updateTime) {
        BookDownloader.getInstance().fetchUpdatedMediaBook(false,
                bookItem.id,
                bookItem.identifier,
                bookItem.type,
                bookItem.companyIdentifier,
                updateTime, new ApiCallback() {
                    @Override
                    public void onFail() {

                    }

                    @Override
                    public void onSuccess(final String result) {
                        VVPApplication.instance.executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                DatabaseHelper db = ExtraDbSessionHolder.getInstance().openDatabase();
                                DbConnection dbConnection = DbSessionManager.getInstance().openDatabase();

                                try {
                                    // Parse or database errors are only logged; the item is left
                                    // as it was.
                                    int bookId = JsonResponseParser.parseFirstBookId(dbConnection, result);

                                    if (bookId == bookItem.id) {
                                        BookDao.getInstance().updateBookItem(db, bookItem);
                                    }

                                } catch (Exception e) {
                                    //异常
                                    ErrorLogger.log(e);
                                } finally {
                                    DbSessionManager.getInstance().closeDatabase();
                                    ExtraDbSessionHolder.getInstance().closeDatabase();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Main entry point for opening a book. It returns at once for a superseded task. On a fetch
     * failure it restarts loading with stored data, and on success it parses the response on the
     * executor.
     */
    public void downloadBookDetail(final DownloadInfo info) {
        if (!isBookAvailable(info)) {
            return;
        }

        BookDownloader.getInstance().fetchBookInfo(info.bookId, info.bodyPath, info.authPath, new ApiCallback() {
            @Override
            public void onFail() {
                VVPApplication.instance.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        DbConnection dbConnection = DbSessionManager.getInstance().openDatabase();
                        DatabaseHelper db = ExtraDbSessionHolder.getInstance().openDatabase();

                        try {
                            //直接进入阅读
                            loadBookPage(dbConnection, db, info.bookId, info.companyId);
                        } finally {
                            DbSessionManager.getInstance().closeDatabase();
                            ExtraDbSessionHolder.getInstance().closeDatabase();
                        }
                    }
                });
            }

            @Override
            public void onSuccess(final String result) {
                VVPApplication.instance.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        DbConnection dbConnection = DbSessionManager.getInstance().openDatabase();
                        DatabaseHelper db = ExtraDbSessionHolder.getInstance().openDatabase();

                        try {
                            // Any exception during parsing, including malformed JSON, falls back
                            // to loadBookPage after logging, so the reader still opens.
                            parseBookResponse(dbConnection, db, result, info);
                        } catch (Exception e) {
                            //直接进入阅读
                            loadBookPage(dbConnection, db, info.bookId, info.companyId);
                            //崩溃
                            ErrorLogger.log(e);
                        } finally {
                            DbSessionManager.getInstance().closeDatabase();
                            ExtraDbSessionHolder.getInstance().closeDatabase();
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks whether a downloaded book has changed since updateTime, forwarding hasOldAuthFile to
     * the fetch. If the first book id in the response matches this task, the task is started when
     * still active. A mismatch, a parse error or a failed fetch hands the task to handleTaskState
     * instead.
     */
    public void syncBookUpdate(final DownloadInfo info, long updateTime, boolean hasOldAuthFile) {
        if (!isBookAvailable(info)) {
            return;
        }

        BookDownloader.getInstance().fetchUpdatedMediaBook(hasOldAuthFile,
                info.bookId,
                info.bodyPath,
                info.pageNo,
                info.authPath,
                updateTime, new ApiCallback() {
                    @Override
                    public void onFail() {
                        VVPApplication.instance.executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                DatabaseHelper db = ExtraDbSessionHolder.getInstance().openDatabase();
                                DbConnection dbConnection = DbSessionManager.getInstance().openDatabase();

                                try {
                                    // A failed update check does not stop the task; the download
                                    // manager decides its next state.
                                    DownloadManager.getInstance().handleTaskState(dbConnection, db, info);
                                } finally {
                                    ExtraDbSessionHolder.getInstance().closeDatabase();
                                    DbSessionManager.getInstance().closeDatabase();
                                }
                            }
                        });
                    }

                    @Override
                    public void onSuccess(final String result) {
                        VVPApplication.instance.executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                DatabaseHelper db = ExtraDbSessionHolder.getInstance().openDatabase();
                                DbConnection dbConnection = DbSessionManager.getInstance().openDatabase();

                                try {
                                    int bookId = JsonResponseParser.parseFirstBookId(dbConnection, result);

                                    // A matching id confirms the response concerns this book, so
                                    // the task can start; any other id is treated like a failed
                                    // check.
                                    if (bookId == info.bookId) {
                                        DownloadManager.getInstance().startTaskIfActive(dbConnection, db, info);
                                    } else {
                                        DownloadManager.getInstance().handleTaskState(dbConnection, db, info);
                                    }

                                } catch (Exception e) {
                                    //异常
                                    ErrorLogger.log(e);
                                    // Errors are logged and the task is still passed on, so it
                                    // does not stall waiting for this check.
                                    DownloadManager.getInstance().handleTaskState(dbConnection, db, info);
                                } finally {
                                    ExtraDbSessionHolder.getInstance().closeDatabase();
                                    DbSessionManager.getInstance().closeDatabase();
                                }
                            }
                        });
                    }
                });
    }
}
