/*
 * Builds image URLs by joining the configured file server, a company identifier, a folder for the
 * kind of item and the item's own file. Full http addresses pass through unchanged, and empty
 * names give an empty URL. loadImage pairs such a URL with a placeholder chosen from the book type
 * and hands it to the shared ImageLoader. blur shrinks a bitmap, then runs separable box-blur
 * passes over its pixel array through boxBlur and index.
 */
package com.bravano.vvportal.imagecache;

import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.logs.ErrorLogger;

/**
 * Image addresses on the file server (book, series and category covers, the member's head image),
 * loading them into NetworkImageViews through the app's ImageLoader, and blurring covers.
 */
public final class DeviceUtil {

    private DeviceUtil() {
    }

    /** The file server address without a trailing slash ("" when none is set). */
    private static String fileServer() {
        String url = VVPApplication.instance.serverConfig.fileServerUrl;
        if (url == null) return "";
        // The slash is cut so the paths below, which all begin with one, never get a double slash;
        // only one trailing slash is removed.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** The folder of a book type on the file server: 0 pdf, 1 epub, 2 audio, 3 video, other media. */
    private static String typeFolder(int type) {
        switch (type) {
            case 0: return "pdf";
            case 1: return "epub";
            case 2: return "audio";
            case 3: return "video";
            default: return "media";
        }
    }

    /**
     * A book's cover: "&lt;server&gt;/files/&lt;company&gt;/&lt;type folder&gt;/&lt;book&gt;/&lt;cover&gt;". A cover that is
     * already a full URL is returned as it is. A cover without an extension is a folder of cover
     * images: large picks its "cover.jpg", otherwise the list thumbnail "t1.jpg".
     */
    public static String getCoverUrl(int type, String companyIdentifier, String identifier, String cover, boolean large) {
        if (TextUtils.isEmpty(cover)) return "";
        if (cover.startsWith("http")) return cover;
        String url = fileServer() + "/files/" + companyIdentifier + "/" + typeFolder(type) + "/" + identifier + "/" + cover;
        // Example: type 1, company c, book b and cover img give the server address followed by
        // /files/c/epub/b/img/t1.jpg, or .../img/cover.jpg when large.
        if (!cover.contains(".")) url += large ? "/cover.jpg" : "/t1.jpg";
        return url;
    }

    /** A series' cover: "&lt;server&gt;/files/&lt;company&gt;/series/&lt;series&gt;/&lt;cover&gt;". */
    public static String getCoverUrl(String companyIdentifier, String identifier, String cover) {
        if (TextUtils.isEmpty(cover)) return "";
        if (cover.startsWith("http")) return cover;
        return fileServer() + "/files/" + companyIdentifier + "/series/" + identifier + "/" + cover;
    }

    /** A category's image on the resource host: "&lt;host&gt;/category/&lt;company id&gt;/&lt;category id&gt;/&lt;image&gt;". */
    public static String buildCategoryImageUrl(String resourceHost, int companyId, String imageName, int categoryId) {
        if (TextUtils.isEmpty(imageName)) return "";
        if (imageName.startsWith("http")) return imageName;
        // A null host falls back to the file server; a given host also loses one trailing slash.
        String host = resourceHost == null ? fileServer() : resourceHost;
        if (host.endsWith("/")) host = host.substring(0, host.length() - 1);
        return host + "/category/" + companyId + "/" + categoryId + "/" + imageName;
    }

    /** The signed-in member's head image, "" when there is none. */
    public static String getHeadImageUrl() {
        if (VVPApplication.instance.user == null) return "";
        String head = VVPApplication.instance.user.headUrl;
        if (TextUtils.isEmpty(head)) return "";
        // A relative head path is joined to the file server with a single slash.
        return head.startsWith("http") ? head : fileServer() + "/" + head;
    }

    /**
     * Loads the image into the view. A type of -1 shows nothing while loading or on an error;
     * otherwise the placeholder cover of the book type does (square for audio and video).
     */
    public static void loadImage(NetworkImageView view, String url, int type) {
        if (view == null) return;
        // 0 means no resource, so type -1 leaves the view empty while loading and on failure.
        int placeholder = 0;
        if (type != -1) {
            placeholder = (type == 2 || type == 3) ? R.drawable.ic_cover_default_media : R.drawable.ic_cover_default_book;
        }
        view.setDefaultImageResId(placeholder);
        view.setErrorImageResId(placeholder);
        view.setImageUrl(url, VVPApplication.instance.imageLoader);
    }

    /** Picks one image from the gallery. */
    public static Intent getPickPhotoIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return intent;
    }

