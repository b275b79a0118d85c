/*
 * Checks that removeBookFiles deletes only one book's folder under the book directory, and that
 * clearAllCaches then removes the remaining books.
 */
package com.bravano.vvportal.filecache;

import com.bravano.vvportal.util.StorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppFileUtilTest {

    @Test
    public void removeBookFilesKeepsOtherBooksAndClearAllCachesEmptiesTheBookFolder() throws Exception {
        File book42 = new File(StorageUtil.getBookDir(), "42/page.pdf");
        File book43 = new File(StorageUtil.getBookDir(), "43/page.pdf");
        // Both mkdirs and createNewFile must return true, which proves the files did not exist
        // before the test.
        assertTrue(book42.getParentFile().mkdirs() && book42.createNewFile());
        assertTrue(book43.getParentFile().mkdirs() && book43.createNewFile());

        AppFileUtil.removeBookFiles(42);

        // The whole folder of book 42 is gone, not only its file.
        assertFalse(book42.getParentFile().exists());
        assertTrue(book43.exists());

        AppFileUtil.clearAllCaches();

        assertFalse(book43.exists());
    }
}
