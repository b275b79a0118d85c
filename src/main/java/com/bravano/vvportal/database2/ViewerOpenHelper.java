/*
 * Creates and migrates a local SQLite database of books, their files, media, links, menus,
 * bookmarks and reading records, courses and lessons, plus four question-bank tables whose
 * definitions live in their own table classes. onCreate builds version 11 directly from the create
 * methods, whose column lists already hold everything the upgrade steps add. onUpgrade instead
 * starts at the stored version and falls through one step method per version, so each step may
 * rely on tables that earlier steps created. Both paths must produce the same schema, so a schema
 * change has to go into a create method and also into a new step.
 */
package com.bravano.vvportal.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravano.vvportal.viewer.questionbank.database.table.AnswerFlagTable;
import com.bravano.vvportal.viewer.questionbank.database.table.AnswerNoteTable;
import com.bravano.vvportal.viewer.questionbank.database.table.AnswerTable;
import com.bravano.vvportal.viewer.questionbank.database.table.QuestionTable;

public class ViewerOpenHelper extends SQLiteOpenHelper {
    public ViewerOpenHelper(Context context) {
        // Version 11 is one more than the last case in onUpgrade, so a new schema change means
        // raising this number and adding a case 11 step.
        super(context, "viewer.db", null, 11);
    }

    private void createAllTables(SQLiteDatabase db) {
        // Tables are created in their final form here, so a new database never runs the step
        // methods.
        createBookInfoTable(db);
        createFileInfoTable(db);
        createDownloadInfoTable(db);
        createMediaListTable(db);
        createBookLinkTable(db);
        createBookLinkSettingTable(db);
        createBookMenuTable(db);
        createBookPageBgmTable(db);
        createBookmarkTable(db);
        createEpubBookmarkTable(db);
        createEpubReadRecordTable(db);
        createCourseInfoTable(db);
        createLessonInfoTable(db);
        createCourseReadRecordTable(db);
        createCourseMenuTable(db);
        createParserEncryptInfoTable(db);

        // The question-bank tables come from the static createTable methods of their table
        // classes. They are called in the same order as in createQuestionBankTables, so both paths
        // build them alike.
        QuestionTable.createTable(db);
        AnswerFlagTable.createTable(db);
        AnswerTable.createTable(db);
        AnswerNoteTable.createTable(db);
    }

    private void createBookInfoTable(SQLiteDatabase db) {
        // book_id is declared INTEGER PRIMARY KEY, so in SQLite it aliases the rowid and a second
        // row with the same id is a constraint conflict. Of the later columns, book_orientation
        // through bgm_play_state are added by the 5 to 6 step, read_auth_ts by 7 to 8,
        // book_update_status by 9 to 10, and question_text_size by 10 to 11.
        db.execSQL("CREATE TABLE book_info(book_id INTEGER DEFAULT 0 PRIMARY KEY,book_page INTEGER DEFAULT 0,book_free_page INTEGER DEFAULT 0,book_size INTEGER DEFAULT 0,book_width INTEGER DEFAULT 0,book_height INTEGER DEFAULT 0,book_bgm INTEGER DEFAULT 0,book_bgm_start TEXT DEFAULT '',book_bgm_end TEXT DEFAULT '',book_bgm_loop INTEGER DEFAULT 0,book_page_bgm_loop INTEGER DEFAULT 0,book_display INTEGER DEFAULT 0,book_menu_visible INTEGER DEFAULT 0,book_font_url TEXT DEFAULT '',book_file_url TEXT DEFAULT '',book_type INTEGER DEFAULT 0,book_update_time INTEGER DEFAULT 0,book_big_zip_url TEXT DEFAULT '',book_big_pdf_url TEXT DEFAULT '',book_first_pdf_url TEXT DEFAULT '',book_big_pdf_map_url TEXT DEFAULT '',book_big_auth_url TEXT DEFAULT '',book_big_auth_map_url TEXT DEFAULT '',book_orientation INTEGER DEFAULT 0,book_type_setting INTEGER DEFAULT 0,book_page_show_type INTEGER DEFAULT 0,ppt_page_show_type INTEGER DEFAULT 0,bgm_play_state INTEGER DEFAULT 0,read_auth_ts INTEGER DEFAULT 0,book_update_status INTEGER DEFAULT 0,question_text_size INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_book_info_bi_bb ON book_info(book_id,book_bgm)");
    }

