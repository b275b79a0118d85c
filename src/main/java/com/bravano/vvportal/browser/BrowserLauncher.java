/*
 * Starts a view intent for a web address in whatever activity handles it. openUrl and
 * openQuestionUrl are thin forms of launch, which adds a scheme when there is none, appends extra
 * query text, and attaches a page id and a title as extras.
 */
package com.bravano.vvportal.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.bravano.vvportal.logs.ErrorLogger;

/**
 * Opens web pages (message links, question pages, service pages) in the browser.
 */
public final class BrowserLauncher {

    private BrowserLauncher() {
    }

    public static void openUrl(Activity activity, String url) {
        launch(activity, url, 0, null, null);
    }

    /** A question page: the url with the question type and id added as query parameters. */
    public static void openQuestionUrl(Activity activity, String url, int typeCode, int questionId, String extraQuery) {
        // An empty url does nothing. Example: a/q?x=1 with type 2 and id 7 becomes
        // a/q?x=1&typeCode=2&questionId=7, and the id also goes out as page_id.
        if (TextUtils.isEmpty(url)) return;
        String query = "typeCode=" + typeCode + "&questionId=" + questionId;
        launch(activity, url + (url.contains("?") ? "&" : "?") + query, questionId, null, extraQuery);
    }

    /**
     * Opens the url, with extraQuery (may be null) appended as query parameters and the title and
     * page id passed along as extras. A url with no scheme is taken as http.
     */
    public static void launch(Activity activity, String url, int id, String title, String extraQuery) {
        if (activity == null || TextUtils.isEmpty(url)) return;
        if (!url.contains("://")) url = "http://" + url;
        // Appended after the scheme is fixed, using & when the url already has a query.
        if (!TextUtils.isEmpty(extraQuery)) url = url + (url.contains("?") ? "&" : "?") + extraQuery;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.putExtra("page_id", id);
        if (title != null) intent.putExtra(Intent.EXTRA_TITLE, title);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ErrorLogger.log(e);
        }
    }
}
