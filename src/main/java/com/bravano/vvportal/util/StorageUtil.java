/*
 * Gives the app one place to ask for storage folders and files. Most calls pass straight to
 * FileCacheHelper, while the temp, download and data folders are built here by getFilesSubDir.
 * Those three check that external storage is mounted and create the folder on first use. Failures
 * surface as StorageException rather than as a null or a missing folder.
 */
package com.bravano.vvportal.util;

import android.graphics.Bitmap;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.exception.StorageException;
import com.bravano.vvportal.helper.FileCacheHelper;

import java.io.File;

/**
 * The app's storage folders. The book, image, crash-log and statistic folders are the ones
 * FileCacheHelper uses; the others sit beside them under the app's external files folder.
 * A folder that can't be made throws StorageException.
 */
public class StorageUtil {

    public static File getBookDir() {
        return FileCacheHelper.getBookDir();
    }

    public static File getImageDir() {
        return FileCacheHelper.getImgCacheDir();
    }

    public static File getCrashLogDir() {
        return FileCacheHelper.getLogDir();
    }

    public static File getStatisticDir() {
        return FileCacheHelper.getStatisticDir();
    }

    public static File getTempDir() {
        return getFilesSubDir("temp");
    }

    public static File getDownloadDir() {
        return getFilesSubDir("download");
    }

    public static File getDataDir() {
        return getFilesSubDir("data");
    }

    /** The signed-in user's picture file. */
    public static File getCoverImageFile() {
        return FileCacheHelper.getHeadImgFile();
    }

    public static File getExternalCacheDir() {
        // getExternalCacheDir returns null when shared storage is not available, so that null is
        // turned into an exception here.
        File dir = VVPApplication.instance.getExternalCacheDir();
        if (dir == null) {
            throw new StorageException("external cache folder not available");
        }
        return dir;
    }

    public static boolean isExternalStorageAvailable() {
        return FileCacheHelper.isSdCardMounted();
    }

    /** Returns 1 when the file or folder is gone afterwards, 0 when a part of it could not be deleted. */
    public static int deleteRecursively(File file) {
        return FileCacheHelper.deleteRecursively(file);
    }

    public static void saveBitmap(Bitmap bitmap, File file) {
        FileCacheHelper.saveBitmapAsJpeg(bitmap, file);
    }

    private static File getFilesSubDir(String name) {
        // Checked before the path is touched, so an unmounted card fails with its own message.
        if (!isExternalStorageAvailable()) {
            throw new StorageException("external storage not mounted");
        }
        File dir = new File(FileCacheHelper.getExternalFilesRoot(), name);
        // The exists check comes first because mkdirs returns false for a folder that already
        // exists; after it, a false means the folder could not be made.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new StorageException("cannot create " + dir);
        }
        return dir;
    }
}