    private void createFileInfoTable(SQLiteDatabase db) {
        // file_info has no key, so nothing here stops the same file row from being stored twice.
        db.execSQL("CREATE TABLE file_info(file_book_id INTEGER DEFAULT 0,file_type INTEGER DEFAULT 0,file_page_no INTEGER DEFAULT 0,file_order_no INTEGER DEFAULT 0,file_media_id INTEGER DEFAULT 0,file_size INTEGER DEFAULT 0,file_url TEXT DEFAULT '',file_download_status INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_file_info_fbi_fon_ft_fds ON file_info(file_book_id,file_order_no,file_type,file_download_status)");
    }

    private void createDownloadInfoTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE download_info(download_book_id INTEGER DEFAULT 0,download_member_id INTEGER DEFAULT 0,download_media_progress INTEGER DEFAULT 0,download_pdf_progress INTEGER DEFAULT 0,download_media_status INTEGER DEFAULT 0,download_pdf_status INTEGER DEFAULT 0,download_book_info_status INTEGER DEFAULT 0,download_update_status INTEGER DEFAULT 0,download_is_offline INTEGER DEFAULT 0,download_time INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_download_info_bi_mi ON download_info(download_book_id,download_member_id)");
    }

    private void createMediaListTable(SQLiteDatabase db) {
        // media_id is the rowid alias here too. media_subtitle_url and media_file_state are the
        // columns that the 3 to 4 step adds.
        db.execSQL("CREATE TABLE media_list(media_id INTEGER DEFAULT 0 PRIMARY KEY,media_type INTEGER DEFAULT 0,media_url TEXT DEFAULT '',media_file_size INTEGER DEFAULT 0,media_book_id INTEGER DEFAULT 0,media_subtitle_url TEXT DEFAULT '',media_file_state INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_media_list_mi_mbi_mt ON media_list(media_id,media_book_id,media_type)");
    }

    private void createBookLinkTable(SQLiteDatabase db) {
        // link_image_show_icon, the last column, is the one that the 8 to 9 step adds.
        db.execSQL("CREATE TABLE book_link(link_id INTEGER DEFAULT 0,link_book_id INTEGER DEFAULT 0,link_page INTEGER DEFAULT 0,link_pos_x INTEGER DEFAULT 0,link_pos_y INTEGER DEFAULT 0,link_pos_w INTEGER DEFAULT 0,link_pos_h INTEGER DEFAULT 0,link_show_type INTEGER DEFAULT 0,link_show_value TEXT DEFAULT '',link_event_type INTEGER DEFAULT 0,link_event_value TEXT DEFAULT '',link_show_font_color TEXT DEFAULT '',link_show_font_size INTEGER DEFAULT 0,link_event_font_color TEXT DEFAULT '',link_event_font_size INTEGER DEFAULT 0,link_audio_order INTEGER DEFAULT 0,link_image_show_icon INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_book_link_lbi_lst_let_lp ON book_link(link_book_id,link_show_type,link_event_type,link_page)");
    }

    private void createBookLinkSettingTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE book_link_setting(link_book_id INTEGER DEFAULT 0,link_type INTEGER DEFAULT 0,link_display INTEGER DEFAULT 0,link_border_color TEXT DEFAULT '',link_fill_color TEXT DEFAULT '',link_border_opacity INTEGER DEFAULT 0,link_fill_opacity INTEGER DEFAULT 0,link_blink INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_book_link_setting_lbi ON book_link_setting(link_book_id)");
    }

