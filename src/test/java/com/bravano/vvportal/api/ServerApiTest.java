/*
 * Runs each kind of server call against a local stub server and checks what reaches the callback.
 * setUp starts the stub, points apiServerUrl at it and installs member 501 as the user. The stub's
 * purchase records are keyed by that member, so recordPurchase(501, ...) affects this user's
 * orders. Result stores the success body or the failure flag. Its await pumps the main looper
 * until one of them is set, because Volley and async-http deliver their answers there.
 */
package com.bravano.vvportal.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.entity.KickMemberData;
import com.bravano.vvportal.filecache.AppFileUtil;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.stubserver.StubServer;
import com.bravano.vvportal.worker.MessageRequests;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Signed calls of each kind against the replacement server, and the failure path of an error
 * reply and of an unreachable server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    private StubServer server;
    private VVPApplication app;

    /** Records what reached the callback. */
    static class Result extends ApiCallback {
        /**
         * This stays null until onSuccess runs, so await treats any non-null body as an answer.
         */
        String body;
        boolean failed;

        @Override
        public void onSuccess(String body) {
            this.body = body;
        }

        @Override
        public void onFail() {
            failed = true;
        }

        /** Runs the main looper (where Volley and async-http deliver) until an answer came, at most 10 s. */
        Result await() throws InterruptedException {
            // The loop runs at most 1000 times with a 10 ms sleep each, so it gives up after about
            // 10 s. It then returns with body null and failed false, and the caller's parse or
            // assert fails.
            for (int i = 0; i < 1000 && body == null && !failed; i++) {
                // idle() runs every task that is queued on the main looper, which includes the
                // callback deliveries.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = (VVPApplication) RuntimeEnvironment.getApplication();
        app.serverConfig.apiServerUrl = server.baseUrl();
        // The user must be set before any call is made. The id 501 is also the member the stub's
        // purchase records and the payStatus queries use.
        app.user = new KickMemberData();
        app.user.id = 501;
        app.user.type = 1;
        app.user.identifier = "u501";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void formPostThroughVolleyIsSignedAndAnswered() throws Exception {
        Result r = new Result();
        // The stub returns two books for "river" in a fixed order, and the assertions below depend
        // on that order.
        ServerApi.searchByKeyWord("t", "river", r);

        JSONObject reply = new JSONObject(r.await().body);
        assertEquals(1, reply.getInt("status"));
        JSONArray books = reply.getJSONArray("book");
        assertEquals(2, books.length());
        assertEquals("The River Atlas", books.getJSONObject(0).getString("book_name"));
        assertEquals("River Songs", books.getJSONObject(1).getString("book_name"));
    }

    @Test
    public void fileThroughAsyncHttpIsSignedAndAnswered() throws Exception {
        // updateProfile uploads this file, so it must exist with some content before the call.
        File head = FileCacheHelper.getHeadImgFile();
        head.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(head)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        Result r = new Result();
        ServerApi.updateProfile(4, null, r);

        JSONObject reply = new JSONObject(r.await().body);
        assertEquals(1, reply.getInt("status"));
        String fields = reply.getJSONArray("fields").toString();
        // The stub replies with the names of the multipart fields it received. The test expects
        // the logo file and the X-DATA and X-SEQ signing fields.
        assertTrue(fields, fields.contains("\"logo\"") && fields.contains("\"X-DATA\"") && fields.contains("\"X-SEQ\""));
    }

    @Test
    public void statisticsFilesArePutToTheServerInPairs() throws Exception {
        File dir = new File(app.getCacheDir(), "sta");
        dir.mkdirs();
        // a.sta has a target t/a.sta in the list passed to syncFiles. b.sta appears only among the
        // sources, so it has no pair.
        File source = new File(dir, "a.sta"), target = new File(dir, "t"), unpaired = new File(dir, "b.sta");
        File targetFile = new File(target, "a.sta");
        targetFile.getParentFile().mkdirs();
        for (File f : new File[]{source, targetFile, unpaired}) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                // Each file holds its own path, so the uploaded bytes show which file was sent.
                out.write(("[{\"AI\":\"" + f.getPath() + "\"}]").getBytes("UTF-8"));
            }
        }
        HashMap<String, File> sources = new HashMap<>();
        sources.put("a.sta", source);
        sources.put("b.sta", unpaired);

        // Only a.sta has a target, so it is the only upload. The assertion below shows that all
        // three files are deleted afterwards, including the unpaired b.sta.
        AppFileUtil.syncFiles(server.baseUrl() + "/files/", sources, new ArrayList<>(Arrays.asList(targetFile)));

        assertEquals(1, server.uploads.size());
        assertTrue(new String(server.uploads.get("a.sta"), "UTF-8").contains(source.getPath()));
        assertFalse(source.exists() || targetFile.exists() || unpaired.exists());
    }

    @Test
    public void pageReplyReplacesThePageChannelsAndMarksTheFetch() throws Exception {
        Result r = new Result();
        ServerApi.requestPageData("t", 1, r);
        String body = r.await().body;
        int channels = new JSONObject(body).getJSONArray("channel").length();
        assertTrue(channels > 0);

        DbConnection conn = DbSessionManager.getInstance().openDatabase();
        try {
            ContentValues never = new ContentValues();
            never.put("local_time", 0);
            // Setting local_time to 0 on every api_request row makes each request look expired.
            // This gives isExpired a known starting point.
            conn.update("api_request", never, null, null);
            assertTrue(ServerApi.isExpired(conn, 8));
            assertEquals(1, JsonResponseParser.applyPageInfo(conn, null, body, 8, 1));
            // A second apply with the same body still returns 1. The channel count below still
            // equals the reply's count, so the rows are replaced rather than added twice.
            assertEquals(1, JsonResponseParser.applyPageInfo(conn, null, body, 8, 1));
            Cursor c = conn.rawQuery("SELECT channel_id FROM channel WHERE channel_location = 1", null);
            assertEquals(channels, c.getCount());
            c.close();
            // After a successful apply, request 8 counts as fresh again.
            assertFalse(ServerApi.isExpired(conn, 8));
            assertFalse(ServerApi.isDataExpired(conn, -2, 1));
            // With the same first argument -2, the value 1 reads as not expired and 999 reads as
            // expired.
            assertTrue(ServerApi.isDataExpired(conn, -2, 999));
        } finally {
            DbSessionManager.getInstance().closeDatabase();
        }
    }

    @Test
    public void orderStaysUnpaidUntilAPurchaseIsRecorded() throws Exception {
        Result unpaid = new Result();
        ServerApi.getPayOrderInfo("t", 0, 102, 1, 10102, unpaid);
        // Before any purchase is recorded, the stub's order parses to status 1.
        assertEquals(1, JsonResponseParser.parseOrderInfo(null, unpaid.await().body, 102, "", 0, 0, "", 0, null,
                "", "", "", "", 0).status);

        // This marks item 102 as bought by member 501, the user set in setUp, so the next order
        // query parses to status 2.
        server.recordPurchase(501, 102);
        Result paid = new Result();
        ServerApi.getPayOrderInfo("t", 0, 102, 1, 10102, paid);
        assertEquals(2, JsonResponseParser.parseOrderInfo(null, paid.await().body, 102, "", 0, 0, "", 0, null,
                "", "", "", "", 0).status);
    }

    @Test
    public void activationCodeIsRefused() throws Exception {
        // The receiver is an anonymous class, so it stores the intent through a one-element array.
        final Intent[] got = new Intent[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = intent;
            }
        }, new IntentFilter("activate_fail"));
        MessageRequests.activate("ABCD-1234", -1, -1, -1, -1, "", "", null);
        // This uses the same 10 s looper pump as Result.await, because the broadcast is also
        // delivered on the main looper.
        for (int i = 0; i < 1000 && got[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // 5002 is the stub's answer for this code. The default 0 means no result extra was sent.
        assertEquals(5002, got[0].getIntExtra("bundle_key_api_result", 0));
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        Result wrong = new Result();
        ServerApi.login("t", "reader1", "not-it", wrong);
        // A wrong password still arrives through onSuccess, with status 1110 in the body rather
        // than through onFail.
        assertEquals(1110, new JSONObject(wrong.await().body).getInt("status"));
    }

    @Test
    public void errorReplyReachesTheFailurePath() throws Exception {
        Result r = new Result();
        // The stub answers an unknown action with an error reply, and ServerApi routes that reply
        // to onFail.
        ServerApi.post("noSuchAction", "t", ApiRequestBuilder.buildSimpleRequest(), r);
        assertTrue(r.await().failed);
    }

    @Test
    public void unreachableServerReachesTheFailurePath() throws Exception {
        // The server is stopped before the call, so the connection fails and onFail must run.
        server.stop();
        Result r = new Result();
        ServerApi.getKeyword("t", r);
        assertTrue(r.await().failed);
    }
}
