package com.bravano.vvportal.viewer.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.BookDao;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.stubserver.StubData;
import com.bravano.vvportal.viewer.course.model.CourseData;
import com.bravano.vvportal.viewer.course.model.CourseItem;
import com.bravano.vvportal.viewer.lrc.LrcTest;
import com.android.awsomedemo.DemoTool;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The server's courses opened as the app opens them, and the course players' time. */
final class CourseReaders {

    private CourseReaders() {
    }

    /** INTERIM: the rows and files as BookDataLoader and the lesson download leave them; the intent as ViewerLoadingActivity builds it. */
    static Intent open(Class<?> reader, int bookId, int type) throws Exception {
        // Robolectric decodes no media: each lesson file plays as a 3 s stream.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        VVPApplication.instance.user = new com.bravano.vvportal.entity.KickMemberData();
        VVPApplication.instance.user.id = 5;
        boolean audio = type == 2;
        String dir = "files/localpress/" + (audio ? "audio" : "video") + "/b" + bookId + "/";
        BookItem book = new BookItem();
        book.id = bookId;
        book.name = audio ? "Morning Birds" : "Tiny Films";
        CourseData cd = new CourseData(bookId, type, book.name, "Tom Reed", "", "", 0L, 2, 2, 0L, null, null, 1);
        String ext = audio ? ".mp3" : ".mp4";
        ArrayList<CourseItem> lessons = new ArrayList<>(Arrays.asList(
                new CourseItem(bookId * 10 + 1, bookId, type, 1, audio ? "The first call" : "The test card", dir + "l1" + ext, dir + "l1" + (audio ? ".lrc" : ".srt"), 1, audio ? 3000 : 2000, 10L, 0, audio ? 4 : 0, 0, 0, 0, 0),
                new CourseItem(bookId * 10 + 2, bookId, type, 2, audio ? "The answer" : "The colour bars", dir + "l2" + ext, "", 0, audio ? 3000 : 2000, 10L, 0, audio ? 4 : 0, 0, 0, 0, 0)));
        try {
            BookDao.getInstance().saveBook(DbSessionManager.getInstance().openDatabase(), ExtraDbSessionHolder.getInstance().openDatabase(), book);
            BookDao.getInstance().saveCourseData(ExtraDbSessionHolder.getInstance().openDatabase(), cd);
            BookDao.getInstance().saveLessons(ExtraDbSessionHolder.getInstance().openDatabase(), lessons);
        } finally {
            DbSessionManager.getInstance().closeDatabase();
            for (int i = 0; i < 3; i++) ExtraDbSessionHolder.getInstance().closeDatabase();
        }
        for (CourseItem l : lessons) {
            File file = FileCacheHelper.getHashedBookFile(bookId, l.fileUrl);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[16]);
        }
        File sub = new File(StubData.dir(), "files/" + lessons.get(0).subtitleUrl);
        LrcTest.writeProtected(bookId, lessons.get(0).subtitleUrl, new String(Files.readAllBytes(sub.toPath()), StandardCharsets.UTF_8),
                DemoTool.socialEIrelia(audio ? new int[]{0} : new int[]{0, 0, 0, 0, 0, 0, 0, 0}));
        Intent intent = new Intent(VVPApplication.instance, reader);
        intent.putExtra("KEY_BOOK_ID", bookId);
        intent.putExtra("KEY_BOOK_TYPE", type);
        try {
            intent.putExtra("KEY_BOOK_DATA", BookDao.getInstance().getBookItem(DbSessionManager.getInstance().openDatabase(), ExtraDbSessionHolder.getInstance().openDatabase(), bookId));
            intent.putExtra("KEY_COURSE_DATA", BookDao2.getInstance().getCourseData(ExtraDbSessionHolder.getInstance().openDatabase(), bookId));
        } finally {
            DbSessionManager.getInstance().closeDatabase();
            ExtraDbSessionHolder.getInstance().closeDatabase();
            ExtraDbSessionHolder.getInstance().closeDatabase();
        }
        return intent;
    }

    /** The service as the platform runs it for a bindService call (Robolectric binds none by itself). */
    static <T extends Service> T bindable(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        shadowOf(VVPApplication.instance).setComponentNameAndServiceForBindService(
                new ComponentName(VVPApplication.instance, type), service.onBind(new Intent(VVPApplication.instance, type)));
        return service;
    }

    /** Lets the worker threads' results in, then plays on for ms of the clock. */
    static void play(long ms) throws InterruptedException {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
