/*
 * Streams every protected file through copy, which reads 8192-byte chunks and XORs each chunk with
 * the key at the file's running offset, so chunk borders never shift the key. A null key passes
 * the bytes through unchanged, and keyBytes turns a null or empty key into null. Media goes to a
 * copy in the per-book cache. Thumbnails are written by saveBitmap and read back by
 * decodeThumbnail with the same key. Key-less files are opened, copied or read as text without
 * changing any bytes.
 */
package com.bravano.vvportal.viewer.pdf.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bravano.vvportal.exception.SdCardUnmountedException;
import com.bravano.vvportal.helper.FileCacheHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the app's protected book files: media and thumbnails under a key, and the
 * key-less side files (search text, page maps, book data parts).
 * The cipher of the files the server sends is not visible from the code. Keyed files use a
 * repeating-key XOR over the key's UTF-8 bytes, which is its own inverse, so what saveBitmap
 * writes decodeThumbnail reads; key-less files are read as stored.
 */
public class PdfDecryptor {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Decrypts srcPath into the book's media cache folder and returns the copy's path, or null when
     * the source is missing or can't be read.
     */
    public static String decrypt(int id, String srcPath, String key) {
        File src = new File(srcPath);
        if (!src.isFile()) return null;
        // The copy keeps the source's name in the book's cache folder, so decrypting the same file
        // again overwrites the previous copy.
        File dest = new File(FileCacheHelper.getMediaCacheDir(id), src.getName());
        try {
            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dest);
                try {
                    copy(in, out, keyBytes(key));
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return dest.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            // A copy that failed partway is deleted, so no half-written file is left behind.
            dest.delete();
            return null;
        }
    }

    /** Opens a key-less protected file for reading; null when it does not exist. */
    public static InputStream decrypt(File file) throws SdCardUnmountedException {
        // Checks the card before opening; a missing file then gives null instead of an exception.
        if (!FileCacheHelper.isSdCardMounted()) throw new SdCardUnmountedException();
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /** Decrypts a key-less protected file into a copy beside it ("&lt;name&gt;.dec") and returns the copy. */
    public static File decryptToFile(String path) throws IOException {
        // An existing ".dec" copy is overwritten.
        File dest = new File(path + ".dec");
        InputStream in = decrypt(new File(path));
        // decrypt returns null for a missing file, so the error is raised here as a
        // FileNotFoundException.
        if (in == null) throw new FileNotFoundException(path);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                copy(in, out, null);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return dest;
    }

    /**
     * The folder a protected archive was unpacked into, as a path ending in a separator so file
     * names can be appended; the unpacked files are read as stored.
     */
    public static String readDecryptedText(File dir) {
        // Only builds the path; nothing is read.
        return dir.getAbsolutePath() + File.separator;
    }

    /** The file's text (UTF-8), or null when it can't be read. */
    public static String readText(File file) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(in, out, null);
                // The whole file is held in memory before it is converted to text.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Writes the bitmap as an encrypted JPEG; decodeThumbnail with the same key reads it back. */
    public static void saveBitmap(String path, Bitmap bitmap, String key) {
        if (bitmap == null) return;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
        byte[] data = jpeg.toByteArray();
        // XORed from offset 0, the same offset copy starts at in decodeThumbnail, so the same key
        // restores the JPEG bytes.
        xor(data, data.length, keyBytes(key), 0);
        try {
            OutputStream out = new FileOutputStream(path);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A partly written thumbnail is deleted, so decodeThumbnail then finds no file instead
            // of a broken one.
            new File(path).delete();
        }
    }

    /**
     * Reads a thumbnail written by saveBitmap, subsampled to about width x height; null when the
     * file is missing or does not decode (a wrong key gives no image).
     */
    public static Bitmap decodeThumbnail(String path, String key, int width, int height) {
        File file = new File(path);
        if (!file.isFile()) return null;
        byte[] data;
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(in, out, keyBytes(key));
                data = out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This bounds-only pass reads just the image size, without decoding any pixels.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // Bytes decoded with a wrong key are not a JPEG, so no size is found and null is returned.
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        int sample = 1;
        // Doubles the sample while the halved size still covers the target. E.g. a 1200x1600 image
        // for 300x400 goes to sample 2 (600x800), then 4 (300x400), and stops at 4 because 1200/8
        // is below 300; a target of 0 keeps sample 1.
        while (width > 0 && height > 0 && options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** The image shown for a page that has no thumbnail yet: a plain light-grey page. */
    public static Bitmap createDefaultPageImage() {
        Bitmap bitmap = Bitmap.createBitmap(150, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFE0E0E0);
        return bitmap;
    }

    private static byte[] keyBytes(String key) {
        return key == null || key.isEmpty() ? null : key.getBytes(StandardCharsets.UTF_8);
    }

    private static void copy(InputStream in, OutputStream out, byte[] key) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        // A long offset keeps the key position right in files larger than 2 GB.
        long offset = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            xor(buffer, n, key, offset);
            out.write(buffer, 0, n);
            offset += n;
        }
    }

    private static void xor(byte[] data, int length, byte[] key, long offset) {
        if (key == null) return;
        for (int i = 0; i < length; i++) {
            // E.g. with the 2-byte key "ab", the chunk starting at offset 8192 begins with key[0],
            // because 8192 % 2 == 0.
            data[i] ^= key[(int) ((offset + i) % key.length)];
        }
    }
}
