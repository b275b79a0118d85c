/*
 * Both methods follow one pattern. They parse on the shared executor, check the reply's status
 * with JsonResponseParser.checkStatus, build the list, close the database session, then broadcast.
 * A null list stands for failure and picks the _fail action; any non-null list, even an empty one,
 * is a success.
 */
package com.bravano.vvportal.worker;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.JsonResponseParser;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.logs.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Takes the search replies of the server: the hot keywords (kept in the search table of
 * bookshelf.db) and the books found. Each result goes out as a broadcast whose action ends with
 * the caller's tag, with the list in key_worker_data.
 */
public class StatisticsLogger {

    /** The hot keywords of a getKeyword reply: search_keyword_success or search_keyword_fail. */
    public static void recordSearchEvent(final int flag, final String body, final String tag) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection conn = DbSessionManager.getInstance().openDatabase();
                // Stays null unless the status check passes, so a rejected reply and an exception
                // both end as a fail.
                ArrayList<String> words = null;
                try {
                    JSONObject reply = new JSONObject(body);
                    if (JsonResponseParser.checkStatus(conn, reply, true) == 1) {
                        words = new ArrayList<>();
                        JSONArray list = reply.optJSONArray("search");
                        // The whole search table is cleared before the new words go in, so it
                        // holds only the latest list. An accepted reply without a search array
                        // empties the table and still succeeds with an empty list.
                        conn.delete("search", null, null);
                        for (int i = 0; list != null && i < list.length(); i++) {
                            String word = list.getJSONObject(i).optString("search_keyword");
                            words.add(word);
                            ContentValues v = new ContentValues();
                            v.put("search_keyword", word);
                            conn.insert("search", null, v);
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    // Reset because an exception partway through can leave a half-filled list,
                    // which would otherwise go out as a success.
                    words = null;
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                }
                // Sent after finally, so the session is already closed when receivers run.
                send(words != null ? "search_keyword_success" : "search_keyword_fail", flag, tag, words);
            }
        });
    }

    /** The books of a searchByKeyWord reply: search_search_success or search_search_fail. */
    public static void recordSearchResultEvent(final int flag, final String body, final String tag) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection conn = DbSessionManager.getInstance().openDatabase();
                ArrayList<BookItem> books = null;
                try {
                    JSONObject reply = new JSONObject(body);
                    if (JsonResponseParser.checkStatus(conn, reply, true) == 1) {
                        books = new ArrayList<>();
                        JSONArray list = reply.optJSONArray("book");
                        for (int i = 0; list != null && i < list.length(); i++) {
                            // Each book object is built by JsonResponseParser.parseBook with the
                            // open connection.
                            books.add(JsonResponseParser.parseBook(conn, list.getJSONObject(i)));
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    // Reset for the same reason as the keyword list, so a partial book list never
                    // counts as a success.
                    books = null;
                } finally {
                    DbSessionManager.getInstance().closeDatabase();
                }
                send(books != null ? "search_search_success" : "search_search_fail", flag, tag, books);
            }
        });
    }

    private static void send(String action, int flag, String tag, ArrayList<?> data) {
        // The tag is appended directly, so a tag of home turns search_keyword_success into
        // search_keyword_successhome. A receiver must register for that exact joined action.
        Intent intent = new Intent(action + tag);
        intent.putExtra("key_worker_flag", flag);
        // Fail broadcasts carry no key_worker_data, so receivers find the extra missing rather
        // than empty.
        if (data != null) {
            intent.putExtra("key_worker_data", data);
        }
        LocalBroadcastManager.getInstance(VVPApplication.instance).sendBroadcast(intent);
    }
}
