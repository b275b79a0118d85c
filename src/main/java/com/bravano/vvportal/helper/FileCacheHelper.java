/*
 * Maps cached content to files and folders and holds small file utilities. Most places sit under
 * getExternalFilesRoot() while isSdCardMounted() says external storage is mounted, and fall back
 * to the app cache directory otherwise; book files live in getBookDir()/<bookId>/ with names
 * hashed through md5Name. Getters create the needed directories as a side effect, never the files.
 * Deletions rename a path before removing it, and readTrailingUtf8String reads a length-prefixed
 * UTF-8 string stored at the end of a file.
 */
package com.bravano.vvportal.helper;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.exception.SdCardUnmountedException;
import com.bravano.vvportal.logs.ErrorLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FileCacheHelper {

    /**
     * Returns 1 when the file is missing or fully deleted and 0 when any part could not be
     * removed. The path is first renamed with a timestamp suffix, e.g. /b/12 to
     * /b/12_rename_<millis>, so the original name is free at once.
     */
    public static int deleteFileSafely(File file) {
        if (file.exists()) {
            File to = new File(file + "_rename_" + System.currentTimeMillis());
            // When the rename fails the file is deleted where it is.
            return FileCacheHelper.deleteRecursively(file.renameTo(to) ? to : file);
        }
        return 1;
    }

    public static File getMediaCacheDir(int bookId) {
        // Because getBookDir falls back to the cache directory, unmounted storage puts book 5's
        // media in <cache>/5/mediaCache.
        File mediaDir = new File(FileCacheHelper.getBookDir(), bookId + "/mediaCache");
        if (!mediaDir.exists()) {
            mediaDir.mkdirs();
        }
        return mediaDir;
    }

    public static File getSearchXmlFile(int bookId, int fileId) {
        File xmlFile = new File(FileCacheHelper.getBookDir(), bookId + "/searchXml/" + fileId + ".xml");
        if (!xmlFile.exists()) {
            // Only the parent folder is made here, e.g. <book>/3/searchXml for book 3; the xml
            // file itself is left to the caller.
            ensureParentDir(xmlFile.getAbsolutePath());
        }
        return xmlFile;
    }

    public static File getMergeFile(int bookId, int page, String deviceId) {
        // deviceId, page and a fixed suffix are hashed together, e.g. deviceId abc and page 3 hash
        // the text abc_3_merge.
        return getBookFile(bookId, md5Name(deviceId + "_" + page + "_merge"));
    }

    /**
     * The merged page file the downloader builds for a page of a package (packageKey is the
     * package's file url); throws when the storage is not mounted.
     */
    public static File getPageFile(int bookId, int page, String packageKey) throws SdCardUnmountedException {
        // This check adds an exception for unmounted storage; getMergeFile on its own would fall
        // back to the cache directory without one.
        if (!isSdCardMounted()) throw new SdCardUnmountedException();
        return getMergeFile(bookId, page, packageKey);
    }

    public static File getBookFile(int bookId, String fileName) {
        File file = new File(FileCacheHelper.getBookDir(), bookId + "/" + fileName);
        if (!file.exists()) {
            ensureParentDir(file.getAbsolutePath());
        }
        return file;
    }

    public static String md5Name(String vendorIdentifier) {
        return CacheUtil.toCacheKey(vendorIdentifier);
    }

    public static String buildHashedName(String pkgName, String extName, String suffix) {
        return md5Name(pkgName + extName) + suffix;
    }

    /**
     * Builds a signed little-endian short from two bytes: {0x05, 0x00} gives 5, {0x00, 0x01} gives
     * 256 and {0xFF, 0xFF} gives -1.
     */
    private static short readShortLE(byte[] b, int offset) {
        ByteBuffer shortBuf = ByteBuffer.allocate(2);
        shortBuf.order(ByteOrder.LITTLE_ENDIAN);
        shortBuf.put(b[offset]);
        shortBuf.put(b[offset + 1]);
        return shortBuf.getShort(0);
    }

    public static void saveBitmapAsJpeg(Bitmap bitmap, File dest) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dest.getAbsolutePath());
            // JPEG at quality 80 out of 100; the stream is closed in finally whether or not
            // compression succeeds, and IO errors are only logged.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
        } catch (IOException e) {
            ErrorLogger.log(e);
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    ErrorLogger.log(e);
                }
            }
        }
    }

    public static boolean isSdCardMounted() {
        // Only MEDIA_MOUNTED counts, so read-only storage is treated as unmounted; every unmounted
        // check also logs a new exception, and most getters here run this check.
        boolean mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!mounted) {
            ErrorLogger.log(new IllegalStateException("device sd card is not mounted"));
        }
        return mounted;
    }

    /**
     * Deletes depth-first and stops at the first child that fails, returning 0; a missing path
     * returns 1. Each entry is renamed by appending the current millis with no separator, e.g.
     * a.zip to a.zip<millis>, and only the renamed entry is deleted, so a failed rename also gives
     * 0.
     */
    public static int deleteRecursively(File deleteFile) {
        if (deleteFile.exists()) {
            if (deleteFile.isDirectory()) {
                for (String child : deleteFile.list()) {
                    if (deleteRecursively(new File(deleteFile, child)) == 0) return 0;
                }
            }
            File toDelete = new File(deleteFile.getAbsolutePath() + System.currentTimeMillis());
            if (deleteFile.renameTo(toDelete)) {
                return toDelete.delete() ? 1 : 0;
            }
            return 0;
        }
        return 1;
    }

    public static File getExternalFilesRoot() {
        // getExternalFilesDir(null) is the app's own folder on external storage; the
        // storage-backed getters build their subfolders under it.
        File basedir = VVPApplication.instance.getExternalFilesDir(null);
        if (!basedir.exists()) {
            basedir.mkdirs();
        }
        return basedir;
    }

    public static File getHdImgFile(int bookId, int pageIndex) {
        File imgFile = new File(FileCacheHelper.getBookDir(), bookId + "/hdImg/g_" + pageIndex + ".hd");
        if (!imgFile.exists()) {
            ensureParentDir(imgFile.getAbsolutePath());
        }
        return imgFile;
    }

    public static File getEpubMergeFile(int bookId, String chapterFileName) {
        return getBookFile(bookId, md5Name(chapterFileName + "_epub_merge"));
    }

    private static File ensureParentDir(String filePath) {
        // Cuts at the last slash: /a/b/c.xml gives /a/b.
        File parentDir = new File(filePath.substring(0, filePath.lastIndexOf("/")));
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        return parentDir;
    }

    public static String getHdImgPathTemplate(int bookId) {
        // The returned path keeps %d for the caller to fill with String.format, e.g. page 7 gives
        // .../hdImg/g_7.hd, the same file getHdImgFile(bookId, 7) returns.
        File imgFile = new File(FileCacheHelper.getBookDir(), bookId + "/hdImg/g_%d.hd");
        if (!imgFile.exists()) {
            ensureParentDir(imgFile.getAbsolutePath());
        }
        return imgFile.getAbsolutePath();
    }

    public static File getStatisticDir() {
        File result = null;
        if (FileCacheHelper.isSdCardMounted()) {
            result = new File(FileCacheHelper.getExternalFilesRoot(), "statistic");
            if (!result.exists()) {
                result.mkdirs();
            }
        }
        if (result == null) {
            result = VVPApplication.instance.getCacheDir();
        }
        return result;
    }

    public static File getFileWithSameExt(int bookId, String fileName) {
        File result;
        int pos = fileName.lastIndexOf(".");
        // Needs a dot after the first character: a.pdf gives the hashed name of a.pdf plus .pdf,
        // while .pdf or a gives null. The hash covers the whole name, extension included.
        if (pos > 0) {
            String ext = fileName.substring(pos);
            result = new File(FileCacheHelper.getHashedBookFile(bookId, fileName).getAbsolutePath() + ext);
        } else {
            result = null;
        }
        return result;
    }

    public static String getMarketChannel(int appId) {
        // Takes element 1 of the market data and, if it holds an underscore, keeps its second
        // part: x_y_z gives y, while xyz stays as it is.
        String marketData = DemoTool.getMarketData(appId, VVPApplication.instance)[1];
        if (!TextUtils.isEmpty(marketData)) {
            String[] split = marketData.split("_");
            if (split.length >= 2) marketData = split[1];
        }
        return marketData;
    }

    /**
     * The file ends with a two-byte little-endian length L, preceded by L bytes of UTF-8. For a
     * 100-byte file whose length bytes give 12, the length sits at offset 98 and the string at
     * offsets 86 to 97. A file shorter than two bytes, a negative length or any read error gives
     * null.
     */
    public static String readTrailingUtf8String(File zipFile) {
        String netIp = null;
        RandomAccessFile raf = null;
        try {
            // 只允许读
            raf = new RandomAccessFile(zipFile, "r");
            long fileLen = raf.length();
            byte[] trailer = new byte[2];
            long seekTo = fileLen - trailer.length;
            raf.seek(seekTo);
            raf.readFully(trailer);
            byte[] net_ip = new byte[readShortLE(trailer, 0)];
            raf.seek(seekTo - net_ip.length);
            raf.readFully(net_ip);
            netIp = new String(net_ip, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != raf) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return netIp;
    }

    public static File getImgCacheDir() {
        File result = null;
        if (FileCacheHelper.isSdCardMounted()) {
            result = new File(FileCacheHelper.getExternalFilesRoot(), "imgcache");
            if (!result.exists()) {
                result.mkdirs();
            }
        }
        if (result == null) {
            result = VVPApplication.instance.getCacheDir();
        }
        return result;
    }

    public static File getHashedBookFile(int bookId, String url) {
        return getBookFile(bookId, md5Name(url));
    }

    public static File getZipTmpDir() {
        File result = null;
        if (FileCacheHelper.isSdCardMounted()) {
            result = new File(FileCacheHelper.getExternalFilesRoot(), "logtmp/zip");
            if (!result.exists()) {
                result.mkdirs();
            }
        }
        if (result == null) {
            result = VVPApplication.instance.getCacheDir();
        }
        return result;
    }


    public static File getZipFile(int bookId, String pkgName) {
        return getBookFile(bookId, md5Name(pkgName) + ".zip");
    }

    public static File getLogDir() {
        File result = null;
        if (FileCacheHelper.isSdCardMounted()) {
            result = new File(FileCacheHelper.getExternalFilesRoot(), "logtmp/log");
            if (!result.exists()) {
                result.mkdirs();
            }
        }
        if (result == null) {
            result = VVPApplication.instance.getCacheDir();
        }
        return result;
    }

    public static File getBookDir() {
        File result = null;
        if (FileCacheHelper.isSdCardMounted()) {
            result = new File(FileCacheHelper.getExternalFilesRoot(), "book");
            if (!result.exists()) {
                result.mkdirs();
            }
        }
        if (result == null) {
            result = VVPApplication.instance.getCacheDir();
        }
        return result;
    }

    public static File getHeadImgDir() {
        File result = null;
        if (FileCacheHelper.isSdCardMounted()) {
            result = new File(FileCacheHelper.getExternalFilesRoot(), "headimg");
            if (!result.exists()) {
                result.mkdirs();
            }
        }
        if (result == null) {
            result = VVPApplication.instance.getCacheDir();
        }
        return result;
    }

    public static File createUploadTempDir() {
        File statDir = FileCacheHelper.getStatisticDir();
        // Folder named by app id and whole seconds, e.g. app id 7 at second 1000 gives 7_and1000,
        // so calls within the same second share one folder.
        File tempDir = new File(statDir, VVPApplication.instance.appInfo.appId + "_and" + System.currentTimeMillis() / 1000);
        if (!tempDir.exists()) tempDir.mkdirs();
        return tempDir;
    }

    public static File getHeadImgFile() {
        File headImgDir = FileCacheHelper.getHeadImgDir();
        // With no user the id stays -1, so the file is head_img-1.
        int userId = -1;
        if (null != VVPApplication.instance.user) {
            userId = VVPApplication.instance.user.id;
        }
        return new File(headImgDir, "head_img" + userId);
    }

    public static File getCropHeadImgFile() {
        File headImgDir = FileCacheHelper.getHeadImgDir();
        return new File(headImgDir, "crop_head_img");
    }

    public static File getTempHeadImgFile() {
        File headImgDir = FileCacheHelper.getHeadImgDir();
        return new File(headImgDir, "temp_head_img");
    }

    public static File getSystemInfoFile() throws SdCardUnmountedException {
        // Unlike the directory getters, there is no cache fallback: unmounted storage throws.
        if (FileCacheHelper.isSdCardMounted()) {
            File systemDir = new File(FileCacheHelper.getExternalFilesRoot().getAbsolutePath() + "/system");
            if (!systemDir.exists()) {
                systemDir.mkdirs();
            }
            return new File(systemDir, "systeminfo");
        } else {
            throw new SdCardUnmountedException();
        }
    }

    public static File getExternalSystemInfoFile() throws SdCardUnmountedException {
        if (FileCacheHelper.isSdCardMounted()) {
            // Uses the shared external storage root, not the app's own folder, so the file sits in
            // Android/system outside the app's files.
            File systemDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/system");
            if (!systemDir.exists()) {
                systemDir.mkdirs();
            }
            return new File(systemDir, "systeminfo");
        } else {
            throw new SdCardUnmountedException();
        }
    }
}
