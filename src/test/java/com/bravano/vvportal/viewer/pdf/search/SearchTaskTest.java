/*
 * Writes the search XML of page 3 of book 42 to external storage and checks the SearchPage that
 * SearchTask returns. The XML holds text runs, Tc elements with a site number and rectangle, and
 * the page's MediaBox; the test checks the hits found in the text and that sites and rectangles
 * are read whatever order their attributes come in. search takes the result straight from get(),
 * so no main-looper idling is needed.
 */
package com.bravano.vvportal.viewer.pdf.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.Environment;

import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.viewer.pdf.search.model.SearchPage;
import com.bravano.vvportal.viewer.pdf.util.TextNormalizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SearchTaskTest {

    /**
     * Runs a search with no listener and returns the task's result, cast to SearchPage.
     */
    private static SearchPage search(String keyword) throws Exception {
        SearchTask task = new SearchTask(42, 3, 3, keyword, null);
        task.execute();
        return (SearchPage) task.get();
    }

    @Test
    public void keywordIsFoundInPageTextWithItsRects() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Page num=\"3\" MediaBox=\"0,0,600,800\">"
                + "<Text Content=\"Hello (world) &amp; \"/><Text Content=\"more hello\"/>"
                + "<Tc site=\"7\" rect=\"10,20,30,40\"/><Tc rect=\"11,20,31,40\" site=\"8\"/><Tc site=\"99\" rect=\"0,0,1,1\"/></Page>";
        // Marks external storage as mounted in the Robolectric environment before
        // FileCacheHelper's search file for the page is opened for writing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileOutputStream out = new FileOutputStream(FileCacheHelper.getSearchXmlFile(42, 3));
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.close();

        // Full-width letters are typed as half-width ones; "(" is searched for, not read as a pattern.
        SearchPage page = search(TextNormalizer.normalize(" （ｗｏ "));
        // The normalized keyword matches once, inside "Hello (world)".
        assertEquals(1, page.getHits().size());
        assertEquals(Arrays.asList(7, 8, 9), page.getSites());
        assertEquals(new RectF(10, 20, 30, 40), page.getRects().get(7));
        assertEquals(new RectF(11, 20, 31, 40), page.getRects().get(8));
        assertEquals(new RectF(0, 0, 600, 800), page.getMediaBox());

        // Matching ignores case; each hit's snippet holds the match with 5 characters around it.
        SearchPage hello = search("HELLO");
        assertEquals(2, hello.getHits().size());
        // The match "Hello" starts at 0, so no characters come before it, and the five after it
        // are " (wor", giving "Hello (wor".
        assertEquals("Hello (wor", hello.getHits().get(0).getText().toString());
        // The second hit is the "hello" closing "more hello"; nothing follows it, so its snippet
        // ends with the match.
        assertTrue(hello.getHits().get(1).getText().toString().endsWith("hello"));
    }
}
