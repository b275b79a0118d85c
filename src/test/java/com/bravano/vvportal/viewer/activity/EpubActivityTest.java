package com.bravano.vvportal.viewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.viewer.epub.model.EpubPosition;
import com.bravano.vvportal.viewer.epub.page.EpubPageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EpubActivityTest {

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    @Test
    public void epubOpensInSpineOrderAndStepsThroughSections() throws Exception {
        File epub = File.createTempFile("book", ".epub");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub));
        put(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OPS/book.opf\"/></rootfiles></container>");
        put(zip, "OPS/book.opf", "<package><manifest><item id=\"b\" href=\"two.html\"/><item id=\"a\" href=\"one.html\"/>"
                + "</manifest><spine><itemref idref=\"a\"/><itemref idref=\"b\"/></spine></package>");
        put(zip, "OPS/one.html", "<html><body>One</body></html>");
        put(zip, "OPS/two.html", "<html><body>Two</body></html>");
        zip.close();

        Intent intent = new Intent(VVPApplication.instance, EpubActivity.class)
                .putExtra("KEY_BOOK_ID", 77).putExtra("KEY_EPUB_PATH", epub.getAbsolutePath());
        EpubActivity activity = Robolectric.buildActivity(EpubActivity.class, intent).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.wv_epub);

        assertTrue(activity.isPageReady());
        assertEquals(2, activity.viewerSettings.sectionList.size());
        assertEquals("one.html", activity.viewerSettings.sectionList.get(0).title);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("OPS/one.html"));

        activity.onNextSection();
        activity.onNextSection();
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("OPS/two.html"));
        EpubPosition second = EpubPageManager.getInstance().getPositionByPage(2);
        assertEquals(1, second.sectionNo);
    }
}
