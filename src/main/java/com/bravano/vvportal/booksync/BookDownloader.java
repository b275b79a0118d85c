/*
 * Singleton that talks to the book server in two ways. downloadFile pulls one archive from the
 * file server with the async HTTP client and writes it to a cache file. It then unpacks it, reads
 * five text parts and hands them to a BookInfoListener. fetchBookInfo and fetchUpdatedMediaBook
 * post API requests through the application's Volley queue and pass the raw response string to an
 * ApiCallback. Each path reports success or failure to its listener, skipping the call when the
 * listener is null. No per-call state is kept on the instance, so the one shared object can serve
 * overlapping calls.
 */
package com.bravano.vvportal.booksync;

import cz.msebera.android.httpclient.Header;

import android.os.Looper;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.ApiRequest;
import com.bravano.vvportal.api.ApiRequestBuilder;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.download.DownloadUtils;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.listener.BookInfoListener;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.helper.HttpClientManager;
import com.bravano.vvportal.viewer.pdf.util.PdfDecryptor;
import com.bravano.vvportal.viewer.pdf.info.PdfPageInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BookDownloader {

    /**
     * Private so the only instance is the one InstanceHolder creates.
     */
    private BookDownloader() {}

    /**
     * The holder class is loaded, and the instance built, on the first call only; JVM class
     * initialisation makes this lazy and thread-safe without locking.
     */
    public static BookDownloader getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * A null pdfPageInfo fails at once; otherwise the file is fetched, decrypted and its text parts are
     * returned to the callback.
     */
    public void downloadFile(PdfPageInfo pdfPageInfo, final int bookId, String bookSubPath, final BookInfoListener callback) {
        try {
            if (pdfPageInfo != null) {
                // The file server root joined to bookSubPath with a slash, e.g. root plus
                // "books/7/ch1.zip" gives root/books/7/ch1.zip; the same string also keys the
                // hashed cache file below.
                final String filePath = VVPApplication.instance.serverConfig.fileServerUrl + "/" + bookSubPath;
                // A pattern matching any content type, so the binary handler accepts the body
                // whatever Content-Type the server sends.
                String[] mimeTypes = { ".*" };

                // Called on a worker thread, which has no looper: the reply is delivered on the main one.
                HttpClientManager.getInstance().httpClient.get(filePath, new BinaryHttpResponseHandler(mimeTypes, Looper.getMainLooper()) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        FileOutputStream fos = null;
                        try {
                            // Cache file that receives the raw downloaded bytes, keyed by book id
                            // and full URL.
                            File file = FileCacheHelper.getHashedBookFile(bookId, filePath);
                            String chapterFilePath = filePath;
                            // The part file name is the URL's last path segment with dots turned
                            // into underscores, e.g. .../ch1.zip becomes ch1_zip; when there is no
                            // slash, or the URL ends in one, the whole URL is used unchanged.
                            int offset = filePath.lastIndexOf("/");
                            if (offset != -1 && offset < filePath.length() - 1) {
                                chapterFilePath = chapterFilePath.substring(offset + 1).replace(".", "_");
                            }
                            // Target that decryptFile unzips into; it is deleted right after the
                            // parts are read.
                            File saveFile = FileCacheHelper.getBookFile(bookId, chapterFilePath);
                            fos = new FileOutputStream(file);
                            fos.write(responseBody, 0, responseBody.length);
                            // decryptFile unpacks the archive and returns a string that
                            // readAllParts uses as a prefix for each part's file name.
                            String[] linkItems = readAllParts(DownloadUtils.decryptFile(file, saveFile));
                            // Both working files are removed before the listener hears of success.
                            FileCacheHelper.deleteFileSafely(saveFile);
                            FileCacheHelper.deleteFileSafely(file);
                            notifySuccess(callback, linkItems);
                        } catch (Exception e) {
                            // Any failure in writing, unpacking or reading the parts is logged and
                            // reported as a plain failure.
                            ErrorLogger.log(e);
                            notifyFailure(callback, null);
                        } finally {
                            // Closed in finally so the stream is released whether or not the parts
                            // could be read.
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    ErrorLogger.log(e);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                        //下載失敗
                        ErrorLogger.log(throwable);
                        // The throwable was already logged above, and passing null keeps
                        // notifyFailure from logging it again.
                        notifyFailure(callback, null);
                    }

                    // The fixed order sets the indexes the listener sees: 0 linkSetting, 1
                    // pageBgm, 2 menu, 3 link, 4 media; only menu and media are decrypted first,
                    // and one IOException aborts all five.
                    private String[] readAllParts(String base) throws IOException {
                        return new String[]{
                                readPart(base + "linkSetting.txt", false),
                                readPart(base + "pageBgm.txt", false),
                                readPart(base + "menu.txt", true),
                                readPart(base + "link.txt", false),
                                readPart(base + "media.txt", true),
                        };
                    }

                    // Encrypted parts go through PdfDecryptor.decryptToFile to get a readable
                    // file; plain ones are read in place.
                    private String readPart(String fileName, boolean encrypt) throws IOException {
                        File partFile = encrypt ? PdfDecryptor.decryptToFile(fileName) : new File(fileName);
                        return PdfDecryptor.readText(partFile);
                    }
                });
            } else {
                notifyFailure(callback, null);
            }
        } catch (Exception e) {
            // Exceptions raised while setting up the request are reported as a failure but not
            // logged, since null is passed.
            notifyFailure(callback, null);
        }
    }

    /**
     * Null-safe relay of the parts array to the listener.
     */
    private void notifySuccess(BookInfoListener callback, String[] linkItems) {
        if (callback != null) {
            callback.onSuccess(linkItems);
        }
    }

    /**
     * Overload for BookInfoListener; its onFailure takes no argument, so the exception only
     * reaches the log.
     */
    public void notifyFailure(BookInfoListener callback, Exception e) {
        if (callback != null) {
            callback.onFailure();
        }

        if (e != null) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Posts a getBookInfoById request whose body comes from ApiRequestBuilder.buildBookRequest;
     * the raw response text goes to callback.onSuccess, and any VolleyError goes to notifyFailure,
     * which logs it.
     */
    public void fetchBookInfo(final int shelfId, String bookRecommendTime, String bookPageTime, final ApiCallback callback) {
        try {
            String url = ServerApi.url("getBookInfoById");
            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    notifyResult(callback, response);
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    notifyFailure(callback, error);
                }
            };

            ApiRequest request = new ApiRequest(Request.Method.POST, url, listener, errorListener,
                    ApiRequestBuilder.buildBookRequest(shelfId, bookRecommendTime, bookPageTime));

            //設置tag到request
            request.setTag("download_request");
            // Queueing is asynchronous, so this method returns before either listener runs.
            VVPApplication.instance.addToRequestQueue(request);
        } catch (Exception e) {
            notifyFailure(callback, e);
        }
    }

    /**
     * Same flow as fetchBookInfo against getUpdatedMediaBook, with target and word_id added to the
     * request body.
     */
    public void fetchUpdatedMediaBook(boolean needRetry, int shelfId, String bookRecommendTime, int target, String bookPageTime, long word_id,
                                      final ApiCallback callback) {
        try {
            String url = ServerApi.url("getUpdatedMediaBook");
            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    notifyResult(callback, response);
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    notifyFailure(callback, error);
                }
            };

            ApiRequest request = new ApiRequest(Request.Method.POST, url, listener, errorListener,
                    ApiRequestBuilder.buildBookTimeRequest(shelfId, bookRecommendTime, target, bookPageTime, word_id));

            //設置tag到request
            request.setTag("download_request");

            // With needRetry the request times out after 5000 ms and is retried once, with
            // Volley's default backoff multiplier widening the timeout; otherwise it keeps
            // whatever retry policy it already has.
            if (needRetry) {
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            }

            VVPApplication.instance.addToRequestQueue(request);
        } catch (Exception e) {
            notifyFailure(callback, e);
        }
    }

    private void notifyResult(ApiCallback callback, String result) {
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    /**
     * Overload for ApiCallback, used by the Volley paths; VolleyError is passed as the Exception
     * so it gets logged.
     */
    public void notifyFailure(ApiCallback callback, Exception e) {
        if (callback != null) {
            callback.onFail();
        }

        if (e != null) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Holds the single instance; see getInstance.
     */
    private static class InstanceHolder {
        private static final BookDownloader INSTANCE = new BookDownloader();
    }
}