    private void createBookMenuTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE book_menu(menu_book_id INTEGER DEFAULT 0,menu_level INTEGER DEFAULT 0,menu_page INTEGER DEFAULT 0,menu_order INTEGER DEFAULT 0,menu_value TEXT DEFAULT '')");
        db.execSQL("CREATE INDEX tbl_book_menu_mbi ON book_menu(menu_book_id)");
    }

    private void createBookPageBgmTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE book_page_bgm(bgm_id INTEGER DEFAULT 0,bgm_book_id INTEGER DEFAULT 0,bgm_media_id INTEGER DEFAULT 0,bgm_start TEXT DEFAULT '',bgm_end TEXT DEFAULT '',bgm_book_page INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_book_page_bgm_bbi_bmi_bbp ON book_page_bgm(bgm_book_id,bgm_media_id,bgm_book_page)");
    }

    private void createBookmarkTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE bookmark(bookmark_book_id INTEGER DEFAULT 0,bookmark_member_id INTEGER DEFAULT 0,bookmark_book_page INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_bookmark_bi_mi ON bookmark(bookmark_book_id,bookmark_member_id)");
    }

    private void createEpubBookmarkTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE epub_bookmark(bookmark_book_id INTEGER DEFAULT 0,bookmark_member_id INTEGER DEFAULT 0,bookmark_section_no INTEGER DEFAULT 0,bookmark_percent INTEGER DEFAULT 0,bookmark_text TEXT DEFAULT '',bookmark_add_time INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_epub_bookmark_bi_mi ON epub_bookmark(bookmark_book_id,bookmark_member_id)");
    }

    private void createEpubReadRecordTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE epub_read_record(read_record_book_id INTEGER DEFAULT 0,read_record_member_id INTEGER DEFAULT 0,read_record_section_no INTEGER DEFAULT 0,read_record_percent REAL DEFAULT 0,read_record_last_read_time INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_epub_read_record_bi_mi ON epub_read_record(read_record_book_id,read_record_member_id)");
    }

    private void createCourseInfoTable(SQLiteDatabase db) {
        // course_update_status is the column that the 9 to 10 step adds; addCourseTables creates
        // course_info without it.
        db.execSQL("CREATE TABLE course_info(course_id INTEGER DEFAULT 0,course_type INTEGER DEFAULT 0,course_name TEXT DEFAULT '',course_author TEXT DEFAULT '',course_cover_url TEXT DEFAULT '',course_media_url TEXT DEFAULT '',course_size INTEGER DEFAULT 0,course_trial INTEGER DEFAULT 0,course_lesson_count INTEGER DEFAULT 0,course_update_time INTEGER DEFAULT 0,course_update_status INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_course_info_ci_ct ON course_info(course_id,course_type)");
    }

    private void createLessonInfoTable(SQLiteDatabase db) {
        // lesson_height and lesson_width are the columns that the 6 to 7 step adds to the version
        // 3 shape.
        db.execSQL("CREATE TABLE lesson_info(lesson_id INTEGER DEFAULT 0,lesson_course_id INTEGER DEFAULT 0,lesson_course_type INTEGER DEFAULT 0,lesson_no INTEGER DEFAULT 0,lesson_name TEXT DEFAULT '',lesson_file_url TEXT DEFAULT '',lesson_subtitle_url TEXT DEFAULT '',lesson_has_subtitle INTEGER DEFAULT 0,lesson_duration INTEGER DEFAULT 0,lesson_size INTEGER DEFAULT 0,lesson_file_download_progress INTEGER DEFAULT 0,lesson_file_status INTEGER DEFAULT 0,lesson_height INTEGER DEFAULT 0,lesson_width INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_lesson_info_li_lci_lct ON lesson_info(lesson_id,lesson_course_id,lesson_course_type)");
    }

    private void createCourseReadRecordTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE course_read_record(course_id INTEGER DEFAULT 0,member_id INTEGER DEFAULT 0,lesson_no INTEGER DEFAULT 0,position INTEGER DEFAULT 0,last_read_time INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_course_read_record_ci_mi ON course_read_record(course_id,member_id)");
    }

    private void createCourseMenuTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE course_menu(course_id INTEGER DEFAULT 0,parent_node_id INTEGER DEFAULT 0,node_id INTEGER DEFAULT 0,menu_node_name TEXT DEFAULT '',node_level INTEGER DEFAULT 0,node_order INTEGER DEFAULT 0,node_type INTEGER DEFAULT 0,lesson_no INTEGER DEFAULT 0,lesson_id INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_course_menu_ci_ni ON course_menu(course_id,node_id)");
    }

    private void createParserEncryptInfoTable(SQLiteDatabase db) {
        // This table has no step of its own; upgraded databases get it from the 7 to 8 step.
        db.execSQL("CREATE TABLE parser_encrypt_info(parser_book_id INTEGER DEFAULT 0,parser_page_no INTEGER DEFAULT 0,parser_value INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_parser_encrypt_info_pbi_ppn ON parser_encrypt_info(parser_book_id,parser_page_no)");
    }

    /**
     * 添加阅览权限时间戳
     */
    private void addReadAuthColumns(SQLiteDatabase db) {
        // This step runs for stored versions 7 and below, and parser_encrypt_info first appears in
        // version 8, so it is created here.
        createParserEncryptInfoTable(db);

        // Existing book_info rows receive read_auth_ts 0 from the column default.
        db.execSQL("ALTER TABLE book_info ADD read_auth_ts INTEGER DEFAULT 0");

        // The argument is the text "0". Because book_type has INTEGER affinity, SQLite converts
        // the bound text to 0 before comparing, so rows with book_type 0 match.
        String[] wArgs = {String.valueOf(0)};

        ContentValues cv = new ContentValues();

        cv.put("book_update_time", 0L);
        cv.put("book_big_auth_url", "getAuthKey");
        // For each row with book_type 0, book_update_time becomes 0 and book_big_auth_url becomes
        // the literal getAuthKey. For example, a book with book_type 0 and book_update_time 1700
        // ends with 0, while a book with book_type 1 is left as it was. The returned row count is
        // not used, so an empty table passes without error.
        db.update("book_info", cv, "book_type =?", wArgs);
    }

    /**
     * 添加视频宽高
     */
    private void addLessonSizeColumns(SQLiteDatabase db) {
        // This step runs for stored versions 6 and below; lessons already saved read back 0 for
        // both size columns.
        db.execSQL("ALTER TABLE lesson_info ADD lesson_height INTEGER DEFAULT 0");

        db.execSQL("ALTER TABLE lesson_info ADD lesson_width INTEGER DEFAULT 0");
    }

    private void addBookDisplayColumns(SQLiteDatabase db) {
        // This step runs for stored versions 5 and below; all five display columns start at 0 on
        // existing books.
        db.execSQL("ALTER TABLE book_info ADD book_orientation INTEGER DEFAULT 0");

        db.execSQL("ALTER TABLE book_info ADD book_type_setting INTEGER DEFAULT 0");

        db.execSQL("ALTER TABLE book_info ADD book_page_show_type INTEGER DEFAULT 0");

        db.execSQL("ALTER TABLE book_info ADD ppt_page_show_type INTEGER DEFAULT 0");

        db.execSQL("ALTER TABLE book_info ADD bgm_play_state INTEGER DEFAULT 0");
    }

    private void addMediaSubtitleColumns(SQLiteDatabase db) {
        // This step runs for stored versions 3 and below; existing media rows get an empty
        // subtitle URL and state 0.
        db.execSQL("ALTER TABLE media_list ADD media_subtitle_url TEXT DEFAULT ''");

        db.execSQL("ALTER TABLE media_list ADD media_file_state INTEGER DEFAULT 0");
    }

    private void addCourseMenuTable(SQLiteDatabase db) {
        // This step runs for stored versions 4 and below. No later step changes course_menu, so
        // the current create method serves here.
        createCourseMenuTable(db);
    }

    /**
     * Step from version 2 to 3. course_info and lesson_info are created in their version 3 shape:
     * the 6 to 7 and 9 to 10 steps add the later columns.
     */
    private void addCourseTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE course_info(course_id INTEGER DEFAULT 0,course_type INTEGER DEFAULT 0,course_name TEXT DEFAULT '',course_author TEXT DEFAULT '',course_cover_url TEXT DEFAULT '',course_media_url TEXT DEFAULT '',course_size INTEGER DEFAULT 0,course_trial INTEGER DEFAULT 0,course_lesson_count INTEGER DEFAULT 0,course_update_time INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_course_info_ci_ct ON course_info(course_id,course_type)");
        db.execSQL("CREATE TABLE lesson_info(lesson_id INTEGER DEFAULT 0,lesson_course_id INTEGER DEFAULT 0,lesson_course_type INTEGER DEFAULT 0,lesson_no INTEGER DEFAULT 0,lesson_name TEXT DEFAULT '',lesson_file_url TEXT DEFAULT '',lesson_subtitle_url TEXT DEFAULT '',lesson_has_subtitle INTEGER DEFAULT 0,lesson_duration INTEGER DEFAULT 0,lesson_size INTEGER DEFAULT 0,lesson_file_download_progress INTEGER DEFAULT 0,lesson_file_status INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX tbl_lesson_info_li_lci_lct ON lesson_info(lesson_id,lesson_course_id,lesson_course_type)");
        // course_read_record is created in its current shape, because no later step alters it.
        createCourseReadRecordTable(db);
    }

    private void addEpubTables(SQLiteDatabase db) {
        // This is the 1 to 2 step. Both epub tables are created in their current shape, since no
        // later step changes them.
        createEpubBookmarkTable(db);
        createEpubReadRecordTable(db);
    }

    private void addBookUpdateColumns(SQLiteDatabase db) {
        // This is the 9 to 10 step. It alters course_info, so that table must already exist from
        // the 2 to 3 step, either in this pass or in an earlier upgrade.
        db.execSQL("ALTER TABLE book_info ADD book_update_status INTEGER DEFAULT 0");

        db.execSQL("ALTER TABLE course_info ADD course_update_status INTEGER DEFAULT 0");
    }

    private void addBookLinkIconColumn(SQLiteDatabase db) {
        // This is the 8 to 9 step; existing links get link_image_show_icon 0.
        db.execSQL("ALTER TABLE book_link ADD link_image_show_icon INTEGER DEFAULT 0");
    }

    private void createQuestionBankTables(SQLiteDatabase db) {
        // This is the 10 to 11 step, calling the same four createTable methods as createAllTables.
        QuestionTable.createTable(db);
        AnswerFlagTable.createTable(db);
        AnswerTable.createTable(db);
        AnswerNoteTable.createTable(db);
        // 题库 设置 默认字体大小
        db.execSQL("ALTER TABLE book_info ADD question_text_size INTEGER DEFAULT 0");
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createAllTables(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The cases have no break, so the upgrade starts at the stored version and runs every
        // later step in order. For example, oldVersion 8 runs addBookLinkIconColumn,
        // addBookUpdateColumns and createQuestionBankTables, reaching version 11. SQLiteOpenHelper
        // runs onUpgrade inside a transaction, so a step that throws leaves the stored version
        // unchanged.
        switch (oldVersion) {
            case 1:
                addEpubTables(sqLiteDatabase);
            case 2:
                addCourseTables(sqLiteDatabase);
            case 3:
                addMediaSubtitleColumns(sqLiteDatabase);
            case 4:
                addCourseMenuTable(sqLiteDatabase);
            case 5:
                addBookDisplayColumns(sqLiteDatabase);
            case 6:
                addLessonSizeColumns(sqLiteDatabase);
            case 7:
                addReadAuthColumns(sqLiteDatabase);
            case 8:
                addBookLinkIconColumn(sqLiteDatabase);
            case 9:
                addBookUpdateColumns(sqLiteDatabase);
            case 10:
                createQuestionBankTables(sqLiteDatabase);
            // A stored version of 11, or any value not listed, runs no step; newVersion is not
            // read.
            default:
                break;
        }
    }
}
