package com.bravano.vvportal.viewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.BookDao;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.viewer.pdf.info.PdfPageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookActivityTest {

    @Test
    public void bookOpensTurnsPagesAndShowsSearch() throws Exception {
        BookItem book = new BookItem();
        book.id = 42;
        book.name = "Atlas";
        try {
            BookDao.getInstance().saveBook(DbSessionManager.getInstance().openDatabase(),
                    ExtraDbSessionHolder.getInstance().openDatabase(), book);
            BookDao2.getInstance().replaceBookInfo(ExtraDbSessionHolder.getInstance().openDatabase(),
                    new PdfPageInfo(42, 10, 3, 1000L, 600, 800, 0, "", "", 0, 0, 1, 1, "font", "files", 0, 0L,
                            "zip", "big.pdf", "first", "map", "auth", "authmap", 0, 0, 0, 0, 0, 0L, 16));
        } finally {
            DbSessionManager.getInstance().closeDatabase();
            ExtraDbSessionHolder.getInstance().closeDatabase();
            ExtraDbSessionHolder.getInstance().closeDatabase();
        }
        VVPApplication.instance.user = null;

        Intent intent = new Intent(VVPApplication.instance, BookActivity.class).putExtra("KEY_BOOK_ID", 42);
        BookActivity activity = Robolectric.buildActivity(BookActivity.class, intent).setup().get();
        TextView pageText = (TextView) activity.findViewById(R.id.tv_book_page);
        assertEquals(10, activity.pageInfo.totalPages);
        assertEquals("1/10", pageText.getText().toString());

        activity.gotoPage(4);
        activity.gotoPage(11);
        assertEquals("4/10", pageText.getText().toString());
        assertTrue(activity.isPageShown(4));

        activity.findViewById(R.id.btn_book_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("tag_frag_pdf_search"));
        assertTrue(activity.pageInfo.searchShown);
        activity.closeMenus();
        assertFalse(activity.pageInfo.searchShown);

        // The book record arrives from the background loader.
        for (int i = 0; i < 100 && activity.viewerState.book == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Atlas", activity.viewerState.book.name);
    }
}