    /**
     * A blurred copy of the bitmap: shrunk by scale, then three box-blur passes of the radius (in
     * shrunk pixels) each way. Null when the bitmap is null or recycled, or memory runs out.
     */
    public static Bitmap blur(Bitmap source, int radius, int scale) {
        if (source == null || source.isRecycled()) return null;
        try {
            // Scale and both sizes are held at 1 or more, so scale 0 and tiny bitmaps still work:
            // 400 by 300 at scale 4 becomes 100 by 75.
            int w = Math.max(1, source.getWidth() / Math.max(1, scale));
            int h = Math.max(1, source.getHeight() / Math.max(1, scale));
            Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
            int[] pixels = new int[w * h];
            small.getPixels(pixels, 0, w, 0, 0, w, h);
            // The radius is kept between 1 and the larger side: radius 10 on 100 by 75 stays 10,
            // and radius 0 becomes 1.
            int r = Math.max(1, Math.min(radius, Math.max(w, h)));
            int[] tmp = new int[w * h];
            for (int pass = 0; pass < 3; pass++) {
                // The horizontal pass writes into tmp and the vertical pass writes back into
                // pixels, so each round ends in pixels. Three box blurs in a row approximate a
                // Gaussian blur.
                boxBlur(pixels, tmp, w, h, r, true);
                boxBlur(tmp, pixels, w, h, r, false);
            }
            Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            result.setPixels(pixels, 0, w, 0, 0, w, h);
            // createScaledBitmap can return the source itself when the size is unchanged, and the
            // caller's bitmap must not be recycled here.
            if (small != source) small.recycle();
            return result;
        } catch (OutOfMemoryError | RuntimeException e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    /** One box-blur pass along the rows (horizontal) or the columns, averaging 2r+1 pixels. */
    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        // Each output pixel is the window sum divided by 2r+1 with integer division, separately
        // for each channel.
        int div = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int a = 0, red = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                // Positions outside the line are clamped to its ends, so edge pixels repeat: with
                // r = 1 the first window holds in[0], in[0] and in[1].
                int p = in[index(line, Math.max(0, Math.min(len - 1, i)), w, horizontal)];
                // Alpha uses the unsigned shift because its byte holds the sign bit of the int.
                a += p >>> 24; red += (p >> 16) & 0xFF; g += (p >> 8) & 0xFF; b += p & 0xFF;
            }
            for (int i = 0; i < len; i++) {
                out[index(line, i, w, horizontal)] = ((a / div) << 24) | ((red / div) << 16) | ((g / div) << 8) | (b / div);
                // Slides the window one step by adding the pixel entering at i+r+1 and dropping
                // the one leaving at i-r, both clamped, so each line costs one pass however large
                // r is.
                int add = in[index(line, Math.min(len - 1, i + r + 1), w, horizontal)];
                int sub = in[index(line, Math.max(0, i - r), w, horizontal)];
                a += (add >>> 24) - (sub >>> 24);
                red += ((add >> 16) & 0xFF) - ((sub >> 16) & 0xFF);
                g += ((add >> 8) & 0xFF) - ((sub >> 8) & 0xFF);
                b += (add & 0xFF) - (sub & 0xFF);
            }
        }
    }

    private static int index(int line, int i, int w, boolean horizontal) {
        // Pixels are stored row by row, so along a row the index steps by 1 and down a column by
        // w.
        return horizontal ? line * w + i : i * w + line;
    }
}
