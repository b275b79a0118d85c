/*
 * Stores bitmaps as JPEG files, named by key, in the image cache directory and keeps that
 * directory bounded. Construction queues a trim on the shared executor: when the files together
 * exceed 50 MiB, the oldest-modified 40% plus one are deleted. Reads decode on the caller's thread
 * and refresh the file's modification time on a hit, so recently read images survive trimming.
 * Writes run on the executor.
 */
package com.bravano.vvportal.imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.logs.ErrorLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class FileImageCache {
    private static final int MAX_CACHE_SIZE = 50 * 1024 * 1024;

    public FileImageCache() {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    trimCache(FileCacheHelper.getImgCacheDir());
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Returns false only when storage is unmounted. A directory that cannot be listed, or one
     * under the size limit, returns true without deleting anything.
     */
    private boolean trimCache(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            if (!FileCacheHelper.isSdCardMounted()) {
                return false;
            }

            // Check if size of the directory is beyond the threshold
            long dirSize = 0;
            for (File file : files) {
                dirSize += file.length();
            }

            if (dirSize > MAX_CACHE_SIZE) {
                // Delete 40% of the files in the cache, plus one
                int filesToDelete = (int) (0.4 * files.length + 1);

                // sort the files by modification time, oldest one first.
                Arrays.sort(files, new LastModifiedComparator());
                for (int idx = 0; idx < filesToDelete; idx++) {
                    files[idx].delete();
                }
            }
        }

        return true;
    }

    private void touchFile(String filePath) {
        File file = new File(filePath);
        file.setLastModified(System.currentTimeMillis());
    }

    private class LastModifiedComparator implements Comparator<File> {

        public int compareModified(File first, File second) {
            // Only the sign of the difference is returned, never the long difference cast to int,
            // so a large time gap cannot overflow the result.
            long comparison = first.lastModified() - second.lastModified();
            return comparison > 0 ? 1
                    : (comparison == 0 ? 0 : -1);
        }

        @Override
        public int compare(File first, File second) {
            return compareModified(first,second);
        }

    }

    public Bitmap getBitmap(String url) {
        if (!FileCacheHelper.isSdCardMounted()) return null;
        String filePath =  FileCacheHelper.getImgCacheDir().getAbsolutePath();
        if (TextUtils.isEmpty(filePath)) return null;
        Bitmap bitmap = null;
        synchronized (this) {
            File file = new File(filePath, url);
            if (file.exists()) {
                String path = file.getAbsolutePath();
                if (!TextUtils.isEmpty(path)) bitmap = BitmapFactory.decodeFile(path);
            }
            // A missing or undecodable file yields null and the file is deleted, so a corrupt
            // entry does not stay in the cache.
            if (bitmap == null) {
                file.delete();
            } else {
                // Refreshing the modification time on each hit makes trimCache treat the file as
                // recently used.
                touchFile(file.getAbsolutePath());
            }
        }
        return bitmap;
    }

    public void putBitmap(final String url, final Bitmap bitmap) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor. A null bitmap or unmounted storage skips the write without
                // logging.
                if (bitmap == null) return;
                else if (!FileCacheHelper.isSdCardMounted()) return;
                else {
                    String filePath =  FileCacheHelper.getImgCacheDir().getAbsolutePath();
                    if (TextUtils.isEmpty(filePath)) return;
                    synchronized (this) {
                        File file = new File(filePath, url);
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(file.getAbsolutePath());
                            // Every bitmap is encoded as JPEG at quality 80 whatever its source
                            // format, so any transparency is lost.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                            out.flush();
                        } catch (IOException e) {
                            ErrorLogger.log(e);
                        } finally {
                            if (out != null)
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    ErrorLogger.log(e);
                                }
                        }
                    }
                }
            }
        });
    }
}
