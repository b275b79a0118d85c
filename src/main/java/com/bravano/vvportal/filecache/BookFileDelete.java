/*
 * Deletes a book's local files by id, either only its caches or everything, with StorageUtil
 * locating the book folder and AppFileUtil doing the rest.
 */
package com.bravano.vvportal.filecache;

import com.bravano.vvportal.util.StorageUtil;

import java.io.File;

/**
 * Removes the files of a book on the device.
 */
public class BookFileDelete {

    /** Drops the book's rendered pages (hd images, .cdhh pages), media cache and search index. */
    public static void deleteBookCache(int bookId) {
        // The caches sit in the book's own folder, named by its id, under the app's book folder.
        File bookDir = new File(StorageUtil.getBookDir(), String.valueOf(bookId));
        for (String cache : new String[]{"hdImg", "mediaCache", "searchXml"}) {
            StorageUtil.deleteRecursively(new File(bookDir, cache));
        }
        AppFileUtil.deleteCdhhFiles(bookId);
    }

    /** Drops every file of the book. */
    public static void deleteBookFiles(int bookId) {
        AppFileUtil.removeBookFiles(bookId);
    }
}
