/*
 * Seeds bookshelf.db with rows for member 5, sends request broadcasts, and checks the replies that
 * the running BookStoreActivity sends back. setUp sets member 5 as the current user, opens the
 * database, and only then builds the activity so its receivers are registered. Tests write rows
 * with row, then ask sends each request and runs the main looper until the reply action arrives.
 * The database opened in setUp is closed in tearDown.
 */
package com.bravano.vvportal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.BookshelfItem;
import com.bravano.vvportal.entity.KickMemberData;
import com.bravano.vvportal.entity.ListItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ServiceDataItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The store pages' data requests, answered by the running store activity from bookshelf.db.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreDataResponderTest {

    private DbConnection db;

    @Before
    public void setUp() {
        // Member 5 is the one whose rows the replies must contain; member 6's rows must be left
        // out.
        KickMemberData member = new KickMemberData();
        member.id = 5;
        VVPApplication.instance.user = member;
        // Opened through the session manager and closed in tearDown.
        db = DbSessionManager.getInstance().openDatabase();
        Robolectric.buildActivity(BookStoreActivity.class).setup();
    }

    @After
    public void tearDown() {
        DbSessionManager.getInstance().closeDatabase();
    }

    /** The shelf comes back newest first, a series with its books and its new-item count. */
    @Test
    public void shelfRequestIsAnswered() throws Exception {
        book(1, "One");
        book(2, "Two");
        row("series", "series_id", 10, "series_name", "Set", "series_book_id", "2");
        row("book_shelf", "member_id", 5, "id", 1, "type", 1, "order_no", 1);
        // Order numbers 1 and 2 for member 5: newest first puts the series (order 2, new count 3)
        // before book One.
        row("book_shelf", "member_id", 5, "id", 10, "type", 2, "order_no", 2, "item_add_book_count", 3);
        // Member 6's row, which the two-item count shows is left out.
        row("book_shelf", "member_id", 6, "id", 2, "type", 1, "order_no", 3);

        // The update flag is sent with the request and must come back in the reply.
        Intent reply = ask(new Intent("bs_get_data").putExtra("key_bs_update_flag", true), "bs_return_data");

        ArrayList<BookshelfItem> items = (ArrayList<BookshelfItem>) reply.getSerializableExtra("key_data_frag_data");
        ArrayList<BookItem> books = (ArrayList<BookItem>) reply.getSerializableExtra("key_data_frag_data_2");
        assertEquals(2, items.size());
        assertEquals(3, ((Series) items.get(0).item).newCount);
        assertEquals("One", items.get(1).item.name);
        assertEquals("Two", books.get(0).name);
        assertEquals(2, books.size());
        assertEquals(true, reply.getBooleanExtra("key_bs_update_flag", false));
    }

    /** Unread messages (read status 0) are marked 1; a book accessory is read, a link kept as text. */
    @Test
    public void messagesServicesAndRecords() throws Exception {
        book(3, "Three");
        // Message 1 is newer (time 20) and so comes first; accessory type 1 names book 3, which
        // the reply fills in by name.
        row("message", "member_id", 5, "message_id", 1, "message_read_status", 0, "message_time", 20,
                "accessory_type", 1, "accessory_content", "3");
        row("message", "member_id", 5, "message_id", 2, "message_read_status", 1, "message_time", 10,
                "accessory_type", 3, "accessory_content", "http://127.0.0.1/a");
        // Service types 1 and 0: the reply lists type 0 (id 8) first and type 1 (id 7) second.
        row("service", "service_member_id", 5, "service_id", 7, "service_type", 1);
        row("service", "service_member_id", 5, "service_id", 8, "service_type", 0);
        // Search time 2 is newer, so new comes before old.
        row("search_record", "member_id", 5, "search_word", "old", "search_time", 1);
        row("search_record", "member_id", 5, "search_word", "new", "search_time", 2);

        ArrayList<ListItem> messages = (ArrayList<ListItem>) ask(new Intent("per_get_msg"), "per_return_msg")
                .getSerializableExtra("key_data_frag_data");
        assertEquals(1, messages.get(0).status);
        assertEquals("Three", messages.get(0).item.name);
        assertEquals(0, messages.get(1).status);
        assertNull(messages.get(1).item);
        assertEquals("http://127.0.0.1/a", messages.get(1).link);

        Intent services = ask(new Intent("get_service_data").putExtra("bundle_key_whether_scroll_rv", true), "return_service_data");
        ArrayList<ArrayList<ServiceDataItem>> lists = (ArrayList<ArrayList<ServiceDataItem>>) services.getSerializableExtra("key_data_frag_data");
        assertEquals(8, lists.get(0).get(0).id);
        assertEquals(7, lists.get(1).get(0).id);
        assertEquals(true, services.getBooleanExtra("bundle_key_whether_scroll_rv", false));

        ArrayList<String> records = (ArrayList<String>) ask(new Intent("search_get_record"), "search_return_record")
                .getSerializableExtra("key_data_frag_data");
        assertEquals("new", records.get(0));
    }

    private void book(int id, String name) {
        row("book", "book_id", id, "book_name", name);
    }

    private void row(String table, Object... pairs) {
        ContentValues v = new ContentValues();
        // Arguments alternate column name and value; every value is stored as its string form, and
        // an odd count throws at pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        db.insert(table, null, v);
    }

    /** Sends the request and waits for the reply the responder sends back from its thread. */
    private Intent ask(Intent request, String replyAction) throws InterruptedException {
        final Intent[] reply = new Intent[1];
        Context context = VVPApplication.instance;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                reply[0] = intent;
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(replyAction));
        LocalBroadcastManager.getInstance(context).sendBroadcast(request);
        // Up to 100 rounds of 20 ms, about 2 s; idling the main looper lets the broadcast manager
        // deliver the reply posted from the responder's thread.
        for (int i = 0; i < 100 && reply[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Unregistered before the null check, so a missing reply does not leave the receiver
        // registered for later asks.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        assertNotNull(replyAction, reply[0]);
        return reply[0];
    }
}
